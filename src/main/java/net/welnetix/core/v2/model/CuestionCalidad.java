package net.welnetix.core.v2.model;

/**
 * Pregunta del cuestionario de calidad con las estrellas dadas ("1".."5").
 */
public class CuestionCalidad {
    private String title;
    private String stars;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStars() {
        return stars;
    }

    public void setStars(String stars) {
        this.stars = stars;
    }
}
