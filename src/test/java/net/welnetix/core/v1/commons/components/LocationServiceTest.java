/*
 * Tests LocationService's alert sync and proximity notifications against StubServer.
 * startAndSyncAlerts opens the main screen, waits for the API key, runs the started services and
 * keeps the LocationService instance, then waits until the alert download is stored. fix feeds a
 * GPS position through the shadow LocationManager and drains the service's listener thread and the
 * main looper, so notifications and is_new changes are visible right after it returns. rows reads
 * provider tables ordered by _id into space-joined strings, so whole tables can be compared as
 * lists.
 */
package net.welnetix.core.v1.commons.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v1.commons.components.provider.AlertContract;
import net.welnetix.core.v2.geomarketing.Alert;
import net.welnetix.core.v2.geomarketing.AlertLocation;
import net.welnetix.core.v2.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class LocationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by startAndSyncAlerts; fix needs it to reach the service's listener thread, so fix must
     * come after that call.
     */
    private LocationService service;

    @Before
    public void setUp() {
        Device.boot();
    }

    @Test
    public void startSyncsTheAdvertisersAlertsAndMovesTheCursorToTheHighestVersion() {
        startAndSyncAlerts();

        // Every stored alert starts with is_new 1; only a fix within an alert's range clears it.
        assertEquals(Arrays.asList("1 4 Café a mitad de precio 300 1", "2 2 Oferta en Gran Vía 500 1",
                "3 3 Regalo en el Retiro 1000 1"), rows(AlertContract.Alerts.CONTENT_URI, "_id", "version", "title", "range", "is_new"));
        assertEquals(Arrays.asList("2 http://cms.example/uploads/alerts/45/granvia_thumb.png",
                "2 http://cms.example/uploads/alerts/45/granvia-escaparate_thumb.png",
                "3 http://cms.example/uploads/alerts/45/retiro_thumb.png",
                "1 http://cms.example/uploads/alerts/45/cafe_thumb.png"),
                rows(AlertContract.Images.CONTENT_URI, "id_alert", "image_url"));
        assertEquals(Arrays.asList("2 40.4200 -3.7058", "3 40.4153 -3.6845", "1 40.4169 -3.7035"),
                rows(AlertContract.Locations.CONTENT_URI, "id_alert", "latitude", "longitude"));
        // the server answers by version code, so the last one stored (alert 1, version 4) is the cursor
        assertEquals("4", prefs.getString("last_version_code_alert", null));
        assertEquals(List.of(), StubServer.cleartextRequests()); // credentials, keys and device ids go over https
    }

    @Test
    public void aFixWithinAnAlertsRangeNotifiesItOnceAndAFixOutOfRangeNothing() {
        startAndSyncAlerts();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // ~160 m from alert 1 (range 300), ~550 m from alert 2 (range 500), ~1.5 km from alert 3
        fix(40.4160, -3.7020);
        // Only alert 1 is within range, so there is exactly one notification and its id is 1.
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(n);
        assertEquals("Café a mitad de precio", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE)); // the alert's first image
        assertEquals("geo:0,0?q=40.4169%2C-3.7035", shadowOf(n.actions[0].actionIntent).getSavedIntent().getDataString());
        // Only the notified alert drops to is_new 0.
        assertEquals(Arrays.asList("1 0", "2 1", "3 1"), rows(AlertContract.Alerts.CONTENT_URI, "_id", "is_new"));

        nm.cancelAll();
        // Alert 1 is already marked as read, so the same position does not notify it again, and
        // the far position is out of every range. That leaves zero notifications after cancelAll.
        fix(40.4160, -3.7020);
        fix(40.5000, -3.5000);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(Arrays.asList("1 0", "2 1", "3 1"), rows(AlertContract.Alerts.CONTENT_URI, "_id", "is_new"));
    }

    @Test
    public void syncAsksOnlyForAlertsAfterTheCursorAndAnUpdatedAlertStaysUnread() {
        // alert 1 as an earlier sync stored it (version 1, not yet reached), cursor at 3
        Alert old = new Alert();
        old.set_id("1");
        old.setVersionCode(1);
        old.setTitle("Café");
        old.setDescription("");
        old.setRange("10");
        AlertLocation loc = new AlertLocation();
        loc.setLatitude("0");
        loc.setLongitude("0");
        old.setLocations(new ArrayList<AlertLocation>(Arrays.asList(loc)));
        old.setContext(app);
        old.save();
        prefs.edit().putString("last_version_code_alert", "3").commit();

        startAndSyncAlerts();

        // With the cursor at 3, only alert 1 (version 4) comes back. It overwrites the old row and
        // comes back with is_new 1.
        assertEquals(Arrays.asList("1 4 Café a mitad de precio 300 1"),
                rows(AlertContract.Alerts.CONTENT_URI, "_id", "version", "title", "range", "is_new"));
        // The old location at 0,0 is gone, so an update replaces an alert's locations rather than
        // adding to them.
        assertEquals(Arrays.asList("1 40.4169 -3.7035"),
                rows(AlertContract.Locations.CONTENT_URI, "id_alert", "latitude", "longitude"));
        assertEquals("4", prefs.getString("last_version_code_alert", null));
    }

    @Test
    public void theAlarmsRestartOfTheServiceKeepsOneListenerPerProvider() {
        startAndSyncAlerts();
        // Start id 2 stands for the repeat start; the GPS listener count must still be 1
        // afterwards.
        service.onStartCommand(new Intent(app, LocationService.class), 0, 2);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void anAlertWithoutLocationsIsSkippedAndTheOthersStillNotify() {
        startAndSyncAlerts();
        Alert bare = new Alert();
        bare.set_id("9");
        bare.setVersionCode(9);
        bare.setTitle("Sin sitio");
        bare.setDescription("");
        // With a range of 100000, this alert would match any fix if it had a location. It stays
        // new, and alert 1 still notifies, because it is skipped.
        bare.setRange("100000");
        bare.setContext(app);
        bare.save();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        fix(40.4160, -3.7020);
        assertEquals(1, shadowOf(nm).size());
        assertNotNull(shadowOf(nm).getNotification(1));
        assertEquals(Arrays.asList("1 0", "2 1", "3 1", "9 1"), rows(AlertContract.Alerts.CONTENT_URI, "_id", "is_new"));
    }

    /** Starts the app (which fetches the API key and starts LocationService) and waits for the alert sync. */
    private void startAndSyncAlerts() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Device.waitFor(() -> !prefs.getString("X-API-KEY", "").isEmpty());
        // The LocationService is picked out of all the started services; any other services are
        // run but not kept.
        for (Service s : Device.runStartedServices()) if (s instanceof LocationService) service = (LocationService) s;
        // the whole answer is stored in one callback, alert 1 (version 4) among it
        Device.waitFor(() -> rows(AlertContract.Alerts.CONTENT_URI, "version").contains("4"));
    }

    /** The device's GPS reports a fix, two minutes after the previous one. */
    private void fix(double lat, double lon) {
        // idleFor moves Robolectric's SystemClock forward, which setElapsedRealtimeNanos then
        // reads. Each fix is therefore minutes newer than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        // The location listener runs on the service's own thread, so that looper must be idled to
        // deliver the fix. The main looper is idled after it for any work handed back.
        shadowOf(service.listenerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> rows(android.net.Uri uri, String... columns) {
        List<String> out = new ArrayList<String>();
        // Ordering by _id keeps the row order stable for the list comparisons.
        try (Cursor c = app.getContentResolver().query(uri, columns, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                // Columns are joined by single spaces. A null value appears as "null", because
                // StringBuilder.append writes it that way.
                for (int i = 0; i < columns.length; i++) b.append(i == 0 ? "" : " ").append(c.getString(i));
                out.add(b.toString());
            }
        }
        return out;
    }
}
