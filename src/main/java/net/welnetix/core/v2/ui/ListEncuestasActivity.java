/*
 * Lists the surveys available for this device on a category screen, fetched from a survey web
 * service. Each onResume rebuilds the device id, request URL and title from preferences, the
 * intent and app config, then rebinds the widgets and starts HayEncuestas, which asks the service
 * whether any survey exists. Only a reply body of exactly true makes it start GetEncuestas, which
 * downloads and parses the surveys and binds them to the list. Both tasks share the progress
 * dialog field and the opcionDevuelta flag: each background step sets the flag, and its
 * onPostExecute reads it.
 */
package net.welnetix.core.v2.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.adapters.EncuestasAdapter;
import net.welnetix.core.v2.model.Encuesta;
import net.welnetix.core.v2.model.Pregunta;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListEncuestasActivity extends FragmentActivity implements
        View.OnClickListener {
    private Context mContext = this;
    private ListView mListViewEncuestas;
    private EncuestasAdapter adapter;
    /**
     * Parsed surveys, kept across resumes and cleared only when a GetEncuestas download succeeds,
     * so HayEncuestas can tell whether an earlier load left surveys on screen.
     */
    private ArrayList<Encuesta> mEncuestas = new ArrayList<Encuesta>();

    /**
     * Replaced with a fresh list for each survey during parsing, so each Encuesta owns its own
     * question list.
     */
    private ArrayList<Pregunta> mPreguntas = new ArrayList<Pregunta>();
    private ViewGroup mLayoutParent;
    private View mHeadBarView;
    private TextView mTitleView;
    private RelativeLayout mHeadBar;
    private TextView mNoEncuestas;
    private SharedPreferences preferences;
    /**
     * Shared by both tasks: each onPreExecute creates a dialog into it, and each onPostExecute
     * dismisses whatever it holds at that moment.
     */
    ProgressDialog progress;

    private String x_api_key = "";
    private String udid = "";
    private String idUserDevice = "";
    private int catId;
    private String hayEncuestas = "";
    private String idEncuesta = "";
    private String titulo = "";
    private String urlWs = "";

    /**
     * Outcome flag written on the background thread and read in onPostExecute: 0 before any
     * request, 1 for a 200 reply, 2 for any other status or an I/O failure.
     */
    private int opcionDevuelta = 0;


    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so changes to the stored device id or API key reach the next
        // request.
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        udid = preferences.getString("udid", "");
        idUserDevice = preferences.getString("id_device", "");

        if (udid.equals("")) {

            // Fallback id when none is stored: "35" followed by the last decimal digit of the
            // length of each of 13 Build fields. It is string concatenation because the left
            // operand is a String; for example, a BOARD of length 12 adds "2", so the result is
            // always 15 characters. The value is not written back to preferences.
            udid = "35" + Build.BOARD.length() % 10
                            + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
                            + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10
                            + Build.HOST.length() % 10 + Build.ID.length() % 10
                            + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10
                            + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10
                            + Build.TYPE.length() % 10 + Build.USER.length() % 10;
        }

        // Sent as the X-API-KEY header on both requests; it is empty when the preference is
        // missing.
        x_api_key = preferences.getString("X-API-KEY", "");

        // Defaults to 0 when the intent carries no category; the same id picks the title and is
        // passed to the adapter.
        catId = getIntent().getIntExtra(
                "com.welnetix.puublix2.extra.category_id", 0);

        // The survey list URL carries the user device id only when one is stored; the availability
        // check in HayEncuestas never sends it.
        if (idUserDevice.equals("")){
            urlWs = "https://surveys.example/api/surveys/getsurveys/idAdvertiser/"
                    + Util.getCfg(mContext).idAdvertiser + "/udid/" + udid
                    + "/format/json";
        } else {
            urlWs = "https://surveys.example/api/surveys/getsurveys/idAdvertiser/"
                    + Util.getCfg(mContext).idAdvertiser + "/udid/" + udid
                    + "/iduserdevice/" + idUserDevice
                    + "/format/json";
        }


        // Looks up the category by catId; setupWidgets below needs titulo to be set first.
        titulo = Util.getCfg(this).categoryMapById.get(catId).title;

        setupWidgets();

        if (Utils.networkAvailable(mContext)) {
            // Any exception while starting the task is dropped, which leaves the screen with
            // neither a list nor the no-surveys text.
            try {
                HayEncuestas hayEncuestas = new HayEncuestas();
                hayEncuestas.setShowProgressDialog(true);
                hayEncuestas.execute();
            } catch (Exception e) {

            }


        } else {
            Toast.makeText(mContext,
                    R.string.no_dispone_de_una_conexion_activa_de_internet,
                    Toast.LENGTH_SHORT).show();
        }

        // Applies a font across the root layout: light for interface type 3, regular for 1, 2 and
        // 4. Any other value keeps the layout's own fonts.
        switch (Util.getCfg(mContext).tipoInterfaz) {
            case 1:
                FontUtils.setTypeFace(mContext, mLayoutParent,
                        FontUtils.Font.ROBOTO_REGULAR, true, false);
                break;
            case 2:
                FontUtils.setTypeFace(mContext, mLayoutParent,
                        FontUtils.Font.ROBOTO_REGULAR, true, false);
                break;
            case 3:
                FontUtils.setTypeFace(mContext, mLayoutParent,
                        FontUtils.Font.ROBOTO_LIGHT, true, false);
                break;
            case 4:
                FontUtils.setTypeFace(mContext, mLayoutParent,
                        FontUtils.Font.ROBOTO_REGULAR, true, false);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout id comes from config, so every layout it can return must contain the widgets
        // that setupWidgets looks up.
        setContentView(Util.getListEncuestasActivityLayoutResId(this));
    }

    /**
     * Gets references to all autonomous widgets of the view.
     */
    private void setupWidgets() {
        // Called from onResume, so the references, title and header colours are refreshed on every
        // resume. Color.parseColor throws if a configured colour string is not a valid colour.
        mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);

        mTitleView = (TextView) findViewById(R.id.titleScreen);
        mTitleView.setText(titulo);
        mTitleView.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));

        mNoEncuestas = (TextView) findViewById(R.id.txtEncuestas);

        mHeadBarView = findViewById(R.id.logoEmpresa);

        mHeadBarView.setOnClickListener(this);

        mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));

        mListViewEncuestas = (ListView) findViewById(R.id.encuestasList);

    }



    @Override
    public void onClick(View v) {
        // Only the logo in the header bar closes the screen, using the same close path as the back
        // key.
        if (v == mHeadBarView) {
            closeActivity();
        }
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    private void closeActivity() {
        finish();
        // Runs after finish so that the close animation replaces the default exit transition.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }


    public class GetEncuestas extends
            AsyncTask<String, String, String> {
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

            if (showProgressDialog) {
                // Built and shown on the UI thread before doInBackground starts; it is not
                // cancelable, so it stays up until onPostExecute dismisses it.
                progress = new ProgressDialog(mContext);
                progress.setIcon(mContext.getResources().getDrawable(
                        R.drawable.ic_launcher_app));
                progress.setTitle(mContext.getResources().getString(R.string.check_surveys));
                progress.setMessage(mContext.getResources().getString(
                        R.string.procesando));
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... uri) {

            HttpClient httpclient = new DefaultHttpClient();
            // Uses urlWs as built in the most recent onResume; the execute arguments are not read.
            HttpGet httpget = new HttpGet(urlWs);


            httpget.setHeader("X-API-KEY", x_api_key);


            HttpResponse response;
            String responseString = null;

            try {

                response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                // Only 200 counts as success; the body is buffered whole and decoded with the
                // platform default charset.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // Build JSON string
                    opcionDevuelta = 1;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else {
                    //Closes the connection.
                    opcionDevuelta = 2;
                    // On any other status the body stream is closed to release the connection. The
                    // thrown IOException lands in the catch below, so the task returns null with
                    // the flag at 2.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }


            } catch (ClientProtocolException e) {
                opcionDevuelta = 2;
            } catch (IOException e) {
                opcionDevuelta = 2;
            }

            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismisses the dialog that the shared progress field holds, which onPreExecute set.
            progress.dismiss();


            switch (opcionDevuelta) {

                case 1: // Success

                    // Cleared only on success, so after a failed download the previous entries
                    // stay in mEncuestas.
                    mEncuestas.clear();


                    try {

                        // Expects a JSON object in which every value is a survey object. The keys
                        // themselves are ignored, and the survey id is taken from the "id" field.
                        // A JSONException here or in any survey field stops the loop but keeps the
                        // surveys already added, and the adapter is still set below.
                        JSONObject jObject = new JSONObject(result);
                        Iterator<String> keys = jObject.keys();

                        while (keys.hasNext() ) {
                            String key = keys.next();

                            JSONObject jObjectEncuesta = jObject
                                    .getJSONObject(key);


                            String idSurvey = jObjectEncuesta
                                    .getString("id");;
                            // Overwritten for each survey, so after the loop it holds the id of
                            // the last survey parsed.
                            idEncuesta = idSurvey;
                            String title = jObjectEncuesta
                                    .getString("title");
                            String description = jObjectEncuesta
                                    .getString("description");
                            String start = jObjectEncuesta
                                    .getString("start");
                            String end = jObjectEncuesta
                                    .getString("end");
                            JSONArray jArray = jObjectEncuesta.getJSONArray("questions");

                            // each survey gets its own list of questions
                            mPreguntas = new ArrayList<Pregunta>();

                            for (int i = 0; i < jArray.length(); i++) {

                                // A malformed question is skipped on its own, so its survey is
                                // still added with the remaining questions.
                                try {
                                    JSONObject oneObject = jArray.getJSONObject(i);
                                    // Pulling items from the array
                                    String idQuestion = oneObject.getString("id");
                                    String question = oneObject
                                            .getString("question");
                                    String hasnsnc = oneObject
                                            .getString("hasnsnc");
                                    String idPollType = oneObject.getString("idPollType");

                                    Pregunta pregunta = new Pregunta();
                                    // Only poll type "1" carries options and a maxselect value;
                                    // every other type keeps just the common fields set below. For
                                    // example,
                                    // {"idPollType":"1","options":["a","b"],"maxselect":"1"}
                                    // yields two options and a max of "1".
                                    switch (idPollType) {
                                        case "1":

                                            JSONArray jArrayOptions = oneObject.getJSONArray("options");

                                            ArrayList<String> mOptions = new ArrayList<String>();
                                            for (int j = 0; j < jArrayOptions.length(); j++) {
                                                String option = jArrayOptions.getString(j);
                                                mOptions.add(option);
                                            }
                                            pregunta.setmOptions(mOptions);

                                            String maxselect = oneObject.getString("maxselect");
                                            pregunta.setmMaxSelect(maxselect);
                                            break;
                                    }

                                    pregunta.setmIdQuestion(idQuestion);
                                    pregunta.setmIdPollType(idPollType);
                                    pregunta.setmQuestion(question);
                                    pregunta.setmNSNC(hasnsnc);

                                    mPreguntas.add(pregunta);


                                } catch (JSONException e) {
                                }

                            }

                            Encuesta survey = new Encuesta();
                            survey.setmIdSurvey(idSurvey);
                            survey.setmTitle(title);
                            survey.setmDescription(description);
                            survey.setmStart(start);
                            survey.setmEnd(end);
                            survey.setmQuestions(mPreguntas);

                            mEncuestas.add(survey);

                        }



                    } catch (JSONException e) {



                        e.printStackTrace();
                    }

                    // A new adapter is built on each successful load, from the survey list, the
                    // category and both device ids.
                    adapter = new EncuestasAdapter(ListEncuestasActivity.this, mEncuestas, catId, udid, idUserDevice);
                    mListViewEncuestas.setAdapter(adapter);

                    break;

                case 2: // Not found or failed


                    // Failure shows the no-surveys text and hides the list, whatever mEncuestas
                    // still holds.
                    mNoEncuestas.setVisibility(View.VISIBLE);
                    mListViewEncuestas.setVisibility(View.GONE);

                    break;

            }

        }
    }


    public class HayEncuestas extends
            AsyncTask<String, String, String> {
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

            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setIcon(mContext.getResources().getDrawable(
                    R.drawable.ic_launcher_app));
                progress.setTitle(mContext.getResources().getString(R.string.check_surveys));
                progress.setMessage(mContext.getResources().getString(
                    R.string.procesando));
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... uri) {

            HttpClient httpclient = new DefaultHttpClient();
            // Availability check: it uses the same advertiser and device id as the list request
            // but no user device id.
            HttpGet httpget = new HttpGet("https://surveys.example/api/surveys/isavailable/idAdvertiser/"
                    + Util.getCfg(mContext).idAdvertiser + "/udid/" + udid
                    + "/format/json");


            httpget.setHeader("X-API-KEY", x_api_key);


            HttpResponse response;
            String responseString = null;

            try {

                response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                // Same status handling as GetEncuestas: 200 gives the body and flag 1, and
                // anything else gives null and flag 2.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // Build JSON string
                    opcionDevuelta = 1;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else {
                    //Closes the connection.
                    opcionDevuelta = 2;
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }


            } catch (ClientProtocolException e) {
                opcionDevuelta = 2;
            } catch (IOException e) {
                opcionDevuelta = 2;
            }

            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismissed before GetEncuestas is started below, because that task's execute runs its
            // onPreExecute at once and replaces progress. In the reverse order this dialog could
            // no longer be reached to dismiss it.
            progress.dismiss();


            switch (opcionDevuelta) {

                case 1: // Success

                    hayEncuestas = result;

                    // Exact comparison with the raw body, so a reply of true with quotes or
                    // trailing whitespace counts as no surveys.
                    if (hayEncuestas.equals("true")) {

                        GetEncuestas getEncuestas = new GetEncuestas();
                        getEncuestas.setShowProgressDialog(true);
                        getEncuestas.execute();

                    } else {

                        // With no surveys reported, the message shows only if nothing was loaded
                        // earlier; surveys kept from a prior resume leave it hidden.
                        if (mEncuestas.size() == 0) {
                            mNoEncuestas.setVisibility(View.VISIBLE);
                            mListViewEncuestas.setVisibility(View.GONE);
                        } else {
                            mNoEncuestas.setVisibility(View.GONE);
                        }

                    }

                    break;

                case 2:  // Failed

                    // Same rule on failure: an empty list shows the message and hides the list;
                    // otherwise the message is hidden and the list keeps its current visibility.
                    if (mEncuestas.size() == 0) {
                        mNoEncuestas.setVisibility(View.VISIBLE);
                        mListViewEncuestas.setVisibility(View.GONE);
                    } else {
                        mNoEncuestas.setVisibility(View.GONE);
                    }

                    break;

            }

        }
    }

}
