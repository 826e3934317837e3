package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.model.Notification;
import net.welnetix.core.v1.commons.model.NotificationFilter;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.adapters.CalendarNotificationsAdapter;
import net.welnetix.core.v2.model.Categoria;
import net.welnetix.core.v2.util.Util;

/**
 * Fragment donde se muestran las notificaciones de uno o varios calendarios.
 */
public class CalendarioNotificationsListFragment extends Fragment {
    protected static final long TIME_BETWEEN_BANNERS = 6000L;

    private final int LOAD_TASK_FILTER_DESTROYED = -2;
    private final int LOAD_TASK_INTERNAL_ERROR = -1;
    private final int LOAD_TASK_NO_NOTIFICATIONS = 0; 
    private final int LOAD_TASK_FOUND_NOTIFICATIONS = 1;
    private final int SYNC_PROGRESSBAR_DIALOG = 1;
    private final int DELETE_PROGRESSBAR_DIALOG = 2;
    private final String EXTRA_CUR_POSITION = "listview_cur_position";
    
    private ViewGroup mLayoutRootNode;
    private List<Notification> mNotificationsList;
    private CalendarNotificationsAdapter mNotificationsAdapter;
    
    private int mCurPosition;
    private ListView mNotificationsListView;
    private TextView mFooterLeyendTextView;
    private View mLoadingProgressbarView;
    private ProgressDialog mProgressDialogView;
    

    private Handler mHandler = new Handler();
    
    private NotificationFilter queryFilter;
    
	private Boolean isLoyalty = false;
	private int catId;
	
	public CalendarioNotificationsListFragment(NotificationFilter queryFilter) {
		this.queryFilter = queryFilter;
	}
	
