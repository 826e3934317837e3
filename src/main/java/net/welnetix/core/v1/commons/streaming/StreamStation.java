package net.welnetix.core.v1.commons.streaming;

/**
 * An audio stream: the title shown while it plays and the URL it is played from.
 */
public class StreamStation {
	private final String mTitle;
	private final String mUrl;

	public StreamStation(String title, String url) {
		mTitle = title;
		mUrl = url;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getUrl() {
		return mUrl;
	}
}
