/*
 * Plain holder for one map point: id, coordinates, title, description, group, color and contact
 * data (email, phone, web). Every value is a string, so latitude and longitude must be parsed, for
 * example with Double.parseDouble, before building a map coordinate. A malformed value then throws
 * NumberFormatException.
 */
package net.welnetix.core.v2.model;

/**
 * Posicion del mapa. Latitud y longitud son numeros en texto.
 */
public class Posicion {
    private String mId;
    private String mLatitude;
    private String mLongitud;
    private String mTitle;
    private String mDescription;
    /**
     * The group is stored as given and the color is a separate field, so a position's color is not
     * taken from its group here.
     */
    private String mGroup;
    private String mColor;
    private String mEmail;
    private String mPhone;
    private String mWeb;

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getmLatitude() {
        return mLatitude;
    }

    public void setmLatitude(String mLatitude) {
        this.mLatitude = mLatitude;
    }

    public String getmLongitud() {
        return mLongitud;
    }

    public void setmLongitud(String mLongitud) {
        this.mLongitud = mLongitud;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getmDescription() {
        return mDescription;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public void setmGroup(String mGroup) {
        this.mGroup = mGroup;
    }

    public String getmColor() {
        return mColor;
    }

    public void setmColor(String mColor) {
        this.mColor = mColor;
    }

    public String getmEmail() {
        return mEmail;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getmPhone() {
        return mPhone;
    }

    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getmWeb() {
        return mWeb;
    }

    public void setmWeb(String mWeb) {
        this.mWeb = mWeb;
    }
}
