/*
 * Plays a YouTube video whose id arrives in the idVideo extra, inside a screen that fades in.
 * onCreate sets the layout and font, then initializes the YouTubePlayerView with this activity as
 * listener; on success the video is cued, and getYouTubePlayerProvider returns that same view.
 */
package net.welnetix.core.v2.ui;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v2.util.FontUtils;

public class YoutubeDialog extends YouTubeFailureRecoveryActivity {

	// Reference to app's root layout node
	private ViewGroup mLayoutRootNode;
	
	private String idVideo="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_youtube);
		overridePendingTransition(android.R.anim.fade_in, 0);			
		
		idVideo = getIntent().getStringExtra("idVideo");	
		
		setupWidgets();
		
		YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);
		youTubeView.initialize("YOUR_YOUTUBE_API_KEY", this);
		
	}
	
	private void setupWidgets() {
		this.mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		FontUtils.setTypeFace(this,
				this.mLayoutRootNode,
				FontUtils.Font.ANOMOLY_REGULAR, true, false);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			YouTubePlayer player, boolean wasRestored) {
		// A restored player keeps its earlier video and position, so the video is cued only on a
		// fresh start; cueVideo loads it without starting playback.
		if (!wasRestored) {
			player.cueVideo(idVideo);
		}
	}
	
	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		return (YouTubePlayerView) findViewById(R.id.youtube_view);
	}
	
	/**
	 * Finishes and fades the screen out, mirroring the fade-in set in onCreate.
	 */
	private void closeActivity() {
		this.finish();
		overridePendingTransition(0, android.R.anim.fade_out);
	}

}
