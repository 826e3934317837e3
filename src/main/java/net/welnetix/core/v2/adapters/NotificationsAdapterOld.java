/*
 * Binds a list of Notification objects to list rows, inflating a row layout, caching its child
 * views in a NotificationHolder and filling in the title, description, date, a "nueva" badge and a
 * cover image each time a row is drawn. Styling comes from configuration values read through
 * Util.getCfg: the item type sets the background tint, text colors and icons, and the interface
 * type sets the font. Cover images go through an ImageFetcher whose URL adapter reads from the
 * same list this adapter displays. Edit mode, switched by activateEditMode and deactivateEditMode,
 * replaces each row's trailing icon with a checkbox that writes the selected flag back into that
 * row's Notification.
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
import java.util.HashMap;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.imageutilities.ImageCache;
import net.welnetix.core.v1.commons.imageutilities.ImageFetcher;
import net.welnetix.core.v1.commons.imageutilities.ImageResizer;
import net.welnetix.core.v1.commons.imageutilities.ImageWorker;
import net.welnetix.core.v1.commons.model.Notification;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.TransformDate;
import net.welnetix.core.v2.util.Util;

/**
 * Array adapter that builds every row itself in getView, so the base class's default TextView
 * binding is not used for these rows.
 */
public class NotificationsAdapterOld extends ArrayAdapter<Notification> {

    private final Activity mContext;
    private final List<Notification> mNotifications;
    /**
     * Decoded lazily on first request and then reused for every row, so each resource is decoded
     * only once per adapter.
     */
    private Bitmap mDefaultCoverBitmap, mIconFramesBitmap, mIconNewBitmap;
    private ImageResizer mImageWorker;
    private Handler mHandler = new Handler();
    /**
     * Read in getView: while true, cover images that are not already cached are hidden instead of
     * being fetched.
     */
    public boolean isScrolling;
    private SharedPreferences mPreferences;
    /**
     * When true, getView shows a checkbox in place of the trailing icon.
     */
    boolean editModeActivated;

    /**
     * Maps a notification id, as a string, to "images:videos" count text such as "3:1". Soft
     * references let the garbage collector drop entries under memory pressure, and
     * LoadThumnailsText then queries again.
     */
    private HashMap<String, SoftReference<String>> thumbTextCache = new HashMap<String, SoftReference<String>>();

    /**
     * Initialize the adapter
     *
     * @param context
     * @param notifications the list of noticias that will be used by the adapter
     */
    public NotificationsAdapterOld(Activity context, List<Notification> notifications) {
        super(context, Util.getNotificationHolderLayoutResId(context), R.id.title, notifications);
        this.mContext = context;
        this.mNotifications = notifications;

        // The fetcher resolves list positions to URLs through imageWorkerUrlsAdapter, so the
        // adapter and cache must be set before getView loads any image by position.
        mImageWorker = new ImageFetcher(mContext, Utils.getLongestScreenDimension(mContext));
        mImageWorker.setAdapter(imageWorkerUrlsAdapter);
        mImageWorker.setImageCache(ImageCache.findOrCreateCache(mContext, "welnetixCache"));
        mImageWorker.setImageFadeIn(true);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

    }

