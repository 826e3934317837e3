/*
 * Shows a rating screen for one category, where each configured question gets a star bar and there
 * is a free-text suggestions box, and posts the result as a form to a mailing endpoint. onCreate
 * reads the category's title and question list from the app config, builds one CuestionCalidad per
 * question, and inflates a row whose RatingBar carries that object as its tag. The shared touch
 * listener writes each new star count back into the tagged object. Pressing send turns those
 * objects into a text body and runs SendEmail in the background. A successful send stores its time
 * in shared preferences so that a second send within a day is refused.
 */
package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.SharedPreferencesCompat;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.model.CuestionCalidad;
import net.welnetix.core.v2.util.EncodingUtil;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

import org.apache.commons.lang3.StringEscapeUtils;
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
import org.apache.http.util.EntityUtils;

public class CalidadActivity extends Activity implements View.OnClickListener {
    private String titulo = "";
    private SharedPreferences preferences;
    private RelativeLayout mHeadBar;
    private View mHeadBarView;
    private TextView mTitleTextView;
    private ViewGroup mLayoutParent;
    private EditText mObservacionesView;
    private Context mContext = this;
    private Button btnEnviar;
    private int catId;
    ProgressDialog progress;
    private TextView mInfoText;
    /**
     * Epoch milliseconds of the last successful send, read once in onCreate; 0 when none was ever
     * stored, so the first send always passes the one-day check.
     */
    private long dateLastSentEmail;
    private List<String> mStringsCuestiones = new ArrayList<String>();
    private ArrayList<CuestionCalidad> mCuestiones = new ArrayList<CuestionCalidad>();
    private LinearLayout layoutCuestiones;
    private int opcionDevuelta = 0;

