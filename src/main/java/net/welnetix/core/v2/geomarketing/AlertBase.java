/*
 * Holds one geomarketing alert and flattens it into an Android Parcel so it can move between
 * components. writeToParcel writes the nine fields in declaration order, with the boolean as an
 * int and the lists as string or typed lists. readFromParcel reads them back in exactly that
 * order. CREATOR always builds an Alert and fills it through readFromParcel. The range stays as
 * text, so any distance check must parse it first.
 */
package net.welnetix.core.v2.geomarketing;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Datos de una alerta de geomarketing: se notifica al acercarse a menos de "range" metros de su
 * primera localizacion.
 */
public class AlertBase implements Parcelable {

    private String _id;
    private int versionCode;
    private String title;
    private String description;
    private String range;
    private boolean isNew;
    private List<String> images;
    private List<String> videos;
    private List<AlertLocation> locations;

    public AlertBase() {
    }

    public String get_id() {
        return _id;
    }

    public void set_id(final String _id) {
        this._id = _id;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(final int versionCode) {
        this.versionCode = versionCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Metros, como texto.
     */
    public String getRange() {
        return range;
    }

    public void setRange(final String range) {
        this.range = range;
    }

    public boolean isNew() {
        return isNew;
    }

    public void isNew(final boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show up here and in the
     * next writeToParcel.
     */
    public List<String> getURIImages() {
        return images;
    }

    public void setImages(final List<String> images) {
        this.images = images;
    }

    public List<String> getVideos() {
        return videos;
    }

    public List<AlertLocation> getLocations() {
        return locations;
    }

    public void setLocations(final List<AlertLocation> locations) {
        this.locations = locations;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them.
     */
    protected void readFromParcel(final Parcel in) {
        _id = in.readString();
        versionCode = in.readInt();
        title = in.readString();
        description = in.readString();
        range = in.readString();
        // The boolean travels as an int: writeToParcel writes 1 for true and 0 for false, and here
        // any nonzero value reads as true.
        isNew = in.readInt() != 0;
        images = in.createStringArrayList();
        videos = in.createStringArrayList();
        // Locations are rebuilt with AlertLocation.CREATOR, so AlertLocation must read the same
        // format its own writeToParcel produces through writeTypedList.
        locations = in.createTypedArrayList(AlertLocation.CREATOR);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flag) {
        // This order is the wire format. A new field must be appended here and at the same
        // position in readFromParcel, or every later field is read from the wrong offset.
        dest.writeString(_id);
        dest.writeInt(versionCode);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(range);
        dest.writeInt(isNew ? 1 : 0);
        dest.writeStringList(images);
        dest.writeStringList(videos);
        dest.writeTypedList(locations);
    }

    /**
     * Lo que viaja en los Intents es un Alert (subclase sin CREATOR propio), por eso se
     * reconstruye como Alert.
     */
    public static final Parcelable.Creator<AlertBase> CREATOR = new Parcelable.Creator<AlertBase>() {
        public AlertBase createFromParcel(final Parcel source) {
            // The new Alert starts with default values, and readFromParcel then overwrites all
            // nine fields from the parcel.
            Alert alert = new Alert();
            alert.readFromParcel(source);
            return alert;
        }

        public AlertBase[] newArray(final int size) {
            // The array's runtime type is Alert[], so storing a plain AlertBase in it throws
            // ArrayStoreException.
            return new Alert[size];
        }
    };
}
