/*
 * Tests the notifications list screen. Most tests start the main screen, run the started services
 * so the rows sync from the server, and then open a list through a menu entry. The first test
 * rewrites projectType in the bundled config.json to each value from 1 to 4 and repeats the whole
 * path for every style. The others drive search, refresh, organise-and-delete, and pushes that
 * change rows while a list is open. A push is broadcast to the app's own package, then the main
 * looper is idled and the started services are run, in that order, so the receiver's service
 * requests exist before they run.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.model.Notification;
import net.welnetix.core.v2.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class NotificationsListActivityTest {

    /**
     * Prefix joined to the names of extras read from started intents, such as "notification".
     */
    private static final String X = "com.welnetix.puublix2.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.boot();
    }

    @Test
    public void eachStyleListsTheLatestNotificationsWithNewMarksAndCounts() throws Exception {
        for (int type = 1; type <= 4; type++) {
            // The config is read fresh from assets on each pass, so the replace always finds the
            // original "4" rather than the previous pass's rewrite.
            String json = Util.getStringFromInputStream(app.getAssets().open("config.json"));
            Util.readNewJson(app, json.replace("\"projectType\": \"4\"", "\"projectType\": \"" + type + "\""));
            MainActivity main = startAndSync();
            NotificationsListActivity list = open(main, "Últimas notificaciones").get();
            ListView rows = (ListView) list.findViewById(R.id.notificationsList);
            // Waits for all five notifications to reach the adapter.
            Device.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5);

            assertEquals("Notificaciones no leídas", Device.text(list, R.id.titleScreen));
            List<String> titles = new ArrayList<String>();
            for (int i = 0; i < 5; i++) {
                // Asking the adapter for a fresh row with a null convertView checks all five rows,
                // including any not laid out on screen.
                View row = rows.getAdapter().getView(i, null, rows);
                titles.add(Device.text(row, R.id.title));
                assertEquals(View.VISIBLE, row.findViewById(R.id.imageNueva).getVisibility());
                // The titles are distinct, so indexOf equals i only for the row just added, and
                // only the Sol notification's date is checked ("3 d").
                if (i == titles.indexOf("Abrimos nueva tienda en Sol")) assertEquals("3 d", Device.text(row, R.id.textDate));
            }
            // Compared as sets, so the row order is not asserted for any style.
            assertEquals(new HashSet<String>(Arrays.asList("Abrimos nueva tienda en Sol", "Horario de verano",
                    "Cata de vinos", "Concierto en el Retiro", "Cupón 2x1 en cafés")), new HashSet<String>(titles));
            // The footer count is not checked for style 3.
            if (type != 3) assertEquals("5 notificaciones, 5 nuevas", Device.text(list, R.id.txtFooterLeyend));

            // The coupon opens the loyalty detail class that Util resolves for the app, while an
            // ordinary notification opens the detail class with the notification parcelled under
            // the prefixed "notification" extra.
            rows.performItemClick(null, titles.indexOf("Cupón 2x1 en cafés"), 0);
            assertEquals(Util.getDetailFidelizacionNotificationActivityClass(app).getName(),
                    shadowOf(list).getNextStartedActivity().getComponent().getClassName());
            rows.performItemClick(null, titles.indexOf("Cata de vinos"), 0);
            Intent detail = shadowOf(list).getNextStartedActivity();
            assertEquals(Util.getDetailNotificationActivityClass(app).getName(), detail.getComponent().getClassName());
            assertEquals("Cata de vinos", ((Notification) detail.getParcelableExtra(X + "notification")).getTitle());
            // Advances the main looper by a second, so delayed tasks from this style run before
            // the next style starts.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    @Test
    public void aCategoryListSearchesRefreshesAndDeletesTheCheckedRows() {
        // The "Noticias" category holds two of the synced notifications.
        NotificationsListActivity list = open(startAndSync(), "Noticias").get();
        ListView rows = (ListView) list.findViewById(R.id.notificationsList);
        Device.waitFor(() -> rows.getAdapter() != null);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("2 notificaciones, 2 nuevas", Device.text(list, R.id.txtFooterLeyend));

        list.findViewById(R.id.btnSearch).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.searchContainer).getVisibility());
        AutoCompleteTextView search = (AutoCompleteTextView) list.findViewById(R.id.txtSearch);
        // Typing "hor" leaves a single suggestion, and choosing position 0 opens Horario de
        // verano.
        search.setText("hor");
        Device.waitFor(() -> search.getAdapter().getCount() == 1);
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals("Horario de verano", ((Notification) detail.getParcelableExtra(X + "notification")).getTitle());

        menu(list, "Actualizar");
        // The refresh button stays visible until the refresh service has run; then it is hidden
        // and, with nothing new, the toast says so.
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnRefresh).getVisibility());
        Device.runStartedServices();
        Device.waitFor(() -> list.findViewById(R.id.btnRefresh).getVisibility() == View.GONE);
        assertEquals("No hay novedades", ShadowToast.getTextOfLatestToast());

        menu(list, "Organizar");
        // The clock is advanced before the edit controls are checked as visible.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, list.findViewById(R.id.editControlsContainer).getVisibility());
        // a row on screen, and one that the list creates while organising (as when scrolling down)
        View first = rows.getChildAt(0);
        View created = rows.getAdapter().getView(1, null, rows);
        List<String> deleted = Arrays.asList(Device.text(first, R.id.title), Device.text(created, R.id.title));
        first.findViewById(R.id.chkDeleteItem).performClick();
        created.findViewById(R.id.chkDeleteItem).performClick();
        // Deleting the two checked rows empties the adapter, and the loop below confirms that the
        // content provider has no row with either title.
        list.findViewById(R.id.btnDelete).performClick();
        Device.waitFor(() -> "2 notificaciones eliminadas".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows.getAdapter().getCount());
        for (String title : deleted) {
            try (Cursor c = app.getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI, null,
                    "title = ?", new String[] {title}, null)) {
                assertEquals(0, c.getCount());
            }
        }
    }

    @Test
    public void remoteChangesReloadTheOpenList() {
        // The services are not run yet, so the list first opens empty and shows txtNoData.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        NotificationsListActivity list = open(main, "Noticias").get();
        ListView rows = (ListView) list.findViewById(R.id.notificationsList);
        Device.waitFor(() -> list.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);

        Device.runStartedServices();
        Device.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        assertTrue(ShadowToast.showedToast("Se han recibido notificaciones nuevas"));

        // A delete push with the value "1" removes one row from the open list and announces it.
        push("data.deleteNotification", "1");
        Device.waitFor(() -> rows.getAdapter().getCount() == 1);
        assertTrue(ShadowToast.showedToast("Se han eliminado notificaciones"));

        // A new personal notification push reloads the list, which ends with Horario de verano
        // first.
        push("data.newPersonalNotification", "2");
        Device.waitFor(() -> ShadowToast.showedToast("Se han actualizado notificaciones")
                && rows.getVisibility() == View.VISIBLE);
        assertEquals("Horario de verano", ((Notification) rows.getAdapter().getItem(0)).getTitle());
    }

    private MainActivity startAndSync() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Clearing the toasts makes the wait below react only to the sync's own toast.
        ShadowToast.reset();
        Device.runStartedServices();
        // the sync's answer (a style after the first finds the rows already synced)
        Device.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches(".*disponibles|No hay novedades"));
        return main;
    }

    /** Taps the menu entry with that label and starts the screen it asks for. */
    private static ActivityController<NotificationsListActivity> open(MainActivity main, String label) {
        Device.tap(main.getWindow().getDecorView(), label); // in style 1 the entry is in the closed menu
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(NotificationsListActivity.class, intent).setup().visible();
    }

    /** A push as the push service hands it to the app; the services it asks for run. */
    private void push(String key, String value) {
        // The push action is addressed to the app's own package, so only its receivers get it.
        app.sendBroadcast(new Intent("com.xtify.sdk.api.MESSAGE").setPackage(app.getPackageName()).putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
        Device.runStartedServices();
    }

    /**
     * Opens the overflow popup and taps the entry with that label in the latest popup window.
     */
    private static void menu(NotificationsListActivity list, String item) {
        list.findViewById(R.id.qa_menu).performClick();
        Device.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
    }
}
