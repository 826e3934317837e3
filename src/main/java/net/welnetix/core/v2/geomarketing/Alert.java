/*
 * Stores an alert and its related image URLs, video URLs and map locations as rows in a content
 * provider, and reads back whether it already exists. The instance must be given a Context through
 * setContext before any of its persistence methods run, since every one of them reaches the
 * ContentResolver through that field. save inserts the main alert row first and then one child row
 * per image, video and location, each pointing back to the alert through id_alert. update rewrites
 * the main row, deletes every child row for the alert and inserts them again from the current
 * lists.
 */
package net.welnetix.core.v2.geomarketing;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import net.welnetix.core.v1.commons.components.provider.AlertContract;
import net.welnetix.core.v1.commons.model.IActiveRecord;
import net.welnetix.core.v1.commons.util.Debug;

public class Alert extends AlertBase implements IActiveRecord {

    /**
     * Source of the ContentResolver for every read and write; delete, update, markAsRead and
     * alreadyExist throw IllegalStateException while it is null.
     */
    private Context mContext;
    private boolean mSelected;
    /**
     * Free value carried with the instance; no method here writes it to the provider.
     */
    private String mTag;

    public void setContext(Context context) {
        this.mContext = context;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }

    /**
     * Returns the id parsed from the inserted alert URI and writes the child rows only when that
     * id is not -1.
     */
    @Override
    public long save() {

        ContentResolver contentResolver = mContext.getContentResolver();


        //Basico
        ContentValues basicNotificationInfo = new ContentValues();
        // The row is stored under the alert's own id from get_id(), and is_new starts at 1 so a
        // saved alert counts as unread until markAsRead sets it to 0.
        basicNotificationInfo.put("_id", get_id());
        basicNotificationInfo.put("version", getVersionCode());
        basicNotificationInfo.put("title", getTitle());
        basicNotificationInfo.put("description", getDescription());
        basicNotificationInfo.put("range", getRange());
        basicNotificationInfo.put("is_new", 1);


        Uri notificationUri = contentResolver.insert(AlertContract.Alerts.CONTENT_URI, basicNotificationInfo);
        // The new id is the last path segment of the URI the provider returns, so a URI ending in
        // /42 gives 42.
        long newNotificationID = Long.parseLong(notificationUri.getLastPathSegment());
        Debug.Log("Registro insertado en la tabla tbl_notifications con id " + newNotificationID);

        // Child rows use get_id() as id_alert, not the parsed newNotificationID.
        if (newNotificationID != -1) {
            //imagenes
            saveImages(contentResolver);

            //videos
            saveVideos(contentResolver);

            // localizaciones
            saveLocations(contentResolver);

        }

        return newNotificationID;
    }

    /**
     * A null or empty list writes nothing; otherwise each URL becomes one Images row linked by
     * id_alert, in list order.
     */
    private void saveImages(ContentResolver contentResolver) {
        List<String> imagesUri = getURIImages();
        if (imagesUri == null || imagesUri.size() <= 0) {
            return;
        }

        for (int i = 0; i < imagesUri.size(); i++) {
            String imgUri = imagesUri.get(i);
            ContentValues imageNotificationInfo = new ContentValues();
            imageNotificationInfo.put("id_alert", get_id());
            imageNotificationInfo.put("image_url", imgUri);
            Uri recordUri = contentResolver.insert(AlertContract.Images.CONTENT_URI, imageNotificationInfo);
            Debug.Log("Registro insertado en la tabla tbl_images con id " + recordUri.getLastPathSegment() + ": " + imgUri);
        }
    }

    /**
     * Only null is skipped here; an empty list simply runs the loop zero times.
     */
    private void saveVideos(ContentResolver contentResolver) {
        List<String> videos = getVideos();
        if (videos == null) {
            return;
        }

        for (String urlVideo : videos) {
            ContentValues videoNotificationInfo = new ContentValues();
            videoNotificationInfo.put("id_alert", get_id());
            videoNotificationInfo.put("url_video", urlVideo);
            Uri videoUri = contentResolver.insert(AlertContract.Videos.CONTENT_URI, videoNotificationInfo);
            Debug.Log("Registro insertado en la tabla tbl_videos con id " + videoUri.getLastPathSegment());
        }
    }

