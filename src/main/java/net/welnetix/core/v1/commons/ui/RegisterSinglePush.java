/*
 * Registers the user from a form. On the register button the fields are checked and copied into
 * fields of the activity, and a device id is built. An AsyncTask then posts them to the loyalty
 * endpoint; if that answers 200, a second task posts the same profile to the main endpoint. The
 * inner tasks read the activity's form fields and write its shared progress dialog, idUserDevice
 * and preferences, so they must run after the register click has filled those fields. Success on
 * the second request marks the user registered in default SharedPreferences and returns to
 * MainActivity through closeActivity, while other buttons open a birth date picker, the legal
 * notice or the login screen.
 */
package net.welnetix.core.v1.commons.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xtify.sdk.api.XtifySDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.SharedPreferencesCompat;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.ui.LoginActivity;
import net.welnetix.core.v2.ui.MainActivity;
import net.welnetix.core.v2.ui.SharedDialog;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener; onClick tells the views apart by reference, so each button must
 * be the exact instance stored in the fields by setupWidgets.
 */
public class RegisterSinglePush extends Activity implements View.OnClickListener{

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static String uniqueID = null;
    /**
     * Shared by the tasks: it is created in onPreExecute when showProgressDialog is set and
     * dismissed unconditionally in onPostExecute, so a task needs setShowProgressDialog(true)
     * before execute.
     */
    ProgressDialog progress;
    /**
     * Holds the activity itself; every Toast, dialog and Intent in the inner tasks uses it, so
     * they need a live activity when their callbacks run.
     */
    private Context mContext = this;
    /**
     * Set only in onClick after validation passes; the request tasks read these fields from their
     * background thread, so they must be filled before execute is called.
     */
    private String nombre, apellido, email, telefono, cp, password, devId, xid;
    /**
     * Status codes compared in the tasks: the loyalty request succeeds only on 200 and the main
     * registration only on 201; 400 and 500 map to error toasts, and 401 is checked only by the
     * loyalty request.
     */
    private int RESPONSE_OK = 200, RESPONSE_OK_PUUBLIX = 201, RESPONSE_ERROR=500, RESPONSE_MISSING_PARAMS=400, RESPONSE_USER_EXIST=401;
    /**
     * Endpoint of the second request, posted by UserRegisterTask.
     */
    private String url = "https://www.vendor.example/api/regdevice";
    /**
     * Endpoint of the first request, posted by UserRegisterFidelizacionTask.
     */
    private String url_fidelization = "https://loyalty.cdn-vendor.example/login/regdevice";
    private String x_api_key;
    private String idUserDevice;
    /**
     * Outcome of the loyalty request, written in doInBackground and read in onPostExecute; 0
     * matches no case, and a status outside 200, 400, 401 and 500 leaves it as it was. The other
     * two tasks declare their own field of this name, which hides this one inside them.
     */
    private int opcionDevuelta=0;
    /**
     * Default SharedPreferences, opened in onCreate; the tasks store the credentials, device ids
     * and profile here.
     */
    private SharedPreferences preferences;
    private ViewGroup mLayoutParent;
    private EditText mNombreView;
    private EditText mApellidosView;
    private EditText mTelefonoView;
    private EditText mEmailView;
    private EditText mCPView;
    private EditText mPasswordView;
    private Button btnRegistrar, btnCancelar, btnLogin, btnCumple;
    private TextView txtPolitica, mTitle, textApp, txtInfo, textLogin, textoCumple;
    private String platform = "Android";
    /**
     * Reset to true at the start of each register click and cleared by any failed check, so every
     * field is checked again on each attempt.
     */
    private boolean allOk = true;
    String title = "";
    String advertiser = "";
    /**
     * Request code for the birth date picker, matched in onActivityResult.
     */
    static final int SET_DATE_ACTIVITY = 5;
    private boolean isUserLogged = false;

