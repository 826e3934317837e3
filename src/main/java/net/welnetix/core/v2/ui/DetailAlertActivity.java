/*
 * Shows the detail screen for one alert opened from a notification. onCreate reads the
 * notification parcel and the alert id from the launching intent, loads the stored alert to mark
 * it read, and cancels its status-bar entry. It then fills in the title, description, video
 * thumbnails and image thumbnails, all queued on the main-thread handler and added to the views
 * after onCreate returns. Images, videos and locations come from content-provider queries keyed by
 * the alert id or the notification id. Thumbnail taps go through one listener that reads each
 * view's type:value tag, and the take-me button starts navigation to the alert's first stored
 * location.
 */
package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.components.provider.AlertContract;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.imageutilities.ImageCache;
import net.welnetix.core.v1.commons.imageutilities.ImageFetcher;
import net.welnetix.core.v1.commons.imageutilities.ImageResizer;
import net.welnetix.core.v1.commons.model.NotificationBase;
import net.welnetix.core.v1.commons.model.NotificationLocation;
import net.welnetix.core.v1.commons.ui.ImageGalleryActivity;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.geomarketing.Alert;
import net.welnetix.core.v2.geomarketing.AlertFilter;
import net.welnetix.core.v2.geomarketing.AlertLocation;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

public class DetailAlertActivity extends Activity implements View.OnClickListener{

	//Constantes para Dialog
	private final int LOAD_LOCATIONS_DIALOG = 0x1;
	
	//Conatantes para el Flag
	@SuppressWarnings("boxing")
	private byte flag_no_media = 0;
	@SuppressWarnings("boxing")
	private byte flag_media_image = 1;
	@SuppressWarnings("boxing")
	private byte flag_media_video = 2;
	/**
	 * Bit set built by OR-ing the flags below as media is found: images set 1 and videos set 2, so
	 * an alert with both ends at 3, and 0 means neither.
	 */
	private byte media_flag;
	
	//Datos generales de la Notification y ventana
	private ViewGroup mLayoutRootNode;
	private TextView mDescriptionView;
	private LinearLayout mMediaContainer;
	private TextView mTitleTextView;
	private View mMediaFrameContainerView;
	private ImageView mTakeMeView;
	private View mAuxNoMediaFrameContainerView;
	
	//Datos Usados para Cambair el Tamaño del Texto de la Description
	private Handler mHandler = new Handler();
	/**
	 * Starts at 1 but setupWidgets replaces it with the saved preference, whose default is 0.
	 */
	private int mCurrentTextSizeIndex = 1;
	/**
	 * Description sizes in dp, picked by the saved index; that index must stay within 0 to 5, so 0
	 * gives 15 dp and 5 gives 20 dp.
	 */
	private byte[] mTextSizesForDescription = new byte[] { 15, 16, 17, 18, 19, 20 };
	
	private View mViewContainer;
	private ArrayList<NotificationLocation> mLocationsAvailable;
		
	private boolean mOpenFromStatusBar;
	
	/**
	 * Full-size image paths in query order; the number in each image tag indexes this list, and
	 * the whole list is handed to the gallery.
	 */
	private ArrayList<String> mImagesPaths;

	/**
	 * Created in loadNotificationImages during onCreate, and stopped early in onPause.
	 */
	private ImageResizer mImageWorker;
	
	private Context mContext;
	
	private SharedPreferences mPreferences;
	
