package net.welnetix.core.v1.commons.imageutilities;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

import net.welnetix.core.v1.commons.util.Utils;

/**
 * Cache of files in one directory, bounded in bytes. The caller writes the file for a key at
 * createFilePath(key) itself; a key is in the cache while that file exists. Files not used for
 * the longest time are deleted when the cache is opened over its size.
 */
public class DiskLruCache {
	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private final File mCacheDir;
	private final long mMaxCacheByteSize;

	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		mMaxCacheByteSize = maxByteSize;
	}

	/**
	 * Opens the cache in cacheDir. When that directory can't be written or its volume has less
	 * free space than maxByteSize, a directory of the same name in the app's internal cache is
	 * used instead, so a cache is always returned.
	 * 
	 * @param context
	 * @param cacheDir
	 * @param maxByteSize
	 * @return the cache
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		if (!cacheDir.isDirectory() || !cacheDir.canWrite() || Utils.getUsableSpace(cacheDir) < maxByteSize) {
			cacheDir = new File(context.getCacheDir(), cacheDir.getName());
			cacheDir.mkdirs();
		}

		final DiskLruCache cache = new DiskLruCache(cacheDir, maxByteSize);
		cache.trimToSize();
		return cache;
	}

	/**
	 * @return the path of the file for key
	 */
	public String createFilePath(String key) {
		return new File(mCacheDir, CACHE_FILENAME_PREFIX + md5(key)).getAbsolutePath();
	}

	/**
	 * @return true if the file for key exists; it then counts as just used
	 */
	public boolean containsKey(String key) {
		final File file = new File(createFilePath(key));
		if (file.exists()) {
			file.setLastModified(System.currentTimeMillis());
			return true;
		}
		return false;
	}

	/**
	 * Deletes the least recently used files until the cache fits in its size.
	 */
	private void trimToSize() {
		final File[] files = mCacheDir.listFiles();
		if (files == null) {
			return;
		}

		long size = 0;
		for (File file : files) {
			size += file.length();
		}

		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
			}
		});

		for (int i = 0; i < files.length && size > mMaxCacheByteSize; i++) {
			if (files[i].getName().startsWith(CACHE_FILENAME_PREFIX)) {
				size -= files[i].length();
				files[i].delete();
			}
		}
	}

	/**
	 * Get a usable cache directory (external if available, internal otherwise).
	 * 
	 * @param context
	 * @param uniqueName
	 *            name of the directory inside the cache
	 * @return the directory, which may not exist yet
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		if (Utils.isExternalStorageAvailable(true) || !Utils.isExternalStorageRemovable()) {
			cacheDir = Utils.getExternalCacheDir(context);
		}
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return new File(cacheDir, uniqueName);
	}

	private static String md5(String key) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
			final StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
