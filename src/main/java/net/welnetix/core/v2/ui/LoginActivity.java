/*
 * Runs a login screen that signs a user in against a points service and then registers the device,
 * all through background HTTP POST tasks. When the screen is created, GetSimpleApiKey fetches a
 * generic API key and saves it as "X-API-KEY". The login button starts a chain of tasks:
 * UserLoginTask sends the credentials with that key as a header, UserRegisterTask registers the
 * device, and GetApiKey stores the user's own key and device id before the screen returns to
 * MainActivity. The tasks share the activity's fields progress, x_api_key, nombreUsuario,
 * password, advertiser and (for login and register) opcionDevuelta. A forgot-password link opens
 * ForgetDialog and sends the email it returns to ForgetPassword.
 */
package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xtify.sdk.api.XtifySDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.ui.RegisterSinglePush;
import net.welnetix.core.v1.commons.util.SharedPreferencesCompat;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the login and cancel buttons, and routes each exit through
 * closeActivityWithLogin or closeActivityWithoutLogin.
 */
public class LoginActivity extends Activity implements View.OnClickListener  {

	/**
	 * Always this activity, so forgetWs can cast it back to LoginActivity for ForgetDialog.
	 */
	private Context mContext = this;
	/**
	 * The login and key requests treat 200 as success, and ForgetPassword accepts either 200 or
	 * 201.
	 */
	private int RESPONSE_OK=200;
	private int RESPONSE_ERROR=401;
	private int RESPONSE_MISSING_PARAMS=400;
	/**
	 * The device registration request expects 201 for success rather than 200.
	 */
	private int RESPONSE_OK_PUUBLIX=201;
	private String  url = "https://points-cdn.example/api/points/dologin/format/json";
	private String  urlRegisterTask = "https://www.device-registry.example/api/regdevice" ;
	private EditText mNombreUsuarioView;
	private EditText mPassWordView;
	private Button btnLogin;
	private Button btnCancel;
	private RelativeLayout layoutBar;
	private TextView mTitleView;
	private ImageView barBackIcon;
	private TextView textApp;
	private TextView textOlvidada;

	/**
	 * Holds the result code that UserLoginTask and UserRegisterTask pass from doInBackground to
	 * onPostExecute: 1 means success, 2 means HTTP 400, 3 means 401, 4 means any other status and
	 * 5 means no network. If an IOException occurs, nothing assigns it, so the value left by the
	 * previous run remains.
	 */
	private int opcionDevuelta=0;
	private boolean allOk = true;
	
	/**
	 * The credentials are copied here at click time because UserLoginTask and GetApiKey read them
	 * later on background threads.
	 */
	private String nombreUsuario;
	private String password;
	
	private SharedPreferences preferences ;
	/**
	 * Starts as the stored "X-API-KEY" preference. GetSimpleApiKey and GetApiKey replace it, and
	 * UserLoginTask sends it as the X-API-KEY header.
	 */
	private String x_api_key;
	/**
	 * Read from the "id" preference and sent as idAdvertiser in every request this screen makes.
	 */
	private String advertiser;
	private String idUserDevice;
	/**
	 * A single dialog reference shared by all the tasks. Each task that shows a dialog overwrites
	 * it, and each onPostExecute dismisses whatever dialog it currently holds.
	 */
	ProgressDialog progress;
	/**
	 * Loaded from "is_user_registered". When it is true, leaving without logging in always goes to
	 * MainActivity.
	 */
	private boolean isUserRegistered;
	private ViewGroup mLayoutRootNode;

