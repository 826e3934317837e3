package net.welnetix.core.v1.commons.components.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * El Contract, consiste en una definicion de datos, que son destinados a simplificar la utilizacion entre el ContentProvider
 * y los usuarios del mismo (utilizando clases auxiliares con unos pocos nombres de registros que algunas veces son complejos).
 * En caso que se agreguen cambios, agregar la version en la base de datos correspondiente.
 */
public final class AlertContract {
    /**
     * AUTHORITY simboliza el nombre del ContentProvider. Por convencion, contiene
     * el nombre del paquete. Esto es prevenir la duplicidad.
     */
    public static final String AUTHORITY ="net.welnetix.provider.AppAcmeholamundwaer8y6h.alerts";

    /**
     * Evitar la instanciacion.
     */
    private AlertContract() {

    }

    /**
     * Clase "Alerts" simboliza la tabla de las alertas en la base de datos del dispositivo.
     * Notar que esta implementacion encaja con "BaseColumns", simboliza uno de los extendidos
     * con estos fijos datos de columnas.
     */
    public static final class Alerts implements BaseColumns {
        /**
         * El directorio de los datos, uniones URI
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.alerts";

        /**
         * El simple dato, tipo URI para cada item(linea o registro).
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.alerts";

        /**
         * La URI de contenido para esta tabla.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/alerts");

        /**
         * El nombre de la tabla asociada a estos registros.
         */
        public static final String TABLE_NAME = "tbl_alerts";

        /**
         * Constante simbolizando la version del codigo de la alerta.
         * Nombre de columna: "version".
         */
        public static final String VERSION_CODE = "version";

        /**
         * El titulo o nombre de la alerta. Nombre de columna: "title".
         */
        public static final String TITLE = "title";

        /**
         * Colocacion de la descripcion de la alerta. Nombre de columna: "description".
         */
        public static final String DESCRIPTION = "description";

        /**
         * Bandera para indicar si es nueva o no la alerta. Nombre de columna:
         * "is_new".
         */
        public static final String IS_NEW = "is_new";

        /**
         * Rango de la alerta. Nombre de columna: "range".
         */
        public static final String RANGE = "range";

        /**
         * Orden de secuencia por defecto: por la bandera de nueva y
         * por titulo descendente.
         */
        public static final String DEFAULT_SORT_ORDER = String.format(
                "%s, %s DESC", IS_NEW, TITLE);

    }

    /**
     * Clase para las imagenes de las alertas y sus respectivos campos en la base de datos.
     */
    public static final class Images implements BaseColumns {
        /**
         * El directorio de los datos, uniones URI
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.alertsimages";

        /**
         * El simple dato, tipo URI para cada item(linea o registro).
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.alertsimages";

        /**
         * La URI de contenido para esta tabla.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/alertsimages");

        /**
         * El nombre de la tabla asociada a estos registros.
         */
        public static final String TABLE_NAME = "tbl_alert_images";

        /**
         * ID de la alerta con la que se associan imagenes. Nombre de columna:
         * "id_alert".
         */
        public static final String ID_ALERT = "id_alert";

        /**
         * URL de la imagen de la alerta. Nombre de columna: "image_url".
         */
        public static final String IMAGE_URL = "image_url";

        /**
         * Orden de secuencia por defecto: por URL de la imagen descendente.
         */
        public static final String DEFAULT_SORT_ORDER = String.format(
                "%s DESC", IMAGE_URL);

    }

    /**
     * Clase para los videos de las alertas y sus respectivos campos en la base de datos.
     */
    public static final class Videos implements BaseColumns {
        /**
         * El directorio de los datos, uniones URI
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.alertsvideos";

        /**
         * El simple dato, tipo URI para cada item(linea o registro).
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.alertsvideos";

        /**
         * La URI de contenido para esta tabla.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/alertsvideos");

        /**
         * El nombre de la tabla asociada a estos registros.
         */
        public static final String TABLE_NAME = "tbl_alert_videos";

        /**
         * ID de la alerta con la que se associan videos. Nombre de columna: "id_alert".
         */
        public static final String ID_ALERT = "id_alert";

        /**
         * URL  de los videos asociados a la alerta. Nombre de columna: "url_video".
         */
        public static final String URL_VIDEO = "url_video";

        /**
         * Orden de secuencia por defecto: por URL del video descendente.
         */
        public static final String DEFAULT_SORT_ORDER = String.format(
                "%s DESC", URL_VIDEO);

    }

    /**
     * Clase para las localizaciones de las alertas y sus respectivos campos en la base de datos.
     */
    public static final class Locations implements BaseColumns {
        /**
         * El directorio de los datos, uniones URI
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.alertslocations";

        /**
         * El simple dato, tipo URI para cada item(linea o registro).
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.alertslocations";

        /**
         * La URI de contenido para esta tabla.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/alertslocations");

        /**
         * El nombre de la tabla asociada a estos registros.
         */
        public static final String TABLE_NAME = "tbl_alert_locations";

        /**
         * ID de la alerta con la que se associan localizaciones. Nombre de
         * columna: "id_alert".
         */
        public static final String ID_ALERT = "id_alert";

        /**
         * Valor de la latitud, donde se realizaria la alerta. Nombre de columna:
         * "latitude".
         */
        public static final String LATITUDE = "latitude";

        /**
         * Valor de la longitud, donde se realizaria la alerta. Nombre de columna:
         * "longitude".
         */
        public static final String LONGITUDE = "longitude";

        /**
         * Orden de secuencia por defecto: por ID de la alerta descendente.
         */
        public static final String DEFAULT_SORT_ORDER = String.format(
                "%s DESC", ID_ALERT);

    }
}
