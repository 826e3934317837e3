package net.welnetix.core.v1.commons.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of the image detail layout (ImageDetailFragmentM1.getImageView gives it as this
 * type).
 */
public class ScaleImageView extends ImageView {

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
