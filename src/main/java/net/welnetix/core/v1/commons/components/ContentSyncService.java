/*
 * Runs as a started Android service that downloads batches of notifications from a sync endpoint,
 * stores them through the Notification model, and then stops itself. onStartCommand keeps the
 * start Intent and pushes the next general sync alarm a day ahead. It then either calls
 * requestSyncContent at once or waits up to ten minutes for connectivity. requestSyncContent
 * launches SyncTask, and also SyncTaskPadre when the "has_parent" preference is true; each task
 * builds its URL in onPreExecute, downloads and parses JSON in doInBackground, and in
 * onPostExecute either broadcasts a result or posts a status-bar notification. The tasks share the
 * preferences (ids and last version codes) and the service fields isExternalRequest, remoteIntent
 * and mControlledShutdown; onDestroy restarts the service unless a stop was marked as controlled.
 */
package net.welnetix.core.v1.commons.components;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.model.Notification;
import net.welnetix.core.v1.commons.model.NotificationBase;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.SharedPreferencesCompat;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.config.Configuration;
import net.welnetix.core.v2.model.Categoria;
import net.welnetix.core.v2.ui.MainActivity;
import net.welnetix.core.v2.ui.PasswordActivity;
import net.welnetix.core.v2.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servicio que se encarga de sincronizar el contenido de las notificaciones.
 * Se encarga de:
 * 1) Sincronizar las notificaciones buscando en el servicio web si hay nuevas disponibles.
 * 2) Mostrar una notificación al usuario si se han descargado nuevos contenidos.
 * 3) Lanza un Intent que puede ser capturado con un BroadcastReceiver si así se
 * especificó al llamar para iniciar el servicio.
 * 4) Eliminar las notificaciones caducadas al finalizar una nueva posible descarga.
 */

@SuppressWarnings("ALL")
public class ContentSyncService extends Service {

    /**
     * Boolean extra on the start Intent; when true the sync starts without the connectivity check,
     * and the tasks broadcast their result instead of showing a status-bar notification.
     */
    public static final String EXTRA_ACTIVITY_REQUEST = "intent.extra.activity_request";
    /**
     * 24 * 60 = 1440 minutes, one day; scheduledContentSync uses it whenever it is given a wait of
     * 0.
     */
    public static final int TIME_BETWEEN_GENERAL_SYNC_REQUEST = 24 * 60;                // Minutos
    /**
     * Wait before retrying a personal sync whose result was INFO_NOT_AVAILABLE; passed as a
     * nonzero wait, so scheduledContentSync uses it as given.
     */
    public static final int TIME_BETWEEN_PERSONAL_SYNC_REQUEST = 60;                    // Minutos

    /**
     * Same action string as ConnectivityManager.CONNECTIVITY_ACTION; onStartCommand builds the
     * filter for networkStateListener from it.
     */
    private final String ACTION_NETWORK_STATE_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Outcome of a task's doInBackground: NEW_NOTIFICATIONS when at least one unexpired
     * notification was parsed, NO_UPDATES for 204, 404 or a parse that kept nothing, and
     * INFO_NOT_AVAILABLE for everything else, including no response, 423 and exceptions.
     */
    public enum SyncResult {
        NEW_NOTIFICATIONS,
        NO_UPDATES,
        INFO_NOT_AVAILABLE;
    }

