/*
 * Shows the advertiser's contact screen. onCreate loads text and colors from the app configuration
 * and default preferences into fields, setupWidgets binds, styles and fills the views, and a
 * single onClick dispatches each tap by comparing the tapped view with the stored references. Taps
 * open mail, the phone options dialog, maps navigation, the market page, the home page or a
 * Facebook wall post, or close the screen. The Facebook button is initialised with request code
 * FB_AUTHORIZE_ACTIVITY so onActivityResult can hand its login result back, and onResume refreshes
 * its access token. Closing by back key or logo tap goes through closeActivity so the same exit
 * animation plays.
 */
package net.welnetix.core.v1.commons.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.customcontrols.FacebookButton;
import net.welnetix.core.v1.commons.customcontrols.ISocialContract;
import net.welnetix.core.v1.commons.model.FacebookWallPost;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.SharedPreferencesCompat;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

/**
 * Activity para mostrar informacion del anunciante (ubicacion,
 * telefono, email, pagina web, etc.)
 */

public class InfoActivity extends Activity implements View.OnClickListener {

    /**
     * Request code given to the Facebook button when it is initialised; onActivityResult forwards
     * only results carrying this code to the button's authorisation callback.
     */
    private static final int FB_AUTHORIZE_ACTIVITY = 1;

    private TextView mTitleView,
            mLocationTextView1,
            mAppNameView,
            mAppVersionView,
            mPhoneNumberView1,
            mEmailView,
            mHomePageView,
            mHomePageView2,
            mQuestionLikeView,
            mHelpView;

    private View mCloseHelpView,
            mContactByPhoneView,
            mContactByMailView,
            mHeadBarView,
            mLinkToDevView,
            mRateItView,
            mShareByMailView,
            mLinkHomePage;

    private View mHelpContainerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(Util.getInfoActivityLayoutResId(this));

