// Stand-in for the YouTube Android Player API's YouTubePlayerView, which can't be had here (not
// served by any registry). A plain empty view usable in a layout; initialize reports success at
// once with a stand-in player that plays nothing and only remembers the video it was given.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private final YouTubePlayer player = new YouTubePlayer() {
		@Override
		public void cueVideo(String videoId) {
			cuedVideoId = videoId;
		}
	};

	private String cuedVideoId;

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, player, false);
	}

	// --- Device side of the stand-in: what the screen would show. ---

	/** The id of the video last cued in this view's player, or null when none was. */
	public String getCuedVideoId() {
		return cuedVideoId;
	}
}
