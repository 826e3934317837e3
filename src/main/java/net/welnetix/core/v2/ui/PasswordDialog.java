/*
 * Builds a password prompt as a Dialog over an existing activity, reusing the password screen's
 * layout, and reports success through a callback instead of opening a new screen. createDialog
 * themes the title, field and OK button from the configuration and attaches a DialogOkListener,
 * which holds the attempt count for that one dialog. A correct answer is reported through
 * OnPasswordAcceptedListener before the dialog closes, while three wrong answers close it without
 * a callback. The dialog is returned unshown, so the caller must show it.
 */
package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v2.model.Categoria;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

public class PasswordDialog {
	
	/**
	 * Because this field is static, it holds the field of the most recently created dialog.
	 * DialogOkListener.resetTextView clears and shakes this field rather than its own pinText.
	 */
	private static EditText pinTextView;
	
    public static Dialog createDialog(Activity activity, final OnPasswordAcceptedListener listener, Categoria categoria) {
    	
    	// Changes the theme of the caller's activity itself, before the dialog is built from it.
    	activity.setTheme(R.style.Theme_Translucent);
    	
        // A separate inflation of the layout, not the one the dialog shows, since setContentView
        // inflates its own copy. It is only passed on to the listener.
        final View body = activity.getLayoutInflater().inflate(R.layout.activity_password, null);
        
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // No title and a transparent window background, so only the layout's own shapes are
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.activity_password);
        dialog.setOwnerActivity(activity);
        
        ViewGroup mLayoutRootNode = (ViewGroup) dialog.findViewById(R.id.rootNode);
        
        TextView categoryName = (TextView) dialog.findViewById(R.id.category_name);
		categoryName.setText(categoria.title);
		categoryName.setTextColor(Color.parseColor(Util.getCfg(activity).mainColorHEX));
		
		pinTextView = (EditText) dialog.findViewById(R.id.txtPassword);
		pinTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		View okButton = dialog.findViewById(R.id.btnOK);
        
		GradientDrawable normalState = Util.createRoundedStrokeGradientDrawable(activity, Util.getCfg(activity).mainColorHEX, Util.getCfg(activity).foregroundHEX);
		GradientDrawable pressedState = Util.createRoundedStrokeGradientDrawable(activity, Util.getCfg(activity).hoverColorHEX, Util.getCfg(activity).foregroundHEX);
		
		
		StateListDrawable stateDrawable = Util.createM4ButtonStateListDrawable(normalState, pressedState);
		
		okButton.setBackgroundDrawable(stateDrawable);
		
		((TextView) okButton).setTextColor(Color.parseColor(Util.getCfg(activity).foregroundHEX));
		
		okButton.setOnClickListener(new DialogOkListener(dialog, activity, body, listener, categoria));
        
		// Uses the same font mapping as the password screen: types 1, 2 and 4 get Roboto Regular,
		// type 3 gets Roboto Light, and other values are left unchanged.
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
     * Each dialog gets its own instance, so every dialog starts with its own three attempts.
     */
    private static class DialogOkListener implements View.OnClickListener {
    	
    	private final View body;
    	private final OnPasswordAcceptedListener listener;
    	private final Categoria categoria;
    	private int attemptsAvailable = 3;
    	private Dialog dialog;
    	private EditText pinText;
    	private Animation shakeAnimation;
    	private Activity activity;
    	
        public DialogOkListener(Dialog dialog,Activity activity, View body, OnPasswordAcceptedListener listener, Categoria category) {
        	this.dialog = dialog;
        	this.activity = activity;
            this.body = body;
            this.listener = listener;
            this.categoria = category;
            shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);
            pinText = (EditText) dialog.findViewById(R.id.txtPassword);
        }
        
        @Override
       	public void onClick(View v) {
        	
        		String userAnsw = pinText.getText().toString();
       			
       			// Empty input only prompts and does not use up an attempt.
       			if(TextUtils.isEmpty(userAnsw)) {
       				Toast.makeText(activity, activity.getResources().getString(R.string.request_pin_code), Toast.LENGTH_SHORT).show();
       			} else if(!Util.isValidPassword(categoria.protectedStr, userAnsw)) {
       				// Starting from 3, the first and second misses report 2 and then 1 attempts
       				// left. The third miss reaches 0, shows the failure toast and dismisses
       				// without calling the listener.
       				--attemptsAvailable;
       				if(attemptsAvailable > 0) {
       					resetTextView(activity.getResources().getString(R.string.attemps_available) + attemptsAvailable);
       				} else {
       					resetTextView(activity.getResources().getString(R.string.pin_failed));
       					body.findViewById(R.id.btnOK).setEnabled(false);
       					dialog.dismiss();
       				}
       				
       			} else {
       				// The callback runs before dismiss, so the listener sees the dialog still
       				// open.
       				listener.onPasswordAccepted(categoria);
       				dialog.dismiss();
       			}
        	
        }
        
        private void resetTextView(String str) {
    		pinTextView.setText("");
    		pinTextView.startAnimation(shakeAnimation);
    		Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
    	}
    }

    /**
     * Callback for a correct answer; it receives the same Categoria that was passed to
     * createDialog.
     */
    public interface OnPasswordAcceptedListener {
    	public void onPasswordAccepted(Categoria categoria);
    }

    /**
     * The private constructor leaves the static createDialog as the only entry point.
     */
    private PasswordDialog() {
    	
    }
}
