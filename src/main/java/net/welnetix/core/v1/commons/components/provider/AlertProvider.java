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
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.SharedPreferencesCompat;

/**
 * Proveedor para las alertas, que provee de una forma uniforme a acceder y actualizar los datos
 * de las Alertas y otras subtablas de Imagenes, Localizaciones y Videos de cada alerta en la base de datos.
 */
public class AlertProvider extends ContentProvider {

    /**
     * Raising this number makes onUpgrade run on existing installs. That method drops every table
     * and recreates them empty, so all stored alerts and their sub-records are lost.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "welnetix_alerts.db";

    /**
     * Campos o columnas para los diferentes casos que se puedan generar en su uso.
     */
    private static HashMap<String, String> sAlertsProjectionMap,
            sImagesProjectionMap, sVideosProjectionMap,
            sLocationsProjectionMap;

    /**
     * Uris para los diferentes usos figurado en el Content Provider
     */

    private static final int ALERTS = 1;
    private static final int ALERTS_ID = 2;
    private static final int IMAGES = 3;
    private static final int IMAGE_ID = 4;
    private static final int VIDEOS = 5;
    private static final int VIDEO_ID = 6;
    private static final int LOCATIONS = 7;
    private static final int LOCATION_ID = 8;
    private static final UriMatcher sUriMatcher;

    static {

        // Any URI not registered below yields NO_MATCH. Every switch in this provider then falls
        // into its default branch and throws IllegalArgumentException.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alerts", ALERTS);
        // The "#" wildcard only matches a numeric segment, so for the *_ID codes the second path
        // segment is always a number.
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alerts/#", ALERTS_ID);
        /**
         * imagenes
         */
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alertsimages", IMAGES);
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alertsimages/#", IMAGE_ID);
        /**
         * videos
         */
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alertsvideos", VIDEOS);
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alertsvideos/#", VIDEO_ID);
        /**
         * localizaciones
         */
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alertslocations", LOCATIONS);
        sUriMatcher
                .addURI(AlertContract.AUTHORITY, "alertslocations/#", LOCATION_ID);
        /**
         * campos o columnas del Alert
         */
        sAlertsProjectionMap = new HashMap<String, String>();
        // Each projection map maps a column to itself. Once it is set on the SQLiteQueryBuilder, a
        // requested column missing from the map is rejected. Adding a column to the contract
        // therefore means adding it here, in checkColumns, and in onCreate.
        sAlertsProjectionMap.put(AlertContract.Alerts._ID, AlertContract.Alerts._ID);
        sAlertsProjectionMap.put(AlertContract.Alerts.VERSION_CODE,
                AlertContract.Alerts.VERSION_CODE);
        sAlertsProjectionMap
                .put(AlertContract.Alerts.TITLE, AlertContract.Alerts.TITLE);
        sAlertsProjectionMap
                .put(AlertContract.Alerts.DESCRIPTION, AlertContract.Alerts.DESCRIPTION);
        sAlertsProjectionMap.put(AlertContract.Alerts.IS_NEW, AlertContract.Alerts.IS_NEW);
        sAlertsProjectionMap.put(AlertContract.Alerts.RANGE, AlertContract.Alerts.RANGE);

        /**
         * campos o columnas de la Imagen
         */
        sImagesProjectionMap = new HashMap<String, String>();
        sImagesProjectionMap.put(AlertContract.Images._ID, AlertContract.Images._ID);
        sImagesProjectionMap.put(AlertContract.Images.ID_ALERT,
                AlertContract.Images.ID_ALERT);
        sImagesProjectionMap.put(AlertContract.Images.IMAGE_URL,
                AlertContract.Images.IMAGE_URL);

        /**
         * campos o columnas del Video
         */
        sVideosProjectionMap = new HashMap<String, String>();
        sVideosProjectionMap.put(AlertContract.Videos._ID, AlertContract.Videos._ID);
        sVideosProjectionMap.put(AlertContract.Videos.ID_ALERT,
                AlertContract.Videos.ID_ALERT);
        sVideosProjectionMap.put(AlertContract.Videos.URL_VIDEO,
                AlertContract.Videos.URL_VIDEO);

        sLocationsProjectionMap = new HashMap<String, String>();
        sLocationsProjectionMap.put(AlertContract.Locations._ID,
                AlertContract.Locations._ID);
        sLocationsProjectionMap.put(AlertContract.Locations.ID_ALERT,
                AlertContract.Locations.ID_ALERT);
        sLocationsProjectionMap.put(AlertContract.Locations.LATITUDE,
                AlertContract.Locations.LATITUDE);
        sLocationsProjectionMap.put(AlertContract.Locations.LONGITUDE,
                AlertContract.Locations.LONGITUDE);

    }

