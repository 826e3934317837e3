package net.welnetix.core.v1.commons.streaming;

/**
 * Receives the progress of MediaPlayerService.initializePlayer.
 */
public interface IMediaPlayerServiceClient {

	/**
	 * The stream starts to be prepared.
	 * 
	 * @param message
	 *            what is being loaded, the station's title
	 */
	public void onInitializePlayerStart(String message);

	/**
	 * The stream is prepared and playing.
	 */
	public void onInitializePlayerSuccess();

	/**
	 * The stream could not be opened or played.
	 */
	public void onError();
}
