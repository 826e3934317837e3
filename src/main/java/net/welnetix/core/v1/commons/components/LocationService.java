/*
 * Watches the device location and posts a status-bar notification for each stored alert that is
 * marked new and lies within its range of the current fix. When created, it starts a looper thread
 * and sets a repeating alarm that starts the service again every thirty minutes. Each start runs
 * an alert download task and registers one listener for network and GPS updates on that thread.
 * Each fix reloads the alerts from the content provider and reads each alert's first location and
 * its image URLs before building the notification, which uses the alert id as its notification id.
 */
package net.welnetix.core.v1.commons.components;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.components.provider.AlertContract;
import net.welnetix.core.v1.commons.model.Notification;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v2.asynctask.GetAlertsGeoMarketingTask;
import net.welnetix.core.v2.geomarketing.Alert;
import net.welnetix.core.v2.geomarketing.AlertLocation;
import net.welnetix.core.v2.ui.DetailAlertActivity;

/**
 * Servicio que escucha los cambios de ubicación y muestra una notificación
 * por cada alerta nueva dentro de su rango.
 */
public class LocationService extends Service {

	public static final String BROADCAST_ACTION = "Hello Alert!";

	/**
	 * 120,000 ms. It is the minimum time between updates requested from each provider, and the
	 * window isBetterLocation uses to call one fix much newer or older than another.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * 60 * 60 * 1000 / 2 = 1,800,000 ms, the repeat interval of the alarm.
	 */
	private static final int THIRTY_MINUTES = 60 * 60 * 1000 / 2;

	public LocationManager locationManager;
	public MyLocationListener listener;
	/**
	 * Never assigned, so isBetterLocation always returns true for each update.
	 */
	public Location previousBestLocation = null;

	Intent intent;
	int counter = 0;
	/**
	 * Location updates arrive on this thread, so the alert images are downloaded off the main
	 * thread.
	 */
	HandlerThread listenerThread;

	/**
	 * Cleared and refilled by ObtenerAlertas on every fix, on the listener thread.
	 */
	private ArrayList<Alert> mAlerts = new ArrayList<Alert>();

	@Override
	public void onCreate() {
		super.onCreate();
		intent = new Intent(BROADCAST_ACTION);

		// Allow network calls on the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Must be started before onStart runs, since its looper is passed to each
		// requestLocationUpdates call. It is quit in onDestroy.
		listenerThread = new HandlerThread("LocationService");
		listenerThread.start();

		// Runs on every creation, but the PendingIntent built is the same each time, so the alarm
		// is replaced rather than added to.
		scheduledContentSync(getApplicationContext());
	}