	// Used when the system recreates the fragment: it has no filter then, and CalendarioActivity
	// replaces it with a new list once its own load ends.
	public CalendarioNotificationsListFragment() {
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(Util.getCalendarioNotificationsListFragmentLayoutResId(getActivity()), container, false);
    	
    	// If the extra is missing, category id 0 is used. When no category matches, isLoyalty
    	// stays false.
    	catId = getArguments().getInt("com.welnetix.puublix2.extra.category_id", 0);
    	Categoria categoria = Util.getCfg(getActivity()).categoryMapById.get(catId);
    	if (categoria != null) {
    		isLoyalty = (Boolean) categoria.extraData.get("loyalty");
    	}
    	
		// The saved list position is read before the first load, so the load can scroll back to
		// it.
		if (savedInstanceState != null)
			mCurPosition = savedInstanceState.getInt(EXTRA_CUR_POSITION);
		
        setupWidgets(rootView);

        new LoadNotificationsTask().execute(); // Cargo las noticias asincronicamente.
        return rootView;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_CUR_POSITION, mCurPosition);
    }
    
    /**
     * Configura las vistas del layout principal
     */
    private void setupWidgets(View rootView) {
		// Inicializo los widgets de los datos 
		mLayoutRootNode = (ViewGroup)rootView.findViewById(R.id.loyaltyCouponsFragmentLayoutRootNode);
        mNotificationsListView = (ListView)rootView.findViewById(R.id.notificationsList);
        mFooterLeyendTextView = (TextView)rootView.findViewById(R.id.txtFooterLeyend);
        mLoadingProgressbarView = rootView.findViewById(R.id.loadingProgressbar);
        
        
        ColorDrawable colorDivider = new ColorDrawable( Color.parseColor(Util.getCfg(getActivity()).foregroundHEX) );
        // List type 2 sets a divider with height 0 and type 4 a 2 px divider. Any other type keeps
        // the layout's default divider.
        if ( Util.getCfg(getActivity()).tipoListaNotificaciones==2 ) {
        	mNotificationsListView.setDivider(colorDivider);
        	mNotificationsListView.setDividerHeight(0);
        } else if ( Util.getCfg(getActivity()).tipoListaNotificaciones==4 ) {
        	mNotificationsListView.setDivider(colorDivider);
        	mNotificationsListView.setDividerHeight(2);
        }
        
        // Agrego el evento para la selección de noticias.
        mNotificationsListView.setOnItemClickListener(notificationClickListener);
        mNotificationsListView.setTextFilterEnabled(true);
        
        // Agrego el listener de scrolleo para asignar la posición actual (ListView).
        mNotificationsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
        	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        	public void onScrollStateChanged(AbsListView parent, int scrollState) {
        		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
        			// The adapter is told when scrolling is in progress. Once the list goes idle,
        			// the top position is stored and the rows are redrawn.
        			mNotificationsAdapter.isScrolling = true;
        		}
        		else {
        			mCurPosition = parent.getFirstVisiblePosition();
        			mNotificationsAdapter.isScrolling = false;
        			mNotificationsAdapter.notifyDataSetChanged();
        		}
        	}
        });
    }
    
    /**
     * Oculto/Muestro suavemente el Layout de la vista pasada por parámetro.<br>
     * Sin fundido, hace que la vista aparezca/desaparesca con un movimiento de bajar/subir
     * @param visible {@code true} visible, {@code false} oculto
     * @param fading {@code true} aplica un fundido en lugar del desplazamiento
     */
    private void changeViewVisibleState(final View view, boolean visible, boolean fading) {
    	Animation anim = null;
    	if (visible) {
    		view.setVisibility(View.VISIBLE);
    		if (fading)
    			anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in); 
    		else
    			anim = new TranslateAnimation(0, 0, view.getHeight(), 0);
    	}
    	else {
			if (fading)
				anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
			else
				anim = new TranslateAnimation(0, 0, 0, view.getHeight());
			// Only the hide path needs a listener: the view must be set to GONE once the animation
			// ends. The show path makes the view VISIBLE before animating it.
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
    	}
    	
    	// Fades keep the duration and interpolator from the platform animation resource. Slides
    	// use 500 ms with acceleration.
    	if (!fading) {
    		anim.setDuration(500);
    		anim.setInterpolator(new AccelerateInterpolator(1.0f));
    	}
    	view.startAnimation(anim);
    }
    
    /**
     * Listener que es llamada cuando una noticia es seleccionada, lanza la nueva actividad con
     * la ariculo (ver detalles).
     */
	private AdapterView.OnItemClickListener notificationClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			final Notification notification = mNotificationsAdapter.getItem(position);
			Utils.vibrate(getActivity());
            
			// The loyalty flag is recomputed from the tapped notification's own category, found
			// through its push id. If the id has no mapping, the value left by onCreateView or by
			// the previous tap is used.
			Integer catIdPush = Util.getCfg(getActivity()).categoryIdMapFromPushId.get(notification.getCategory());
			if(catIdPush != null) {
				Categoria categoria = Util.getCfg(getActivity()).categoryMapById.get(catIdPush.intValue());
				if(categoria.type.equals("push")) {
					isLoyalty = (Boolean) categoria.extraData.get("loyalty");
				} else if(categoria.type.equals("calendar")) {
					isLoyalty = (Boolean) categoria.extraData.get("loyalty");
				} 
			}
			if(isLoyalty) {
				Intent detailCouponIntent = new Intent(getActivity(), Util.getDetailFidelizacionNotificationActivityClass(getActivity()));
				detailCouponIntent.putExtra("com.welnetix.puublix2.extra.notification", notification);
				startActivity(detailCouponIntent);
				getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
			} else {
				Intent detailNotificationIntent = new Intent(getActivity(), Util.getDetailNotificationActivityClass(getActivity()));
				detailNotificationIntent.putExtra("com.welnetix.puublix2.extra.notification", notification);
	            startActivity(detailNotificationIntent); // Lanzo la actividad de Detalles
				getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
			}
            
            // Esperamos un ratito y refrescamos el ListView.
            mHandler.postDelayed(new Runnable() { 
            	public void run() {
            		mNotificationsAdapter.notifyDataSetChanged();
            		updateFooterLeyend();
            	}
            }, 500);
		}
	};
	
	/* 
	 * ******************************************* 
	 * Tareas o Clases para la sincronización    * 
	 * *******************************************
	 */
	
    /**
     * Tarea Asincrona para cargar las noticias almacenadas.
     */
    private class LoadNotificationsTask extends AsyncTask<Void, Void, Integer> {
    	// Each load reads into its own list, so the list that the adapter reads is only changed on
    	// the UI thread, and two loads started close together cannot both fill it.
    	private final List<Notification> loaded = new ArrayList<Notification>();

    	@Override
    	protected void onPreExecute() {
			mNotificationsListView.setVisibility(View.GONE);
    		mLoadingProgressbarView.setVisibility(View.VISIBLE);
    		// The same list instance is kept and only cleared, because the adapter built in
    		// onPostExecute holds this list. It is cleared here and refilled in onPostExecute, both
    		// on the UI thread, so notifyDataSetChanged shows the new rows.
    		if (mNotificationsList == null)
				mNotificationsList = new ArrayList<Notification>();
    		else
    			mNotificationsList.clear();
    	}
    	
		@Override
		protected Integer doInBackground(Void... params) {
			Integer res = LOAD_TASK_NO_NOTIFICATIONS;
			
			String[] mProjection = new String[] {
		        "_id",
		        "version",
		        "id_category",
		        "created_at",
		        "start_date",
		        "end_date",
		        "cover_image",
		        "title",
		        "description",
		        "dateCalendar",
		        "is_new"
		    };
	    
			// A null filter ends the load early. onPostExecute then returns before updating the
			// footer, so the list stays hidden and emptied by onPreExecute.
			if (queryFilter == null)
				return LOAD_TASK_FILTER_DESTROYED;
			
			try {
				Cursor c = getActivity().getContentResolver().query(
						NotificationsContract.Notifications.CONTENT_URI,
						mProjection,
						queryFilter.getSelection(),
						queryFilter.getSelectionArgs(),
						queryFilter.getSortOrder());
				
				if (c != null) {
					// The result comes from the row count before the loop, so an empty cursor
					// gives LOAD_TASK_NO_NOTIFICATIONS. A null cursor also leaves the default
					// NO_NOTIFICATIONS.
					res = c.getCount()>0?LOAD_TASK_FOUND_NOTIFICATIONS:LOAD_TASK_NO_NOTIFICATIONS;
					while (c.moveToNext()) {
						Notification notification = new Notification();
						notification.set_id(c.getString(c.getColumnIndex("_id")));
						notification.setVersionCode(c.getInt(c.getColumnIndex("version")));
						notification.setCategory(c.getInt(c.getColumnIndex("id_category")));
						notification.setCreationDate(c.getLong(c.getColumnIndex("created_at")));
						notification.setStartDate(c.getLong(c.getColumnIndex("start_date")));
						notification.setEndDate(c.getLong(c.getColumnIndex("end_date")));
						notification.setCoverImage(c.getString(c.getColumnIndex("cover_image")));
						notification.setTitle(c.getString(c.getColumnIndex("title")));
						notification.setDescription(c.getString(c.getColumnIndex("description")));
						notification.setDateCalendar(c.getString(c.getColumnIndex("dateCalendar")));
						notification.isNew(c.getInt(c.getColumnIndex("is_new"))>0);
						
						loaded.add(notification);
					}
					c.close();
				}
			} catch (Exception e) {
				Debug.LogError(e);
				res = LOAD_TASK_INTERNAL_ERROR;
			}
			
			return res;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mNotificationsList.clear();
			mNotificationsList.addAll(loaded);
			// INVISIBLE keeps the progress bar's space in the layout, unlike GONE.
			mLoadingProgressbarView.setVisibility(View.INVISIBLE);
			
			switch (result) {
				case LOAD_TASK_FILTER_DESTROYED:
					// Sin filtro no se actualiza nada.
					return;
				case LOAD_TASK_FOUND_NOTIFICATIONS: {
					// The adapter is created only on the first load that finds rows. Later loads
					// reuse it, since it already wraps mNotificationsList. With no rows the list
					// view stays GONE and only the footer is updated.
					if (mNotificationsAdapter == null) {
						mNotificationsAdapter = new CalendarNotificationsAdapter(getActivity(), mNotificationsList);
						mNotificationsListView.setAdapter(mNotificationsAdapter);
					} else
						mNotificationsAdapter.notifyDataSetChanged();
					
					Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
					mNotificationsListView.startAnimation(anim);
					mNotificationsListView.setVisibility(View.VISIBLE);
					
					// This restores the first visible row recorded by the scroll listener, or the
					// one saved in the instance state.
					mNotificationsListView.setSelection(mCurPosition);
				} break;
			}
			updateFooterLeyend();
		}
    }

    /**
     * Actualizo el mensaje del Footer de la ListView
     */
    private void updateFooterLeyend() {
		// For example, 5 in total with 2 new appends the "new events" plural to the "total events"
		// plural. With newCount at 0, only the total is shown.
		int totalCount = 0, newCount = 0;
        if (mNotificationsList != null)
	    	for (int i=0; i < mNotificationsList.size(); i++) {
	    		totalCount++;
	    		Notification pushMessage = mNotificationsList.get(i);
				if (pushMessage.isNew())
					newCount++;
	    	}
        
        // getResources needs an attached fragment. This method also runs from the delayed runnable
        // and from async callbacks, which may arrive after detach.
        if (isAdded()) {
			String leyend = getResources().getQuantityString(R.plurals.totalNumberOfEvents, totalCount, totalCount);
			if (newCount > 0)
				leyend += getResources().getQuantityString(R.plurals.numberOfNewEvents, newCount, newCount);
			mFooterLeyendTextView.setText(leyend);
        }
    }
    
    /**
     * Tarea Asincrona para eliminar las notificaciones seleccionadas por el usuario.
     */
    private class DeleteNotificationsTask extends AsyncTask<Void, Void, Integer> {
    	@Override
    	protected void onPreExecute() {
    		getActivity().showDialog(DELETE_PROGRESSBAR_DIALOG);
    	}
    	
		@Override
		protected Integer doInBackground(Void... params) {
			// Selected items are gathered first and removed after the loop, so the list is not
			// changed while it is being iterated.
			List<Notification> elementsToDelete = new ArrayList<Notification>();
			for (int i=0; i < mNotificationsList.size(); i++) {
				Notification notifications = mNotificationsList.get(i);
				if (notifications.isSelected()) {
					notifications.setContext(getActivity());
					notifications.delete();
					elementsToDelete.add(notifications);
				}
			}
			Integer numItemsDeleted = elementsToDelete.size(); 
			mNotificationsList.removeAll(elementsToDelete);
			
			return numItemsDeleted;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mProgressDialogView != null && mProgressDialogView.isShowing())
				getActivity().removeDialog(DELETE_PROGRESSBAR_DIALOG);
			
			// Actualizo el Adapter de la ListView
			mNotificationsAdapter = new CalendarNotificationsAdapter(getActivity(), mNotificationsList);
			mNotificationsListView.setAdapter(mNotificationsAdapter);
			mNotificationsListView.setSelection(mCurPosition);
			
        	// Muestro el toast confirmando el resultado.
			updateFooterLeyend();
			// result is the number of deleted items, which picks the plural form of the
			// confirmation.
			String deleteConfirmationMsg = getResources().getQuantityString(R.plurals.deletedNotifications, result, result);
			Toast.makeText(getActivity(), deleteConfirmationMsg, Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Clase para responder a la sincronización.
     * Notifica la finalización de la sincronización a través del Broadcast.
     */
    public class ContentSyncReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// The sync broadcast is forwarded as if the sync dialog request had returned
    		// RESULT_OK, carrying the broadcast intent.
    		onActivityResult(SYNC_PROGRESSBAR_DIALOG, Activity.RESULT_OK, intent);
    	}
    }
    
    /**
     * Clase para recibir las notificaciones de actualización.
     * Notifica la finalización de la modificación de datos en local de las Notificaciones.
     */
    public class ContentUpdateReceiver extends BroadcastReceiver { 
		@Override
    	public void onReceive(Context context, Intent intent) {
			// Any update broadcast reloads the list. Only the three remote add, update and delete
			// actions also show a toast.
			new LoadNotificationsTask().execute(); // Cargo las noticias asincronicamente.
			if (intent.getAction().equals("com.welnetix.puublix2.action.remote_add_notification"))
				showToast(R.string.notify_added_notifications);
			else if (intent.getAction().equals("com.welnetix.puublix2.action.remote_update_notification"))
				showToast(R.string.notify_updated_notifications);
			else if (intent.getAction().equals("com.welnetix.puublix2.action.remote_delete_notification"))
				showToast(R.string.notify_deleted_notifications);
		}
    }

    public void showToast(int resCode) {
    	Toast.makeText(getActivity(), resCode, Toast.LENGTH_SHORT).show();
    	// This shows a default toast and then a second toast anchored at the bottom.
    	showToast(resCode, Gravity.BOTTOM);
    }
    public void showToast(int resCode, int gravity) {
    	Toast toast = Toast.makeText(getActivity(), resCode, Toast.LENGTH_SHORT);
    	toast.setGravity(gravity, 0, 0);
    	toast.show();
    }
}
