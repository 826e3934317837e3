// Stand-in for the YouTube Android Player API's YouTubePlayer, which can't be had here (not
// served by any registry). Written from the project's callers only.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	/** Loads the video's thumbnail without playing it. */
	void cueVideo(String videoId);

	/** Something that can make a player, such as YouTubePlayerView. */
	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}
}