    @Override
    public Filter getFilter() {
        return super.getFilter();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Notification notification = getItem(position);

        View rowView = convertView;
        // A recycled view is reused only when its tag is a NotificationHolder; any other view, or
        // none, leads to inflating a new row.
        if (rowView == null || !(rowView.getTag() instanceof NotificationHolder)) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(Util.getNotificationHolderLayoutResId(mContext), parent, false);

            final NotificationHolder viewHolder = new NotificationHolder();

            ViewGroup mLayoutRootNode = (ViewGroup) rowView.findViewById(R.id.rootNode);

            String colorFinal = Util.getCfg(mContext).mainColorHEX;


            // Types 2 and 4 tint the root and bind a description, and type 1 binds a description
            // only. Type 3 leaves holder.description null, so later code skips it for that type.
            if (Util.getCfg(mContext).tipoItemListaNotificaciones == 1) {
                viewHolder.description = (TextView) rowView.findViewById(R.id.description);
            } else if (Util.getCfg(mContext).tipoItemListaNotificaciones == 2) {
                // Inserts an alpha byte after the hash, so "#1A2B3C" becomes "#701A2B3C": the main
                // color at 0x70 (112 of 255) opacity. This works only when mainColorHEX is in
                // six-digit form.
                mLayoutRootNode.setBackgroundColor(Color.parseColor(colorFinal.replace("#", "#70")));
                viewHolder.description = (TextView) rowView.findViewById(R.id.description);
            } else if (Util.getCfg(mContext).tipoItemListaNotificaciones == 3) {
                // Type 3 keeps the layout's own background and has no description
            } else if (Util.getCfg(mContext).tipoItemListaNotificaciones == 4) {
                mLayoutRootNode.setBackgroundColor(Color.parseColor(colorFinal.replace("#", "#70")));
                viewHolder.description = (TextView) rowView.findViewById(R.id.description);
            }

            viewHolder.title = (TextView) rowView.findViewById(R.id.title);
            viewHolder.coverImage = (ImageView) rowView.findViewById(R.id.imgCoverNotification);
            viewHolder.imageAux = (ImageView) rowView.findViewById(R.id.imgAux);
            viewHolder.nueva = (TextView) rowView.findViewById(R.id.imageNueva);
            viewHolder.nueva.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
            viewHolder.nueva.setTypeface(Util.getCategoriasFont(mContext));
            viewHolder.startDate = (TextView) rowView.findViewById(R.id.textDate);

            viewHolder.checkbox = (CheckBox) rowView.findViewById(R.id.chkDeleteItem);
            // The listener reads its Notification from the checkbox tag instead of capturing one,
            // because the row gets recycled. Each reuse retags the checkbox with the current item,
            // so a toggle always marks the notification shown at that moment.
            viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Notification element = (Notification) viewHolder.checkbox.getTag();
                    if (element != null) {
                        element.setSelected(isChecked);
                    }
                }
            });
            viewHolder.checkbox.setTag(notification);


            rowView.setTag(viewHolder);

            // Interface type 3 uses the light font and types 1, 2 and 4 use the regular one. Any
            // other value keeps the fonts from the inflated layout.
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


        } else {

            ((NotificationHolder) rowView.getTag()).checkbox.setTag(notification);
        }

        NotificationHolder holder = (NotificationHolder) rowView.getTag();

        // If there is a cover and the list is still, the image is loaded by URL. While scrolling,
        // it is loaded by position only if already cached, and is otherwise made INVISIBLE so the
        // row keeps its space. Rows with no cover get the shared default bitmap.
        if (notification.getCoverImage() != null) {
            // While scrolling, only images already in the cache are shown

            if (!isScrolling) {
                holder.coverImage.setVisibility(View.VISIBLE);
                mImageWorker.loadImage(notification.getCoverImage(), holder.coverImage);
            } else if (mImageWorker.imageInCache(position)) {
                holder.coverImage.setVisibility(View.VISIBLE);
                mImageWorker.loadImage(position, holder.coverImage);
            } else {
                holder.coverImage.setVisibility(View.INVISIBLE);
            }

        } else {
            // set default cover image
            holder.coverImage.setVisibility(View.VISIBLE);
            holder.coverImage.setImageBitmap(getDefaultCoverBitmap());
        }
        holder.title.setText(notification.getTitle());

        // This runs before the type 1 block below, which overrides these colors with a black title
        // and a light grey description. Reordering the two blocks would change how type 1 rows
        // look.
        if (Util.getCfg(mContext).tipoItemListaNotificaciones != 3) {
            holder.title.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
            holder.description.setText(notification.getDescription());
            holder.description.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
        }


        if (Util.getCfg(mContext).tipoItemListaNotificaciones == 1) {
            holder.title.setTextColor(Color.parseColor("#000000"));
            holder.description.setText(notification.getDescription());
            holder.description.setTextColor(Color.parseColor("#CCCCCC"));
        }


        // The badge uses GONE rather than INVISIBLE, so rows that are not new take no space for
        // it.
        if (notification.isNew()) {
            holder.nueva.setVisibility(View.VISIBLE);
        } else {
            holder.nueva.setVisibility(View.GONE);
        }


        long startDate = notification.getStartDate();

        // The stored start date is shown as relative text built by TransformDate rather than as an
        // absolute date.
        holder.startDate.setText(TransformDate.getDateDifference(startDate));

        // setChecked fires the checkbox listener. Because the tag already points at this
        // notification, it only writes back the same selected value.
        if (editModeActivated) {
            holder.imageAux.setVisibility(View.GONE);
            holder.checkbox.setVisibility(View.VISIBLE);

            holder.checkbox.setChecked(notification.isSelected());
        } else {
            holder.imageAux.setVisibility(View.VISIBLE);
            holder.checkbox.setVisibility(View.GONE);

            // Outside edit mode, new and older rows both get an icon, chosen by the two lazy
            // getters below.
            if (notification.isNew()) {
                holder.imageAux.setImageBitmap(getIconNewBitmap());
            } else {
                holder.imageAux.setImageBitmap(getIconOverlappingFramesBitmap());
            }
        }


        return rowView;
    }

    /**
     * Decodes once, using not_right_black for item type 3 and arrow for every other type. The
     * bitmap is then kept even if the configuration changes later.
     */
    private Bitmap getIconNewBitmap() {
        if (mIconNewBitmap == null) {

            if (Util.getCfg(mContext).tipoItemListaNotificaciones == 3) {
                mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_right_black);
            } else {
                mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
            }
        }
        return mIconNewBitmap;
    }

    /**
     * Picks the same two resources by the same rule as getIconNewBitmap, but caches its result in
     * a separate field.
     */
    private Bitmap getIconOverlappingFramesBitmap() {
        if (mIconFramesBitmap == null) {
            if (Util.getCfg(mContext).tipoItemListaNotificaciones == 3) {
                mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_right_black);
            } else {
                mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
            }

        }
        return mIconFramesBitmap;
    }

    /**
     * Returns the default cover bitmap that can be set in any ImageView, in case an error when loading
     * the original cover occurs or it must be displayed before the original is loaded.
     */
    private Bitmap getDefaultCoverBitmap() {
        // Decoded from logo_advertiser on first use and shared by all rows that have no cover.
        if (mDefaultCoverBitmap == null) {
            mDefaultCoverBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_advertiser);
        }
        return mDefaultCoverBitmap;
    }

    /**
     * Fills two TextViews with image and video counts for one notification. A cached "3:1" is
     * split at the colon into "3" and "1". A cleared soft reference has its key removed, and the
     * counts are then queried again.
     */
    private void LoadThumnailsText(final int idNotification, final TextView images, final TextView videos) {
        // We check whether it is not in cache.
        SoftReference<String> thumbTextReference = thumbTextCache.get(String.valueOf(idNotification));
        if (thumbTextReference != null) {
            final String thumbText = thumbTextReference.get();
            if (thumbText != null) {
                images.setText(thumbText.substring(0, thumbText.indexOf(':')));
                videos.setText(thumbText.substring(thumbText.indexOf(':') + 1));

                return;
            } else {
                thumbTextCache.remove(String.valueOf(idNotification));
            }
        }


        // The content provider queries run on a named worker thread, so the calling thread is not
        // blocked while rows are counted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String aux = "";

                Cursor cursor = mContext.getContentResolver().query(NotificationsContract.Images.CONTENT_URI,
                        new String[]{BaseColumns._ID},
                        "id_notification = ?",
                        new String[]{String.valueOf(idNotification)},
                        null);
                // A null cursor counts as zero, so the text always has the "n:m" form that the
                // split at the colon expects.
                if (cursor != null) {
                    aux += String.valueOf(cursor.getCount());
                    cursor.close();
                } else {
                    aux += "0";

                }

                cursor = mContext.getContentResolver().query(NotificationsContract.Videos.CONTENT_URI,
                        new String[]{BaseColumns._ID},
                        "id_notification = ?",
                        new String[]{String.valueOf(idNotification)},
                        null);
                if (cursor != null) {
                    aux += ":".concat(String.valueOf(cursor.getCount()));
                    cursor.close();
                } else {
                    aux += ":0";
                }

                // The cache is filled before posting, so later calls for the same id skip the
                // queries even before the views update.
                thumbTextCache.put(String.valueOf(idNotification), new SoftReference<String>(aux));
                final String localAux = aux;
                // mHandler was created in a field initializer on the thread that built the
                // adapter. The posted TextView updates and notifyDataSetChanged therefore run on
                // that thread, not the worker.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        images.setText(localAux.substring(0, localAux.indexOf(':')));
                        videos.setText(localAux.substring(localAux.indexOf(':') + 1));

                        notifyDataSetChanged();
                    }
                });

            }
        }, "LoadTextsForThumbsThread").start();
    }

    /**
     * Adapter to get the urls for the images that will be loaded on the background thread on the worker.
     */
    private final ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
        @Override
        public Object getItem(int num) {
            // Position num refers to the same list that backs the adapter, so fetcher positions
            // and row positions line up; the cover image is turned into a thumbnail URI.
            return Utils.getUriForImageThumb(mNotifications.get(num).getCoverImage());
        }

        @Override
        public int getSize() {
            // Reports the backing list's current size, so the fetcher sees additions and removals
            // made through that list.
            return mNotifications.size();
        }
    };

    /**
     * Holder object
     */
    class NotificationHolder {
        /**
         * Views are looked up once per inflated row and reused across recycling. description stays
         * null for item type 3.
         */
        CheckBox checkbox;
        TextView title;
        TextView description;
        ImageView coverImage;
        ImageView imageAux;

        TextView nueva;
        TextView startDate;

        LinearLayout layoutContainer;
    }


    /**
     * Clears every notification's selected flag so edit mode starts with nothing checked. It does
     * not call notifyDataSetChanged, so visible rows change only when the caller refreshes the
     * list.
     */
    public void activateEditMode() {
        editModeActivated = true;


        for (Notification notification : mNotifications) {
            notification.setSelected(false);
        }
    }

    /**
     * Leaves the selected flags as they are, so selections made in edit mode remain on the
     * Notification objects after leaving it.
     */
    public void deactivateEditMode() {
        editModeActivated = false;
    }

}