	/**
	 * Programa el servicio {@link LocationService} para que se ejecute cada 30 minutos.
	 * 
	 * @param context
	 *            el contexto actual.
	 */
	public void scheduledContentSync(Context context) {
		// Registrar acción de actualización de contenido en la alarma
		Intent intent = new Intent(context, LocationService.class);
		// Request code 0 and no flags, so each call matches the same explicit intent for this
		// service.
		PendingIntent pIntent = PendingIntent.getService(context, 0, intent,
				0);

		// Alarma
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The first trigger is the current time, so the alarm fires at once and then every
		// 1,800,000 ms. RTC_WAKEUP wakes the device for it.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				THIRTY_MINUTES, pIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The Service default calls onStart, so each alarm or startService call reaches the work
		// there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A new task is made per start because an AsyncTask can execute only once. It gets the
		// application context before executing.
		GetAlertsGeoMarketingTask getAlerts = new GetAlertsGeoMarketingTask();
		getAlerts.setmContext(getApplicationContext());
		getAlerts.execute();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// One listener for the service's life: requesting updates again for it replaces its
		// earlier request when the alarm starts the service again.
		if (listener == null)
			listener = new MyLocationListener();
		// Only providers the device lists are requested. A minimum distance of 0 means updates
		// come by time alone, and both providers may deliver to the same listener.
		if (locationManager.getAllProviders().contains(
				LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, TWO_MINUTES, 0, listener,
					listenerThread.getLooper());
		}
		if (locationManager.getAllProviders().contains(
				LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, TWO_MINUTES, 0, listener,
					listenerThread.getLooper());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Decides whether a new fix should replace the current best one, first by age, then by
	 * accuracy and provider. Example: a fix 150,000 ms newer wins outright and one 150,000 ms
	 * older loses outright. Within two minutes, a more accurate fix wins even when it is older.
	 */
	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean result;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			result = true;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				result = true;
				// If the new location is more than two minutes older, it must
				// be worse
			} else if (isSignificantlyOlder) {
				result = false;
			} else

			{

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				// The float difference is truncated to int: 250.7 - 50.2 = 200.5 becomes 200,
				// which is not above 200, so that fix is not significantly less accurate. Larger
				// accuracy values are worse.
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					// A newer fix that is at least as accurate wins. A newer but less accurate one
					// wins only from the same provider and when it is worse by at most 200.
					result = true;
				} else if (isNewer && !isLessAccurate) {
					result = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					result = true;
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same, while null against a name does not.
		if (provider1 == null)
			return provider2 == null;
		return provider1.equals(provider2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.v("STOP_SERVICE", "DONE");
		// The listener is unregistered before the thread that delivers its updates stops.
		locationManager.removeUpdates(listener);
		listenerThread.quit();
	}

	/**
	 * Returns the thread already started, so the caller can only join or inspect it.
	 */
	public static Thread performOnBackgroundThread(final Runnable runnable) {
		final Thread t = new Thread() {
			@Override
			public void run() {
				runnable.run();
			}
		};
		t.start();
		return t;
	}

	public class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(final Location loc) {

			Log.i("**************************************", "Localizacion cambiada!");
			// Alerts are read again from the provider on each fix, so rows changed since the last
			// fix are used.
			ObtenerAlertas();

			if (mAlerts.size() != 0) {
				if (isBetterLocation(loc, previousBestLocation)) {
					for (int i = 0; i < mAlerts.size(); i++) {
						// get(0) below requires at least one stored location per alert; an alert
						// without one is skipped.
						List<AlertLocation> mAlertLocations = loadAlertLocations(mAlerts
								.get(i).get_id());
						if (mAlertLocations.isEmpty())
							continue;
						// Only the first stored location of an alert is used, and its strings must
						// parse as doubles.
						String latitude = mAlertLocations.get(0).getLatitude();
						String longitud = mAlertLocations.get(0).getLongitude();

						Location locationA = new Location("point A");

						locationA.setLatitude(Double.parseDouble(latitude));
						locationA.setLongitude(Double.parseDouble(longitud));

						Location locationB = new Location("point B");

						locationB.setLatitude(loc.getLatitude());
						locationB.setLongitude(loc.getLongitude());

						// The distance is in meters and uses latitude and longitude only.
						float distance = locationA.distanceTo(locationB);

						// The range string is parsed as a float in the same meters. Example: with
						// a distance of 120.0, range "150" notifies if the alert is new, while
						// range "100" does not.
						if (distance < Float.parseFloat(mAlerts.get(i)
								.getRange()) && mAlerts.get(i).isNew()) {
							ArrayList<String> mImagesAlert = getImagesURL(mAlerts
									.get(i).get_id());
							mAlerts.get(i).setContext(getApplicationContext());
							// setContext is called before markAsRead. The is_new value read
							// earlier decides this fix, and the next fix reads is_new from the
							// provider again.
							mAlerts.get(i).markAsRead();
							Notification notification = new Notification();
							notification.set_id("");
							notification.setCategory(999);
							notification.setCreationDate(mAlerts.get(i)
									.getVersionCode());
							notification
									.setDescription(mAlerts.get(i).getDescription());
							notification.setTitle(mAlerts.get(i).getTitle());
							// The cast keeps only the low 32 bits of the millisecond clock, so the
							// value can be negative.
							notification.setVersionCode((int) System
									.currentTimeMillis());

							Intent notificationIntent;

							notificationIntent = new Intent(
									getApplicationContext(),
									DetailAlertActivity.class);

							// DetailAlertActivity receives the notification, the alert, its id and
							// a flag marking a launch from the status bar.
							notificationIntent.putExtra(
									"com.welnetix.puublix2.extra.notification", notification);
							notificationIntent.putExtra("com.welnetix.puublix2.extra.alert",
									mAlerts.get(i));
							notificationIntent.putExtra(
									"idalerta",
									mAlerts.get(i).get_id());

							notificationIntent
									.putExtra(
											"com.welnetix.puublix2.extra.from_status_bar",
											true);

							String ticker = notification.getTitle();

							// The request code is the alert id parsed as an int, so the id must be
							// numeric. Each alert gets its own PendingIntent, and
							// FLAG_UPDATE_CURRENT refreshes the extras of one made earlier for
							// that alert.
							PendingIntent contentIntent = PendingIntent
									.getActivity(
											getApplicationContext(),
											Integer.valueOf(mAlerts.get(i)
													.get_id()), notificationIntent,
											PendingIntent.FLAG_UPDATE_CURRENT);

							Intent mapIntent = new Intent(
									android.content.Intent.ACTION_VIEW);

							// Uri.encode escapes the comma, so latitude "40.4" and longitude
							// "-3.7" give q=40.4%2C-3.7.
							Uri geoUri = Uri.parse("geo:0,0?q="
									+ Uri.encode(latitude + "," + longitud));

							mapIntent.setData(geoUri);

							// All map PendingIntents share request code 0, but their different geo
							// data keeps them apart.
							PendingIntent mapPendingIntent = PendingIntent
									.getActivity(getApplicationContext(), 0,
											mapIntent, 0);

							// Below Jelly Bean the legacy constructor and setLatestEventInfo are
							// used, without the map action or an expanded style.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								NotificationManager nm = (NotificationManager) LocationService.this
										.getSystemService(Service.NOTIFICATION_SERVICE);

								int icon = R.drawable.ic_launcher_app;
								long when = System.currentTimeMillis();
								android.app.Notification statusBarNotification = new android.app.Notification(
										icon, LocationService.this.getResources()
												.getString(R.string.app_name)
												+ ": " + ticker, when);

								statusBarNotification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
								statusBarNotification.defaults = android.app.Notification.DEFAULT_SOUND;
								statusBarNotification.defaults |= android.app.Notification.DEFAULT_VIBRATE;
								statusBarNotification.defaults |= android.app.Notification.DEFAULT_LIGHTS;
								statusBarNotification
										.setLatestEventInfo(
												getApplicationContext(),
												LocationService.this.getResources()
														.getString(R.string.app_name),
												ticker, contentIntent);

								statusBarNotification.number = Integer
										.valueOf(mAlerts.get(i).get_id());

								// Using the alert id as the notification id replaces an earlier
								// notification for the same alert instead of adding another.
								nm.notify(Integer.valueOf(mAlerts.get(i).get_id()),
										statusBarNotification);
							} else {

								NotificationCompat.Builder mbuilder;

								String ticker2 = notification.getTitle();
								// Not auto-cancelled, so it stays after a tap. It has maximum
								// priority and all defaults, and its action opens the map intent.
								mbuilder = new NotificationCompat.Builder(
										getApplicationContext())
										.setAutoCancel(false)
										.setSmallIcon(R.drawable.ic_launcher_app)
										.setContentTitle(
												LocationService.this.getResources()
														.getString(R.string.app_name))
										.setContentText(ticker2)
										.setDefaults(android.app.Notification.DEFAULT_ALL)
										.setPriority(NotificationCompat.PRIORITY_MAX)
										.addAction(
												android.R.drawable.ic_menu_mylocation,
												getApplicationContext()
														.getResources()
														.getString(R.string.llevame),
												mapPendingIntent)
										.setContentIntent(contentIntent);

								// getImagesURL returns null when there are no images, which is why
								// both checks are made. Only the first URL is shown.
								if (mImagesAlert != null && mImagesAlert.size() != 0) {

									// The image is fetched on this thread, listenerThread, not the
									// main thread. A failed download leaves a null bitmap.
									Bitmap myBitmapAlert = getBitmapFromURL(mImagesAlert
											.get(0));

									NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
									bigPicStyle.bigPicture(myBitmapAlert);
									bigPicStyle.setBigContentTitle(ticker2);
									bigPicStyle.setSummaryText(notification
											.getDescription());
									mbuilder.setStyle(bigPicStyle);
								} else {
									// Without an image, the expanded text is the title, a blank
									// line and the description.
									ticker2 = notification.getTitle() + "\n\n"
											+ notification.getDescription();

									mbuilder.setStyle(new NotificationCompat.BigTextStyle()
											.bigText(ticker2));
								}

								NotificationManager nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
								nm.notify(Integer.valueOf(mAlerts.get(i).get_id()),
										mbuilder.build());
							}

						}
					}
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	/**
	 * Replaces mAlerts with every row of the alerts table. An exception ends the loop and leaves
	 * the alerts read so far in the list.
	 */
	public void ObtenerAlertas() {
		mAlerts.clear();

		// Aquí se declaran las columnas a recuperar en la consulta para la tabla de
		// Alerts.

		String[] projection = { "_id",
				"version",
				"title",
				"description",
				"range",
				"is_new" };

		Cursor cursor = null;

		try {
			cursor = getContentResolver().query(AlertContract.Alerts.CONTENT_URI,
					projection, null, null, null);

			// A null cursor throws here and is caught below; the cursor is closed in finally.
			while (cursor.moveToNext()) {
				Alert alerta = new Alert();

				alerta.set_id(cursor.getString(cursor
						.getColumnIndex("_id")));
				alerta.setTitle(cursor.getString(cursor
						.getColumnIndex("title")));
				alerta.setDescription(cursor.getString(cursor
						.getColumnIndex("description")));
				alerta.setRange(cursor.getString(cursor
						.getColumnIndex("range")));
				alerta.setVersionCode(cursor.getInt(cursor
						.getColumnIndex("version")));
				// Any stored value above 0 counts as new.
				alerta.isNew(cursor.getInt(cursor
						.getColumnIndex("is_new")) > 0 ? true
						: false);

				mAlerts.add(alerta);
			}
		} catch (Exception ex) {
			Debug.LogError(ex);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Returns the coordinate strings of every location row for the alert. The list is empty, never
	 * null, when there are no rows or no cursor.
	 */
	private List<AlertLocation> loadAlertLocations(String idAlerta) {
		List<AlertLocation> mLocationsAvailable = new ArrayList<AlertLocation>();

		String[] projection = { "latitude",
				"longitude" };

		Cursor cursor = getContentResolver().query(AlertContract.Locations.CONTENT_URI,
				projection, "id_alert = ?",
				new String[] { idAlerta }, null);

		if (cursor != null && cursor.getCount() > 0) {

			Debug.Log("Hay localizaciones disponibles");
			while (cursor.moveToNext()) {
				AlertLocation location = new AlertLocation();
				location.setLatitude(cursor.getString(cursor
						.getColumnIndex("latitude")));
				location.setLongitude(cursor.getString(cursor
						.getColumnIndex("longitude")));

				mLocationsAvailable.add(location);
			}

			cursor.close();
		} else {
			Debug.Log("NO hay localizaciones disponibles");
			if (cursor != null)
				cursor.close();
		}

		return mLocationsAvailable;
	}

	/**
	 * Returns the alert's image URLs, or null rather than an empty list when there are no rows or
	 * no cursor.
	 */
	private ArrayList<String> getImagesURL(String idAlerta) {
		ArrayList<String> imgPaths = null;
		String[] projection = { "image_url" };

		Cursor cursor = getContentResolver().query(AlertContract.Images.CONTENT_URI,
				projection, "id_alert = ?",
				new String[] { idAlerta }, null);

		Debug.Log("Recuperar las imagenes de la id " + idAlerta);
		if (cursor != null && cursor.getCount() > 0) {

			imgPaths = new ArrayList<String>();

			while (cursor.moveToNext()) {
				imgPaths.add(cursor.getString(cursor.getColumnIndex(projection[0])));
			}

			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}

		return imgPaths;
	}

	/**
	 * Downloads and decodes the image on the calling thread. It returns null if the URL is
	 * malformed or the connection fails, since both throw IOException, or if the data cannot be
	 * decoded.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap bitmap = null;

		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}
}
