/*
 * Builds one list row per Alert. getView inflates a fresh row, picks a font from the configured
 * interface type, fills in the title and description, and wires a navigation button. That button
 * queries the alert's stored locations through the content provider and starts a navigation intent
 * for the first one. It also queries the alert's image URLs and adds a bordered thumbnail for each
 * one, handing the load to the shared ImageFetcher. Tapping a thumbnail reads the alert id and
 * index back from the view's tag, queries the images again, and opens the gallery at that index.
 * The image cache and fetcher are set up once in the constructor.
 */
package net.welnetix.core.v2.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.components.provider.AlertContract;
import net.welnetix.core.v1.commons.ui.ImageGalleryActivity;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v1.commons.imageutilities.ImageCache;
import net.welnetix.core.v1.commons.imageutilities.ImageFetcher;
import net.welnetix.core.v1.commons.imageutilities.ImageResizer;
import net.welnetix.core.v2.geomarketing.Alert;
import net.welnetix.core.v2.geomarketing.AlertLocation;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

public class AlertasAdapter extends ArrayAdapter<Alert> {

	/**
	 * Kept as an Activity rather than a plain Context because the constructor needs
	 * getWindowManager and the thumbnail click needs overridePendingTransition.
	 */
	private final Activity mContext;
	// Lista de alertas
	private final List<Alert> mAlertas;
	private Typeface welnetixFont;
	private Bitmap mDefaultCoverBitmap;
	private Bitmap mIconNewBitmap;
	private Bitmap mIconFramesBitmap;
	private SharedPreferences mPreferences;
	public boolean isScrolling;
	boolean editModeActivated;
	private FragmentManager fragmentManager;
	private ImageFetcher mImageFetcher;
	private ImageResizer mImageWorker;
	private Handler mHandler = new Handler();
	private ProgressDialog progress;
	private HashMap<String, SoftReference<String>> thumbTextCache = new HashMap<String, SoftReference<String>>();
	/**
	 * Overwritten on every getView call, so it only ever holds the URLs of the last row built. For
	 * that reason the thumbnail click listener queries the images again by id instead of reading
	 * this field.
	 */
	private ArrayList<String> mImages;

	public AlertasAdapter(Activity context, List<Alert> alertas, FragmentManager fm) {
		super(context, R.layout.list_item_alerta, R.id.title, alertas);
		this.mContext = context;
		this.fragmentManager = fm;
		this.mAlertas = alertas;
		// The fetcher's target size is half the longer screen side. For example, a 1080x1920
		// screen gives 1920 / 2 = 960 pixels.
		int longest = 0;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Obtenemos el ancho y alto en pixeles
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		if(height > width){
			longest = height / 2;
		} else {
			longest = width/2;
		}
		// Every adapter uses the same cache name, "welnetixCache", and the memory part is asked
		// for 25 percent.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mContext, "welnetixCache");
		cacheParams.setMemCacheSizePercent(0.25f);
		mImageFetcher = new ImageFetcher(mContext, longest);
		mImageFetcher.setImageFadeIn(false);
		mImageFetcher.addImageCache(fragmentManager, cacheParams);
		// The same object as mImageFetcher, typed as ImageResizer; every thumbnail load goes
		// through this reference.
		mImageWorker = mImageFetcher;
		this.welnetixFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/welnetix-categorias.ttf");
	}