	/**
	 * Comes from the launching Intent's "Vengo" extra. The values "Main" and "Register" choose
	 * where a cancelled login returns to.
	 */
	private String vengo_de = "";
	static final int REGISTER_OK = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The preferences must be assigned before setupWidgets, because setupWidgets reads
		// "X-API-KEY" from them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		setupWidgets();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		isUserRegistered = preferences.getBoolean("is_user_registered", false);
		// Expects the launching Intent to carry extras that include "Vengo".
		Bundle extras = getIntent().getExtras();
		vengo_de  = extras.getString("Vengo");
		advertiser = preferences.getString("id", "");
		// Fetches a fresh generic key only when the network is up. Until that task finishes, a
		// login would use the key loaded from preferences.
		if(Utils.networkAvailable(getApplicationContext())){
			try{
				GetSimpleApiKey getSimpleApiKey= new GetSimpleApiKey();
		    	getSimpleApiKey.setShowProgressDialog(true);
		    	getSimpleApiKey.execute("https://points-cdn.example/login/getapikey");
			}catch (Exception e) {}
		}
		// The interface types 1, 2 and 4 use Roboto Regular and type 3 uses Roboto Light. Any
		// other value leaves the fonts as they are. This switch depends on mLayoutRootNode, which
		// setupWidgets has already set.
		switch(Util.getCfg(mContext).tipoInterfaz){
        case 1:
            FontUtils.setTypeFace(mContext, mLayoutRootNode,FontUtils.Font.ROBOTO_REGULAR,true,false);
            break;

        case 2:
        	 FontUtils.setTypeFace(mContext, mLayoutRootNode,FontUtils.Font.ROBOTO_REGULAR,true,false);
            break;
                                    
        case 3:
       	 	FontUtils.setTypeFace(mContext, mLayoutRootNode,FontUtils.Font.ROBOTO_LIGHT,true,false);
        	break;
        case 4:
        	FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR,true,false);
        	break;
       
		}
	}
	
	/**
	 * Finds the views, wires their listeners and builds the two-state button backgrounds.
	 */
	private void setupWidgets() {
		StateListDrawable stateDrawableRedondo2;
		GradientDrawable disablestateM4Button1;
		GradientDrawable enablestateM4Button1;
		//Inicializamos variables colores cancelar
		GradientDrawable disablestateM4ButtonCancel1;
		GradientDrawable enablestateM4ButtonCancel1;
		StateListDrawable stateDrawableRedondoCancel;
		
		// The login button's two states are drawn from the config's main and hover colours, each
		// stroked with the foreground colour that is also used for its text.
		disablestateM4Button1  = Util.createRoundedStrokeGradientDrawable(getApplicationContext(), Util.getCfg(getApplicationContext()).mainColorHEX , Util.getCfg(getApplicationContext()).foregroundHEX);
		enablestateM4Button1 = Util.createRoundedStrokeGradientDrawable(getApplicationContext(), Util.getCfg(getApplicationContext()).hoverColorHEX,Util.getCfg(getApplicationContext()).foregroundHEX);
		
		// Both cancel states are built from the same greys, so the cancel button looks the same in
		// either state.
		enablestateM4ButtonCancel1 = Util.createRoundedStrokeGradientDrawable3(mContext,"#DEDEDE","#808080");
		disablestateM4ButtonCancel1 = Util.createRoundedStrokeGradientDrawable3(mContext,"#DEDEDE","#808080");

		stateDrawableRedondoCancel = Util.createM4ButtonStateListDrawable(disablestateM4ButtonCancel1, enablestateM4ButtonCancel1);
		stateDrawableRedondo2 = Util.createM4ButtonStateListDrawable(disablestateM4Button1, enablestateM4Button1);
		
		
		mNombreUsuarioView = (EditText) findViewById(R.id.editTextNombreUsuario);
		mPassWordView = (EditText) findViewById(R.id.editTextPassword);	
		btnLogin =(Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		btnLogin.setBackgroundDrawable(stateDrawableRedondo2);
		btnLogin.setTextColor(Color.parseColor(Util.getCfg(getApplicationContext()).foregroundHEX));
		

		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		btnCancel.setBackgroundDrawable(stateDrawableRedondoCancel);

		textApp = (TextView) findViewById(R.id.textNameApp);
		textApp.setText(Util.getCfg(mContext).title);
		textOlvidada = (TextView) findViewById(R.id.textOlvidada);
		textOlvidada.setOnClickListener(forgetWs);
		// Must be set before onCreate applies fonts to it.
		mLayoutRootNode = (ViewGroup) findViewById(R.id.home_rootNode);
		// Loads the key saved by an earlier run; GetSimpleApiKey may replace it shortly after.
		x_api_key = preferences.getString("X-API-KEY", "");
    }

	@Override
	public void onClick(View view) {
		if (view == btnLogin) {
			// Reset on each click so that an earlier failed check does not block the next attempt.
			allOk = true;
			
			// Both fields are checked without stopping early, so each empty field gets its hint
			// turned red. For example, with both fields empty, both turn red and the toast below
			// is shown.
			if (TextUtils.isEmpty(mNombreUsuarioView.getText().toString())) {
				mNombreUsuarioView.setHintTextColor(getResources().getColor(R.color.redHint));
				allOk = false;
			}
			if (TextUtils.isEmpty(mPassWordView.getText().toString())) {
				mPassWordView.setHintTextColor(getResources().getColor(R.color.redHint));
				allOk = false;
			}
			if(allOk){
				nombreUsuario = mNombreUsuarioView.getText().toString();
				password = mPassWordView.getText().toString();
				UserLoginTask userLoginTask = new UserLoginTask();
				userLoginTask.setShowProgressDialog(true);
				userLoginTask.execute(url);			
			}
			else{
				Toast.makeText(mContext,"Rellene todos los par\u00e1metros",Toast.LENGTH_SHORT).show();
			}
		}	
		else if(view == barBackIcon){
			closeActivityWithoutLogin();
		}
		else if(view == btnCancel){
			closeActivityWithoutLogin();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back behaves exactly like the cancel button.
		closeActivityWithoutLogin();
	}

	/**
	 * Handles the forgotten-password link. It shows ForgetDialog with a transparent window and
	 * waits for the email the user accepts there.
	 */
	View.OnClickListener forgetWs = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ForgetDialog.OnEmailAcceptedListener emailAcceptedListener = new ForgetDialog.OnEmailAcceptedListener() {
				@Override
				public void onEmailAccepted(Boolean emailOlvidado, String myEmail) {
					// A request is sent only when the dialog reports true and the network is
					// available; otherwise nothing happens.
					if(emailOlvidado && Utils.networkAvailable(getApplicationContext())){
						try{
							ForgetPassword rememberPassword= new ForgetPassword();
					    	rememberPassword.setShowProgressDialog(true);
					    	rememberPassword.setEmail(myEmail);
							rememberPassword.execute("https://points-cdn.example/login/changepassword");			            			
						}catch (Exception e) {}
					}
				}
			};
			Dialog dialog = ForgetDialog.createDialog((LoginActivity)mContext,emailAcceptedListener);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.show();
		}
	};
	/**
	 * Used after a successful login and key fetch. It vibrates, finishes with the close animation,
	 * and reopens MainActivity with force_sync set to true.
	 */
	private void closeActivityWithLogin(){
		Utils.vibrate(mContext);
		finish();
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
		Intent returnIntent = new Intent(this,MainActivity.class);
		returnIntent.putExtra("com.welnetix.puublix2.extra.force_sync", true);
		startActivity(returnIntent);
	}
	/**
	 * A user who is already registered always goes to MainActivity. Otherwise the destination
	 * depends on vengo_de: "Main" opens MainActivity with force_sync, "Register" opens
	 * RegisterSinglePush, and any other value just finishes this screen.
	 */
	private void closeActivityWithoutLogin(){
		if(isUserRegistered){
			Utils.vibrate(mContext);
			finish();
			overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
			Intent returnIntent = new Intent(this,MainActivity.class);
			returnIntent.putExtra("com.welnetix.puublix2.extra.force_sync", true);
			startActivity(returnIntent);
		}else{
			Utils.vibrate(mContext);
			finish();
			overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
			if(vengo_de.equals("Main")){
				Intent returnIntent = new Intent(this,MainActivity.class);
				returnIntent.putExtra("com.welnetix.puublix2.extra.force_sync", true);
				startActivity(returnIntent);
			}else if(vengo_de.equals("Register")){
				Intent returnIntent = new Intent(this,RegisterSinglePush.class);
				startActivity(returnIntent);
			}
		}
	}
  	/*******************************************************/
    /**************** Clase login ********************/

	private class UserLoginTask extends AsyncTask<String, String, String> {
		private boolean showProgressDialog=false;
        public boolean isShowProgressDialog() {
		return showProgressDialog;
	}
	
	public void setShowProgressDialog(boolean showProgressDialog) {
		this.showProgressDialog = showProgressDialog;
	}
	@Override
	protected void onPreExecute() {
			super.onPreExecute();
			// The caller sets the flag before execute, so this dialog exists by the time
			// onPostExecute dismisses progress.
			if(showProgressDialog){
				progress = new ProgressDialog(mContext);
				progress.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher_app));
				progress.setTitle(mContext.getResources().getString(R.string.check_login));
				progress.setMessage(mContext.getResources().getString(R.string.checking));
				progress.show();
			}
		}
		@Override
		protected String doInBackground(String...uri ) {
			
	    	HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(uri[0]);
			String resp="";
			// Sends whatever key x_api_key holds at the moment the task runs.
			httppost.addHeader("X-API-KEY", x_api_key);
			try {   
				// Without a network no request is made. The code 5 falls into the default branch
				// of onPostExecute, which shows this message as a toast.
				if(!Utils.networkAvailable(mContext)){
					opcionDevuelta=5;
					resp="No dispone de conexión a internet";
				}else{
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			       
			    	nameValuePairs.add(new BasicNameValuePair("email", nombreUsuario));
			        nameValuePairs.add(new BasicNameValuePair("password", password));
			        nameValuePairs.add(new BasicNameValuePair("idAdvertiser",advertiser));
			        
			        
		    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			        HttpResponse response=httpclient.execute(httppost);
			        // The body is read before the status is checked, so error responses also reach
			        // onPostExecute as text to display.
			        resp=EntityUtils.toString(response.getEntity());
			        StatusLine statusLine = response.getStatusLine();	
			   
			        if(statusLine.getStatusCode() == RESPONSE_OK){
			        	opcionDevuelta=1;			        	
			        }else if (statusLine.getStatusCode() == RESPONSE_MISSING_PARAMS){
			        	opcionDevuelta=2;
			        }else if (statusLine.getStatusCode() == RESPONSE_ERROR){
			        	opcionDevuelta=3;
			        }else{
			        	opcionDevuelta=4;
			        }
		        }
		    } catch (ClientProtocolException e) {  
		    } catch (IOException e) {  
		    }
			// After an IOException this is the empty string, and opcionDevuelta keeps its earlier
			// value.
			return resp;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result); 
			
			// Runs on the UI thread, so it can dismiss the dialog and write preferences.
			SharedPreferences.Editor editor = preferences.edit();
			progress.dismiss();
			switch (opcionDevuelta) {
			case 1:
				try{
					// getString throws if any of these keys is missing, including locality and
					// address, which are read but not stored. In that case the catch below skips
					// device registration completely.
					JSONObject jObject = new JSONObject(result);
	 		    	String name = jObject.getString("name"); 
	 		    	String surname = jObject.getString("surname"); 
	 		    	String email = jObject.getString("email");
	 		    	String phone_number = jObject.getString("phone_number");
	 		    	String cp = jObject.getString("cp");
	 		    	String locality = jObject.getString("locality");	 	
	 		    	String idAdvertiser= jObject.getString("idAdvertiser");
	 		    	String address = jObject.getString("address");
	 		    	String birthDate = jObject.getString("birthDate");
	 		    	editor = preferences.edit();
	 		    	editor.putString("emailRegistro", email);
				    // Stores the password as the user typed it, not a value returned by the
				    // server.
				    editor.putString("password", password);
				    editor.putString("usuarioRegistro", name);
				    editor.putString("telefonoRegistro", phone_number);
				    editor.putString("cpRegistro", cp);
					editor.putString("idRegistro", idAdvertiser);
					editor.putBoolean("is_user_logged", true);
				    SharedPreferencesCompat.apply(editor);
				    
					// The Xtify SDK's XID key is sent with the device registration.
					String xid= XtifySDK.getXidKey(mContext);
					 // Builds a 15-character id: "35" followed by 13 digits, each one the length
					 // of a Build field modulo 10. For example, a BOARD of length 7 adds '7' and a
					 // BRAND of length 12 adds '2'.
					 final String devId = "35" +
		                        (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
		                        (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
		                        (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
		                        (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
		                        (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
		                        (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
		                        (Build.USER.length() % 10);
		                
		                // Every setter must run before execute, because doInBackground reads these
		                // fields on another thread.
		                UserRegisterTask userRegisterTask = new UserRegisterTask();
		    			userRegisterTask.setShowProgressDialog(true);
		    			userRegisterTask.setNombre(name);
		    			userRegisterTask.setApellidos(surname);
		    			userRegisterTask.setEmail(email);
		    			userRegisterTask.setTelefono(phone_number);
		    			userRegisterTask.setCp(cp);
		    			userRegisterTask.setPassword(password);
		    			userRegisterTask.setBirthdate(birthDate);
		    			userRegisterTask.setIdAdvertiser(idAdvertiser);
		    			userRegisterTask.setXid(xid);
		    			userRegisterTask.setUdid(devId);
		    			userRegisterTask.execute(urlRegisterTask);
				 }catch(Exception e){				    			    			    			
	 		    }
				break;
			// For an unexpected status, the stored email and password are cleared and the user is
			// marked as logged out. The body has its quotes stripped and Java escapes decoded, so
			// "Clave incorrecta" with quotes is shown without them.
			case 4:	
				editor = preferences.edit();
		 		editor.putString("emailRegistro", "");
			    editor.putString("password","");
			    editor.putBoolean("is_user_logged", false);
			    SharedPreferencesCompat.apply(editor);
		 		result = result.replace("\"", "").trim();
		 		Toast.makeText(mContext,StringEscapeUtils.unescapeJava(result),Toast.LENGTH_SHORT).show();
				break;			
			// Covers codes 2, 3 and 5 and any other value. The text is HTML-decoded twice, so a
			// double-escaped entity like &amp;aacute; becomes &aacute; and then á.
			default:
				editor = preferences.edit();
		 		editor.putString("emailRegistro", "");
			    editor.putString("password","");
			    editor.putBoolean("is_user_logged", false);
			    SharedPreferencesCompat.apply(editor);
		 		String resMas = Html.fromHtml(Html.fromHtml(result.replace("\"", "").trim()).toString()).toString();
		 		Toast.makeText(mContext,StringEscapeUtils.unescapeJava(resMas),Toast.LENGTH_SHORT).show();
			}
		}
	}
 
	/*******************************************************/
    /**************** Clase Register ********************/
	//TODO Clase DE REGISTRO
	
	public class UserRegisterTask extends AsyncTask<String, String, String> {
		private String nombre;
		private String apellidos;
		private String email;
		private String telefono;
		private String birthdate;
		private String cp;
		private String profesion;
		private String localidad;
		private String password;
		private String idAdvertiser;
		private String xid;
		private String udid;
		private boolean showProgressDialog=false;

        public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		public String getNombre() {
			return nombre;
		}

		public void setNombre(String nombre) {
			this.nombre = nombre;
		}

		public String getApellidos() {
			return apellidos;
		}

		public void setApellidos(String apellidos) {
			this.apellidos = apellidos;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getTelefono() {
			return telefono;
		}

		public void setTelefono(String telefono) {
			this.telefono = telefono;
		}

		public String getCp() {
			return cp;
		}

		public void setCp(String cp) {
			this.cp = cp;
		}

	

	

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

	

	

		public String getIdAdvertiser() {
			return idAdvertiser;
		}

		public void setIdAdvertiser(String idAdvertiser) {
			this.idAdvertiser = idAdvertiser;
		}
		
		public String getXid() {
			return xid;
		}

		public void setXid(String xid) {
			this.xid = xid;
		}

		public String getBirthdate() {
			return birthdate;
		}

		public void setBirthdate(String birthdate) {
			this.birthdate = birthdate;
		}
		
		public String getUdid() {
			return udid;
		}

		public void setUdid(String udid) {
			this.udid = udid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(showProgressDialog){
				// This dialog cannot be cancelled, and it replaces the login dialog in progress.
				progress = new ProgressDialog(mContext); 
				progress.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher_app));
				progress.setTitle(mContext.getResources().getString(R.string.procesando));
				progress.setCancelable(false);
				progress.setMessage(mContext.getResources().getString(R.string.enviando));
				progress.show();
			}
		}
		@Override
		protected String doInBackground(String... uri) {
			    
			   HttpClient httpclient = new DefaultHttpClient();
			   HttpPost httppost = new HttpPost(uri[0]);
			   try {  
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        nameValuePairs.add(new BasicNameValuePair("name", getNombre()));
			        nameValuePairs.add(new BasicNameValuePair("surname", getApellidos()));
			        nameValuePairs.add(new BasicNameValuePair("email", getEmail()));
			        nameValuePairs.add(new BasicNameValuePair("phone_number", getTelefono()));
			        nameValuePairs.add(new BasicNameValuePair("birthDate", getBirthdate()));
			        nameValuePairs.add(new BasicNameValuePair("cp", getCp()));
			        // Sends the activity's advertiser field. The idAdvertiser set on this task is
			        // stored but not read here.
			        nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
			        nameValuePairs.add(new BasicNameValuePair("XID", getXid()));
			        nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
			        nameValuePairs.add(new BasicNameValuePair("udid", getUdid()));
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			        
			        HttpResponse response=httpclient.execute(httppost);  
			        // The body is read only to consume the response; the result comes from
			        // opcionDevuelta alone.
			        EntityUtils.toString(response.getEntity());
			        StatusLine statusLine = response.getStatusLine();	
			        // Maps 201 to 1, 400 to 2 and 401 to 3. Any other status assigns nothing.
			        if(statusLine.getStatusCode() == RESPONSE_OK_PUUBLIX){
			        	opcionDevuelta=1; 
			        }else if (statusLine.getStatusCode() == RESPONSE_MISSING_PARAMS){
			        	opcionDevuelta=2;
			        }else if (statusLine.getStatusCode() == RESPONSE_ERROR){
			        	opcionDevuelta=3;
			        }		        
			 } catch (ClientProtocolException e) {  
			 } catch (IOException e) {  
			 } 
			 return null;
			}
		protected void onPostExecute(String result) {
			super.onPostExecute(result); 
			progress.dismiss();
			switch (opcionDevuelta) {
			case 1:
				// Passes the name along only for the welcome toast. GetApiKey posts the outer
				// nombreUsuario and password again.
				GetApiKey getApiKey= new GetApiKey();
				getApiKey.setNombre(getNombre());
		    	getApiKey.setShowProgressDialog(true);
		    	getApiKey.execute("https://points-cdn.example/login/getapikey");
				break;
			case 2:
				Toast.makeText(mContext, mContext.getResources().getString(R.string.parametros),Toast.LENGTH_SHORT).show();		    	
				break;
			case 3:
				Toast.makeText(mContext, "Error interno",Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
	
	
	/*******************************************************/
    /**************** Clase recuperar Password ********************/
	// TODO Clase para recuperar la contraseña
	
		public class ForgetPassword extends AsyncTask<String, String, String> {
	    	String email;
			private boolean showProgressDialog=false;
	    	/**
	    	 * Starts at 0 in each new task. If the request throws, it stays 0 and onPostExecute
	    	 * shows no toast.
	    	 */
	    	int opcionDevuelta=0;

	        public String getEmail() {
				return email;
			}

			public void setEmail(String email) {
				this.email = email;
			}
			
			public boolean isShowProgressDialog() {
				return showProgressDialog;
			}
			
			public void setShowProgressDialog(boolean showProgressDialog) {
				this.showProgressDialog = showProgressDialog;
			}
				
	    	@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(showProgressDialog){
					progress = new ProgressDialog(mContext);
					progress.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher_app));
					progress.setTitle(mContext.getResources().getString(R.string.retrieving));
					progress.setMessage(mContext.getResources().getString(R.string.procesando));
					progress.setCancelable(false);
					progress.show();
				}
			}
	
	    	@Override
			protected String doInBackground(String...uri ) {				
					/* add parameters */
			    	HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(uri[0]);
					String resp="";	       
			        try {  
				        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				        nameValuePairs.add(new BasicNameValuePair("email", getEmail()));
				        nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
				        
				        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
	
				        HttpResponse response=httpclient.execute(httppost);
				        resp=EntityUtils.toString(response.getEntity());
				        StatusLine statusLine = response.getStatusLine();
				        // Accepts either 200 or 201 as success; every other status maps to 2.
				        if(statusLine.getStatusCode() == RESPONSE_OK || statusLine.getStatusCode() == RESPONSE_OK_PUUBLIX){
				        	opcionDevuelta=1;
				        }
				        else{
				        	opcionDevuelta = 2;
				        }
			        		    			        
				     }catch (ClientProtocolException e) {
				     } catch (IOException e) {
				     }
			    
			 		            return resp;
			 		}
					
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						progress.dismiss();
						// Code 1 shows the success toast and code 2 the error toast, both as long
						// toasts.
						switch (opcionDevuelta) {
						case 1:
							Toast.makeText(mContext, mContext.getResources().getString(R.string.success_retrieving),Toast.LENGTH_LONG).show();
							break;
						case 2:
							Toast.makeText(mContext, mContext.getResources().getString(R.string.error_retrieving),Toast.LENGTH_LONG).show();
							
						default:
							break;
						}
					}
			}
	/*******************************************************/
	/**************** Clase pedir ApiKey ********************/	
	//TODO Clase para recuperar la clave APIKEY para ser reconocido como usuario
	public class GetApiKey extends AsyncTask<String, String, String> {
    	String nombre;
    	private boolean showProgressDialog=false;
    	/**
    	 * This field hides the activity's opcionDevuelta, so only 1 (status 200) or 2 (any other
    	 * status) are set here, and 0 remains if the request throws.
    	 */
    	int opcionDevuelta=0; 
    	
        public String getNombre() {
			return nombre;
		}

		public void setNombre(String nombre) {
			this.nombre = nombre;
		}
		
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
		protected String doInBackground(String...uri ) {		        
	          /* add params */
		       	HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(uri[0]);
				String resp="";	       
		        try {  
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        // Posts the same credentials the login step used, which are still held in the
			        // activity's fields.
			        nameValuePairs.add(new BasicNameValuePair("email", nombreUsuario));
			        nameValuePairs.add(new BasicNameValuePair("password", password));
			        nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			        HttpResponse response=httpclient.execute(httppost);
			        resp=EntityUtils.toString(response.getEntity());
			        StatusLine statusLine = response.getStatusLine();
			        if(statusLine.getStatusCode() == RESPONSE_OK){	
			        	opcionDevuelta=1;
			        }
			        else{
			        	opcionDevuelta = 2;
			        }
		        		    			        
			     }catch (ClientProtocolException e) {
			     } catch (IOException e) {
			     }		    
		 	        return resp;
		 		}
				
				@Override
				protected void onPostExecute(String result) {	
					super.onPostExecute(result);	
					progress.dismiss();
					switch (opcionDevuelta) {
					case 1:
						// If parsing throws, the writes below still run and store whatever
						// x_api_key and idUserDevice held before.
						try{
							JSONObject jObject = new JSONObject(result);
			 		    	x_api_key = jObject.getString("key"); 
			 		    	idUserDevice = jObject.getString("idUserDevice"); 
						}catch (JSONException e) {}
						SharedPreferences.Editor editor = preferences.edit();
					    editor.putString("X-API-KEY", x_api_key);
					    editor.putString("id_device", idUserDevice);
					    // Marks the user as registered, so closeActivityWithoutLogin goes to
					    // MainActivity from now on.
					    editor.putBoolean("is_user_registered", true);
					    SharedPreferencesCompat.apply(editor);		 		    					    				 		    
			 		    Toast.makeText(mContext, "Bienvenido "+getNombre(), Toast.LENGTH_SHORT).show();
			 		    closeActivityWithLogin();
						break;
					case 2:
						Toast.makeText(mContext, mContext.getResources().getString(R.string.error_getting_api_key),Toast.LENGTH_SHORT).show();
						break; 
					default:
						break;
					}
					
				}
		}
	/*******************************************************/
	/**************** Clase pedir ApiKey ********************/	
	//TODO Clase para recuperar la clave APIKEY
	public class GetSimpleApiKey extends AsyncTask<String, String, String> {
    	private boolean showProgressDialog=false;
    	int opcionDevuelta=0; 
    	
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
		protected String doInBackground(String...uri ) {		        
	          /* add params */
		       	HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(uri[0]);
				String resp="";	       
		        try {  
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        // String.valueOf turns a null config email into the text "null" rather than
			        // throwing.
			        nameValuePairs.add(new BasicNameValuePair("email", String.valueOf(Util.getCfg(mContext).email)));
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			        HttpResponse response=httpclient.execute(httppost);
			        resp=EntityUtils.toString(response.getEntity());
			        StatusLine statusLine = response.getStatusLine();
			        if(statusLine.getStatusCode() == RESPONSE_OK){	
			        	opcionDevuelta=1;
			        }
			        else{
			        	opcionDevuelta = 2;
			        }
		        		    			        
			     }catch (ClientProtocolException e) {
			     } catch (IOException e) {
			     }		    
		 	        return resp;
		 		}
				
				@Override
				protected void onPostExecute(String result) {	
					super.onPostExecute(result);	
					// Only a 200 response updates the key. Any other status or an exception leaves
					// x_api_key and the stored preference unchanged.
					switch (opcionDevuelta) {
					case 1:
						try{
							JSONObject jObject = new JSONObject(result);
			 		    	x_api_key = jObject.getString("key"); 
						}catch (JSONException e) {}
						SharedPreferences.Editor editor = preferences.edit();
					    editor.putString("X-API-KEY", x_api_key);
					    SharedPreferencesCompat.apply(editor);
						break;
					default:
						break;
					}
				}
		}
}
