/*
 * Shows a list of gifts that can be exchanged for points, along with the user's current point
 * balance, inside a screen themed from the app configuration. onCreate reads the category title,
 * then runs setupWidgets to bind the views and load the stored credentials and API key, and then
 * starts GetProducts when a network is available. GetProducts sends a GET with the X-API-KEY
 * header, turns each top-level JSON value into a Regalo, rebuilds the list adapter and then starts
 * GetUserData. GetUserData posts the stored credentials and shows the returned points. Both tasks
 * share the activity's progress field and write their results into activity fields.
 */
package net.welnetix.core.v2.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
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
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.adapters.RegalosAdapter;
import net.welnetix.core.v2.model.Regalo;
import net.welnetix.core.v2.model.Usuario;
import net.welnetix.core.v2.util.EncodingUtil;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FidelizacionActivity extends FragmentActivity implements View.OnClickListener {

	private View mHeadBarView;	
	private RelativeLayout mHeadBar;
	private TextView mTitleView;
	/**
	 * Field initializers run before onCreate, so this context is ready for every Toast and
	 * ProgressDialog built later.
	 */
	private Context mContext = this;
	private SharedPreferences mPreferences;
	/**
	 * The next three fields stay empty until setupWidgets reads them from the default
	 * SharedPreferences. Both tasks send them as they are, even when they are still empty.
	 */
	private String emailUser = "";
	private String passwordUser = "";
	private Usuario mUser;
	private String x_api_key = "";
	/**
	 * Each GetProducts run appends to this list. Only refreshData clears it before a reload, so
	 * the count badge reflects every append since the last clear.
	 */
	private ArrayList<Regalo> mListRegalos = new ArrayList<Regalo>();
	private ListView mListViewRegalos;
	private RegalosAdapter adapter;
	private TextView mTextPoints;
	private TextView mTotalRegalos;
	/**
	 * Shared by both tasks. Each onPreExecute with the dialog enabled replaces it, and each
	 * onPostExecute dismisses whatever it holds at that moment.
	 */
	private ProgressDialog progress;
	private String titulo = "";	

	private int catId;
	private ViewGroup mLayoutParent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getFidelizacionActivityLayoutResId(this));
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);		
		// Defaults to 0 when the extra is absent. The next line requires categoryMapById to hold
		// an entry for this id, otherwise get returns null and reading title throws.
		catId = getIntent().getIntExtra("com.welnetix.puublix2.extra.category_id", 0);
		titulo = Util.getCfg(this).categoryMapById.get(catId).title;
		
		// Must run before a task starts, because it loads x_api_key, emailUser and passwordUser
		// for doInBackground. It also sets mLayoutParent, which the font switch below needs.
		this.setupWidgets();
		
		if (Utils.networkAvailable(mContext)){
			try {
				GetProducts getProductos = new GetProducts();
		        getProductos.setShowProgressDialog(true);
		        getProductos.execute("https://cdn.loyalty-api.example/api/points/getitemstoexchange/idAdvertiser/"+Util.getCfg(mContext).idAdvertiser+"/format/json"); 
			} catch (Exception e) {
	        }
		} else {
			Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet_para_obtener_la_informacion, Toast.LENGTH_SHORT).show();
		}
		
		// tipoInterfaz 3 selects the light Roboto font and 1, 2 and 4 select regular. Any other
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
	
	private void setupWidgets(){		
		mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);	
		mTitleView = (TextView)findViewById(R.id.titleScreen);
		mTitleView.setText(titulo);
		// Color.parseColor throws IllegalArgumentException if the configured hex string is
		// malformed. The same holds for every colour parsed below.
		mTitleView.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		mHeadBarView = findViewById(R.id.logoEmpresa);
		mHeadBarView.setOnClickListener(this);
		mHeadBar = (RelativeLayout)findViewById(R.id.headBar);
		mHeadBar.setBackgroundColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));		
			
		emailUser = mPreferences.getString("emailRegistro", "");
		passwordUser = mPreferences.getString("password", "");
		x_api_key = mPreferences.getString("X-API-KEY", "");

		// The rounded stroked background uses mainColorHEX and foregroundHEX and is applied only
		// to the gift count badge.
		GradientDrawable normalState = Util.createRoundedStrokeGradientDrawable2(mContext, 
				Util.getCfg(mContext).mainColorHEX, Util.getCfg(mContext).foregroundHEX);
		
		mTextPoints = (TextView)findViewById(R.id.textPoints);
		mTotalRegalos = (TextView)findViewById(R.id.textCountRegalos);
		mTotalRegalos.setBackgroundDrawable(normalState);
		mTotalRegalos.setTextColor(Color.parseColor(Util.getCfg(getApplicationContext()).foregroundHEX));	
		mListViewRegalos = (ListView) findViewById(R.id.fidelizacionList);
	}

	@Override
	public void onClick(View view) {
		// Only the logo view has this listener, so it is the only view that closes the screen.
		if (view == mHeadBarView) {
			this.closeActivity();
		} 
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}
	
	private void closeActivity(){
		this.finish();
		// Called immediately after finish so that the given close animations replace the default
		// exit transition.
		this.overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}	
	
	public void refreshData(){
		// Cleared before the reload, because GetProducts appends rather than replaces.
		mListRegalos.clear();
		if (Utils.networkAvailable(mContext)){
			try {
				GetProducts getProductos = new GetProducts();
		        getProductos.setShowProgressDialog(true);
		        getProductos.execute("https://cdn.loyalty-api.example/api/points/getitemstoexchange/idAdvertiser/"+Util.getCfg(mContext).idAdvertiser+"/format/json"); 
			} catch (Exception e) {
	        }
		} else {
			Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet_para_obtener_la_informacion, Toast.LENGTH_SHORT).show();
		}		
	}
	
	public class GetProducts extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;
        /**
         * Written on the background thread and read in onPostExecute. 0 means an exception or a
         * status other than 200 or 404, 1 means 200, and 2 means 404.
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
                progress.setTitle(mContext.getResources().getString(R.string.geting_products));
                progress.setMessage(mContext.getResources().getString(R.string.procesando));
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... uri) {
      	  
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet  httpget = new HttpGet(uri[0]);
            httpget.setHeader("X-API-KEY", x_api_key);
            HttpResponse response;
            String responseString = null;
            
	        try {
	            response = httpclient.execute(httpget);
	            StatusLine statusLine = response.getStatusLine();        
	            
	            // On 200 the whole body is buffered in memory. ByteArrayOutputStream.toString
	            // decodes it with the platform default charset.
	            if(statusLine.getStatusCode() == HttpStatus.SC_OK){	            	
	                opcionDevuelta = 1;
	                ByteArrayOutputStream out = new ByteArrayOutputStream();
	                response.getEntity().writeTo(out);
	                out.close();
	                responseString = out.toString();
	            } else if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
	                //Closes the connection.
	            	opcionDevuelta = 2;
	                // On 404 the content stream is closed to release the connection. The
	                // IOException is caught just below, so the task returns null with
	                // opcionDevuelta set to 2.
	                response.getEntity().getContent().close();
	                throw new IOException(statusLine.getReasonPhrase());
	            }	        
	        } catch (ClientProtocolException e) {
	        } catch (IOException e) {
	        }

            // Null for every outcome except a 200 response.
            return responseString;
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String idProducto = "";
            String nameProducto = "";
            String stockProducto = "";
            String points = "";
            String descripcionProducto ="";
            String idAvertiserProducto ="";
            String imageUri = "";

            
            progress.dismiss();
            
		    // Case 0 has no branch, so an exception or an unexpected status only dismisses the
		    // dialog, with no message.
		    switch (opcionDevuelta) {		
		    case 1: //OK!
				
		    	try {
			    	// Expects an object whose values are product objects. The keys themselves are
			    	// ignored, and only the values are read.
			    	JSONObject jObject = new JSONObject(result);
		        	Iterator<String> keys = jObject.keys();
					while( keys.hasNext() ){
				        String key = keys.next();
		    			// A missing field or a non-object value throws JSONException, which the
		    			// outer catch handles. That stops the loop and keeps the gifts already
		    			// added.
		    			JSONObject jObjectProducto = jObject.getJSONObject(key);	
		    		    idProducto = jObjectProducto.getString("id");
		    			nameProducto = jObjectProducto.getString("itemName");
		    			stockProducto = jObjectProducto.getString("stock");
		    			points = jObjectProducto.getString("points");
		    			descripcionProducto = jObjectProducto.getString("itemDescription");
		    			idAvertiserProducto = jObjectProducto.getString("idAdvertiser");
		    				    			
		    			//insertar datos en la imagen (thumb)
		    			imageUri = jObjectProducto.getString("imageUri");
		    			// An empty imageUri gets the fixed placeholder address, and the check at
		    			// 277 relies on that exact address.
		    			if (imageUri.equals("")) {
		    				imageUri = "http://i.imgur.com/g2f7fBT.png";
		    				
		    			} else {
			    			// Splits at the first dot. For example "img/gift.png" gives ext ".png"
			    			// and base "img/gift", resulting in "img/gift_thumb.png". A name such
			    			// as "a.b.jpg" becomes "a_thumb.b.jpg". With no dot, indexOf returns
			    			// -1 and substring throws, which the outer catch handles.
			    			String ext = imageUri.substring(imageUri.indexOf("."), imageUri.length()); 
			    			String image_without_ext = imageUri.substring(0, imageUri.indexOf("."))+"_thumb";
		            		imageUri = image_without_ext+ext;
			            	// each part of the path is encoded; the slashes between them stay
			            	imageUri = EncodingUtil.encodeURIComponent(imageUri).replace("%2F", "/");
		    			}
		    			
		    			
		    			Regalo mRegalo = new Regalo();			    			
		    			mRegalo.setmId(idProducto);
		    			mRegalo.setmName(nameProducto);
		    			mRegalo.setmStock(stockProducto);
		    			mRegalo.setmPoints(points);
		    			mRegalo.setmDescription(descripcionProducto);
		    			mRegalo.setmIdAdvertiser(idAvertiserProducto);
		    			// The placeholder is already absolute. Every other value is a relative
		    			// path, so it is prefixed with the CDN host.
		    			if (!imageUri.equals("http://i.imgur.com/g2f7fBT.png")) {
		    				mRegalo.setmImage("http://cdn.loyalty-api.example/"+imageUri);
		    			} else {
		    				mRegalo.setmImage(imageUri);
		    			}
		    			mListRegalos.add(mRegalo);
		    		}			    	
		    	} catch (Exception e) {
		        }
		    	
		    	// Counts the whole list, including entries from earlier runs when refreshData was
		    	// not used.
		    	mTotalRegalos.setText(mListRegalos.size() +" "+mContext.getResources().getString(R.string.gift_available));
		    	// A new adapter is built on each load and receives mUser as it stands now. That is
		    	// null on the first load, because GetUserData assigns mUser only after this point.
		    	adapter = new RegalosAdapter(FidelizacionActivity.this, mListRegalos, mUser, getSupportFragmentManager());
		    	mListViewRegalos.setAdapter(adapter);
		    	adapter.notifyDataSetChanged();
		    		    	
				// Chained here so that the user request starts only after a successful product
				// load. Its onPreExecute replaces progress with a new dialog.
				GetUserData getUserData = new GetUserData();
				getUserData.setShowProgressDialog(true);
				getUserData.execute("https://cdn.loyalty-api.example/api/points/dologin/format/json");
				
		        break;
		        
		    case 2: //404
		    	// 404 is the only failure that shows a message.
		    	Toast.makeText(mContext, R.string.error_al_obtener_los_productos, Toast.LENGTH_SHORT).show();
		    	
		    break;
		    }
        }
	}
	
	public class GetUserData extends AsyncTask<String, String, String> {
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

            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher_app));
                progress.setTitle(mContext.getResources().getString(R.string.geting_user));
                progress.setMessage(mContext.getResources().getString(R.string.procesando));
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... uri) {
      	  
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);    
            httppost.addHeader("X-API-KEY", x_api_key);
            String result = "";
            
            try {
				// Sends three UTF-8 form fields: the stored email, the stored password and the
				// configured advertiser id.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("email", emailUser));
				nameValuePairs.add(new BasicNameValuePair("password", passwordUser));
				nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(Util.getCfg(mContext).idAdvertiser)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				HttpResponse response = httpclient.execute(httppost);
				// The body is read before the status is checked. Every non-200 status maps to 2,
				// while an exception leaves opcionDevuelta at 0 and the result as "".
				result = EntityUtils.toString(response.getEntity());
				
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					opcionDevuelta = 1;
				} else {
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
            
		    switch (opcionDevuelta) {		
		    case 1: //OK!
		    	
		    	try {
					// Expects a flat object with all six keys. mUser is assigned only after every
					// getString succeeds, so a missing key leaves both mUser and the points text
					// unchanged.
					JSONObject jObject = new JSONObject(result);
					String idUserDevice = jObject.getString("idUserDevice");
					String nombre = jObject.getString("name");
					String apellido = jObject.getString("surname");
					String email = jObject.getString("email");
					String telefono = jObject.getString("phone_number");
					String puntos_actuales = jObject.getString("currentPoints");

	    			mUser = new Usuario();
	    			mUser.setmIdUser(idUserDevice);
	    			mUser.setmName(nombre);
	    			mUser.setmSurname(apellido);
	    			mUser.setmEmail(email);
	    			mUser.setmPhone(telefono);
					mUser.setmPoints(puntos_actuales);    
					mTextPoints.setText(mUser.getmPoints()+" "+mContext.getResources().getString(R.string.points)); 					
		    	} catch (JSONException e) {
		        }
		    	
		        break;
		        
		    case 2: //No se pudo obtener los datos del usuario
		    	// Shown for any non-200 status. An exception (case 0) shows nothing.
		    	Toast.makeText(mContext, R.string.error_al_obtener_los_datos_del_usuario, Toast.LENGTH_SHORT).show();
				
		    	
		    break;
		    }
        }
	}
}
