/*
 * Serves content URIs for notifications and their image, video and location rows, each group kept
 * in its own SQLite table. sUriMatcher turns a URI into a code, and getTableName maps that code to
 * a table. For item URIs (ending in a numeric id), getSelection and getSelectionArgs put "_id = ?"
 * and that id in front of the caller's selection. The helper creates the tables and triggers on
 * first database access, which can only happen after the platform has called onCreate. Each write
 * notifies the resolver on its URI, so cursors returned by query reload.
 */
package net.welnetix.core.v1.commons.components.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;

import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.SharedPreferencesCompat;

/**
 * Proveedor para las notificaciones, que provee de una forma uniforme a acceder y actualizar los
 * datos de las Notificaciones y de sus subtablas de Imagenes, Videos y Localizaciones.
 * Las columnas numericas son INTEGER, de modo que las selecciones con argumentos String
 * (por ejemplo "end_date < ?") comparan como numeros.
 */
public class NotificationsProvider extends ContentProvider {

    /**
     * Al subir este numero, onUpgrade borra y vuelve a crear las tablas.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "welnetix_notifications.db";

    /**
     * Codes returned by sUriMatcher, each directory code paired with an item code; isItemUri,
     * getType and getTableName each list them case by case, so a new table needs entries in all
     * three.
     */
    private static final int NOTIFICATIONS = 1;
    private static final int NOTIFICATION_ID = 2;
    private static final int IMAGES = 3;
    private static final int IMAGE_ID = 4;
    private static final int VIDEOS = 5;
    private static final int VIDEO_ID = 6;
    private static final int LOCATIONS = 7;
    private static final int LOCATION_ID = 8;
    private static final UriMatcher sUriMatcher;

