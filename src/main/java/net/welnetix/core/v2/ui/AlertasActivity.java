/*
 * Shows the stored alerts whose is_new column is 0, read from the alerts content provider.
 * onCreate inflates the configured layout, binds and colours the header widgets, and loads the
 * alerts into mAlerts. It then gives that list to an AlertasAdapter on the list view, and shows a
 * no-alerts text instead when the list is empty. The interface type from the app configuration
 * picks the font applied across the root view. Tapping the logo view or pressing back both finish
 * the activity with the same close animation.
 */
package net.welnetix.core.v2.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.components.provider.AlertContract;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v2.adapters.AlertasAdapter;
import net.welnetix.core.v2.geomarketing.Alert;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

public class AlertasActivity extends FragmentActivity implements View.OnClickListener  {

    /**
     * Points at the activity itself and serves as the Context for resources, configuration and the
     * content resolver query.
     */
    private Context mContext = this;

    private TextView mTitleView;
    private View mHeadBarView;
    private RelativeLayout mHeadBar;
    private TextView mNoAlerts;
    private ListView mListViewAlertas;
    private AlertasAdapter adapter;

    private ViewGroup mLayoutParent;

    /**
     * ObtenerAlertas fills this list in place and returns the same instance, so the adapter shares
     * it.
     */
    private ArrayList<Alert> mAlerts = new ArrayList<Alert>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupWidgets must run after this, since its findViewById lookups need the inflated
        // layout, and the visibility toggle below needs the views it binds.
        setContentView(Util.getAlertasActivityLayoutResId(this));
        setupWidgets();

        mAlerts = ObtenerAlertas();

        //Si no hay alertas mostramos un texto diciendo que no hay ninguna alerta
        if(mAlerts.size() == 0) {
            mNoAlerts.setVisibility(View.VISIBLE);
            mListViewAlertas.setVisibility(View.GONE);
        }
        else {
            mNoAlerts.setVisibility(View.GONE);
            mListViewAlertas.setVisibility(View.VISIBLE);
        }


        adapter = new AlertasAdapter(this, mAlerts, getSupportFragmentManager());
        mListViewAlertas.setAdapter(adapter);

        // Types 1, 2 and 4 get the regular Roboto face and 3 the light one; any other value leaves
        // the layout's fonts unchanged.
        switch (Util.getCfg(mContext).tipoInterfaz) {
            case 1:
                FontUtils.setTypeFace(mContext, mLayoutParent, FontUtils.Font.ROBOTO_REGULAR, true, false);
                break;
            case 2:
                FontUtils.setTypeFace(mContext, mLayoutParent, FontUtils.Font.ROBOTO_REGULAR, true, false);
                break;
            case 3:
                FontUtils.setTypeFace(mContext, mLayoutParent, FontUtils.Font.ROBOTO_LIGHT, true, false);
                break;
            case 4:
                FontUtils.setTypeFace(mContext, mLayoutParent, FontUtils.Font.ROBOTO_REGULAR, true, false);
                break;
        }

    }

    /**
     * setup widgets of this activity
     */
    private void setupWidgets() {
        mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);

        mTitleView = (TextView) findViewById(R.id.titleScreen);
        mTitleView.setText(mContext.getResources().getString(R.string.menu_geopromo));
        // Color.parseColor throws IllegalArgumentException if the configured hex string cannot be
        // parsed, which would abort onCreate.
        mTitleView.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));

        mNoAlerts = (TextView) findViewById(R.id.txtAlerts);

        mHeadBarView = findViewById(R.id.logoEmpresa);
        mHeadBarView.setOnClickListener(this);

        mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));

        mListViewAlertas = (ListView) findViewById(R.id.alertasList);
    }

    @Override
    public void onClick(View v) {
        // The logo view is the only view registered with this listener.
        if(v == mHeadBarView) {
            closeActivity();
        }
    }

    @Override
    public void onBackPressed() {

        closeActivity();
    }

    private void closeActivity() {
        finish();
        // Called right after finish so the close animation replaces the default exit transition.
        overridePendingTransition(R.anim.activity_close_enter,R.anim.activity_open_exit);
    }

    public ArrayList<Alert> ObtenerAlertas() {

        // Clearing first keeps repeated calls from appending duplicates of rows already loaded.
        mAlerts.clear();

        final String[] projection = new String[]{
                "_id", "version", "title",
                "description", "range", "is_new"
        };

        Cursor alertsCursor = null;
        try {
            alertsCursor = mContext.getContentResolver().query(AlertContract.Alerts.CONTENT_URI, projection,
                    "is_new = ?", new String[]{"0"}, null);
            while (alertsCursor.moveToNext()) {
                Alert alerta = new Alert();
                alerta.set_id(alertsCursor.getString(alertsCursor.getColumnIndex("_id")));
                alerta.setTitle(alertsCursor.getString(alertsCursor.getColumnIndex("title")));
                alerta.setDescription(alertsCursor.getString(alertsCursor.getColumnIndex("description")));
                alerta.setRange(alertsCursor.getString(alertsCursor.getColumnIndex("range")));
                alerta.setVersionCode(alertsCursor.getInt(alertsCursor.getColumnIndex("version")));
                alerta.isNew(alertsCursor.getInt(alertsCursor.getColumnIndex("is_new")) > 0);
                this.mAlerts.add(alerta);

            }
        } catch (Exception ex) {
            // Any failure, including a null cursor from the query, is logged, and the method
            // returns the rows read before it, possibly none.
            Debug.LogError(ex);
        } finally {
            // The cursor stays null when the query itself throws, hence the check before closing.
            if (alertsCursor != null) {
                alertsCursor.close();
            }
        }
        return mAlerts;
    }

}
