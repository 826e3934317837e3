/*
 * Lets the user pick a date and returns it to the caller as a Calendar extra with RESULT_OK;
 * cancel and back finish without setting a result. The dialog slides in from the bottom and keeps
 * the soft keyboard hidden.
 */
package net.welnetix.core.v1.commons.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.util.FontUtils;

public class SetBirthSettingsDialog extends Activity implements View.OnClickListener {

    private View mSaveButton, mCancelView;
    private DatePicker mDateAlarmView;
    private TimePicker mTimeAlarmView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set_birth_settings);
        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setupWidgets();
    }

    private ViewGroup mLayoutRootNode;

    private void setupWidgets() {

        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);

        mDateAlarmView = (DatePicker) findViewById(R.id.dayAlarm);
        mSaveButton = findViewById(R.id.btnSave);
        mCancelView = findViewById(R.id.btnCancel);
        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // On API level 11 and above the save and cancel buttons get rounded-corner backgrounds and
        // 11 dp of top and bottom padding, converted to pixels for this screen.
        if (Build.VERSION.SDK_INT > 10) {
            int pixels = Utils.convertFromDipToPixels(this, 11);
            mSaveButton.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
            mSaveButton.setPadding(0, pixels, 0, pixels);
            mCancelView.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
            mCancelView.setPadding(0, pixels, 0, pixels);
        }
        mSaveButton.setOnClickListener(this);
        mCancelView.setOnClickListener(this);
        FontUtils.setTypeFace(this, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
    }

    public void onClick(View view) {
        if (view == mCancelView) closeActivity();
        else if (view == mSaveButton) {

            // Starts from the current time and replaces only year, month and day, so hour and
            // minute stay those of the tap; DatePicker and Calendar both count months from 0, so
            // the month passes straight through.
            Calendar calendarDate = Calendar.getInstance();

            calendarDate.set(mDateAlarmView.getYear(), mDateAlarmView.getMonth(), mDateAlarmView.getDayOfMonth());

            Intent intentResponse = new Intent();
            // Calendar is Serializable, so it travels as a serializable extra; setResult has to
            // come before closeActivity finishes the activity.
            intentResponse.putExtra("com.welnetix.puublix.extra2.calendar_date", calendarDate);
            setResult(RESULT_OK, intentResponse);
            closeActivity();
        }
    }

    public void onBackPressed() {
        closeActivity();
    }

    private void closeActivity() {
        finish();
        overridePendingTransition(0, R.anim.slideout_up_to_bottom);
    }
}
