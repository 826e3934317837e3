/*
 * Holds one RSS entry. Every setter stores its value as given, except setPubDate, which parses the
 * RFC 822 text into a Date and stores null when parsing fails.
 */
package net.welnetix.core.v2.saxrssreader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Una noticia de un feed RSS. content es la URL de su imagen.
 */
public class RssItem {

    private String title;
    private String link;
    private Date pubDate;
    private String description;
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Date getPubDate() {
        return pubDate;
    }

    /**
     * Fecha RSS (RFC 822), por ejemplo "Tue, 10 Jun 2003 04:00:00 GMT"; null si no se entiende.
     */
    public void setPubDate(String pubDate) {
        try {
            // Locale.ENGLISH keeps names such as Tue and Jun parseable whatever the device
            // language is. A fresh formatter per call means no SimpleDateFormat instance is shared
            // between threads.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            this.pubDate = dateFormat.parse(pubDate);
        } catch (ParseException e) {
            // Only ParseException is caught, so the argument must not be null: parse(null) throws
            // NullPointerException out of this setter.
            this.pubDate = null;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
