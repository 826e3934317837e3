package net.welnetix.core.v1.commons.components;

import android.preference.PreferenceManager;

import java.io.IOException;

import net.welnetix.core.v1.commons.imageutilities.ImageCache;
import net.welnetix.core.v1.commons.util.Consts;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v2.util.Util;

/**
 * Aplicación que conserva la caché de imágenes compartida.
 */
public class AppGlobals extends android.app.Application {

	/**
	 * Holds the shared image cache; stays null until setImageCache is called, so callers of
	 * getImageCache must handle null.
	 */
	private ImageCache mImageCache;

	@Override
	public void onCreate() {
		super.onCreate();
		// La configuracion del anunciante viaja con la aplicacion y se aplica en el primer
		// arranque, antes de que nada la lea.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Consts.PREF_ADVERTISER_CONFIGURED, false)) {
			try {
				Util.readNewJson(this, Util.getStringFromInputStream(getAssets().open("config.json")));
			} catch (IOException e) {
				Debug.LogError(e);
			}
		}
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}
}
