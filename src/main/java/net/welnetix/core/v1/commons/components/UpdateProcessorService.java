/*
 * On each request, first removes an image directory from external storage, then queries the
 * notifications provider, both on the IntentService worker thread. Failures in the removal are
 * logged, not raised.
 */
package net.welnetix.core.v1.commons.components;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.util.Debug;
import net.welnetix.core.v1.commons.util.Utils;

/**
 * Este servicio elimina el directorio de imágenes del almacenamiento
 * externo y consulta la tabla de notificaciones.
 */
public class UpdateProcessorService extends IntentService {

	private Context mContext;

	public UpdateProcessorService() {
		super("UpdateProcessorService");

		Debug.Log("Iniciando " + "UpdateProcessorService" + "...");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The field must be set before verifyDatabaseUpdate, which reads it.
		mContext = getApplicationContext();
		deleteImageFolder();
		verifyDatabaseUpdate();
	}

	/**
	 * Elimina el directorio de imágenes del almacenamiento externo.
	 */
	private void deleteImageFolder() {
		if (Utils.isExternalStorageAvailable(true)) {
			File imagesDirectory = new File(
					Environment.getExternalStorageDirectory(),
					getString(R.string._welnetix));

			if (imagesDirectory.exists()) {
				// The command is the rm_r_ string resource followed by the path, run as a separate
				// process. exec returns without waiting, so the log line marks the start of the
				// removal, not its end.
				String deleteCmd = getString(R.string.rm_r_)
						+ imagesDirectory.getPath();
				Runtime runtime = Runtime.getRuntime();

				try {
					runtime.exec(deleteCmd);
					Debug.Log("Directorio de imagenes eliminado");
				} catch (Exception e) {
					Debug.LogError(e);
				}
			}
		}
	}

	/**
	 * Consulta la tabla de notificaciones y cierra el cursor.
	 */
	private void verifyDatabaseUpdate() {
		// Only the _id column is requested, and the cursor is closed without reading any rows.
		Cursor cursor = mContext.getContentResolver().query(
				NotificationsContract.Notifications.CONTENT_URI,
				new String[] { "_id" }, null, null,
				null);
		if (cursor != null) {
			cursor.close();
		}
	}
}