    /**
     * This helper is created in onCreate. Every query, insert, update and delete goes through it
     * to get the database.
     */
    private AlertsDBHelper mDBHeper; //Asistente de la base de datos

    /**
     * Controlador de la Base de Datos
     */
    private class AlertsDBHelper extends SQLiteOpenHelper {

        public AlertsDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database
         * .sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Debug.Log("Creando base de datos...");
            StringBuilder sqlSentence = new StringBuilder();
            // The alerts _id is a TEXT primary key, not autoincrement, so each insert into this
            // table has to supply its own _id value. The sub-tables below use integer
            // autoincrement keys instead.
            sqlSentence
                    .append("CREATE TABLE ")
                    .append(AlertContract.Alerts.TABLE_NAME)
                    .append(" (")
                    .append(AlertContract.Alerts._ID)
                    .append(" TEXT NOT NULL PRIMARY KEY,")
                    .append(AlertContract.Alerts.VERSION_CODE)
                    .append(" INTEGER,")
                    .append(AlertContract.Alerts.TITLE)
                    .append(" TEXT,")
                    .append(AlertContract.Alerts.DESCRIPTION)
                    .append(" TEXT,")
                    .append(AlertContract.Alerts.RANGE)
                    .append(" TEXT,")
                    .append(AlertContract.Alerts.IS_NEW)
                    .append(" INTEGER);");

            /**
             * Se ejecuta asunto de creacion de tablas
             */
            db.execSQL(sqlSentence.toString());
            Debug.Log(sqlSentence.toString());
            // Clearing the builder lets the same StringBuilder hold the next statement. Without
            // it, the next execSQL would receive the previous text followed by the new one.
            sqlSentence.setLength(0);

            sqlSentence
                    .append("CREATE TABLE ")
                    .append(AlertContract.Images.TABLE_NAME)
                    .append(" (")
                    .append(AlertContract.Images._ID)
                    .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append(AlertContract.Images.ID_ALERT)
                    .append(" TEXT,")
                    .append(AlertContract.Images.IMAGE_URL)
                    .append(" TEXT);");

            /**
             * Se ejecuta asunto de creacion de tablas
             */
            db.execSQL(sqlSentence.toString());
            Debug.Log(sqlSentence.toString());
            sqlSentence.setLength(0);

            sqlSentence
                    .append("CREATE TABLE ")
                    .append(AlertContract.Videos.TABLE_NAME)
                    .append(" (")
                    .append(AlertContract.Videos._ID)
                    .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append(AlertContract.Videos.ID_ALERT)
                    .append(" TEXT,")
                    .append(AlertContract.Videos.URL_VIDEO)
                    .append(" TEXT);");

            /**
             * Se ejecuta asunto de creacion de tablas
             */
            db.execSQL(sqlSentence.toString());
            Debug.Log(sqlSentence.toString());
            sqlSentence.setLength(0);

