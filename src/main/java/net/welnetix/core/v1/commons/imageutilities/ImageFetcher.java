package net.welnetix.core.v1.commons.imageutilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.Utils;

/**
 * Fetches images over HTTP into a disk cache and decodes them resized to the target size.
 */
public class ImageFetcher extends ImageResizer {
	private static final String TAG = "AppLog";
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes is the size limit passed to the HTTP disk cache.
	 */
	private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
	public static final String HTTP_CACHE_DIR = "http";

	private Context mContext;

	/**
	 * Initialize providing a target image width and height for the processing images.
	 * 
	 * @param context
	 * @param imageWidth
	 * @param imageHeight
	 */
	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
		mContext = context;
	}

	/**
	 * Initialize providing a single target image size (used for both width and height);
	 * 
	 * @param context
	 * @param imageSize
	 */
	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
		mContext = context;
	}

	/**
	 * Downloads the bitmap and decodes it, falling back to the default image on failure.
	 * 
	 * @param data
	 *            The data to load the bitmap, in this case, a URL
	 * @return The resulting bitmap
	 */
	private Bitmap processBitmap(String data) {
		Debug.Log("processBitmap - " + data);

		final File f = downloadBitmap(mContext, data);

		Bitmap bitmap = null;

		// A null file means the download failed, so the bundled default image is shown instead of
		// nothing.
		if (f != null) {
			// Return a sampled down version
			bitmap = decodeSampledBitmapFromFile(f.toString(), mImageWidth, mImageHeight);
		}else{
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_img);
		}

		return bitmap;
	}

	/**
	 * Override to add special behavior for bitmap HTTP fetches
	 */
	@Override
	protected Bitmap processBitmap(Object data) {
		return processBitmap(String.valueOf(data));
	}

	/**
	 * Download a bitmap from a URL into the HTTP disk cache.
	 * 
	 * @param context
	 * @param urlString
	 *            The URL to fetch
	 * @return the cached file, or null if the download failed
	 */
	public static File downloadBitmap(Context context, String urlString) {

		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;

		File f = DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR);
		
		DiskLruCache cache = DiskLruCache.openCache(context, f, HTTP_CACHE_SIZE);
		
		// The cache path for the URL is worked out before the lookup, so a cache hit returns this
		// path without any network access.
		File cacheFile = new File(cache.createFilePath(urlString));
		
		if (cache.containsKey(urlString)) {
			Debug.Log("downloadBitmap - found in http cache - " + urlString);
			
		} else {
			Debug.Log("downloadBitmap - downloading - " + urlString);
			// Called before opening the connection so its setting applies to this request.
			Utils.disableConnectionReuseIfNecessary();
			try {
	
				final URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
	
				// The stream is read one byte at a time through 8192-byte buffers; the buffers are
				// what keep this from making a system call per byte.
				final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
	
				out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);
	
				int value;
				while((value = in.read()) != -1){
					out.write(value);
				}
	
			} catch (final IOException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
				// Returning null makes processBitmap fall back to the default image. Bytes already
				// written stay in the file.
				cacheFile = null;
	
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				// The stream is closed in finally so the file handle is released even when the
				// copy fails part way.
				if (out != null) {
					try {
						out.close();
					} catch (final IOException e) {
						Log.e(TAG, "Error in downloadBitmap - " + e);
					}
				}
			}
		}

		return cacheFile;
	}
}
