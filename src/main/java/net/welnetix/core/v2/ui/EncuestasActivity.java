/*
 * Loads one survey from a web service, renders an input widget for each of its questions and posts
 * the collected answers back. onCreate builds the GET address from intent extras and
 * configuration, then runs GetEncuestas, whose onPostExecute parses the JSON into Pregunta objects
 * and inflates a view per question type: type 1 is checkbox options, type 2 is free text and type
 * 3 is a star rating. Each rendered question gets a RespuestaEncuesta in mRespuestas that its
 * widget listeners keep current. The finish button checks hashFlagsChecks for type-1 questions and
 * then runs SendSurvey, which serializes mRespuestas into one JSON form field. The shared progress
 * dialog and the result codes each task sets in doInBackground decide what onPostExecute shows.
 */
package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.model.Encuesta;
import net.welnetix.core.v2.model.Pregunta;
import net.welnetix.core.v2.model.RespuestaEncuesta;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that acts as its own click listener for the header logo (close) and the finish button
 * (submit).
 */
public class EncuestasActivity extends Activity implements OnClickListener{


	private Context mContext = this;
	private int catId;
	private String titulo = "";
	/**
	 * Result code of GetEncuestas: 1 after HTTP 200, 2 after HTTP 404, and it stays 0 on any other
	 * status or on a network exception; read in GetEncuestas.onPostExecute.
	 */
	private int opcionDevuelta = 0;
	/**
	 * Read from default shared preferences under "X-API-KEY" and sent as a request header on both
	 * the GET and the POST; an empty string when the preference is absent.
	 */
	private String x_api_key = "";
	private SharedPreferences preferences;

	private String udid = "";
	/**
	 * Survey fetch address, built once in onCreate and used by GetEncuestas.doInBackground.
	 */
	private String urlWs = "";
    private TextView mTitleTextView;
    private View mHeadBarView;
    private RelativeLayout mHeadBar;
    private ViewGroup mLayoutParent;
    private TextView mTitleSurvey, mDateSurvey,mDescriptionSurvey;
    private Button btnTerminar;
    private EditText mRespuestaText;


	
	private LinearLayout layoutEncuestas;
	private LinearLayout layoutTerminar;
	// --- var para la encuesta ---
	private ArrayList<RespuestaEncuesta> mRespuestas = new ArrayList<RespuestaEncuesta>();
	/**
	 * Parsed questions in server order; GetEncuestas appends to it and then iterates it to build
	 * the views, so it is also the render order.
	 */
	private ArrayList<Pregunta> mPreguntas = new ArrayList<Pregunta>();
	private String hayEncuestas = "";
	private String idEncuesta = ""; 
	private String idUserDevice = ""; 
	/**
	 * Scratch flag for onClick, set when any type-1 question is unanswered and reset before
	 * returning so the next tap re-evaluates.
	 */
	private boolean checkVacio = false;
	/**
	 * True once at least one type-1 (checkbox) question has been rendered; only then does
	 * submission check hashFlagsChecks.
	 */
	private boolean hay_pregunta_con_check = false;
	/**
	 * Question id to "has a selection or NSNC" for type-1 questions only; every value must be true
	 * before the survey can be sent.
	 */
	private HashMap<String, Boolean> hashFlagsChecks = new HashMap<String, Boolean>();
	// --- var para la encuesta ---

	ProgressDialog progress; 
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Layout id comes from the configuration helper, so setupWidgets relies on that layout
        // containing all the ids it looks up.
        setContentView(Util.getEncuestasActivityLayoutResId(this));

		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// getExtras() is dereferenced directly, so the starting intent must carry extras including
		// "udid" and "id_device".
		udid = getIntent().getExtras().getString("udid");
		x_api_key = preferences.getString("X-API-KEY", "");
		
		catId = getIntent().getIntExtra("com.welnetix.puublix2.extra.category_id", 0);
		idEncuesta = getIntent().getStringExtra("idSurvey"); 
		idUserDevice = getIntent().getExtras().getString("id_device");
		
