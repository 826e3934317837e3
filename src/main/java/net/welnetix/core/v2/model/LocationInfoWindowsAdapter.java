/*
 * Supplies one custom info window view for map markers. The layout is inflated once in the
 * constructor and the same view is refilled and returned for every marker. getInfoWindow looks up
 * the Posicion mapped to the marker and shows its title, description, email, phone and web, hiding
 * each empty field together with its label.
 */
package net.welnetix.core.v2.model;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;

import net.welnetix.AppAcmeholamundwaer8y6h.R;

public class LocationInfoWindowsAdapter implements GoogleMap.InfoWindowAdapter {

	private final View mWindow;
	/**
	 * Marker-to-position lookup supplied by the caller; the adapter reads it on every
	 * getInfoWindow call.
	 */
	private Map<Marker, Posicion> hashMapPosiciones;
	
	private final TextView titleUi;
	private final TextView descripcionUi;
	private final TextView telefonoUi;
	private final TextView emailUi;
	private final TextView webUi;
	private final TextView lblTelefono;
	private final TextView lblEmail;
	private final TextView lblWeb;
	

	public LocationInfoWindowsAdapter(Activity act, Map<Marker, Posicion> hashMapPosiciones) {
		this.hashMapPosiciones = hashMapPosiciones;

		// Inflated without a parent because the map hosts the returned view itself.
		mWindow = act.getLayoutInflater().inflate(R.layout.location_info_window, null);
		titleUi = ((TextView) mWindow.findViewById(R.id.liw_title));
		descripcionUi = ((TextView) mWindow.findViewById(R.id.liw_description));		
		telefonoUi = ((TextView) mWindow.findViewById(R.id.liw_telefono));
		emailUi = ((TextView) mWindow.findViewById(R.id.liw_email));
		webUi = ((TextView) mWindow.findViewById(R.id.liw_web));
		
		lblTelefono = ((TextView) mWindow.findViewById(R.id.liw_lblTelefono));
		lblEmail = ((TextView) mWindow.findViewById(R.id.liw_lblEmail));
		lblWeb = ((TextView) mWindow.findViewById(R.id.liw_lblWeb));
		
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// The marker's own title is the default, used when no Posicion is found for the marker.
		String title = marker.getTitle();
		String descripcion ="";
		String email = "";
		String telefono = "";
		String web = "";
		
		// With no lookup map the whole window is set to GONE; with a map but no entry for this
		// marker, only the marker title is shown and every other field stays empty.
		if(hashMapPosiciones != null){
			Posicion ubicacion = hashMapPosiciones.get(marker);
			if (ubicacion != null) {
				title = ubicacion.getmTitle();
				descripcion = ubicacion.getmDescription();
				email = ubicacion.getmEmail();
				telefono = ubicacion.getmPhone();
				web = ubicacion.getmWeb();
			};
		}else{
			mWindow.setVisibility(View.GONE);
		}
			
		

		
		
		//Title
		titleUi.setText(title);
		// Title and description have no label view, so only the value itself is hidden when empty.
		if (TextUtils.isEmpty(title)) {
				titleUi.setVisibility(View.GONE);
		} else {
			titleUi.setVisibility(View.VISIBLE);
			titleUi.setText(title);
			
		}
		//Descripcion
		descripcionUi.setText(descripcion);
		if (TextUtils.isEmpty(descripcion)) {
			descripcionUi.setVisibility(View.GONE);
		} else {
			descripcionUi.setVisibility(View.VISIBLE);
			descripcionUi.setText(descripcion);
		}
		
		//Email
		emailUi.setText(email);
		// The literal text "null" counts as empty, so an email of "null" hides both the value and
		// its label.
		if (TextUtils.isEmpty(email) || "null".equals(email)) {
			emailUi.setVisibility(View.GONE);
			lblEmail.setVisibility(View.GONE);
		} else {
				emailUi.setVisibility(View.VISIBLE);
				lblEmail.setVisibility(View.VISIBLE);
				emailUi.setText(email);
				
		}
		
		//Telefono
		telefonoUi.setText(telefono);
		// Same rule as email: an empty phone or the text "null" hides the value and its label.
		if (TextUtils.isEmpty(telefono) || "null".equals(telefono)) {
			telefonoUi.setVisibility(View.GONE);
			lblTelefono.setVisibility(View.GONE);
		} else {
				telefonoUi.setVisibility(View.VISIBLE);
				lblTelefono.setVisibility(View.VISIBLE);
				telefonoUi.setText(telefono);
				
		}
		
		//WEB
		webUi.setText(web);
		// Same rule for the web address and its label.
		if (TextUtils.isEmpty(web) || "null".equals(web)) {
			webUi.setVisibility(View.GONE);
			lblWeb.setVisibility(View.GONE);
		} else {
				webUi.setVisibility(View.VISIBLE);
				lblWeb.setVisibility(View.VISIBLE);
				webUi.setText(web);
				
		}
		

	// The same view instance is returned every time, so it always shows the last marker filled in.
	return mWindow;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

}
