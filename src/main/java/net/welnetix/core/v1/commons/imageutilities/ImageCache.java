package net.welnetix.core.v1.commons.imageutilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import net.welnetix.core.v1.commons.components.AppGlobals;
import net.welnetix.core.v1.commons.util.Utils;

/**
 * Memory cache of decoded bitmaps, least recently used ones evicted first. There is one per
 * process: the application (AppGlobals) keeps it, so every screen shares the bitmaps already
 * decoded.
 */
public class ImageCache {
	/**
	 * Part of the VM's maximum memory the cache may take unless the parameters say otherwise.
	 */
	private static final float DEFAULT_MEM_CACHE_PERCENT = 0.125f;

	/**
	 * Holds the cache when the application is not an AppGlobals.
	 */
	private static ImageCache sImageCache;

	private final LruCache<String, Bitmap> mMemoryCache;

	private ImageCache(ImageCacheParams cacheParams) {
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Utils.getBitmapSize(bitmap);
			}
		};
	}

	/**
	 * Returns the process' cache, creating it with the default size on first use.
	 * 
	 * @param context
	 * @param uniqueName
	 *            name of the cache
	 */
	public static ImageCache findOrCreateCache(Context context, String uniqueName) {
		return findOrCreateCache(new ImageCacheParams(context, uniqueName));
	}

	/**
	 * Returns the process' cache, creating it with cacheParams on first use.
	 */
	static synchronized ImageCache findOrCreateCache(ImageCacheParams cacheParams) {
		final Context application = cacheParams.context.getApplicationContext();
		if (application instanceof AppGlobals) {
			final AppGlobals appGlobals = (AppGlobals) application;
			if (appGlobals.getImageCache() == null) {
				appGlobals.setImageCache(new ImageCache(cacheParams));
			}
			return appGlobals.getImageCache();
		}

		if (sImageCache == null) {
			sImageCache = new ImageCache(cacheParams);
		}
		return sImageCache;
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null && mMemoryCache.get(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * @return the cached bitmap, or null
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * Parameters used when the cache is created.
	 */
	public static class ImageCacheParams {
		public final Context context;
		public final String uniqueName;
		/** Size of the memory cache in bytes. */
		public int memCacheSize;

		public ImageCacheParams(Context context, String uniqueName) {
			this.context = context;
			this.uniqueName = uniqueName;
			setMemCacheSizePercent(DEFAULT_MEM_CACHE_PERCENT);
		}

		/**
		 * Sizes the memory cache as a part (0.25f = a quarter) of the VM's maximum memory.
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
		}
	}
}