            sqlSentence
                    .append("CREATE TABLE ")
                    .append(AlertContract.Locations.TABLE_NAME)
                    .append(" (")
                    .append(AlertContract.Locations._ID)
                    .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append(AlertContract.Locations.ID_ALERT)
                    .append(" TEXT,")
                    .append(AlertContract.Locations.LATITUDE)
                    .append(" TEXT,")
                    .append(AlertContract.Locations.LONGITUDE)
                    .append(" TEXT);");

            /**
             * Se ejecuta asunto de creacion de tablas
             */
            db.execSQL(sqlSentence.toString());
            Debug.Log(sqlSentence.toString());
            sqlSentence.setLength(0);

            // This trigger fires BEFORE each alert row is deleted. It removes the image rows whose
            // id_alert equals that alert's _id, so images never outlive their alert. id_alert is
            // TEXT so that it compares against the TEXT alert _id.
            sqlSentence
                    .append("CREATE TRIGGER ")
                    .append("delete_records_from_")
                    .append(AlertContract.Images.TABLE_NAME)
                    .append(" BEFORE DELETE ON ")
                    .append(AlertContract.Alerts.TABLE_NAME)
                    .append(" FOR EACH ROW BEGIN DELETE FROM ")
                    .append(AlertContract.Images.TABLE_NAME)
                    .append(" WHERE ")
                    .append(AlertContract.Images.TABLE_NAME)
                    .append('.').append(AlertContract.Images.ID_ALERT).append(" = OLD.")
                    .append(AlertContract.Alerts._ID).append("; END;");

            db.execSQL(sqlSentence.toString());
            Debug.Log(sqlSentence.toString());
            sqlSentence.setLength(0);

            // This does the same cascade as the image trigger, for the videos of the deleted
            // alert.
            sqlSentence
                    .append("CREATE TRIGGER ")
                    .append("delete_records_from_")
                    .append(AlertContract.Videos.TABLE_NAME)
                    .append(" BEFORE DELETE ON ")
                    .append(AlertContract.Alerts.TABLE_NAME)
                    .append(" FOR EACH ROW BEGIN DELETE FROM ")
                    .append(AlertContract.Videos.TABLE_NAME)
                    .append(" WHERE ")
                    .append(AlertContract.Videos.TABLE_NAME)
                    .append('.').append(AlertContract.Videos.ID_ALERT).append(" = OLD.")
                    .append(AlertContract.Alerts._ID).append("; END;");

            db.execSQL(sqlSentence.toString());
            Debug.Log(sqlSentence.toString());
            sqlSentence.setLength(0);

            // This does the same cascade as the image trigger, for the locations of the deleted
            // alert.
            sqlSentence
                    .append("CREATE TRIGGER ")
                    .append("delete_records_from_")
                    .append(AlertContract.Locations.TABLE_NAME)
                    .append(" BEFORE DELETE ON ")
                    .append(AlertContract.Alerts.TABLE_NAME)
                    .append(" FOR EACH ROW BEGIN DELETE FROM ")
                    .append(AlertContract.Locations.TABLE_NAME)
                    .append(" WHERE ")
                    .append(AlertContract.Locations.TABLE_NAME)
                    .append('.').append(AlertContract.Locations.ID_ALERT).append(" = OLD.")
                    .append(AlertContract.Alerts._ID).append("; END;");

            db.execSQL(sqlSentence.toString());
            Debug.Log(sqlSentence.toString());
            sqlSentence.setLength(0);

            Debug.Log("Base de datos creada correctamente.");
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database
         * .sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // This must run before the tables are dropped, because it reads the "version" column
            // of the alerts table that is about to disappear.
            refreshVersionCode(db);
            Debug.Log("Ejecutar actualizacion de la base de datos...");
            StringBuilder sqlSentence = new StringBuilder();
            sqlSentence
                    .append("DROP TABLE IF EXISTS ")
                    .append(AlertContract.Alerts.TABLE_NAME);
            db.execSQL(sqlSentence.toString());
            Debug.Log(sqlSentence.toString());
            sqlSentence.setLength(0);

