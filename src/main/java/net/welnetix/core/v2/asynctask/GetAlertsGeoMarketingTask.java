/*
 * Fetches alerts from the CMS that are newer than the stored version code, then saves new ones
 * locally and updates changed ones. The context must be set before execute, because onPreExecute
 * reads the API key and the last alert version code from default shared preferences.
 * doInBackground builds the GET URL and records the outcome in opcionDevuelta. onPostExecute
 * parses the body only when that outcome is 1. For each alert it either saves a new one or
 * compares against the stored copy read by ObtenerAlerta, and it writes the accepted version code
 * back to preferences.
 */
package net.welnetix.core.v2.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.welnetix.core.v1.commons.components.provider.AlertContract;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.SharedPreferencesCompat;
import net.welnetix.core.v2.geomarketing.Alert;
import net.welnetix.core.v2.geomarketing.AlertLocation;
import net.welnetix.core.v2.model.Posicion;
import net.welnetix.core.v2.util.EncodingUtil;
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

public class GetAlertsGeoMarketingTask extends AsyncTask<String, String, String>
{

	ProgressDialog progress;

	Context mContext;

	private int RESPONSE_OK = 200;
	private int RESPONSE_ERROR = 500;
	/**
	 * Outcome shared between the background and UI steps: 1 means a 200 body was read, 2 means a
	 * non-200 status or I/O failure, and 0 means neither ran.
	 */
	private int opcionDevuelta = 0;

	private String idPosition;
	private Posicion mPosicion;
	private String last_version_code_alert;

	private SharedPreferences preferences;
	private String x_api_key;

	private String url = "https://cms.example/"
			+ "api/positions/getallalerts/format/json/idadvertiser/";

	public Context getmContext()
	{
		return mContext;
	}

	public void setmContext(Context mContext)
	{
		this.mContext = mContext;
	}

	public String getIdPosition()
	{
		return idPosition;
	}

	public void setIdPosition(String idPosition)
	{
		this.idPosition = idPosition;
	}

	public Posicion getmPosicion()
	{
		return mPosicion;
	}

	public void setmPosicion(Posicion mPosicion)
	{
		this.mPosicion = mPosicion;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		preferences = PreferenceManager
				.getDefaultSharedPreferences(getmContext());
		x_api_key = preferences.getString("X-API-KEY", "");
		// With nothing stored, the request ends in /versioncode/0.
		last_version_code_alert = preferences.getString(
				"last_version_code_alert", "0");
	}

