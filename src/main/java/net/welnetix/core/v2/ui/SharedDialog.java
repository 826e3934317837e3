/*
 * Shows a short confirmation screen with a points figure passed in the Points extra; it slides in
 * from the bottom, closes itself three seconds after each resume, and slides out downward when
 * closed with back.
 */
package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ViewGroup;
import android.widget.TextView;

import net.welnetix.AppAcmeholamundwaer8y6h.R;

public class SharedDialog extends Activity {

	// Reference to app's root layout node
	private ViewGroup mLayoutRootNode;
	
	private TextView textPoints;
	
	private String points="";
	
	private CountDownTimer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_shared);
		overridePendingTransition(R.anim.slidein_bottom_to_up,
				0);
		

		// The Points extra must be present: String.replace throws NullPointerException when the
		// replacement is null.
		points = getIntent().getStringExtra("Points");
		
		textPoints = (TextView)findViewById(R.id.textPoints);
		
		// The XXX token in the shared_puntos string is replaced by the points text.
		textPoints.setText(getApplicationContext().getResources().getString(R.string.shared_puntos).replace("XXX", points));
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Close the dialog automatically after three seconds; onPause cancels the timer and the
		// next resume starts a new one
		timer = new CountDownTimer(3000, 1000) {

		     // Ticks are ignored; only the finish at three seconds matters.
		     public void onTick(long millisUntilFinished) {
				
		     }

		     public void onFinish() {
		    	 finish();
		     }

		  }.start();	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		timer.cancel();
	}
	
	@Override
	public void onBackPressed() {
		this.closeActivity();

	}

	/**
	 * The timer calls finish directly, so only the back key plays this slide-out animation.
	 */
	private void closeActivity() {
		this.finish();
		overridePendingTransition(0,R.anim.slideout_up_to_bottom);
	}

}
