package net.welnetix.core.v2.model;

/**
 *  Clase que contiene la URL del video de Youtube, su thumb y el nombre del mismo
 * 
 */

public class VideoEntry {
	
	private String text;
	private String videoId;
	private String urlThumb;

	public VideoEntry(String text, String videoId, String urlThumb){
		this.text = text;
		this.videoId = "http://www.youtube.com/watch?v=" + videoId;
		this.urlThumb = urlThumb;
    }
 
	public String getText(){
		return text;
	}

    public String getVideoId(){
        return videoId;
    }

    public String getUrlThumb(){
        return urlThumb;
    }

    public void setText(String text){
        this.text = text;
    }

    public void setVideoId(String videoId){
        // Stores the value as given, with no prefix, so pass a full URL to keep the same form as
        // the constructor.
        this.videoId = videoId;
    }

    public void setUrlThumb(String urlThumb){
        this.urlThumb = urlThumb;
    }
	
}
