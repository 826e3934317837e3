/*
 * Lists the locations passed in the launching intent and, when one is tapped, starts navigation to
 * its coordinates and closes. The list arrives as a parcelable array list extra, feeds a
 * LocationsAdapter, and the item listener reads the same list back by position. The dialog slides
 * in from the bottom when opened and slides out downward on cancel or back.
 */
package net.welnetix.core.v1.commons.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.adapters.LocationsAdapter;
import net.welnetix.core.v1.commons.model.NotificationLocation;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

/**
 * Activity asociado con ventana de dialogo/popup para mostrar las ubicaciones
 * de una notificacion determinada
 */

public class LocationsListDialog extends Activity implements View.OnClickListener {

    private ListView mLocationsListView;
    private ArrayList<NotificationLocation> mLocationsAvailable;
    private LocationsAdapter mLocationsAdapter;
    private View mCancelView;

    public SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_locations_list);

        // Plays the slide-in animation for this dialog with no exit animation for the screen
        // beneath it.
        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);

        // The extra holds the NotificationLocation list; it must be read before setupWidgets hands
        // it to the adapter.
        mLocationsAvailable = getIntent().getParcelableArrayListExtra("com.welnetix.puublix2.extra.notification_locations");

        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mColor1 = Util.getCfg(mContext).mainColorHEX;
        setupWidgets();
    }

    private void setupWidgets() {

        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mLocationsListView = (ListView) findViewById(R.id.locationsList);
        mCancelView = findViewById(R.id.btnCancel);
        mCancelView.setOnClickListener(this);

        mLocationsAdapter = new LocationsAdapter(this, R.layout.location_list_item, mLocationsAvailable);
        mLocationsListView.setAdapter(mLocationsAdapter);
        mLocationsListView.setOnItemClickListener(notificationClickListener);
        FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
    }

    @Override
    public void onClick(View view) {
        if (view == mCancelView) {
            closeActivity();
        }
    }

    private ViewGroup mLayoutRootNode;

    /**
     * Created at construction, before setupWidgets attaches it; position indexes
     * mLocationsAvailable, which matches the rows because the adapter is built from that same
     * list.
     */
    private AdapterView.OnItemClickListener notificationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String coordinates = mLocationsAvailable.get(position).getStringLatLon();
            Intent intentMaps = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + coordinates));
            try {
                startActivity(intentMaps);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(LocationsListDialog.this, R.string.error_not_gps_app_available, Toast.LENGTH_SHORT).show();
            } finally {
                // The dialog finishes whether navigation starts or fails, after a short toast when
                // no app can handle the URI.
                finish();
            }
        }
    };

    private String mColor1 = "";
    private Context mContext = this;

    public void onBackPressed() {
        closeActivity();
    }

    /**
     * finish followed by overridePendingTransition plays only the slide-down animation, with no
     * enter animation for the screen beneath.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(0, R.anim.slideout_up_to_bottom);
    }

}
