package net.welnetix.core.v2.model;

/**
 * Comentario de un usuario sobre una notificacion. La fecha son segundos desde epoch, como texto.
 */
public class Comentario {
    private String mId;
    private String mNick;
    private String mComment;
    private String mDate;

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getmNick() {
        return mNick;
    }

    public void setmNick(String mNick) {
        this.mNick = mNick;
    }

    public String getmComment() {
        return mComment;
    }

    public void setmComment(String mComment) {
        this.mComment = mComment;
    }

    public String getmDate() {
        return mDate;
    }

    public void setmDate(String mDate) {
        this.mDate = mDate;
    }
}
