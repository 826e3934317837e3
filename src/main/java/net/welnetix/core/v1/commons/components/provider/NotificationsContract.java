package net.welnetix.core.v1.commons.components.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * El Contract de las notificaciones: nombres de tablas, columnas y URIs que comparten el
 * NotificationsProvider y sus usuarios.
 * En caso que se agreguen cambios, agregar la version en la base de datos correspondiente.
 */
public final class NotificationsContract {
    /**
     * AUTHORITY simboliza el nombre del ContentProvider (el mismo que registra el manifiesto).
     */
    public static final String AUTHORITY = "net.welnetix.provider.AppAcmeholamundwaer8y6h.notifications";

    /**
     * Evitar la instanciacion.
     */
    private NotificationsContract() {

    }

    /**
     * Clase "Notifications" simboliza la tabla de las notificaciones. Su _id es el id que da el
     * servidor a la notificacion.
     */
    public static final class Notifications implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.notifications";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.notifications";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/notifications");

        public static final String TABLE_NAME = "tbl_notifications";

        public static final String VERSION_CODE = "version";
        public static final String ID_CATEGORY = "id_category";
        /** Milisegundos. */
        public static final String CREATED_AT = "created_at";
        /** Milisegundos. */
        public static final String START_DATE = "start_date";
        /** Milisegundos. */
        public static final String END_DATE = "end_date";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String COVER_IMAGE = "cover_image";
        /** 1 si no se ha leido, 0 si ya se leyo. */
        public static final String IS_NEW = "is_new";
        /** Fecha del calendario, yyyy-MM-dd. */
        public static final String DATE_CALENDAR = "dateCalendar";

        /**
         * Orden de secuencia por defecto: las mas recientes primero.
         */
        public static final String DEFAULT_SORT_ORDER = String.format(
                "%s DESC", CREATED_AT);
    }

    /**
     * Clase para las imagenes de las notificaciones.
     */
    public static final class Images implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.images";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.images";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/images");

        public static final String TABLE_NAME = "tbl_images";

        public static final String ID_NOTIFICATION = "id_notification";
        public static final String IMAGE_URL = "image_url";

        /**
         * Orden de secuencia por defecto: el orden en que se guardaron.
         */
        public static final String DEFAULT_SORT_ORDER = String.format(
                "%s ASC", _ID);
    }

    /**
     * Clase para los videos de las notificaciones.
     */
    public static final class Videos implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.videos";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.videos";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/videos");

        public static final String TABLE_NAME = "tbl_videos";

        public static final String ID_NOTIFICATION = "id_notification";
        public static final String URL_VIDEO = "url_video";

        public static final String DEFAULT_SORT_ORDER = String.format(
                "%s ASC", _ID);
    }

    /**
     * Clase para las localizaciones de las notificaciones.
     */
    public static final class Locations implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.locations";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.locations";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/locations");

        public static final String TABLE_NAME = "tbl_locations";

        public static final String ID_NOTIFICATION = "id_notification";
        public static final String COUNTRY = "country";
        public static final String CITY = "city";
        public static final String ADDRESS = "address";
        public static final String ALIAS = "alias";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";

        public static final String DEFAULT_SORT_ORDER = String.format(
                "%s ASC", _ID);
    }
}
