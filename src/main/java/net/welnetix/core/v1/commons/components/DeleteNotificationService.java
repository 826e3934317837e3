/*
 * Removes one stored notification by id on request and, when a row was removed, broadcasts the
 * same id so other components can react. Requests run one at a time on the IntentService worker
 * thread.
 */
package net.welnetix.core.v1.commons.components;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;

import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.util.Debug;

/**
 * Este servicio recibe el id de la notificacion que debe ser
 * eliminada de la BD.<br>
 * En caso de eliminar una, se envía un broadcast para anunciarlo.
 */
public class DeleteNotificationService extends IntentService {

	public DeleteNotificationService() {
		super("DeleteNotificationService");

		Debug.Log("Iniciando " + "DeleteNotificationService" + "...");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// -1 is the value returned when the extra is missing, and such a request does nothing.
			long idNotification = intent.getLongExtra(
					"com.welnetix.puublix2.extra.notification_id", -1);

			if (idNotification != -1) {
				Uri deleteUri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI,
						idNotification);
				int cont = getApplicationContext()
						.getContentResolver()
						.delete(deleteUri, null, null);

				// The delete reports how many rows it removed, so an id that is not stored sends
				// no broadcast.
				if (cont > 0) {
					Intent intentBroadcast = new Intent(
							"com.welnetix.puublix2.action.remote_delete_notification");
					intentBroadcast.putExtra("com.welnetix.puublix2.extra.notification_id",
							idNotification);

					sendBroadcast(intentBroadcast);

					Debug.Log("Notificacion eliminada");
				} else
					Debug.Log("No se encontro la notificacion en la BD");
			}
		} catch (Exception ex) {
			// Any failure, including one from the content provider, is only logged.
			Debug.LogError(ex);
		}
	}

}
