/*
 * Streams a station's audio through one StatefulMediaPlayer, created in onCreate and released in
 * onDestroy. A client binds, gets the service from MediaPlayerBinder, registers with setClient,
 * then calls initializePlayer. That resets the player, sets the URL and prepares in the
 * background; onPrepared starts playback, enters the foreground and reports success. Failures
 * during setup, and errors reported by the player, go through onError: it resets the player,
 * leaves the foreground and tells the client. buildNotification reads the station stored by
 * initializePlayer, so startMediaPlayer needs that call first.
 */
package net.welnetix.core.v1.commons.streaming;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.Debug;

/**
 * Plays a StreamStation. While the stream plays the service is in the foreground, with a
 * notification showing the station's title. Clients bind to it and get its progress through
 * IMediaPlayerServiceClient.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	/**
	 * The same id on every startForeground call replaces the notification instead of adding
	 * another.
	 */
	private static final int NOTIFICATION_ID = 1;

	private final IBinder mBinder = new MediaPlayerBinder();
	private StatefulMediaPlayer mMediaPlayer;
	private StreamStation mStreamStation;
	/**
	 * Only one client is kept. setClient replaces it, and each callback is skipped while it is
	 * null.
	 */
	private IMediaPlayerServiceClient mClient;

	public class MediaPlayerBinder extends Binder {
		public MediaPlayerService getService() {
			return MediaPlayerService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All three listeners point at this service, so preparation, errors and end of stream come
		// back here.
		mMediaPlayer = new StatefulMediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnCompletionListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void setClient(IMediaPlayerServiceClient client) {
		mClient = client;
	}

	public StatefulMediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	/**
	 * Prepares the station's stream in the background; it starts playing once prepared.
	 */
	public void initializePlayer(StreamStation station) {
		mStreamStation = station;
		if (mClient != null) {
			mClient.onInitializePlayerStart(station.getTitle());
		}

		// reset returns the player to EMPTY, which makes setDataSource valid whatever state the
		// previous stream left it in.
		mMediaPlayer.reset();
		try {
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDataSource(station.getUrl());
			// prepareAsync returns at once and onPrepared runs later. Until then the state stays
			// CREATED, because StatefulMediaPlayer only updates state itself on prepare().
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Debug.Log("No se puede abrir el stream " + station.getUrl() + ": " + e);
			// Setup failures go through the same onError path, so the client gets a single error
			// report whatever the cause.
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set here because prepareAsync, unlike prepare, does not move the tracked state to
		// PREPARED.
		mMediaPlayer.setState(StatefulMediaPlayer.MPStates.PREPARED);
		startMediaPlayer();
		if (mClient != null) {
			mClient.onInitializePlayerSuccess();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Debug.Log("Error de reproduccion: " + what + ", " + extra);
		mMediaPlayer.reset();
		stopForeground(true);
		if (mClient != null) {
			mClient.onError();
		}
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopMediaPlayer();
	}

	public void startMediaPlayer() {
		mMediaPlayer.start();
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	public void pauseMediaPlayer() {
		mMediaPlayer.pause();
		stopForeground(true);
	}

	public void stopMediaPlayer() {
		// stop() is only valid once the player has been prepared
		if (mMediaPlayer.isPrepared() || mMediaPlayer.isStarted() || mMediaPlayer.isPaused()) {
			mMediaPlayer.stop();
		}
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		mMediaPlayer.release();
		super.onDestroy();
	}

	private Notification buildNotification() {
		// Ongoing, so the user cannot swipe the notification away while the stream plays.
		return new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher_app)
				.setContentTitle(mStreamStation.getTitle())
				.setContentText(getString(R.string.app_name))
				.setOngoing(true)
				.build();
	}
}
