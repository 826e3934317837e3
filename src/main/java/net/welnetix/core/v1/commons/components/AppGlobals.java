package net.welnetix.core.v1.commons.components;

import net.welnetix.core.v1.commons.imageutilities.ImageCache;

/**
 * Aplicación que conserva la caché de imágenes compartida.
 */
public class AppGlobals extends android.app.Application {

	/**
	 * Holds the shared image cache; stays null until setImageCache is called, so callers of
	 * getImageCache must handle null.
	 */
	private ImageCache mImageCache;

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}
}
