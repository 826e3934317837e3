/*
 * Shows a single phone number prompt: the number comes from the "telefono" intent extra or the
 * configuration, and tapping it opens the dialer with that number filled in, then closes the
 * dialog. Cancel and back close it with a slide-down animation.
 */
package net.welnetix.core.v1.commons.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

/**
 * Activity asociado con ventana de dialogo/popup para mostrar las opciones disponibles
 * para un telefono en particular: llamar.
 */

public class PhoneOptionsDialog extends Activity implements View.OnClickListener {

    private View mCancelButton, mCallPhoneTextView1;

    public SharedPreferences preferences;

    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_phone_options);
        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // With a null intent the configured phone is used; an intent without extras throws on
        // getExtras().getString, the catch sets an empty string, and onClick later falls back to
        // the configured number.
        try {
            if (getIntent() == null)
                phone = Util.getCfg(this).phone;
            else
                phone = getIntent().getExtras().getString("telefono");
        } catch (Exception ex) {
            phone = "";
        }

        mColor1 = Util.getCfg(mContext).mainColorHEX;
        setupWidgets();
    }

    private void setupWidgets() {
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mCancelButton = findViewById(R.id.btnCancel);
        mCallPhoneTextView1 = findViewById(R.id.txtPhone1);
        mCancelButton.setOnClickListener(this);
        mCallPhoneTextView1.setOnClickListener(this);
        FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
    }

    @Override
    public void onClick(View view) {
        if (view == mCancelButton) closeActivity();
        else if (view == mCallPhoneTextView1) {
            try {
                // An empty or missing phone falls back to the configured number at tap time.
                if (phone == null || phone.equals(""))
                    phone = Util.getCfg(mContext).phone;
                // ACTION_DIAL only opens the dialer with the number entered; the user still places
                // the call. Any exception, such as no dialer app, shows a short toast and leaves
                // the dialog open.
                Intent intentRequestCall = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                startActivity(intentRequestCall);
                closeActivity();
            } catch (Exception e) {
                Toast.makeText(mContext, "Oops! Error!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private ViewGroup mLayoutRootNode;
    private String mColor1 = "";
    private Context mContext = this;

    public void onBackPressed() {
        closeActivity();
    }

    /**
     * finish followed by overridePendingTransition plays only the slide-down exit animation.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(0, R.anim.slideout_up_to_bottom);
    }

}
