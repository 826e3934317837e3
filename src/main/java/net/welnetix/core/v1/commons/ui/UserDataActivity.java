/*
 * Collects a user name and phone number and returns them to the caller as two string extras with
 * RESULT_OK. setupWidgets binds the two text fields and wires Save and Cancel to onClick. Save
 * validates before answering, while Cancel and back leave without setting a result. Every exit
 * goes through closeActivity, which finishes and plays the slide-down animation.
 */
package net.welnetix.core.v1.commons.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

public class UserDataActivity extends Activity implements OnClickListener {
	
	public SharedPreferences preferences;
	private String mColor1 = "";
	private Context mContext = this;

	private ViewGroup mLayoutRootNode;
	private EditText mInputUserNameView;
	private EditText mInputUserPhoneNumberView;
	private View mSaveView;
	private View mCancelView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_data);
		
		overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mColor1 = Util.getCfg(mContext).mainColorHEX;
		setupWidgets();
	}

	private void setupWidgets() {
		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		mInputUserNameView = (EditText) findViewById(R.id.txtUserName);
		mInputUserPhoneNumberView = (EditText) findViewById(R.id.txtUserPhoneNumber);
		mSaveView = findViewById(R.id.btnSave);
		mCancelView = findViewById(R.id.btnCancel);
		
		// On API level 11 and later the two buttons get rounded-corner backgrounds and 11 dip of
		// top and bottom padding, converted to pixels.
		if(Build.VERSION.SDK_INT > 10) {
			int margin = Utils.convertFromDipToPixels(this, 11);
			mSaveView.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
			mSaveView.setPadding(0, margin, 0, margin);
			mCancelView.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
			mCancelView.setPadding(0, margin, 0, margin);
		}

		mSaveView.setOnClickListener(this);
		mCancelView.setOnClickListener(this);
		
		FontUtils.setTypeFace(this, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
	}

	@Override
	public void onClick(View view) {
		if(view == mCancelView) {
			closeActivity();
			
		} else if(view == mSaveView) {
			String userName = mInputUserNameView.getText().toString();
			String userPhoneNumber = mInputUserPhoneNumberView.getText().toString();
			// Both fields are required, but only an empty string is rejected, so a name of two
			// spaces has length 2 and is accepted. On failure a toast is shown and the activity
			// stays open.
			if(userName.length()==0 || userPhoneNumber.length()==0) {
				Toast.makeText(this, R.string.error_user_data_required, Toast.LENGTH_SHORT).show();
			} else {
				/*
				 * Respondemos
				 */
				Intent intentResponse = new Intent();
				intentResponse.putExtra("com.welnetix.puublix2.extra.user_name", userName);
				intentResponse.putExtra("com.welnetix.puublix2.extra.user_phone", userPhoneNumber);
			    setResult(RESULT_OK, intentResponse);
				closeActivity();
			}
		}
	}
	
	/**
	 * Overridden so that back leaves through closeActivity with the same exit animation instead of
	 * the default finish.
	 */
	@Override
	public void onBackPressed() {
		closeActivity();
	}

	private void closeActivity() {
		// Set right after finish so the transition applies to this exit.
		finish();
		overridePendingTransition(0, R.anim.slideout_up_to_bottom);
	}
}
