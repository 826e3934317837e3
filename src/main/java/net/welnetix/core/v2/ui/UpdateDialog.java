/*
 * Fetches the advertiser's updated configuration and hands it over to be applied. onCreate shows a
 * syncing toast and starts GetUpdatedJson with a URL built from the stored advertiser id and
 * config version. The task downloads the body off the main thread. Back on the main thread, it
 * either reports that nothing is available or passes the JSON to Util.readNewJson and reopens
 * MainActivity. Either way, the activity then finishes itself.
 */
package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.Consts;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v2.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Ventana que se abre con el push de actualizacion: descarga la nueva configuracion del
 * anunciante, la aplica y vuelve a abrir el menu principal con ella.
 */
public class UpdateDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, R.string.synchronizing, Toast.LENGTH_SHORT).show();
		// The URL is base + advertiser id + "/" + version. A missing preference becomes an empty
		// path segment, not an error.
		new GetUpdatedJson().execute(Consts.WS_URL_UPDATED_JSON
				+ PreferenceManager.getDefaultSharedPreferences(this).getString(Consts.ADV_ID, "") + "/"
				+ PreferenceManager.getDefaultSharedPreferences(this).getString(Consts.ADV_VERSION_JSON, ""));
	}

	private class GetUpdatedJson extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... uri) {
			try {
				HttpResponse response = new DefaultHttpClient().execute(new HttpGet(uri[0]));
				// Only a 200 status returns a body. Any other status falls through to the null
				// return, the same result as a network failure.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					return EntityUtils.toString(response.getEntity(), "UTF-8");
			} catch (IOException e) {
				Debug.LogError(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String json) {
			if (json == null) {
				Toast.makeText(UpdateDialog.this, R.string.info_not_available, Toast.LENGTH_SHORT).show();
			} else {
				// readNewJson solo aplica la respuesta cuando trae "update":"yes"
				Util.readNewJson(getApplicationContext(), json);
				Intent intentMain = new Intent(UpdateDialog.this, MainActivity.class);
				// CLEAR_TOP removes the activities above an existing MainActivity and recreates
				// it, so the menu restarts with the new configuration instead of a second copy
				// being stacked.
				intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intentMain);
			}
			// This runs on both paths, so this screen never stays on the back stack.
			finish();
		}
	}
}
