/*
 * Tests the map screen reached from the main menu. setUp boots the device, opens the screen
 * through its menu entry and waits until the last group's marker has been drawn, so every test
 * starts from a fully loaded map. markers() reads each marker back as "title hue", so one list
 * comparison checks both which positions are drawn and the colour each one got. The tests then
 * drive the group selection dialog, the info window and its contact dialog. The failure cases stop
 * the stub server and restart it in a finally block.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v1.commons.ui.PhoneOptionsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class MapsActivityTest {

    /**
     * Set in setUp and read by every test and by markers(); map is the map taken from the screen's
     * SupportMapFragment.
     */
    private MapsActivity maps;
    private GoogleMap map;

    @Before
    public void setUp() {
        Device.boot();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu is tapped only once the X-API-KEY preference holds a value; reading it with an
        // empty default makes a missing key count as not ready.
        Device.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("X-API-KEY", "").isEmpty());
        Device.tap(main.findViewById(R.id.listaCategoriasLayout), "Dónde estamos");
        // Tapping the menu does not create the screen here: Device.started supplies the intent the
        // main screen asked for, and building from it gives the map screen the same extras.
        maps = Robolectric.buildActivity(MapsActivity.class, Device.started(main, MapsActivity.class))
                .setup().get();
        map = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // one positions request per group; the last group's brings Atocha
        Device.waitFor(() -> markers().contains("Recogida Atocha 120.0"));
    }

    @Test
    public void mapShowsEachGroupsPositionsInItsColourAndChosenGroupsOnly() {
        assertEquals("Dónde estamos", Device.text(maps, R.id.titleScreen));
        // a position takes the colour of its last group (Tienda Sol: Tiendas and Puntos de recogida)
        assertEquals(Arrays.asList("Tienda Sol 120.0", "Tienda Gran Vía 240.0", "Cafetería Sol 30.0",
                "Cafetería Retiro 30.0", "Tienda Sol 120.0", "Recogida Atocha 120.0"), markers());
        // The camera zoom must be exactly 5, since the allowed delta is 0.
        assertEquals(5f, map.getCameraZoom(), 0f);

        // Opens the group selection dialog; item 1 is Cafeterías, and the positive button applies
        // the choice.
        maps.findViewById(R.id.btnSeleccionar).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 1, 1); // Cafeterías
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for the count to reach two lets the new positions request finish; the six
        // markers from the first load are gone afterwards.
        Device.waitFor(() -> markers().size() == 2);
        assertEquals(Arrays.asList("Cafetería Sol 30.0", "Cafetería Retiro 30.0"), markers());
        // The label names the chosen groups after "Viendo:".
        assertEquals("Viendo: Cafeterías", Device.text(maps, R.id.textGrupos));
    }

    @Test
    public void markerInfoWindowShowsItsDataAndItsDialogStartsTheContactActions() {
        // Marker 0 is Tienda Sol, the first position drawn.
        Marker sol = map.getMarkers().get(0);
        View window = map.showInfoWindow(sol);
        // The info window lists name and address, then a label and value pair for phone, email and
        // web.
        assertEquals(Arrays.asList("Tienda Sol", "Puerta del Sol 1", "Teléfono:", "+34910000001", "Email:",
                "sol@acme-holamundo.example", "Web:", "www.vendor.example/empresa.html"), Device.texts(window));

        map.clickInfoWindow(sol);
        // clickInfoWindow only asks for the dialog, so the test builds it from the intent the map
        // screen started.
        MapInfoMarkDialog dialog = Robolectric.buildActivity(MapInfoMarkDialog.class,
                Device.started(maps, MapInfoMarkDialog.class)).setup().get();
        dialog.findViewById(R.id.btnLlamar).performClick();
        // The call button hands the number to PhoneOptionsDialog under the extra "telefono".
        assertEquals("+34910000001", Device.started(dialog, PhoneOptionsDialog.class).getStringExtra("telefono"));
        dialog.findViewById(R.id.btnEmail).performClick();
        // The mail action travels inside the started intent's EXTRA_INTENT: its data is a bare
        // mailto:, with the address in EXTRA_EMAIL and a fixed subject.
        Intent mail = shadowOf(dialog).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("sol@acme-holamundo.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Estoy interesado", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        dialog.findViewById(R.id.btnWeb).performClick();
        assertEquals("http://www.vendor.example/empresa.html", shadowOf(dialog).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.btnComoLlegar).performClick();
        // Directions use a navigation URI built from the marker's latitude and longitude.
        assertEquals("google.navigation:q=40.4169,-3.7035", shadowOf(dialog).getNextStartedActivity().getDataString());

        // Cafetería Sol has neither email nor web
        Marker cafe = map.getMarkers().get(2);
        assertEquals(Arrays.asList("Cafetería Sol", "Calle del Arenal 2", "Teléfono:", "+34910000003"),
                Device.texts(map.showInfoWindow(cafe)));
        map.clickInfoWindow(cafe);
        dialog = Robolectric.buildActivity(MapInfoMarkDialog.class,
                Device.started(maps, MapInfoMarkDialog.class)).setup().get();
        // Without email or web, the dialog shows only the directions, call and cancel buttons.
        assertEquals(Arrays.asList("Cómo llegar", "Llamar", "Cancelar"), Device.texts(dialog.findViewById(R.id.rootNode)));
    }

    @Test
    public void failedPositionsRequestAfterALoadDrawsNothing() {
        // Stopping the server after setUp means the first load succeeded and only the request for
        // the chosen group fails.
        StubServer.stop();
        try {
            maps.findViewById(R.id.btnSeleccionar).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            dialog.getListView().performItemClick(null, 1, 1); // Cafeterías
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Device.settle();
        } finally {
            StubServer.start();
        }
        // After the failed request the map is empty: the markers of the earlier load are cleared
        // as well.
        assertEquals(new ArrayList<String>(), markers());
    }

    @Test
    public void failedGroupsReloadAfterALoadSaysSo() {
        StubServer.stop();
        try {
            // no group chosen: all groups are asked for again
            maps.findViewById(R.id.btnSeleccionar).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Device.waitFor(() -> ShadowToast.getLatestToast() != null);
        } finally {
            StubServer.start();
        }
        assertEquals(maps.getString(R.string.no_info_maps), ShadowToast.getTextOfLatestToast());
        // After the failure the screen shows the no_info_maps toast and disables the select
        // button.
        assertFalse(maps.findViewById(R.id.btnSeleccionar).isEnabled());
    }

    /**
     * One "title hue" string per marker, in the map's order; the hue is a float, so it prints as
     * 120.0.
     */
    private List<String> markers() {
        List<String> out = new ArrayList<String>();
        for (Marker m : map.getMarkers()) out.add(m.getTitle() + " " + m.getHue());
        return out;
    }
}
