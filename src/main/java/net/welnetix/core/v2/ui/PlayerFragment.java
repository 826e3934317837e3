/*
 * Shows a single play toggle for a radio stream and drives playback through a bound
 * MediaPlayerService. onCreateView starts and binds the service, and the ServiceConnection stores
 * the service and registers this fragment as its client. Clicks then read the service's
 * StatefulMediaPlayer state and choose to initialize, start or pause it. mBound guards every use
 * of mStreamingService, because the service is only known once the connection callback has run.
 * The service reports back through the client callbacks, and an error tears the service down.
 */
package net.welnetix.core.v2.ui;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.streaming.IMediaPlayerServiceClient;
import net.welnetix.core.v1.commons.streaming.MediaPlayerService;
import net.welnetix.core.v1.commons.streaming.StatefulMediaPlayer;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

public class PlayerFragment extends Fragment implements View.OnClickListener, IMediaPlayerServiceClient {

	private Context mContext;
	private Handler mHandler = new Handler();
    public ToggleButton mPlayerButton;
    private ViewGroup mRootView;
    private View mPlayingBarContainerView;
    private StatefulMediaPlayer mMediaPlayer;
    private MediaPlayerService mStreamingService;
    private boolean mBound;
	private byte spriteIndex = 0;
	private String emisora = "";

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_player, container, false);

        mPlayerButton = (ToggleButton) mRootView.findViewById(R.id.playerControl);
        // The toggle starts disabled, unclickable and unfocusable.
        mPlayerButton.setEnabled(false);
        mPlayerButton.setClickable(false);
        mPlayerButton.setFocusable(false);

        mContext = getActivity();
        
        // Binding is asynchronous, so mStreamingService stays null and mBound false until
        // onServiceConnected runs.
        bindToService();

		mPlayerButton.setOnClickListener(this);

		FontUtils.setTypeFace(mContext, mRootView, FontUtils.Font.ROBOTO_REGULAR, true, false);

		return mRootView;
	}

	public void bindToService() {
		Debug.Log("Linkar al servicio");
		Intent bindingIntent = new Intent(mContext, MediaPlayerService.class);
        if(MediaPlayerServiceRunning()) {
        	Debug.Log("El servicio de streaming se esta ejecutando");
        	mContext.bindService(bindingIntent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
        	Debug.Log("El servicio de streaming no esta en ejecucion");
        	// Starting the service before binding keeps it alive after unbinding; it then runs
        	// until shutdownService stops it.
        	mContext.startService(bindingIntent);
        	mContext.bindService(bindingIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
	}

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
        	Debug.Log("service connected");
            MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) serviceBinder;
            mStreamingService = binder.getService();
		    mStreamingService.setClient(PlayerFragment.this);
            // mBound is set only after the service and client are stored, so guarded code never
            // sees a null service.
            mBound = true;
            refreshControlsState();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    
	@Override
	public void onClick(View v) {
		if((v == mPlayerButton) && mBound) {
    		mMediaPlayer = null;
    		mMediaPlayer = mStreamingService.getMediaPlayer();

    		// Playback is stopped and the foreground notification removed before the state checks
    		// below, so those checks see the player after the stop.
    		if(mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mStreamingService.stopForeground(true);
    		}

    		// ToggleButton flips its checked state before onClick runs, so unchecked here means
    		// the user just asked to pause.
    		if(!mPlayerButton.isChecked()) {
    			if(mMediaPlayer.isStarted()) {
    				mStreamingService.pauseMediaPlayer();
    			}
    		} else if(mPlayerButton.isChecked()) {
        		// A stopped, newly created or empty player needs the stream set up again from the
        		// configured station; a prepared or paused one can simply start.
        		if(mMediaPlayer.isStopped() || mMediaPlayer.isCreated() || mMediaPlayer.isEmpty()) {
        			mStreamingService.initializePlayer(Util.getCfg(mContext).onlyOneStreamStation);
        		} else if(mMediaPlayer.isPrepared() || mMediaPlayer.isPaused()) {
                    mStreamingService.startMediaPlayer();
    			}
    		}
    	}

    	// Vibration runs on every click, even when the service is not bound or the player state is
    	// unchanged.
    	Utils.vibrate(mContext);
	}

	
	@Override
	public void onPause() {
		super.onPause();
		refreshControlsState();
		Debug.Log("Llamada a onPause()");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshControlsState();
		Debug.Log("Llamada a onResume()");
	}
	
	/**
	 * Keeps the toggle matching the real player state, for example checked when the service kept
	 * playing while the fragment was paused; unbound calls change nothing.
	 */
	private void refreshControlsState() {
		if(mBound) {
			if(mStreamingService.getMediaPlayer().isPlaying()) {
				mPlayerButton.setChecked(true);
			} else {
				mPlayerButton.setChecked(false);
			}
		}
	}
	
	/**
	 * Checks if an specific service is running
	 * @return true if service is running otherwise false.
	 */
	private boolean MediaPlayerServiceRunning() {
	    ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service, so the check does not miss one because
	    // of a listing cap.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        // Finds the service by comparing each running service's fully qualified class name
	        // with the class name of MediaPlayerService.
	        if (MediaPlayerService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	public void shutdownService() {
        // Stopping playback and unbinding need the bound service; stopService below runs whether
        // or not the fragment was bound.
        if(mBound) {
			mStreamingService.stopMediaPlayer();
			mContext.unbindService(mConnection);
			mBound = false;
	   	}
		Intent bindingIntent = new Intent(mContext, MediaPlayerService.class);
		mContext.stopService(bindingIntent);
	}

	@Override
	public void onInitializePlayerStart(String message) {
		Debug.Log("Llamada a onInitializePlayerStart. Mostar cargando");
		
	}

	@Override
	public void onInitializePlayerSuccess() {
		Debug.Log("Llamada a onInitializePlayerSuccess. Mostar progreso");
	}

	@Override
	public void onError() {
		// Any player error stops playback, unbinds and stops the service before the user is told
		// the connection failed.
		shutdownService();
		Toast.makeText(mContext, R.string.ha_ocurrido_un_error_intentando_conectar_con_el_servicio, Toast.LENGTH_LONG).show();
	}

}