		// idUserDevice must be non-null; an empty value selects the address without the
		// iduserdevice path segment.
		if (idUserDevice.equals("")){
			urlWs = "https://survey-api.example/api/surveys/getsurvey/idAdvertiser/"+Util.getCfg(mContext).idAdvertiser+"/udid/"+udid+"/idsurvey/"+idEncuesta+"/format/json";
		} else{
			urlWs = "https://survey-api.example/api/surveys/getsurvey/idAdvertiser/"+Util.getCfg(mContext).idAdvertiser+"/udid/"+udid+"/iduserdevice/"+idUserDevice+"/idsurvey/"+idEncuesta+"/format/json";
		}
		
		// catId defaults to 0 when the extra is missing, and the category map must hold an entry
		// for it because .title is read without a check.
		titulo = Util.getCfg(this).categoryMapById.get(catId).title;
		// Must run before the font switch below, which uses mLayoutParent assigned here.
		setupWidgets();
        
       // Without a network only a toast is shown and no questions are loaded, so the screen stays
       // empty.
       if (Utils.networkAvailable(mContext)){
			try{
				GetEncuestas getEncuestas = new GetEncuestas();
				getEncuestas.setShowProgressDialog(true);
				getEncuestas.execute();
			}catch(Exception e){}
		}else{
			Toast.makeText(mContext,R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
		}
        // Interface types 1, 2 and 4 apply regular Roboto and type 3 applies light Roboto to the
        // whole root view tree; any other value leaves the fonts unchanged.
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
     * Looks up and styles the header and finish button and caches the survey container views that
     * GetEncuestas later fills.
     */
    private void setupWidgets() {
        mLayoutParent = ((ViewGroup)findViewById(R.id.rootNode));
        mTitleTextView = (TextView)findViewById(R.id.titleScreen);
        mTitleTextView.setText(titulo);
        mTitleTextView.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
        mHeadBarView = findViewById(R.id.logoEmpresa);
        mHeadBarView.setOnClickListener(this);
        mHeadBar = (RelativeLayout)findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
        btnTerminar = (Button)findViewById(R.id.btnTerminar);
        btnTerminar.setOnClickListener(this);
        btnTerminar.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
        

        // Normal and pressed backgrounds share the foreground colour as stroke and differ only in
        // fill, main versus hover colour.
        GradientDrawable normalState = Util.createRoundedStrokeGradientDrawable(mContext, Util.getCfg(mContext).mainColorHEX, Util.getCfg(mContext).foregroundHEX);
        GradientDrawable pressedState = Util.createRoundedStrokeGradientDrawable(mContext, Util.getCfg(mContext).hoverColorHEX, Util.getCfg(mContext).foregroundHEX);
        StateListDrawable stateDrawable = Util.createM4ButtonStateListDrawable(normalState, pressedState);
        btnTerminar.setBackgroundDrawable(stateDrawable);

        layoutEncuestas = (LinearLayout) findViewById(R.id.layoutSurveys);
		layoutTerminar = (LinearLayout) findViewById(R.id.layoutTerminar); 
		
		mTitleSurvey = (TextView)findViewById(R.id.titleSurvey);
		mDescriptionSurvey = (TextView)findViewById(R.id.descriptionSurvey); 
		mDateSurvey = (TextView)findViewById(R.id.dateSurvey);
		
    }

	@Override
	public void onBackPressed() {
		closeActivity();
	}
	
    /**
     * Vibrates, finishes and plays the close animation; used by back, the logo tap and a
     * successful submission.
     */
    private void closeActivity() {
    	Utils.vibrate(mContext);
    	finish();
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }
    
    @Override
	public void onClick(View view) {
		if (view == mHeadBarView) {
			closeActivity();
		}else if (view == btnTerminar){
			// With checkbox questions present, any false entry in hashFlagsChecks blocks sending
			// with a toast; otherwise both branches start SendSurvey the same way.
			if (hay_pregunta_con_check){
    			for (Map.Entry<String, Boolean> entry : hashFlagsChecks.entrySet()) {
						String key = entry.getKey();
						Boolean check = entry.getValue();
						if(!check){
							checkVacio = true;							
						}
				}
    			if (checkVacio){
    				Toast.makeText(mContext,R.string.check_vacio, Toast.LENGTH_SHORT).show();
    				checkVacio = false;
    				return;
    			}
				if (Utils.networkAvailable(mContext)){
					try{						
						SendSurvey enviarEncuesta = new SendSurvey();
						enviarEncuesta.setShowProgressDialog(true);
						enviarEncuesta.execute();    				
					}catch(Exception e){}
				}else{
					Toast.makeText(mContext,R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
				}
				
			}else{
		   		if (Utils.networkAvailable(mContext)){
		       		try{
		       			SendSurvey enviarEncuesta = new SendSurvey();
						enviarEncuesta.setShowProgressDialog(true);
						enviarEncuesta.execute();
		       		}catch(Exception e){}
		       	}else{
					Toast.makeText(mContext,R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
		       	}
			}
		}
		
	}
    
	 
// --- A S Y N C  E N V I A R  E N C U E S T A ---
	public class SendSurvey extends AsyncTask<String, String, String> {
		
		/**
		 * When true, onPreExecute creates the shared progress dialog that onPostExecute dismisses,
		 * so onPostExecute relies on it having been set.
		 */
		private boolean showProgressDialog = false;
		
		public boolean isShowProgressDialog() {
	        return showProgressDialog;
	    }

	    public void setShowProgressDialog(boolean showProgressDialog) {
	        this.showProgressDialog = showProgressDialog;
	    }
		
	    /**
	     * This field hides the activity's opcionDevuelta, so submission results never disturb the
	     * fetch result: 1 after HTTP 200, 2 after HTTP 401, otherwise 0.
	     */
	    int opcionDevuelta = 0;
		
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        if (showProgressDialog){
	            progress = new ProgressDialog(mContext);
	            progress.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher_app));
	            progress.setTitle(mContext.getResources().getString(R.string.send_surveys));
	            progress.setMessage(mContext.getResources().getString(R.string.procesando));
	            progress.setCancelable(false);
	            progress.show();
	        }
	    }

		@Override
		protected String doInBackground(String... uri) {              	      
				HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost("https://survey-api.example/api/surveys/saveresult/format/json");
				httppost.setHeader("X-API-KEY", x_api_key);
				String result = "";
				try{
				    // The capacity of 2 is only an initial size; five pairs end up in the list.
				    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				    nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(Util.getCfg(mContext).idAdvertiser)));
				    nameValuePairs.add(new BasicNameValuePair("udid", udid));
				    nameValuePairs.add(new BasicNameValuePair("iduserdevice", idUserDevice));
				    nameValuePairs.add(new BasicNameValuePair("idPoll", idEncuesta)); 

				    String JSONRespuestas = "";
				    String JSONRespuestasInicio = "{";
				    String JSONRespuestasFinal = "}";
			   
				    // Builds the answers object by string concatenation, keyed by question id;
				    // e.g. answers (5, "1, 3") and (7, "hola") give
				    // {"5":{"idQuestion":"5","answer":"1,
				    // 3"},"7":{"idQuestion":"7","answer":"hola"}}.
				    for(int i=0;i<mRespuestas.size();i++){
				    	String idQuestion = String.valueOf(mRespuestas.get(i).getmIdQuestion());
				    	String answer = String.valueOf(mRespuestas.get(i).getmAnswer());
				    	
				    	// Strips one trailing comma, e.g. "2,4," becomes "2,4".
				    	if (answer.endsWith(",")){
				    		answer = answer.substring(0,answer.length()-1);
				    	}
				    	
				    	// Only the answer goes through JSONObject.quote, which escapes quotes and
				    	// control characters; the question id is inserted as is.
				    	JSONRespuestas = JSONRespuestas +
				    			"\""+idQuestion+"\":{\"idQuestion\":\""+idQuestion+"\","
					    							+"\"answer\":"+JSONObject.quote(answer.trim())+"}";
				    	// Adds a separator after every entry except the last; with an empty list
				    	// the result is just "{}".
				    	if (i != mRespuestas.size()-1){
				    		JSONRespuestas = JSONRespuestas +",";
				    	}
				    }
				    
				    String respuestas = JSONRespuestasInicio + JSONRespuestas + JSONRespuestasFinal; 
				    
				    nameValuePairs.add(new BasicNameValuePair("answers",respuestas)); 
				  
				    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		
				    HttpResponse response = httpclient.execute(httppost);
		
			  		// The body is read before the status check, so result holds the server's reply
			  		// whatever the status is.
			  		result = EntityUtils.toString(response.getEntity());
			  		
			  		StatusLine statusLine = response.getStatusLine();   									
			  		// Any status other than 200 or 401, or a thrown IOException, leaves
			  		// opcionDevuelta at 0.
			  		if(statusLine.getStatusCode() == HttpStatus.SC_OK){				  		
			  			opcionDevuelta = 1;

			  		}else if(statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED){
			  			opcionDevuelta = 2;
			  		}	
				} catch (ClientProtocolException e) {
				
				} catch (IOException e) {
			
				} 

