/*
 * Binds a list of Notification objects to list rows, taking row colors, fonts and layout details
 * from the configuration returned by Util.getCfg. getView reuses a recycled row only when its tag
 * is a NotificationHolder; otherwise it inflates and configures a new row. Cover images go through
 * an ImageFetcher whose ImageWorkerAdapter reads cover URIs from the same list by position. The
 * outside-set isScrolling flag limits image loading to cached images. The edit-mode methods switch
 * rows between an arrow icon and a checkbox whose state is written back to each Notification. A
 * row whose calendar date equals the row above shows no date.
 */
package net.welnetix.core.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.imageutilities.ImageCache;
import net.welnetix.core.v1.commons.imageutilities.ImageFetcher;
import net.welnetix.core.v1.commons.imageutilities.ImageResizer;
import net.welnetix.core.v1.commons.imageutilities.ImageWorker;
import net.welnetix.core.v1.commons.model.Notification;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

public class CalendarNotificationsAdapter extends ArrayAdapter<Notification>{

	private final Activity mContext;
	private final List<Notification> mNotifications ;
	/**
	 * Read only in getView: while true, a cover is loaded only if the image cache already holds
	 * it, otherwise its view is left invisible.
	 */
	public boolean isScrolling;
	/**
	 * These three bitmaps are decoded once on first use and then shared by every row for the
	 * adapter's lifetime.
	 */
	private Bitmap mDefaultCoverBitmap;  
	private Bitmap mIconNewBitmap;
	private Bitmap mIconFramesBitmap; 
	private ImageResizer mImageWorker;
	/**
	 * Handler() binds to the looper of the thread that builds the adapter, so LoadThumnailsText's
	 * posted updates run on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Day, abbreviated month name and four-digit year in the default locale; used only from
	 * getView, together with cal.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
	private SharedPreferences mPreferences;
	
	/**
	 * Keyed by notification id as a string; each value is "images:videos", for example "3:1", and
	 * may be cleared by the garbage collector under memory pressure.
	 */
	private HashMap<String,SoftReference<String>> thumbTextCache = new HashMap<String, SoftReference<String>>();//contendrá el texto de los thums txt_cant_img y txt_cant_vids
	boolean editModeActivated;
	/**
	 * One Calendar reused for every row; getView clears it before each date is parsed so no
	 * earlier field survives.
	 */
	private Calendar cal;