	//Notificationes Current
	private NotificationBase mCurrentNotification;
	private View mDescriptionContainerView;
	private boolean cancelTweet = false;
	private String mUrlLinkToInfo;
	private Typeface welnetixFont;
	private String idAlerta = "";
	private Alert mAlerta;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_alert);
		
		// mContext and mPreferences must be set before setupWidgets, which reads the configured
		// colour and the saved text size through them.
		mContext = this;
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		welnetixFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/welnetix-categorias.ttf");
		
		setupWidgets();

		Intent messengerIntent = getIntent();
		
		mCurrentNotification = (NotificationBase) messengerIntent.getParcelableExtra("com.welnetix.puublix2.extra.notification");
		idAlerta = getIntent().getStringExtra("idalerta");
		// Returns null when no row matches or the query throws, for example once a sync has removed
		// the alert; the screen then still shows the notification it was opened with.
		mAlerta = ObtenerAlertaPorId(idAlerta);
		if (mAlerta != null) {
			mAlerta.setContext(mContext);
			mAlerta.markAsRead();
		}
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) mContext.getSystemService(ns);
		// The status-bar entry is cancelled using the alert id parsed as an integer, so the
		// idalerta extra must hold a decimal number; with "42", entry 42 is removed even when no
		// alert row was found.
		nMgr.cancel(Integer.valueOf(idAlerta));
				
		mOpenFromStatusBar = messengerIntent.getBooleanExtra("com.welnetix.puublix2.extra.from_status_bar", false);
		
		loadNotificationTitleAndDescription();
		// Videos load before images, so their posted addView calls run first and video thumbnails
		// come ahead of the framed images in the container.
		loadNotificationVideos();
		loadNotificationImages();
		loadAlertLocations(idAlerta);
		// Interface types 1, 2 and 4 apply the regular face and 3 applies the light one; any other
		// value leaves the layout's fonts unchanged.
		switch (Util.getCfg(mContext).tipoInterfaz) {
			case 1:
				FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
				break;
			case 2:
				FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
				break;
			case 3:
				FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_LIGHT, true, false);
				break;
	 		case 4:
	 			FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
	 			break;
		} 
	}
	/**
	 * Builds the Alert whose _id equals idAlert. With several rows only the last one is kept.
	 */
	public Alert ObtenerAlertaPorId(String idAlert)
	{
		Alert oAlert = null;
		
		try
		{
			AlertFilter oFilter = new AlertFilter();
			// The whole id is bound as a single parameter, so IN (?) matches only rows whose _id
			// equals it exactly.
			oFilter.setSelection("_id IN (?)");
			oFilter.setSelectionArgs(new String[] {idAlert});
			
			String[] columns = { "_id", "title", "description", "range", "is_new" };
			Cursor cur = getApplicationContext().getContentResolver().query(AlertContract.Alerts.CONTENT_URI, columns, oFilter.getSelection(), oFilter.getSelectionArgs(), null);
			while(cur.moveToNext())
			{
				oAlert = new Alert();
				oAlert.set_id(cur.getString(cur.getColumnIndex("_id")));
				oAlert.setTitle(cur.getString(cur.getColumnIndex("title")));
				oAlert.setDescription(cur.getString(cur.getColumnIndex("description")));
				oAlert.setRange(cur.getString(cur.getColumnIndex("range")));
				oAlert.isNew(cur.getInt(cur.getColumnIndex("is_new"))>0);
			}
			cur.close();
		}
		catch (Exception e) {
			// A failed query or a null cursor lands here, and the method then returns null.
			Debug.LogError(e);
		}
		return oAlert;
	}
	
	private void setupWidgets()
	{				
		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		mDescriptionView = (TextView) findViewById(R.id.txtDescription);
		mMediaContainer = (LinearLayout) findViewById(R.id.galleryContainer);
		mDescriptionContainerView = findViewById(R.id.descriptionContainer);
		mMediaFrameContainerView = findViewById(R.id.media_frame_container);
		mAuxNoMediaFrameContainerView = findViewById(R.id.aux_no_media_frame_container);
		mTitleTextView = (TextView) findViewById(R.id.txtTitle);
		mTitleTextView.setSelected(true);
		mTakeMeView = (ImageView) findViewById(R.id.textTakeMe);
		mTakeMeView.setOnClickListener(this);
		// parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws on text it cannot read,
		// so the configured main colour must use such a form.
		mTakeMeView.setColorFilter(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
		
        mViewContainer = findViewById(R.id.viewContainer);

		int apiVersionCode = Build.VERSION.SDK_INT;
		
		mCurrentTextSizeIndex = mPreferences.getInt("description_text_size", 0);
		// Applied in dp, so the chosen size scales with screen density.
		mDescriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSizesForDescription[mCurrentTextSizeIndex]);
	}
	
	public void showToast(int resId)
	{
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Asks the worker to give up pending image tasks; the null check covers a pause that comes
		// before onCreate has built the worker.
		if(mImageWorker!=null)
			mImageWorker.setExitTasksEarly(true);
	}
			
	//Carga el titulo y la Description de la Notificacion
	private void loadNotificationTitleAndDescription()
	{
		// Posted to the main-thread handler, so the text is set after onCreate returns; the
		// notification extra must be present, or run fails on null.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mTitleTextView.setText(mCurrentNotification.getTitle());
				mDescriptionView.setText(mCurrentNotification.getDescription());
			}
		});
	}	
	//Carga las imagenes de la Alerta
	private void loadNotificationImages()
	{		
		// Null when the alert has no images, in which case no frames are added and media_flag
		// keeps bit 1 clear.
		mImagesPaths = getImagesURL(idAlerta);
		
		mImageWorker = new ImageFetcher(mContext, Utils.getLongestScreenDimension(mContext));
		mImageWorker.setLoadingImage(R.drawable.default_img);
		mImageWorker.setImageCache( ImageCache.findOrCreateCache(mContext, "welnetixCache") );
		mImageWorker.setImageFadeIn(true);
		
		if(mImagesPaths != null)
		{
			Debug.Log("Hay imagenes disponibles");
			media_flag |= flag_media_image;
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					Utils.convertFromDipToPixels(mContext, 200), //Ancho 
					Utils.convertFromDipToPixels(mContext, 180)); //Altura
			LinearLayout.LayoutParams paramsBorder = new LinearLayout.LayoutParams(
					Utils.convertFromDipToPixels(mContext, 210), //Ancho 
					Utils.convertFromDipToPixels(mContext, 190)); //Altura
			// When the container lays items out in a row, the -214 dp left margin pulls each image
			// back over its 210 dp frame plus the frame's 9 dp right margin (219 dp). The image
			// therefore starts 5 dp inside the frame, and with a 5 dp top margin its 200x180 size
			// leaves 5 dp of frame on every side.
			params.setMargins(
					Utils.convertFromDipToPixels(mContext, -214), 
					Utils.convertFromDipToPixels(mContext, 5), 
					Utils.convertFromDipToPixels(mContext, 9), 
					0); //Margenes
			paramsBorder.setMargins(0,0,Utils.convertFromDipToPixels(mContext, 9), 0);
			
			for (int i = 0; i < mImagesPaths.size(); i++) {
				final ImageView imageView = new ImageView(this);
				final int pos = i;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setClickable(true);
				// The tag carries the list position rather than the path; mediaClickListener
				// parses it back into the gallery's start index.
				imageView.setTag("image:"+pos);
				imageView.setOnClickListener(mediaClickListener);
				final ImageView imageViewBorder = new ImageView(this);
				imageViewBorder.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageViewBorder.setBackgroundColor(Color.WHITE);
				imageViewBorder.setBackgroundResource(R.drawable.image_border);
				// The worker shows default_img until the thumbnail arrives, fades it in, and keeps
				// it in the shared welnetixCache.
				mImageWorker.loadImage(Utils.getUriForImageThumb(mImagesPaths.get(i)), imageView);
				
				// The frame is added before its image so that the image's negative margin lays it
				// over that frame.
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						mMediaContainer.addView(imageViewBorder, paramsBorder);
						mMediaContainer.addView(imageView, params);						
					}
				});
			}
		}
		else
			Debug.Log("No hay imagenes disponibles");
	}
	
	//Carga los videos de la Notificacion
		private void loadNotificationVideos()
		{		
			List<String> urlVideos = getVideosURL();
						
			if(urlVideos != null )
			{
				Debug.Log("Hay videos disponibles");
				media_flag |= flag_media_video;
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						Utils.convertFromDipToPixels(mContext, 140), //Ancho 
						Utils.convertFromDipToPixels(mContext, 110)); //Altura
				params.setMargins(0, 0, Utils.convertFromDipToPixels(mContext, 6), 0); //Margenes
				
				for(String urlVideo : urlVideos)
				{
					final ImageView videoView = new ImageView(this);
					videoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					videoView.setImageResource(R.drawable.video);
					videoView.setClickable(true);
					videoView.setOnClickListener(mediaClickListener);
					// The tag keeps the full URL after the first colon; the listener splits on
					// that first colon, so colons inside the URL survive.
					videoView.setTag("video:" + urlVideo);
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mMediaContainer.addView(videoView, params);						
						}
					});
				}
			}
			else
				Debug.Log("NO hay videos disponibles");
		}	
		
		/**
		 * Always returns a list, which may be empty.
		 */
		private List<AlertLocation> loadAlertLocations(String idAlerta)
		{
			// Builds a new list on each call, separate from the field of the same name; onClick
			// runs the query again instead of reading a kept result.
			List<AlertLocation> mLocationsAvailable = new ArrayList<AlertLocation>();
			
			String columns[] = { "latitude", "longitude" };
			
			Cursor cur = getContentResolver().query(AlertContract.Locations.CONTENT_URI, columns,
					"id_alert = ?", new String[] { idAlerta }, null);

			
			if(cur != null && cur.getCount() > 0)
			{
				Debug.Log("Hay localizaciones disponibles");
				while(cur.moveToNext())
				{
					AlertLocation oLocation = new AlertLocation();
					oLocation.setLatitude(cur.getString(cur.getColumnIndex("latitude")));
					oLocation.setLongitude(cur.getString(cur.getColumnIndex("longitude")));
					
					mLocationsAvailable.add(oLocation);
				}
			}
			else{
				Debug.Log("NO hay localizaciones disponibles");
			}
			if(cur != null) cur.close();
			return mLocationsAvailable;
		}
	
	private ArrayList<String> getImagesURL(String idAlerta){
		ArrayList<String> urlImages = null;
		String columns[] = { "image_url" };
		
		Cursor cur = getContentResolver().query(AlertContract.Images.CONTENT_URI, columns,
				"id_alert = ?", new String[] { idAlerta }, null);
		
		Debug.Log("Recuperar las imagenes de la id " + idAlerta);
		
		if(cur != null && cur.getCount() > 0)
		{
			urlImages = new ArrayList<String>();
			while (cur.moveToNext()) {
				// Strips the _thumb marker, so a stored "a/pic_thumb.jpg" becomes "a/pic.jpg";
				// loadNotificationImages passes this path through Utils.getUriForImageThumb for
				// display.
				urlImages.add(cur.getString(cur.getColumnIndex(columns[0])).replace("_thumb", ""));
			}
		}	
		if(cur != null) cur.close();
		
		// Null rather than an empty list when no row matches, and both callers test for null.
		return urlImages;
	}
	
	private List<String> getVideosURL(){
		List<String> urlVideos = null;
		String columns[] = { "url_video" };
		
		// Videos are looked up in the notifications provider by the notification's own id, not by
		// the alert id.
		Cursor cur = getContentResolver().query(NotificationsContract.Videos.CONTENT_URI, columns,
				"id_notification = ?", new String[] { mCurrentNotification.get_id() }, null);
		
		Debug.Log("Recuperar los videos de la id " + mCurrentNotification.get_id());
		
		if(cur != null && cur.getCount() > 0)
		{
			urlVideos = new ArrayList<String>();
			while (cur.moveToNext()) {
				urlVideos.add(cur.getString(cur.getColumnIndex(columns[0])));
			}
		}	
		if(cur != null) cur.close();
		return urlVideos;
	}
	
	View.OnClickListener mediaClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String tag = (String)v.getTag();
			
			String type = tag.substring(0,tag.indexOf(":"));
			String uri = tag.substring(tag.indexOf(":")+1);
			
			if(type.compareTo("video") == 0){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(uri));
				// NEW_TASK launches the video player in its own task. With no player for the
				// URL a toast says so.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					showToast(R.string.error_player);
				}
			}else if(type.compareTo("image") == 0){
			
				Intent intent = new Intent(DetailAlertActivity.this,ImageGalleryActivity.class);
				intent.putStringArrayListExtra("com.welnetix.puublix2.extra.images_paths", mImagesPaths);
				// The value of an image tag is its list index, so tapping the third image opens
				// the gallery at position 2.
				intent.putExtra("com.welnetix.puublix2.extra.pos_image_selected", Integer.parseInt(uri));
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
			}
		}
	};

	@Override
	public void onBackPressed(){
		closeActivity();
	}
	
	private void closeActivity() {
		finish();
		// Called after finish so these animations replace the default exit transition.
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}
	
	@Override
	public void onClick(View v) {
		if ( v == mTakeMeView ) {
			List<AlertLocation> mLocations = loadAlertLocations(idAlerta);
			// With no stored location the tap does nothing.
			if (mLocations.isEmpty()) {
				return;
			}
			
			// Only the first location is used; latitude "40.4" and longitude "-3.7" give the URI
			// google.navigation:q=40.4,-3.7.
			String locCoord = mLocations.get(0).getLatitude() + ","
	                + mLocations.get(0).getLongitude();
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+locCoord));
		    // If no installed app handles the navigation URI, a toast reports it instead of the
		    // app crashing.
		    try {
		        mContext.startActivity(intent);   
		    } catch (ActivityNotFoundException ex) {
		        Toast.makeText(mContext, R.string.error_not_gps_app_available, Toast.LENGTH_SHORT).show();
		    }
		}
	}
}
