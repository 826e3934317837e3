package net.welnetix.core.v1.commons.streaming;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that knows which state it is in, since MediaPlayer itself does not tell.
 */
public class StatefulMediaPlayer extends MediaPlayer {

	public enum MPStates {
		/** No data source: new or reset. */
		EMPTY,
		/** Data source set, not prepared yet. */
		CREATED,
		PREPARED,
		STARTED,
		PAUSED,
		STOPPED
	}

	private MPStates mState = MPStates.EMPTY;

	public MPStates getState() {
		return mState;
	}

	/**
	 * For states the player reaches through a listener, such as PREPARED after prepareAsync.
	 */
	public void setState(MPStates state) {
		mState = state;
	}

	@Override
	public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException {
		super.setDataSource(path);
		mState = MPStates.CREATED;
	}

	@Override
	public void prepare() throws IOException, IllegalStateException {
		super.prepare();
		mState = MPStates.PREPARED;
	}

	@Override
	public void start() throws IllegalStateException {
		super.start();
		mState = MPStates.STARTED;
	}

	@Override
	public void pause() throws IllegalStateException {
		super.pause();
		mState = MPStates.PAUSED;
	}

	@Override
	public void stop() throws IllegalStateException {
		super.stop();
		mState = MPStates.STOPPED;
	}

	@Override
	public void reset() {
		super.reset();
		mState = MPStates.EMPTY;
	}

	public boolean isEmpty() {
		return mState == MPStates.EMPTY;
	}

	public boolean isCreated() {
		return mState == MPStates.CREATED;
	}

	public boolean isPrepared() {
		return mState == MPStates.PREPARED;
	}

	public boolean isStarted() {
		return mState == MPStates.STARTED;
	}

	public boolean isPaused() {
		return mState == MPStates.PAUSED;
	}

	public boolean isStopped() {
		return mState == MPStates.STOPPED;
	}
}
