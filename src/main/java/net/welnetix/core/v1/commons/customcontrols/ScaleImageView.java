package net.welnetix.core.v1.commons.customcontrols;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image in the view and lets the user zoom it with two fingers or a
 * double tap, and move it with one finger while zoomed. A single tap is a click.
 */
public class ScaleImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	private Matrix mMatrix;
	private final float[] mValues = new float[9];
	/** Scale at which the image fits the view. */
	private float mMinScale = 1f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public ScaleImageView(Context context) {
		super(context);
		init(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);

		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (isZoomed()) {
					fitImage();
				} else {
					zoomTo(mMinScale * DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mMatrix.postTranslate(-distanceX, -distanceY);
				keepInView();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		// While zoomed, drags move the image instead of the pager holding it
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(isZoomed());
		}
		return true;
	}

	/**
	 * Scales the image to fit the view, centred.
	 */
	private void fitImage() {
		final Drawable drawable = getDrawable();
		// mMatrix is null while ImageView's constructor sets the image
		if (mMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}

		final float dw = drawable.getIntrinsicWidth();
		final float dh = drawable.getIntrinsicHeight();
		mMinScale = Math.min(getWidth() / dw, getHeight() / dh);
		mMatrix.setScale(mMinScale, mMinScale);
		mMatrix.postTranslate((getWidth() - dw * mMinScale) / 2f, (getHeight() - dh * mMinScale) / 2f);
		setImageMatrix(mMatrix);
	}

	/**
	 * Zooms to scale, kept between the fitting scale and MAX_ZOOM times it, around (focusX, focusY).
	 */
	private void zoomTo(float scale, float focusX, float focusY) {
		scale = Math.max(mMinScale, Math.min(scale, mMinScale * MAX_ZOOM));
		final float factor = scale / getScale();
		mMatrix.postScale(factor, factor, focusX, focusY);
		keepInView();
	}

	/**
	 * Moves the image so it covers the view where it is larger than it, and is centred where it
	 * is smaller.
	 */
	private void keepInView() {
		final Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		final RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		mMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	private static float offset(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2f - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	private float getScale() {
		mMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private boolean isZoomed() {
		return getScale() > mMinScale * 1.01f;
	}
}