    /**
     * Set to true just before each planned stopSelf; onDestroy restarts the service while it is
     * still false.
     */
    boolean mControlledShutdown = false;
    /**
     * Rewritten on every start command and read by both tasks' onPostExecute to choose between the
     * result broadcast and the status-bar path.
     */
    boolean isExternalRequest;
    /**
     * Written by SyncTask on its background thread and read later on the main thread by
     * CheckExpiredDateAndNotify; null when the last parse kept nothing.
     */
    private List<Notification> mNotificationsDownloaded;
    /**
     * Size of the batch above; only sent in the result broadcast when the result is
     * NEW_NOTIFICATIONS.
     */
    private int mNumberOfNewNotifications;
    private SharedPreferences mPreferences;
    private Context mContext;
    /**
     * Replaced on every start command; requestSyncContent reads it when called, so a sync started
     * by networkStateListener uses the extras of the latest start.
     */
    private Intent remoteIntent;
    /**
     * Created when the service is instantiated, on the main thread, so destroyAfterWait runs
     * there.
     */
    private Handler mTimerHandler = new Handler();
    /**
     * Guards unregisterReceiver in onDestroy, which throws if the receiver was never registered.
     */
    private boolean isRegisteredNetworkListener = false;
    private String parentId = "";
    /**
     * Recive las notificaciones de cambio de estado con la red.
     */
    private BroadcastReceiver networkStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to false and counts as connected; every connected broadcast
            // received while registered starts another requestSyncContent.
            boolean noConnectivity =
                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (noConnectivity) {
                Debug.Log("(networkListener) Se ha perdido la conexion de red");
            } else {
                Debug.Log("(networkListener) Se ha establecido la conexion de red");
                requestSyncContent();
            }
        }
    };
    /**
     * Ends the ten-minute wait for a network: marking the stop as controlled keeps onDestroy from
     * restarting the service right away.
     */
    private Runnable destroyAfterWait = new Runnable() {
        @Override
        public void run() {
            mControlledShutdown = true;
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Debug.Log("Iniciando servicio de sincronizacion ContentSyncService...");
        // The application context is kept for preferences, intents, notification building and
        // Notification.setContext in the tasks.
        mContext = getApplicationContext();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept so requestSyncContent and scheduledContentSync can read the personal sync extras
        // later; a sticky restart delivers a null Intent, which means a general sync.
        remoteIntent = intent != null ? intent : new Intent();

        // Verificar si ha sido una solicitud externar de sincronizacion de contenido
        isExternalRequest = remoteIntent.getBooleanExtra(EXTRA_ACTIVITY_REQUEST, false);

        // Programar la siguiente sincronizacion
        scheduledContentSync(mContext,0, false);

        // An external request skips the network check; offline, requestUpdateToServer returns null
        // and the result is INFO_NOT_AVAILABLE.
        if (isExternalRequest) {
            requestSyncContent();
        } else if (!Utils.networkAvailable(mContext)) {
            IntentFilter filter = new IntentFilter(ACTION_NETWORK_STATE_CHANGE);
            registerReceiver(networkStateListener, filter);
            isRegisteredNetworkListener = true;
            mTimerHandler.postDelayed(destroyAfterWait, 10 * 60 * 1000); // 10 minutos de espera
        } else {
            requestSyncContent();
        }

        return Service.START_STICKY; // Permite que el servicio sea ejecutado de forma continua (sticky)
    }

    /**
     * Solicita una sincronización al servidor.
     */
    private void requestSyncContent() {
        // Crear el AsyncTask y pasarle el parametro indicando si se debe realizar una
        // sincronizacion personal o general. Un valor de true indica que se realizara una
        // sincronizacion personal.
        SyncTask syncTask = new SyncTask();
        // The flag is passed to execute and becomes params[0], which decides whether the task
        // stores a new last version code.
        boolean syncPersonalNotification = false;
        if (remoteIntent.getBooleanExtra("com.welnetix.puublix2.extra.sync_personal_content", false)) {
            syncPersonalNotification = true;
            // Fields must be set before execute, because execute calls onPreExecute on this thread
            // at once and that builds the URL from them.
            syncTask.syncPersonalNotification = syncPersonalNotification;
            syncTask.versionCodePesonalNotification = remoteIntent.getStringExtra("com.welnetix.puublix2.extra.id_personal_content");
        }

        syncTask.execute(syncPersonalNotification);

        // Defaults to false, so only SyncTask runs unless the preference was stored as true.
        boolean has_parent = mPreferences.getBoolean("has_parent",false);

        if(has_parent){


            // Runs the same sync against the parent account with the same personal extras; each
            // task calls stopSelf when it finishes.
            SyncTaskPadre syncTaskPadre = new SyncTaskPadre();
            boolean syncPersonalNotificationPadre = false;
            if (remoteIntent.getBooleanExtra("com.welnetix.puublix2.extra.sync_personal_content", false)) {
                syncPersonalNotificationPadre = true;
                syncTaskPadre.syncPersonalNotification = syncPersonalNotificationPadre;
                syncTaskPadre.versionCodePesonalNotification = remoteIntent.getStringExtra("com.welnetix.puublix2.extra.id_personal_content");
            }

            syncTaskPadre.execute(syncPersonalNotificationPadre);

        }
    }

    /**
     * Programa una sincronización con el servidor. La operación de sincronización la realizará
     * el sistema operativo Android y enviará el Intent que se le pase (el propio Service),
     * que como ya se ha descrito inicia el proceso de sincronización. Los parametros indican lo
     * siguiente:
     *   context: Proporciona acceso al contexto de los recursos de la aplicación actual.
     *   timeUntilNextSync: Proporciona un tiempo a esperar (en minutos) hasta la próxima sincronización.
     *   syncPersonalContent: Indica que la sincronización será del tipo personal si valor es <i>true</i>,
     *   o general en caso de que sea <i>false</i>.
     * @param context Contexto de los recursos de la aplicación actual.
     * @param timeUntilNextSync El tiempo a esperar hasta la proxima sincronización.
     * @param syncPersonalContent Especifica si se realiza una sincronizacion personal (true) o
     *                            general (false).
     */
    public void scheduledContentSync(Context context, int timeUntilNextSync, boolean syncPersonalContent) {
        Debug.Log("Programando proxima sincronizacion " + (syncPersonalContent ? "personal..." : "general..."));
        Intent intent = new Intent(context, ContentSyncService.class);
        // Personal alarms copy the personal id from remoteIntent, so remoteIntent must be set
        // before this is called with true; onStartCommand sets it before its own call.
        if (syncPersonalContent) {
            intent.putExtra("com.welnetix.puublix2.extra.sync_personal_content", true);
            intent.putExtra("com.welnetix.puublix2.extra.id_personal_content",
                    remoteIntent.getStringExtra("com.welnetix.puublix2.extra.id_personal_content"));
        }

        Calendar timeToExec = Calendar.getInstance();
        // Example: a wait of 60 sets the alarm 60 minutes from now; a wait of 0 sets it 1440
        // minutes from now.
        timeToExec.add(Calendar.MINUTE, (timeUntilNextSync == 0 ? TIME_BETWEEN_GENERAL_SYNC_REQUEST : timeUntilNextSync));

        // Each kind has its own request code, so a call replaces the alarm of its own kind set
        // before, not the other kind's; FLAG_UPDATE_CURRENT gives it this call's extras.
        PendingIntent pIntent = PendingIntent.getService(context, syncPersonalContent ? 1 : 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the Intent to this
        // service.
        alarm.set(AlarmManager.RTC_WAKEUP, timeToExec.getTimeInMillis(), pIntent);

        Debug.Log("Fecha de proxima sincronizacion: " +
                Debug.TimeUtil.formatTimeString(timeToExec.getTimeInMillis(), Debug.TimeUtil.SHORT_FULL_DATE_FORMAT));
    }

    @Override
    public void onDestroy() {
        if (isRegisteredNetworkListener) {
            // The listener is only registered while waiting for a network, so only then is it
            // unregistered here.
            unregisterReceiver(networkStateListener);
            networkStateListener = null;
        }

        // Drops a pending timeout so it cannot call stopSelf after the service is gone.
        mTimerHandler.removeCallbacks(destroyAfterWait);

        // A stop not marked as controlled, such as one made by the system, starts the service
        // again with an Intent without extras, which means a general sync.
        if (!mControlledShutdown) {
            Intent intent = new Intent(this, ContentSyncService.class);
            startService(intent);
        }

        Debug.Log("Finalizada ejecucion de ContextSyncService");

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null; // No binding
    }

    /**
     * Posts one status-bar notification that opens notificationIntent; the fixed id 100 makes each
     * call replace the previous one.
     */
    public void createStatusBarNotification(Intent notificationIntent, int numNotifications) {
        int icon = R.drawable.ic_launcher_app;
        // The plural form is chosen from numNotifications and the same number is formatted into
        // the text.
        String tickerText = getResources().getQuantityString(R.plurals.ticker_new_update, numNotifications, numNotifications);
        long mWhen = System.currentTimeMillis();

        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an earlier matching
        // PendingIntent with those of notificationIntent.
        PendingIntent intent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        android.app.Notification notification = new android.app.Notification(icon,
                getResources().getString(R.string.app_name) + ": " + tickerText, mWhen);

        // Tapping the notification removes it; lights are always on, while sound and vibration
        // follow preferences that default to true.
        notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
        notification.defaults =  android.app.Notification.DEFAULT_LIGHTS;

        if (mPreferences.getBoolean("issue_sound", true)) {
            notification.defaults |= android.app.Notification.DEFAULT_SOUND;
        }

        if (mPreferences.getBoolean("issue_vibration", true)) {
            notification.defaults |= android.app.Notification.DEFAULT_VIBRATE;
        }

        notification.setLatestEventInfo(mContext, getResources().getString(R.string.app_name), tickerText, intent);
        // Shows the batch size as the notification's count.
        notification.number = numNotifications;

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(100, notification);
    }

    //******************************************************************************************
    // Tarea asíncrona que se encarga de sincronizar las notificaciones.
    //******************************************************************************************

    private class SyncTask extends AsyncTask<Boolean, Void, SyncResult> {

        /**
         * Set by requestSyncContent before execute; true selects the personal URL in onPreExecute.
         */
        public boolean syncPersonalNotification = false;
        public String versionCodePesonalNotification;
        /**
         * Built on the main thread in onPreExecute and read on the background thread in
         * requestUpdateToServer.
         */
        StringBuilder uriSyncService;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Determinar la URL a la que se hara el request.
            // Si esta tarea se ejecutara para una sincronizacion personal, el servicio debe estar
            // especificado en el Intent inicial.
            if (syncPersonalNotification) {

                uriSyncService = new StringBuilder();
                uriSyncService.append("https://sync.example/api/personalnotification/index/")
                        .append(versionCodePesonalNotification);

            } else {

                // General URL is base, advertiser id, '/', then last_version_code; example: id
                // "42" and code "17" give ".../index/42/17", and a never-stored code gives
                // ".../index/42/0".
                String idAdvertiser = mPreferences.getString("id", "");
                uriSyncService = new StringBuilder();
                uriSyncService.append("https://sync.example/api/notification/index/")
                        .append(idAdvertiser).append('/')
                        .append(mPreferences.getString("last_version_code", "0"));
            }

            Debug.Log("URL de servicio : " + uriSyncService.toString());
        }

        @Override
        protected SyncResult doInBackground(Boolean... params) {
            // Holds the same flag as syncPersonalNotification, because requestSyncContent passes
            // it to execute.
            boolean isPersonalNotification = params[0];
            // Stays INFO_NOT_AVAILABLE for no response, an unlisted status, a null entity, an
            // unreadable body, or an exception while storing.
            SyncResult returnCode = SyncResult.INFO_NOT_AVAILABLE;

            // Null when the request threw, for example on timeout or with no network.
            HttpResponse response = requestUpdateToServer();
            if (response != null) {
                switch (response.getStatusLine().getStatusCode()) {
                    // 410 is handled exactly like 200: the body is read and parsed.
                    case HttpStatus.SC_GONE:
                    case HttpStatus.SC_OK:      // Hay nuevas notificaciones disponibles
                        Debug.Log("Hay nuevas notificaciones disponibles");
                        HttpEntity entity = response.getEntity();
                        Intent broadcastIntent = null;

                        if (entity != null) {
                            try {
                                String jsonResponse = convertStreamToString(entity.getContent());
                                if (jsonResponse != null) {
                                    mNotificationsDownloaded = getNotificationsFromJson(jsonResponse);
                                    if (mNotificationsDownloaded != null) {
                                        mNumberOfNewNotifications = mNotificationsDownloaded.size();
                                        // Tracks the highest version code in the batch, starting
                                        // from -1; example: codes 5, 9 and 7 store 9. Expired
                                        // notifications are already dropped, so they never raise
                                        // it.
                                        int lastVersionCode = -1;
                                        Debug.Log("Descargadas " + mNumberOfNewNotifications +
                                                " notificaciones");

                                        for (Notification notification : mNotificationsDownloaded) {
                                            if (notification.getVersionCode() > lastVersionCode) {
                                                lastVersionCode = notification.getVersionCode();
                                            }

                                            notification.setContext(mContext);
                                            if (!notification.alreadyExist()) {
                                                // La notificacion no existe, insertarla.
                                                notification.save();
                                                // Only the first notification decides the broadcast:
                                                // for [new A, existing B] one add broadcast with no
                                                // extras is sent, while for [existing B, new A] one
                                                // update broadcast carrying B is sent.
                                                if (broadcastIntent == null) {
                                                    broadcastIntent = new Intent(
                                                            "com.welnetix.puublix2.action.remote_add_notification");
                                                }
                                                Debug.Log("Instanciado Intent de agregacion");
                                            } else {
                                                // La notificacion existe, entonces actualizarla.
                                                notification.update();
                                                if (broadcastIntent == null) {
                                                    broadcastIntent = new Intent(
                                                            "com.welnetix.puublix2.action.remote_update_notification");
                                                    broadcastIntent.putExtra(
                                                            "com.welnetix.puublix2.extra.notification", notification);
                                                    Debug.Log("Instanciado Intent de actualizacion");
                                                }
                                            }
                                        }

                                        // One broadcast per batch, sent after every notification
                                        // has been saved or updated.
                                        sendBroadcast(broadcastIntent);

                                        // The personal URL does not include last_version_code, so
                                        // a personal batch must not move the general cursor.
                                        if (!isPersonalNotification) {
                                            // Actualizar el last version code solo si las
                                            // notificaciones se han sincronizado de forma general
                                            updateLastVersionCode(lastVersionCode);
                                        }

                                        returnCode = SyncResult.NEW_NOTIFICATIONS;
                                    } else {
                                        // A null list means the JSON was empty, fully expired or
                                        // failed to parse as JSON.
                                        returnCode = SyncResult.NO_UPDATES;
                                    }

                                }

                            } catch (Exception e) {
                                // An exception in the loop leaves returnCode at INFO_NOT_AVAILABLE
                                // even when some notifications were already saved.
                                Debug.LogError(e);
                            } finally {
                                try {
                                    // Runs whether parsing succeeded or not, releasing the
                                    // response body; entity is known to be non-null here.
                                    entity.consumeContent();
                                } catch (IOException e) {
                                    Debug.LogError(e);
                                }
                            }
                        }
                        break;

                    // 204 and 404 both mean nothing new for this request.
                    case HttpStatus.SC_NO_CONTENT:
                    case HttpStatus.SC_NOT_FOUND:
                        Debug.Log("No hay nuevas notificaciones disponibles");
                        returnCode = SyncResult.NO_UPDATES;
                        break;

                    // For a personal sync this result leads to the hourly retry scheduled in
                    // CheckExpiredDateAndNotify.
                    case HttpStatus.SC_LOCKED:
                        returnCode = SyncResult.INFO_NOT_AVAILABLE;
                        break;
                }
            }

            // Runs after every outcome, failed requests included, so expired rows are swept on
            // each sync.
            deleteExpiredNotifications();

            return returnCode;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            // Runs on the main thread; the count extra is only added for NEW_NOTIFICATIONS, so
            // receivers must treat it as optional.
            if (isExternalRequest) {
                Intent broadcastIntent = new Intent("com.welnetix.puublix2.action.ACTION_SYNC_RESULT");
                Bundle messenger = new Bundle();
                messenger.putSerializable("com.welnetix.puublix2.extra.sync_service_result", result);
                if (result == SyncResult.NEW_NOTIFICATIONS) {
                    messenger.putInt("com.welnetix.puublix2.extra.num_notifications", mNumberOfNewNotifications);
                }

                broadcastIntent.putExtras(messenger);
                sendBroadcast(broadcastIntent);

            } else {
                // Comprobar si la aplicacion esta activa
                new CheckExpiredDateAndNotify(result, syncPersonalNotification).execute("");
            }
            // Marked before stopSelf so onDestroy does not start the service again.
            mControlledShutdown = true;
            stopSelf();

        }

        /**
         * Deletes rows whose end_date is before the current time in milliseconds, the unit
         * getNotificationsFromJson converts dates to before they are saved.
         */
        private void deleteExpiredNotifications() {
            Cursor cursor = null;
            String[] columns = {"_id", "end_date"};

            try {
                cursor = getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI,
                        columns, "end_date < ?",
                        new String[]{String.valueOf(System.currentTimeMillis())}, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        Debug.Log("Eliminar notificaciones caducadas...");
                    }

                    // Each row is deleted through its own id URI; a delete that removes nothing is
                    // skipped without a log line.
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        Uri uri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, id);
                        if (getContentResolver().delete(uri, null, null) > 0) {
                            Debug.Log("Eliminada la notificacion con id " + id);
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure is logged and the sweep stops; the finally block still closes the
                // cursor.
                Debug.Log("Se ha producido una excepcion intentando eliminar las notificaciones caducadas");
                Debug.LogError(e);

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private void updateLastVersionCode(int lastVersionCode) {
            SharedPreferences.Editor editor = mPreferences.edit();
            // Stored as a string because onPreExecute reads it with getString and appends it to
            // the URL.
            editor.putString("last_version_code", String.valueOf(lastVersionCode));
            SharedPreferencesCompat.apply(editor);

            Debug.Log("Nuevo last_version_code registrado: " + lastVersionCode);
        }

        private HttpResponse requestUpdateToServer() {
            HttpResponse response = null;

            // Preparar disable pool
            Utils.disableConnectionReuseIfNecessary();

            // Preparar request
            HttpGet getRequest = new HttpGet(uriSyncService.toString());

            HttpParams httpParameters = new BasicHttpParams();
            // Both the connect and the socket-read timeout are 10000 ms, so a silent server fails
            // after 10 seconds rather than blocking the task.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);

            // Ejecutar
            DefaultHttpClient client = new DefaultHttpClient(httpParameters);
            try {
                response = client.execute(getRequest);
            } catch (Exception e) {
                // On any failure the request is aborted and null is returned; doInBackground then
                // keeps INFO_NOT_AVAILABLE.
                getRequest.abort();
                Debug.LogError(e);
            }

            return response;
        }

        private String convertStreamToString(InputStream in_stream) {
            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in_stream));
            StringBuilder buffer = new StringBuilder();
            String strLine = null;

            try {
                // readLine drops line breaks, so lines are joined without separators; JSON strings
                // cannot hold raw line breaks, so parsing is unaffected.
                while ((strLine = reader.readLine()) != null) {
                    buffer.append(strLine);
                }

            } catch (IOException e) {
                Debug.LogError(e);
                // On a read error the partial text is discarded and null is returned, which the
                // caller treats as no body.
                buffer = null;

            } finally {
                try {
                    in_stream.close();
                } catch (IOException e) {
                    Debug.LogError(e);
                }
            }

            return buffer != null ? buffer.toString() : null;
        }

        public List<Notification> getNotificationsFromJson(String jsonResponse) {
            List<Notification> notifications = new ArrayList<Notification>();

            // Configurar el Json para que se pueda traducir con GSON
            // Cambiar "id" por "_id"
            jsonResponse = jsonResponse.replace("\"id\":", "\"_id\":");

            try {
                JSONObject o = new JSONObject(jsonResponse);
                // A missing "notifications" key throws JSONException, which makes the method
                // return null.
                JSONArray arrayNotifications = o.getJSONArray("notifications");
                Gson parser = new Gson();
                int size = arrayNotifications.length();

                for (int i = 0; i < size; i++) {
                    // getString on an object element returns its JSON text, which Gson then maps
                    // to a Notification.
                    String jsonString = arrayNotifications.getString(i);
                    Notification notification = parser.fromJson(jsonString, Notification.class);

                    // Convertir las fechas en milisegundos
                    long start_date = notification.getStartDate() * 1000;
                    notification.setStartDate(start_date);
                    // The end date read here is still the server's seconds value and is cast from
                    // Object to Long before scaling.
                    long end_date = (Long) notification.getEndDate(NotificationBase.DATE_FORMAT.MILISECONDS)
                            * 1000;
                    notification.setEndDate(end_date);

                    // Keeps only notifications that end after now; the rest are neither stored nor
                    // counted.
                    if (end_date > System.currentTimeMillis()) {
                        notifications.add(notification);
                    }
                }

                // An empty result becomes null so callers need only one null check to detect
                // nothing new.
                if (notifications.size() == 0) {
                    notifications = null;
                }

                return notifications;

            } catch (JSONException e) {
                // Only JSONException is caught here; Gson errors reach the catch block in
                // doInBackground.
                Debug.LogError(e);
            }

            return null;
        }

    }

    //******************************************************************************************
    //************************* CHECAR SI LA APLCIACION ESTA CADUCADA **************************
    // Verifica si la fecha de la aplicacion es expirada; en caso de no estarlo se
    // indicaran las nuevas notificaciones en la barra de estado del dispositivo.
    //******************************************************************************************
    class CheckExpiredDateAndNotify extends AsyncTask<String, String, Boolean> {

        /**
         * Result and personal flag copied from the SyncTask that started this check.
         */
        final SyncResult syncResult;
        final boolean syncPersonalNotification;

        public CheckExpiredDateAndNotify(SyncResult result, boolean syncPersonal) {
            syncResult = result;
            syncPersonalNotification = syncPersonal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... uri) {
            // Runs the expiry check off the main thread.
            return Utils.isAppExpired(mContext);
        }

        @Override
        protected void onPostExecute(Boolean isExpired) {
            // An expired app shows nothing and schedules no retry.
            if (!isExpired) {
                if (syncResult == SyncResult.NEW_NOTIFICATIONS) {

                    Intent intent = new Intent(mContext, MainActivity.class);
                    // Reads the service field written by SyncTask, not the list kept by
                    // SyncTaskPadre.
                    Notification notification = mNotificationsDownloaded.get(0);

                    // More than one notification opens MainActivity with CLEAR_TOP; a single one
                    // is routed by its category.
                    if (mNotificationsDownloaded.size() > 1) {
                        intent = new Intent(mContext, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else {
                    	int pushId = notification.getCategory();

                    	Configuration cfg =  Util.getCfg(mContext);
    	            	// The notification's category is a push id that must be mapped to an
    	            	// internal category id; when there is no mapping, the main screen opens.
    	            	Integer catId = cfg.categoryIdMapFromPushId.get(pushId);
    	            
    	            	if(catId!=null){
    	            		
    	            		Categoria categoria = cfg.categoryMapById.get(catId);
    	            		if(categoria != null){
    	            			// A password-protected category opens PasswordActivity with only
    	            			// the category id; the notification itself is not passed.
    	            			if(categoria.isPasswordProtected()){  
    	            				intent = new Intent(mContext, PasswordActivity.class);
    	            				intent.putExtra("com.welnetix.puublix2.extra.category_id", catId);
    	            			} else{
    	            				
    	            				// The "loyalty" entry of the category's extraData chooses
    	            				// between the two detail activity classes.
    	            				boolean isLoyalty = (Boolean)categoria.extraData.get("loyalty");
    	            				if(isLoyalty) {
    	            					Class<?> actividad = Util.getDetailFidelizacionNotificationActivityClass(mContext);
    	            					intent = new Intent(mContext, actividad);
    	            				} else {
    	            					Class<?> actividad = Util.getDetailNotificationActivityClass(mContext);
    	            					intent = new Intent(mContext, actividad);
    	            				}
    	            				// Mandar a llamar la actividad de detalle de la notificacion.
    	                            intent.putExtra("com.welnetix.puublix2.extra.notification", notification);
    	                            // Marks that the detail screen was opened from the status bar.
    	                            intent.putExtra("com.welnetix.puublix2.extra.from_status_bar", true);
    	            			}
    	            		}
    	            	} 
                    }

                    // The issue_notification preference defaults to true; example: a batch of
                    // three whose first notification is in the banner category posts nothing at
                    // all.
                    if (mPreferences.getBoolean("issue_notification", true) &&
                            mNotificationsDownloaded.get(0).getCategory() != Util.getCfg(mContext).idBannerCategory) {

                        createStatusBarNotification(intent, mNotificationsDownloaded.size());
                    }

                } else if (syncResult == SyncResult.INFO_NOT_AVAILABLE && syncPersonalNotification) {
                    // Only a personal sync with INFO_NOT_AVAILABLE retries; its alarm uses request
                    // code 1, so it does not replace the general alarm.
                    scheduledContentSync(mContext,TIME_BETWEEN_PERSONAL_SYNC_REQUEST, true);
                }
            } else {
                Log.d("UTIL", "Notificación capturada por aplicación caducada");
            }
        }
    }

    //******************************************************************************************
	// Tarea asíncrona que se encarga de sincronizar las notificaciones del padre.
	//******************************************************************************************

    private class SyncTaskPadre extends AsyncTask<Boolean, Void, SyncResult> {

        /**
         * Set by requestSyncContent before execute, like in SyncTask; true selects the personal
         * URL.
         */
        public boolean syncPersonalNotification = false;
        public String versionCodePesonalNotification;
        StringBuilder uriSyncService;
        // The parent's own batch and count, apart from those SyncTask's notify step reads.
        private List<Notification> mNotificationsDownloaded;
        /**
         * Size of this task's own batch, sent in its result broadcast.
         */
        private int mNumberOfNewNotifications;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Determinar la URL a la que se hara el request.
            // Si esta tarea se ejecutara para una sincronizacion personal, el servicio debe estar
            // especificado en el Intent inicial.
            if (syncPersonalNotification) {

                uriSyncService = new StringBuilder();
                uriSyncService.append("https://sync.example/api/personalnotification/index/")
                        .append(versionCodePesonalNotification);

            } else {

                // Same URL shape as SyncTask, but from id_parent and last_version_code_parent;
                // example: parent id "7" with no stored code gives ".../index/7/0".
                uriSyncService = new StringBuilder();
                uriSyncService.append("https://sync.example/api/notification/index/")
                        .append(mPreferences.getString("id_parent", "")).append('/')
                        .append(mPreferences.getString("last_version_code_parent", "0"));
            }

            Debug.Log("URL de servicio : " + uriSyncService.toString());
        }

        @Override
        protected SyncResult doInBackground(Boolean... params) {

            boolean isPersonalNotification = params[0];
			SyncResult returnCode = SyncResult.INFO_NOT_AVAILABLE;

            // Uses this class's own request method, with the same 10-second timeouts.
            HttpResponse response = requestUpdateToServer();
            if (response != null) {
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_GONE:
                    case HttpStatus.SC_OK:
                        Debug.Log("Hay nuevas notificaciones disponibles");
                        HttpEntity entity = response.getEntity();
                        Intent broadcastIntent = null;

                        if (entity != null) {
                            try {
                                String jsonResponse = convertStreamToString(entity.getContent());
                                if (jsonResponse != null) {
                                    // Writes this task's own fields, so SyncTask's results stay
                                    // as SyncTask left them.
                                    mNotificationsDownloaded = getNotificationsFromJson(jsonResponse);
                                    if (mNotificationsDownloaded != null) {
                                        mNumberOfNewNotifications = mNotificationsDownloaded.size();
                                        int lastVersionCode = -1;
                                        Debug.Log("Descargadas " + mNumberOfNewNotifications +
                                                " notificaciones");

                                        for (Notification notification : mNotificationsDownloaded) {
                                            if (notification.getVersionCode() > lastVersionCode) {
                                                lastVersionCode = notification.getVersionCode();
                                            }

                                            notification.setContext(mContext);
                                            if (!notification.alreadyExist()) {
                                                // La notificacion no existe, insertarla.
                                                notification.save();
                                                if (broadcastIntent == null) {
                                                    broadcastIntent = new Intent(
                                                            "com.welnetix.puublix2.action.remote_add_notification");
                                                }
                                                Debug.Log("Instanciado Intent de agregacion");
                                            } else {
                                                // La notificacion existe, entonces actualizarla.
                                                notification.update();
                                                if (broadcastIntent == null) {
                                                    broadcastIntent = new Intent(
                                                            "com.welnetix.puublix2.action.remote_update_notification");
                                                    broadcastIntent.putExtra(
                                                            "com.welnetix.puublix2.extra.notification", notification);
                                                    Debug.Log("Instanciado Intent de actualizacion");
                                                }
                                            }
                                        }

                                        sendBroadcast(broadcastIntent);

                                        if (!isPersonalNotification) {
                                            // Actualizar el last version code solo si las notificaciones
                                            // se han sincronizado de forma general
                                            updateLastVersionCode(lastVersionCode);
                                        }

                                        returnCode = SyncResult.NEW_NOTIFICATIONS;
                                    } else {
                                        returnCode = SyncResult.NO_UPDATES;
                                    }

                                }

                            } catch (Exception e) {
                                Debug.LogError(e);
                            } finally {
                                try {
                                    entity.consumeContent();
                                } catch (IOException e) {
                                    Debug.LogError(e);
                                }
                            }
                        }
                        break;

                    case HttpStatus.SC_NO_CONTENT:
                    case HttpStatus.SC_NOT_FOUND:
                        Debug.Log("No hay nuevas notificaciones disponibles");
                        returnCode = SyncResult.NO_UPDATES;
                        break;

                    case HttpStatus.SC_LOCKED:
                        returnCode = SyncResult.INFO_NOT_AVAILABLE;
                        break;
                }
            }

            // Runs the same expired-row sweep over the same table that SyncTask sweeps.
            deleteExpiredNotifications();

            return returnCode;
        }

        @Override
        protected void onPostExecute(SyncResult result) {

            // Reads the service-wide isExternalRequest, so both tasks of one start take the same
            // branch and each sends its own result broadcast.
            if (isExternalRequest) {
                Intent broadcastIntent = new Intent("com.welnetix.puublix2.action.ACTION_SYNC_RESULT");
                Bundle messenger = new Bundle();
                messenger.putSerializable("com.welnetix.puublix2.extra.sync_service_result", result);
                if (result == SyncResult.NEW_NOTIFICATIONS) {
                    messenger.putInt("com.welnetix.puublix2.extra.num_notifications", mNumberOfNewNotifications);
                }

                broadcastIntent.putExtras(messenger);
                sendBroadcast(broadcastIntent);

            } else {

                // Unlike SyncTask, this path runs no app expiry check before notifying.
                if (result == SyncResult.NEW_NOTIFICATIONS) {

                    Intent intent = new Intent(mContext, MainActivity.class);
                    // Uses this task's own batch, so the routing depends on the parent's
                    // notifications.
                    Notification notification = mNotificationsDownloaded.get(0);

                    if (mNotificationsDownloaded.size() > 1) {

                        intent = new Intent(mContext, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    } else {
                        int pushId = notification.getCategory();

                        Configuration cfg =  Util.getCfg(mContext);
                        Integer catId = cfg.categoryIdMapFromPushId.get(pushId);

                        if(catId!=null){

                            Categoria categoria = cfg.categoryMapById.get(catId);
                            if(categoria != null){
                                if(categoria.isPasswordProtected()){
                                    intent = new Intent(mContext, PasswordActivity.class);
                                    intent.putExtra("com.welnetix.puublix2.extra.category_id", catId);
                                } else{

                                    boolean isLoyalty = (Boolean)categoria.extraData.get("loyalty");
                                    if(isLoyalty) {
                                        Class<?> actividad = Util.getDetailFidelizacionNotificationActivityClass(mContext);
                                        intent = new Intent(mContext, actividad);
                                    } else {
                                        Class<?> actividad = Util.getDetailNotificationActivityClass(mContext);
                                        intent = new Intent(mContext, actividad);
                                    }
                                    // Mandar a llamar la actividad de detalle de la notificacion.
                                    intent.putExtra("com.welnetix.puublix2.extra.notification", notification);
                                    intent.putExtra("com.welnetix.puublix2.extra.from_status_bar", true);

                                }
                            }
                        }
                    	
                    }

                    if (mPreferences.getBoolean("issue_notification", true) &&
                            mNotificationsDownloaded.get(0).getCategory() != Util.getCfg(mContext).idBannerCategory) {

                        // Resolves to this class's private copy; it also uses id 100, so whichever
                        // task posts last replaces the other's status-bar notification.
                        createStatusBarNotification(intent, mNotificationsDownloaded.size());
                    }

                } else if (result == SyncResult.INFO_NOT_AVAILABLE && syncPersonalNotification) {
                    // Same hourly personal retry as in CheckExpiredDateAndNotify, using request
                    // code 1.
                    scheduledContentSync(mContext,TIME_BETWEEN_PERSONAL_SYNC_REQUEST, true);
                }

            }

			// Marked before stopSelf so onDestroy does not restart the service.
			mControlledShutdown = true;
            stopSelf();

        }

        /**
         * Same steps as the service's createStatusBarNotification, with notification id 100 and
         * PendingIntent request code 0.
         */
        private void createStatusBarNotification(Intent notificationIntent, int numNotifications) {
            int icon = R.drawable.ic_launcher_app;
            String tickerText = getResources().getQuantityString(R.plurals.ticker_new_update,
                    numNotifications, numNotifications);

            long mWhen = System.currentTimeMillis();

            PendingIntent intent = PendingIntent.getActivity(mContext, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            android.app.Notification notification = new android.app.Notification(icon,
                    getResources().getString(R.string.app_name) + ": " + tickerText, mWhen);

            notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
            notification.defaults =  android.app.Notification.DEFAULT_LIGHTS;

            if (mPreferences.getBoolean("issue_sound", true)) {
                notification.defaults |= android.app.Notification.DEFAULT_SOUND;
            }

            if (mPreferences.getBoolean("issue_vibration", true)) {
                notification.defaults |= android.app.Notification.DEFAULT_VIBRATE;
            }

            notification.setLatestEventInfo(mContext, getResources().getString(R.string.app_name),
                    tickerText, intent);
            notification.number = numNotifications;

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(100, notification);
        }


        /**
         * Same sweep as SyncTask's: deletes rows whose end_date is before now in milliseconds, one
         * id URI at a time.
         */
        private void deleteExpiredNotifications() {
            Cursor cursor = null;
            String[] columns = {"_id", "end_date"};

            try {
                cursor = getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI,
                        columns, "end_date < ?",
                        new String[]{String.valueOf(System.currentTimeMillis())}, null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        Debug.Log("Eliminar notificaciones caducadas...");
                    }

                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        Uri uri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, id);
                        if (getContentResolver().delete(uri, null, null) > 0) {
                            Debug.Log("Eliminada la notificacion con id " + id);
                        }
                    }
                }

            } catch (Exception e) {
                Debug.Log("Se ha producido una excepcion intentando eliminar las notificaciones caducadas");
                Debug.LogError(e);

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private void updateLastVersionCode(int lastVersionCode) {
            SharedPreferences.Editor editor = mPreferences.edit();
            // Writes the parent's cursor, which onPreExecute appends to the general parent URL.
            editor.putString("last_version_code_parent", String.valueOf(lastVersionCode));
            SharedPreferencesCompat.apply(editor);

            Debug.Log("Nuevo last_version_code registrado: " + lastVersionCode);
        }

        private HttpResponse requestUpdateToServer() {
            HttpResponse response = null;

            // Preparar disable pool
            Utils.disableConnectionReuseIfNecessary();

            // Preparar request
            HttpGet getRequest = new HttpGet(uriSyncService.toString());

            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);

            // Ejecutar
            DefaultHttpClient client = new DefaultHttpClient(httpParameters);
            try {
                response = client.execute(getRequest);
            } catch (Exception e) {
                getRequest.abort();
                Debug.LogError(e);
            }

            return response;
        }

        /**
         * Joins lines without separators and returns null if reading fails; the stream is closed
         * either way.
         */
        private String convertStreamToString(InputStream in_stream) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in_stream));
            StringBuilder buffer = new StringBuilder();
            String strLine = null;

            try {
                while ((strLine = reader.readLine()) != null) {
                    buffer.append(strLine);
                }

            } catch (IOException e) {
                Debug.LogError(e);
                buffer = null;

            } finally {
                try {
                    in_stream.close();
                } catch (IOException e) {
                    Debug.LogError(e);
                }
            }

            return buffer != null ? buffer.toString() : null;
        }

        public List<Notification> getNotificationsFromJson(String jsonResponse) {
            List<Notification> notifications = new ArrayList<Notification>();

            // Configurar el Json para que se pueda traducir con GSON
            // Cambiar "id" por "_id"
            jsonResponse = jsonResponse.replace("\"id\":", "\"_id\":");

            try {
                JSONObject o = new JSONObject(jsonResponse);
                JSONArray arrayNotifications = o.getJSONArray("notifications");
                Gson parser = new Gson();
                int size = arrayNotifications.length();

                for (int i = 0; i < size; i++) {
                    String jsonString = arrayNotifications.getString(i);
                    Notification notification = parser.fromJson(jsonString, Notification.class);

                    // Convertir las fechas en milisegundos
                    long start_date = notification.getStartDate() * 1000;
                    notification.setStartDate(start_date);
                    long end_date = (Long) notification.getEndDate(NotificationBase.DATE_FORMAT.MILISECONDS)
                            * 1000;
                    notification.setEndDate(end_date);

                    // Only notifications ending after now are kept, and an empty result becomes
                    // null.
                    if (end_date > System.currentTimeMillis()) {
                        notifications.add(notification);
                    }
                }

                if (notifications.size() == 0) {
                    notifications = null;
                }

                return notifications;

            } catch (JSONException e) {
                Debug.LogError(e);
            }

            return null;
        }

    }

}