	@Override
	public Filter getFilter() {
		return super.getFilter();
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final Alert alert = getItem(position);
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The recycled view passed in is ignored and a new row is inflated each time. Because of
		// this, thumbnails added to media_container never pile up from a row that was shown
		// earlier.
		view = inflater.inflate(R.layout.list_item_alerta, parent, false);
		final AlertaHolder viewHolder = new AlertaHolder();
		
		// Root node of this layout (used to apply fonts)
		ViewGroup mLayoutRootNode = (ViewGroup) view.findViewById(R.id.rootNode);
		// Our layout which hosts all the UI elements
		viewHolder.layoutParentContainer = (LinearLayout) view.findViewById(R.id.layoutParentContainer);
		//Layout que contendrá las imagenes
		viewHolder.layoutContainer = (LinearLayout) view.findViewById(R.id.media_container);
		// TextView holding alert title
		viewHolder.title = (TextView) view.findViewById(R.id.titleAlerta);
		//TextView de la descripción
		viewHolder.description = (TextView) view.findViewById(R.id.textDescripcion);
		viewHolder.takeMe = (ImageView) view.findViewById(R.id.textTakeMe);
		view.setTag(viewHolder);
		
		// Fuente según el tipo de interfaz configurado
		switch (Util.getCfg(mContext).tipoInterfaz) {
		// Cases 1, 2 and 4 apply Roboto Regular and case 3 applies Roboto Light; any other value
		// leaves the layout's fonts as inflated.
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

		// Reads back the same holder stored just above with setTag, so holder and viewHolder are
		// one object.
		final AlertaHolder holder = (AlertaHolder) view.getTag();
		holder.title.setText(alert.getTitle());
		holder.description.setText(alert.getDescription());
		// Color.parseColor throws IllegalArgumentException if the configured main color is not a
		// valid color string.
		holder.takeMe.setColorFilter(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
		holder.takeMe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Cargamos las localizaciones de nuestra alerta en una lista
				List<AlertLocation> mLocations = loadAlertLocations(alert.get_id());
				// With no stored location there is nothing to navigate to, so the tap is ignored.
				if (mLocations.isEmpty()) {
					return;
				}
				//Cogemos la primera localización de la alerta para lanzar la navegación con ella
				String coordinates = mLocations.get(0).getLatitude()+","+mLocations.get(0).getLongitude();
				Intent intentMaps = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+coordinates));
		        try {
		        	mContext.startActivity(intentMaps);
		        } catch (ActivityNotFoundException ex)  {
					Toast.makeText(mContext, 
							R.string.error_not_gps_app_available,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		Util.createRoundedStrokeGradientDrawable(mContext,Util.getCfg(mContext).mainColorHEX, Util.getCfg(mContext).foregroundHEX);

		//Obtenemos las imagenes de la alerta en concreto
		mImages = getImagesURL(alert.get_id());
		//Especificamos el tamaño de los thumbnails
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.convertFromDipToPixels(mContext, 150), Utils.convertFromDipToPixels(mContext, 130));
		final LinearLayout.LayoutParams paramsBorder = new LinearLayout.LayoutParams(Utils.convertFromDipToPixels(mContext, 160), Utils.convertFromDipToPixels(mContext, 140));
		// The border view is 160 dp wide plus a 9 dp right margin, so the next view starts 169 dp
		// along. The thumbnail's -164 dp left margin pulls it back to 5 dp inside the border, and
		// its 5 dp top margin insets it by the same amount. That leaves 160 - 150 - 5 = 5 dp of
		// border on the right and 140 - 130 - 5 = 5 dp at the bottom.
		params.setMargins(Utils.convertFromDipToPixels(mContext, -164),  Utils.convertFromDipToPixels(mContext, 5),  Utils.convertFromDipToPixels(mContext, 9), 0);
		paramsBorder.setMargins(0,  0,  Utils.convertFromDipToPixels(mContext, 9), 0);
	
		// The null check is required because getImagesURL returns null, not an empty list, when
		// the alert has no images.
		for (int i = 0; mImages != null && i < mImages.size(); i++) {
			final ImageView imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setClickable(true);
			// The tag has the form "image:<alertId>,<index>", for example "image:17,2". It is the
			// only place the click listener gets its data from.
			imageView.setTag("image:"+alert.get_id()+","+i);
			// A null URL is swapped for a default cover thumbnail URL before loading.
			mImageWorker.loadImage(Utils.getUriForImageThumb(mImages.get(i)), imageView);
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String tag = (String) v.getTag();
					// For "image:17,2", the text after the colon is "17,2", which splits into id
					// "17" and position "2".
					String[] datos = tag.substring(tag.indexOf(":")+1).split(",");
					String pos = datos[1];
					// The list is queried again for the tapped alert, because mImages may by now
					// belong to a different row.
					ArrayList<String> imagenesParaVista = getImagesURL(datos[0]);
					Intent intentGallery = new Intent(mContext,
							ImageGalleryActivity.class);
					intentGallery.putStringArrayListExtra("com.welnetix.puublix2.extra.images_paths", imagenesParaVista);
					intentGallery.putExtra("com.welnetix.puublix2.extra.pos_image_selected", Integer.parseInt(pos));
					mContext.startActivity(intentGallery);
					mContext.overridePendingTransition(R.anim.activity_open_enter,
							R.anim.activity_close_exit);
				}
			});
			
