/*
 * Writes debug messages to logcat and, while DEBUG_MODE is true, appends them with a timestamp to
 * a text file on external storage. Log(msg) always writes a debug-level logcat line, then calls
 * Log(tag, msg). Only Log(tag, msg) checks DEBUG_MODE, and it hands off to registry_log for the
 * file write and a second, info-level logcat line. LogError turns an exception into a message with
 * its stack trace and sends it down the same path, and getLog reads the file back as one string.
 * Both Log methods are synchronized on the class, so appends made through them do not interleave.
 */
package net.welnetix.core.v1.commons.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Campo de ayuda para el desarrollador, incluye un método para mostrar información
 * por LogCat si el valor de la variable DEBUG_MODE es cierto.
 * Puede usarse un TAG por defecto o uno personalizado.
 */
public class Debug {
	public static final String DEFAULT_DEBUG_TAG = "Welnetix";
	/**
	 * Gates only the file write and the info-level line; Log(msg) writes its debug-level line
	 * whatever this holds.
	 */
	public static boolean DEBUG_MODE = false;
	
	public static synchronized void Log(String tag, String msg) {
		if (DEBUG_MODE)
			registry_log(tag, msg);
	}
	
	public static synchronized void Log(String msg) {
		Log.d(DEFAULT_DEBUG_TAG, msg);
		Log(DEFAULT_DEBUG_TAG, msg);
	}
	
	private static final String LOG_DIRECTORY_NAME = "AppACME/Log";
	private static final String LOG_FILE_NAME = "app_log.txt";
	
	private static void registry_log(String tag, String msg) {
		StringBuffer b = new StringBuffer();
		b.append(TimeUtil.formatTimeString(Calendar.getInstance().getTimeInMillis(), TimeUtil.SHORT_FULL_DATE_FORMAT));
		// The tag is left out of the file; each entry is the timestamp in dd/MM/yyyy HH:mm:ss
		// form, a space, the message and a newline.
		b.append(" " + msg + "\n");
		
		File filelog = getLogFileReference();
		
		if (filelog != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(filelog,true);
				fos.write(b.toString().getBytes());
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try { fos.close(); } catch (IOException e) {}
				}
			}
		}
	
		android.util.Log.i(tag, b.toString());
	}
	
	private static File getLogFileReference() {
		File result = null;
		if (!Utils.isExternalStorageAvailable(true)) return null;
		
		File logDir = new File(Environment.getExternalStorageDirectory(), LOG_DIRECTORY_NAME);
		// The result of mkdirs is ignored, but if it fails createNewFile throws and this method
		// still returns null, so callers skip the file.
		if (!logDir.exists()) {
			try {
				logDir.mkdirs();
			} catch (SecurityException e) {
				return null;
			}
		}

		result = new File(logDir, LOG_FILE_NAME);
		if (!result.exists()) {
			try {
				result.createNewFile();
			} catch (IOException e) {
				return null;
			}
		}
		
		return result;
	}
	
	public static String getLog(boolean delete) {
		StringBuffer b = new StringBuffer();
		
		String salida = "";
		String linea = null;
		boolean hasError = false;
		File fichero = getLogFileReference();
		if (fichero != null && fichero.length()>0) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(fichero));
				// Each line is followed by <br>, so lines a and b become a<br>b<br>.
				while ((linea = br.readLine())!=null) {
					b.append(linea);
					b.append("<br>");
				}
			} catch (Exception e) {
				hasError = true;
			}finally {
				if (br != null) {
					try { br.close(); } catch (IOException e) {}
				}
			}
			
			// On a read error the result stays empty and the file is not deleted.
			if (!hasError) {
				salida = b.toString();
				if (delete)
					fichero.delete();
			}
			
		}
		
		return salida;
	}
	
	public static void LogError(Exception e) {
		StringWriter stackTrace = new StringWriter();
		PrintWriter pw = new PrintWriter(stackTrace);
		e.printStackTrace(pw);
		String stack = " " + stackTrace.toString();
	
		StringBuilder b = new StringBuilder();
		
		b.append("Se ha producido un error\n\n");
		b.append("Mensaje de error: " + e.getMessage() + "\n");
		b.append("StackTrace del error: " + stack);
		
		try {
			stackTrace.close();
			pw.close();
		} catch (Exception e2) {
			
		}
		
		Debug.Log(b.toString());
	}
	
	public static class TimeUtil {

		public static final int ONLY_TIME_FORMAT = 1;
		public static final int ONLY_DATE_FORMAT = 2;
		public static final int LONG_FULL_DATE_FORMAT = 3;
		public static final int SHORT_FULL_DATE_FORMAT = 4;
		
		public static String formatTimeString(long milliseconds,int type) {
			Date date = new Date(milliseconds);
			
			String dateFormat;
			
			switch (type) {
								
				case ONLY_TIME_FORMAT: 
					dateFormat= "HH:mm:ss";
					break;
				case ONLY_DATE_FORMAT:
					dateFormat= "dd/MM/yyyy";
					break;
				case LONG_FULL_DATE_FORMAT:
					dateFormat= "EEE, d MMM yyyy HH:mm:ss";
					break;
				case SHORT_FULL_DATE_FORMAT:
				// Any unknown type value falls through to the short full format.
				default:
					dateFormat= "dd/MM/yyyy HH:mm:ss";
			}	
			
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			
			return sdf.format(date);
		}
	}
}
