/*
 * Shows one stored notification in full and offers actions on it: share, Twitter and Facebook
 * posts, a calendar event, a locations list, phone options, delete, and a comments fragment when
 * the notification's category allows it. onCreate reads configuration colors and texts, builds the
 * widgets, takes the notification from the launching intent and starts LoadNotificationTask. That
 * task checks that the notification still exists in the content provider, marks it read, and reads
 * its videos, images and locations on a background thread, posting view changes to the main-thread
 * handler. Results of started activities come back through onActivityResult. While the activity is
 * resumed, a broadcast receiver reloads the screen when this notification is updated remotely and
 * closes it when it is deleted.
 */
package net.welnetix.core.v1.m2.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.components.DeleteNotificationService;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.customcontrols.FacebookTextView;
import net.welnetix.core.v1.commons.customcontrols.ISocialContract;
import net.welnetix.core.v1.commons.customcontrols.IWallPost;
import net.welnetix.core.v1.commons.imageutilities.ImageCache;
import net.welnetix.core.v1.commons.imageutilities.ImageFetcher;
import net.welnetix.core.v1.commons.imageutilities.ImageResizer;
import net.welnetix.core.v1.commons.model.FacebookWallPost;
import net.welnetix.core.v1.commons.model.NotificationBase;
import net.welnetix.core.v1.commons.model.NotificationLocation;
import net.welnetix.core.v1.commons.ui.SetDateSettingsDialog;
import net.welnetix.core.v1.commons.ui.ImageGalleryActivity;
import net.welnetix.core.v1.commons.ui.LocationsListDialog;
import net.welnetix.core.v1.commons.ui.PhoneOptionsDialog;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.SharedPreferencesCompat;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.model.Categoria;
import net.welnetix.core.v2.ui.ComentariosFragment;
import net.welnetix.core.v2.ui.MainActivity;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

/**
 * Muestra todo el detalle de una notificacion dada.
 */