	/**
	 * The list passed in is kept as well as handed to ArrayAdapter, so the image adapter below and
	 * getItem see the same items and any change to the list.
	 */
	public CalendarNotificationsAdapter(Activity context, List<Notification> notifications) {

		super(context, Util.getNotificationHolderLayoutResId(context), R.id.title, notifications);

		mContext = context;
		mNotifications = notifications;
		
		// Images are decoded at no more than the screen's longest side, cached under the name
		// "welnetixCache" and faded in when shown.
		mImageWorker = new ImageFetcher(mContext,Utils.getLongestScreenDimension(mContext));
		mImageWorker.setAdapter(imageWorkerUrlsAdapter);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(mContext, "welnetixCache"));
		mImageWorker.setImageFadeIn(true);  
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		cal = Calendar.getInstance();
	}

	/**
	 * Field initializers run right after super(), before the rest of the constructor body, so this
	 * is already set when the constructor passes it to setAdapter.
	 */
	private final ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			// Maps a list position to the thumbnail URI of that item's cover; the fetcher uses it
			// when getView loads by position during scrolling.
			return Utils.getUriForImageThumb(mNotifications.get(num).getCoverImage());
		}

		@Override
		public int getSize() {
			return mNotifications.size();
		}
	};

	@Override
	public Filter getFilter() {
		return super.getFilter();
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The item comes from ArrayAdapter, which reads the list given to the constructor.
		Notification notification = getItem(position);

		View view;
	
		// A recycled row is reused only when it carries this adapter's holder. The checkbox tag is
		// updated here, and set on a new row where its checkbox is looked up, so the shared listener
		// writes the selection to the notification now shown, not to the one the row last held.
		if (convertView != null && convertView.getTag()instanceof NotificationHolder) 
		{
			view = convertView;
			((NotificationHolder)view.getTag()).checkbox.setTag(notification);
		}else 
		{
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			//revisar el XML del layout en funcion de configuracion
			
 			view = inflater.inflate(Util.getNotificationHolderLayoutResId(mContext), parent, false);
			// Final because the checkbox listener below reads the holder when it fires, not when
			// it is created.
			final NotificationHolder viewHolder = new NotificationHolder();
			final ViewGroup mLayoutRootNode = (ViewGroup) view.findViewById(R.id.rootNode);
			String colorFinal = Util.getCfg(mContext).mainColorHEX;
			
			// Item type 3 leaves description null; the coloring below skips description exactly
			// when the type is 3, which keeps that null unused.
			if(Util.getCfg(mContext).tipoItemListaNotificaciones == 1){
				viewHolder.description = (TextView) view.findViewById(R.id.description);

			}
			else if(Util.getCfg(mContext).tipoItemListaNotificaciones == 2){
				// Turns "#RRGGBB" into "#70RRGGBB", e.g. "#FF0000" becomes "#70FF0000", which is
				// red at alpha 0x70 (112 of 255, about 44% opaque); this needs mainColorHEX in
				// six-digit form, since parseColor throws on other lengths.
				mLayoutRootNode.setBackgroundColor(Color.parseColor(colorFinal.replace("#","#70")));
				viewHolder.description = (TextView) view.findViewById(R.id.description);

			}
			else if(Util.getCfg(mContext).tipoItemListaNotificaciones == 3){

			}
			else if(Util.getCfg(mContext).tipoItemListaNotificaciones == 4){
				mLayoutRootNode.setBackgroundColor(Color.parseColor(colorFinal.replace("#","#70")));
				viewHolder.description = (TextView) view.findViewById(R.id.description);
			}
			

			viewHolder.title = (TextView) view.findViewById(R.id.title);
			viewHolder.coverImage = (ImageView) view.findViewById(R.id.imgCoverNotification);
			viewHolder.imageAux = (ImageView) view.findViewById(R.id.imgAux);
			viewHolder.nueva = (TextView) view.findViewById(R.id.imageNueva);
			viewHolder.nueva.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
			viewHolder.nueva.setTypeface(Util.getCategoriasFont(mContext));

			
			viewHolder.checkbox = (CheckBox) view.findViewById(R.id.chkDeleteItem);
			viewHolder.checkbox.setTag(notification);
   			// Set once per new row; it reads the checkbox tag when it fires, so it follows
   			// whichever notification the row now shows.
   			viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					
					Notification element = (Notification) viewHolder.checkbox.getTag();
					if (element != null) element.setSelected(isChecked);
						
				}
			});

   			
   			// Hidden by default; the date code further down also ends with it hidden, so the date
   			// text reaches the user through startDate.
   			viewHolder.dateCalendar = (TextView) view.findViewById(R.id.dateCalendar);
   			viewHolder.dateCalendar.setVisibility(View.GONE);
			viewHolder.startDate = (TextView) view.findViewById(R.id.textDate);
			viewHolder.startDate.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
			
							
			view.setTag(viewHolder);
			// Interface type 1 also colors the badge with the main color and makes startDate
			// visible; values other than 1 to 4 apply no font.
			switch (Util.getCfg(mContext).tipoInterfaz){
			case 1:		
				FontUtils.setTypeFace(mContext,mLayoutRootNode,FontUtils.Font.ROBOTO_REGULAR,true, false);
				viewHolder.dateCalendar.setVisibility(View.GONE);
				viewHolder.nueva.setTextColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
				viewHolder.startDate = (TextView) view.findViewById(R.id.textDate);
				viewHolder.startDate.setVisibility(View.VISIBLE);
				break;
			case 2:
				FontUtils.setTypeFace(mContext,mLayoutRootNode,FontUtils.Font.ROBOTO_REGULAR,true, false);
				break;
			case 3:
				FontUtils.setTypeFace(mContext,mLayoutRootNode,FontUtils.Font.ROBOTO_LIGHT,true, false);
				break;
			case 4:
				FontUtils.setTypeFace(mContext,mLayoutRootNode,FontUtils.Font.ROBOTO_REGULAR,true, false);
				break;
			}
		}
		final NotificationHolder holder = (NotificationHolder) view.getTag();

		//mientras se scrolla solo se muestran las imágenes que ya están en caché
		if (notification.getCoverImage() != null){		
            if (!isScrolling) {
    			holder.coverImage.setVisibility(View.VISIBLE);
                mImageWorker.loadImage(notification.getCoverImage(), holder.coverImage);
            } else {
                if (mImageWorker.imageInCache(position)) {
                	holder.coverImage.setVisibility(View.VISIBLE);
                    mImageWorker.loadImage(position, holder.coverImage);
                } else {
                	holder.coverImage.setVisibility(View.INVISIBLE);
                }
            }
		} else {
			holder.coverImage.setVisibility(View.VISIBLE);
			holder.coverImage.setImageBitmap(getDefaultCoverBitmap());
		}
		holder.title.setText(notification.getTitle());
			
		// TRATO DE LOS ITEMS DE LA LISTA
		if(Util.getCfg(mContext).tipoItemListaNotificaciones != 3)
		{
			holder.title.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
			holder.description.setText(notification.getDescription());
			holder.description.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
			
			holder.nueva.setTextColor(Color.parseColor("#000000"));
			holder.startDate.setTextColor(Color.parseColor("#000000"));
		}
		else
		{
			holder.title.setTextColor(Color.parseColor("#000000"));
			holder.nueva.setTextColor(Color.parseColor("#000000"));
			holder.startDate.setTextColor(Color.parseColor("#000000"));
		}
			
		
		if(Util.getCfg(mContext).tipoItemListaNotificaciones == 2){
			
			holder.title.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
			holder.description.setText(notification.getDescription());
			holder.description.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
			
			holder.nueva.setTextColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
			holder.startDate.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
		}
		
		if(Util.getCfg(mContext).tipoItemListaNotificaciones == 1){
						
			holder.title.setTextColor(Color.parseColor("#1A1A1A"));
			holder.description.setText(notification.getDescription());
			holder.description.setTextColor(Color.parseColor("#808080"));
			
			holder.nueva.setTextColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
			holder.startDate.setTextColor(Color.parseColor("#B3B3B3"));
			holder.imageAux.setColorFilter(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
		}
		
		
		// Muestro u oculto "Nueva!!"
		if (notification.isNew()){
			holder.nueva.setVisibility(View.VISIBLE);
		} else {
			holder.nueva.setVisibility(View.GONE);
		}
				
		// Activo o desactivo el mode edición
		if(editModeActivated){ 
			holder.imageAux.setVisibility(View.GONE);
			holder.checkbox.setVisibility(View.VISIBLE);
			holder.checkbox.setChecked(notification.isSelected());
		} else {
			holder.imageAux.setVisibility(View.VISIBLE);
			holder.checkbox.setVisibility(View.GONE);
			// For a given item type both getters decode the same drawable, so new and older
			// notifications get the same icon.
			if (notification.isNew()){
				holder.imageAux.setImageBitmap(getIconNewBitmap());
			}else {
				holder.imageAux.setImageBitmap(getIconOverlappingFramesBitmap());
			}
		}


		
		//START DATE
		// Notificaciones para calendario
        if (notification.getDateCalendar() != null && !TextUtils.isEmpty(notification.getDateCalendar())) {
           
            // Only the first row of a run of equal calendar dates gets a date; position 0 is
            // checked first so getItem(-1) is never reached.
            if (position == 0 || !notification.getDateCalendar().equals(getItem(position - 1).getDateCalendar())) {
                try {
					// The string must hold three dash-separated integers, year, month and day;
					// fewer tokens or a non-number throws and lands in the catch below.
					cal.clear();
					StringTokenizer st = new StringTokenizer(notification.getDateCalendar(), "-");
					String y = st.nextToken();
					String m = st.nextToken();
					String d = st.nextToken();
        			// Calendar months count from 0, so a month token of 3 is stored as 2.
        			cal.set(Integer.parseInt(y), Integer.parseInt(m) - 1, Integer.parseInt(d));
	    			holder.dateCalendar.setText(formatter.format(cal.getTime()));
	    			holder.dateCalendar.setVisibility(View.VISIBLE);
	    			
	    			if(Util.getCfg(mContext).tipoItemListaNotificaciones == 1){
	    				holder.imageAux.setColorFilter(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
	    				holder.startDate.setTextColor(Color.parseColor("#B3B3B3"));
	    			}
	    			
    				holder.startDate.setText(formatter.format(cal.getTime()));
    				holder.dateCalendar.setVisibility(View.GONE);
				} catch (Exception e) {
					Log.w("CALENDARIO", "Error obteniendo dateCalendar", e);
					holder.dateCalendar.setVisibility(View.GONE);
				}
            } else {
				holder.dateCalendar.setVisibility(View.GONE);
				// Only the day's first row shows the date; a recycled row must not keep its last one.
				holder.startDate.setText("");
			}
        } else {
			holder.dateCalendar.setVisibility(View.GONE);
		}
        
   
		
		return view;
	}
	
	/**
	 * The item type is read only on the first call; later calls return the bitmap already decoded.
	 */
	private Bitmap getIconNewBitmap(){
		if (mIconNewBitmap == null){
			if(Util.getCfg(mContext).tipoItemListaNotificaciones == 3){
				mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.not_right_black);
	
			}else{
				mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.arrow);
			}
		}
		return mIconNewBitmap;

	}
	private Bitmap getIconOverlappingFramesBitmap(){
		if (mIconFramesBitmap == null){
			if(Util.getCfg(mContext).tipoItemListaNotificaciones == 3){
				mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_right_black);
			}else{
				mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
			}
		}
		return mIconFramesBitmap;
	} 
	

	/**
	 * Used for every row whose notification has no cover image.
	 */
	private Bitmap getDefaultCoverBitmap(){
		if (mDefaultCoverBitmap == null){
			mDefaultCoverBitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.logo_advertiser);
		}
		return mDefaultCoverBitmap;
	}
	
	
	/**
	 * Fills two text views with a notification's image and video counts. A cached "3:1" is split
	 * at ':' into "3" and "1" with no query. A cleared soft reference is dropped from the map and
	 * recounted. Otherwise a worker thread counts rows by id_notification, treating a null cursor
	 * as "0", caches the pair and posts the texts to the UI thread.
	 */
	private void LoadThumnailsText(final int idNotification, final TextView images, final TextView videos){


		//if text is cached, then update text textviews
		final SoftReference<String> thumbTextReference = thumbTextCache.get(String.valueOf(idNotification));
		if (thumbTextReference != null) {
			final String thumbText = thumbTextReference.get();
			if (thumbText != null) {
				images.setText(thumbText.substring(0, thumbText.indexOf(':')));
				videos.setText(thumbText.substring(thumbText.indexOf(':') + 1));
				return;
			} else {
				//if we reached to that part then is because softreference has been collected so it must be removed from hashmap
				thumbTextCache.remove(String.valueOf(idNotification));
			}
		}

		// else, text is not cached... so need to calculate
		new Thread(new Runnable() {

			@Override
			public void run() {

				//query cantidad de imagenes por notificacion
				Cursor c = mContext.getContentResolver().query(
						NotificationsContract.Images.CONTENT_URI,
						new String[]{BaseColumns._ID},
						"id_notification = ?",
						new String[]{String.valueOf(idNotification)},
						null
						);

				final String cant_img;
				if (c != null)
					cant_img = String.valueOf(c.getCount());
				else 
					cant_img = "0";

				if (c != null)
					c.close();

				//query cantidad de videos por notificacion
				c = mContext.getContentResolver().query(
						NotificationsContract.Videos.CONTENT_URI,
						new String[]{BaseColumns._ID},
						"id_notification = ?",
						new String[]{String.valueOf(idNotification)},
						null
						);

				final String cant_vids;
				final String cant_vids_cant_img;
				if (c != null) {
					cant_vids = String.valueOf(c.getCount());
					cant_vids_cant_img = cant_img + ":" + cant_vids;
				}
				else {
					cant_vids = "0";
					cant_vids_cant_img = cant_img + ":" + cant_vids;
				}

				if (c != null)
					c.close();

				// The cache entry is written from the worker thread before the UI update is
				// posted.
				thumbTextCache.put(String.valueOf(idNotification), new SoftReference<String>(cant_vids_cant_img));

				//update UI
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						images.setText(cant_img);
						videos.setText(cant_vids);
						// Rebinds the visible rows after the two counts are set.
						notifyDataSetChanged();
					}
				});
			}
		}, "LoadTextsForThumbsThread").start();


	}

	/**
	 * Every selection is cleared on entry, so a new edit session starts with nothing checked.
	 * Neither mode method calls notifyDataSetChanged, so rows change on their next getView.
	 */
	public void activateEditMode(){
		editModeActivated=true;
		for (Notification notification : mNotifications) {
			notification.setSelected(false);
		}
	}
	
	public void deactivateEditMode(){
		editModeActivated=false;
	}

	
	/**
	 * Filled once when a row is inflated and stored as the row's tag, so later binds skip the
	 * findViewById lookups.
	 */
	class NotificationHolder {
		ImageView coverImage;
		TextView title, description , nueva, startDate, dateCalendar;
		ImageView imageAux;
		CheckBox checkbox;
		LinearLayout layoutContainer;
		
	}

	

}
