package net.welnetix.core.v1.m3.ui;

import net.welnetix.core.v1.commons.model.NotificationBase;

/**
 * Detalle de una notificacion de una categoria de fidelizacion: al compartirla envia su version,
 * con lo que el usuario gana puntos por compartir.
 */
public class DetailFidelizacionNotificationActivity extends DetailNotificationActivity {

    @Override
    protected String getVersionCodeToShare(NotificationBase notification) {
        return String.valueOf(notification.getVersionCode());
    }
}
