/*
 * Shows a four-dot loading animation while it waits for a sync result broadcast, then closes
 * itself. onCreate registers ContentSyncReceiver, which only raises the receivedResponse flag. The
 * swapDots runnable, posted from onResume, reads that flag each time the last dot lights and
 * closes the dialog if the flag is set. A countdown started in onResume closes the dialog anyway
 * after a fixed time. onDestroy unregisters the receiver registered in onCreate.
 */
package net.welnetix.core.v1.commons.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v2.util.FontUtils;

public class SyncDialog extends Activity {

	private Handler mHandler = new Handler();
	private ViewGroup mLayoutRootNode;
	private ContentSyncReceiver mContentSyncReceiver;
	private boolean receivedResponse = false;
	private final long SWAP_IMG_DELAY = 400;
	private ImageView[] dots = new ImageView[4];
	private int index_dot = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sync);
		overridePendingTransition(android.R.anim.fade_in, 0);
		mContentSyncReceiver = new ContentSyncReceiver();
		registerReceiver(mContentSyncReceiver, new IntentFilter("com.welnetix.puublix2.action.ACTION_SYNC_RESULT"));
		setupWidgets();
	}

	private void setupWidgets() {
		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		dots[0] = (ImageView)findViewById(R.id.dot1);
		dots[1] = (ImageView)findViewById(R.id.dot2);
		dots[2] = (ImageView)findViewById(R.id.dot3);
		dots[3] = (ImageView)findViewById(R.id.dot4);
		FontUtils.setTypeFace(this, mLayoutRootNode, FontUtils.Font.ANOMOLY_REGULAR, true, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		/*
		 * Lanzamos el efecto de los puntitos
		 */
		mHandler.post(swapDots);
		
		/*
		 * Cerramos el diálogo tras un tiempo máximo aunque no llegue
		 * ninguna respuesta.
		 */
		new CountDownTimer(SWAP_IMG_DELAY*9+150, 1000) {
			@Override
			public void onFinish() {
				closeActivity();
			}
			@Override
			public void onTick(long millisUntilFinished) {
			}
		}.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the dot animation while paused; index_dot keeps its value, so onResume continues
		// the cycle from the same dot.
		mHandler.removeCallbacks(swapDots);
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mHandler = null;
		unregisterReceiver(mContentSyncReceiver);
    }

	public class ContentSyncReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			/*
			 * se ha recibido una respuesta
			 */
			receivedResponse = true;
		}
	}

	private void closeActivity() {
		finish();
		overridePendingTransition(0, android.R.anim.fade_out);
	}
    
    private Runnable swapDots = new Runnable() {
        @Override
        public void run() {
        	dots[0].setImageResource(index_dot == 0 ? R.drawable.loader_dot_on : R.drawable.loader_dot_off);
        	dots[1].setImageResource(index_dot == 1 ? R.drawable.loader_dot_on : R.drawable.loader_dot_off);
        	dots[2].setImageResource(index_dot == 2 ? R.drawable.loader_dot_on : R.drawable.loader_dot_off);
        	dots[3].setImageResource(index_dot == 3 ? R.drawable.loader_dot_on : R.drawable.loader_dot_off);
        	
        	// A response is acted on only after the fourth dot lights, so the runnable closes the
        	// dialog only at the end of a cycle.
        	if(index_dot == 3) {
        		if(receivedResponse) {
        			mHandler.removeCallbacks(swapDots);
        			closeActivity();
        		} else {
        			index_dot = 0;
        		}
        	} else {
        		index_dot++;
        	}
            mHandler.postDelayed(swapDots, SWAP_IMG_DELAY);
        }
    };
}
