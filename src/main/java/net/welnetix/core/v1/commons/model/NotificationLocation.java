/*
 * Holds one notification location as six strings (country, city, address, alias, latitude and
 * longitude) and carries it across Android Parcels. writeToParcel writes the strings in a fixed
 * order, and CREATOR rebuilds an instance through the private constructor, which reads them back
 * in that same order.
 */
package net.welnetix.core.v1.commons.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationLocation implements Parcelable
{
	private String country;
	private String city;
	private String address;
	private String alias;
	private String lat;
	private String lon;
	
	public NotificationLocation(){ }
	
	private NotificationLocation(Parcel in)
	{
		this.readFromParcel(in);
    }
	
	public NotificationLocation(String country, String city, String address, String lat, String lon, String alias)
	{
		this.country = country;
		this.city = city;
		this.address = address;
		this.lat = lat;
		this.lon = lon;
		this.alias = alias;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getLatitude() {
		return lat;
	}
	public void setLatitude(String latitude) {
		this.lat = latitude;
	}
	public String getLongitude() {
		return lon;
	}
	public void setLongitude(String longitude) {
		this.lon = longitude;
	}
	
	/**
	 * Joins the coordinates with a comma, so lat 10.5 and lon -3.2 give "10.5,-3.2"; a null value
	 * shows up as the text null.
	 */
	public String getStringLatLon() {
		return String.valueOf(lat) + "," + String.valueOf(lon);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * A Parcel is read by position, so this order must match writeToParcel exactly. The public
	 * constructor takes lat and lon before alias, which differs from this order.
	 */
	private void readFromParcel(Parcel in)
    {
        this.country = in.readString();
        this.city = in.readString();
        this.address = in.readString();
        this.alias = in.readString();
        this.lat = in.readString();
        this.lon = in.readString();
    }

	@Override
	public void writeToParcel(Parcel dest, int flag) {

		dest.writeString(this.country);
		dest.writeString(this.city);
		dest.writeString(this.address);
		dest.writeString(this.alias);
		dest.writeString(this.lat);
		dest.writeString(this.lon);
	}

	/**
	 * Parcelable needs this to unmarshal instances; newArray only allocates an empty array of the
	 * given size.
	 */
	public static final Creator<NotificationLocation> CREATOR = new Creator<NotificationLocation>()
	{
		@Override
        public NotificationLocation createFromParcel(Parcel source)
        {
            return new NotificationLocation(source);
        }
 
        @Override
        public NotificationLocation[] newArray(int size)
        {
            return new NotificationLocation[size];
        }
    };

	@Override
	public String toString() {
		return "LocationInfo [country=" + country + ", city=" + city
				+ ", address=" + address + ", alias=" + alias + ", lat="
				+ lat + ", lon=" + lon + "]";
	}
     
}
