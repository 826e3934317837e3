/*
 * Plain holder for a map group: id, title, description, a color name and the id of the advertiser
 * it belongs to. Fields start null, and the color is returned exactly as stored, with no parsing.
 */
package net.welnetix.core.v2.model;

/**
 * Grupo de posiciones del mapa; su color (nombre) pinta los marcadores.
 */
public class Grupo {
    private String mId;
    private String mTitle;
    private String mDescription;
    private String mColor;
    private String mIdAdvertiser;

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String getmColor() {
        return mColor;
    }

    public void setmColor(String mColor) {
        this.mColor = mColor;
    }

    public void setmIdAdvertiser(String mIdAdvertiser) {
        this.mIdAdvertiser = mIdAdvertiser;
    }
}
