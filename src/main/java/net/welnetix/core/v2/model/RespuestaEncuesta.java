package net.welnetix.core.v2.model;

/**
 * Pairs a question id with the answer given to it, both kept as plain strings.
 */
public class RespuestaEncuesta {

    private String mIdQuestion;
    private String mAnswer;

    public String getmIdQuestion() {
        return mIdQuestion;
    }

    public void setmIdQuestion(String mIdQuestion) {
        this.mIdQuestion = mIdQuestion;
    }

    public String getmAnswer() {
        return mAnswer;
    }

    public void setmAnswer(String mAnswer) {
        this.mAnswer = mAnswer;
    }
}