		return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progress.dismiss();
			switch(opcionDevuelta)
	    	{
	    		case 1:
	    			// The body is Java-unescaped before parsing; a success reply must have
	    			// "points" and "pointsAdded".
	    			String s = StringEscapeUtils.unescapeJava(result);
	        		try{
	        			JSONObject jObject = new JSONObject(s);
	        			String points = jObject.getString("points");
	        			boolean pointsAdded = jObject.getBoolean("pointsAdded");
	        			// The points dialog opens only when points were added and a device id is
	        			// known; a parse failure skips it, but the success toast and closing still
	        			// happen.
	        			if (pointsAdded && !idUserDevice.equals("")){
                            Intent intentShared = new Intent(mContext,SharedDialog.class);
                            intentShared.putExtra("Points", points);
                            mContext.startActivity(intentShared);
                        }
	     
	        		}catch(Exception e){
	        		}
	        		
	        		Toast.makeText(mContext,mContext.getResources().getString(R.string.survey_ok), Toast.LENGTH_SHORT).show();
	    			closeActivity();		      	    			

	    		break;
	    		case 2:
	    			StringEscapeUtils.unescapeJava(result);
	    	    	Toast.makeText(mContext,mContext.getResources().getString(R.string.already_answer), Toast.LENGTH_SHORT).show();

	    		break;
	    		// Code 0 covers both network failures and unexpected statuses, all reported with
	    		// the no-connection message.
	    		default:
	    			Toast.makeText(mContext,R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
	    		break;

	    	}			
		}
	}
