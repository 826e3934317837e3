/*
 * Shows an action sheet for one map marker, which is launched with the marker's place and contact
 * details as string extras. onCreate inflates the layout, slides it in from the bottom and binds
 * the buttons in setupWidgets before cogerIntent reads the extras, so the button fields are set
 * before they are hidden or styled. cogerIntent keeps the place in a NotificationLocation and the
 * phone, web and email strings in fields that the click handlers llamar, website, llevame and
 * email read later. Back and cancel close through closeActivity with a slide-out transition, and
 * onItemClick can return a chosen position to the caller.
 */
package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.model.NotificationLocation;
import net.welnetix.core.v1.commons.ui.PhoneOptionsDialog;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.util.Util;

/**
 * Del Dialogo que aparece al pulsar sobre la localización de un marker 
 */
public class MapInfoMarkDialog extends Activity implements AdapterView.OnItemClickListener {
	
	/**
	 * The activity itself serves as the Context for preferences, drawables and mail.
	 */
	private Context mContext = this;
	private ArrayList<String> items;
	
	private SharedPreferences mPreferences;
	private ViewGroup mLayoutRootNode;
	private ArrayList<NotificationLocation> mLocationsAvailable;
	
	private Button btnComoLlegar, btnTelefono, btnEmail, btnWeb,  btnCancelar;
	private String telefono = "", web = "", email = "", color = "";
	private NotificationLocation location;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_mark_dialog);
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// Pairs with the exit animation in closeActivity: the sheet enters sliding up from the
		// bottom and leaves sliding down.
		overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
		
		items = new ArrayList<String>();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mLocationsAvailable = new ArrayList<NotificationLocation>();
		
		// setupWidgets must run before cogerIntent, because cogerIntent dereferences the button
		// fields.
		setupWidgets();
		cogerIntent();
		
	}
	
	/**
	 * Reads every value from getIntent().getExtras(), so the activity must be started with extras.
	 * Builds the location, hides contact buttons that have no value, then styles the buttons with
	 * the configured main and foreground colours.
	 */
	public void cogerIntent(){
		
		location = new NotificationLocation();
		
		String country = getIntent().getExtras().getString("country"); //The key argument here must match that used in the other activity
		String city = getIntent().getExtras().getString("city");
		String address = getIntent().getExtras().getString("address");
		String alias = getIntent().getExtras().getString("alias");
		String longitud = getIntent().getExtras().getString("longitud");
		String latitud = getIntent().getExtras().getString("latitud");
		color=getIntent().getExtras().getString("color");
		
		telefono=getIntent().getExtras().getString("telefono");
		web=getIntent().getExtras().getString("web");
		email=getIntent().getExtras().getString("email");
		
		location.setCountry(country);
		location.setCity(city);
		location.setAddress(address);
		location.setAlias(alias);
		location.setLongitude(longitud);
		location.setLatitude(latitud);
		
		mLocationsAvailable.add(location);
		
		// A contact value counts as absent when it is empty or the literal text "null". The button
		// is then GONE, so it also takes no layout space.
		if(telefono.equals("null")||telefono.equals("")){
			btnTelefono.setVisibility(View.GONE);
		}
		if(email.equals("null")||email.equals("")){
			btnEmail.setVisibility(View.GONE);
		}
		if(web.equals("null")||web.equals("")){
			btnWeb.setVisibility(View.GONE);
		}

		// Translates the three known colour names to hex strings, so "Orange" becomes "#FFA500";
		// any other value is kept as received.
		if(color.equals("Azure")){
			color="#336699";
		}else if(color.equals("Orange")){
			color="#FFA500";
		}else if(color.equals("Violet")){
			color="#9F00FF";
		}
		
		// The normal and pressed drawables are built from the same colours, so the themed buttons
		// look the same when pressed.
		GradientDrawable normalState = Util.createRoundedStrokeGradientDrawable3(mContext,Util.getCfg(mContext).mainColorHEX,Util.getCfg(mContext).foregroundHEX);
		GradientDrawable pressedState = Util.createRoundedStrokeGradientDrawable3(mContext,Util.getCfg(mContext).mainColorHEX,Util.getCfg(mContext).foregroundHEX);
		
		GradientDrawable normalStateCancel = Util.createRoundedStrokeGradientDrawable3(mContext,"#EEEEEE","#808080");
		GradientDrawable pressedStateCancel = Util.createRoundedStrokeGradientDrawable3(mContext,"#EEEEEE","#808080");
		
		// Each button gets its own StateListDrawable, but the four themed ones share the same two
		// GradientDrawable instances.
		StateListDrawable stateDrawable1 = Util.createM4ButtonStateListDrawable(normalState, pressedState);
		StateListDrawable stateDrawable2 = Util.createM4ButtonStateListDrawable(normalState, pressedState);
		StateListDrawable stateDrawable3 = Util.createM4ButtonStateListDrawable(normalState, pressedState);
		StateListDrawable stateDrawable5 = Util.createM4ButtonStateListDrawable(normalState, pressedState);
		StateListDrawable stateDrawable4 = Util.createM4ButtonStateListDrawable(normalStateCancel, pressedStateCancel);
			
		btnComoLlegar.setBackgroundDrawable(stateDrawable1);
		btnComoLlegar.setTextColor(Color.parseColor(Util.getCfg(getApplicationContext()).foregroundHEX));
	
		btnEmail.setBackgroundDrawable(stateDrawable2);
		btnEmail.setTextColor(Color.parseColor(Util.getCfg(getApplicationContext()).foregroundHEX));

		btnTelefono.setBackgroundDrawable(stateDrawable3);
		btnTelefono.setTextColor(Color.parseColor(Util.getCfg(getApplicationContext()).foregroundHEX));
		
		btnWeb.setBackgroundDrawable(stateDrawable5);
		btnWeb.setTextColor(Color.parseColor(Util.getCfg(getApplicationContext()).foregroundHEX));

		// The cancel button keeps its layout text colour and gets a neutral grey fill and stroke
		// instead of the theme colours.
		btnCancelar.setBackgroundDrawable(stateDrawable4);
		   
	}
	
	private void setupWidgets() {
		
	
		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		
		btnComoLlegar = (Button) findViewById(R.id.btnComoLlegar);
		btnEmail = (Button) findViewById(R.id.btnEmail);
		btnTelefono = (Button) findViewById(R.id.btnLlamar);
		btnWeb = (Button) findViewById(R.id.btnWeb);
		btnCancelar = (Button) findViewById(R.id.btnCancelar);
		
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items); 
		 
	}
	 
	@Override
	public void onBackPressed() {
		closeActivity();
	}
	
	/**
	 * finish() comes first and the override right after it, so the override sets this activity's
	 * exit animation.
	 */
	private void closeActivity() {
		finish();
		overridePendingTransition(0, R.anim.slideout_up_to_bottom);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		 
		Intent intentResponse = new Intent();
		
		// The adapter position starts at zero while the returned value starts at one, so tapping
		// the first row returns 1.
		intentResponse.putExtra("restauranteElegido", position + 1);
		setResult(RESULT_OK, intentResponse);
		
		closeActivity();
	}
	
	public void cancelar(View v){
		closeActivity();
	}

	public void llamar(View v){
		// Hands the phone number to PhoneOptionsDialog, which decides how to use it; this screen
		// stays open.
		Intent intentPhoneOptions = new Intent(MapInfoMarkDialog.this, PhoneOptionsDialog.class);
		intentPhoneOptions.putExtra("telefono", telefono);
		
		startActivity(intentPhoneOptions);
		
	}
	
	public void website(View v){
		
		String website = web;
		if (!web.contains("http")){
			website = "http://" + web;
		}
		
		Intent intentLink = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
		// NEW_TASK starts the viewer in its own task.
		intentLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intentLink);
		
	}
	
	/**
	 * First tries a navigation URI built from the location's combined lat/lon string. If no app
	 * handles it, shows a toast and falls back to a web maps URL with latitude and longitude as
	 * the destination. The finally block closes this screen in both cases, without the slide-out
	 * animation.
	 */
	public void llevame(View v){
		
		final String coordinates = location.getStringLatLon();

		Intent intentMaps = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + coordinates));		
		try
		{
			startActivity(intentMaps);
		}		
		catch(ActivityNotFoundException ex)
		{
			Toast.makeText(MapInfoMarkDialog.this, R.string.no_tienes_google_navigator_instalado_la_acci_n_se_realizar_de_forma_externa_a_la_aplicaci_n, Toast.LENGTH_LONG).show();
			
			intentMaps = new Intent(Intent.ACTION_VIEW, 
Uri.parse("http://maps.google.com/maps?daddr="+location.getLatitude().toString()+","+location.getLongitude().toString())); 
			startActivity(intentMaps);
		}
		finally
		{
			finish();
		}
	}
	
	public void email(View v){
		
		Resources res = getResources();
	    StringBuilder bodyBuffer = new StringBuilder();
	    
	    // The subject is the im_interested string and the body is empty, because nothing is
	    // appended to bodyBuffer.
	    Utils.requestSendMail(mContext, email, res.getString(R.string.im_interested), bodyBuffer.toString());
	    
	}
}
