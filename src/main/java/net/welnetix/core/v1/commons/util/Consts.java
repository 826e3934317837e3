/*
 * Holds the string constants shared across the app: web service addresses, stored key names,
 * broadcast action names, intent extra keys and advertiser configuration keys. Every field is
 * public static final. Nearly all are compile-time constant expressions, so the compiler copies
 * their values into each class that reads them, and after changing one every class that uses it
 * must be recompiled. Some endpoints are built by joining BASE_URL_SERVICE to a path, while others
 * are written out in full and do not follow changes to it. The class keeps no state and has no
 * methods.
 */
package net.welnetix.core.v1.commons.util;

public class Consts {
	/**
	 * Ends in a slash, so a relative path joined to it needs no separator of its own.
	 */
	public static final String PREFIJO_IMAGENES = "http://api.vendor-cdn.example/";
	//WEBSERVICES LLAMADAS
	public static final String BASE_URL_SERVICE_OLD = "http://www.vendor-site.example/";
	/**
	 * Base for the endpoints built below by concatenation; it ends with a slash and every path
	 * added to it starts with api/ and no slash, so each result has exactly one separator, for
	 * example BASE_URL_SERVICE plus api/addcomment.
	 */
	public static final String BASE_URL_SERVICE= "https://api.vendor-cdn.example/";
			
	
	/**
	 * These four endpoints are full literals rather than BASE_URL_SERVICE concatenations, so a
	 * change of base address has to be copied into them by hand. Each ends in a slash, so an
	 * identifier can be appended directly as the next path segment.
	 */
	public static final String WS_REQUEST_GENERAL_UPDATE=("https://api.vendor-cdn.example/api/notification/index/");
	public static final String WS_REQUEST_PERSONAL_UPDATE=("https://api.vendor-cdn.example/api/personalnotification/index/");
	public static final String WS_REQUEST_ID_PARENT=("https://api.vendor-cdn.example/api/getparent/");
	public static final String WS_GET_COMMENTS=("https://api.vendor-cdn.example/api/getcommentsofnotification/");
	public static final String WS_POST_COMMENT=(BASE_URL_SERVICE+"api/addcomment");
	public static final String WS_SHARE_NOTIFICATION=(BASE_URL_SERVICE+"api/points/sharenotification/format/json");
	public static final String WS_GET_USER_DATA=(BASE_URL_SERVICE+"api/points/dologin/format/json");
	public static final String WS_CANJE_PRODUCT=(BASE_URL_SERVICE+"api/points/purchaseitem/format/json");
	/**
	 * Endpoints ending in idAdvertiser/ stop at a parameter name and a slash, as do the id/ and
	 * idadvertiser/ endpoints further down. The advertiser identifier goes after them as the next
	 * segment; for example WS_GET_SURVEYS plus 42 ends in idAdvertiser/42.
	 */
	public static final String WS_GET_PRODUCTS_ADVERTISER=(BASE_URL_SERVICE+"api/points/getitemstoexchange/idAdvertiser/");
	public static final String WS_SEND_SURVEY_EMAIL=(BASE_URL_SERVICE+"api/surveys/saveresult/format/json");
	public static final String WS_SEND_QUALITY_EMAIL=(BASE_URL_SERVICE+"api/mailing/sendmail/format/json");
	public static final String WS_GET_SURVEYS=(BASE_URL_SERVICE+"api/surveys/getsurveys/idAdvertiser/");
	public static final String WS_GET_SURVEY=(BASE_URL_SERVICE+"api/surveys/getsurvey/idAdvertiser/");
	public static final String WS_GET_POSIBLES_SURVEYS=(BASE_URL_SERVICE+"api/surveys/isavailable/idAdvertiser/");
	/**
	 * Written in full with no trailing slash, so these read as complete addresses rather than
	 * prefixes.
	 */
	public static final String WS_REMEMBER_PASSWORD=("https://api.vendor-cdn.example/login/changepassword");
	public static final String WS_GET_API_KEY=("https://api.vendor-cdn.example/login/getapikey");
	public static final String WS_URL_UPDATED_JSON="http://api.partner-app.example/api/appchanges/adv/";
	public static final String WS_URL_USER_REGISTERED = "https://www.vendor-site.example/api/userstatus/";
	/**
	 * Holds the same address as WS_GET_API_KEY as a separate literal; changing one does not change
	 * the other.
	 */
	public static final String WS_GET_API_KEY_FIDELIZACION="https://api.vendor-cdn.example/login/getapikey";
	public static final String WS_GET_GROUPS_MARKETING=(BASE_URL_SERVICE+ "api/positions/getlistofgroupsbyadv/id/"); 
	public static final String WS_GET_ALERTS_MARKETING=(BASE_URL_SERVICE+ "api/positions/getallalerts/format/json/idadvertiser/");
	public static final String WS_GET_POSITIONS_MARKETING=(BASE_URL_SERVICE+ "api/positions/getpositiondatabyadv/id/");
	
