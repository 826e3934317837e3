/*
 * Reaches each notification detail screen the way a user does and exercises what it offers, across
 * the four screen styles. setUp boots the device, builds the main activity so that the sync
 * starts, runs the started service and waits for six stored items. open rewrites projectType in
 * the bundled config to pick a style, then walks the menu and list to the item. detail then waits
 * until the screen's load task has shown the content. Robolectric only records started activities,
 * so each step builds the next screen from the recorded intent, while rows reads the provider for
 * comparison.
 */
package net.welnetix.core.v1.m1.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v1.commons.components.provider.NotificationsContract;
import net.welnetix.core.v1.commons.ui.ImageGalleryActivity;
import net.welnetix.core.v1.commons.ui.SetDateSettingsDialog;
import net.welnetix.core.v2.ui.MainActivity;
import net.welnetix.core.v2.ui.SharedDialog;
import net.welnetix.core.v2.ui.YoutubeDialog;
import net.welnetix.core.v2.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The notification detail screens (styles m1..m4 and their loyalty variant) on the items a real
 * sync stored, opened from the lists the user reaches from the main menu.
 */
@RunWith(AppTestRunner.class)
public class DetailNotificationActivityTest {

    /**
     * Prefix of the extra keys that the detail and gallery screens read.
     */
    private static final String EXTRA = "com.welnetix.puublix2.extra.";
    /**
     * The store link appended to tweets.
     */
    private static final String MARKET = "http://play.google.com/store/apps/details?id=net.welnetix.AppAcmeholamundwaer8y6h";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.boot();
        // Building the main activity starts the sync service, and runStartedServices runs it.
        Robolectric.buildActivity(MainActivity.class).setup(); // starts the sync
        Device.runStartedServices();
        // Every test expects all six synced items to be stored before it opens a list.
        Device.waitFor(() -> rows("_id", null).size() == 6);
    }

    @Test
    public void eachStyleShowsTheItemOpenedFromItsListAndMarksItRead() throws Exception {
        // Each style opens a different item: style n uses row n-1 of this table, as category and
        // title.
        String[][] cases = {{"Noticias", "Abrimos nueva tienda en Sol"}, {"Noticias", "Horario de verano"},
                {"Agenda", "Cata de vinos"}, {"Cupones", "Cupón 2x1 en cafés"}};
        for (int style = 1; style <= 4; style++) {
            String title = cases[style - 1][1];
            Activity detail = open(style, cases[style - 1][0], title);
            // Style 4 uses Util's loyalty detail class and the other styles its plain one, each
            // resolved for the configured style.
            assertTrue(detail.getClass().getName(), (style == 4 ? Util.getDetailFidelizacionNotificationActivityClass(app)
                    : Util.getDetailNotificationActivityClass(app)).equals(detail.getClass()));
            // The package of the class names the style; for style 2 it must contain ".m2.".
            assertTrue(detail.getClass().getName(), detail.getClass().getName().contains(".m" + style + "."));
            assertEquals(title, Device.text(detail, R.id.txtTitle));
            assertEquals(rows("description", "title = '" + title + "'").get(0), Device.text(detail, R.id.txtDescription));
            // Opening the item marks it as read, so is_new becomes 0.
            assertEquals("0", rows("is_new", "title = '" + title + "'").get(0));
            // Only the agenda item shows a date: seven days from today at local midnight,
            // formatted as dd MMM yyyy.
            if (style == 3) {
                Date day = Date.from(LocalDate.now().plusDays(7).atStartOfDay(ZoneId.systemDefault()).toInstant());
                assertEquals(new SimpleDateFormat("dd MMM yyyy").format(day), Device.text(detail, R.id.dateCalendar));
            } else {
                // The other items hide the date view.
                assertEquals(View.GONE, detail.findViewById(R.id.dateCalendar).getVisibility());
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are decoded and drawn for real
    public void imagesOpenTheGalleryAtTheTappedImageAndVideosTheirPlayer() throws Exception {
        Activity m1 = open(1, "Noticias", "Abrimos nueva tienda en Sol");
        ViewPager pager = (ViewPager) m1.findViewById(R.id.pager);
        // The first item has two images.
        assertEquals(2, pager.getAdapter().getCount());
        // instantiateItem creates the fragment for page 1, so its ImageView can be read without
        // swiping.
        ImageView second = (ImageView) ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView()
                .findViewById(R.id.imageView);
        // Waits until the second picture has been downloaded and drawn.
        Device.waitFor(() -> shows(second));
        second.performClick();
        Intent intent = shadowOf(m1).getNextStartedActivity();
        Activity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().visible().get();
        ViewPager pages = (ViewPager) gallery.findViewById(R.id.pager);
        assertEquals(2, pages.getAdapter().getCount());
        // The gallery opens at the tapped position, 1, and lists both images.
        assertEquals(1, pages.getCurrentItem());
        ImageView shown = (ImageView) ((Fragment) pages.getAdapter().instantiateItem(pages, 1)).getView()
                .findViewById(R.id.imageView);
        Device.waitFor(() -> shows(shown));

        // textData is the item's video link, and its video id reaches YoutubeDialog as the idVideo
        // extra.
        m1.findViewById(R.id.textData).performClick();
        Intent youtube = shadowOf(m1).getNextStartedActivity();
        assertEquals(YoutubeDialog.class.getName(), youtube.getComponent().getClassName());
        assertEquals("aCmEvIdEo01", youtube.getStringExtra("idVideo"));

        Activity m2 = open(2, "Noticias", "Horario de verano");
        ViewGroup media = (ViewGroup) m2.findViewById(R.id.galleryContainer);
        // Media views are tagged "video:<url>" and "image:<index>". A plain video URL opens with
        // ACTION_VIEW.
        media.findViewWithTag("video:http://www.vendor.example/video/presentacion.mp4").performClick();
        Intent video = shadowOf(m2).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://www.vendor.example/video/presentacion.mp4",
                video.getAction() + " " + video.getDataString());
        // Image 0 of the second item opens the gallery with that item's single path at position 0.
        media.findViewWithTag("image:0").performClick();
        intent = shadowOf(m2).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("[http://cdn.example/img/advrec/45/verano.png] 0",
                intent.getStringArrayListExtra(EXTRA + "images_paths") + " " + intent.getIntExtra(EXTRA + "pos_image_selected", -1));
    }

    @Test
    public void anUpdateOfTheShownItemLoadsItsImagesAndVideoAgainInEachStyle() throws Exception {
        for (int style = 1; style <= 4; style++) {
            Activity detail = open(style, "Noticias", "Abrimos nueva tienda en Sol");
            // as ContentSyncService announces a new version of the item on screen (the list below
            // it is paused on a device and does not hear it)
            Intent update = new Intent("com.welnetix.puublix2.action.remote_update_notification").putExtra(
                    EXTRA + "notification", (Parcelable) detail.getIntent().getParcelableExtra(EXTRA + "notification"));
            // The intent goes only to the receiver declared inside the detail screen's class,
            // called directly so that no other registered receiver reacts.
            for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(update))
                if (receiver.getClass().getEnclosingClass() == detail.getClass()) receiver.onReceive(detail, update);
            Device.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.notify_update_notification)));
            // Waits for the content container to be visible after the reload.
            Device.waitFor(() -> detail.findViewById(R.id.viewContainer).getVisibility() == View.VISIBLE);
            // Style 1 puts its media in layoutData; the other styles use galleryContainer.
            View media = detail.findViewById(style == 1 ? R.id.layoutData : R.id.galleryContainer);
            // The updated item carries this video link.
            assertNotNull(media.findViewWithTag("video:https://www.youtube.com/watch?v=aCmEvIdEo01"));
            if (style == 1) {
                // Style 1 shows the two images in a pager, with one dot for each.
                assertEquals(2, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
                assertEquals(2, ((ViewGroup) detail.findViewById(R.id.dotsContainer)).getChildCount());
            } else {
                // The other styles add a view for the second image, tagged image:1.
                assertNotNull(media.findViewWithTag("image:1"));
            }
        }
    }

    @Test
    public void reminderPutsTheItemIntoTheCalendarEditorOnThePickedDay() throws Exception {
        for (int style = 1; style <= 4; style++) {
            Activity detail = open(style, "Agenda", "Cata de vinos");
            detail.findViewById(R.id.btnAlarm).performClick();
            // The alarm's dialog is recorded both as a start for a result and as a plain start.
            // The plain copy is removed next so that the later read finds the editor.
            Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
            shadowOf(detail).getNextStartedActivity();
            assertEquals(SetDateSettingsDialog.class.getName(), pick.getComponent().getClassName());
            Activity dialog = Robolectric.buildActivity(SetDateSettingsDialog.class, pick).setup().get();
            ((DatePicker) dialog.findViewById(R.id.dayAlarm)).updateDate(2030, Calendar.MAY, 20);
            dialog.findViewById(R.id.btnSave).performClick();
            // receiveResult hands the dialog's picked day back to the detail screen.
            shadowOf(detail).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
            // Idling the main looper for 400 ms runs the work posted after the result, which
            // includes starting the editor.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

            Intent event = shadowOf(detail).getNextStartedActivity();
            // The editor is opened as an edit of a calendar event item.
            assertEquals(Intent.ACTION_EDIT + " vnd.android.cursor.item/event", event.getAction() + " " + event.getType());
            assertEquals("Cata de vinos", event.getStringExtra("title"));
            // Item 3 is the agenda item.
            assertEquals(rows("description", "_id = 3").get(0), event.getStringExtra("description"));
            assertTrue(style + event.getStringExtra("eventLocation"), event.getStringExtra("eventLocation").contains("Puerta del Sol 1"));
            Calendar begin = Calendar.getInstance();
            begin.setTimeInMillis(event.getLongExtra("beginTime", 0));
            // Calendar.MAY is 4, so "2030 4 20" is exactly the picked day.
            assertEquals("2030 4 20", begin.get(Calendar.YEAR) + " " + begin.get(Calendar.MONTH) + " " + begin.get(Calendar.DAY_OF_MONTH));
            // 3600000 ms means the event lasts one hour.
            assertEquals(3600000, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0));
        }
    }

    @Test
    public void callShareTwitterLocationsAndDeleteInEachStyle() throws Exception {
        // Registers a Twitter activity with a text/plain SEND filter, so that the app finds an
        // installed client to target.
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.PostActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(twitter);
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(twitter, sends);
        String[][] cases = {{"Noticias", "Abrimos nueva tienda en Sol"}, {"Noticias", "Horario de verano"},
                {"Agenda", "Cata de vinos"}, {"Cupones", "Cupón 2x1 en cafés"}};
        for (int style = 1; style <= 4; style++) {
            String title = cases[style - 1][1];
            Activity detail = open(style, cases[style - 1][0], title);

            detail.findViewById(R.id.btnPhone).performClick();
            // The phone button opens the phone options dialog, and the dial starts from its first
            // number.
            Activity phone = launch(shadowOf(detail).getNextStartedActivity());
            phone.findViewById(R.id.txtPhone1).performClick();
            Intent dial = shadowOf(phone).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL + " tel:+34910000045", dial.getAction() + " " + dial.getDataString());

            detail.findViewById(R.id.btnShare).performClick();
            // Sharing goes through a chooser, and the inner intent carries the title as subject
            // and the stored description as text.
            Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(title + "|" + rows("description", "title = '" + title + "'").get(0),
                    share.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + share.getStringExtra(Intent.EXTRA_TEXT));

            detail.findViewById(R.id.btnTwitter).performClick();
            Intent chooser = shadowOf(detail).getNextStartedActivity();
            // The chooser's title names the client, and its inner intent targets the registered
            // package.
            assertEquals("Twitter", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent tweet = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("com.twitter.android", tweet.getPackage());
            // The tweet reads: the title, the account handle, then the store link.
            assertEquals(title + " via @acmeholamundo " + MARKET, tweet.getStringExtra(Intent.EXTRA_TEXT));

            detail.findViewById(R.id.btnLocation).performClick();
            // For the items shown here, styles 1 and 3 open a list of places, while styles 2 and 4
            // get a toast saying no location is available.
            if (style == 1 || style == 3) {
                Activity places = launch(shadowOf(detail).getNextStartedActivity());
                assertTrue(Device.texts(places.getWindow().getDecorView())
                        .containsAll(List.of("Puerta del Sol 1", "Madrid, España")));
                ((ListView) places.findViewById(R.id.locationsList)).performItemClick(null, 0, 0);
                assertEquals("google.navigation:q=40.4169,-3.7035", shadowOf(places).getNextStartedActivity().getDataString());
                assertTrue(places.isFinishing());
            } else {
                assertEquals(app.getString(R.string.location_not_available), ShadowToast.getTextOfLatestToast());
            }

            // The id is read before the delete, so the row's absence can be checked afterwards.
            String id = rows("_id", "title = '" + title + "'").get(0);
            detail.findViewById(R.id.delete_view).performClick();
            // The delete runs through a started service, which is run here.
            Device.runStartedServices();
            Device.waitFor(detail::isFinishing);
            // The plural form for one deleted item, with 1 as its format argument.
            assertTrue(ShadowToast.showedToast(app.getResources().getQuantityString(R.plurals.deletedNotifications, 1, 1)));
            assertTrue(rows("_id", "_id = " + id).isEmpty());
        }
    }

    @Test
    public void commentsAreListedAndANewOneIsPostedButNoEmptyOne() throws Exception {
        // Comments are shown on the style 4 screen.
        Activity detail = open(4, "Noticias", "Abrimos nueva tienda en Sol");
        ViewGroup comments = (ViewGroup) detail.findViewById(R.id.cajaComentarios);
        // The two existing comments load in the background.
        Device.waitFor(() -> comments.getChildCount() == 2);
        assertTrue(Device.texts(detail.getWindow().getDecorView())
                .containsAll(List.of("Luis", "¡Por fin una tienda en el centro!", "Marta")));

        detail.findViewById(R.id.btnComentar).performClick();
        // An empty comment is refused with a toast.
        assertEquals(app.getString(R.string.no_deje_el_comentario_vacio), ShadowToast.getTextOfLatestToast());

        EditText field = (EditText) detail.findViewById(R.id.editTextComentario);
        field.setText("Allí estaré");
        detail.findViewById(R.id.btnComentar).performClick();
        Device.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.comentario_anadido_con_exito)));
        Device.waitFor(() -> comments.getChildCount() == 3);
        // The field is cleared after a successful post.
        assertEquals("", field.getText().toString());
        View added = comments.getChildAt(2);
        // A comment posted without a nickname shows under the anonymous label.
        assertEquals(app.getString(R.string.anonimo) + " Allí estaré", ((TextView) added.findViewById(R.id.nickname)).getText()
                + " " + ((TextView) added.findViewById(R.id.comment)).getText());
    }

    @Test
    public void commentsShowOnceWhenTheirViewIsMadeAgainAndAPostEndingAfterTheScreenIsGoneIsDropped() throws Exception {
        Activity opened = open(4, "Noticias", "Abrimos nueva tienda en Sol");
        // A second screen of the same class, built from the same intent and kept by its controller
        // so that it can be destroyed later.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(opened.getClass(), opened.getIntent()).setup();
        FragmentManager fragments = ((FragmentActivity) screen.get()).getSupportFragmentManager();
        Fragment comments = fragments.findFragmentById(R.id.frame_container);
        Device.waitFor(() -> ((ViewGroup) comments.getView().findViewById(R.id.cajaComentarios)).getChildCount() == 2);
        // Detaching and attaching the fragment makes it build its view again, and the list must
        // still hold two comments, not four.
        fragments.beginTransaction().detach(comments).commit();
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(comments).commit();
        fragments.executePendingTransactions();
        Device.settle();
        assertEquals(2, ((ViewGroup) comments.getView().findViewById(R.id.cajaComentarios)).getChildCount());

        ((EditText) comments.getView().findViewById(R.id.editTextComentario)).setText("Allí estaré");
        comments.getView().findViewById(R.id.btnComentar).performClick();
        // The screen is torn down while the post is still pending.
        screen.pause().stop().destroy();
        Device.settle(); // the answer comes after the screen is gone
        // The fragment has no activity by now, so reaching this line means the late answer was
        // dropped without a crash.
        assertNull(comments.getActivity());
    }

    @Test
    public void sharingTheLoyaltyItemOnFacebookEarnsPointsOncePerNetworkAndItem() throws Exception {
        // the device id of the signed-in user, as LoginActivity stores it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id_device", "1001").commit();
        // The same loyalty item is shared in every style: only the first share earns points, and
        // each later one is refused as a repeat on the same network.
        for (int style = 1; style <= 4; style++) {
            Activity detail = open(style, "Cupones", "Cupón 2x1 en cafés");
            // The reset keeps earlier toasts out of the read below.
            ShadowToast.reset();
            detail.findViewById(R.id.btnFacebook).performClick();
            assertEquals(app.getString(R.string.facebook_confirm_publish), ShadowToast.getTextOfLatestToast());
            if (style == 1) {
                // The points dialog is started through the application, so it is read from the
                // application's shadow.
                Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
                Activity shared = launch(shadowOf(app).getNextStartedActivity());
                assertTrue(shared instanceof SharedDialog);
                assertEquals("¡Has ganado 10 puntos!", Device.text(shared, R.id.textPoints));
            } else {
                String again = app.getString(R.string.no_se_puede_compartir_mas_de_una_vez_la_misma_red_social);
                Device.waitFor(() -> again.equals(ShadowToast.getTextOfLatestToast()));
                // A refused share starts nothing.
                assertNull(shadowOf(app).peekNextStartedActivity());
            }
        }
        assertEquals(List.of(), StubServer.cleartextRequests()); // credentials, keys and device ids go over https
    }

    @Test
    public void fromTheStatusBarTheScreenLeadsBackToTheMainScreenAndAGoneItemLeadsThereAtOnce() throws Exception {
        Activity fromList = open(2, "Noticias", "Horario de verano");
        // the status bar entry of ContentSyncService carries the same item plus from_status_bar
        // (the expired app never posts it)
        Intent statusBar = new Intent(fromList.getIntent()).putExtra(EXTRA + "from_status_bar", true);
        // Opened with the from_status_bar extra, the screen behaves as if launched from the status
        // bar.
        Activity detail = detail(statusBar);
        detail.findViewById(R.id.logoEmpresa).performClick();
        Intent main = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The logo goes back to the main screen with CLEAR_TOP and finishes the detail screen.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(detail.isFinishing());

        // Deleting item 2 leaves the same status bar intent pointing at an item that no longer
        // exists.
        app.getContentResolver().delete(NotificationsContract.Notifications.CONTENT_URI, "_id = 2", null);
        // launch is used here, not detail, because a missing item never shows content and only its
        // finishing can be awaited.
        Activity gone = launch(statusBar);
        Device.waitFor(gone::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(gone).getNextStartedActivity().getComponent().getClassName());
    }

    // --- the way there: style, main menu, list, tap

    private Activity open(int style, String category, String title) throws Exception {
        String json = Util.getStringFromInputStream(app.getAssets().open("config.json"));
        // replaceFirst swaps the one-digit projectType value for the style, and readNewJson
        // applies the result before the main menu is built.
        Util.readNewJson(app, json.replaceFirst("\"projectType\": \"\\d\"", "\"projectType\": \"" + style + "\""));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Taps the category by its shown text.
        Device.tap(main.getWindow().getDecorView(), category);
        Activity list = launch(shadowOf(main).getNextStartedActivity());
        // The list fills in the background, so the test waits until the title appears.
        Device.waitFor(() -> position(list, title) >= 0);
        ListView items = (ListView) list.findViewById(R.id.notificationsList);
        items.performItemClick(null, position(list, title), 0);
        return detail(shadowOf(list).getNextStartedActivity());
    }

    /** A detail screen, shown once its load task is done (the task adds views from its own thread). */
    private static Activity detail(Intent intent) throws Exception {
        // The class comes from the intent's component, so one helper opens both the plain and the
        // loyalty screens.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(intent.getComponent()
                .getClassName()).asSubclass(Activity.class), intent).setup();
        Device.waitFor(() -> screen.get().findViewById(R.id.viewContainer).getVisibility() == View.VISIBLE);
        // The screen is made visible only after its content is shown.
        return screen.visible().get();
    }

    private static int position(Activity list, String title) {
        ListView items = (ListView) list.findViewById(R.id.notificationsList);
        for (int i = 0; items != null && i < items.getCount(); i++)
            if (title.toLowerCase().equals(String.valueOf(items.getItemAtPosition(i)))) return i;
        return -1;
    }

    private static Activity launch(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().visible().get();
    }

    private static List<String> rows(String column, String where) {
        // Reads one column of the notifications matching where, which may be null to match every
        // row.
        return Device.rows(NotificationsContract.Notifications.CONTENT_URI, column, where);
    }

    /** The view shows a downloaded picture (the stand-in's are opaque), not the loading image. */
    private static boolean shows(ImageView view) {
        Drawable d = view.getDrawable();
        // A fading drawable holds the new picture as layer 1.
        if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
        // The bitmap is checked for null before getPixel reads it; full alpha, 255, at the
        // top-left pixel is the test.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
                && Color.alpha(((BitmapDrawable) d).getBitmap().getPixel(0, 0)) == 255;
    }
}
