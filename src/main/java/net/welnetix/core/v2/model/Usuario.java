/*
 * Plain holder for a registered user of the points program: id, name, surname, email, phone and
 * point balance. The balance is text and must be parsed before it is compared with a gift's cost.
 */
package net.welnetix.core.v2.model;

/**
 * Datos del usuario registrado en el programa de puntos.
 */
public class Usuario {
    private String mIdUser;
    private String mName;
    private String mSurname;
    private String mEmail;
    private String mPhone;
    private String mPoints;

    public void setmIdUser(String mIdUser) {
        this.mIdUser = mIdUser;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public void setmSurname(String mSurname) {
        this.mSurname = mSurname;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getmPoints() {
        return mPoints;
    }

    public void setmPoints(String mPoints) {
        this.mPoints = mPoints;
    }
}
