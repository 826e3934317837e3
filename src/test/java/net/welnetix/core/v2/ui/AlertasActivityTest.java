/*
 * Runs the geo-alert flow end to end under Robolectric. setUp starts the main screen, waits for an
 * API key and for three synced alerts, then simulates a GPS fix so that notification 1 is posted.
 * The tests then open the alert list from the geo button, or the detail from that notification.
 * They check the title, the description, the single image handed to the gallery and the navigation
 * intent, and what still works once the stored locations or alerts are deleted. Order matters in
 * setUp: the fix is simulated only after the alerts exist.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v1.commons.components.provider.AlertContract;
import net.welnetix.core.v1.commons.ui.ImageGalleryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class AlertasActivityTest {

    /**
     * The only image path the gallery is expected to receive; the selected index must be 0.
     */
    private static final String CAFE = "http://cms.example/uploads/alerts/45/cafe.png";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Notification 1 as posted in setUp; the detail tests open the activity from its content
     * intent.
     */
    private Notification notification;

    @Before
    public void setUp() {
        Device.boot();
        // start: API key, LocationService syncs the alerts; then the GPS puts the user near alert 1
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks until an API key is stored in the default preferences, and only then runs the
        // services the main screen started.
        Device.waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(app).getString("X-API-KEY", "").isEmpty());
        Device.runStartedServices();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4160);
        fix.setLongitude(-3.7020);
        // Waits until the alert provider holds all three alerts, so the fix below is matched
        // against the full set.
        Device.waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(AlertContract.Alerts.CONTENT_URI, null, null, null, null)) {
                return c.getCount() == 3;
            }
        });
        // The fix at 40.4160, -3.7020 is what places the user near alert 1.
        shadowOf(lm).simulateLocation(fix);
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle(); // the service's listener thread too
        // The main looper is idled last so that work posted back to it by other threads runs
        // before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The detail tests dereference contentIntent, so they depend on notification 1 having been
        // posted here.
        notification = shadowOf(nm()).getNotification(1);
    }

    @Test
    public void geoEntryListsTheReachedAlertWithItsImagesAndWayThere() {
        main.findViewById(R.id.geoButton).performClick();
        // The list activity is built from the intent that the geo button click asked the main
        // screen to start, as returned by Device.started.
        AlertasActivity list = Robolectric.buildActivity(AlertasActivity.class,
                Device.started(main, AlertasActivity.class)).setup().get();
        assertEquals("Geopromociones", Device.text(list, R.id.titleScreen));

        ListView listView = list.findViewById(R.id.alertasList);
        // populateItems lays out the rows so that getChildAt(0) returns a real row view; idling
        // lets any posted work finish.
        shadowOf(listView).populateItems();
        shadowOf(Looper.getMainLooper()).idle();
        // Only one of the three synced alerts is listed: the one whose place the fix reached.
        assertEquals(1, listView.getCount());
        View row = listView.getChildAt(0);
        assertEquals("Café a mitad de precio", Device.text(row, R.id.titleAlerta));
        assertEquals("Está a un paso de nuestra cafetería de Sol: hoy el café a mitad de precio.",
                Device.text(row, R.id.textDescripcion));

        ViewGroup media = row.findViewById(R.id.media_container);
        assertEquals(2, media.getChildCount()); // frame + thumbnail
        // Index 1 is the thumbnail, and clicking it must open the gallery on the single image.
        media.getChildAt(1).performClick();
        checkGallery(Device.started(list, ImageGalleryActivity.class));

        row.findViewById(R.id.textTakeMe).performClick();
        // Navigation targets the alert's stored place, 40.4169,-3.7035, not the user's fix at
        // 40.4160,-3.7020.
        assertEquals("google.navigation:q=40.4169,-3.7035", shadowOf(list).getNextStartedActivity().getDataString());
    }

    @Test
    public void statusBarNotificationOpensTheAlertDetail() {
        // the system hands the intent over in a parcel
        Parcel parcel = Parcel.obtain();
        // Writing the saved intent to a parcel and reading it back means the activity gets a copy
        // rebuilt from bytes, so its extras must survive parceling.
        shadowOf(notification.contentIntent).getSavedIntent().writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        DetailAlertActivity detail = Robolectric.buildActivity(DetailAlertActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the detail must cancel notification 1.
        assertNull(shadowOf(nm()).getNotification(1));
        assertEquals("Café a mitad de precio", Device.text(detail, R.id.txtTitle));
        assertEquals("Está a un paso de nuestra cafetería de Sol: hoy el café a mitad de precio.",
                Device.text(detail, R.id.txtDescription));

        ViewGroup gallery = detail.findViewById(R.id.galleryContainer);
        assertEquals(2, gallery.getChildCount());
        gallery.getChildAt(1).performClick();
        checkGallery(Device.started(detail, ImageGalleryActivity.class));

        detail.findViewById(R.id.textTakeMe).performClick();
        assertEquals("google.navigation:q=40.4169,-3.7035", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void wayThereOnAnAlertWithNoStoredPlaceStartsNothing() {
        // Deleting every stored location leaves the alert listed but with no place to navigate to.
        app.getContentResolver().delete(AlertContract.Locations.CONTENT_URI, null, null);
        main.findViewById(R.id.geoButton).performClick();
        AlertasActivity list = Robolectric.buildActivity(AlertasActivity.class,
                Device.started(main, AlertasActivity.class)).setup().get();
        ListView listView = list.findViewById(R.id.alertasList);
        shadowOf(listView).populateItems();

        listView.getChildAt(0).findViewById(R.id.textTakeMe).performClick();
        // With no place, the take-me click must start no activity at all.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void statusBarNotificationOfAnAlertSinceRemovedStillOpens() {
        // With every alert deleted, the title shown below cannot come from the alert table.
        app.getContentResolver().delete(AlertContract.Alerts.CONTENT_URI, null, null);
        DetailAlertActivity detail = Robolectric.buildActivity(DetailAlertActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm()).getNotification(1));
        assertEquals("Café a mitad de precio", Device.text(detail, R.id.txtTitle));
    }

    /**
     * Both tests expect one image path in the list extra and a selected position of 0; the default
     * of -1 exposes a missing extra.
     */
    private static void checkGallery(Intent gallery) {
        assertEquals(Arrays.asList(CAFE), gallery.getStringArrayListExtra("com.welnetix.puublix2.extra.images_paths"));
        assertEquals(0, gallery.getIntExtra("com.welnetix.puublix2.extra.pos_image_selected", -1));
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
