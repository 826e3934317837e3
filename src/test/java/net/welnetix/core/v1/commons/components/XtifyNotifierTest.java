/*
 * Sends push broadcasts with the SDK's message action to the app and checks what follows. A
 * personal push stores that one item with its image and leaves the stored version code unset. A
 * delete push removes one item and broadcasts its id. A push carrying no routed key starts no
 * service. Each test boots the device helper, pushes, lets any started service run, and waits for
 * the resulting sync to end before it reads the provider.
 */
package net.welnetix.core.v1.commons.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.List;

import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push messages as the Xtify stand-in delivers them, routed by XtifyNotifier to the services. */
@RunWith(AppTestRunner.class)
public class XtifyNotifierTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.boot();
    }

    @Test
    public void personalPushStoresThatItemWithoutMovingTheVersionCode() {
        // Item 7 comes as a personal push, and waitForSyncEnd returns once the sync that push
        // started has logged its last step.
        push("data.newPersonalNotification", "7");
        waitForSyncEnd();

        assertEquals("[7]", Device.rows(NotificationsContract.Notifications.CONTENT_URI, "_id", null).toString());
        assertEquals("[http://cdn.example/img/advrec/45/pedido.png]",
                Device.rows(NotificationsContract.Images.CONTENT_URI, "image_url", "id_notification = 7").toString());
        // The key stays unset because fetching a single item does not advance the cursor that the
        // full sync uses.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("last_version_code", null));
    }

    @Test
    public void deletePushRemovesTheItemAndAnnouncesIt() {
        // A full sync fills the store first, so six items exist and item 3 is among them before
        // the delete push arrives.
        push("data.newNotification", "6");
        waitForSyncEnd();

        push("data.deleteNotification", "3");
        Device.waitFor(() -> !Device.rows(NotificationsContract.Notifications.CONTENT_URI, "_id", null).contains("3"));
        Device.waitFor(() -> last(shadowOf(app).getBroadcastIntents()).getAction()
                .equals("com.welnetix.puublix2.action.remote_delete_notification"));

        assertEquals(3L, last(shadowOf(app).getBroadcastIntents())
                .getLongExtra("com.welnetix.puublix2.extra.notification_id", -1));
        // The six items minus the deleted one leave the five counted here.
        assertEquals(5, Device.rows(NotificationsContract.Notifications.CONTENT_URI, "_id", null).size());
        // The deleted item's locations go with it.
        assertEquals(0, Device.rows(NotificationsContract.Locations.CONTENT_URI, "_id", "id_notification = 3").size());
    }

    @Test
    public void aPushWithoutAPayloadStartsNothing() {
        // This extra is not one of the keys the notifier routes, so nothing is started and the
        // store stays empty.
        push("com.xtify.sdk.NOTIFICATION_CONTENT", "Hola");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, Device.rows(NotificationsContract.Notifications.CONTENT_URI, "_id", null).size());
    }

    private void push(String key, String value) {
        Intent push = new Intent("com.xtify.sdk.api.MESSAGE");
        push.putExtra("com.xtify.sdk.NOTIFICATION_TITLE", "Acme");
        push.putExtra(key, value);
        app.sendBroadcast(push);
        // Waiting on a condition that is already true returns at once, after which
        // runStartedServices runs whatever service the receiver started.
        Device.waitFor(() -> true);
        Device.runStartedServices();
    }

    /** A sync started by a push ends in the expiry check, which logs this for an expired app. */
    private static void waitForSyncEnd() {
        Device.waitFor(() -> ShadowLog.getLogsForTag("UTIL").stream()
                .anyMatch(l -> l.msg.equals("Notificación capturada por aplicación caducada")));
        // Clearing the log stops this marker from satisfying a later wait in the same test.
        ShadowLog.clear();
    }

    private static Intent last(List<Intent> intents) {
        // This throws if the list is empty, so callers use it only once a broadcast is expected.
        return intents.get(intents.size() - 1);
    }
}