	@Override
	protected String doInBackground(String... uri)
	{
		HttpClient httpclient = new DefaultHttpClient();
		// For example, with version "7" the URL is the base path, then the advertiser id from the
		// config, then "/versioncode/7".
		HttpGet httpget = new HttpGet(url
				+ Util.getCfg(mContext).idAdvertiser
				+ "/versioncode/" + this.last_version_code_alert);
		httpget.setHeader("X-API-KEY", this.x_api_key);
		HttpResponse response;
		String responseString = null;
		try
		{
			response = httpclient.execute(httpget);
			StatusLine statusLine = response.getStatusLine();
			// Only a 200 status reads the body; any other code leaves responseString null.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK)
			{
				this.opcionDevuelta = 1;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				// Decodes the bytes with the platform default charset.
				responseString = out.toString();
			} else
			{
				this.opcionDevuelta = 2;
				// Closes the connection.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e)
		{
		} catch (IOException e)
		{
			// A body that failed to arrive is not parsed.
			this.opcionDevuelta = 2;
		}
		return responseString;
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);

		// Only outcome 1 does any work; 0 and 2 fall through silently.
		switch (this.opcionDevuelta)
		{
		case 1:
			try
			{
				// A body without an "alerts" array stops the whole batch here, and no alert is
				// stored.
				JSONObject jObject = new JSONObject(result);
				JSONArray jArray = jObject.getJSONArray("alerts");

				for (int i = 0; i < jArray.length(); i++)
				{

					Alert alerta = new Alert();

					List<String> mListaImegesAlerta = new ArrayList<String>();

					List<AlertLocation> mListaLocationsAlerta = new ArrayList<AlertLocation>();

					try
					{
						// A JSONException for one item, such as a missing key, drops only that
						// alert, and the loop moves on to the next.
						JSONObject oneObject = jArray.getJSONObject(i);

						String idAlert = oneObject.getString("id");
						alerta.set_id(idAlert);

						String title = oneObject.getString("title");
						alerta.setTitle(title);
						
						String range = oneObject.getString("range");
						alerta.setRange(range);

						String description = oneObject.getString("description");
						alerta.setDescription(description);

						String versionCode = oneObject
								.getString("versioncode");
						alerta.setVersionCode(Integer
								.parseInt(versionCode));
						
						// Each alert gets exactly one location, built from its own lat and lon
						// fields.
						AlertLocation locationAlert = new AlertLocation();
						
						String lat = oneObject.getString("lat");
						locationAlert.setLatitude(lat);
						
						String lon = oneObject.getString("lon");
						locationAlert.setLongitude(lon);
						
						mListaLocationsAlerta.add(locationAlert);
						
						alerta.setLocations(mListaLocationsAlerta);

						JSONArray jArrayImages = oneObject
								.getJSONArray("images");

						for (int j = 0; j < jArrayImages.length(); j++)
						{
							try
							{
								// An image missing "id" or "url" or with a malformed entry is
								// skipped by the catch below, and the remaining images are kept.
								JSONObject oneObjectImage = jArrayImages
										.getJSONObject(j);

								// Pulling items from the array
								oneObjectImage.getString("id");

								String image_url = oneObjectImage
										.getString("url");

								// each part of the path is encoded; the slashes between them stay
								String urlEncodeada = EncodingUtil
										.encodeURIComponent(image_url).replace("%2F", "/");

								// The suffix runs from the first dot. For example, "img/a.b.png"
								// gives ".b.png" and a directory part of "img/a", so the thumbnail
								// becomes "img/a_thumb.b.png". A URL with no dot throws here and
								// that image is skipped.
								String formato_image = urlEncodeada
										.substring(
												urlEncodeada.indexOf("."),
												urlEncodeada
														.length());
								String image_url_dir = urlEncodeada
										.substring(
												0,
												urlEncodeada
														.indexOf("."));

								String resolucion = "_thumb";
								image_url_dir += resolucion;

								image_url_dir += formato_image;

								String imagePath = "http://cms.example/"
										+ image_url_dir;
								mListaImegesAlerta.add(imagePath);

							} catch (Exception e)
							{
							}

						}
						
						// The list can be empty when every image was skipped.
						alerta.setImages(mListaImegesAlerta);
						
						alerta.setContext(this.mContext);
						
						// A new alert is saved, and its version code becomes the stored value sent
						// on the next request.
						if(alerta.alreadyExist() == false)
						{
							alerta.save();
							
							SharedPreferences.Editor editor = preferences.edit();
							// Written once per saved item in array order, so the last alert saved
							// or updated decides the stored code.
							editor.putString("last_version_code_alert",versionCode);
							SharedPreferencesCompat.apply(editor);						
						}
						else
						{
							// Reads the local copy so the version codes can be compared.
							Alert oldAlerta = this.ObtenerAlerta(idAlert);
							// For example, stored 4 with incoming "5" updates the alert, while
							// incoming "4" or lower leaves both the alert and the preference
							// unchanged.
							if(Long.parseLong(versionCode) > oldAlerta.getVersionCode())
							{
								// Carries over the local is_new flag so an update does not reset
								// it.
								alerta.isNew(oldAlerta.isNew());
								alerta.update();
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("last_version_code_alert",versionCode);
								SharedPreferencesCompat.apply(editor);						
							}
						}
						

					} catch (JSONException e)
					{
					}
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			break;

		}

	}
	
	/**
	 * Queries the alerts provider by _id and copies the columns into a fresh Alert. With no match
	 * it returns the Alert untouched, and with several rows the last one wins. Any exception is
	 * logged, and whatever was filled in so far is returned.
	 */
	public Alert ObtenerAlerta(String idAlerta)
	{
		Alert alerta = new Alert();

		String[] projection =
		{ "_id", "version", "title", "description", "range", "is_new" };

		try
		{
			Cursor cursor = this.mContext.getContentResolver().query(
					AlertContract.Alerts.CONTENT_URI, // The content URI of the alertas
										// table
					projection, // The columns to return for each row
					"_id = ?", // Selection criteria
					new String[]
					{ idAlerta }, // Selection criteria
					null); // The sort order for the returned rows

			while (cursor.moveToNext())
			{

				alerta.set_id(cursor
						.getString(cursor.getColumnIndex("_id")));

				alerta.setTitle(cursor.getString(cursor
						.getColumnIndex("title")));

				alerta.setDescription(cursor.getString(cursor
						.getColumnIndex("description")));

				alerta.setRange(cursor.getString(cursor
						.getColumnIndex("range")));

				alerta.setVersionCode(cursor.getInt(cursor
						.getColumnIndex("version")));

				// is_new is stored as an integer, and any value above 0 reads as true.
				alerta.isNew(cursor.getInt(cursor.getColumnIndex("is_new")) > 0);

		
			}
			cursor.close();
		} catch (Exception ex)
		{
			Debug.LogError(ex);
		}

		return alerta;
		
		
	}
}
