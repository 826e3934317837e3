/*
 * Binds a list of Notification objects into list rows, styling each row from the configuration
 * returned by Util.getCfg and loading cover images through the Universal Image Loader singleton.
 * The constructor stores the activity and the list and configures the loader before any row is
 * built. getRowView either inflates a row and caches its views in a NotificationHolder or reuses a
 * recycled row, then fills in the title, description, colors, cover, date text and a trailing icon
 * or checkbox. A shared edit-mode flag, switched by activateEditMode and deactivateEditMode,
 * decides between icon and checkbox, and checkbox changes are written into each Notification's
 * selected flag.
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

import com.velnebex.sugaredlistanimations.GPlusListAdapter;
import com.velnebex.sugaredlistanimations.SpeedScrollListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.imageutilities.ImageWorker;
import net.welnetix.core.v1.commons.model.Notification;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.TransformDate;
import net.welnetix.core.v2.util.Util;

public class NotificationsAdapter extends GPlusListAdapter {

    /**
     * Icon and fallback cover bitmaps are decoded on first use by their getters and then reused
     * for every row, so each is decoded at most once per adapter.
     */
    private Bitmap mIconNewBitmap;
    private Bitmap mIconFramesBitmap;
    private Bitmap mDefaultCoverBitmap;

    private Handler mHandler = new Handler();
    private final Activity mContext;
    private final List<Notification> mNotifications;
    private HashMap<String,SoftReference<String>> thumbTextCache = new HashMap<String,SoftReference<String>>();
    private SharedPreferences mPreferences;
    protected com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    /**
     * Built by setupImageWorker, which the constructor runs, so it is set before any getRowView
     * call passes it to displayImage.
     */
    DisplayImageOptions options;


    public boolean isScrolling;
    /**
     * Read by getRowView on each bind: when true, rows show the selection checkbox, otherwise the
     * icon. It is set only through activateEditMode and deactivateEditMode.
     */
    boolean editModeActivated;


    private final ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapter =
            new ImageWorker.ImageWorkerAdapter() {
        @Override
        public Object getItem(int num) {
            return Utils.getUriForImageThumb(mNotifications.get(num).getCoverImage());
        }

        @Override
        public int getSize() {
            return mNotifications.size();
        }
     };

    /**
     * Caches the views of one inflated row so a recycled row is refilled without repeated
     * findViewById lookups. The description view is only looked up when the list item type is 1, 2
     * or 4, and otherwise stays null.
     */
    class NotificationHolder {
        ImageView coverImage;
        ImageView imageAux;
        TextView title;
        TextView description;
        TextView startDate;
        TextView nueva;
        CheckBox checkbox;
        LinearLayout layoutContainer;
    }

    public NotificationsAdapter(Activity context, SpeedScrollListener onScrollListener, List<Notification> notifications) {
        super(context, onScrollListener, notifications);
        mContext = context;
        mNotifications = notifications;
        // mContext must be assigned before this call, since the loader configuration is built from
        // it.
        setupImageWorker();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Wraps the same notification list in a new ArrayAdapter that uses layoutId and returns that
     * adapter's filter; the ArrayAdapter itself is not kept by this class.
     */
    public Filter getFilter(int layoutId){
        ArrayAdapter<Notification> arrayAdapter = new ArrayAdapter<Notification>(mContext,layoutId,mNotifications);
        return arrayAdapter.getFilter();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public void setupImageWorker(){

        // Initializes the shared loader singleton with the library's default configuration for
        // this context.
        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

        // Empty URIs and failed loads both show default_img. Loaded images are cached in memory
        // and on disk, rotated according to their EXIF data, and decoded as RGB_565, which uses 2
        // bytes per pixel instead of the 4 used by ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public View getRowView(int position, View convertView, ViewGroup parent) {
        Notification notification = (Notification) getItem(position);
        // A recycled row keeps its holder, so only the checkbox tag is rebound here, and a new row
        // gets it where its checkbox is looked up; the tag must point at the current notification
        // before setChecked below, or the listener would mark the previous row's notification.
        if (convertView != null && ( convertView.getTag() instanceof NotificationHolder )) {
            // Avoid inflation but refresh data with the notification
            NotificationHolder viewHolder = (NotificationHolder) convertView.getTag();
            viewHolder.checkbox.setTag(notification);
        }
        else {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout comes from the configuration, and every variant must contain the ids
            // looked up below, since nueva, startDate and checkbox are dereferenced right after
            // lookup.
            convertView = inflater.inflate(Util.getNotificationHolderLayoutResId(mContext), parent, false);

            // Store objects in ViewHolder for later use
            final NotificationHolder viewHolder = new NotificationHolder();
            ViewGroup mLayoutRootNode = (ViewGroup) convertView.findViewById(R.id.rootNode);
            String colorFinal = Util.getCfg(mContext).mainColorHEX;
            if(Util.getCfg(mContext).tipoItemListaNotificaciones == 1){
                viewHolder.description = (TextView) convertView.findViewById(R.id.description);
            }
            else
            if(Util.getCfg(mContext).tipoItemListaNotificaciones == 2){
                // With a main color such as "#3366CC", the replace gives "#703366CC", an ARGB
                // color with alpha 0x70 (112 of 255, about 44 percent opaque). This needs the
                // configured color in six-digit "#RRGGBB" form.
                mLayoutRootNode.setBackgroundColor(Color.parseColor(colorFinal.replace("#", "#70")));
                viewHolder.description = (TextView) convertView.findViewById(R.id.description);
            }
            else
            if(Util.getCfg(mContext).tipoItemListaNotificaciones == 3){

            }
            else
            if(Util.getCfg(mContext).tipoItemListaNotificaciones == 4){
                mLayoutRootNode.setBackgroundColor(Color.parseColor(colorFinal.replace("#", "#70")));
                viewHolder.description = (TextView) convertView.findViewById(R.id.description);
            }

            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.coverImage = (ImageView) convertView.findViewById(R.id.imgCoverNotification);
            viewHolder.imageAux = (ImageView) convertView.findViewById(R.id.imgAux);
            viewHolder.nueva = (TextView) convertView.findViewById(R.id.imageNueva);
            viewHolder.nueva.setTypeface(Util.getCategoriasFont(mContext));
            viewHolder.startDate = (TextView) convertView.findViewById(R.id.textDate);
            viewHolder.startDate.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
            viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.chkDeleteItem);
            viewHolder.checkbox.setTag(notification);
            // The listener reads the notification from the checkbox tag when it fires rather than
            // capturing it, so after the row is recycled and its tag rebound, checks go to the
            // notification now shown. Writing the state straight into the Notification is what
            // keeps a selection across scrolling.
            viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Notification element = (Notification) viewHolder.checkbox.getTag();
                    if (element != null) {
                        element.setSelected(isChecked);
                    }
                }
            });

            // Storing the holder as the row tag is what lets the recycle branch above recognize
            // this view through its instanceof check.
            convertView.setTag(viewHolder);

            // Interface type 3 uses the light Roboto face and types 1, 2 and 4 use the regular
            // one; any other value leaves the inflated fonts as they are.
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

        // Fill data
        NotificationHolder holder = (NotificationHolder) convertView.getTag();

        // A null cover shows the bundled logo bitmap, while a non-null but empty URI is handled by
        // the loader options, which show default_img. Visibility is set on both paths because the
        // row may have been recycled.
        if(notification.getCoverImage() != null){
            holder.coverImage.setVisibility(View.VISIBLE);
            imageLoader.displayImage(notification.getCoverImage(), holder.coverImage, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {


                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {

                }
            });
        }
        else {
            holder.coverImage.setVisibility(View.VISIBLE);
            holder.coverImage.setImageBitmap(getDefaultCoverBitmap());
        }
        holder.title.setText(notification.getTitle());

        // Type 3 rows never look up a description view, so this block, which writes the
        // description, skips them. It sets base colors that the per-type blocks below may
        // override; for type 1, for example, the title first gets foregroundHEX here and then
        // "#1a1a1a" below.
        if(Util.getCfg(mContext).tipoItemListaNotificaciones != 3){
            holder.title.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
            holder.description.setText(notification.getDescription());
            holder.description.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
            holder.startDate.setTextColor(Color.parseColor("#000000"));
        }

        if(Util.getCfg(mContext).tipoItemListaNotificaciones == 2){
            holder.title.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
            holder.description.setText(notification.getDescription());
            holder.description.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
            holder.nueva.setTextColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
            holder.startDate.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
        }

        // Type 1 uses fixed grey shades for its text and tints the trailing icon with the main
        // color through a color filter.
        if(Util.getCfg(mContext).tipoItemListaNotificaciones == 1){
            holder.title.setTextColor(Color.parseColor("#1a1a1a"));
            holder.description.setText(notification.getDescription());
            holder.description.setTextColor(Color.parseColor("#808080"));
            holder.nueva.setTextColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
            holder.startDate.setTextColor(Color.parseColor("#B3B3B3"));
            holder.imageAux.setColorFilter(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
        }

        if(Util.getCfg(mContext).tipoItemListaNotificaciones == 4){
            holder.title.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
            holder.description.setText(notification.getDescription());
            holder.description.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
            holder.nueva.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
            holder.startDate.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
        }



        // Both branches set visibility because a recycled row keeps whatever state its previous
        // notification left on it.
        if(notification.isNew()){
            holder.nueva.setVisibility(View.VISIBLE);
        } else {
            holder.nueva.setVisibility(View.GONE);
        }

        long startDate = notification.getStartDate();
        holder.startDate.setText(TransformDate.getDateDifference(startDate));

        // In edit mode the checkbox takes the icon's place and is restored from the notification's
        // own selected flag. setChecked fires the listener, which only writes back that same value
        // because the tag was already rebound to this notification.
        if (editModeActivated){
            holder.imageAux.setVisibility(View.GONE);
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setChecked(notification.isSelected());
        }
        else{
            holder.imageAux.setVisibility(View.VISIBLE);
            holder.checkbox.setVisibility(View.GONE);
            if (notification.isNew()){
                holder.imageAux.setImageBitmap(getIconNewBitmap());
            }
            else {
                holder.imageAux.setImageBitmap(getIconOverlappingFramesBitmap());
            }
        }

        return convertView;
    }

    /**
     * Decodes lazily and keeps the result: item type 3 gets not_right_black and any other type
     * gets arrow. The item type is read only on the first call, so a later change in configuration
     * does not change the cached icon.
     */
    private Bitmap getIconNewBitmap() {
        if (mIconNewBitmap == null) {
            if(Util.getCfg(mContext).tipoItemListaNotificaciones == 3){
                mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_right_black);
            }
            else {
                mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
            }
        }
        return mIconNewBitmap;
    }

    /**
     * Follows the same lazy rule as getIconNewBitmap, with its own cached field.
     */
    private Bitmap getIconOverlappingFramesBitmap() {
        if (mIconFramesBitmap == null) {
            if(Util.getCfg(mContext).tipoItemListaNotificaciones == 3){
                mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_right_black);
            }
            else {
                mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
            }
        }
        return mIconFramesBitmap;
    }

    /**
     * Decoded from logo_advertiser on first need and then shared by every row whose notification
     * has no cover image.
     */
    private Bitmap getDefaultCoverBitmap() {
        if (mDefaultCoverBitmap == null) {
            mDefaultCoverBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_advertiser);
        }
        return mDefaultCoverBitmap;
    }

    // Shows the image and video counts of a notification, cached as "images:videos"
    private void LoadThumnailsText(final int idNotification, final TextView images, final TextView videos) {

        SoftReference<String> thumbTextReference = thumbTextCache.get(String.valueOf(idNotification));
        if (thumbTextReference != null) {
            final String thumbText = thumbTextReference.get();
            if (thumbText != null) {
                images.setText(thumbText.substring(0,thumbText.indexOf(':')));
                videos.setText(thumbText.substring(thumbText.indexOf(':')+1));
                return;
            } else {
                thumbTextCache.remove(String.valueOf(idNotification));
            }
        }
        Thread t = new Thread(new Runnable(){
            public void run() {
                Cursor c = mContext.getContentResolver().query(NotificationsContract.Images.CONTENT_URI,new String[]{"_id"},"id_notification = ?",new String[]{String.valueOf(idNotification)}, null);
                String textValue = "0";
                if (c != null){
                    textValue = String.valueOf(c.getCount());
                }
                c.close();
                c = mContext.getContentResolver().query(NotificationsContract.Videos.CONTENT_URI,new String[]{"_id"},"id_notification = ?",new String[]{String.valueOf(idNotification)}, null);
                if (c != null){
                    textValue += ":"+String.valueOf(c.getCount());
                } else {
                    textValue += ":"+"0";
                }
                c.close();
                thumbTextCache.put(String.valueOf(idNotification),new SoftReference<String>(textValue));
                final String aux = textValue;
                mHandler.post(new Runnable() {
                    public void run() {
                        images.setText(aux.substring(0, aux.indexOf(':')));
                        videos.setText(aux.substring(aux.indexOf(':')+1));
                        notifyDataSetChanged();
                    }
                });
            }
        },"LoadTextsForThumbsThread");
        t.start();
    }

    /**
     * Selections are cleared so that all checkboxes start unchecked. Rows only pick up the new
     * flag the next time getRowView binds them.
     */
    public void activateEditMode() {
        editModeActivated = true;
        // Clear all marks, for a clean start
        for (Notification element : mNotifications) {
            element.setSelected(false);
        }
    }

    /**
     * Only the flag changes here; the selected marks on the notifications are kept until the next
     * activateEditMode clears them.
     */
    public void deactivateEditMode() {
        editModeActivated = false;
    }

}
