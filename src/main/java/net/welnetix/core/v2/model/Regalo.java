/*
 * Plain holder for a reward: id, name, stock, points cost, description, advertiser id and image.
 * Every value is kept as received text, so stock and points must be parsed before any arithmetic
 * or comparison. As strings, "90" sorts after "100", so a plain text comparison would wrongly
 * treat 90 points as covering a cost of 100.
 */
package net.welnetix.core.v2.model;

/**
 * Producto que se canjea por puntos. Stock y puntos son numeros en texto; una imagen null es "sin imagen".
 */
public class Regalo {
    private String mId;
    private String mName;
    private String mStock;
    private String mPoints;
    private String mDescription;
    private String mIdAdvertiser;
    private String mImage;

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmStock() {
        return mStock;
    }

    public void setmStock(String mStock) {
        this.mStock = mStock;
    }

    public String getmPoints() {
        return mPoints;
    }

    public void setmPoints(String mPoints) {
        this.mPoints = mPoints;
    }

    public String getmDescription() {
        return mDescription;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public void setmIdAdvertiser(String mIdAdvertiser) {
        this.mIdAdvertiser = mIdAdvertiser;
    }

    public String getmImage() {
        return mImage;
    }

    public void setmImage(String mImage) {
        this.mImage = mImage;
    }
}
