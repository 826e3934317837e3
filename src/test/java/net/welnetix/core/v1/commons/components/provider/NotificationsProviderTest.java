/*
 * Saves notifications parsed with Gson from JSON shaped like the sync's, each holding two images,
 * one video and one location. It then queries the provider with selection arguments passed as
 * strings. One test checks that numeric columns still compare as numbers when their arguments are
 * bound as text. The other checks that a delete removes the item's child rows and leaves another
 * item's rows in place.
 */
package net.welnetix.core.v1.commons.components.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;

import net.welnetix.core.AppTestRunner;
import net.welnetix.core.v1.commons.model.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class NotificationsProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** A notification as the sync parses it from the server's JSON, saved. */
    private Notification save(String id, long endDate) {
        // Gson's fromJson reads the JSON leniently, so the single quotes are accepted.
        Notification n = new Gson().fromJson("{'_id':'" + id + "','title':'Aviso','endDate':" + endDate
                + ",'images':['http://cdn.example/img/a.png','http://cdn.example/img/b.png'],"
                + "'videos':['http://www.vendor.example/video/v.mp4'],"
                + "'locations':[{'city':'Madrid','lat':'40.4','lon':'-3.7'}]}", Notification.class);
        // The model needs a context before save can reach the provider.
        n.setContext(RuntimeEnvironment.getApplication());
        n.save();
        return n;
    }

    private int count(Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, new String[] {"_id"}, selection, args, null);
        // finally closes the cursor even when getCount throws.
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void numericColumnsCompareAsNumbersWithStringArguments() {
        save("9", 900L);
        save("10", 10000L);

        // as strings "900" > "10000" and "10" < "9"; the sync and the lists bind numbers as text
        assertEquals(1, count(NotificationsContract.Notifications.CONTENT_URI, "end_date < ?", "1000"));
        // Only item 10 is above 9 as a number. As text, "10" > "9" and "9" > "9" are both false,
        // which would give 0.
        assertEquals(1, count(NotificationsContract.Notifications.CONTENT_URI, "is_new = ? and _id > ?", "1", "9"));
        // Items 9 and 10 are both above 8, and each has 2 images, giving 4. As text, "10" sorts
        // before "8", which would give only 2.
        assertEquals(4, count(NotificationsContract.Images.CONTENT_URI, "id_notification > ?", "8"));
    }

    @Test
    public void deletingANotificationRemovesItsImagesVideosAndLocations() {
        // Item 1 is saved and then deleted, and item 2 is saved after it, so the checks below show
        // that the delete touched only item 1's rows.
        save("1", 1L).delete();
        save("2", 1L);

        assertEquals(0, count(NotificationsContract.Notifications.CONTENT_URI, "_id = ?", "1"));
        assertEquals(0, count(NotificationsContract.Images.CONTENT_URI, "id_notification = ?", "1"));
        assertEquals(0, count(NotificationsContract.Videos.CONTENT_URI, "id_notification = ?", "1"));
        assertEquals(0, count(NotificationsContract.Locations.CONTENT_URI, "id_notification = ?", "1"));
        // Item 2 keeps both of its images.
        assertEquals(2, count(NotificationsContract.Images.CONTENT_URI, "id_notification = ?", "2"));
    }
}