// --- A S Y N C ---
	
// --- A S Y N C  LISTAR E N C U E S T A S ---
	public class GetEncuestas extends AsyncTask<String, String, String> {
		
		/**
		 * Same progress-dialog contract as SendSurvey, with the survey-checking title.
		 */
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
	        if (showProgressDialog){
	            progress = new ProgressDialog(mContext);
	            progress.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher_app));
	            progress.setTitle(mContext.getResources().getString(R.string.check_surveys));
	            progress.setMessage(mContext.getResources().getString(R.string.procesando));
	            progress.setCancelable(false);
	            progress.show();
	        }
	    }

		@Override
		protected String doInBackground(String... uri) {              	      
				HttpClient httpclient = new DefaultHttpClient();
				// Sends the API key header; the address already carries advertiser, udid and
				// survey id.
				HttpGet httpget = new HttpGet(urlWs);
				httpget.setHeader("X-API-KEY", x_api_key);
				String responseString = null;
				try {

					HttpResponse response = httpclient.execute(httpget);
					StatusLine statusLine = response.getStatusLine();        	
					// On 200 the whole body is buffered in memory and decoded with
					// ByteArrayOutputStream.toString, which uses the platform default charset.
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						opcionDevuelta = 1;
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						out.close();
						responseString = out.toString();

					} else if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
						opcionDevuelta = 2;
						//Closes the connection.
						response.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					} 

				} catch (ClientProtocolException e) {

				} catch (IOException e) {

				}

		return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			progress.dismiss();  	
			// Chooses the UI from the fetch result: 1 builds the form, 2 shows the
			// already-answered state, anything else shows a no-connection toast.
			switch (opcionDevuelta)
			{
			case 1: 	    

				final Encuesta survey = new Encuesta();
				try {

					// If a top-level field is missing, the catch below leaves survey without its
					// title and dates, yet questions already added to mPreguntas are still
					// rendered.
					JSONObject jObject = new JSONObject(result);
					String idSurvey = jObject.getString("id");
					String title = jObject.getString("title");
					String description = jObject.getString("description");
					String start = jObject.getString("start");
					String end = jObject.getString("end");							
					JSONArray jArray = jObject.getJSONArray("questions");	

					// Each question parses in its own try, so a malformed question is skipped and
					// the rest still load.
					for(int i=0;i<jArray.length();i++){
						try {
							JSONObject oneObject = jArray.getJSONObject(i);
							String idQuestion = oneObject.getString("id");
							String question = oneObject.getString("question");
							String hasnsnc = oneObject.getString("hasnsnc"); 
							String idPollType = oneObject.getString("idPollType");

							
							Pregunta pregunta = new Pregunta();
							
							// Only type "1" carries extra data, the option labels and "maxselect";
							// types "2" and "3" use only the common fields set below.
							switch (idPollType) {
							case "1":
								JSONArray jArrayOptions = oneObject.getJSONArray("options");
								ArrayList<String> mOptions = new ArrayList<String>();
								for(int j=0;j < jArrayOptions.length();j++){
									String option = jArrayOptions.getString(j);
									mOptions.add(option);
								}
								pregunta.setmOptions(mOptions);									
								String maxselect = oneObject.getString("maxselect");
								pregunta.setmMaxSelect(maxselect);
								break;
								
							case "2":
								
								break;
								
							default:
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
					
					survey.setmIdSurvey(idSurvey);
					survey.setmTitle(title);
					survey.setmDescription(description);
					survey.setmStart(start);
					survey.setmEnd(end);
					survey.setmQuestions(mPreguntas);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				mTitleSurvey.setText(survey.getmTitle());
				mDescriptionSurvey.setText(survey.getmDescription());
				// Joins the two localized labels with both dates formatted by
				// Utils.formatTimeString4.
				mDateSurvey.setText(mContext.getResources().getString(R.string.valido)+Utils.formatTimeString4(survey.getmStart())+mContext.getResources().getString(R.string.hasta)+Utils.formatTimeString4(survey.getmEnd()));
		
				// Each case pairs a widget with a new RespuestaEncuesta and appends it to
				// mRespuestas in question order, which is the order SendSurvey serializes.
				for (int i=0;i<mPreguntas.size();i++){
					final Pregunta pregunta = mPreguntas.get(i);
					switch (pregunta.getmIdPollType()) {
					case "1":  
						
						// Registers the question as unanswered; it becomes true on any option
						// click or when NSNC is checked.
						hashFlagsChecks.put(pregunta.getmIdQuestion(), false);
						hay_pregunta_con_check = true;						
						
						final RespuestaEncuesta respuestaSelectable = new RespuestaEncuesta();
						// Selected checkbox views in selection order, kept in step with
						// listAnswersCheckOptions, which holds their ids as strings.
						final List<Object> listIdCheckOptions = new ArrayList<Object>();
						final List<String> listAnswersCheckOptions = new ArrayList<String>(); 

						respuestaSelectable.setmIdQuestion(pregunta.getmIdQuestion());

						final ArrayList<String> mOptionsRespuesta = pregunta.getmOptions(); 

				    	//Espacio
						View childEspacio = getLayoutInflater().inflate(R.layout.list_item_survey_questions, null);

						final LinearLayout layoutQuestions = (LinearLayout) childEspacio.findViewById(R.id.layoutQuestions);

					 	TextView txtTitleQuestion = (TextView)childEspacio.findViewById(R.id.titleSurvey);
				    	txtTitleQuestion.setTextColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
				    	txtTitleQuestion.setText(pregunta.getmQuestion());
				    	
				    	TextView txtMaxAnswersQuestion = (TextView)childEspacio.findViewById(R.id.maxAnswersSurvey);
					    txtMaxAnswersQuestion.setTextColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
					    // Shows the question's maxselect value after the localized label.
					    txtMaxAnswersQuestion.setText(mContext.getResources().getString(R.string.max)+mPreguntas.get(i).getmMaxSelect());
					       
					    final CheckBox checkNSNC = (CheckBox)childEspacio.findViewById(R.id.checkNSNC);
					    // NSNC ("don't know") is offered unless hasnsnc is "0".
					    if (pregunta.getmNSNC().equals("0")){
					    	checkNSNC.setVisibility(View.GONE);
					    }else{
					    	checkNSNC.setVisibility(View.VISIBLE);
					    }
					    checkNSNC.setOnClickListener(new OnClickListener() {
					        public void onClick(View v) {
					        	// Checking NSNC stores "nsnc" and hides the options; unchecking
					        	// rebuilds the answer from the checked boxes, e.g. options 1 and 3
					        	// give "1,3".
					        	if (checkNSNC.isChecked()){				        	
					        		respuestaSelectable.setmAnswer("nsnc");
					        		layoutQuestions.setVisibility(View.GONE);
					        		hashFlagsChecks.put(pregunta.getmIdQuestion(), true);
					        	}else{
					        		String respuestaAnterior = "";
					        		hashFlagsChecks.put(pregunta.getmIdQuestion(), false);
								    for (int j=0;j<layoutQuestions.getChildCount();j++){
										View child = layoutQuestions.getChildAt(j);
											// Separator children are plain Views, so the cast
											// throws and they are skipped.
											try {
												CheckBox check = (CheckBox)child;
												if (check.isChecked()){
													respuestaAnterior +=(check.getId())+ ",";
													hashFlagsChecks.put(pregunta.getmIdQuestion(), true);
												}
											} catch (Exception e) {							                               
											}					                           									
									}
									// When nothing is checked the answer keeps "nsnc" and the flag
									// stays false, so submission is blocked until an option is
									// picked.
									if (!respuestaAnterior.equals("")){
										respuestaAnterior = respuestaAnterior.substring(0,respuestaAnterior.length()-1);
										respuestaSelectable.setmAnswer(respuestaAnterior);
									}
					        		layoutQuestions.setVisibility(View.VISIBLE);
					        	}
					        }
					    });

						for (int j=0;j<mOptionsRespuesta.size();j++){
													
							final CheckBox checkOption = new CheckBox(mContext);  
							checkOption.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.selector_option));
							checkOption.setPadding(10, 0, 0, 0);
							checkOption.setText(mOptionsRespuesta.get(j));
							checkOption.setTextSize(12);
							checkOption.setTextColor(Color.parseColor("#808080"));
							// Ids are 1-based option positions and are what gets sent as the
							// answer; they are unique only within this question's layout.
							checkOption.setId(j+1);
							checkOption.setOnClickListener(new OnClickListener(){
							    public void onClick(View v) {
						        	CheckBox chbStored = null;	
						        	// Android has already toggled the box when this runs, so
						        	// isChecked() is the new state; the flag turns true on any
						        	// click, even one that ends with nothing selected.
						        	hashFlagsChecks.put(pregunta.getmIdQuestion(), true);

							    	boolean exists = false;

									// Looks for this box among the stored selections; chbStored
									// ends as the match, or as the last stored box when there is
									// no match.
									for(int k=0;k<listIdCheckOptions.size();k++){
										chbStored = (CheckBox)listIdCheckOptions.get(k);
										if(chbStored.getId()==checkOption.getId()){
										exists=true;
										break;
										}
							    }
								
							    // Single choice: unchecking is undone, and checking swaps the
							    // stored box for this one, e.g. option 2 selected, tap 4, and the
							    // answer becomes "4"; maxselect must parse as an integer.
							    if(Integer.valueOf(pregunta.getmMaxSelect())==1){   
							    	if(!checkOption.isChecked()){
							    		checkOption.setChecked(true);
							    	}else{																							
							    		if(chbStored!=null){
							    			chbStored.setChecked(false);
							    			listIdCheckOptions.remove(chbStored);
							    			listAnswersCheckOptions.remove(String.valueOf(chbStored.getId()));
							    			// List.toString with the brackets removed gives
							    			// comma-space ids, e.g. ["1","3"] becomes "1, 3".
							    			respuestaSelectable.setmAnswer(listAnswersCheckOptions.toString().replace("[", "").replace("]", ""));
							    		}
							    		checkOption.setChecked(true);
							    		listIdCheckOptions.add(checkOption);
							    		listAnswersCheckOptions.add(String.valueOf(checkOption.getId()));
							    		respuestaSelectable.setmAnswer(listAnswersCheckOptions.toString().replace("[", "").replace("]", ""));
							    	}
							    }else{
							    	// Multiple choice: unchecking a stored box removes it unless
							    	// it is the last selection, which is re-checked so at least
							    	// one stays chosen.
							    	if(!checkOption.isChecked()){
							    		if(exists){
							    			if(listIdCheckOptions.size()==1){
							    				checkOption.setChecked(true);
							    			}else {
							    				if(listIdCheckOptions.size()==Integer.valueOf(pregunta.getmMaxSelect())){
							    					listIdCheckOptions.remove(checkOption);
							    					checkOption.setChecked(false);
							    					listAnswersCheckOptions.remove(String.valueOf(checkOption.getId()));
									    			respuestaSelectable.setmAnswer(listAnswersCheckOptions.toString().replace("[", "").replace("]", ""));	
							    				}else{
							    					listIdCheckOptions.remove(checkOption);
							    					checkOption.setChecked(false);
							    					listAnswersCheckOptions.remove(String.valueOf(checkOption.getId()));
									    			respuestaSelectable.setmAnswer(listAnswersCheckOptions.toString().replace("[", "").replace("]", "")); 					    					
							    				}		    				
							    			} 
							    		}
								    }else{
								    	// Checking adds the box only below the limit; e.g. with
								    	// maxselect 2 and [1,3] selected, tapping 5 unchecks it
								    	// again.
								    	if (listIdCheckOptions.size()<Integer.valueOf(pregunta.getmMaxSelect())){
									    		listIdCheckOptions.add(checkOption);
									    		checkOption.setChecked(true);
									    		listAnswersCheckOptions.add(String.valueOf(checkOption.getId()));
									    		respuestaSelectable.setmAnswer(listAnswersCheckOptions.toString().replace("[", "").replace("]", ""));
								    	}else{
								    		checkOption.setChecked(false);
								    	}					    					
								    }
							    }
							   }
							});
							layoutQuestions.addView(checkOption);
							
							//Separador
							View v = new View(mContext);
							// A 30-pixel white spacer follows each option checkbox inside the
							// options layout.
							v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 30));
							v.setBackgroundColor(Color.parseColor("#FFFFFF")); 
							layoutQuestions.addView(v);
						}

						mRespuestas.add(respuestaSelectable);    				
						
						layoutEncuestas.addView(childEspacio);
						
						
						
						break;						

					case "2":
						
						final RespuestaEncuesta respuestaText = new RespuestaEncuesta();
						respuestaText.setmIdQuestion(pregunta.getmIdQuestion()); 
						// Starts as "nsnc" so an untouched text question still sends an answer;
						// afterTextChanged switches between typed text and "nsnc" on clearing.
						respuestaText.setmAnswer("nsnc");
						
						
						View childEspacio2 = getLayoutInflater().inflate(R.layout.list_item_survey_texfield, null);

						// This local EditText shadows the activity field of the same name.
						final EditText mRespuestaText = (EditText) childEspacio2.findViewById(R.id.editTextRespuesta);
						
						mRespuestaText.setTag(respuestaText);
						mRespuestaText.addTextChangedListener(new TextWatcher() {  
					        public void onTextChanged(CharSequence s, int start,int before, int count) { }  
					        public void beforeTextChanged(CharSequence s, int start,int count, int after) { }  
					        public void afterTextChanged(Editable s) {  
					        	if (s.length()>0){
					        		respuestaText.setmAnswer(s.toString());
					        	}else if(s.length()==0){
					        		respuestaText.setmAnswer("nsnc");
					            }
					        }
					   });
						
						final LinearLayout layout = (LinearLayout) childEspacio2.findViewById(R.id.layoutQuestions);
						
					 	TextView txtTitleQuestion2 = (TextView)childEspacio2.findViewById(R.id.titleSurvey);
				    	txtTitleQuestion2.setTextColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
				    	txtTitleQuestion2.setText(pregunta.getmQuestion());
			    	
					       
					    final CheckBox checkNSNC2 = (CheckBox)childEspacio2.findViewById(R.id.checkNSNC);
					    
					    if (pregunta.getmNSNC().equals("0")){
					    	checkNSNC2.setVisibility(View.GONE);
					    }else{
					    	checkNSNC2.setVisibility(View.VISIBLE);
					    }					    
					    checkNSNC2.setOnClickListener(new OnClickListener() {
					        public void onClick(View v) {
					        	if (checkNSNC2.isChecked()){
					        		respuestaText.setmAnswer("nsnc");
									mRespuestaText.setVisibility(View.GONE);
					        	}else{
									mRespuestaText.setVisibility(View.VISIBLE);
									// Unchecking NSNC restores whatever text is present, which can
									// be an empty string rather than "nsnc".
									respuestaText.setmAnswer(mRespuestaText.getText().toString());
								}
					        }
					    });
					    
						layoutEncuestas.addView(childEspacio2);
						mRespuestas.add(respuestaText);
						break;

					case "3":
						
						//Espacio
						View childEspacio3 = getLayoutInflater().inflate(R.layout.list_item_survey_puntuation, null);
						
						final RespuestaEncuesta respuestaStars = new RespuestaEncuesta();
						respuestaStars.setmIdQuestion(pregunta.getmIdQuestion());
						// Defaults to "1", although the bar initially shows 0.5 stars.
						respuestaStars.setmAnswer("1");
						 
						TextView txtTitleQuestion3 = (TextView)childEspacio3.findViewById(R.id.titleSurvey);
				    	txtTitleQuestion3.setTextColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
				    	txtTitleQuestion3.setText(pregunta.getmQuestion());

						
				    	final RatingBar ratingBar = (RatingBar)childEspacio3.findViewById(R.id.ratingBar);

				    	final LinearLayout layoutContainer = new LinearLayout(mContext);
				        layoutContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				        layoutContainer.setOrientation(LinearLayout.VERTICAL);
				        layoutContainer.setGravity(Gravity.CENTER);				    	
				    	
						ratingBar.setRating((float) 0.5);
						ratingBar.setMax(5);
						ratingBar.setTag(respuestaStars);
						// The custom touch listener handles every touch, so the answer is written
						// there.
						ratingBar.setOnTouchListener(onTouchClickListener);
						
						final CheckBox checkNSNC3 = (CheckBox)childEspacio3.findViewById(R.id.checkNSNC);
					    
					    if (pregunta.getmNSNC().equals("0")){
					    	checkNSNC3.setVisibility(View.GONE);
					    }else{
					    	checkNSNC3.setVisibility(View.VISIBLE);
					    }					    
					    checkNSNC3.setOnClickListener(new OnClickListener() {
					        public void onClick(View v) {
					        	if (checkNSNC3.isChecked()){
					        		respuestaStars.setmAnswer("nsnc");
									ratingBar.setVisibility(View.GONE);
					        	}else{
									ratingBar.setVisibility(View.VISIBLE);
									// getRating() is a float, so unchecking NSNC stores e.g.
									// "4.0", while the touch listener stores whole numbers such as
									// "4".
									respuestaStars.setmAnswer(String.valueOf(ratingBar.getRating()));
								}
					        }
					    });

						
						mRespuestas.add(respuestaStars);					
						layoutEncuestas.addView(childEspacio3);
						break;

					default:
						break;
					}	
		  
				    
				}
				
			break;
	 	    	
			// Already answered: hides the finish area and description and shows the message in the
			// title view.
			case 2:
				layoutTerminar.setVisibility(View.GONE);				
				mDescriptionSurvey.setVisibility(View.GONE); 
				mTitleSurvey.setText(mContext.getResources().getString(R.string.already_answer));
				break;
			default:
				Toast.makeText(mContext,R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
				break;
			}			
		}            
	}	
// --- A S Y N C ---
	
	View.OnTouchListener onTouchClickListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The tag must be the RespuestaEncuesta set on the RatingBar when it was built.
			RespuestaEncuesta respuesta = (RespuestaEncuesta)v.getTag();
			
			float touchPositionX = event.getX();
		    float width = v.getWidth();
		    // Maps the touch x position to whole stars: width 500 and x 230 give 0.46 × 5 = 2.3,
		    // truncated to 2, plus 1 = 3 stars.
		    int starsf = (int) ((touchPositionX / width) * 5.0f);
		    int stars = (starsf + 1); 

		    ((RatingBar) v).setRating(stars);
		    
		    // Stores the rating the bar reports after the set, as an integer string such as "3".
		    respuesta.setmAnswer(String.valueOf((int) ((RatingBar) v).getRating()));
		    
			// Returning true consumes every touch event, including moves, so the rating updates on
			// each one and the bar's own touch handling never runs.
			return true;
		}
	};
	
}