    /**
     * Latitude and longitude are stored as the strings held by each AlertLocation, one Locations
     * row per entry.
     */
    private void saveLocations(ContentResolver contentResolver) {
        List<AlertLocation> locations = getLocations();
        if (locations == null) {
            return;
        }

        for (AlertLocation location : locations) {
            ContentValues locationInfo = new ContentValues();
            locationInfo.put("id_alert", get_id());
            locationInfo.put("latitude", location.getLatitude());
            locationInfo.put("longitude", location.getLongitude());
            Uri locationUri = contentResolver.insert(AlertContract.Locations.CONTENT_URI, locationInfo);
            Debug.Log("Registro insertado en la tabla tbl_locations con id " + locationUri.getLastPathSegment());
        }

    }

    /**
     * Deletes the Alerts row addressed by the numeric id and returns true when at least one row
     * was affected; a non-numeric id makes Long.parseLong throw NumberFormatException.
     */
    @Override
    public boolean delete() {

        if (mContext == null) {
            throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Notification a traves del metodo setContext(Context)");
        }

        Uri deleteUri = ContentUris.withAppendedId(AlertContract.Alerts.CONTENT_URI, Long.parseLong(this.get_id()));

        int rowsAffected = mContext.getContentResolver().delete(deleteUri, null, null);

        return rowsAffected > 0;
    }

    /**
     * Clears only the is_new flag of this alert's row, leaving every other column as stored.
     */
    public boolean markAsRead() {

        if (mContext == null) {
            throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Notification a traves del metodo setContext(Context)");
        }

        Uri updateUri = ContentUris.withAppendedId(AlertContract.Alerts.CONTENT_URI, Long.parseLong(this.get_id()));

        ContentValues updateValue = new ContentValues();
        updateValue.put("is_new", 0);

        int update = mContext.getContentResolver().update(updateUri, updateValue, null, null);

        return update > 0;
    }

    /**
     * The result reflects only the main row update; the child rows are deleted and rewritten even
     * when that update affected no rows.
     */
    @Override
    public boolean update() {
        if (mContext == null) {
            throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Notification a traves del metodo setContext(Context)");
        }

        ContentResolver contentResolver = mContext.getContentResolver();

        Uri updateUri = ContentUris.withAppendedId(AlertContract.Alerts.CONTENT_URI, Long.parseLong(this.get_id()));

        ContentValues updateValue = new ContentValues();
        updateValue.put("version", getVersionCode());
        updateValue.put("title", getTitle());
        updateValue.put("description", getDescription());
        updateValue.put("range", getRange());
        // isNew() is stored as 1 or 0, the same encoding save and markAsRead use.
        updateValue.put("is_new", isNew() ? 1 : 0);
        int update = contentResolver.update(updateUri, updateValue, null, null);

        //volver a guardar las imagenes.
        Uri deleteUri = AlertContract.Images.CONTENT_URI;
        // All child rows for this id are removed before the lists are saved again, so the stored
        // children match the current lists exactly instead of piling up duplicates on each update.
        contentResolver.delete(deleteUri, "id_alert = ?", new String[]{get_id()});

        //videos
        deleteUri = AlertContract.Videos.CONTENT_URI;
        contentResolver.delete(deleteUri, "id_alert = ?", new String[]{get_id()});

        //localizaciones
        deleteUri = AlertContract.Locations.CONTENT_URI;
        contentResolver.delete(deleteUri, "id_alert = ?", new String[]{get_id()});

        saveImages(mContext.getContentResolver());

        // lo mismo para los videos
        saveVideos(mContext.getContentResolver());

        // lo mismo para las localizaciones, si las tuviese
        saveLocations(mContext.getContentResolver());

        Debug.Log("Registro actualizado: " + (update > 0));
        return update > 0;
    }

    /**
     * Queries the single-row URI for this id, projecting only _id, and treats any returned row as
     * proof of existence.
     */
    public boolean alreadyExist() {

        if (mContext == null) {
            throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Notification a traves del metodo setContext(Context)");
        }
        String[] projection = {"_id"};

        Uri updateUri = ContentUris.withAppendedId(AlertContract.Alerts.CONTENT_URI, Long.parseLong(this.get_id()));
        Cursor mCursor = mContext.getContentResolver().query(updateUri, projection, null, null, null);

        boolean exist = false;
        // A null cursor counts as not found, and the cursor is closed whether or not a row came
        // back.
        if (mCursor != null && mCursor.getCount() > 0) {
            exist = true;
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return exist;
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    @Override
    public Object read() {
        throw new UnsupportedOperationException("Metodo no implementado");
    }

    /**
     * Uses the title lower-cased with the default locale.
     */
    @Override
    public String toString() {
        return this.getTitle().toLowerCase();
    }

}
