package net.welnetix.core.v2.ui;

import com.roomorama.caldroid.DateGridFragment;

/**
 * Rejilla de dias de un mes del calendario de eventos.
 */
public class CalendarioDateCustomGridFragment extends DateGridFragment {
}
