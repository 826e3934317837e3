package net.welnetix.core.v1.commons.components;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.xtify.sdk.api.XtifyBroadcastReceiver;
import com.xtify.sdk.api.XtifySDK;

import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v2.ui.UpdateDialog;

public class XtifyNotifier extends XtifyBroadcastReceiver {

	private SharedPreferences preferences;

	//Keys que se reciben en la notificacion

	 private static final String NOTIFICATION_TITLE =
			 "com.xtify.sdk.NOTIFICATION_TITLE";
	 private static final String NOTIFICATION_CONTENT =
			 "com.xtify.sdk.NOTIFICATION_CONTENT";

	//Para avisar de una nueva actualizacion de la aplicacion
	private static final String PAYLOAD_APP_UPDATE = "data.appUpdate";
	//Para eliminar la notificacion con el id recibido
	private static final String PAYLOAD_DELETE_ID_NOTIFICATION = "data.deleteNotification";
	//Para descargar nueva(s) notificacion(es) general(es)
	private static final String PAYLOAD_NEW_ID_NOTIFICATION = "data.newNotification";
	//Para descargar nueva notificacion personal
	private static final String PAYLOAD_NEW_PERSONAL_NOTIFICATION = "data.newPersonalNotification";

	//Cuando se recibe una notificacion en esta app
	@Override
	public void onMessage(Context context, Bundle msgExtras) {
		  Debug.Log("-- Notificacion recibida");
		  Debug.Log("Titulo_Notificacion: "+msgExtras.getString(NOTIFICATION_TITLE));
		  Debug.Log("Contenido_Notificacion: "+msgExtras.getString(NOTIFICATION_CONTENT));
			//se verifica si hay que actualizar la version de la app
			String appUpdate = msgExtras.getString(PAYLOAD_APP_UPDATE);
			if(appUpdate!=null){		
				Debug.Log("Nueva actualizacion");
				//se abre la ventana de actualizacion de la app 
				Intent intentUpdate = new Intent();
				intentUpdate.setClass(context, UpdateDialog.class);
				// FLAG_ACTIVITY_NEW_TASK is added to the clear-task flag; it is required to start
				// an activity from a receiver context.
				intentUpdate.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intentUpdate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentUpdate);
			}else{
				// Without an update payload a service intent is started when a payload key
				// matched and gave it a target class.
				Intent intentService = getIntentService(context,msgExtras);		  
				if (intentService.getComponent() != null)
					context.startService(intentService);
			}
	}

	//Se verifica que servicio se ejecutara
	//dependiendo de la informacion recibida en las extras
	private Intent getIntentService(Context context,Bundle extras){
		Intent intentService = new Intent();

	        //Verificar si debo eliminar la notificacion con el id especificado
		String deleteNotification = extras.getString(PAYLOAD_DELETE_ID_NOTIFICATION);			
		//Verificar si debo descargar nueva(s) notificacion(es)
		String newGeneralNotification = extras.getString(PAYLOAD_NEW_ID_NOTIFICATION);			
		//Verificar si debo descargar nueva notificacion personal
		String newPersonalNotification = extras.getString(PAYLOAD_NEW_PERSONAL_NOTIFICATION);	

		// Checks run in order and each setClass overrides the last, so new-notification payloads
		// win over delete when both arrive. A non-numeric id throws NumberFormatException.
		if(deleteNotification!=null){	
			Debug.Log("Eliminar notificacion con id "+deleteNotification);
			//se elimina la notificacion desde la bd con el id recibido en la notificacion
			intentService.setClass(context, DeleteNotificationService.class);
			//se pasa el id que se desea eliminar
			intentService.putExtra("com.welnetix.puublix2.extra.notification_id", Long.parseLong(deleteNotification));
		}

		if(newGeneralNotification!=null){
			Debug.Log("Descargar nueva(s) notificacion(es) general(es)"+newGeneralNotification);
			//Se descarga nueva(s) notificacion(es) general(es)
			intentService.setClass(context, ContentSyncService.class);
		}

		if(newPersonalNotification!=null){	
			Debug.Log("Descargar nueva notificacion personal con versionCode "+newPersonalNotification);			
			//Se descarga la nueva notificacion personal
			intentService.setClass(context, ContentSyncService.class);
			// These extras make the sync fetch one personal notification identified by its version
			// code.
			intentService.putExtra("com.welnetix.puublix2.extra.sync_personal_content", true);
			//newPersonalNotification contiene el id (versionCode) de la notificacion personal a descargar
			intentService.putExtra("com.welnetix.puublix2.extra.id_personal_content", newPersonalNotification);
		}

		return intentService;
	}

	//Cuando la aplicacion obtiene los ID de los usuarios al estar registrada a Xtify 
	@Override
	public void onRegistered(Context context) {
		  Debug.Log("-- SDK registerd");
		  Debug.Log("XID is: "+XtifySDK.getXidKey(context));
		  Debug.Log("GCM registrationId is: "+XtifySDK.getRegistrationId(context));
		 
		  // Stored in the field, though nothing in this receiver reads it.
		  preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}


	//Cuando ocurre algun error de Xtify
	@Override
	public void onC2dmError(Context context, String errorId) {
		  Debug.Log("ErrorId: "+errorId);
	}
}
