/*
 * Asks for a category's password before opening that category's notification list. onCreate reads
 * the category id from the intent, looks up the Categoria in the configuration and keeps its
 * protectedStr as the expected answer, then themes the title, OK button and fonts. onClick checks
 * each typed answer with Util.isValidPassword. A match opens NotificationsListActivity filtered to
 * that category and finishes, while each miss uses up one of three attempts. When no attempts
 * remain, the button is disabled and a delayed task sends the user back to MainActivity.
 */
package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.model.NotificationFilter;
import net.welnetix.core.v2.config.Configuration;
import net.welnetix.core.v2.model.Categoria;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

/**
 * Pantalla que pide la contraseña para las categorias restringidas
 */
public class PasswordActivity extends Activity implements View.OnClickListener{

	private EditText pinTextView;
	private Animation shakeAnimation;
	/**
	 * Counts down on each wrong answer and is never reset, so three misses lock this screen
	 * instance.
	 */
	private int attemptsAvailable = 3;
	
	private ViewGroup mLayoutParent;
	private String userPIN = "";

	private View okButton;
	
	/**
	 * Created with the activity on the UI thread, so the delayed return posted to it runs there.
	 */
	private Handler handler = new Handler();
	private Categoria categoria;
	private Context mContext = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_password);
		
		mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);
		
		// A missing extra falls back to id 0. categoryMapById.get must return a category for the
		// id, because its fields are read right away.
		int catId = getIntent().getIntExtra("com.welnetix.puublix2.extra.category_id", 0);
		Configuration cfg = Util.getCfg(this);
		
		categoria = cfg.categoryMapById.get(catId);
		
		userPIN = categoria.protectedStr;
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ViewGroup group = (ViewGroup) findViewById(R.id.rootNode);
		
		TextView categoryName = (TextView) findViewById(R.id.category_name);
		categoryName.setText(categoria.title);
		categoryName.setTextColor(Color.parseColor(Util.getCfg(getApplicationContext()).mainColorHEX));
		
		pinTextView = (EditText) findViewById(R.id.txtPassword);
		okButton = findViewById(R.id.btnOK);
		
		GradientDrawable normalState = Util.createRoundedStrokeGradientDrawable(getApplicationContext(), Util.getCfg(getApplicationContext()).hoverColorHEX, Util.getCfg(getApplicationContext()).foregroundHEX);
		// Replacing "#" with "#70" adds alpha 0x70 to a six-digit colour, so "#336699" becomes
		// "#70336699", a translucent pressed shade.
		GradientDrawable pressedState = Util.createRoundedStrokeGradientDrawable(getApplicationContext(), Util.getCfg(getApplicationContext()).hoverColorHEX.replace("#", "#70"), Util.getCfg(getApplicationContext()).foregroundHEX);
		
		
		StateListDrawable stateDrawable = Util.createM4ButtonStateListDrawable(normalState, pressedState);
		
		okButton.setBackgroundDrawable(stateDrawable);
		
		pinTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		 
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		
		okButton.setOnClickListener(this);
		
		// Interface types 1, 2 and 4 use Roboto Regular and type 3 uses Roboto Light; any other
		// value keeps the layout fonts.
		switch (Util.getCfg(mContext).tipoInterfaz) {
		case 1:
			FontUtils.setTypeFace(mContext, mLayoutParent, FontUtils.Font.ROBOTO_REGULAR, true, false);
			break;
		case 2:
			FontUtils.setTypeFace(mContext, mLayoutParent, FontUtils.Font.ROBOTO_REGULAR, true, false);
			break;
		case 3:
			FontUtils.setTypeFace(mContext, mLayoutParent, FontUtils.Font.ROBOTO_LIGHT, true, false);
			break;
		case 4:
			FontUtils.setTypeFace(mContext, mLayoutParent, FontUtils.Font.ROBOTO_REGULAR, true, false);
			break;
		default:
			break;
		}
		 
	}

	@Override
	public void onClick(View v) {
		if (v == okButton) {
			String userAnsw = pinTextView.getText().toString();
			
			// An empty answer only prompts for the PIN and does not use up an attempt.
			if(TextUtils.isEmpty(userAnsw)) {
				Toast.makeText(this, getResources().getString(R.string.request_pin_code), Toast.LENGTH_SHORT).show();
			} else if(!Util.isValidPassword(userPIN, userAnsw)) {
				// Starting from 3, the first and second misses show 2 and then 1 attempts left in
				// the toast. The third miss reaches 0 and takes the lockout branch.
				--attemptsAvailable;
				if(attemptsAvailable > 0) {
					resetTextView(getResources().getString(R.string.attemps_available) + attemptsAvailable);
				} else {
					resetTextView(getResources().getString(R.string.pin_failed));
					// Disabling OK blocks further clicks during the 1500 ms wait before leaving.
					okButton.setEnabled(false);
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Intent intent = new Intent(PasswordActivity.this, MainActivity.class);
							// CLEAR_TOP reuses an existing MainActivity in the back stack and
							// closes the screens above it.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							closeActivity();
						}
					}, 1500);
				}
				
			} else {
				NotificationFilter filter = new NotificationFilter();
				// The filter selects notifications whose id_category equals the category's
				// idCategory extra, which is passed as a bound argument rather than joined into
				// the text.
				filter.setSelection("id_category = ?");
				filter.setSelectionArgs(new String[] { categoria.extraData.get("idCategory").toString() });
				
				Intent intent = new Intent();
				intent.setClass(this, NotificationsListActivity.class);
				intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);
				intent.putExtra("Categoria", categoria.title);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				Util.startActivityWithTransition(this, intent);
				
				finish();
			}
		}
	}

	/**
	 * Clears the field, shakes it and shows the message in a toast, so the user types the answer
	 * again from scratch.
	 */
	private void resetTextView(String str) {
		pinTextView.setText("");
		pinTextView.startAnimation(shakeAnimation);
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	
	@Override
	public void onBackPressed() {
		closeActivity();
	}
	
	@Override
	protected void onDestroy() {
		// A pending return to MainActivity is dropped with the screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void closeActivity() {
		finish();
		// Uses the close and open-exit animations so the screen leaves with a closing transition.
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}

}
