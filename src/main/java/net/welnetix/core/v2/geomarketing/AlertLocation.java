/*
 * Holds a latitude and longitude pair as strings and lets it travel between Android components as
 * a Parcelable. The parcel constructor used by CREATOR reads the two strings in the same order
 * writeToParcel writes them, so both sides must change together.
 */
package net.welnetix.core.v2.geomarketing;

import android.os.Parcel;
import android.os.Parcelable;

public class AlertLocation implements Parcelable {

    private String lat;
    private String lon;

    public AlertLocation() {
    }

    private AlertLocation(final Parcel in) {
        readFromParcel(in);
    }

    /**
     * Constructor el cual fijara las coordenadas unicamente
     *
     * @param lat
     * @param lon
     */
    public AlertLocation(final String country, final String city, final String address, final String lat, final String lon, final String alias) {

        this.lat = lat;
        this.lon = lon;
    }

    public String getLatitude() {
        return lat;
    }

    public void setLatitude(final String latitude) {
        this.lat = latitude;
    }

    public String getLongitude() {
        return lon;
    }

    public void setLongitude(final String longitude) {
        this.lon = longitude;
    }

    /**
     * Joins both values with a comma, for example "40.4,-3.7"; a missing value prints as "null".
     */
    public String getStringLatLon() {
        return (lat) + "," + (lon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads lat before lon to match writeToParcel.
     */
    private void readFromParcel(final Parcel in) {

        lat = in.readString();
        lon = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flag) {
        dest.writeString(lat);
        dest.writeString(lon);
    }

    public static final Parcelable.Creator<AlertLocation> CREATOR = new Parcelable.Creator<AlertLocation>() {
        public AlertLocation createFromParcel(final Parcel source) {
            return new AlertLocation(source);
        }

        public AlertLocation[] newArray(final int size) {
            return new AlertLocation[size];
        }
    };

    @Override
    public String toString() {
        return "LocationInfo [lat=" + lat + ", lon=" + lon + "]";
    }
}
