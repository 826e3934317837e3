package net.welnetix.core.v2.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.model.NotificationLocation;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.model.Grupo;
import net.welnetix.core.v2.model.LocationInfoWindowsAdapter;
import net.welnetix.core.v2.model.Posicion;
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

/**
 * Esta clase muestra en un mapa los diferentes puntos que un anunciante ha validado para sus 
 * grupos.
 */

public class MapsActivity extends FragmentActivity implements View.OnClickListener,
	GoogleMap.OnInfoWindowClickListener {

    /**
     * The Interface multiChoiceListDialogListener.
     */
    public interface multiChoiceListDialogListener {
	
	/**
	 * On okay.
	 * 
	 * @param SelectedItems
	 *            the selected items
	 */
	public void onOkay(ArrayList<Integer> SelectedItems);

	/**
	 * On cancel.
	 */
	public void onCancel();
    }

    /** The titulo. */
    private String titulo = "";

    /** The map id. */
    private String mapId = "";
    
    // Define the dialog instance
    /** The dialog interface. */
    private multiChoiceListDialogListener dialogInterface; 
    
    /** The m context. */
    private Context mContext = MapsActivity.this;

    /** The progress. */
    ProgressDialog progress;

    /** The list locations. */
    List<LatLng> listLocations = new ArrayList<LatLng>();

    /** The m positions. */
    private ArrayList<Posicion> mPositions = new ArrayList<Posicion>();

    /** The locations available. */
    private ArrayList<NotificationLocation> mLocationsAvailable;

    /** The shared preferences. */
    private SharedPreferences mPreferences;
    
    /** The m layout root node. */
    private ViewGroup mLayoutRootNode;

    /** The m head bar. */
    private RelativeLayout mHeadBar;

    /** The m title text view. */
    private TextView mTitleTextView;
    
    /** The m head bar view. */
    private View mHeadBarView;
    
    /** The btn seleccionar. */
    private Button btnSeleccionar;
    
    /** The layout action. */
    private LinearLayout layoutAction;
    
    /** The m text grupos elegidos. */
    private TextView mTextGruposElegidos;
       
    // Mapa
    /** The map. */
    GoogleMap map;

    /** The m grupos. */
    private ArrayList<Grupo> mGrupos 			= new ArrayList<Grupo>();
    
    /** The m grupos elegidos. */
    private ArrayList<Grupo> mGruposElegidos 	= new ArrayList<Grupo>();
    
    /** The grupos. */
    String[] grupos;
    
    /** The hash map posiciones. */
    Map<Marker, Posicion> hashMapPosiciones = new HashMap<Marker, Posicion>();
    
    /** The selected itemsindex list. */
    private ArrayList<Integer> selectedItemsindexList = new ArrayList<Integer>();
    
    /** The checked array. */
    boolean[] isSelectedArray;

    /** The x_api_key. */
    private String x_api_key = "";
    
    /** The My longitude. */
    static double myLat = 0, myLng = 0;
    
    // Gruposelegidos
    /** The gruposelegidos. */
    String gruposElegidos = "";
    
    /**
     * On create.
     * 
     * @param savedInstanceState
     *            the saved instance state
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     * @category ciclo de vida
     */
    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
	super.onCreate(inSavedInstanceState);
	setContentView(Util.getMapsActivityLayoutResId(this));

	// Get preferences
	mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	// An empty key is sent as-is in the X-API-KEY header of every request in this activity.
	x_api_key = mPreferences.getString("X-API-KEY", "");

	titulo = getIntent().getStringExtra("com.welnetix.puublix2.extra.map_activity_titulo");
	mapId = getIntent().getStringExtra("com.welnetix.puublix2.extra.map_activity_map_id");
	
	// Configuramos los diferentes elementos de la vista
	setupWidgets();

	// Obtenemos información de los grupos
	if (Utils.networkAvailable(mContext)) {
	    // Any exception while starting the task is swallowed, so the screen then stays without
	    // groups and without a message.
	    try {
    		GetGrupos getGrupos = new GetGrupos();
    		getGrupos.setShowProgressDialog(true);
    		getGrupos.execute();
    	    } catch (Exception e) {}
     	} else {
     	    // Without a network no request is made. The map stays empty and the dialog has no
     	    // items.
     	    Toast.makeText(mContext,R.string.no_dispone_de_una_conexion_activa_de_internet,Toast.LENGTH_SHORT).show();
     	}

	/* Segun la configuracion, definirmos un tipo de fuente u otro */
	switch (Util.getCfg(mContext).tipoInterfaz) {
	case 1: // Interfaz 1
	    FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
	    break;
	case 2: // Interfaz 2
	    FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
	    break;
	case 3: // Interfaz 3
	    FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_LIGHT, true, false);
	    break;
	case 4:
	    FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
	    break;
	}
    }
    
    /**
     * Clase que solicita auna API los diferentes grupos que un anunciante ha definido en un
     * elemento MAPS.
     */
    public class GetGrupos extends AsyncTask<String, String, String> {
	
	/** The show progress dialog. */
	private boolean showProgressDialog = false;

	/** The opcion de vuelta. */
	private int opcionDevuelta = 0;

	/**
	 * Checks if is show progress dialog.
	 * 
	 * @return true, if is show progress dialog
	 */
	public boolean isShowProgressDialog() {
	    return showProgressDialog;
	}

	/**
	 * Sets the show progress dialog.
	 * 
	 * @param in_showProgressDialog
	 *            the new show progress dialog
	 */
	public void setShowProgressDialog(boolean in_showProgressDialog) {
	    this.showProgressDialog = in_showProgressDialog;
	}

	/**
	 * On pre execute.
	 * 
	 * @see android.os.AsyncTask#onPreExecute()
	 * @category ciclo de vida
	 */
	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	}

	/**
	 * Do in background.
	 * 
	 * @param uri
	 *            the uri
	 * @return the string
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 * @category ciclo de vida
	 */
	@Override
	protected String doInBackground(String... uri) {

	    HttpClient httpclient = new DefaultHttpClient();
	    HttpGet httpget = new HttpGet(
		    "https://maps-api.example" + "/api/positions/getlistofgroupsbyadv/id/"+ Util.getCfg(MapsActivity.this.mContext).idAdvertiser+"/format/json");
		
	    httpget.setHeader("X-API-KEY", x_api_key);

	    HttpResponse response = null;
	    String responseString = null;
	    try {
		response = httpclient.execute(httpget);
		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
		    // 1 marks a 200 response with a body. onPostExecute reads it to parse the groups.
		    opcionDevuelta = 1;
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    response.getEntity().writeTo(out);
		    out.close();
		    responseString = out.toString();
		} else {
		    // 2 marks any other status, as the catch blocks mark a failed request. The IOException
		    // thrown below is caught at once, so the task returns null and onPostExecute shows
		    // the no-info toast.
		    opcionDevuelta = 2;
		    // Closing the entity stream releases the connection before the exception leaves the
		    // try block.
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

	/**
	 * On post execute.
	 * 
	 * @param result
	 *            the result
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 * @category ciclo de vida
	 */
	@Override
	protected void onPostExecute(String result) {
	    super.onPostExecute(result);

	    // opcionDevuelta is a field of this task, so the branch taken here follows this task's
	    // own request.
	    switch (opcionDevuelta) {
		case 1:
		    try {
			// If result is null or not valid JSON, this throws and mGrupos stays as it was.
			JSONObject jObject = new JSONObject(result);
			JSONArray jArray = jObject.getJSONArray("groups");

			// A group missing one of the required keys is skipped by the inner catch. The other
			// groups are still added.
			for (int i = 0; i < jArray.length(); i++) {
			    try {
				JSONObject oneObject = jArray.getJSONObject(i);
				String idGrupo 			= oneObject.getString("id");
				String title 			= oneObject.getString("title");
				String description 		= oneObject.getString("description");
				String color 			= oneObject.getString("color");
				String idAdvertiser 	= oneObject.getString("idAdvertiser");
				
				Grupo _Grupo = new Grupo();
				_Grupo.setmId(idGrupo);
				_Grupo.setmTitle(title);
				_Grupo.setmDescription(description);
				_Grupo.setmColor(color);
				_Grupo.setmIdAdvertiser(idAdvertiser);
				
				mGrupos.add(_Grupo);				
				
			    } catch (JSONException e) {}
			}
		    } catch (JSONException e1) {
			e1.printStackTrace();
		    }

		    //  Lista de grupos - para configurar el cuadro de dialogo
		    grupos = new String[mGrupos.size()];
		    isSelectedArray = new boolean[mGrupos.size()];
		    for (int i = 0; i < mGrupos.size(); i++) {
			isSelectedArray[i] = false;
			grupos[i] = mGrupos.get(i).getmTitle();
			
			// One positions request starts per group, so on first load every group's markers show.
			// They all share hashMapPosiciones.
			GetPosicionesByGroup getPosicionesByGroup = new GetPosicionesByGroup(hashMapPosiciones);
			getPosicionesByGroup.setShowProgressDialog(true);
			getPosicionesByGroup.setIdGrupo(mGrupos.get(i).getmId());
			getPosicionesByGroup.execute();
		    }
		    
		    // Adaptamos el tipo de infoWindows para indicar informacion adicional
		    if (map != null) map.setInfoWindowAdapter(new LocationInfoWindowsAdapter(MapsActivity.this,
        			    hashMapPosiciones));
		    
		    break;
		case 2:
			Toast.makeText(mContext,mContext.getResources().getString(R.string.no_info_maps),Toast.LENGTH_SHORT).show();
			// The select button is disabled when the groups request fails, since there is no list
			// to choose from.
			btnSeleccionar.setEnabled(false);
		    break;
	    } // Fin switch
	}
    }
    
    /**
     * Metodo que configurara los distintos elementos de la vista.
     */
    private void setupWidgets() {

	mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
	layoutAction = (LinearLayout) findViewById(R.id.layoutActions);
	mTitleTextView = (TextView) findViewById(R.id.titleScreen);
	mTitleTextView.setText(titulo);
	mTitleTextView.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
	mHeadBarView = findViewById(R.id.logoEmpresa);
	mHeadBarView.setOnClickListener(this);
	mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
	mHeadBar.setBackgroundColor(Color.parseColor(Util.getCfg(this).mainColorHEX));
	btnSeleccionar = (Button) findViewById(R.id.btnSeleccionar);
	btnSeleccionar.setOnClickListener(this);
	btnSeleccionar.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));

	GradientDrawable draw1 	= Util.createRoundedStrokeGradientDrawable3(mContext, Util.getCfg(mContext).mainColorHEX, Util.getCfg(mContext).foregroundHEX);
	GradientDrawable draw2 	= Util.createRoundedStrokeGradientDrawable3(mContext, Util.getCfg(mContext).hoverColorHEX, Util.getCfg(mContext).foregroundHEX);
	StateListDrawable img 	= Util.createM4ButtonStateListDrawable(draw1, draw2);
	// Two rounded drawables, one in the main colour and one in the hover colour, are combined into
	// a state list for the pressed look.
	btnSeleccionar.setBackgroundDrawable(img);
	
	mTextGruposElegidos = (TextView) findViewById(R.id.textGrupos);
	// Selecting the text view lets a single-line marquee scroll when the list of chosen groups is
	// too long.
	mTextGruposElegidos.setSelected(true);
	
    }

    
    /**
     * On back pressed.
     * 
     * @see android.support.v4.app.FragmentActivity#onBackPressed()
     * @category ciclo de vida
     */
    @Override
    public void onBackPressed() {
	// Allow super to handle this first
	super.onBackPressed();

	// Finish our activity once super is done
	closeActivity();
    }

    /**
     * Close activity.
     */
    private void closeActivity() {
	finish();
	overridePendingTransition(R.anim.activity_close_enter,
		R.anim.activity_open_exit);
	
	// The vibration happens on every close, whether from back or from the logo.
	Utils.vibrate(MapsActivity.this);
    }
    
    /**
     * On resume.
     * 
     * @see android.support.v4.app.FragmentActivity#onResume()
     * @category ciclo de vida
     */
    @Override
    protected void onResume() {
	super.onResume();
	// The map is obtained here, not in onCreate. The groups task that starts in onCreate calls
	// methods on map in onPostExecute, so the map must be set by the time that callback runs.
	setUpMapIfNeeded();
    }

    /**
     * Sets the up map if needed.
     */
    private void setUpMapIfNeeded() {
	// Do a null check to confirm that we have not already instantiated the map.
	if (map == null) {
	    // Try to obtain the map from the SupportMapFragment.
	    map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	    // Check if we were successful in obtaining the map.
	    if (map != null) {
		// The location button and the listener are set only when the fragment actually gave
		// back a map.
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		/* Habilitamos el boton de ubicacion para situarse en el mapa */
		map.setMyLocationEnabled(true);
	    
		// Configuramos el  infoWindow
		map.setOnInfoWindowClickListener(this);
	    }
	}
    }

    /**
     * On click.
     * 
     * @param v
     *            the v
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     * @category ciclo de vida
     */
    @Override
    public void onClick(View v) {
	if (v == mHeadBarView) {
	    closeActivity();
	} else {
	    if (v == btnSeleccionar) {

		AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		b.setTitle(mContext.getResources().getString(R.string.groups))
		.setMultiChoiceItems(grupos, isSelectedArray,new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which, boolean isChecked) {
			   
			    // isSelectedArray is the same array handed to setMultiChoiceItems, so the checked
			    // state is kept the next time the dialog opens.
			    if (isChecked) {
					selectedItemsindexList.add(which);
					isSelectedArray[which] = true;
					mGruposElegidos.add(mGrupos.get(which));
			    } else if (selectedItemsindexList.contains(which)) {
					// Integer.valueOf makes remove take out the element equal to which rather than
					// the element at index which.
					selectedItemsindexList.remove(Integer.valueOf(which));
					isSelectedArray[which] = false;
					mGruposElegidos.remove(mGrupos.get(which));
			    }
			}
		})
		.setPositiveButton(mContext.getResources().getString(R.string.aceptar),new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog,int which) {
			mTextGruposElegidos.setText(mContext.getResources().getString(R.string.seeing)+" ");
			StringBuilder text = new StringBuilder();
			    String textNeedsHtml = "";
			    String color = "";
			    
			// An empty selection does not mean "show nothing". The else branch clears everything
			// and reloads all groups, so every position shows again.
			if(selectedItemsindexList.size() != 0){
			    for (int i = 0; i < selectedItemsindexList.size(); i++) {
				String textoMostrarGrupo = grupos[selectedItemsindexList.get(i)];
				String tituloGrupo = TextUtils.htmlEncode(grupos[selectedItemsindexList.get(i)]);
				color = mGrupos.get(selectedItemsindexList.get(i)).getmColor();
				// The whole title is replaced by the template first. The colour and the
				// HTML-encoded title then go into the placeholders, so characters such as "<" in a
				// title are not read as markup by Html.fromHtml.
				textoMostrarGrupo = textoMostrarGrupo.replace(textoMostrarGrupo, "<font color='colorReemplazo'>textoReemplazo</font>");
				// This list of colour names matches the hue switch used for markers. For a name
				// not listed the placeholders stay in the text unreplaced.
				switch (color) {
				    case "Orange": 	textoMostrarGrupo = textoMostrarGrupo.replace("colorReemplazo", "#FFA500").replace("textoReemplazo", tituloGrupo); break;
				    case "Magenta": textoMostrarGrupo = textoMostrarGrupo.replace("colorReemplazo", "#FF00FF").replace("textoReemplazo", tituloGrupo); break;
				    case "Violet": 	textoMostrarGrupo = textoMostrarGrupo.replace("colorReemplazo", "#9F00FF").replace("textoReemplazo", tituloGrupo); break;
				    case "Yellow": 	textoMostrarGrupo = textoMostrarGrupo.replace("colorReemplazo", "#FFFF00").replace("textoReemplazo", tituloGrupo); break;
				    case "Red": 	textoMostrarGrupo = textoMostrarGrupo.replace("colorReemplazo", "#FF0000").replace("textoReemplazo", tituloGrupo); break;
				    case "Blue": 	textoMostrarGrupo = textoMostrarGrupo.replace("colorReemplazo", "#0000FF").replace("textoReemplazo", tituloGrupo); break;
				    case "Cyan": 	textoMostrarGrupo = textoMostrarGrupo.replace("colorReemplazo", "#00FFFF").replace("textoReemplazo", tituloGrupo); break;
				    case "Azure": 	textoMostrarGrupo = textoMostrarGrupo.replace("colorReemplazo", "#336699").replace("textoReemplazo", tituloGrupo); break;
				    case "Green": 	textoMostrarGrupo = textoMostrarGrupo.replace("colorReemplazo", "#008000").replace("textoReemplazo", tituloGrupo); break;
				}
				// A ", " separator goes before every group except the first. Groups A and B give
				// "A, B".
				if (i == 0) {
				    textNeedsHtml = textoMostrarGrupo;
				    text = text.append(textNeedsHtml);
				} else {
				    textNeedsHtml =  ", " + textoMostrarGrupo;
				    text = text.append(textNeedsHtml);
				}

			    }
			    gruposElegidos = text.toString();

			    mTextGruposElegidos.setText(Html.fromHtml(mContext.getResources().getString(R.string.seeing)+" " + gruposElegidos));

			    // The map and the position list are cleared before new requests start, so only the
			    // chosen groups' markers are drawn again.
			    if (map != null) map.clear();
			    mPositions.clear();
			    
			    for (int i = 0; i < mGruposElegidos.size(); i++) {
				if (Utils.networkAvailable(mContext)) {
				    try {
					GetPosicionesByGroup getPosicionesByGroup = new GetPosicionesByGroup(hashMapPosiciones);
					getPosicionesByGroup.setShowProgressDialog(true);
					getPosicionesByGroup.setIdGrupo(mGruposElegidos.get(i).getmId());
					getPosicionesByGroup.execute();
				    } catch (Exception e) {}
				} else {
				    Toast.makeText(mContext,R.string.no_dispone_de_una_conexion_activa_de_internet,Toast.LENGTH_SHORT).show();
				}
			    }
			    
			    // Adaptamos el tipo de infoWindows para indicar informacion adicional
			    if (map != null) map.setInfoWindowAdapter(new LocationInfoWindowsAdapter(MapsActivity.this,
        			    hashMapPosiciones));

			}else{
			    if (map != null) map.clear();
			    mPositions.clear();
			    mGrupos.clear();
			    mGruposElegidos.clear();
			    // grupos is set to null until the reload from GetGrupos fills it again. A dialog
			    // opened before that gets no items.
			    grupos=null;
			    mTextGruposElegidos.setText(mContext.getResources().getString(R.string.seeing_all_groups));
			    
			    // Obtenemos información de los grupos
			    if (Utils.networkAvailable(mContext)) {
				try {
			    		GetGrupos getGrupos = new GetGrupos();
			    		getGrupos.setShowProgressDialog(true);
			    		getGrupos.execute();
				} catch (Exception e) {}
			    } else {
		     	    Toast.makeText(mContext,R.string.no_dispone_de_una_conexion_activa_de_internet,Toast.LENGTH_SHORT).show();
		     	}
			}
			dialog.dismiss();
		    }
		});
		b.show();
	    }
	}
    }
    
    public class GetPosicionesByGroup extends AsyncTask<String, String, String> {
    	
    	/** The show progress dialog. */
    	private boolean showProgressDialog = false;
    	
    	/**  grupos*/
    	private String idGrupo ="";
    	
    	/** The opcion de vuelta. */
    	private int opcionDevuelta = 0;
    	
    	private Map<Marker, Posicion> hashMapPosiciones;

    	public GetPosicionesByGroup(Map<Marker, Posicion> hashMapPosiciones) {
		this.hashMapPosiciones = hashMapPosiciones;
	}

	/**
    	 * Checks if is show progress dialog.
    	 * 
    	 * @return true, if is show progress dialog
    	 */
    	public boolean isShowProgressDialog() {
    	    return showProgressDialog;
    	}

    	/**
    	 * Sets the show progress dialog.
    	 * 
    	 * @param in_showProgressDialog
    	 *            the new show progress dialog
    	 */
    	public void setShowProgressDialog(boolean in_showProgressDialog) {
    	    this.showProgressDialog = in_showProgressDialog;
    	}
    	

    	/**
	 * @return the idGrupo
	 */
	public String getIdGrupo() {
	    return idGrupo;
	}

	/**
	 * @param idGrupo the idGrupo to set
	 */
	public void setIdGrupo(String idGrupo) {
	    this.idGrupo = idGrupo;
	}
	

	/**
    	 * On pre execute.
    	 * 
    	 * @see android.os.AsyncTask#onPreExecute()
    	 * @category ciclo de vida
    	 */
    	@Override
    	protected void onPreExecute() {
    	    super.onPreExecute();
    	}

    	/**
    	 * Do in background.
    	 * 
    	 * @param uri
    	 *            the uri
    	 * @return the string
    	 * @see android.os.AsyncTask#doInBackground(Params[])
    	 * @category ciclo de vida
    	 */
    	@Override
    	protected String doInBackground(String... uri) {

    	    HttpClient httpclient = new DefaultHttpClient();
    	    HttpGet httpget = new HttpGet(
    		    "https://maps-api.example" + "/api/positions/getpositiondatabyadv/id/"+ Util.getCfg(MapsActivity.this.mContext).idAdvertiser+"/idgroup/"+getIdGrupo()+"/walerts/false/format/json");
    		
    	    httpget.setHeader("X-API-KEY", x_api_key);

    	    HttpResponse response = null;
    	    String responseString = null;
    	    try {
    		response = httpclient.execute(httpget);
    		StatusLine statusLine = response.getStatusLine();
    		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
    		    // The flag is this task's own, so another request does not change what this
    		    // callback sees.
    		    opcionDevuelta = 1;
    		    ByteArrayOutputStream out = new ByteArrayOutputStream();
    		    response.getEntity().writeTo(out);
    		    out.close();
    		    responseString = out.toString();
    		} else {
    		    // Any status other than 200, like a failed request, leaves responseString null. With
    		    // flag 2 onPostExecute does nothing, because this switch only handles case 1.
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

    	/**
    	 * On post execute.
    	 * 
    	 * @param result
    	 *            the result
    	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
    	 * @category ciclo de vida
    	 */
    	@Override
    	protected void onPostExecute(String result) {
    	    super.onPostExecute(result);

    	    switch (opcionDevuelta) {
    		case 1:
    		    // Markers are added only for the positions this response adds.
    		    int firstNew = mPositions.size();
    		    try {
    			JSONObject jObject = new JSONObject(result);
    			JSONArray jArray = jObject.getJSONArray("positions");

    			for (int i = 0; i < jArray.length(); i++) {
    			    try {
    				JSONObject oneObject = jArray.getJSONObject(i);
    				String idPosition 	= oneObject.getString("id");
    				String title 		= oneObject.getString("title");
    				String lat 			= oneObject.getString("lat");
    				String lon 			= oneObject.getString("lon");
    				String email 	= oneObject.getString("email");
			        String phone = oneObject.getString("phone");
			        String web = oneObject.getString("web");
			        String description = oneObject.getString("description");
			        String color 		= "";

			        JSONArray jSONArrayGroup = oneObject.getJSONArray("group");

			        // El color de la posicion es el del ultimo grupo de la lista
			        for (int j = 0; j < jSONArrayGroup.length(); j++) {
			            JSONObject groupJSON = jSONArrayGroup.getJSONObject(j);
			            color = groupJSON.getString("color");
			        }
    				String group = oneObject.getString("group");
    				
    				
    				Posicion pos = new Posicion();
    				pos.setmId(idPosition);
    				pos.setmLatitude(lat);
    				pos.setmLongitud(lon);
    				pos.setmTitle(title);
    				pos.setmDescription(description);
    				pos.setmGroup(group);
    				pos.setmColor(color);
    				pos.setmEmail(email);
     				pos.setmPhone(phone);
     				pos.setmWeb(web);
    				
    				mPositions.add(pos);
    				
    			    } catch (JSONException e) {}
    			}
    		    } catch (JSONException e1) {
    			e1.printStackTrace();
    		    }

    		    // Without a map (map services missing) there is nothing to draw them on.
    		    if (map == null) break;
    		    float color=0;
        
        	    for (int i = firstNew; i < mPositions.size(); i++) {
    	
        		// Each coordinate is parsed again here, and a value that is not numeric throws
        		// outside the JSON try blocks.
        		listLocations.add(new LatLng(Double.parseDouble(mPositions.get(i).getmLatitude()), Double.parseDouble(mPositions.get(i).getmLongitud())));
        		String coll = mPositions.get(i).getmColor();
        		// Color names become marker hues in degrees on the colour wheel: "Orange" gives 30
        		// and "Blue" gives 240. Any name not listed, including an empty one, falls back to
        		// 0, the same hue as "Red".
        		switch (coll) {
			case "Orange":		color=30; 	break;
			case "Magenta":		color=300; 	break;
			case "Violet":		color=270; 	break;
			case "Yellow":		color=60; 	break;
			case "Red":			color=0; 	break;
			case "Blue":		color=240; 	break;
			case "Cyan":		color=180;  break;
			case "Azure":		color=210;  break;
			case "Green":		color=120; 	break;
			default:			color=0; 	break;
			}
        		
        		Marker mark = map.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(mPositions.get(i).getmLatitude()), Double.parseDouble(mPositions.get(i).getmLongitud())))
                            		.title(mPositions.get(i).getmTitle())
                            		.snippet(
                            			mPositions.get(i).getmDescription() + "\n Tel\u00e9fono: "+mPositions.get(i).getmPhone() +"\n Email:"+mPositions.get(i).getmEmail()+"\n Web:"+mPositions.get(i).getmWeb()
                            			).icon(BitmapDescriptorFactory.defaultMarker(color)));
        		
        	    // Each marker maps to its Posicion so the info window adapter and
        	    // onInfoWindowClick can find the details behind a tapped marker.
        	    hashMapPosiciones.put(mark, mPositions.get(i));

        	    }
        	    
			// Indicamos que zona mostrar en el mapa segun los items existentes con coordenadas
			LatLngBounds latLngBounds = null;
    			LatLngBounds.Builder builder = null;

    			// The builder is created lazily so that an empty position list leaves latLngBounds
    			// null and the camera stays where it is.
    			for (int h = 0; h < mPositions.size(); h++) {
    			    if (builder == null) {
    				builder = LatLngBounds.builder();
    			    }

    			    builder.include(new LatLng(Double.parseDouble(mPositions.get(h).getmLatitude()), Double.parseDouble(mPositions.get(h).getmLongitud())));
    			}

    			if (builder != null) {
    			    latLngBounds = builder.build();
    			}

    			if (latLngBounds != null) {

    			    // The camera centres on the middle of the bounds and then zooms to a fixed
    			    // level 5, rather than fitting the bounds. Points far apart may therefore fall
    			    // outside the view.
    			    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLngBounds.getCenter());
    			    CameraUpdate zoom = CameraUpdateFactory.zoomTo(5);

    			    map.moveCamera(cameraUpdate);
    			    map.animateCamera(zoom);
    			}


    		    break;
    	    } // Fin switch
    	}
        }
    /* (non-Javadoc)
     * @see com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener#onInfoWindowClick(com.google.android.gms.maps.model.Marker)
     */
    @Override
    public void onInfoWindowClick(Marker mark) {
	// If the marker has no entry in the map, infoDetails becomes null. The NullPointerException
	// from the getters is caught, so no dialog opens.
	Posicion infoDetails= new Posicion();
	try {
	    infoDetails = hashMapPosiciones.get(mark);
	    Intent intent = new Intent(mContext,MapInfoMarkDialog.class);
	    intent.putExtra("country", "");
	    intent.putExtra("city", "");
	    intent.putExtra("address", "");
	    intent.putExtra("alias", "");
	    // The coordinates come from the marker itself, as strings.
	    intent.putExtra("longitud", String.valueOf(mark.getPosition().longitude));
	    intent.putExtra("latitud", String.valueOf(mark.getPosition().latitude));
	    intent.putExtra("telefono", infoDetails.getmPhone());
	    intent.putExtra("web", infoDetails.getmWeb());
	    intent.putExtra("email", infoDetails.getmEmail());
	    intent.putExtra("color", infoDetails.getmColor());
	    startActivityForResult(intent, 1);
	} catch (Exception e) {
	}
    }
}