            sqlSentence
                    .append("DROP TABLE IF EXISTS ")
                    .append(AlertContract.Images.TABLE_NAME)
                    .append(';')
                    .append("DROP TRIGGER IF EXIST ")
                    .append(AlertContract.Images.TABLE_NAME)
                    .append(".delete_records_from_")
                    .append(AlertContract.Images.TABLE_NAME)
                    .append(';');

            db.execSQL(sqlSentence.toString());
            Debug.Log(sqlSentence.toString());
            sqlSentence.setLength(0);

            sqlSentence
                    .append("DROP TABLE IF EXISTS ")
                    .append(AlertContract.Videos.TABLE_NAME)
                    .append(';')
                    .append("DROP TRIGGER IF EXIST ")
                    .append(AlertContract.Videos.TABLE_NAME)
                    .append(".delete_records_from_")
                    .append(AlertContract.Videos.TABLE_NAME)
                    .append(';');

            db.execSQL(sqlSentence.toString());
            Debug.Log(sqlSentence.toString());
            sqlSentence.setLength(0);

            sqlSentence
                    .append("DROP TABLE IF EXISTS ")
                    .append(AlertContract.Locations.TABLE_NAME)
                    .append(';')
                    .append("DROP TRIGGER IF EXIST ")
                    .append(AlertContract.Locations.TABLE_NAME)
                    .append(".delete_records_from_")
                    .append(AlertContract.Locations.TABLE_NAME)
                    .append(';');

            db.execSQL(sqlSentence.toString());
            Debug.Log(sqlSentence.toString());
            sqlSentence.setLength(0);

            // After the drops, onCreate rebuilds all four tables and the three delete triggers
            // under the new version.
            onCreate(db);
        }