public class DetailNotificationActivity extends FragmentActivity implements
		View.OnClickListener {

	// Variables usadas para identificar el dialogo usado para mostrar las ubicaciones
	private final int LOAD_LOCATIONS_DIALOG = 1;
	
	// Valores para las banderas de informacion multimedia
	private byte flag_no_media = 0;
	/**
	 * Bit values ORed into media_flag: images set bit 1 and videos bit 2, so a notification with
	 * both gives 3, and any non-zero value means some media will be shown.
	 */
	private byte flag_media_image = 1;
	private byte flag_media_video = 2;
	
	/**
	 * Set to the activity itself at the start of onCreate, before anything else uses it, so that
	 * inner classes and runnables can reach the activity through it.
	 */
	private Context mContext;
	/**
	 * Root of the layout, passed to FontUtils so that the font pass reaches every descendant view.
	 */
	private ViewGroup mLayoutRootNode;

	// Permite el mosaico.
	private ImageResizer mImageWorker;

	// Manejador para publicar tareas y ejecutarlas mas tarde.
	private Handler mHandler = new Handler();

	// La notificacion actual que se muestra.
	private NotificationBase mCurrentNotification;

	// Localizaciones de la notificacion (si existen).
	private ArrayList<NotificationLocation> mLocationsAvailable;

	// Permite cargar la notificacion si esta se actualiza (notificaciones remotas).
	private NotificationUpdateReceiver mNotificationUpdateReceiver;

	// Componentes visuales.
	private View mProgressBarView, mViewContainer, mHeadBarView, mDescriptionContainerView;
	/**
	 * Reset to flag_no_media in onPreExecute, ORed by the background loaders, then read in
	 * onPostExecute to choose between the media frame and the placeholder frame.
	 */
	private byte media_flag;
	private View mMediaFrameContainerView, mAuxNoMediaFrameContainerView;
	/**
	 * dateCalendar shows the notification's calendar date and is hidden when that date is missing
	 * or cannot be parsed.
	 */
	private TextView mTitleTextView, mDescriptionView, btnAlarma, dateCalendar;
	private TextView btnTwitter, btnCompartir, mDeleteView;
	private TextView btnLlamar, btnMap;
	private FacebookTextView mFacebookButton;
	
	// Comprueba si la notificacion fue abierta desde la barra de notificaciones.
	private boolean mOpenFromStatusBar;
	
	// Preferencias por defecto de la aplicacion.
	private SharedPreferences mPreferences;

	// Layout contenedor para las imagenes.
	private LinearLayout mMediaContainer;
	private LinearLayout layoutButtons;
	private RelativeLayout mHeadBar;

	// Lista de todas las imagenes asociadas.
	private ArrayList<String> mImagesPaths;

	// El URL al que la notificacion debe apuntar (p.e. el sitio web del anunciante u otro).
	private String mUrlLinkToInfo;

	// Peticiones de actividad.
	static final int FB_AUTHORIZE_ACTIVITY = 1;
	/**
	 * Request codes matched in onActivityResult; each must differ from the others and from
	 * FB_AUTHORIZE_ACTIVITY, which the Facebook button uses for its login result.
	 */
	static final int REQUEST_PERSONAL_INFO_ACTIVITY = 2;
	final static int ALARM_SETTINGS_ACTIVITY = 3;
	final static int TWITTER_POST_ACTIVITY = 4;
	
	/**
	 * Set once a result for TWITTER_POST_ACTIVITY arrives; after that, each back press lowers
	 * contador by one.
	 */
	private boolean cancelTweet = false;
	private int contador = 0;
	/**
	 * Taken from the category's "comments" extra in onCreate; when true, a ComentariosFragment is
	 * placed in frame_container.
	 */
	private boolean has_comments = false;
	private String email = "", url_market = "", appName = "", urlTw = "";
	/**
	 * Hex color strings from the configuration; they must be set before setupWidgets runs, because
	 * it parses them into view colors.
	 */
	private String mColor1 = "", mColor2 = "", mColor3 = "";
	/**
	 * Holds the comments fragment after it has been committed into frame_container.
	 */
	private Fragment commentsFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be inflated before setupWidgets, since every findViewById there depends
		// on it.
		setContentView(R.layout.activity_detail_notification_m2);
		mContext = this;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Each Util.getCfg call returns the app configuration; only its email, title, twitter and
		// color fields are read here.
		email = Util.getCfg(this).email;
		url_market = mPreferences.getString("market", "");
		appName = Util.getCfg(this).title;
		urlTw = Util.getCfg(this).twitter;
		if (!urlTw.equals("")) {
			// Keeps what follows ".com/" and prefixes "@": a value ending in ".com/acme" becomes
			// "@acme". Without ".com/", indexOf gives -1, so the cut starts at index 4.
			urlTw = "@"
					+ urlTw.substring(urlTw.indexOf(".com/") + 5, urlTw.length());
		}

		// Read here because setupWidgets, called next, parses these three colors.
		mColor1 = Util.getCfg(this).mainColorHEX;
		mColor2 = Util.getCfg(this).hoverColorHEX;
		mColor3 = Util.getCfg(this).foregroundHEX;

		// Inicializar componentes.
		setupWidgets();

		// Asignar la notificacion actual recibida mediante un bundle de datos.
		Intent messengerIntent = getIntent();
		// Every later step assumes this extra is present, since the notification's id and category
		// are read from it straight away.
		mCurrentNotification = messengerIntent
				.getParcelableExtra("com.welnetix.puublix2.extra.notification");
		mOpenFromStatusBar = messengerIntent.getBooleanExtra(
				"com.welnetix.puublix2.extra.from_status_bar", false);
		// Two lookups: the push category maps to a category id, and that id maps to a Categoria
		// whose extras decide whether comments are shown.
		Integer catIdPush = Util.getCfg(mContext).categoryIdMapFromPushId.get(mCurrentNotification.getCategory());
		if (catIdPush != null) {
			Categoria cat = Util.getCfg(DetailNotificationActivity.this).categoryMapById.get(catIdPush.intValue());
			if (cat != null) {
				// The "comments" extra is unboxed into has_comments; when cat is null,
				// has_comments keeps its default of false.
				has_comments = (Boolean) cat.extraData.get("comments");
			}
			if (has_comments) {
				Bundle args = new Bundle();
				args.putString("idNotification", mCurrentNotification.get_id());

				commentsFragment = new ComentariosFragment();
				commentsFragment.setArguments(args);
				// replace swaps whatever fragment sits in frame_container for the comments
				// fragment, which receives the notification id as its argument.
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.frame_container, commentsFragment)
						.commit();

			}
		}

		// Cargar la notificacion.
		new LoadNotificationTask().execute();
	}

	/**
	 * Inicializa TODOS los widgets de la actividad.
	 */
	private void setupWidgets() {
		// Color principal con transparencia para el fondo del titulo y la descripcion.
		String colorFinal = mColor1.replace("#", "#70");
		// Layout contenedor principal con el que pintar el fondo y cualquier
		// otra cosa.
		mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
		// The head bar and action bar use the opaque main color, while the title and description
		// use a translucent variant of it.
		mHeadBar.setBackgroundColor(Color.parseColor(mColor1));
		mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		layoutButtons = (LinearLayout) findViewById(R.id.linearLayoutActions);
		layoutButtons.setBackgroundColor(Color.parseColor(mColor1));
		mTitleTextView = (TextView) findViewById(R.id.txtTitle);
		// colorFinal inserts alpha 0x70 after the '#': "#336699" becomes "#70336699", which is
		// about 44% opaque (112/255).
		mTitleTextView.setBackgroundColor(Color.parseColor(colorFinal));
		mTitleTextView.setTextColor(Color.parseColor(mColor3));
		mDescriptionView = (TextView) findViewById(R.id.txtDescription);
		mDescriptionView.setBackgroundColor(Color.parseColor(colorFinal));
		mDescriptionView.setTextColor(Color.parseColor(mColor3));
		mMediaContainer = (LinearLayout) findViewById(R.id.galleryContainer);
		mDescriptionContainerView = findViewById(R.id.descriptionContainer);
		mMediaFrameContainerView = findViewById(R.id.media_frame_container);
		mAuxNoMediaFrameContainerView = findViewById(R.id.aux_no_media_frame_container);
		mHeadBarView = findViewById(R.id.logoEmpresa);

		// Botones de llamar, ubicacion, Twitter y compartir.
		btnLlamar = (TextView) findViewById(R.id.btnPhone);
		// Every toolbar button gets the configured foreground color and the toolbar font in the
		// same two calls.
		btnLlamar.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		btnLlamar.setTypeface(Util.getToolbarFont(this));
		btnMap = (TextView) findViewById(R.id.btnLocation);
		btnMap.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		btnMap.setTypeface(Util.getToolbarFont(this));
		btnTwitter = (TextView) findViewById(R.id.btnTwitter);
		btnTwitter.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		btnTwitter.setTypeface(Util.getToolbarFont(this));
		btnCompartir = (TextView) findViewById(R.id.btnShare);
		btnCompartir.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		btnCompartir.setTypeface(Util.getToolbarFont(this));
		// Boton Alarmas
		btnAlarma = (TextView) findViewById(R.id.btnAlarm);
		btnAlarma.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		btnAlarma.setTypeface(Util.getToolbarFont(this));

		// All buttons share this activity as their listener, and onClick tells them apart by
		// comparing view identity.
		btnTwitter.setOnClickListener(this);
		btnCompartir.setOnClickListener(this);
		btnLlamar.setOnClickListener(this);
		btnMap.setOnClickListener(this);
		btnAlarma.setOnClickListener(this);

		// Barra de progreso.
		mProgressBarView = findViewById(R.id.progressBar);

		// Layout contenedor.
		mViewContainer = findViewById(R.id.viewContainer);

		// Text view de borrar.
		mDeleteView = (TextView) findViewById(R.id.delete_view);
		// The delete view is styled like the toolbar buttons; its click starts
		// DeleteNotificationService.
		mDeleteView.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		mDeleteView.setTypeface(Util.getToolbarFont(this));
		// Text view de calendario o evento:
		dateCalendar = (TextView) findViewById(R.id.dateCalendar);

		// Listeners.
		mHeadBarView.setOnClickListener(this);
		mDeleteView.setOnClickListener(this);
		mTitleTextView.setSelected(true);

		mFacebookButton = (FacebookTextView) findViewById(R.id.btnFacebook);
		// Initialized with FB_AUTHORIZE_ACTIVITY, so the button's login result returns through
		// onActivityResult and is forwarded to its Facebook instance.
		mFacebookButton.init(this, FB_AUTHORIZE_ACTIVITY);
		mFacebookButton.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));
		mFacebookButton.setTypeface(Util.getToolbarFont(this));
		mFacebookButton.setOnClickListener(this);

		FontUtils.setTypeFace(this, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR,
				true, false);
		mTitleTextView.setTypeface(FontUtils.getTypeface(mContext,
				FontUtils.Font.ROBOTO_REGULAR));

		// Mostrar la vista de borrar para que la notificacion pueda ser
		// borrada pulsando sobre ella.
		mDeleteView.setVisibility(View.VISIBLE);
	}

	/**
	 * For LOAD_LOCATIONS_DIALOG this builds a non-cancelable, indeterminate progress dialog with
	 * the loading-locations text; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LOAD_LOCATIONS_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setCancelable(false);
			progress.setIndeterminate(true);
			progress.setMessage(getResources().getString(R.string.loading_locations));
			dialog = progress;
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case FB_AUTHORIZE_ACTIVITY:
			// Handing the result back to the Facebook instance lets its login flow finish after
			// the authorization activity returns.
			mFacebookButton.getFacebookInstance().authorizeCallback(requestCode,
					resultCode, data);
			break;

		case REQUEST_PERSONAL_INFO_ACTIVITY:
			// Only a RESULT_OK result carries the user's name and phone in data; other result
			// codes are ignored.
			if (resultCode == RESULT_OK) {
				// Obtener informacion personal y guardarla.
				final String userName = data.getStringExtra("com.welnetix.puublix2.extra.user_name");
				final String userPhoneNumber = data
						.getStringExtra("com.welnetix.puublix2.extra.user_phone");

				// Name and phone are saved to the default preferences under the same keys as the
				// extras, and then used to build the interest mail.
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString("com.welnetix.puublix2.extra.user_name", userName);
				editor.putString("com.welnetix.puublix2.extra.user_phone", userPhoneNumber);
				SharedPreferencesCompat.apply(editor);
				// The mail request runs 600 ms later on the main thread through mHandler, using
				// the captured final values.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sendMailOfInterest(userName, userPhoneNumber);
					}
				}, 600);

			}
			break;

		case ALARM_SETTINGS_ACTIVITY:
			if (resultCode == RESULT_OK) {
				// The chosen date arrives as a serialized Calendar; createCalendarAlarm runs 400
				// ms later through mHandler.
				final Calendar dateAlarm = (Calendar) data
						.getSerializableExtra("com.welnetix.puublix.extra2.calendar_date");
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						createCalendarAlarm(dateAlarm);
					}
				}, 400);
			}
			break;
		case TWITTER_POST_ACTIVITY:

			// Any result for the tweet request, whatever its result code, sets cancelTweet.
			cancelTweet = true;

			break;
		}
	}

	public void showToast(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// mImageWorker is null until the first load creates it; resuming lets its pending image
		// tasks run again.
		if (mImageWorker != null) {
			mImageWorker.setExitTasksEarly(false);
		}

		// Extender el acceso de Facebook si es necesario.
		mFacebookButton.getFacebookInstance().extendAccessTokenIfNeeded(this, null);

		// Registrar el receptor de las actualizaciones remotas de
		// notificaciones.
		if (mNotificationUpdateReceiver == null) {
			// The receiver is created once and reused across pause and resume cycles.
			mNotificationUpdateReceiver = new NotificationUpdateReceiver();
		}

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.welnetix.puublix2.action.remote_delete_notification");
		intentFilter
				.addAction("com.welnetix.puublix2.action.remote_update_notification");
		// Registered on every resume and unregistered on every pause, so remote update and delete
		// broadcasts are handled only while the activity is in the foreground.
		registerReceiver(mNotificationUpdateReceiver, intentFilter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mImageWorker != null) {
			mImageWorker.setExitTasksEarly(true);
		}
		// This always matches a registration made in the preceding onResume, so the receiver is
		// registered at this point.
		unregisterReceiver(mNotificationUpdateReceiver);
	}

	@Override
	public void onClick(View view) {

		if (view == btnAlarma) {
			Intent intentActivity = new Intent(mContext, SetDateSettingsDialog.class);
			startActivityForResult(intentActivity, ALARM_SETTINGS_ACTIVITY);
		} else if (view == mDeleteView) {
			// The notification id travels as a long, so get_id must hold a numeric string. The
			// screen itself closes only when a matching remote_delete broadcast reaches the
			// receiver.
			Intent intentService = new Intent(mContext, DeleteNotificationService.class);
			intentService.putExtra("com.welnetix.puublix2.extra.notification_id",
							Long.parseLong(mCurrentNotification.get_id()));
			startService(intentService);
			Utils.vibrate(mContext);
		} else if (view == btnLlamar) {
			// The disappear animation plays on the button as the phone options activity opens.
			view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.disappear));
			Intent intentPhoneOptions = new Intent(this,
					PhoneOptionsDialog.class);
			startActivity(intentPhoneOptions);

		} else if (view == mFacebookButton) {
			if (Utils.networkAvailable(this)) {
				// The Facebook button implements ISocialContract; with a valid session it
				// publishes directly, and otherwise it logs in first and then publishes the same
				// wall post.
				ISocialContract socialNetwork = (ISocialContract) view;
				IWallPost wallPost = getFacebookWallEntry();
				if (socialNetwork.isSessionValid()) {
					socialNetwork.publishOnWall(wallPost, getVersionCodeToShare(mCurrentNotification),
							getApplicationContext());
				} else {
					socialNetwork.LogInAndPublish(wallPost, getVersionCodeToShare(mCurrentNotification),
							getApplicationContext());
				}
			} else {
				showToast(R.string.error_network_not_available);
			}

		} else if (view == btnCompartir) {
			// Shares the notification's title and description through Utils.share.
			Utils.share(mContext, null,
					mCurrentNotification.getTitle(),
					mCurrentNotification.getDescription());
		} else if (view == btnMap) {
			// The locations list opens only when loadNotificationLocations found at least one row;
			// otherwise a toast is shown.
			if (mLocationsAvailable != null
					&& mLocationsAvailable.size() > 0) {
				Intent intent = new Intent(this, LocationsListDialog.class);
				intent.putParcelableArrayListExtra(
						"com.welnetix.puublix2.extra.notification_locations",
						mLocationsAvailable);
				startActivity(intent);
			} else {
				showToast(R.string.location_not_available);
			}
		} else if (view == btnTwitter) {
			shareByTwitter();
		} else if (view == mHeadBarView) {
			// The head bar logo acts like back: when opened from the status bar it first brings
			// MainActivity to the top.
			if (mOpenFromStatusBar) {
				Intent intentActivity = new Intent(mContext, MainActivity.class);
				intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentActivity);
			}
			closeActivity();
		}

	}

	/**
	 * Confeccina y envia un email con la informacion del usuario.
	 * 
	 * @param name
	 *            El nombre del usuario.
	 * @param phoneNumber
	 *            El numero de telefono del usuario.
	 */
	protected void sendMailOfInterest(String name, String phoneNumber) {
		final Resources res = getResources();
		StringBuilder bodyBuffer = new StringBuilder();
		// Builds "<name label>: X\n<phone label>: Y\n\n<template>'Title'." with the labels taken
		// from string resources.
		bodyBuffer.append(res.getString(R.string.name)).append(": ").append(name)
				.append('\n')
				.append(res.getString(R.string.phone_number))
				.append(": ").append(phoneNumber).append("\n\n")
				.append(res.getString(R.string.more_info_template))
				.append("'" + mCurrentNotification.getTitle() + "'.");
	
		// Sent to the configured email address, with the im_interested text as subject.
		Utils.requestSendMail(mContext,
				email, res
						.getString(R.string.im_interested), bodyBuffer
						.toString());
	}

	public void createCalendarAlarm(Calendar dateAlarm) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");

		intent.putExtra("beginTime", dateAlarm.getTimeInMillis());
		// The event lasts one hour: 60 * 60 * 1000 = 3,600,000 ms after the start time.
		intent.putExtra("endTime", dateAlarm.getTimeInMillis() + 60 * 60 * 1000);
		intent.putExtra("title", mCurrentNotification.getTitle());
		intent.putExtra("description",
				mCurrentNotification.getDescription());
		// Locations are joined with a blank line between them, so two locations A and B give
		// "A\n\nB"; with no locations the field stays empty.
		String eventLocations = "";
		if (mLocationsAvailable != null && mLocationsAvailable.size() > 0) {
			for (NotificationLocation location : mLocationsAvailable) {
				if (eventLocations.length() == 0) {
					eventLocations = location.toString();
				} else {
					eventLocations = eventLocations + "\n\n"
							+ location.toString();
				}
			}
		}
		intent.putExtra("eventLocation", eventLocations);
		// With no app able to edit calendar events, startActivity throws
		// ActivityNotFoundException; it is logged and reported with a toast.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Debug.LogError(e);
			showToast(R.string.error_not_calendar_app_available);
		}

	}

	
	public FacebookWallPost getFacebookWallEntry() {
		String urlCoverImage = "";
		// Without a cover image, the advertiser logo URL is built from the configured advertiser
		// id.
		if (mCurrentNotification.getCoverImage() == null) {
			urlCoverImage = "http://www.notiapp.example/img/advrec/"+Util.getCfg(
					mContext).idAdvertiser+"/logo.png";
		} else {
			urlCoverImage= mCurrentNotification.getCoverImage();
		}

		String urlLinkToInfoRelated = "";
		// mUrlLinkToInfo is null unless assigned, in which case the market URL is used as the
		// post's link.
		if (mUrlLinkToInfo == null) {
			urlLinkToInfoRelated = this.url_market;
		} else {
			urlLinkToInfoRelated = mUrlLinkToInfo;
		}
		
		FacebookWallPost infoToPublish = new FacebookWallPost();
		infoToPublish.setTitleInfo(mCurrentNotification.getTitle());
		infoToPublish.setSubtitleInfo(getResources().getString(R.string.app_name));
		infoToPublish.setDescriptionInfo(mCurrentNotification.getDescription());
		infoToPublish.setURLMainPictureInfo(urlCoverImage);
		infoToPublish.setLinkInfo(urlLinkToInfoRelated);
		return infoToPublish;
	}

	/**
	 * Tarea asincrona usada para cargar la notificacion.
	 */
	class LoadNotificationTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Formats the calendar date as "dd MMM yyyy" in the default locale; cal is reset before
		 * each parse.
		 */
		private final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
		private Calendar cal;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before the background work: media state is reset and the
			// container cleared, so a reload after a remote update starts empty.
			media_flag = flag_no_media;
			mMediaContainer.removeAllViews();
			mViewContainer.setVisibility(View.GONE);
			mProgressBarView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// When the row is gone, nothing is loaded and onPostExecute sends the user back to
			// MainActivity.
			if (isNotificationAvailable()) {

				// Marcar la notificacion actual como leida.
				if (mCurrentNotification.isNew()) {
					Debug.Log("NUEVA NOTIFICACION. Marcarla como leida");

					// Setting is_new to 0 on the row whose _id matches marks the notification as
					// read.
					ContentValues updateValue = new ContentValues();
					updateValue.put("is_new", 0);

					mContext.getContentResolver().update(
									NotificationsContract.Notifications.CONTENT_URI,
									updateValue,
									"_id = ?",
									new String[] { mCurrentNotification
											.get_id() });

					// Borrar la notificacion asociada (si existe) de la barra
					// de notificaciones.
					NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// Cancels the status bar notification posted under id 100.
					manager.cancel(100);
				} else {
					Debug.Log("NO ES nueva notificacion");
				}

				// Cargar titulo, videos, imagenes y ubicaciones.
				loadNotificationTitleAndDescription();
				// Videos load before images, so their thumbnails are posted first and appear ahead
				// of the images in mMediaContainer.
				loadNotificationVideos();
				loadNotificationImages();
				loadNotificationLocations();
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean notificationAvailable) {
			// Runs after the posted runnables from doInBackground, because those were queued on
			// the main looper before the result was delivered.
			if (!notificationAvailable) {
				Intent intentActivity = new Intent(mContext,
						MainActivity.class);
				intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentActivity);
				closeActivity();
			} else {
				
				// media_flag 0 means neither images nor videos were found, so the placeholder
				// frame replaces the media frame.
				if (media_flag == flag_no_media) {
					mMediaFrameContainerView.setVisibility(View.GONE);
					mAuxNoMediaFrameContainerView.setVisibility(View.VISIBLE);
				} else {
					mMediaFrameContainerView.setVisibility(View.VISIBLE);
				}
				// Ocultar la vista de progreso.
				mProgressBarView.setVisibility(View.INVISIBLE);

				// The content container fades in once the progress view is hidden.
				Animation animation = AnimationUtils.loadAnimation(
						DetailNotificationActivity.this,
						android.R.anim.fade_in);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				mViewContainer.startAnimation(animation);
				mViewContainer.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Comprueba si la notificacion existe.
		 * 
		 * @return Verdadero si existe, falso en otro caso.
		 */
		public boolean isNotificationAvailable() {
			// Buscar en la base de datos la notificacion.
			Uri selectUri = ContentUris.withAppendedId(
					NotificationsContract.Notifications.CONTENT_URI,
					Long.parseLong(mCurrentNotification.get_id()));
			// The query is by content URI with the id appended; only the row count matters, so
			// only _id is projected.
			Cursor cursor = getContentResolver().query(selectUri,
					new String[] { "_id" },
					null, null, null);
			// A null cursor and an empty cursor both count as "not available".
			boolean result = cursor != null && cursor.getCount() > 0;
			if (cursor != null) {
				cursor.close();
			}
			return result;
		}

		/**
		 * Carga el titulo y la descripcion de la notificacion.
		 */
		private void loadNotificationTitleAndDescription() {
			// doInBackground runs off the main thread, so text and visibility changes are posted
			// to mHandler, which runs them on the main thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mTitleTextView.setText(mCurrentNotification.getTitle());
					mDescriptionView.setText(mCurrentNotification
							.getDescription());

					if (mCurrentNotification.getDateCalendar() != null
							&& !TextUtils.isEmpty(mCurrentNotification
									.getDateCalendar())) {
						cal = Calendar.getInstance();
						try {
							cal.clear();
							// The date is expected as year-month-day tokens split on '-'; a
							// missing token or a non-number throws, and the catch hides the date
							// view.
							StringTokenizer st = new StringTokenizer(
									mCurrentNotification.getDateCalendar(), "-");
							String y, m, d;
							y = st.nextToken();
							m = st.nextToken();
							d = st.nextToken();
							// Calendar months are zero-based, so a month token of 3 is stored as
							// 2.
							cal.set(Integer.parseInt(y),
									Integer.parseInt(m) - 1,
									Integer.parseInt(d));
							dateCalendar.setText(formatter.format(cal.getTime()));
							dateCalendar.setVisibility(View.VISIBLE);
						} catch (Exception e) {

							Log.w("CALENDARIO", "Error obteniendo dateCalendar",
									e);

							dateCalendar.setVisibility(View.GONE);
						}

					} else {
						dateCalendar.setVisibility(View.GONE);
					}

				}
			});
		}

		/**
		 * Carga todas las imagenes asociadas a la notificacion actual.
		 */
		private void loadNotificationImages() {
			mImagesPaths = getImagesURL();
			// Configurar el cargador de imagenes con su cache.
			mImageWorker = new ImageFetcher(mContext, Utils.getLongestScreenDimension(mContext));
			mImageWorker.setLoadingImage(R.drawable.default_img);
			mImageWorker.setImageCache(ImageCache.findOrCreateCache(mContext,
					"welnetixCache"));
			mImageWorker.setImageFadeIn(true);

			if (mImagesPaths != null) { // Hay imagenes que pintar.
				Debug.Log("Hay imagenes disponibles");
				media_flag |= flag_media_image;

				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						Utils.convertFromDipToPixels(mContext, 150),
						Utils.convertFromDipToPixels(mContext, 130));
				final LinearLayout.LayoutParams paramsBorder = new LinearLayout.LayoutParams(
						Utils.convertFromDipToPixels(mContext, 160),
						Utils.convertFromDipToPixels(mContext, 140));
				// The negative left margin pulls each image back over its border: the border spans
				// 0–160 dp plus a 9 dp gap, so the image starts at 169 − 164 = 5 dp and ends at
				// 155 dp, leaving 5 dp of border on each side (5 + 130 of 140 dp vertically).
				params.setMargins(
						Utils.convertFromDipToPixels(mContext, -164),
						Utils.convertFromDipToPixels(mContext, 5),
						Utils.convertFromDipToPixels(mContext, 9), 0);

				paramsBorder.setMargins(0, 0,Utils.convertFromDipToPixels(mContext, 9), 0);

				for (int i = 0; i < mImagesPaths.size(); ++i) {
					final int pos = i;
					final ImageView imageView = new ImageView(
							DetailNotificationActivity.this);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setClickable(true);
					// The tag "image:<index>" lets mediaClickListener open the gallery at that
					// position in mImagesPaths.
					imageView.setTag("image:" + pos);
					imageView.setOnClickListener(mediaClickListener);
					
					final ImageView imageViewBorder = new ImageView(
							DetailNotificationActivity.this);
					imageViewBorder.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					imageViewBorder.setBackgroundColor(Color.WHITE);
					imageViewBorder.setBackgroundResource(R.drawable.image_border);
					// Loads the thumbnail URI derived from each path; the full path list is what
					// the gallery later receives.
					mImageWorker.loadImage(
							Utils.getUriForImageThumb(mImagesPaths.get(pos)),
							imageView);

					// The border must be added before its image, because the image's negative
					// margin only overlaps the view added just before it.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mMediaContainer.addView(imageViewBorder, paramsBorder);
							mMediaContainer.addView(imageView, params);
						}
					});
				}
			} else {
				Debug.Log("No hay imagenes disponibles");
			}
		}

		private void loadNotificationVideos() {
			final List<String> urlVideos = getVideosURL();
			if (urlVideos != null) { // Hay video que pintar.
				Debug.Log("Hay videos disponibles");
				// Each video gets a fixed play icon rather than a loaded frame, sized 140×110 dp
				// with a 6 dp right gap.
				media_flag |= flag_media_video;
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						Utils.convertFromDipToPixels(mContext, 140),
						Utils.convertFromDipToPixels(mContext, 110));
				params.setMargins(0, 0,Utils.convertFromDipToPixels(mContext, 6), 0);

				for (String urlVideo : urlVideos) {
					final ImageView videoView = new ImageView(
							DetailNotificationActivity.this);

					videoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					videoView.setImageResource(R.drawable.video);

					videoView.setClickable(true);
					videoView.setOnClickListener(mediaClickListener);
					// The tag stores the whole URL after "video:"; the click handler splits only
					// at the first ':', so colons inside the URL are kept.
					videoView.setTag("video:" + urlVideo);
					
					mHandler.post(new Runnable() {
						@Override
						public void run() {

							mMediaContainer.addView(videoView, params);

						}

					});
				}
			} else {
				Debug.Log("NO hay videos disponibles");
			}
		}

		/**
		 * Carga todas las ubicaciones asociada a la notificacion actual.
		 */
		private void loadNotificationLocations() {
			final String[] projection = { "country",
					"city", "address",
					"alias",
					"latitude",
					"longitude", };
			Cursor cursor = getContentResolver()
					.query(NotificationsContract.Locations.CONTENT_URI, projection,
							"id_notification = ?",
							new String[] { mCurrentNotification.get_id() }, null);
			if (cursor != null && cursor.getCount() > 0) { // Hay localizaciones
															// que
															// pintar.
				Debug.Log("Hay localizaciones disponibles");
				// The list is replaced only when rows exist; when none are found,
				// mLocationsAvailable stays as it was.
				mLocationsAvailable = new ArrayList<NotificationLocation>();
				while (cursor.moveToNext()) {
					NotificationLocation location = new NotificationLocation();
					location.setCountry(cursor.getString(cursor
							.getColumnIndex("country")));
					location.setCity(cursor.getString(cursor
							.getColumnIndex("city")));
					location.setAddress(cursor.getString(cursor
							.getColumnIndex("address")));
					location.setAlias(cursor.getString(cursor
							.getColumnIndex("alias")));
					location.setLatitude(cursor.getString(cursor
							.getColumnIndex("latitude")));
					location.setLongitude(cursor.getString(cursor
							.getColumnIndex("longitude")));
					mLocationsAvailable.add(location);
				}
			} else {
				Debug.Log("NO hay localizaciones disponibles");
			}
			// The cursor is closed on both branches once the rows have been copied.
			if (cursor != null) {
				cursor.close();
			}
		}

		/**
		 * Obtiene todas los URLS asociadas a la notificacion actual.
		 * 
		 * @return Lista de Strings con los paths de las imagenes. NULL si no
		 *         hay imagenes asociadas.
		 */
		private ArrayList<String> getImagesURL() {
			// Returns null rather than an empty list when there are no rows, and
			// loadNotificationImages relies on that null check.
			ArrayList<String> imgPaths = null;
			final String[] projection = { "image_url", };

			Cursor cursor = getContentResolver().query(
					NotificationsContract.Images.CONTENT_URI, projection,
					"id_notification = ?",
					new String[] { mCurrentNotification.get_id() }, null);
			Debug.Log("Recuperar las imagenes de la id "
					+ mCurrentNotification.get_id());

			if (cursor != null && cursor.getCount() > 0) {
				imgPaths = new ArrayList<String>();
				while (cursor.moveToNext()) {
					imgPaths.add(cursor.getString(cursor
							.getColumnIndex(projection[0])));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			return imgPaths;
		}

		/**
		 * Obtiene todas las urls de videos asociadas a la notificacion actual.
		 * 
		 * @return Lista de String con los paths de los videos. NULL si no hay
		 *         videos asociados.
		 */
		private List<String> getVideosURL() {
			// As with images, a missing or empty result gives null, which loadNotificationVideos
			// tests before building views.
			List<String> urlVideos = null;
			final String[] projection = { "url_video", };

			Cursor cursor = getContentResolver().query(NotificationsContract.Videos.CONTENT_URI,
					projection, "id_notification = ?",
					new String[] { mCurrentNotification.get_id() }, null);
			Debug.Log("Recuperar los videos de la id "
					+ mCurrentNotification.get_id());

			if (cursor != null && cursor.getCount() > 0) {
				urlVideos = new ArrayList<String>();
				while (cursor.moveToNext()) {
					urlVideos.add(cursor.getString(cursor
							.getColumnIndex(projection[0])));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			return urlVideos;
		}
	}

	View.OnClickListener mediaClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			// Splits the tag at its first ':' into a media type ("video" or "image") and the data
			// that follows.
			String mediaType = tag.substring(0, tag.indexOf(":"));
			String data = tag.substring(tag.indexOf(":") + 1);
			if (mediaType.compareTo("video") == 0) {
				// Videos open in whatever app handles ACTION_VIEW for that URL.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(data));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} else if (mediaType.compareTo("image") == 0) {
				Intent intent = new Intent(DetailNotificationActivity.this,
						ImageGalleryActivity.class);
				// The gallery gets every image path plus the tapped index, so it can open on that
				// image.
				intent.putStringArrayListExtra(
						"com.welnetix.puublix2.extra.images_paths", mImagesPaths);
				intent.putExtra("com.welnetix.puublix2.extra.pos_image_selected",
						Integer.parseInt(data));
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter,
						R.anim.activity_close_exit);
			}
		}
	};

	/**
	 * Receptor de broadcast para todas las actualizaciones remotas.
	 */
	public class NotificationUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent messengerIntent) {
			// An update replaces the notification only if it has the same id as the one shown,
			// then reruns LoadNotificationTask to redraw everything.
			if (messengerIntent.getAction().equals(
					"com.welnetix.puublix2.action.remote_update_notification")) {
				NotificationBase notificationUpdated = messengerIntent
						.getParcelableExtra("com.welnetix.puublix2.extra.notification");
				if (mCurrentNotification.get_id().equals(
						notificationUpdated.get_id())) {
					// Actualizar el titulo, descripcion e imagenes de la
					// notificacion.
					mCurrentNotification = messengerIntent
							.getParcelableExtra("com.welnetix.puublix2.extra.notification");
					new LoadNotificationTask().execute();

					// Debe mostrarse un mensaje de Toast para indicar que
					// finalmente la notificacion se
					// actualizo.
					Toast.makeText(context,
							R.string.notify_update_notification,
							Toast.LENGTH_SHORT).show();
				}
			} else if (messengerIntent.getAction().equals(
					"com.welnetix.puublix2.action.remote_delete_notification")) {
				// The deleted id arrives as a long (default -1) and is compared as a string with
				// the current id.
				long idNotificationDeleted = messengerIntent.getLongExtra(
						"com.welnetix.puublix2.extra.notification_id", -1);
				// Se comprueba si la notificacion que se abrio ha sido borrada.
				if (String.valueOf(idNotificationDeleted).equals(
						mCurrentNotification.get_id())) {
					// The plural message is picked with quantity 1 and formatted with 1 as its
					// argument; after showing it centered, the activity closes.
					String deleteConfirmationMsg = getResources()
							.getQuantityString(R.plurals.deletedNotifications,
									1, 1);
					Toast toast = Toast.makeText(mContext,
							deleteConfirmationMsg, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					closeActivity();
				}

			}
		}
	}

	@Override
	public void onBackPressed() {

		if (mOpenFromStatusBar) {
			Intent intentActivity = new Intent(mContext, MainActivity.class);
			intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentActivity);
		}
		// contador drops only after a tweet result has set cancelTweet.
		if (cancelTweet)
			contador--;
		closeActivity();
	}

	/**
	 * Version code sent when the notification is shared; only the loyalty detail earns points
	 * with it, the plain detail sends none.
	 */
	protected String getVersionCodeToShare(NotificationBase notification) {
		// Returns an empty string, which onClick passes to both publishOnWall and LogInAndPublish;
		// being protected, subclasses can return their own value.
		return "";
	}

	/**
	 * Cierra la actividad y empleando animaciones.
	 */
	private void closeActivity() {
		// The transition override must follow finish so that it applies to this close.
		finish();
		overridePendingTransition(R.anim.activity_close_enter,
				R.anim.activity_open_exit);
	}

	public void shareByTwitter() {

		try {

			// When no known client is installed this returns null, the putExtra call then throws,
			// and the catch shows the "no Twitter" toast.
			Intent shareIntent = findTwitterClient();

			// The text is "<title> via <@handle or app name> <market URL>", using the handle when
			// one was derived in onCreate.
			if (!urlTw.equals(""))
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						(mCurrentNotification.getTitle() + " via " + urlTw + " " + url_market));
			else
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						(mCurrentNotification.getTitle() + " via " + appName + " " + url_market));

			startActivity(Intent.createChooser(shareIntent, "Twitter"));

		} catch (Exception e) {
			Toast.makeText(
					mContext,
					R.string.no_dispone_de_twitter_para_poder_compartir_la_notificacion,
					Toast.LENGTH_SHORT).show();
		}
	}

	public Intent findTwitterClient() {
		// Clientes de Twitter conocidos, por orden de preferencia.
		final String[] twitterApps = {
				"com.twitter.android",
				"com.twidroid",
				"com.handmark.tweetcaster",
				"com.thedeck.android" };
		// A text/plain intent, used both to query installed handlers and, once a package is set,
		// to share.
		Intent tweetIntent = new Intent();
		tweetIntent.setType("text/plain");
		final PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(
				tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// The outer loop follows the list order, so an earlier package wins even when a later one
		// appears first in the query results.
		for (int i = 0; i < twitterApps.length; i++) {
			for (ResolveInfo resolveInfo : list) {
				String p = resolveInfo.activityInfo.packageName;
				// Matching is by package-name prefix; the first hit pins the intent to that
				// package.
				if (p != null && p.startsWith(twitterApps[i])) {
					tweetIntent.setPackage(p);
					return tweetIntent;
				}
			}
		}
		return null;
	}

}
