/*
 * Lets the user pick a date and returns it to the caller as a Calendar extra with RESULT_OK when
 * Save is pressed. onCreate loads the layout, and setupWidgets then wires Save and Cancel to
 * onClick. Save, Cancel and back all leave through closeActivity, so each exit plays the same
 * slide-down animation; only Save sets a result.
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
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

public class SetDateSettingsDialog extends Activity implements OnClickListener {
	
	public SharedPreferences preferences;
	private String mColor1 = "";
	private Context mContext = this;
	
	private ViewGroup mLayoutRootNode;
	private DatePicker mDateAlarmView;
	private TimePicker mTimeAlarmView;
	private View mSaveButton;
	private View mCancelView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_set_date_settings);
		
		overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mColor1 = Util.getCfg(mContext).mainColorHEX;
		setupWidgets();
	}

	private void setupWidgets() {
		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		mDateAlarmView = (DatePicker) findViewById(R.id.dayAlarm);
		mSaveButton = findViewById(R.id.btnSave);
		mCancelView = findViewById(R.id.btnCancel);
		
		Calendar c = Calendar.getInstance();
		
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		// Only on API level 11 and later do the buttons get rounded-corner backgrounds and 11 dip
		// of top and bottom padding, converted to pixels.
		if(Build.VERSION.SDK_INT > 10) {
			int margin = Utils.convertFromDipToPixels(this, 11);
			mSaveButton.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
			mSaveButton.setPadding(0, margin, 0, margin);
			mCancelView.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
			mCancelView.setPadding(0, margin, 0, margin);
		}

		mSaveButton.setOnClickListener(this);
		mCancelView.setOnClickListener(this);
		
		FontUtils.setTypeFace(this, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
	}

	@Override
	public void onClick(View view) {
		if(view == mCancelView) {
			closeActivity();
			
		} else if(view == mSaveButton) {
			// getInstance starts from the current moment, and set(year, month, day) replaces only
			// the date fields, so the result keeps the current time of day. DatePicker months are
			// zero-based like Calendar.MONTH, so picking March passes 2 straight through.
			Calendar calendarDate = Calendar.getInstance();
			calendarDate.set(mDateAlarmView.getYear(), 
							 mDateAlarmView.getMonth(), 
							 mDateAlarmView.getDayOfMonth());

			
			/*
			 * Respondemos
			 */
			Intent intentResponse = new Intent();
			intentResponse.putExtra("com.welnetix.puublix.extra2.calendar_date", calendarDate);
		    setResult(RESULT_OK, intentResponse);
			closeActivity();
		}
	}
	
	@Override
	public void onBackPressed() {
		closeActivity();
	}

	private void closeActivity() {
		// overridePendingTransition comes right after finish so it applies to this exit: no enter
		// animation for the screen below, and a slide down for this one.
		finish();
		overridePendingTransition(0, R.anim.slideout_up_to_bottom);
	}
}
