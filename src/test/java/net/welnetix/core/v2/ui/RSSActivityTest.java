/*
 * Tests the blog screen. openBlog taps "Blog" in the main menu, checks that the started intent
 * names RSSActivity, and builds the screen from it. The first test reads the three feed items from
 * the stub server and checks the header row, an ordinary row, its image and the web screen an item
 * opens. The second stops the server during the first load, checks the no-data view, then restarts
 * the server and retries by tapping that view.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v1.commons.ui.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class RSSActivityTest {

    @Before
    public void setUp() {
        Device.boot();
    }

    @Test
    public void blogListsTheFeedAndATapOpensTheItem() {
        RSSActivity rss = openBlog();
        final ListView list = (ListView) rss.findViewById(R.id.rssList);
        // The adapter is set only once the feed has been read.
        Device.waitFor(() -> list.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the rows out
        assertEquals(3, list.getAdapter().getCount());

        // the first item, with an image, is the header row: no description
        View header = list.getChildAt(0);
        assertEquals("Cinco ideas para regalar", Device.text(header, R.id.rss_list_item_title));
        assertEquals("3 h", Device.text(header, R.id.rss_list_item_timestamp));
        // The header layout has no description view at all, so findViewById returns null.
        assertEquals(null, header.findViewById(R.id.rss_list_item_description));
        View row = list.getChildAt(1);
        assertEquals("Así tostamos nuestro café", Device.text(row, R.id.rss_list_item_title));
        // The description is trimmed before it is compared.
        assertEquals("Visitamos el tostadero que nos sirve el café.", Device.text(row, R.id.rss_list_item_description).trim());
        assertEquals("1 d", Device.text(row, R.id.rss_list_item_timestamp));
        final ImageView image = (ImageView) row.findViewById(R.id.rss_list_item_image);
        Device.waitFor(() -> image.getDrawable() instanceof TransitionDrawable); // fetched from the server

        // Tapping position 1 opens WebActivity titled "Blog" with the item's link as the URL.
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        Intent web = shadowOf(rss).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Blog", web.getStringExtra("com.welnetix.puublix2.extra.web_activity_titulo"));
        assertEquals("http://www.vendor.example/blog/tostado.html",
                web.getStringExtra("com.welnetix.puublix2.extra.web_activity_url"));
    }

    @Test
    public void unreadableFeedShowsNoDataAndRetriesOnTap() {
        // The server is down before the screen opens, so its first load fails.
        StubServer.stop();
        RSSActivity rss;
        try {
            rss = openBlog();
            final View noData = rss.findViewById(R.id.txtNoData);
            Device.waitFor(() -> noData.getVisibility() == View.VISIBLE);
        } finally {
            StubServer.start();
        }
        final ListView list = (ListView) rss.findViewById(R.id.rssList);
        // A failed load leaves the list without an adapter.
        assertEquals(null, list.getAdapter());

        // Tapping the no-data view loads the feed again; afterwards the list has three items and
        // the view is hidden.
        rss.findViewById(R.id.txtNoData).performClick();
        Device.waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, rss.findViewById(R.id.txtNoData).getVisibility());
    }

    /** Taps "Blog" in the main menu and starts the screen it asks for. */
    private static RSSActivity openBlog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Device.tap(main.findViewById(R.id.listaCategoriasLayout), "Blog");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RSSActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RSSActivity.class, intent).setup().visible().get();
    }
}
