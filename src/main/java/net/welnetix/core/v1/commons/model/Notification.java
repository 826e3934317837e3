/*
 * Stores a notification and its image, video and location rows through the notifications content
 * provider, acting as an active record over the fields it inherits. save inserts the main row and
 * then the child rows, update rewrites the main row and replaces every child row, and delete,
 * markAsRead and alreadyExist address the row whose URI ends in get_id(). Every provider call uses
 * the Context given to setContext, which must be called first. compareTo orders instances from
 * newest to oldest creation date.
 */
package net.welnetix.core.v1.commons.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.util.Debug;

public class Notification extends NotificationBase implements IActiveRecord, Comparable<Notification>
{
	/**
	 * Source of the ContentResolver for all provider work; it stays null until setContext, and
	 * delete, markAsRead, update and alreadyExist throw IllegalStateException while it is null.
	 */
	private Context	mContext;
	
	/**
	 * The selection flag and tag live in memory only; neither save nor update writes them to the
	 * provider.
	 */
	private boolean mSelected;
	private String mTag;
	
	public void setContext(Context context)
	{
		mContext = context;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		this.mSelected = selected;
	}
	
	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		this.mTag = tag;
	}

	/**
	 * Inserts a new row with is_new set to 1 and created_at set to the current time, then the
	 * child rows. mContext is used at once with no null check, so setContext must come first. The
	 * id is parsed from the last path segment of the returned URI, so a URI ending in /42 gives
	 * 42.
	 */
	@Override
	public long save() 
	{
		long 				idNotification;
		Uri					insertUri;
		ContentValues 		newNotificationValues;
		ContentResolver  	cr = mContext.getContentResolver();
		
		newNotificationValues = new ContentValues();
		newNotificationValues.put("_id", get_id());
		newNotificationValues.put("version", getVersionCode());
		newNotificationValues.put("id_category", getCategory());
		newNotificationValues.put("created_at", System.currentTimeMillis());
		newNotificationValues.put("start_date", getStartDate());
		newNotificationValues.put("end_date", (long)getEndDate(DATE_FORMAT.MILISECONDS));
		newNotificationValues.put("title", getTitle());
		newNotificationValues.put("description", getDescription());
		newNotificationValues.put("is_new", 1);
		newNotificationValues.put("dateCalendar", getDateCalendar());
		
		insertUri = cr.insert(NotificationsContract.Notifications.CONTENT_URI, newNotificationValues);
		idNotification = Long.parseLong(insertUri.getLastPathSegment());
        Debug.Log("Registro insertado en la tabla tbl_notifications con id "+ idNotification);
		
        // Child rows are written only when the insert gave an id other than -1, and they are keyed
        // by get_id(), not by the returned id.
        if (idNotification != -1)
        {
        	saveImages(cr);
    		saveVideos(cr);
    		saveLocations(cr);
		}
        
        return idNotification;
	}
	
	/**
	 * Inserts one image row per URI, then points the notification's cover_image at the last one,
	 * so for [a, b, c] the cover becomes c. A null or empty list writes nothing and leaves the
	 * cover unchanged.
	 */
	private void saveImages(ContentResolver cr)
	{
		String imgUri;
		String coverImage = null;
		ContentValues newImageValues;
		Uri insertUri;
		
		List<String> uriImagesList = getURIImages();
		if (uriImagesList != null && uriImagesList.size() > 0)
		{
			for(int i = 0; i < uriImagesList.size(); i++)
			{
				imgUri = uriImagesList.get(i);
				
				//Obtengo la ultima imagen para actualizar la portada de la notificacion
				if (i == (uriImagesList.size() - 1)) 
					coverImage = imgUri;

				newImageValues = new ContentValues();
				newImageValues.put("id_notification", this.get_id());
				newImageValues.put("image_url", imgUri);
				
				insertUri = cr.insert(NotificationsContract.Images.CONTENT_URI, newImageValues);
				Debug.Log("Registro insertado en la tabla tbl_images con id "+ insertUri.getLastPathSegment() + ": " + imgUri);
			}
			
			if (coverImage != null)
				updateCoverImage(coverImage);
		}
	}
	
	/**
	 * Inserts one video row per URL linked by get_id(); a null list is skipped.
	 */
	private void saveVideos(ContentResolver cr)
	{
		ContentValues newVideoValues;
		Uri insertUri;
		
		List<String> uriVideosList = getVideos();
		
		if (uriVideosList != null)
		{
			for (String uriVideo : uriVideosList)
			{
				newVideoValues = new ContentValues();
				newVideoValues.put("id_notification", this.get_id());
				newVideoValues.put("url_video", uriVideo);
				
				insertUri = cr.insert(NotificationsContract.Videos.CONTENT_URI, newVideoValues);
				Debug.Log("Registro insertado en la tabla tbl_videos con id "+ insertUri.getLastPathSegment());
			}
		}
	}
	
	/**
	 * Copies each location's fields into one row of the locations table linked by get_id();
	 * latitude and longitude go in as strings.
	 */
	private void saveLocations(ContentResolver cr)
	{
		ContentValues newLocationValues;
		Uri insertUri;
		
		List<NotificationLocation> locations = getLocations();
		
		if (locations != null)
		{
			for(NotificationLocation loc : locations)
			{
				newLocationValues = new ContentValues();
				newLocationValues.put("id_notification", 	this.get_id());
				newLocationValues.put("country", 		loc.getCountry());
				newLocationValues.put("city", 			loc.getCity());
				newLocationValues.put("address", 			loc.getAddress());
				newLocationValues.put("alias", 			loc.getAlias());
				newLocationValues.put("latitude", 		loc.getLatitude());
				newLocationValues.put("longitude", 		loc.getLongitude());
				
				insertUri = cr.insert(NotificationsContract.Locations.CONTENT_URI, newLocationValues);
				Debug.Log("Registro insertado en la tabla tbl_locations con id "+ insertUri.getLastPathSegment());
			}
		}
	}
	
	/**
	 * Changes only cover_image on the row whose id is get_id() parsed as a long, so get_id() must
	 * hold a numeric string.
	 */
	private void updateCoverImage(String uriCoverImage)
	{
		Uri    updateUri = null;
		ContentValues updateValue;
		
		updateUri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(this.get_id()));
		updateValue = new ContentValues();
		updateValue.put("cover_image", uriCoverImage);
		mContext.getContentResolver().update(updateUri, updateValue, null, null);
	}

	/**
	 * Removes the notification row addressed by its id and returns true only when the provider
	 * reports at least one deleted row.
	 */
	@Override
	public boolean delete() 
	{   
		if (mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Notification a traves del metodo setContext(Context)");
		
		int  		result;
		Uri    		deleteUri = null;
		
		deleteUri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(this.get_id()));
		result  = mContext.getContentResolver().delete(deleteUri, null, null);
	    
		return ( result > 0)?true:false;
	}
	
	/**
	 * Sets is_new to 0 on this notification's row; returns true when at least one row was updated.
	 */
	public boolean markAsRead()
	{		
		if (mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Notification a traves del metodo setContext(Context)");
		
		int     	iResult;
		Uri    		updateUri = null;
		ContentValues 		updateValue;
		
		updateUri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(this.get_id()));
		updateValue = new ContentValues();
		updateValue.put("is_new", 0);
		iResult = mContext.getContentResolver().update(updateUri, updateValue, null, null);
		
		return (iResult > 0)?true:false;
	}
	
	/**
	 * Overwrites the stored columns and resets created_at to now, then deletes every image, video
	 * and location row for this id and re-inserts them from the current lists. saveImages runs
	 * after the main update, so a non-empty image list replaces the cover_image just written from
	 * getCoverImage() with its last image. The result reflects only the main row update, not the
	 * child writes.
	 */
	@Override
	public boolean update()
	{
		boolean		result;
		int     	iResult;
		Uri    		updateUri = null;
		ContentValues 		updateValue;
		Uri     deleteUri;
		
		if (mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Notification a traves del metodo setContext(Context)");
		
		ContentResolver  	cr = mContext.getContentResolver();
		
		updateUri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(this.get_id()));
		updateValue = new ContentValues();
		updateValue.put("version", getVersionCode());
		updateValue.put("id_category", getCategory());
		updateValue.put("created_at", System.currentTimeMillis());
		updateValue.put("start_date", getStartDate());
		updateValue.put("end_date", (long)getEndDate(DATE_FORMAT.MILISECONDS));
		updateValue.put("title", getTitle());
		updateValue.put("description", getDescription());
		updateValue.put("cover_image", getCoverImage());
		updateValue.put("is_new", (isNew()) ? 1 : 0);
		updateValue.put("dateCalendar", getDateCalendar());
		
		iResult = mContext.getContentResolver().update(updateUri, updateValue, null, null);
		
		// Child rows are cleared before they are saved again, so repeated updates do not duplicate
		// them.
		deleteUri = NotificationsContract.Images.CONTENT_URI;
		cr.delete( deleteUri, "id_notification = ?", new String[]{this.get_id()});
		deleteUri = NotificationsContract.Videos.CONTENT_URI;
		cr.delete( deleteUri, "id_notification = ?", new String[]{this.get_id()});
		deleteUri = NotificationsContract.Locations.CONTENT_URI;
		cr.delete( deleteUri, "id_notification = ?", new String[]{this.get_id()});
		
		saveImages(mContext.getContentResolver());
		saveVideos(mContext.getContentResolver());
		saveLocations(mContext.getContentResolver());
		
		result = (iResult > 0)?true:false;
		
		Debug.Log("Registro actualizado: " + result);
		return result;
	}
	
	/**
	 * Queries only the _id column of the row addressed by get_id() and returns true when the
	 * cursor has any row; a non-null cursor is always closed before returning.
	 */
	public boolean alreadyExist()
	{
		boolean			result = false;
		Uri    			notificationUri = null;
		String[] 		projection = {"_id"};
		Cursor     		mCursor;

		if (mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Notification a traves del metodo setContext(Context)");
		
		notificationUri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(this.get_id()));
		mCursor     = mContext.getContentResolver().query(notificationUri, projection, null, null, null);

		if (mCursor != null && mCursor.getCount() > 0)
			result =true;
		
		if (mCursor != null )
			mCursor.close();

		return result;
	}

	@Override
	public Object read() {
		throw new UnsupportedOperationException("Metodo no implementado");
	}
	
	/**
	 * Returns the title in lower case, so getTitle() must not be null here.
	 */
	@Override
	public String toString() {
		return this.getTitle().toLowerCase();
	}
	
	/**
	 * Sorts by creation date, newest first. With this at 100 and noti at 200, the difference is
	 * 100 and the result is 1, which places this after noti. Returning only the sign avoids
	 * narrowing the long difference to an int.
	 */
	@Override
	public int compareTo(Notification noti) {
		
		long diff = noti.getCreationDate() - getCreationDate();
	    if (diff != 0) 
	        return (diff > 0) ? 1 : -1;
	    return 0;
	}
}
