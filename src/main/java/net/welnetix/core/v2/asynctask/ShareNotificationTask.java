/*
 * Reports that a version code was shared on a social network to the points service, then shows
 * either the points earned or an error toast. The context, version code and network must be set
 * before execute. onPreExecute reads the device id and API key from default shared preferences.
 * doInBackground posts a form and maps the HTTP status into opcionDevuelta. onPostExecute shows
 * SharedDialog with the points for case 0, or a toast for case 1 or case 2.
 */
package net.welnetix.core.v2.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v2.ui.SharedDialog;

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
import org.json.JSONObject;

public class ShareNotificationTask extends AsyncTask<String, String, String>
{

	ProgressDialog progress;

	Context mContext;

	private int RESPONSE_OK = 200;
	private int RESPONSE_ERROR = 405;
	// 0 shared, 1 already shared on that network, 2 no answer or another status
	private int opcionDevuelta = 2;

	private String idUserDevice;
	private String idVersionCode;
	private String redSocial;

	private SharedPreferences preferences;
	private String x_api_key;

	private String url = "https://cms.example/"
			+ "api/points/sharenotification/format/json";

	public Context getmContext()
	{
		return mContext;
	}

	public void setmContext(Context mContext)
	{
		this.mContext = mContext;
	}

	public String getIdVersionCode()
	{
		return idVersionCode;
	}

	public void setIdVersionCode(String idVersionCode)
	{
		this.idVersionCode = idVersionCode;
	}

	public String getRedSocial()
	{
		return redSocial;
	}

	public void setRedSocial(String redSocial)
	{
		this.redSocial = redSocial;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getmContext());
		// An empty device id later suppresses the points dialog.
		idUserDevice = preferences.getString("id_device", "");
		x_api_key = preferences.getString("X-API-KEY", "");
		this.idVersionCode = this.getIdVersionCode();
		this.redSocial = this.getRedSocial();
	}

	@Override
	protected String doInBackground(String... uri)
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.addHeader("X-API-KEY", x_api_key);

		// Stays empty if the request fails before a body is read.
		String result = "";

		try
		{
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			nameValuePairs.add(new BasicNameValuePair("idUserDevice",
					this.idUserDevice));
			nameValuePairs.add(new BasicNameValuePair("idVersionCode",
					this.idVersionCode));

			// Only "TW" or "FB" add a share flag, and any other value posts just the two ids. The
			// network must be set non-null, because equals is called on it here.
			if (this.redSocial.equals("TW"))
			{
				nameValuePairs.add(new BasicNameValuePair("TW_shared", "1"));
			} else
			{
				if (this.redSocial.equals("FB"))
				{
					nameValuePairs.add(new BasicNameValuePair("FB_shared", "1"));
				}
			}

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response;
			response = httpclient.execute(httppost);
			// The body is read before the status is checked, so result holds the server text for
			// any status.
			result = EntityUtils.toString(response.getEntity());
			StatusLine statusLine = response.getStatusLine();

			// A status other than 200 or 405, or an exception, leaves the initial 2.
			if (statusLine.getStatusCode() == this.RESPONSE_OK)
			{
				this.opcionDevuelta = 0;
			} else
			{
				if (statusLine.getStatusCode() == this.RESPONSE_ERROR)
				{
					this.opcionDevuelta = 1;
				}

			}

		} catch (ClientProtocolException e)
		{
		} catch (IOException e)
		{
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);

		switch (this.opcionDevuelta)
		{
		case 0:
			try
			{
				JSONObject jObject;
				jObject = new JSONObject(result);

				// Expects a JSON object with "points" and a boolean "pointsAdded". Any parse
				// failure is swallowed and nothing is shown.
				String points = jObject.getString("points");
				Boolean pointsAdded = jObject.getBoolean("pointsAdded");

				// The dialog appears only when the server added points and a device id was stored.
				if (pointsAdded && !this.idUserDevice.equals(""))
				{
					Intent intentShared = new Intent(mContext,
							SharedDialog.class);
					// mContext is the application context (FacebookTextView, FacebookButton)
					intentShared.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// SharedDialog receives the points string under the "Points" extra.
					intentShared.putExtra("Points", points);
					mContext.startActivity(intentShared);
				}

			} catch (Exception e)
			{

			}

			break;
		case 1:
			// Se muestra un mensaje de error indicando que no se puede realizar
			// el envio para la misma red social y msima version
			StringEscapeUtils.unescapeJava(result);
			// Shown for the 405 status.
			Toast.makeText(
					mContext,
					R.string.no_se_puede_compartir_mas_de_una_vez_la_misma_red_social,
					Toast.LENGTH_SHORT).show();
			break;
		case 2:
			// Covers connection failures and unexpected statuses alike.
			Toast.makeText(mContext,
					R.string.ha_ocurrido_un_error_intentando_conectar_con_el_servicio,
					Toast.LENGTH_SHORT).show();
			break;
		}
	}

}