	public static final String DATE_FOR_QUALITY_LAST_SENT="date_last_sent";
	
	
	public static final String URL_APP_ICON = "http://www.vendor-site.example/img/advrec/id/logo.png";
	public static final String BASE_URI_SERVER_IMAGES = "http://www.vendor-site.example/img/advrec/id/notifications";
	
	public static final String URL_LOPD="http://www.vendor-site.example/lopd.html";
	public static final String URL_WEB_DEVELOPER_MAIN="http://www.vendor-dev.example/";
	public static final String URL_WEB_DEVELOPER="http://www.vendor-dev.example/contact.php#contacto";
	
	/**
	 * Key names for the registration fields. Each value is the key string itself, so changing one
	 * means anything recorded under the old string no longer matches this constant.
	 */
	public static final String USER_NAME = "usuarioRegistro";
	public static final String USER_SURNAME = "apellidoRegistro";
	public static final String USER_PHONE = "telefonoRegistro";
	public static final String USER_MAIL = "emailRegistro";
	public static final String USER_CP = "cpRegistro";
	public static final String USER_ID_ADVERTISER="idRegistro";
	public static final String USER_ID_DEVICE="id_device";
	
		
	/**
	 * Preference key names for the first-run flags, notification and text-size settings, parent
	 * link, version codes and login and registration flags. As with the user keys, the string
	 * value, not the constant's name, is what has to match.
	 */
	public static final String PREF_IS_FIRTS_APP_RUN = "is_first_app_run";
	public static final String PREF_SETTINGS_FIRST_RUN = "preferences_first_run";
	public static final String PREF_INFO_FIRST_RUN="info_first_run";
	public static final String PREF_MAIN_MENU_FIRST_RUN="main_menu_first_run";
	public static final String PREF_NOTIFICATION_LIST_FIRST_RUN="notification_list_first_run";
	public static final String PREF_ISSUE_NOTIFICATION = "issue_notification";
	public static final String PREF_DESCRIPTION_TEXT_SIZE_INDEX = "description_text_size";
	public static final String PREF_ISSUE_VIBRATION = "issue_vibration";
	public static final String PREF_ISSUE_SOUND = "issue_sound";
	public static final String PREF_ID_PARENT="id_parent";
	public static final String PREF_HAS_PARENT="has_parent";
	public static final String PREF_ADVERTISER_CONFIGURED="is_app_configured";
	public static final String PREF_LAST_VERSION_CODE = "last_version_code";
	public static final String PREF_LAST_VERSION_CODE_PARENT = "last_version_code_parent";
	public static final String PREF_LAST_VERSION_CODE_ALERT = "last_version_code_alert";
	public static final String PREF_USER_LOGGED= "is_user_logged";
	public static final String PREF_USER_REGISTERED = "is_user_registered";
	/**
	 * Like the USER_ fields above, these hold key names, not credential values.
	 */
	public static final String USER_UDID = "udid";
	public static final String USER_PASSWORD = "password";
	public static final String USER_XID = "xid";
	
	/**
	 * Android matches intent actions by exact string, so each of these values must differ from
	 * every other action name in the app.
	 */
	public static final String ACTION_REMOTE_ADD_NOTIFICATION="com.welnetix.puublix2.action.remote_add_notification";
	public static final String ACTION_REMOTE_UPDATE_NOTIFICATION="com.welnetix.puublix2.action.remote_update_notification";
	public static final String ACTION_REMOTE_DELETE_NOTIFICATION="com.welnetix.puublix2.action.remote_delete_notification";
	
	public static final String EXTRA_STATUSBAR_NOTIFICATION_ID = null;
	
	public static final String GOOGLE_GCM_SENDER_ID= "YOUR_GCM_SENDER_ID";
	public static final String X_API_KEY = "X-API-KEY";
	
	/**
	 * Extra keys carry a package-style prefix so they do not clash with extras from other
	 * packages; sender and receiver must agree on the string value, not the constant name.
	 */
	public static final String EXTRA_POS_IMAGE_SELECTED="com.welnetix.puublix2.extra.pos_image_selected";
	public static final String EXTRA_IMAGES_PATHS="com.welnetix.puublix2.extra.images_paths";
	public static final String EXTRA_TITLE_SCREEN_RES_ID="com.welnetix.puublix2.extra.title_screen_res_id"; 
	
	public static final String EXTRA_ID_PERSONAL_CONTENT="com.welnetix.puublix2.extra.id_personal_content";
	public static final String EXTRA_SYNC_PERSONAL_CONTENT="com.welnetix.puublix2.extra.sync_personal_content";
	
