package net.welnetix.core.v2.ui;

import java.util.Date;

import com.roomorama.caldroid.CaldroidFragment;

/**
 * Calendario de eventos que marca los dias con notificaciones.
 */
public class CalendarioEventosCustomFragment extends CaldroidFragment {

    /**
     * Pinta el fondo del dia con un color o drawable de recursos.
     */
    public void setBackgroundResourceForDate(int backgroundRes, Date date) {
        setBackgroundDrawableForDate(getResources().getDrawable(backgroundRes), date);
    }
}
