/*
 * Builds a dialog with no title and a transparent window background that asks for an e-mail
 * address, coloured and given fonts from the app configuration. createDialog wires the OK button
 * to DialogOkListener, which checks the entry against Patterns.EMAIL_ADDRESS. An invalid entry
 * turns the hint red, shows a Toast and keeps the dialog open. A valid entry is passed to
 * OnEmailAcceptedListener with true, and then the dialog is dismissed. The caller must show the
 * returned dialog.
 */
package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

/**
 * Creates a dialog asking for the user's e-mail address
 */
public class ForgetDialog{	

	/**
	 * The class has no instances and is used only through the static factory.
	 */
	private ForgetDialog() {
	}
	
	public interface OnEmailAcceptedListener {
		/**
		 * The code shown only ever passes true for accepted.
		 */
		public void onEmailAccepted(Boolean accepted, String email);
	}
	
	public static Dialog createDialog(Activity activity, final OnEmailAcceptedListener listener) {
		// The theme is set on the activity itself, not only on the dialog.
		activity.setTheme(R.style.Theme_Translucent);
		// This is a separate inflated instance. The dialog's own views come from setContentView
		// below, and all lookups use those.
		View view = activity.getLayoutInflater().inflate(R.layout.activity_forget, null);
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.activity_forget);
		dialog.setOwnerActivity(activity);
		
		ViewGroup mLayoutRootNode = (ViewGroup) dialog.findViewById(R.id.rootNode);
		final EditText emailText = (EditText) dialog.findViewById(R.id.editEmail);
		final View okButton = dialog.findViewById(R.id.btnOK);
		GradientDrawable normalState = Util.createRoundedStrokeGradientDrawable(activity, Util.getCfg(activity).mainColorHEX, Util.getCfg(activity).foregroundHEX);
		GradientDrawable pressedState = Util.createRoundedStrokeGradientDrawable(activity, Util.getCfg(activity).hoverColorHEX, Util.getCfg(activity).foregroundHEX);
		// The pressed state uses hoverColorHEX and the normal state uses mainColorHEX, with the
		// same stroke colour for both.
		StateListDrawable stateDrawable = Util.createM4ButtonStateListDrawable(normalState, pressedState);
		okButton.setBackgroundDrawable(stateDrawable);
		((TextView)okButton).setTextColor(Color.parseColor(Util.getCfg(activity).foregroundHEX));
		okButton.setOnClickListener(new DialogOkListener(dialog, activity, view, listener));
		
		
		// Same mapping as elsewhere: 3 selects light Roboto, 1, 2 and 4 select regular, and other
		// values keep the layout's fonts.
		switch (Util.getCfg(activity).tipoInterfaz) {
		case 1:
			FontUtils.setTypeFace(activity, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
			break;			
		case 2:
			FontUtils.setTypeFace(activity, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
			break;
		case 3:
			FontUtils.setTypeFace(activity, mLayoutRootNode, FontUtils.Font.ROBOTO_LIGHT, true, false);
			break;		
		case 4:
			FontUtils.setTypeFace(activity, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
			break;
		default:
			break;
		}
		
		return dialog;
	}

	/**
	 * Handles the click on OK, validating the entered e-mail address.
	 */
	private static class DialogOkListener implements View.OnClickListener {
		private Activity activity;
		private Dialog dialog;

		private final View body;
		private EditText emailText;
		private Animation shakeAnimation;
		private final OnEmailAcceptedListener listener;

		public DialogOkListener(Dialog dialog, Activity activity, View body, OnEmailAcceptedListener listener) {
			this.dialog = dialog;
			this.activity = activity;
			this.body = body;
			this.listener = listener;

			shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);
			// Looks up the same EditText that createDialog found, from the dialog's content view.
			emailText = (EditText) dialog.findViewById(R.id.editEmail);
		}

		@Override
		public void onClick(View v) {
			String userEntry = emailText.getText().toString();
			if (!validEmail(userEntry)) {
				emailText.setHintTextColor(activity.getResources().getColor(R.color.redHint));
				Toast.makeText(activity, activity.getResources().getString(R.string.intro_set_correct_email), Toast.LENGTH_SHORT).show();
			} else {
				// The listener is called before dismiss, so it runs while the dialog is still
				// showing.
				listener.onEmailAccepted(true, userEntry);
				dialog.dismiss();
			}			
		}

		private boolean validEmail(String email) {
			Pattern pattern = Patterns.EMAIL_ADDRESS;
			return pattern.matcher(email).matches();
	    }
	}
}