    /**
     * Loads preferences and configuration, builds the views, then adjusts login visibility and
     * fonts from the configuration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_single_notifications);
        // Loaded before setupWidgets and the tasks; advertiser is the stored "id" value, or empty
        // when none, and is the idAdvertiser sent in both registration requests.
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        title = Util.getCfg(this).title;
        advertiser = preferences.getString("id", "");

        // Must run before the lines below, which use btnLogin, textLogin, txtInfo and
        // mLayoutParent that it assigns.
        setupWidgets();

        // Keeps the keyboard closed when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // With loyalty enabled the login button and its text are shown with the infoRegistro text;
        // otherwise both are removed from the layout and infoRegistroNoLogin is shown.
        if (Util.getCfg(mContext).loyalty) {
            btnLogin.setVisibility(View.VISIBLE);
            textLogin.setVisibility(View.VISIBLE);
            txtInfo.setText(mContext.getResources().getString(R.string.infoRegistro));
        } else {
            btnLogin.setVisibility(View.GONE);
            textLogin.setVisibility(View.GONE);
            txtInfo.setText(mContext.getResources().getString(R.string.infoRegistroNoLogin));
        }

        // Types 1, 2 and 4 apply the regular Roboto font and type 3 the light one through
        // FontUtils on the root layout; any other value leaves the layout's fonts as they are.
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
     * Finds every view and styles the buttons from the configured colours; the fields it assigns
     * are used by onCreate right after, and by onClick and the tasks later.
     */
    private void setupWidgets() {

        // Botón confirmacion
        GradientDrawable normalState = Util.createRoundedStrokeGradientDrawable(getApplicationContext(), Util.getCfg(getApplicationContext()).mainColorHEX, Util.getCfg(getApplicationContext()).foregroundHEX);
        // The normal state uses the configured main colour and the pressed state the hover colour,
        // each with the foreground colour passed as the second value.
        GradientDrawable pressedState = Util.createRoundedStrokeGradientDrawable(getApplicationContext(), Util.getCfg(getApplicationContext()).hoverColorHEX, Util.getCfg(getApplicationContext()).foregroundHEX);

        // The cancel button gets the same grey drawable values for both states, so it does not
        // change look when pressed.
        GradientDrawable normalStateCancel = Util.createRoundedStrokeGradientDrawable3(mContext, "#EEEEEE", "#808080");
        GradientDrawable pressedStateCancel = Util.createRoundedStrokeGradientDrawable3(mContext, "#EEEEEE", "#808080");


        StateListDrawable stateDrawableCancel = Util.createM4ButtonStateListDrawable(normalStateCancel, pressedStateCancel );
        StateListDrawable stateDrawable1 = Util.createM4ButtonStateListDrawable(normalState, pressedState);

        // Each button gets its own StateListDrawable built from the same two state drawables
        // rather than sharing one instance.
        StateListDrawable stateDrawable2 = Util.createM4ButtonStateListDrawable(normalState, pressedState );
        StateListDrawable stateDrawable3 = Util.createM4ButtonStateListDrawable(normalState, pressedState );

        // Rellenamos la vista:
        mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);
        mNombreView = (EditText) findViewById(R.id.editTextNombre);
        mApellidosView = (EditText) findViewById(R.id.editTextApellidos);
        mTelefonoView = (EditText) findViewById(R.id.editTextPhone);
        mEmailView = (EditText) findViewById(R.id.editTextEmail);
        mCPView = (EditText) findViewById(R.id.editTextCP);
        mPasswordView = (EditText) findViewById(R.id.editTextPassword);

        btnRegistrar = (Button) findViewById(R.id.btnEnviar);
        btnCancelar  = (Button) findViewById(R.id.btnCancel);
        btnLogin  = (Button) findViewById(R.id.btnLogin);
        // The login button's visibility is decided later in onCreate from the loyalty flag.
        btnLogin.setOnClickListener(this);
        btnLogin.setTextColor(Color.parseColor(Util.getCfg(getApplicationContext()).foregroundHEX));
        btnLogin.setBackgroundDrawable(stateDrawable1);

        btnRegistrar.setOnClickListener(this);
        btnRegistrar.setTextColor(Color.parseColor(Util.getCfg(getApplicationContext()).foregroundHEX));
        btnRegistrar.setBackgroundDrawable(stateDrawable2);

