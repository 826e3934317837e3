package net.welnetix.core.v1.commons.imageutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews off the UI thread. The bitmap for some data is produced by the
 * subclass in processBitmap and kept in the ImageCache under String.valueOf(data); while it
 * loads, the view shows the loading image.
 */
public abstract class ImageWorker {
	private static final int FADE_IN_TIME = 200;

	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = true;
	private boolean mExitTasksEarly = false;

	protected Context mContext;
	protected ImageWorkerAdapter mImageWorkerAdapter;

	protected ImageWorker(Context context) {
		mContext = context;
	}

	/**
	 * Shows the bitmap for data in imageView: at once when it is in the memory cache, otherwise
	 * the loading image until a background task has produced it. A view that is asked for other
	 * data before its task ends drops the old result.
	 * 
	 * @param data
	 *            what processBitmap needs, for ImageFetcher a URL
	 * @param imageView
	 */
	public void loadImage(Object data, ImageView imageView) {
		Bitmap bitmap = null;

		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
		}

		if (bitmap != null) {
			cancelWork(imageView);
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
			imageView.setImageDrawable(new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task));
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Loads the item at position num of the adapter set with setAdapter.
	 */
	public void loadImage(int num, ImageView imageView) {
		loadImage(mImageWorkerAdapter.getItem(num), imageView);
	}

	/**
	 * @return true when the bitmap of the adapter item at position is in the memory cache, so
	 *         loadImage(position, view) shows it without any background work.
	 */
	public boolean imageInCache(int position) {
		return mImageWorkerAdapter != null && mImageCache != null
				&& mImageCache.getBitmapFromMemCache(String.valueOf(mImageWorkerAdapter.getItem(position))) != null;
	}

	/**
	 * The image shown while a bitmap loads. A colour resource (m3 passes
	 * android.R.color.transparent) is no bitmap, so nothing is shown while loading.
	 */
	public void setLoadingImage(int resId) {
		mLoadingBitmap = "drawable".equals(mContext.getResources().getResourceTypeName(resId))
				? BitmapFactory.decodeResource(mContext.getResources(), resId) : null;
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	/**
	 * Uses the process-wide cache described by cacheParams. The cache is kept by the application
	 * (see ImageCache.findOrCreateCache), which outlives the activity of the fragment manager, so
	 * nothing has to be retained through it across configuration changes.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		setImageCache(ImageCache.findOrCreateCache(cacheParams));
	}

	/**
	 * If true, the bitmap fades in over the empty view once loaded.
	 */
	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * While true (the screen is paused), pending tasks skip their work and show nothing.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void setAdapter(ImageWorkerAdapter adapter) {
		mImageWorkerAdapter = adapter;
	}

	/**
	 * Produces the bitmap for data; runs on a background thread.
	 * 
	 * @return the bitmap, or null when there is none
	 */
	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Cancels the task loading into imageView, if any.
	 */
	public static void cancelWork(ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
		}
	}

	/**
	 * Cancels the task of imageView unless it already loads data.
	 * 
	 * @return false when the same data is already being loaded into imageView
	 */
	private static boolean cancelPotentialWork(Object data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			if (bitmapWorkerTask.data != null && bitmapWorkerTask.data.equals(data)) {
				return false;
			}
			bitmapWorkerTask.cancel(true);
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).getBitmapWorkerTask();
			}
		}
		return null;
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		final BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
		if (mFadeInBitmap) {
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), bitmapDrawable });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageDrawable(bitmapDrawable);
		}
	}

	/**
	 * Produces and caches the bitmap for one piece of data and shows it in the view, if the view
	 * still waits for this task.
	 */
	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final Object data;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(Object data, ImageView imageView) {
			this.data = data;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;

			if (!isCancelled() && !mExitTasksEarly && getAttachedImageView() != null) {
				bitmap = processBitmap(data);
			}

			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToCache(String.valueOf(data), bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled() || mExitTasksEarly) {
				return;
			}

			final ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				setImageBitmap(imageView, bitmap);
			}
		}

		/**
		 * @return the view, while it still shows this task's drawable
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			return (this == getBitmapWorkerTask(imageView)) ? imageView : null;
		}
	}

	/**
	 * The loading image, holding a reference back to the task loading the real bitmap.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Gives the data of each list position, for loadImage(int, ImageView) and imageInCache.
	 */
	public static abstract class ImageWorkerAdapter {
		public abstract Object getItem(int num);

		public abstract int getSize();
	}
}
