/*
 * Exercises ContentSyncService against the StubServer that Device.boot puts back to its loaded
 * data before each test. The sync is reached through the app's own entry points: the main screen,
 * the notification list's refresh menu, a push broadcast, a sticky restart, a personal-content
 * retry and an activity request with a parent advertiser. Each test drives the app and lets
 * Device.runStartedServices run the services it queued. It then polls with Device.waitFor for an
 * outcome it can see, such as a toast, a preference, a status-bar notification or a broadcast,
 * before checking provider rows and preferences. Preferences written before a step
 * (last_version_code, id, has_parent, id_parent) decide what the next sync asks the server for, so
 * the order of edits inside a test matters.
 */
package net.welnetix.core.v1.commons.components;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v2.ui.MainActivity;
import net.welnetix.core.v2.ui.NotificationsListActivity;
import net.welnetix.core.v2.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** The notification sync on the stand-in server, started by the main screen, the list and a push. */
@RunWith(AppTestRunner.class)
public class ContentSyncServiceTest {

    /**
     * JUnit builds a new instance for every test, so these fields always refer to that test's
     * sandbox application and its default preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // Resetting the server's data here lets every test start from the same six notifications,
        // whatever earlier tests downloaded.
        Device.boot();
    }

    @Test
    public void startOfTheMainScreenStoresTheAdvertisersNotificationsWithTheirMedia() {
        Robolectric.buildActivity(MainActivity.class).setup().visible();
        // Starting a service under Robolectric only records the intent. Nothing syncs until this
        // call creates and starts the recorded services.
        Device.runStartedServices();
        // the sync's result reaches the screen as this toast
        Device.waitFor(() -> ShadowToast.showedToast("6 notificaciones nuevas disponibles"));

        // After a first sync from an empty store, the cursor is the latest version received. Later
        // requests send it so the server returns only newer items.
        assertEquals("6", prefs.getString("last_version_code", null));
        // The TreeSet sorts the ids and drops duplicates, so the check does not depend on the
        // provider's row order. For ids 1 to 6, string order equals numeric order.
        assertEquals("[1, 2, 3, 4, 5, 6]", new TreeSet<String>(Device.rows(NotificationsContract.Notifications.CONTENT_URI, "_id", null)).toString());
        assertEquals("[http://cdn.example/img/advrec/45/tienda-sol-interior.png]",
                Device.rows(NotificationsContract.Notifications.CONTENT_URI, "cover_image", "_id = 1").toString());
        // Notification 1's images, video and location sit in separate tables, each linked back by
        // id_notification.
        assertEquals(2, Device.rows(NotificationsContract.Images.CONTENT_URI, "image_url", "id_notification = 1").size());
        assertEquals("[https://www.youtube.com/watch?v=aCmEvIdEo01]",
                Device.rows(NotificationsContract.Videos.CONTENT_URI, "url_video", "id_notification = 1").toString());
        assertEquals("[Puerta del Sol 1]",
                Device.rows(NotificationsContract.Locations.CONTENT_URI, "address", "id_notification = 1").toString());
    }

    @Test
    public void listRefreshWithoutNewsSaysNoUpdatesRemovesExpiredRowsAndOtherAnswersSayNotAvailable() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Device.runStartedServices();
        Device.waitFor(() -> ShadowToast.showedToast("6 notificaciones nuevas disponibles"));
        // The list is opened the way a user opens it: tap the category, then build the activity
        // from the intent the main screen started.
        Device.tap(main.getWindow().getDecorView(), "Noticias");
        Intent open = shadowOf(main).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(NotificationsListActivity.class, open).setup().visible().get();
        ContentValues expired = new ContentValues();
        // Row 90 expired one second ago and has one image pointing to it. This lets the refresh be
        // seen deleting an expired notification together with its child rows.
        expired.put("_id", 90);
        expired.put("end_date", System.currentTimeMillis() - 1000);
        app.getContentResolver().insert(NotificationsContract.Notifications.CONTENT_URI, expired);
        expired.clear();
        expired.put("id_notification", 90);
        expired.put("image_url", "http://cdn.example/img/advrec/45/vieja.png");
        app.getContentResolver().insert(NotificationsContract.Images.CONTENT_URI, expired);

        // nothing newer than version 6: 204
        assertEquals("No hay novedades", refresh(list));
        // The 204 answer leaves the cursor where it was.
        assertEquals("6", prefs.getString("last_version_code", null));
        assertEquals(0, Device.rows(NotificationsContract.Notifications.CONTENT_URI, "_id", "_id = 90").size());
        assertEquals(0, Device.rows(NotificationsContract.Images.CONTENT_URI, "_id", "id_notification = 90").size());
        // Only the inserted row was removed; the six synced notifications remain.
        assertEquals(6, Device.rows(NotificationsContract.Notifications.CONTENT_URI, "_id", null).size());

        // an advertiser the server does not know: 404
        prefs.edit().putString("id", "99").commit();
        // A 404 answer produces the same toast as a 204, while the 400 below produces a different
        // one.
        assertEquals("No hay novedades", refresh(list));

        // a version code the server refuses: 400
        prefs.edit().putString("last_version_code", "-1").commit();
        assertEquals("Información no disponible", refresh(list));
    }

    @Test
    public void pushOfNewNotificationsStoresThemButTheExpiredAppShowsNoStatusBarNotification() {
        Intent push = new Intent("com.xtify.sdk.api.MESSAGE");
        push.putExtra("data.newNotification", "6");
        app.sendBroadcast(push);
        // A condition that is already true returns after one idle of the main looper. That is just
        // enough for the receiver to handle the broadcast and queue the sync service.
        Device.waitFor(() -> true);
        Device.runStartedServices();
        ShadowNotificationManager bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // the sync ends in the expiry check, which logs this for an expired app and else notifies
        Device.waitFor(() -> bar.size() > 0 || ShadowLog.getLogsForTag("UTIL").stream()
                .anyMatch(l -> l.msg.equals("Notificación capturada por aplicación caducada")));

        // The expired-app branch suppresses only the status-bar notification; the rows and the
        // cursor are still stored.
        assertEquals(0, bar.size());
        assertEquals(6, Device.rows(NotificationsContract.Notifications.CONTENT_URI, "_id", null).size());
        assertEquals("6", prefs.getString("last_version_code", null));
    }

    @Test
    public void aStickyRestartWithoutAnIntentRunsAGeneralSync() {
        // A null intent is what the system passes when it restarts a sticky service. The test
        // expects that case to fall back to a general sync that reaches version 6.
        Robolectric.buildService(ContentSyncService.class).create().get().onStartCommand(null, 0, 1);
        Device.waitFor(() -> "6".equals(prefs.getString("last_version_code", null)));
        assertEquals(6, Device.rows(NotificationsContract.Notifications.CONTENT_URI, "_id", null).size());
    }

    @Test
    public void aPersonalRetryKeepsItsIdAndTheGeneralAlarm() {
        Intent personal = new Intent(app, ContentSyncService.class)
                .putExtra("com.welnetix.puublix2.extra.sync_personal_content", true)
                .putExtra("com.welnetix.puublix2.extra.id_personal_content", "7");
        ContentSyncService service = Robolectric.buildService(ContentSyncService.class, personal).create().startCommand(0, 1).get();
        // A retry with the personal interval is scheduled on top of whatever the personal start
        // already scheduled.
        service.scheduledContentSync(app, ContentSyncService.TIME_BETWEEN_PERSONAL_SYNC_REQUEST, true);

        List<String> ids = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // String.valueOf turns a missing extra into "null". A TreeSet equal to [7, null]
            // therefore shows that both a personal alarm keeping id 7 and a general alarm without
            // an id are pending, and no alarm has another id.
            ids.add(String.valueOf(shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.welnetix.puublix2.extra.id_personal_content")));
        }
        assertEquals("[7, null]", new TreeSet<String>(ids).toString());
    }

    @Test
    public void anExternalRequestWithAParentReportsEachTasksOwnCount() throws InterruptedException {
        // the parent is this advertiser again: its sync gets all 6 items, the own sync the 2 after version 4
        prefs.edit().putBoolean("has_parent", true).putString("id_parent", prefs.getString("id", ""))
                .putString("last_version_code", "4").commit();
        Robolectric.buildService(ContentSyncService.class, new Intent(app, ContentSyncService.class)
                .putExtra(ContentSyncService.EXTRA_ACTIVITY_REQUEST, true)).create().startCommand(0, 1);
        // both downloads end before either result is delivered
        for (long end = System.currentTimeMillis() + 15000; !"6".equals(prefs.getString("last_version_code_parent", null))
                && System.currentTimeMillis() < end; ) {
            // The loop only sleeps and never idles the main looper, so each task's result stays
            // queued until both downloads are done. After 15 s it falls through to the waitFor
            // below instead of failing here.
            Thread.sleep(20);
        }
        List<Integer> counts = new ArrayList<Integer>();
        Device.waitFor(() -> {
            // getBroadcastIntents returns every broadcast so far, so the list is rebuilt on each
            // poll rather than appended to.
            counts.clear();
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                if (i.getAction().equals("com.welnetix.puublix2.action.ACTION_SYNC_RESULT")) {
                    counts.add(i.getIntExtra("com.welnetix.puublix2.extra.num_notifications", -1));
                }
            }
            return counts.size() == 2;
        });
        // The own task's 2 items (versions 5 and 6) are broadcast before the parent task's 6, each
        // with its own count.
        assertEquals("[2, 6]", counts.toString());
    }

    @Test
    public void aParentItemOfAnUnmappedCategoryIsAnnouncedOpeningTheMainScreen() {
        // own sync: nothing after version 6; parent: only item 6, whose category 103 loses its mapping
        prefs.edit().putBoolean("has_parent", true).putString("id_parent", prefs.getString("id", ""))
                .putString("last_version_code", "6").putString("last_version_code_parent", "5").commit();
        // The map is part of the app's config object, so the test edits it in place and puts entry
        // 103 back in finally, even if an assertion fails.
        Map<Integer, Integer> pushIds = Util.getCfg(app).categoryIdMapFromPushId;
        Integer coupons = pushIds.remove(103);
        try {
            Robolectric.buildService(ContentSyncService.class, new Intent(app, ContentSyncService.class)).create().startCommand(0, 1);
            ShadowNotificationManager bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
            Device.waitFor(() -> bar.size() > 0);
            // Notification 100 opens MainActivity, the destination the test expects for an item
            // whose category has no mapping.
            assertEquals(MainActivity.class.getName(),
                    shadowOf(bar.getNotification(100).contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            pushIds.put(103, coupons);
        }
    }

    private String refresh(Activity list) {
        // Clearing the toasts makes getTextOfLatestToast null until the refresh shows a new one,
        // so the wait below cannot be met by an old toast.
        ShadowToast.reset();
        list.findViewById(R.id.qa_menu).performClick();
        // The refresh entry lives in the popup that qa_menu opens, so the tap searches that
        // popup's content view and not the activity.
        Device.tap(shadowOf(app).getLatestPopupWindow().getContentView(), "Actualizar");
        Device.runStartedServices();
        Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
