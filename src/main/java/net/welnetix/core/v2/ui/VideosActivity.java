/*
 * Shows up to 25 uploaded videos of the YouTube account named in the launching Intent. onCreate
 * colors the header from the app configuration and starts GetUploadsTask. The task asks the
 * YouTube Data API v3 for the account's channel, takes its uploads playlist id and fetches that
 * playlist's items. Each snippet becomes a VideoEntry of title, video id and default thumbnail
 * URL. On the main thread the list is then bound to a VideosAdapter, or a toast reports the
 * failure.
 */
package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v2.adapters.VideosAdapter;
import net.welnetix.core.v2.model.VideoEntry;
import net.welnetix.core.v2.util.DeveloperKey;
import net.welnetix.core.v2.util.EncodingUtil;
import net.welnetix.core.v2.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lista de los videos subidos por el usuario de YouTube de la categoria, leidos del API de datos
 * de YouTube.
 */
public class VideosActivity extends Activity implements View.OnClickListener {

	private static final String YOUTUBE_API = "https://www.googleapis.com/youtube/v3/";

	private String user;
	private ListView mVideosList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videos);
		// The extra must be present, since it is shown as the title and sent as the forUsername
		// value.
		user = getIntent().getStringExtra("com.welnetix.puublix2.extra.youtube_activity_user");

		TextView title = (TextView) findViewById(R.id.titleScreen);
		title.setText(user);
		// Both colors are parsed from configuration hex strings, and Color.parseColor throws
		// IllegalArgumentException on a malformed value.
		title.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		findViewById(R.id.headBar).setBackgroundColor(Color.parseColor(Util.getCfg(this).mainColorHEX));
		findViewById(R.id.logoEmpresa).setOnClickListener(this);
		mVideosList = (ListView) findViewById(R.id.videosList);

		new GetUploadsTask().execute();
	}

	@Override
	public void onClick(View v) {
		finish();
		// The custom animation has to be set right after finish() to replace the default closing
		// transition.
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}

	private class GetUploadsTask extends AsyncTask<Void, Void, ArrayList<VideoEntry>> {

		@Override
		protected ArrayList<VideoEntry> doInBackground(Void... params) {
			try {
				// La lista de subidas del usuario es una playlist de su canal
				JSONObject channels = get("channels?part=contentDetails&forUsername="
						+ EncodingUtil.encodeURIComponent(user));
				// Only the first channel is used. An empty items array makes getJSONObject(0)
				// throw JSONException, which is caught below and ends in the failure toast.
				String uploads = channels.getJSONArray("items").getJSONObject(0)
						.getJSONObject("contentDetails").getJSONObject("relatedPlaylists").getString("uploads");

				// maxResults=25 requests a single page, so uploads beyond the first 25 are never
				// fetched.
				JSONArray items = get("playlistItems?part=snippet&maxResults=25&playlistId="
						+ EncodingUtil.encodeURIComponent(uploads)).getJSONArray("items");
				ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
				for (int i = 0; i < items.length(); i++) {
					// An item missing snippet, resourceId or the default thumbnail throws and
					// discards the whole list, not just that item.
					JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet");
					videos.add(new VideoEntry(snippet.getString("title"),
							snippet.getJSONObject("resourceId").getString("videoId"),
							snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url")));
				}
				return videos;
			} catch (IOException e) {
				Debug.LogError(e);
			} catch (JSONException e) {
				Debug.LogError(e);
			}
			return null;
		}

		/**
		 * Appends the key with "&", so every query passed in must already hold its own "?" and
		 * parameters.
		 */
		private JSONObject get(String query) throws IOException, JSONException {
			HttpResponse response = new DefaultHttpClient().execute(
					new HttpGet(YOUTUBE_API + query + "&key=" + DeveloperKey.DEVELOPER_KEY));
			// A non-200 reply becomes an IOException, so HTTP errors and network errors end in the
			// same null result.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		}

		@Override
		protected void onPostExecute(ArrayList<VideoEntry> videos) {
			if (videos == null) {
				Toast.makeText(VideosActivity.this, R.string.info_not_available, Toast.LENGTH_SHORT).show();
			} else {
				mVideosList.setAdapter(new VideosAdapter(VideosActivity.this, VideosActivity.this, videos));
			}
		}
	}
}