        btnCancelar.setOnClickListener(this);
        btnCancelar.setBackgroundDrawable(stateDrawableCancel);

        textoCumple  = (TextView) findViewById(R.id.textoCumple);
        btnCumple  = (Button) findViewById(R.id.btnBirth);
        btnCumple.setTextColor(Color.parseColor(Util.getCfg(getApplicationContext()).foregroundHEX));
        btnCumple.setOnClickListener(this);
        btnCumple.setBackgroundDrawable(stateDrawable3);

        txtPolitica = (TextView) findViewById(R.id.txtAviso);
        txtPolitica.setOnClickListener(this);
        txtPolitica.setTextColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));

        // mTitle and txtInfo look up the same R.id.textInfo view, so this text is replaced by the
        // one onCreate chooses.
        mTitle = (TextView)findViewById(R.id.textInfo);

        mTitle.setText(R.string.infoRegistro);
        textApp  = (TextView) findViewById(R.id.textNameApp);
        textApp.setText(title);
        txtInfo  = (TextView) findViewById(R.id.textInfo);
        textLogin  = (TextView) findViewById(R.id.textInfoLogin);

    }

    /**
     * Dispatches by comparing the clicked view with the stored buttons; only the register branch
     * starts network work.
     */
    @Override
    public void onClick(View v) {

        if (v == btnRegistrar) {

            allOk = true;
            // Each empty field turns its hint red; the checks do not stop at the first failure, so
            // all empty fields are marked together.
            if(TextUtils.isEmpty(mNombreView.getText().toString())) {
                mNombreView.setHintTextColor(getResources().getColor(R.color.redHint));
                allOk = false;
            }
            if(TextUtils.isEmpty(mApellidosView.getText().toString())) {
                mApellidosView.setHintTextColor(getResources().getColor(R.color.redHint));
                allOk = false;
            }
            if(TextUtils.isEmpty(mTelefonoView.getText().toString())) {
                mTelefonoView.setHintTextColor(getResources().getColor(R.color.redHint));
                allOk = false;
            }

            if(TextUtils.isEmpty(mEmailView.getText().toString())) {
                mEmailView.setHintTextColor(getResources().getColor(R.color.redHint));
                allOk = false;
            }

            // Runs even for an empty email, which also fails Patterns.EMAIL_ADDRESS, so an empty
            // email shows this email toast as well as the generic one from the else branch.
            if(!validEmail(mEmailView.getText().toString())) {
                mEmailView.setHintTextColor(getResources().getColor(R.color.redHint));
                Toast.makeText(mContext, mContext.getResources().getString(R.string.intro_set_correct_email), Toast.LENGTH_SHORT).show();
                allOk = false;
            }

            if(TextUtils.isEmpty(mCPView.getText().toString())) {
                mCPView.setHintTextColor(getResources().getColor(R.color.redHint));
                allOk = false;
            }
            if(TextUtils.isEmpty(mPasswordView.getText().toString())) {
                mPasswordView.setHintTextColor(getResources().getColor(R.color.redHint));
                allOk = false;
            }

            if (allOk){
                // Values are copied only after every check passes, so the tasks never see a partly
                // filled set from this click.
                nombre = mNombreView.getText().toString();
                apellido = mApellidosView.getText().toString();
                telefono = mTelefonoView.getText().toString();
                email = mEmailView.getText().toString();
                cp = mCPView.getText().toString();
                password = mPasswordView.getText().toString();

                // Push SDK identifier, sent as XID in both requests and stored after success.
                xid = XtifySDK.getXidKey(mContext);

                // Built by string concatenation: the "35" prefix is followed by one digit per
                // Build field, each being that field's length modulo 10, giving 15 characters. For
                // example a BOARD of "msm8974" (7 chars) adds "7" and a MODEL of "Pixel 12345" (11
                // chars) adds "1". The value depends only on build properties, so it repeats on
                // each run on one device.
                devId = "35" + //we make this look like a valid IMEI
                        Build.BOARD.length()%10 + Build.BRAND.length()%10 +
                        Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
                        Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
                        Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
                        Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
                        Build.TAGS.length()%10 + Build.TYPE.length()%10 +
                        Build.USER.length()%10; //13 digits

                // Only the loyalty request starts here; the main registration is chained from its
                // onPostExecute on success. The dialog flag must be true because onPostExecute
                // dismisses progress without checking.
                UserRegisterFidelizacionTask registerFidelizacion = new UserRegisterFidelizacionTask();
                registerFidelizacion.setShowProgressDialog(true);
                registerFidelizacion.execute(url_fidelization);

            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.parametros), Toast.LENGTH_SHORT).show();
            }

        } else if (v == btnCancelar) {
            // Cancel goes through the same exit as back and a successful registration.
            closeActivity();
        } else if (v == btnCumple) {
            // The picked date comes back in onActivityResult under SET_DATE_ACTIVITY.
            Intent intentActivity = new Intent(mContext, SetBirthSettingsDialog.class);
            startActivityForResult(intentActivity, SET_DATE_ACTIVITY);
        } else if (v == txtPolitica) {
            // Opening the legal notice in WebActivity
            Intent intent = new Intent();
            intent.setClass(mContext, WebActivity.class);
            intent.putExtra("com.welnetix.puublix2.extra.web_activity_titulo", getString(R.string.avisoLegal));
            intent.putExtra("com.welnetix.puublix2.extra.web_activity_url", "http://www.vendor.example/lopd.html");

            startActivity(intent);
        } else if (v == btnLogin) {
            // Switches to the login screen and finishes this one without closeActivity, so no
            // MainActivity is started and no vibration happens.
            Intent intentActivity = new Intent(mContext, LoginActivity.class);
            intentActivity.putExtra("Vengo", "Register");
            startActivity(intentActivity);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like cancel instead of the default finish, so leaving always reopens
        // MainActivity.
        closeActivity();
    }

    /**
     * Shared exit for cancel, back and successful registration: it vibrates, finishes with a
     * custom animation and opens MainActivity.
     */
    private void closeActivity() {
        // Vibramos al aceptar o cancelar.
        Utils.vibrate(mContext);
        // Cerramos como podemos.
        finish();
        // Placed right after finish so the custom close animation replaces the default one.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
        // Volvemos a la pantalla principal forzando la sincronización
        Intent intent = new Intent(this, MainActivity.class);
        // Asks MainActivity to sync on arrival; every exit through closeActivity sets it.
        intent.putExtra("com.welnetix.puublix2.extra.force_sync", true);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case SET_DATE_ACTIVITY:
                // Only a confirmed pick reveals the date, and it assumes data carries the Calendar
                // extra when the result is RESULT_OK.
                if (resultCode == Activity.RESULT_OK) {
                    textoCumple.setVisibility(View.VISIBLE);
                    Calendar dateAlarm = (Calendar) data.getSerializableExtra("com.welnetix.puublix.extra2.calendar_date");
                    // This formatted text is what both registration tasks later send as birthDate.
                    textoCumple.setText(Utils.formatTimeString3(dateAlarm.getTimeInMillis()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only when the whole string matches Android's email pattern.
     */
    private boolean validEmail(String s) {
        Pattern p = Patterns.EMAIL_ADDRESS;

        return p.matcher(s).matches();
    }

    /**
     * Posts email, password and the advertiser id from the app configuration, not the stored "id"
     * value, and on 200 stores the returned key as "X-API-KEY" before closing. It does not create
     * a progress dialog itself, so onPostExecute dismisses whichever one the shared field holds.
     */
    public class GetApiKey extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        int opcionDevuelta = 0;

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... uri) {

            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            HttpPost httppost = new HttpPost(uri[0]);
            String result= "";

            try {
                // The capacity 2 is only an initial size; the list grows to hold the three pairs.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("email", email));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(Util.getCfg(mContext).idAdvertiser)));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                //Ejecutamos y obtenemos respuesta
                response = httpclient.execute(httppost);
                result = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();
                // Any status other than 200, and any transport error, maps to 2; the body is still
                // read and returned for non-200 answers.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    opcionDevuelta = 1;
                } else{
                    opcionDevuelta = 2;
                }
            } catch (ClientProtocolException e) {
                opcionDevuelta = 2;
            } catch (IOException e) {
                opcionDevuelta = 2;
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progress.dismiss();
            JSONObject jObject;
            switch(opcionDevuelta){
                case 1:
                    try{
                        // Expects a top-level object with "key" and "idUserDevice"; on a parse
                        // failure the fields keep their earlier values and the key is still saved.
                        jObject = new JSONObject(result);
                        x_api_key = jObject.getString("key");
                        idUserDevice = jObject.getString("idUserDevice");
                    }catch(JSONException e){

                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("X-API-KEY", x_api_key);
                    SharedPreferencesCompat.apply(editor);

                    Toast.makeText(mContext, mContext.getResources().getString(R.string.gracias), Toast.LENGTH_SHORT).show();
                    closeActivity();
                    break;
                case 2:
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.error_getting_api_key), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * First step of registration: sends the full profile, including password and birth date, to
     * the loyalty endpoint and, on 200, stores credentials and starts UserRegisterTask.
     */
    public class UserRegisterFidelizacionTask extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Assigns the activity's shared progress field, replacing any earlier dialog
            // reference.
            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher_app));
                progress.setTitle(mContext.getResources().getString(R.string.procesando));
                progress.setMessage(mContext.getResources().getString(R.string.enviando_));
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... uri) {

            // Runs off the UI thread but reads the activity's fields and the birth date TextView
            // text directly.
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            HttpPost httppost = new HttpPost(uri[0]);
            String result= "";

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("name", nombre));
                nameValuePairs.add(new BasicNameValuePair("surname", apellido));
                nameValuePairs.add(new BasicNameValuePair("email", email));
                nameValuePairs.add(new BasicNameValuePair("phone_number", telefono));
                nameValuePairs.add(new BasicNameValuePair("cp", cp));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
                nameValuePairs.add(new BasicNameValuePair("XID", xid));
                nameValuePairs.add(new BasicNameValuePair("platform", platform));
                nameValuePairs.add(new BasicNameValuePair("udid", devId));
                //Extraemos fecha Cumple
                String date = textoCumple.getText().toString();
                // Sends the TextView's current text, which is the formatted date after a pick or
                // the layout's initial text otherwise.
                nameValuePairs.add(new BasicNameValuePair("birthDate", textoCumple.getText().toString()));


                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                //Ejecutamos y obtenemos respuesta
                response = httpclient.execute(httppost);
                result = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();
                // 200 gives 1, 400 gives 2, 401 gives 3, and 500 or a transport error gives 4;
                // other codes leave the outer opcionDevuelta unchanged.
                if(statusLine.getStatusCode() == RESPONSE_OK){
                    opcionDevuelta = 1;
                } else if (statusLine.getStatusCode() == RESPONSE_MISSING_PARAMS) {
                    opcionDevuelta = 2;
                }  else if (statusLine.getStatusCode() == RESPONSE_USER_EXIST) {
                    opcionDevuelta = 3;
                }  else if (statusLine.getStatusCode() == RESPONSE_ERROR) {
                    opcionDevuelta = 4;
                }
            } catch (ClientProtocolException e) {
                opcionDevuelta = 4;
            } catch (IOException e) {
                opcionDevuelta = 4;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismisses without a check, relying on onPreExecute having created the dialog.
            progress.dismiss();
            JSONObject jObjectRegistro;
            switch(opcionDevuelta){
                case 1:
                    try{
                        // The answer nests its data under "result"; idUserDevice, points and
                        // pointsAdded are read from there, and pointsAdded must be a JSON boolean.
                        jObjectRegistro = new JSONObject(result);
                        jObjectRegistro = jObjectRegistro.getJSONObject("result");
                        idUserDevice = jObjectRegistro.getString("idUserDevice");
                        String points = jObjectRegistro.getString("points");
                        boolean registrado = jObjectRegistro.getBoolean("pointsAdded");
                        // Opens SharedDialog with the points string only when points were added
                        // and the id is non-empty; for example pointsAdded true with idUserDevice
                        // "123" opens it, while an empty id skips it.
                        if (registrado && !idUserDevice.equals("")) {
                            Intent intentShared = new Intent(mContext, SharedDialog.class);
                            intentShared.putExtra("Points", points);
                            mContext.startActivity(intentShared);
                        }
                    }catch(JSONException e){
                        //not implemented
                    }
                    // Saved even when parsing failed, in which case id_device gets whatever
                    // idUserDevice held before.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("password", password);
                    editor.putString("id_device", idUserDevice);
                    SharedPreferencesCompat.apply(editor);

                    // Chained here so the main registration only starts after the loyalty request
                    // returned 200; its new dialog replaces the one just dismissed.
                    UserRegisterTask userRegisterTask = new UserRegisterTask();
                    userRegisterTask.setShowProgressDialog(true);
                    userRegisterTask.execute(url);
                    break;
                case 2:
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.parametros), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.user_exist), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(mContext, R.string.error_interno, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Second step: posts the same profile without the password to the main endpoint; success is
     * 201, after which the profile is stored and the activity closes.
     */
    public class UserRegisterTask extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        /**
         * Hides the activity's field of the same name, so this task's result does not touch the
         * loyalty outcome.
         */
        int opcionDevuelta = 0;

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher_app));
                progress.setTitle(mContext.getResources().getString(R.string.procesando));
                progress.setCancelable(false);
                progress.setMessage(mContext.getResources().getString(R.string.enviando_));
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... uri) {

            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            HttpPost httppost = new HttpPost(uri[0]);
            String result= "";

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("name", nombre));
                nameValuePairs.add(new BasicNameValuePair("surname", apellido));
                nameValuePairs.add(new BasicNameValuePair("email", email));
                nameValuePairs.add(new BasicNameValuePair("phone_number", telefono));
                nameValuePairs.add(new BasicNameValuePair("cp", cp));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
                nameValuePairs.add(new BasicNameValuePair("XID", xid));
                nameValuePairs.add(new BasicNameValuePair("platform", platform));
                nameValuePairs.add(new BasicNameValuePair("udid", devId));
                //Extraemos fecha Cumple
                String date = textoCumple.getText().toString();
                nameValuePairs.add(new BasicNameValuePair("birthDate", textoCumple.getText().toString()));


                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                //Ejecutamos y obtenemos respuesta
                response = httpclient.execute(httppost);
                result = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();
                // 201 gives 1, 400 gives 2, and 500 or a transport error gives 3; any other status
                // leaves 0, for which onPostExecute only dismisses the dialog.
                if(statusLine.getStatusCode() == RESPONSE_OK_PUUBLIX){
                    opcionDevuelta = 1;
                } else if (statusLine.getStatusCode() == RESPONSE_MISSING_PARAMS) {
                    opcionDevuelta = 2;
                }  else if (statusLine.getStatusCode() == RESPONSE_ERROR) {
                    opcionDevuelta = 3;
                }
            } catch (ClientProtocolException e) {
                opcionDevuelta = 3;
            } catch (IOException e) {
                opcionDevuelta = 3;
            }
            // The body is read but not returned; onPostExecute decides from opcionDevuelta alone.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progress.dismiss();
            switch(opcionDevuelta){
                case 1:
                    //que no aparezca el registro cuando se registre
                    SharedPreferences.Editor editor = preferences.edit();

                    // Sets is_user_registered to true and stores the profile, XID, advertiser id
                    // and device id; the password and id_device were already written after the
                    // loyalty request.
                    editor.putBoolean("is_user_registered", true);
                    editor.putString("usuarioRegistro", nombre);
                    editor.putString("apellidoRegistro", apellido);
                    editor.putString("emailRegistro", email);
                    editor.putString("telefonoRegistro", telefono);
                    editor.putString("cpRegistro", cp);
                    editor.putString("xid", xid);
                    editor.putString("idRegistro", advertiser);
                    editor.putString("udid", devId);
                    SharedPreferencesCompat.apply(editor);

                    Toast.makeText(mContext, mContext.getResources().getString(R.string.gracias), Toast.LENGTH_SHORT).show();
                    // Cerramos para volver
                    closeActivity();
                    break;
                case 2:
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.parametros), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(mContext, R.string.error_interno, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

}
