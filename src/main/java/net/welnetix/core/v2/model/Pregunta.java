/*
 * Holds one poll question: its id, its poll type id, the question text, a maximum selection value
 * and an NSNC value, all kept as strings, plus the list of answer options. Every member is a plain
 * getter or setter with no validation or parsing.
 */
package net.welnetix.core.v2.model;

import java.util.ArrayList;

public class Pregunta {
    private String mIdQuestion;
    private String mIdPollType;
    private String mQuestion;
    private String mMaxSelect;
    private String mNSNC;
    private ArrayList<String> mOptions;

    public String getmIdQuestion() {
        return mIdQuestion;
    }

    public void setmIdQuestion(String mIdQuestion) {
        this.mIdQuestion = mIdQuestion;
    }

    public String getmIdPollType() {
        return mIdPollType;
    }

    public void setmIdPollType(String mIdPollType) {
        this.mIdPollType = mIdPollType;
    }

    public String getmQuestion() {
        return mQuestion;
    }

    public void setmQuestion(String mQuestion) {
        this.mQuestion = mQuestion;
    }

    public String getmMaxSelect() {
        return mMaxSelect;
    }

    public void setmMaxSelect(String mMaxSelect) {
        this.mMaxSelect = mMaxSelect;
    }

    public String getmNSNC() {
        return mNSNC;
    }

    public void setmNSNC(String mNSNC) {
        this.mNSNC = mNSNC;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this question.
     */
    public ArrayList<String> getmOptions() {
        return mOptions;
    }

    public void setmOptions(ArrayList<String> mOptions) {
        this.mOptions = mOptions;
    }
}