    static {
        // A URI that matches no pattern yields NO_MATCH (-1), which reaches the default branches
        // and throws IllegalArgumentException; "#" matches only a numeric segment, so
        // "notifications/abc" is no match.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "notifications", NOTIFICATIONS);
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "notifications/#", NOTIFICATION_ID);
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "images", IMAGES);
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "images/#", IMAGE_ID);
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "videos", VIDEOS);
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "videos/#", VIDEO_ID);
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "locations", LOCATIONS);
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "locations/#", LOCATION_ID);
    }

    /**
     * Set in onCreate; the database file itself is opened only when a query or write first asks
     * for it.
     */
    private NotificationsDBHelper mDBHelper; //Asistente de la base de datos

    /**
     * Controlador de la Base de Datos
     */
    private class NotificationsDBHelper extends SQLiteOpenHelper {

        /**
         * SQLiteOpenHelper calls onCreate when the file has no tables yet and onUpgrade when the
         * stored version is lower than DATABASE_VERSION.
         */
        public NotificationsDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Debug.Log("Creando base de datos de notificaciones...");
            // El _id de la notificacion es el id del servidor (INTEGER PRIMARY KEY, el rowid), por
            // eso insert devuelve ese mismo id en la URI.
            execSQL(db, "CREATE TABLE " + NotificationsContract.Notifications.TABLE_NAME + " ("
                    + NotificationsContract.Notifications._ID + " INTEGER PRIMARY KEY,"
                    + NotificationsContract.Notifications.VERSION_CODE + " INTEGER,"
                    + NotificationsContract.Notifications.ID_CATEGORY + " INTEGER,"
                    + NotificationsContract.Notifications.CREATED_AT + " INTEGER,"
                    + NotificationsContract.Notifications.START_DATE + " INTEGER,"
                    + NotificationsContract.Notifications.END_DATE + " INTEGER,"
                    + NotificationsContract.Notifications.TITLE + " TEXT,"
                    + NotificationsContract.Notifications.DESCRIPTION + " TEXT,"
                    + NotificationsContract.Notifications.COVER_IMAGE + " TEXT,"
                    + NotificationsContract.Notifications.IS_NEW + " INTEGER,"
                    + NotificationsContract.Notifications.DATE_CALENDAR + " TEXT);");

            // id_notification es INTEGER para que compare con el _id INTEGER de la notificacion.
            execSQL(db, "CREATE TABLE " + NotificationsContract.Images.TABLE_NAME + " ("
                    + NotificationsContract.Images._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + NotificationsContract.Images.ID_NOTIFICATION + " INTEGER,"
                    + NotificationsContract.Images.IMAGE_URL + " TEXT);");

            // Same shape as the images table: an autoincrement _id, the owning notification id and
            // one URL.
            execSQL(db, "CREATE TABLE " + NotificationsContract.Videos.TABLE_NAME + " ("
                    + NotificationsContract.Videos._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + NotificationsContract.Videos.ID_NOTIFICATION + " INTEGER,"
                    + NotificationsContract.Videos.URL_VIDEO + " TEXT);");

            // Latitude and longitude are TEXT, so range or order comparisons on them are textual,
            // for example "10.5" sorts before "9.2".
            execSQL(db, "CREATE TABLE " + NotificationsContract.Locations.TABLE_NAME + " ("
                    + NotificationsContract.Locations._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + NotificationsContract.Locations.ID_NOTIFICATION + " INTEGER,"
                    + NotificationsContract.Locations.COUNTRY + " TEXT,"
                    + NotificationsContract.Locations.CITY + " TEXT,"
                    + NotificationsContract.Locations.ADDRESS + " TEXT,"
                    + NotificationsContract.Locations.ALIAS + " TEXT,"
                    + NotificationsContract.Locations.LATITUDE + " TEXT,"
                    + NotificationsContract.Locations.LONGITUDE + " TEXT);");

            // Al eliminar una notificacion, los triggers eliminan antes sus imagenes, videos y
            // localizaciones.
            createDeleteTrigger(db, NotificationsContract.Images.TABLE_NAME);
            createDeleteTrigger(db, NotificationsContract.Videos.TABLE_NAME);
            createDeleteTrigger(db, NotificationsContract.Locations.TABLE_NAME);
            Debug.Log("Base de datos creada correctamente.");
        }

        /**
         * One trigger per subtable, named from it (tbl_images gives
         * delete_records_from_tbl_images); the names are unique, so each can be created only once
         * per database, which onCreate on a fresh file ensures.
         */
        private void createDeleteTrigger(SQLiteDatabase db, String subTable) {
            execSQL(db, "CREATE TRIGGER delete_records_from_" + subTable
                    + " BEFORE DELETE ON " + NotificationsContract.Notifications.TABLE_NAME
                    + " FOR EACH ROW BEGIN DELETE FROM " + subTable
                    + " WHERE " + subTable + ".id_notification = OLD."
                    + NotificationsContract.Notifications._ID + "; END;");
        }

        /**
         * The statement runs before it is logged, so one that throws never appears in the log.
         */
        private void execSQL(SQLiteDatabase db, String sql) {
            db.execSQL(sql);
            Debug.Log(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Debug.Log("Ejecutar actualizacion de la base de datos de notificaciones...");
            // Los triggers se eliminan junto con tbl_notifications.
            execSQL(db, "DROP TABLE IF EXISTS " + NotificationsContract.Notifications.TABLE_NAME);
            execSQL(db, "DROP TABLE IF EXISTS " + NotificationsContract.Images.TABLE_NAME);
            execSQL(db, "DROP TABLE IF EXISTS " + NotificationsContract.Videos.TABLE_NAME);
            execSQL(db, "DROP TABLE IF EXISTS " + NotificationsContract.Locations.TABLE_NAME);
            // Recreates the empty schema, triggers included, after the drops above.
            onCreate(db);

            // Las notificaciones borradas se vuelven a descargar en la proxima sincronizacion.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationsProvider.this.getContext());
            // The version code is stored as the String "0", so readers must use getString for this
            // key.
            SharedPreferences.Editor e = prefs.edit();
            e.putString("last_version_code", "0");
            SharedPreferencesCompat.apply(e);
        }
    }

    /**
     * Returns true without opening the database, so starting the provider stays cheap; the file is
     * created by the first call that uses mDBHelper.
     */
    @Override
    public boolean onCreate() {
        mDBHelper = new NotificationsDBHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Unknown URIs throw instead of returning null.
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATIONS:
                return NotificationsContract.Notifications.CONTENT_TYPE;
            case NOTIFICATION_ID:
                return NotificationsContract.Notifications.CONTENT_ITEM_TYPE;
            case IMAGES:
                return NotificationsContract.Images.CONTENT_TYPE;
            case IMAGE_ID:
                return NotificationsContract.Images.CONTENT_ITEM_TYPE;
            case VIDEOS:
                return NotificationsContract.Videos.CONTENT_TYPE;
            case VIDEO_ID:
                return NotificationsContract.Videos.CONTENT_ITEM_TYPE;
            case LOCATIONS:
                return NotificationsContract.Locations.CONTENT_TYPE;
            case LOCATION_ID:
                return NotificationsContract.Locations.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }
    }

    /**
     * Tabla asociada al URI.
     */
    private static String getTableName(Uri uri) {
        // A directory URI and its item URI share one table; isItemUri tells them apart.
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATIONS:
            case NOTIFICATION_ID:
                return NotificationsContract.Notifications.TABLE_NAME;
            case IMAGES:
            case IMAGE_ID:
                return NotificationsContract.Images.TABLE_NAME;
            case VIDEOS:
            case VIDEO_ID:
                return NotificationsContract.Videos.TABLE_NAME;
            case LOCATIONS:
            case LOCATION_ID:
                return NotificationsContract.Locations.TABLE_NAME;
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }
    }

    /**
     * true si el URI lleva un ID (ultimo segmento) de un unico registro.
     */
    private static boolean isItemUri(Uri uri) {
        // True only for the four codes from patterns ending in "/#".
        int match = sUriMatcher.match(uri);
        return match == NOTIFICATION_ID || match == IMAGE_ID || match == VIDEO_ID
                || match == LOCATION_ID;
    }

    /**
     * Para un URI con ID: "_id = ?" unido con AND a la seleccion del usuario.
     */
    private static String getSelection(Uri uri, String selection) {
        // Directory URIs pass the caller's selection unchanged, null included, which selects every
        // row.
        if (!isItemUri(uri)) {
            return selection;
        }
        // For ".../notifications/42" with selection "is_new = ?" this gives "_id = ? AND (is_new =
        // ?)"; the parentheses keep an OR in the caller's text from widening the id filter.
        return BaseColumns._ID + " = ?"
                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
    }

    /**
     * Para un URI con ID: el ID seguido de los argumentos del usuario.
     */
    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        if (!isItemUri(uri)) {
            return selectionArgs;
        }
        // A null array counts as zero arguments, so the result always has at least the id.
        int count = (selectionArgs != null) ? selectionArgs.length : 0;
        String[] args = new String[count + 1];
        // The id goes first because "_id = ?" is the first placeholder; with caller args {"1"} the
        // result is {"42", "1"}. The segment is all digits, as "#" requires.
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Resolving the table first makes an unknown URI throw before any database is opened.
        String tableName = getTableName(uri);
        String orderBy = sortOrder;
        // Without a caller order, notification URIs sort newest first by created_at; every other
        // table uses Images.DEFAULT_SORT_ORDER, whose text "_id ASC" is the same as that of Videos
        // and Locations.
        if (TextUtils.isEmpty(orderBy)) {
            switch (sUriMatcher.match(uri)) {
                case NOTIFICATIONS:
                case NOTIFICATION_ID:
                    orderBy = NotificationsContract.Notifications.DEFAULT_SORT_ORDER;
                    break;
                default:
                    orderBy = NotificationsContract.Images.DEFAULT_SORT_ORDER;
                    break;
            }
        }

        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        // No GROUP BY or HAVING; item URIs return at most one row since _id is the primary key.
        Cursor c = db.query(tableName, projection, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs), null, null, orderBy);

        /**
         * Le avisa al cursor si hay nuevos cambios.
         */
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The cursor is watched with descendants, so a change notified on ".../notifications/42"
        // also reloads a cursor over ".../notifications".
        return c;
    }

    /**
     * Inserta un registro en la tabla del URI (solo URIs de directorio). El URI devuelto termina
     * en el id de la fila; para las notificaciones es el _id dado en los valores.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only directory URIs take inserts; the row id comes from the values or from SQLite.
        if (isItemUri(uri)) {
            throw new IllegalArgumentException("URI desconocida: " + uri);
        }
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, for example a notification whose _id
        // already exists, since that column is the primary key.
        long rowId = db.insert(getTableName(uri), null, values);

        if (rowId != -1) {
            // For ".../notifications" and row 42 this gives ".../notifications/42"; notifying it
            // also reaches observers of the directory URI.
            Uri nUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(nUri, null);
            return nUri;
        }
        // A failed insert throws rather than returning null, so callers get no URI on failure.
        throw new SQLException("Error al insertar fila en " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // The count is the number of rows matched; 0 when the selection or item id matches
        // nothing.
        int count = db.update(getTableName(uri), values, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));

        // Notifies even when count is 0, on the URI as given.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Elimina registros. Al eliminar notificaciones, los triggers eliminan primero sus
     * imagenes, videos y localizaciones.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // For notifications the count covers only notification rows; the subtable rows removed by
        // the triggers are not included.
        int count = db.delete(getTableName(uri), getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));

        // Only this URI is notified; observers of the image, video and location URIs get no
        // notification of rows the triggers removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