        // permitAll lets every operation run on this thread without StrictMode detection or
        // penalty, so disk or network work done on the main thread later in this activity is not
        // flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Must be assigned before setupWidgets, which reads the first-run flag from it; the market
        // link and bundle name below default to empty strings when the keys are absent.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        email = Util.getCfg(this).email;
        url_market = mPreferences.getString("market", "");
        titulo = Util.getCfg(this).title;
        appName = mPreferences.getString("bundle", "");
        telefono = Util.getCfg(this).phone;
        ubicacion = Util.getCfg(this).address;
        web = Util.getCfg(this).webpage;
        // Joins latitude and longitude with a comma and a space; for example 40.4 and -3.7 give
        // "40.4, -3.7", which onClick appends to the navigation URI when the location is tapped.
        latlon = Util.getCfg(this).locationLatitude + ", " + Util.getCfg(this).locationLongitude;
        descripcion = Util.getCfg(this).description;
        // Both colors must be set before setupWidgets, which parses them for the head bar
        // background and the title text color.
        mColor1 = Util.getCfg(this).mainColorHEX;
        mColor3 = Util.getCfg(this).foregroundHEX;
        // Runs before the font switch because it assigns mLayoutRootNode, the view tree the switch
        // restyles.
        setupWidgets();
        // Cases 1, 2 and 4 apply Roboto Regular and case 3 applies Roboto Light to the whole
        // layout; any other value leaves the fonts as inflated.
        switch (Util.getCfg(mContext).tipoInterfaz) {
            case 1:
                FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
                break;
            case 2:
                FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
                break;
            case 3:
                FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_LIGHT, true, false);
                break;
            case 4:
                FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
                break;
        }
    }

    private RelativeLayout mHeadBar;

    /**
     * Binds the views, registers this activity as their click listener and fills text from the
     * fields loaded in onCreate, so mPreferences, mColor1 and mColor3 must already be set.
     */
    private void setupWidgets() {

        GradientDrawable gradientDrawableNormal = Util.createRoundedStrokeGradientDrawable(getApplicationContext(), Util.getCfg(getApplicationContext()).mainColorHEX, Util.getCfg(getApplicationContext()).foregroundHEX);
        GradientDrawable gradientDrawablePressed = Util.createRoundedStrokeGradientDrawable(getApplicationContext(), Util.getCfg(getApplicationContext()).hoverColorHEX, Util.getCfg(getApplicationContext()).foregroundHEX);
        // Each button gets its own StateListDrawable, drawn with the main color normally and the
        // hover color when pressed, both outlined in the foreground color.
        StateListDrawable stateListDrawable1 = Util.createM4ButtonStateListDrawable(gradientDrawableNormal, gradientDrawablePressed);
        StateListDrawable stateListDrawable2 = Util.createM4ButtonStateListDrawable(gradientDrawableNormal, gradientDrawablePressed);
        StateListDrawable stateListDrawable3 = Util.createM4ButtonStateListDrawable(gradientDrawableNormal, gradientDrawablePressed);

        mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(mColor1));
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mAppVersionView = (TextView) findViewById(R.id.txtAppVersion);
        mTitleView = (TextView) findViewById(R.id.titleScreen);
        mLocationTextView1 = (TextView) findViewById(R.id.txtAdvertiserLocation1);
        mAppNameView = (TextView) findViewById(R.id.txtAppName);
        mPhoneNumberView1 = (TextView) findViewById(R.id.txtAdvertiserPhoneNumber1);
        mEmailView = (TextView) findViewById(R.id.txtAdvertiserEmail);
        mHomePageView = (TextView) findViewById(R.id.txtAdvertiserHomePage);
        mQuestionLikeView = (TextView) findViewById(R.id.q_like_app);
        mHelpView = (TextView) findViewById(R.id.txt_help);
        mHelpContainerView = findViewById(R.id.help_container);
        mCloseHelpView = findViewById(R.id.btn_close_help);
        mContactByPhoneView = findViewById(R.id.contact_telephone);
        mContactByMailView = findViewById(R.id.contact_mail);
        mLinkToDevView = findViewById(R.id.linkToDev);
        mHeadBarView = findViewById(R.id.logoEmpresa);
        mRateItView = findViewById(R.id.btnRateIt);
        mShareByMailView = findViewById(R.id.btnShareByMail);

        mShareByMailView.setBackgroundDrawable(stateListDrawable1);
        ((TextView) mShareByMailView).setTextColor(Color.parseColor(Util.getCfg(getApplicationContext()).foregroundHEX));
        mLinkHomePage = findViewById(R.id.linkHomePage);
        mShareByMailView.setOnClickListener(this);
        mContactByMailView.setOnClickListener(this);
        mContactByPhoneView.setOnClickListener(this);
        mLinkToDevView.setOnClickListener(this);
        mLocationTextView1.setOnClickListener(this);
        mLinkHomePage.setOnClickListener(this);
        mRateItView.setOnClickListener(this);
        mRateItView.setBackgroundDrawable(stateListDrawable2);
        ((TextView) mRateItView).setTextColor(Color.parseColor(Util.getCfg(getApplicationContext()).foregroundHEX));
        mHeadBarView.setOnClickListener(this);
        mCloseHelpView.setOnClickListener(this);

        // The flag defaults to true; on the first opening it is written back as false, so every
        // later opening reads false and skips the write.
        boolean first_run = mPreferences.getBoolean("info_first_run", true);
        if (first_run) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("info_first_run", false);
            SharedPreferencesCompat.apply(editor);
        }

        // The title comes from the "Categoria" string extra of the launching intent; without that
        // extra the view is given null and shows no text.
        mTitleView.setText(getIntent().getStringExtra("Categoria"));
        mTitleView.setTextColor(Color.parseColor(mColor3));
        mPhoneNumberView1.setText(telefono);
        mEmailView.setText(email);
        // String.replace substitutes every "XXX" in the resource text with the configured title.
        mQuestionLikeView.setText(getResources().getString(R.string.q_like).replace("XXX", titulo));
        // The version name is passed as a format argument to the resource string;
        // getAppVersionName yields an empty string when the package lookup fails.
        mAppVersionView.setText(getResources().getString(R.string.msg_app_version, getAppVersionName()));
        mAppNameView.setText(titulo);
        mLocationTextView1.setText(ubicacion);
        mHomePageView.setText(web);
        mHelpView.setText(R.string.contact_help);

        // INICIALIZACION PULSADOR DE FACEBOOK
        mFacebookButton = (FacebookButton) findViewById(R.id.btnFacebook);
        // Registering FB_AUTHORIZE_ACTIVITY lets the button's login result come back through
        // onActivityResult; the button's taps are also routed through onClick like the other
        // views.
        mFacebookButton.init(this, FB_AUTHORIZE_ACTIVITY);
        mFacebookButton.setOnClickListener(this);
        mFacebookButton.setBackgroundDrawable(stateListDrawable3);
        mFacebookButton.setTextColor(Color.parseColor(Util.getCfg(getApplicationContext()).foregroundHEX));
    }

    /**
     * Only the Facebook request code is handled; results with any other code are dropped, and the
     * superclass method is not called.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case FB_AUTHORIZE_ACTIVITY:
                mFacebookButton.getFacebookInstance().authorizeCallback(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * mFacebookButton is assigned during onCreate, which always runs before onResume, so the token
     * refresh below has a button to use.
     */
    @Override
    protected void onResume() {

        super.onResume();

        // Refrescamos el time-out de la session value de Facebook
        mFacebookButton.getFacebookInstance().extendAccessTokenIfNeeded(this, null);
    }

    /**
     * Dispatches by reference equality against the view fields; at most one branch runs per tap,
     * and a view not listed here is ignored.
     */
    public void onClick(View view) {
        if (view == mContactByMailView) {
            Resources res = getResources();
            // The subject is the contact label, a colon, a space and the title; with a label
            // "Contact" and title "Bar" it reads "Contact: Bar".
            String subject = res.getString(R.string.contact) + ':' + " " + titulo;
            Utils.requestSendMail(this, email, subject, null);
        } else if (view == mShareByMailView) {
            String subject = getResources().getString(R.string.subject_share_mail);
            // The body joins the description, the market link and a web search link built from the
            // bundle name with blank lines; no recipient is passed, so the user chooses one.
            String body = descripcion + "\n\n" + url_market + "\n\nhttps://www.google.es/search?safe=off&q=" + appName + "+iTunes";
            Utils.requestSendMail(this, null, subject, body);
        } else if (view == mLocationTextView1) {
            // The finally block finishes this screen whether navigation starts or no app can
            // handle the URI, in which case a short toast is shown first.
            Intent intentMaps = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latlon));
            try {
                startActivity(intentMaps);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.error_not_gps_app_available, Toast.LENGTH_SHORT).show();
            } finally {
                finish();
            }
            return;
        } else if (view == mContactByPhoneView) {
            // Started without extras; PhoneOptionsDialog then fails to read its "telefono" extra,
            // catches the exception and dials the configured phone instead.
            Intent intentPhoneOptions = new Intent(this, PhoneOptionsDialog.class);
            startActivity(intentPhoneOptions);
        } else if (view == mLinkToDevView) {
            Intent intentLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example/contact.php#contacto"));
            intentLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentLink);
        } else if (view == mRateItView) {
            // The market page opens in a new task; url_market comes from the "market" preference
            // read in onCreate.
            Intent intentMarket = new Intent(Intent.ACTION_VIEW);
            intentMarket.setData(Uri.parse(url_market));
            intentMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentMarket);
        } else if (view == mFacebookButton) {

            // Posting needs a network connection; without one only a long toast is shown.
            if (Utils.networkAvailable(this)) {

                // The cast relies on FacebookButton implementing ISocialContract; the post carries
                // the title, the description, a logo address built from the advertiser id, and the
                // market link.
                ISocialContract socialNetwork = (ISocialContract) view;

                FacebookWallPost wallPostInfo = new FacebookWallPost();

                wallPostInfo.setTitleInfo(titulo);
                wallPostInfo.setDescriptionInfo(descripcion);
                wallPostInfo.setURLMainPictureInfo("http://www.vendor.example/img/advrec/" + Util.getCfg(mContext).idAdvertiser + "/logo.png");
                wallPostInfo.setLinkInfo(url_market);

                // Without a valid session the button first logs in, asking for permission to
                // publish, then posts; with one it posts straight away.
                if (!socialNetwork.isSessionValid()) {
                    socialNetwork.LogInAndPublish(wallPostInfo, "", getApplicationContext()); // Pedir permiso para publicar
                } else {
                    socialNetwork.publishOnWall(wallPostInfo, "", getApplicationContext());
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.error_network_not_available), Toast.LENGTH_LONG).show();
            }
        } else if (view == mLinkHomePage) {
            // Any exception while parsing or opening the home page, such as no app to handle it,
            // is swallowed, so the tap then does nothing.
            try {
                Intent intentLink = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
                intentLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentLink);
            } catch (Exception ex) {
            }
        } else if (view == mHeadBarView) {
            // Tapping the logo closes the screen exactly as the back key does.
            closeActivity();
        } else if (view == mCloseHelpView) {
            // Only the help panel is hidden, with an animation; the activity stays open.
            Utils.hideAndAnimateView(this, mHelpContainerView);
        }
    }

    private ViewGroup mLayoutRootNode;
    /**
     * Overwritten in onCreate from the configuration or preferences; these initial values only
     * hold until then.
     */
    private String email = "";
    private String url_market = "";
    private String titulo = "";
    private String appName = "";
    private String telefono = "";
    private String ubicacion = "";
    private String web = "";
    private String latlon = "";
    private String descripcion = "";
    private String mColor1 = "";
    private String mColor3 = "";
    private FacebookButton mFacebookButton;
    private SharedPreferences mPreferences;

    /**
     * Reads this package's own version name from the package manager; on NameNotFoundException it
     * logs the error and returns an empty string.
     */
    private String getAppVersionName() {
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Debug.LogError(e);
        }
        return versionName;
    }

    /**
     * Initialised at construction, so it already refers to this activity when onCreate and the
     * click handlers use it.
     */
    private Context mContext = this;

    public void onBackPressed() {
        closeActivity();
    }

    /**
     * overridePendingTransition right after finish sets the animations for this close, which the
     * back key and the logo tap share.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }

}
