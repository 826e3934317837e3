/*
 * Plain holder for one survey: id, title, description, start and end dates, and its list of
 * Pregunta questions. Every field starts null and changes only through its setter.
 */
package net.welnetix.core.v2.model;

import java.util.ArrayList;

/**
 * Encuesta del anunciante. Las fechas de inicio y fin son texto yyyy-MM-dd.
 */
public class Encuesta {
    private String mIdSurvey;
    private String mTitle;
    private String mDescription;
    /**
     * Because yyyy-MM-dd puts the largest unit first with fixed widths, two such strings compare
     * in date order as plain text.
     */
    private String mStart;
    private String mEnd;
    private ArrayList<Pregunta> mQuestions;

    public String getmIdSurvey() {
        return mIdSurvey;
    }

    public void setmIdSurvey(String mIdSurvey) {
        this.mIdSurvey = mIdSurvey;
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

    public String getmStart() {
        return mStart;
    }

    public void setmStart(String mStart) {
        this.mStart = mStart;
    }

    public String getmEnd() {
        return mEnd;
    }

    public void setmEnd(String mEnd) {
        this.mEnd = mEnd;
    }

    /**
     * Keeps the given list itself, so later changes the caller makes to it are visible here.
     */
    public void setmQuestions(ArrayList<Pregunta> mQuestions) {
        this.mQuestions = mQuestions;
    }
}
