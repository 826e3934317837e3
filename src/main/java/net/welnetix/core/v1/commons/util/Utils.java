package net.welnetix.core.v1.commons.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.welnetix.AppAcmeholamundwaer8y6h.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Utils {
	public static final int IO_BUFFER_SIZE = 8 * 1024;
	
	private static SimpleDateFormat mDateFormat;
	private static Point mScreenSize;
	private static Typeface typeFace;
	public static int getLongestScreenDimension(Context context) {
		Point p = Utils.getScreenSize(context);
		return (p.y > p.x) ? p.y : p.x;
	}

	public static int getScreenWidth(Context context) {
		if (mScreenSize == null)
			mScreenSize = getScreenSize(context);
		return mScreenSize.x;
	}

	public static int getScreenHeight(Context context) {
		if (mScreenSize == null)
			mScreenSize = getScreenSize(context);
		return mScreenSize.y;
	}
	
	private static Point getScreenSize(Context context) {
		Point p = new Point();
		Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		p.x = d.getWidth();
		p.y = d.getHeight();
		return p;
	}

	/**
	 * Devuelve la URI de la imagen, o una imagen por defecto si la URI es nula
	 * @param uri
	 * @return
	 */
	public static String getUriForImageThumb(String uri) {
		if (uri == null) //Imagen por defecto
			return "http://cdn.example/img_thumb/advrec/45/default_cover.png";
		return uri.replace("/img/", "/img/");	
	}
	
	public static String formatTimeString(long timeMillis) {
		String resultdate;
		Date resultdate_no_server = new Date(timeMillis);
		String language = Locale.getDefault().getLanguage();
		String pattern = "MMMM d";
		if (language.compareTo("es") == 0)
			pattern = "d 'de' MMMM";
		if (mDateFormat == null)
			mDateFormat = new SimpleDateFormat();
		mDateFormat.applyLocalizedPattern(pattern);
		resultdate = mDateFormat.format(resultdate_no_server);
		return resultdate;
	}
	
	public static String formatTimeString2(long timeMillis) {
		String resultdate;
		Date resultdate_no_server = new Date(timeMillis*1000);
		String language = Locale.getDefault().getLanguage();
		mDateFormat = null;
		if (mDateFormat == null)
			mDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		resultdate = mDateFormat.format(resultdate_no_server);
		return resultdate;
	}
	
	public static String formatTimeString3(long timeMillis) {
		String resultdate;
		Date resultdate_no_server = new Date(timeMillis);
		String language = Locale.getDefault().getLanguage();
		mDateFormat = null;
		if (mDateFormat == null)
			mDateFormat = new SimpleDateFormat("yyyy/MM/dd");
		resultdate = mDateFormat.format(resultdate_no_server);
		return resultdate;
	}
	
	public static String formatTimeString4(String fecha) {
		String cadena = "";
		  SimpleDateFormat sdfOrigen = new SimpleDateFormat( "yyyy-MM-dd"); 
		  try {
			Date fechaParse = sdfOrigen.parse(fecha);
			SimpleDateFormat sdfResult = new SimpleDateFormat("dd/MM/yyyy");
			cadena = sdfResult.format(fechaParse);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cadena;
	}
	
	public static void vibrate(Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
    }
	public static int convertFromDipToPixels(Context context, int dips) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, 
				context.getResources().getDisplayMetrics());
	}
	
	public static boolean networkAvailable(Context ctx) {
		ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		boolean netConnectionAvailable = false; 
		
		if (netInfo != null)
			netConnectionAvailable = netInfo.isAvailable() & netInfo.isConnected();
		
		return netConnectionAvailable;
	}
	
	/*************************************Tag: General methods******************************************/
	public static void changeTypeFace(Context context, ViewGroup root) {
	    for (int i = 0; i < root.getChildCount(); i++) {
	        View view = root.getChildAt(i);
	        if (view instanceof ViewGroup) {
	            changeTypeFace(context, (ViewGroup) view);
	        }
	        else if(view instanceof TextView){
	        	((TextView)view).setTypeface(getAnomolyFont(context));
	        } else if(view instanceof Button){
	        	((Button)view).setTypeface(getAnomolyFont(context));
	        }
	    }
	}
	public static Typeface getAnomolyFont(Context context){
		if(typeFace == null)
			typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Anomoly.ttf");
		return typeFace;
	}
	
	public static void share(Context context, String receiver, String subject, String body) {
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("text/plain");
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
		mailIntent.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
		try {
			context.startActivity(Intent.createChooser(mailIntent, context.getResources().getString(R.string.share)));
		} catch (ActivityNotFoundException ex) {
			Debug.LogError(ex);
			Toast.makeText(context, context.getResources().getString(R.string.error_no_email_clients), Toast.LENGTH_LONG).show();
		}
	}
	
	public static void requestSendMail(Context context, String receiver, String subject, String body) {
		Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
		mailIntent.setType("text/plain");
		if (receiver != null)
			mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
		mailIntent.setData(Uri.parse("mailto:"));
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
		mailIntent.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
		try {
			context.startActivity(Intent.createChooser(mailIntent, context.getResources().getString(R.string.contact)));
		} catch (ActivityNotFoundException ex) {
			Debug.LogError(ex);
			Toast.makeText(context, context.getResources().getString(R.string.error_no_email_clients), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Oculta la vista tras una animación de desvanecimiento.
	 */
	public static void hideAndAnimateView(Context context, final View view) {
		Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		view.startAnimation(animation);
	}
	
	/**
	 * Disables HTTP keep-alive on OS versions with the connection reuse bug.
	 */
	public static void disableConnectionReuseIfNecessary() {
		if (hasHttpConnectionBug()) {
			System.setProperty("http.keepAlive", "false");
		}
	}
	
	/**
	 * Check how much usable space is available at a given path.
	 *
	 * @param path The path to check
	 * @return The space available in bytes
	 */
	public static long getUsableSpace(File path) {
	    StatFs stats = new StatFs(path.getPath());
	    return (long) stats.getBlockSize() * stats.getAvailableBlocks();
	}
	
	/**
	 * Check if external storage is built-in or removable.
	 *
	 * @return True if external storage is removable (like an SD card), false
	 *         otherwise.
	 */
	public static boolean isExternalStorageRemovable() {
		boolean _isExternalStorageRemovable = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
			
				Method m = Environment.class.getDeclaredMethod("isExternalStorageRemovable", new Class[]{});
			    // isExternalStorageRemovable() is a static method, so we pass null as the receiver.
			    // It doesn't take any args, so we pass an empty array.
			    Object ret = m.invoke(null, new Object[]{});
			    if ((Boolean) ret)
			    	_isExternalStorageRemovable = true;
			    else
			    	_isExternalStorageRemovable = false;
			} catch (Exception ex) {
				_isExternalStorageRemovable = true;
			}
		}
		return _isExternalStorageRemovable;
	}
	
	 /**
     * Determine if external storage is available.
     * @param requireWriteAccess If true, a read-only mount does not count as available.
     * @return True if external storage is available, false otherwise.
     */
    public static boolean isExternalStorageAvailable(boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                return true;
        }
        return false;
    }

    /**
     * Get the external app cache directory.
     *
     * @param context The context to use
     * @return The external cache dir
     */
    public static File getExternalCacheDir(Context context) {
        if (Utils.hasExternalCacheDir()) {
        	 try {
        		 Method m = context.getClass().getMethod("getExternalCacheDir", new Class[]{});
        	    // getExternalCacheDir() is called on the context and takes no args.
        	    Object ret = m.invoke(context, new Object[]{});
        	    return (File) ret;
			} catch (Exception ex) {
			}
        }

        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }
	/**
     * Get the size in bytes of a bitmap.
     * @param bitmap
     * @return size in bytes
     */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
	
	/**
	 * Check if OS version has a http URLConnection bug.
	 *
	 * @return
	 */
    public static boolean hasHttpConnectionBug() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
    }

    /**
     * Check if OS version has built-in external cache dir method.
     *
     * @return
     */
    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
    
    public static boolean isAppExpired(Context c){
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
    	String expirationDateSecondsString = sharedPreferences.getString("exp_date", "0");
		// La app expira cuando la fecha de caducidad es menor a la actual
		long expDate = Long.parseLong(expirationDateSecondsString)*1000;
		long now = System.currentTimeMillis();

		// Si según el reloj local la app aún no ha caducado, se consulta por webservice la fecha actual
		if(expDate > now){
			if(Utils.networkAvailable(c)){
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000); 
				HttpClient httpclient = new DefaultHttpClient(httpParams);
				HttpResponse response;
				String responseString = null;
				try {
					response = httpclient.execute(new HttpGet("http://api.timeservice.example/api/date/format/json/"));
					StatusLine statusLine = response.getStatusLine();
					if(statusLine.getStatusCode() == HttpStatus.SC_OK){
						//Comprobación de que el servidor responde
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						out.close();
						responseString = out.toString();

						JSONObject obj = new JSONObject(responseString);
						if(obj.has("date")){
							now = obj.getLong("date");
							now *= 1000;
						}
					}
				} catch (Exception e) {
					Log.e("Util","Exception al comprobar caducidad",e);
				} 
			}
		}
		
		//La app ha caducado si la fecha de caducidad es anterior a la actual
		if(expDate <now){
			return true;
		} else 
			return false;
    }
}
