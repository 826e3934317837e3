/*
 * Shows a short confirmation screen that slides up from the bottom and closes itself one second
 * after it resumes; pressing back closes it at once with a slide-down animation.
 */
package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ViewGroup;

import net.welnetix.AppAcmeholamundwaer8y6h.R;

public class BuyedDialog extends Activity {

    private ViewGroup mLayoutRootNode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_buyed);

        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // One-second countdown with no work per tick; its finish uses the default exit transition,
        // unlike closeActivity.
        new CountDownTimer(1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                finish();
            }
        }.start();
    }

    @Override
    public void onBackPressed() {

        closeActivity();
    }

    private void closeActivity() {
        finish();
        overridePendingTransition(0, R.anim.slideout_up_to_bottom);
    }
}