			final ImageView imageViewBorder = new ImageView(mContext);
			imageViewBorder.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageViewBorder.setBackgroundColor(Color.TRANSPARENT);
			
			// The additions run later on the handler's thread, after this row has been returned.
			// The border is added before the image so that the thumbnail, with its negative
			// margin, is drawn over it.
			mHandler.post(new Runnable() {
				
				public void run(){
					holder.layoutContainer.addView(imageViewBorder, paramsBorder);
					holder.layoutContainer.addView(imageView, params);
				}
			});
		}
		
		return view;
	}

	/**
	 * Each of these getters decodes its drawable on first use and keeps the bitmap in its field
	 * afterwards.
	 */
	private Bitmap getIconNewBitmap() {
		if(mIconNewBitmap == null) {
			mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
		}
		return mIconNewBitmap;
	}

	private Bitmap getIconOverlappingFramesBitmap() {
		if(mIconFramesBitmap == null) {
			mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
		}
		return mIconFramesBitmap;
	}

	private Bitmap getDefaultCoverBitmap() {
		if(mDefaultCoverBitmap == null) {
			mDefaultCoverBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_app);
		}
		return mDefaultCoverBitmap;
	}
	
	/**
	 * Returns null when the query returns no cursor or no rows; otherwise it returns one entry per
	 * row with "_thumb" removed to get the full-size image. For example, ".../a_thumb.jpg" becomes
	 * ".../a.jpg". The cursor is closed on both branches.
	 */
	private ArrayList<String> getImagesURL(String id_Alerta){
		ArrayList<String> imgPaths = null;
		String[] projection = new String[]{
				"image_url"
		};
		Cursor cursor = mContext.getContentResolver().query(AlertContract.Images.CONTENT_URI, projection, "id_alert = ?", new String[]{id_Alerta}, null);
		Debug.Log("Recuperar las imagenes de la id "+id_Alerta);
		if (cursor!=null && cursor.getCount()>0){
			imgPaths = new ArrayList<String>();
			while(cursor.moveToNext()){
				imgPaths.add(cursor.getString(cursor.getColumnIndex(projection[0])).replace("_thumb", "")); //Quitamos "_thumb" para obtener la imagen completa
	        }
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		return imgPaths;
	}
	
	/**
	 * Método que recupera todas las localizaciones disponibles para lanzar el mapa.
	 */
	private List<AlertLocation> loadAlertLocations(String id_Alerta){
		List<AlertLocation> mLocationsAvailable = new ArrayList<AlertLocation>();
		String[] projection = new String[]{
				"latitude",
				"longitude"
		};
		Cursor cursor = mContext.getContentResolver().query(AlertContract.Locations.CONTENT_URI,projection,"id_alert = ?", new String[]{id_Alerta}, null);
		if (cursor!=null && cursor.getCount()>0){
			Debug.Log("Hay localizaciones disponibles");
			while(cursor.moveToNext()){
				AlertLocation mLocationActual = new AlertLocation();
				mLocationActual.setLatitude(cursor.getString(cursor.getColumnIndex(projection[0])));
				mLocationActual.setLongitude(cursor.getString(cursor.getColumnIndex(projection[1])));
				mLocationsAvailable.add(mLocationActual);
	        }
			cursor.close();
		} else {
			Debug.Log("NO hay localizaciones disponibles");
			if (cursor != null) {
				cursor.close();
			}
		}
		return mLocationsAvailable;
	}
	View.OnClickListener mediaClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			String tag = (String) v.getTag();
			String type = tag.substring(0, tag.indexOf(":"));
			String path = tag.substring(tag.indexOf(":")+1);
		}
	};
	/**
	 * Holds the row's views. It is stored as the row's tag, but since rows are never reused it is
	 * only read within the same getView call.
	 */
	class AlertaHolder {
		
		TextView description;
		LinearLayout layoutParentContainer;
		LinearLayout layoutContainer;
		TextView title;
		ImageView takeMe;
	}
}