        /**
         * Actualiza el valor del codigo de version de la base de datos. Para ello lo consulta,
         * guardando el valor minimo de "version" de las alertas
         * almacenadas menos uno.
         * Y luego lo establece en las Preferencias compartidas como "last_version_code_alert".
         *
         * @param db base de datos de la que se leen las alertas
         */
        private void refreshVersionCode(SQLiteDatabase db) {
            Debug.Log("Reestableciendo version_code...");
            Cursor c = db.query(AlertContract.Alerts.TABLE_NAME,
                    new String[]{"min(" + AlertContract.Alerts.VERSION_CODE + ")"},
                    null, null, null, null, null, null);
            int versionCode = 0;
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // The stored value is the smallest alert version minus one. For example, if
                    // the stored versions are 7, 9 and 12, the result is 7 - 1 = 6. The value
                    // stays 0 only when the cursor is null or has no rows.
                    versionCode = c.getInt(0) - 1;
                    c.close();
                }
            }

            Debug.Log("version_code actualizado a " + versionCode);
            // The outer provider's Context is used here, so this only works after the provider has
            // been attached to a Context.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlertProvider.this.getContext());
            SharedPreferences.Editor e = prefs.edit();

            // The value is written as a String, so readers of "last_version_code_alert" must fetch
            // it with getString and parse it themselves.
            e.putString("last_version_code_alert", String.valueOf(versionCode));
            SharedPreferencesCompat.apply(e);
        }

    }

    /**
     * Inicia y para el Content Provider. Esto se le llama cuando
     * el sistema se arranca el ContentProvider. Notar que el
     * content resolutores (ContentResolvers) no lo acceden hasta que
     * el proveedor se arranca. El manejador de la base de datos
     * (SQLite Open Helper) se crea y en ese estado es rapido.
     *
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Only the helper object is built here. The database file is opened, and created or
        // upgraded if needed, on the first getWritableDatabase or getReadableDatabase call, so
        // startup stays fast.
        mDBHeper = new AlertsDBHelper(getContext());
        return true;
    }

    /**
     * Esto regresa un tipo de dato basado en la enumeracion de URI que es pedida.
     *
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        String type;
        // Collection URIs return the "dir" MIME type and single-row URIs return the "item" type.
        // Any other URI throws.
        switch (sUriMatcher.match(uri)) {
            case ALERTS:
                type = AlertContract.Alerts.CONTENT_TYPE;
                break;
            case ALERTS_ID:
                type = AlertContract.Alerts.CONTENT_ITEM_TYPE;
                break;
            case IMAGES:
                type = AlertContract.Images.CONTENT_TYPE;
                break;
            case IMAGE_ID:
                type = AlertContract.Images.CONTENT_ITEM_TYPE;
                break;
            case VIDEOS:
                type = AlertContract.Videos.CONTENT_TYPE;
                break;
            case VIDEO_ID:
                type = AlertContract.Videos.CONTENT_ITEM_TYPE;
                break;
            case LOCATIONS:
                type = AlertContract.Locations.CONTENT_TYPE;
                break;
            case LOCATION_ID:
                type = AlertContract.Locations.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }
        return type;
    }

    /**
     * Elimina datos del Content Provider. Dependiendo del URI pasado al
     * ContentProvider, puede eliminar diferentes subtablas si se especifica en el URI
     * en la base de datos. Si el URI lleva un ID, entonces seria eliminado
     * un unico registro cuyo ID es el ultimo segmento del URI.
     * <p>
     * Al eliminar alertas, los triggers de la base de datos eliminan primero
     * los registros asociados de las sub tablas.
     * </p>
     *
     * @see android.content.ContentProvider#delete(android.net.Uri,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHeper.getWritableDatabase();
        String tableName, idColumn = "";
        boolean multiple = true;
        switch (sUriMatcher.match(uri)) {
            case ALERTS:
            case ALERTS_ID:
                tableName = AlertContract.Alerts.TABLE_NAME;
                // The match is repeated because ALERTS and ALERTS_ID share one case. Only the
                // single-row form switches to an id condition and sets multiple to false.
                if (sUriMatcher.match(uri) == ALERTS_ID) {
                    idColumn = AlertContract.Alerts._ID;
                    multiple = false;
                }
                break;
            case IMAGES:
            case IMAGE_ID:
                tableName = AlertContract.Images.TABLE_NAME;
                if (sUriMatcher.match(uri) == IMAGE_ID) {
                    idColumn = AlertContract.Alerts._ID;
                    multiple = false;
                }
                break;
            case VIDEOS:
            case VIDEO_ID:
                tableName = AlertContract.Videos.TABLE_NAME;
                if (sUriMatcher.match(uri) == VIDEO_ID) {
                    idColumn = AlertContract.Alerts._ID;
                    multiple = false;
                }
                break;
            case LOCATIONS:
            case LOCATION_ID:
                tableName = AlertContract.Locations.TABLE_NAME;
                if (sUriMatcher.match(uri) == LOCATION_ID) {
                    idColumn = AlertContract.Alerts._ID;
                    multiple = false;
                }
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }

        int count = 0;
        if (multiple) {
            // With a null selection, SQLiteDatabase.delete removes every row of the table.
            // Deleting from the alerts table also fires the three cascade triggers.
            count = db.delete(tableName, selection, selectionArgs);
        } else {
            // Segment 0 is the table path and segment 1 is the numeric id guaranteed by the "#"
            // pattern.
            String stringId = uri.getPathSegments().get(1);

            // Any caller selection is wrapped in parentheses and joined with AND. For example,
            // "alerts/5" with selection "is_new=1" becomes "_id=5 AND (is_new=1)".
            count = db.delete(
                    tableName,
                    idColumn
                            + "="
                            + stringId
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection
                            + ')' : ""), selectionArgs);
        }

        // Observers are notified on the URI exactly as it was passed in, even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Inserta nuevos registros de datos en el Content Provider. El
     * ContentUri suministrado determinara en que tabla insertar
     *
     * @see android.content.ContentProvider#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        SQLiteDatabase db = mDBHeper.getWritableDatabase();
        String tableName = "";
        // Only collection URIs are accepted for insert. A URI ending in an id does not match any
        // case here and throws.
        switch (sUriMatcher.match(uri)) {
            case ALERTS:
                tableName = AlertContract.Alerts.TABLE_NAME;
                break;
            case IMAGES:
                tableName = AlertContract.Images.TABLE_NAME;
                break;
            case VIDEOS:
                tableName = AlertContract.Videos.TABLE_NAME;
                break;
            case LOCATIONS:
                tableName = AlertContract.Locations.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }

        // SQLiteDatabase.insert returns -1 when the insert fails, which is why only positive ids
        // are treated as success.
        long rowId = db.insert(tableName,
                null, values);

        if (rowId > 0) {
            // The appended number is the SQLite rowid returned by insert. For the alerts table,
            // whose _id is TEXT, that rowid is a separate number from the _id.
            Uri nUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(nUri, null);
            return nUri;
        }
        // A failed insert surfaces as SQLException rather than a null URI, so callers must catch
        // it.
        throw new SQLException("Error al insertar fila en " + uri);
    }

    /**
     * Consulta con un Contracto
     *
     * @see android.content.ContentProvider#query(android.net.Uri,
     * java.lang.String[], java.lang.String, java.lang.String[],
     * java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        /**
         * revisa si todas las columnas que son requeridas, son tambien conocidas.
         */
        checkColumns(uri, projection);

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The default order for the matched table applies unless the caller passes a non-empty
        // sortOrder.
        String orderBy = "";
        switch (sUriMatcher.match(uri)) {
            case ALERTS:
            case ALERTS_ID:
                qb.setTables(AlertContract.Alerts.TABLE_NAME);
                orderBy = AlertContract.Alerts.DEFAULT_SORT_ORDER;
                qb.setProjectionMap(sAlertsProjectionMap);
                /**
                 * Si preguntan por el ID de la alerta, agregara un simple
                 * registro
                 */
                if (sUriMatcher.match(uri) == ALERTS_ID) {
                    /**
                     * se obtiene el ID de la alerta desde el URI del segmento
                     * dos
                     */
                    qb.appendWhere(AlertContract.Alerts._ID + "="
                            + uri.getPathSegments().get(1));
                }
                break;
            case IMAGES:
            case IMAGE_ID:
                qb.setTables(AlertContract.Images.TABLE_NAME);
                orderBy = AlertContract.Images.DEFAULT_SORT_ORDER;
                qb.setProjectionMap(sImagesProjectionMap);
                /**
                 * Si encuentra una coherencia en el URI, agregara un simple
                 * registro
                 */
                if (sUriMatcher.match(uri) == IMAGE_ID) {
                    /**
                     * se obtiene el ID de la imagen desde el URI del segmento
                     * dos
                     */
                    qb.appendWhere(AlertContract.Images._ID + "="
                            + uri.getPathSegments().get(1));
                }
                break;
            case VIDEOS:
            case VIDEO_ID:
                qb.setTables(AlertContract.Videos.TABLE_NAME);
                orderBy = AlertContract.Videos.DEFAULT_SORT_ORDER;
                qb.setProjectionMap(sVideosProjectionMap);
                /**
                 * Si encuentra una coherencia en el URI, agregara un simple
                 * registro
                 */
                if (sUriMatcher.match(uri) == VIDEO_ID) {
                    /**
                     * se obtiene el ID del video desde el URI del segmento
                     * dos
                     */
                    qb.appendWhere(AlertContract.Videos._ID + "="
                            + uri.getPathSegments().get(1));
                }
                break;
            case LOCATIONS:
            case LOCATION_ID:
                qb.setTables(AlertContract.Locations.TABLE_NAME);
                orderBy = AlertContract.Locations.DEFAULT_SORT_ORDER;
                qb.setProjectionMap(sLocationsProjectionMap);
                /**
                 * Si encuentra una coherencia en el URI, agregara un simple
                 * registro
                 */
                if (sUriMatcher.match(uri) == LOCATION_ID) {
                    /**
                     * se obtiene el ID de la localizacion desde el URI del segmento
                     * dos
                     */
                    qb.appendWhere(AlertContract.Locations._ID + "="
                            + uri.getPathSegments().get(1));
                }
                break;
            default:
                throw new IllegalArgumentException("URI desconocida " + uri);
        }

        // A caller-supplied sortOrder replaces the default completely instead of being appended to
        // it.
        if (!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        }

        /**
         * Obtiene la base de datos y ejecuta la consulta
         */
        SQLiteDatabase db = mDBHeper.getReadableDatabase();
        // A null projection returns every column listed in the table's projection map.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null,
                null, orderBy);

        /**
         * Le avisa al cursor si hay nuevos cambios.
         */
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Actualiza registros de la tabla de alertas en el Content Provider.
     * Si el URI lleva un ID, entonces se actualizara solo la alerta
     * cuyo ID es el ultimo segmento del URI.
     *
     * @see android.content.ContentProvider#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = mDBHeper.getWritableDatabase();
        int count;
        // Only the alerts table can be updated. Image, video and location URIs fall into the
        // default branch and throw.
        switch (sUriMatcher.match(uri)) {
            case ALERTS:
                count = db.update(AlertContract.Alerts.TABLE_NAME, values,
                        selection, selectionArgs);
                break;
            case ALERTS_ID:
                // Segment 1 is the numeric alert id from the "#" pattern. Any caller selection is
                // ANDed to it inside parentheses, the same way as in delete.
                String alertId = uri.getPathSegments().get(1);
                count = db
                        .update(AlertContract.Alerts.TABLE_NAME,
                                values,
                                AlertContract.Alerts._ID
                                        + "="
                                        + alertId
                                        + (!TextUtils.isEmpty(selection) ? " AND ("
                                        + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }

        // Observers are notified on the incoming URI whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Comprueba que las columnas pedidas existan en la tabla del URI.
     */
    private void checkColumns(Uri uri, String[] projection) {
        // These lists must stay in step with the projection maps and the CREATE TABLE statements,
        // or valid columns will be rejected.
        String[] available;
        switch (sUriMatcher.match(uri)) {
            case ALERTS:
            case ALERTS_ID:
                available = new String[]{AlertContract.Alerts._ID,
                        AlertContract.Alerts.VERSION_CODE,
                        AlertContract.Alerts.TITLE,
                        AlertContract.Alerts.DESCRIPTION,
                        AlertContract.Alerts.RANGE,
                        AlertContract.Alerts.IS_NEW};
                break;
            case IMAGES:
            case IMAGE_ID:
                available = new String[]{AlertContract.Images._ID,
                        AlertContract.Images.ID_ALERT,
                        AlertContract.Images.IMAGE_URL};
                break;
            case VIDEOS:
            case VIDEO_ID:
                available = new String[]{AlertContract.Videos._ID,
                        AlertContract.Videos.ID_ALERT,
                        AlertContract.Videos.URL_VIDEO};
                break;
            case LOCATIONS:
            case LOCATION_ID:
                available = new String[]{AlertContract.Locations._ID,
                        AlertContract.Locations.ID_ALERT,
                        AlertContract.Locations.LATITUDE,
                        AlertContract.Locations.LONGITUDE};
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }
        // A null projection skips the check entirely, since it means all columns. An empty array
        // passes, because an empty set is contained in any set. Duplicate names collapse in the
        // HashSet and are checked once.
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(
                    Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(
                    Arrays.asList(available));

            // Comprueba si existen columnas que no existen.
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException(
                        "Columnas desconocidas en la proyeccion de " + uri);
            }
        }
    }

}