    private String x_api_key = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Util.getCalidadActivityLayoutResId(this));
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The stored key is sent as a request header by SendEmail; an empty string is used when
        // none is stored.
        x_api_key = preferences.getString("X-API-KEY", "");
        dateLastSentEmail = preferences.getLong("date_last_sent", 0);

        catId = getIntent().getIntExtra("com.welnetix.puublix2.extra.category_id", 0);

        // Requires the config to hold an entry for catId, which falls back to 0 when the intent
        // carries no extra; titulo must be set before setupWidgets, which shows it in the header.
        titulo = Util.getCfg(this).categoryMapById.get(catId).title;

        // Must run before the row loop below, because it assigns layoutCuestiones, which the rows
        // are added to.
        setupWidgets();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The category's extra data must map "questions" to a list of strings; each string becomes
        // one question, in list order.
        mStringsCuestiones = (List<String>) Util.getCfg(this).categoryMapById.get(catId).extraData.get("questions");

        for (int i = 0; i < mStringsCuestiones.size(); i++) {
            CuestionCalidad cuestion = new CuestionCalidad();
            cuestion.setTitle(mStringsCuestiones.get(i));
            // Every question starts at one star, so a question the user never touches is reported
            // as 1 in the body.
            cuestion.setStars("1");
            mCuestiones.add(cuestion);

        }

        Bitmap[] bitmaps = new Bitmap[]{
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.star_ko),
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.star_ko),
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.star_ok),
        };

        for (int i = 0; i < mCuestiones.size(); i++) {
            View questions = getLayoutInflater().inflate(R.layout.list_item_quality_puntuation, null);
            TextView textTitle = (TextView) questions.findViewById(R.id.title);
            textTitle.setText(mCuestiones.get(i).getTitle());
            RatingBar ratingBar = (RatingBar) questions.findViewById(R.id.ratingBar);
            // The tag links the bar to its question object, which is how the shared touch listener
            // knows which answer to update.
            ratingBar.setTag(mCuestiones.get(i));

            ratingBar.setOnTouchListener(onTouchClickListener);
            layoutCuestiones.addView(questions);


        }

        // Interface types 1, 2 and 4 apply the regular font and type 3 the light one; any other
        // value leaves the layout's fonts unchanged.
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
            default:
                break;
        }
    }


    /**
     * Looks up the views, colours the header and title from the config's hex strings, and gives
     * the send button a state-list background: the main colour normally and the hover colour when
     * pressed, both stroked with the foreground colour.
     */
    private void setupWidgets() {
        mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);
        mTitleTextView = (TextView) findViewById(R.id.titleScreen);
        mTitleTextView.setText(titulo);
        mTitleTextView.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
        mInfoText = (TextView) findViewById(R.id.textInfo);
        mHeadBarView = findViewById(R.id.logoEmpresa);
        mHeadBarView.setOnClickListener(this);
        mHeadBar = (RelativeLayout) findViewById(R.id.headBar);

        mHeadBar.setBackgroundColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
        mObservacionesView = (EditText) findViewById(R.id.editTextMessage);

        btnEnviar = (Button) findViewById(R.id.btnEnviar);
        btnEnviar.setOnClickListener(this);
        btnEnviar.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));

        GradientDrawable normalState = Util.createRoundedStrokeGradientDrawable(
                mContext, Util.getCfg(mContext).mainColorHEX, Util.getCfg(mContext).foregroundHEX);

        GradientDrawable pressedState = Util.createRoundedStrokeGradientDrawable(
                mContext, Util.getCfg(mContext).hoverColorHEX, Util.getCfg(mContext).foregroundHEX);

        StateListDrawable stateDrawable = Util.createM4ButtonStateListDrawable(normalState, pressedState);

        btnEnviar.setBackgroundDrawable(stateDrawable);

        layoutCuestiones = (LinearLayout) findViewById(R.id.layoutCuestiones);
    }

    @Override
    protected void onDestroy() {
        // A send still running outlives the screen, so its dialog is closed with it.
        if (progress != null) progress.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Shared by the back key, the header logo and a successful send, so every exit vibrates and
     * uses the same close animation.
     */
    private void closeActivity() {
        Utils.vibrate(mContext);
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }

    @Override
    public void onClick(View view) {
        // The activity is the click listener for two views only: the header logo closes the screen
        // and the send button starts a send.
        if (view == mHeadBarView) {
            closeActivity();

        } else if (view == btnEnviar) {
            long dateInThisTime = System.currentTimeMillis();

            // At most one rating is sent per day
            if ((dateInThisTime - dateLastSentEmail) > DateUtils.DAY_IN_MILLIS) {

                // Each question adds one line such as "Service: 3 <stars label>, " followed by a
                // newline; the suggestions text is added after the last line only when the box is
                // not empty.
                StringBuilder bodyBuffer = new StringBuilder();
                for (int i = 0; i < mCuestiones.size(); i++) {
                    String tituloCuestion = mCuestiones.get(i).getTitle();
                    String starsCuestion = mCuestiones.get(i).getStars();
                    bodyBuffer.append(tituloCuestion + ": " + starsCuestion + " " + mContext.getResources().getString(R.string.rate_stars) + ", \n");
                }


                if (!TextUtils.isEmpty(mObservacionesView.getText().toString())) {
                    bodyBuffer.append(mContext.getResources().getString(R.string._sugerencias_) + mObservacionesView.getText().toString());
                }

                // Without a network, a toast is shown and nothing is sent; the button stays
                // enabled and no time is stored.
                if (Utils.networkAvailable(mContext)) {
                    // The button is disabled while the rating is being sent, and enabled again
                    // when the send ends.
                    btnEnviar.setEnabled(false);
                    try {
                        SendEmail sendQualityEmail = new SendEmail();
                        sendQualityEmail.setBody(bodyBuffer.toString());
                        sendQualityEmail.execute();
                    } catch (Exception e) {

                    }


                } else {
                    Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                }

            } else {

                // Reached when the last successful send was one day ago or less, for example 23
                // hours ago, which is 82,800,000 ms and not above 86,400,000.
                Toast.makeText(mContext, mContext.getResources().getString(R.string.wait_quality), Toast.LENGTH_SHORT).show();
            }
        }
    }


    View.OnTouchListener onTouchClickListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Every touch event, including down, move and up, updates the rating, so dragging
            // across the bar follows the finger.
            CuestionCalidad cuestion = (CuestionCalidad) v.getTag();
            // Map the horizontal touch position to a star count
            float touchPositionX = event.getX();
            float width = v.getWidth();
            float starsf = (touchPositionX / width) * 5.0f;
            // A touch at x = 230 on a 500-pixel bar gives 2.3, truncated to 2, plus one, which
            // makes 3 stars; a touch at the left edge gives 1.
            int stars = (int) starsf + 1;


            ((RatingBar) v).setRating(stars);
            // The count is read back from the bar rather than taken from stars, so the stored
            // answer matches what the bar shows.
            cuestion.setStars(String.valueOf((int) ((RatingBar) v).getRating()));

            // Returning true consumes the event, so the RatingBar's own touch handling does not
            // also change the rating.
            return true;

        }

    };

    /**
     * Posts the rating body built in onClick; the body must be set with setBody before execute.
     * The outcome code is written on the background thread and read on the UI thread afterwards.
     */
    public class SendEmail extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;
        private String body = "";

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        /**
         * 0 until doInBackground finishes: 1 means an HTTP 200 answer, 2 means another status or
         * an exception; onPostExecute does nothing while it is still 0.
         */
        int opcionDevuelta = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is kept in the activity's progress field so that onDestroy can dismiss it
            // if the screen goes away mid-send; it cannot be cancelled by the user.
            progress = new ProgressDialog(mContext);
            progress.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher_app));
            progress.setTitle(mContext.getResources().getString(R.string.valoracion_anonimo));
            progress.setMessage(mContext.getResources().getString(R.string.procesando));
            progress.setCancelable(false);
            progress.show();
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://api.example/api/mailing/sendmail/format/json");
            httppost.setHeader("X-API-KEY", x_api_key);
            String result = "";
            try {

                // Sends three UTF-8 form fields: the config's email address as recipient, the
                // built body as content, and the anonymous-rating title as subject.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("destinatary", Util.getCfg(mContext).email));
                nameValuePairs.add(new BasicNameValuePair("content", getBody()));
                nameValuePairs.add(new BasicNameValuePair("subject", mContext.getResources().getString(R.string.valoracion_anonimo)));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                // The response body is read before the status is checked, so result holds the
                // server's text for both success and error answers.
                result = EntityUtils.toString(response.getEntity());

                StatusLine statusLine = response.getStatusLine();
                // Only status 200 counts as success. Any other status, or no answer at all, is
                // reported as a send error.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 2;
                }

            } catch (ClientProtocolException e) {
                opcionDevuelta = 2;
            } catch (IOException e) {
                opcionDevuelta = 2;
            }
            // Runs after both a response and a caught exception, releasing the client's
            // connections before the result is handed to onPostExecute.
            httpclient.getConnectionManager().shutdown();

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progress.dismiss();

            switch (opcionDevuelta) {
                case 1:
                    EncodingUtil.encodeURIComponent(result.replace("\"", ""));
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.rate_send), Toast.LENGTH_SHORT).show();

                    // Storing the send time here, only after a 200 answer, means a failed send
                    // does not start the one-day wait.
                    long fechaTimeStam = System.currentTimeMillis();

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("date_last_sent", fechaTimeStam);
                    SharedPreferencesCompat.apply(editor);
                    btnEnviar.setEnabled(true);
                    // The screen closes after a successful send, so the in-memory
                    // dateLastSentEmail is only read again when the screen is reopened.
                    closeActivity();


                    break;
                case 2:
                    StringEscapeUtils.unescapeJava(result);
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.error_sending), Toast.LENGTH_SHORT).show();
                    // The button is enabled again so the user can retry; no time is stored, so the
                    // retry passes the day check.
                    btnEnviar.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a three-layer drawable whose layers get the ids a RatingBar looks up when drawing:
     * images[0] becomes the background, images[1] the secondary progress and images[2] the
     * progress. The array must hold at least three bitmaps.
     */
    private Drawable buildRatingBarDrawables(Bitmap[] images) {
        int[] requiredIds =
                {
                        android.R.id.background,
                        android.R.id.secondaryProgress,
                        android.R.id.progress
                };
        float[] fs = {5f, 5f, 5f, 5f, 5f, 5f, 5f, 5f};
        int i = 0;
        Drawable[] pieces = new Drawable[3];
        for (i = 0; i < 3; ++i) {
            pieces[i] = new BitmapDrawable(getResources(), images[i]);
        }
        LayerDrawable ld = new LayerDrawable(pieces);
        for (i = 0; i < pieces.length; ++i) {
            // Each layer index i gets the id at the same position, so the order of requiredIds
            // must match the order of the images.
            ld.setId(i, requiredIds[i]);
        }
        return ld;
    }

}
