/*
 * Holds one notification's data and carries it between Android components through a Parcel.
 * writeToParcel and readFromParcel handle the fields in one fixed order, and the two lists must
 * stay in step. CREATOR creates a Notification and has it read itself, so a parcelled
 * NotificationBase always comes back as a Notification. The three dates are plain longs, and isNew
 * crosses the Parcel as an int.
 */
package net.welnetix.core.v1.commons.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Datos de una notificacion. Gson la rellena desde el JSON de sincronizacion, por lo que los
 * nombres de los campos son las claves del JSON ("id" llega renombrado a "_id"). Las fechas
 * llegan en segundos y quien sincroniza las pasa a milisegundos.
 */
public class NotificationBase implements Parcelable
{
	/**
	 * MILISECONDS is the only constant; it is what getEndDate takes.
	 */
	public enum DATE_FORMAT { MILISECONDS }
	
	private String _id;
	private int versionCode;
	private int category;
	private long creationDate;
	private long startDate;
	private long endDate;
	private String title;
	private String description;
	private String coverImage;
	private boolean isNew;
	private String dateCalendar;
	private List<String> images;
	private List<String> videos;
	private List<NotificationLocation> locations;
	
	public NotificationBase(){ }
	
	public String get_id() {
		return _id;
	}
	public void set_id(String _id) {
		this._id = _id;
	}
	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	public long getCreationDate() {
		return creationDate;
	}
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
	public long getStartDate() {
		return startDate;
	}
	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}
	
	/**
	 * MILISECONDS devuelve un Long con el valor guardado.
	 */
	public Object getEndDate(DATE_FORMAT format) {
		// Returns endDate boxed as a Long for every format value, so a caller casts the Object
		// back to Long.
		return Long.valueOf(endDate);
	}
	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCoverImage() {
		return coverImage;
	}
	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
	}
	public boolean isNew() {
		return isNew;
	}
	/**
	 * This is the setter even though it shares the getter's name; the boolean parameter tells the
	 * two overloads apart.
	 */
	public void isNew(boolean isNew) {
		this.isNew = isNew;
	}
	public String getDateCalendar() {
		return dateCalendar;
	}
	public void setDateCalendar(String dateCalendar) {
		this.dateCalendar = dateCalendar;
	}
	/**
	 * Returns the field itself rather than a copy, so changing the list changes this notification.
	 */
	public List<String> getURIImages() {
		return images;
	}
	public List<String> getVideos() {
		return videos;
	}
	public List<NotificationLocation> getLocations() {
		return locations;
	}
	
	@Override
	public int describeContents() {
		// 0: no file descriptors are written into the Parcel.
		return 0;
	}
	
	/**
	 * Must read in exactly the same order as writeToParcel writes.
	 */
	protected void readFromParcel(Parcel in)
	{
		this._id = in.readString();
		this.versionCode = in.readInt();
		this.category = in.readInt();
		this.creationDate = in.readLong();
		this.startDate = in.readLong();
		this.endDate = in.readLong();
		this.title = in.readString();
		this.description = in.readString();
		this.coverImage = in.readString();
		// isNew is written as 1 or 0, and any nonzero int reads back as true.
		this.isNew = in.readInt() != 0;
		this.dateCalendar = in.readString();
		// A null list written by writeStringList reads back as null here, so a notification
		// without images or videos keeps null rather than an empty list.
		this.images = in.createStringArrayList();
		this.videos = in.createStringArrayList();
		// Each location is rebuilt by NotificationLocation.CREATOR from what writeTypedList wrote
		// for it.
		this.locations = in.createTypedArrayList(NotificationLocation.CREATOR);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order defines the Parcel layout. A new field must go at the same place here and in
		// readFromParcel, or every value read after it shifts.
		dest.writeString(this._id);
		dest.writeInt(this.versionCode);
		dest.writeInt(this.category);
		dest.writeLong(this.creationDate);
		dest.writeLong(this.startDate);
		dest.writeLong(this.endDate);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeString(this.coverImage);
		dest.writeInt(this.isNew ? 1 : 0);
		dest.writeString(this.dateCalendar);
		dest.writeStringList(this.images);
		dest.writeStringList(this.videos);
		dest.writeTypedList(this.locations);
	}
	
	/**
	 * Lo que viaja en los Intents es una Notification (subclase sin CREATOR propio), por eso se
	 * reconstruye como Notification.
	 */
	public static final Creator<NotificationBase> CREATOR = new Creator<NotificationBase>()
	{
		@Override
		public NotificationBase createFromParcel(Parcel source)
		{
			Notification notification = new Notification();
			notification.readFromParcel(source);
			return notification;
		}
		
		@Override
		public NotificationBase[] newArray(int size)
		{
			// The array's runtime type is Notification[], so storing a plain NotificationBase in
			// it throws ArrayStoreException.
			return new Notification[size];
		}
	};
}