	public static final String EXTRA_FORCE_SYNC="com.welnetix.puublix2.extra.force_sync";
	
	public static final String EXTRA_NUM_NOTIFICATIONS="com.welnetix.puublix2.extra.num_notifications";
	public static final String EXTRA_NOTIFICATION="com.welnetix.puublix2.extra.notification";
	public static final String EXTRA_ALERT="com.welnetix.puublix2.extra.alert";
	public static final String EXTRA_CALENDAR_DATE="com.welnetix.puublix.extra2.calendar_date";
	
	public static final String EXTRA_NOTIFICATION_TITLE="com.welnetix.puublix2.extra.notification_title";
	public static final String EXTRA_NOTIFICATION_DESCRIPTION="com.welnetix.puublix2.extra.notification_description";
	public static final String EXTRA_NOTIFICATION_FILTER="com.welnetix.puublix2.extra.notification_filter";
	public static final String EXTRA_NOTIFICATION_COVER_IMAGE_NAME="com.welnetix.puublix2.extra.notification_cover_image";
	public static final String EXTRA_USER_NAME="com.welnetix.puublix2.extra.user_name";
	public static final String EXTRA_USER_PHONE_NUMBER="com.welnetix.puublix2.extra.user_phone";
	public static final String EXTRA_USER_DESCRIPTION="com.welnetix.puublix2.extra.description";
	
	/**
	 * Extras for the content screens, grouped by screen: a title plus a screen-specific value such
	 * as an address, a user, static data or a map id.
	 */
	public static final String EXTRA_RSS_ACTIVITY_TITULO="com.welnetix.puublix2.extra.rss_activity_titulo";
	public static final String EXTRA_RSS_ACTIVITY_URL="com.welnetix.puublix2.extra.rss_activity_url";
	public static final String EXTRA_YOUTUBE_ACTIVITY_USER="com.welnetix.puublix2.extra.youtube_activity_user";
	public static final String EXTRA_WEB_ACTIVITY_TITULO="com.welnetix.puublix2.extra.web_activity_titulo";
	public static final String EXTRA_WEB_ACTIVITY_URL="com.welnetix.puublix2.extra.web_activity_url";
	public static final String EXTRA_FIDELIZACION_ACTIVITY_TITULO="com.welnetix.puublix2.extra.fidelizacion_activity_titulo";
	public static final String EXTRA_QUALITY_ACTIVITY_TITULO="com.welnetix.puublix2.extra.quality_activity_titulo";
	public static final String EXTRA_WEB_ACTIVITY_STATIC_DATA="com.welnetix.puublix2.extra.web_activity_static_data";
	public static final String EXTRA_MAPS_ACTIVITY_TITULO="com.welnetix.puublix2.extra.map_activity_titulo";
	public static final String EXTRA_MAPS_ACTIVITY_MAP_ID="com.welnetix.puublix2.extra.map_activity_map_id";
	public static final String EXTRA_NOTIFICATION_LOCATIONS="com.welnetix.puublix2.extra.notification_locations";

	public static final String EXTRA_CALLER=null;
	public static final String EXTRA_SYNC_SERVICE_RESULT="com.welnetix.puublix2.extra.sync_service_result";
	public static final String EXTRA_FROM_STATUS_BAR="com.welnetix.puublix2.extra.from_status_bar";
	
	public static final String EXTRA_HAS_COMMENTS="com.welnetix.puublix2.extra.has_comments";
	
	public static final String ACTION_SYNC_RESULT="com.welnetix.puublix2.action.ACTION_SYNC_RESULT";
	
	/**
	 * Short, unprefixed key names, unlike the namespaced extras above. Each value must match the
	 * field name exactly as spelled; for example, ADV_APPNAME's value is bundle, not appname.
	 */
	public static final String ADV_ID="id";
	public static final String ADV_APPNAME="bundle";
	public static final String ADV_EXPIRATION_DATE="exp_date";
	public static final String ADV_URL_MARKET="market";
	public static final String ADV_XTIFY="xtify";
	public static final String ADV_VERSION_JSON="version";
	public static final String ADV_REGISTER="need_register";
	
	/**
	 * Nine numbered category keys, cat1 to cat9; the number in each constant's name equals the
	 * digit in its value.
	 */
	public static final String ADV_CAT1="cat1";
	public static final String ADV_CAT2="cat2";
	public static final String ADV_CAT3="cat3";
	public static final String ADV_CAT4="cat4";
	public static final String ADV_CAT5="cat5";
	public static final String ADV_CAT6="cat6";
	public static final String ADV_CAT7="cat7";
	public static final String ADV_CAT8="cat8";
	public static final String ADV_CAT9="cat9";
}
