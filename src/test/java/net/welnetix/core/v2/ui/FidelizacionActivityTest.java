/*
 * Checks the loyalty screen against stub data. setUp opens it from the "Mis puntos" menu entry and
 * waits until the points text is filled. Tests read the header texts and the list rows; redeem
 * clicks a row's button and confirms the alert dialog that follows. The tall-screen qualifier lets
 * the list create views for all four gifts, so row() can reach each of them by position.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v1.commons.ui.ImageGalleryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Loyalty: the gifts and the user's points, and redeeming a gift (data: stubs/server/data/gifts.json). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FidelizacionActivityTest {

    /**
     * Screen under test, rebuilt in setUp for each test.
     */
    private FidelizacionActivity screen;

    @Before
    public void setUp() {
        Device.boot();
        Device.logIn();
        screen = Robolectric.buildActivity(FidelizacionActivity.class, Device.fromMenu("Mis puntos")).setup().visible().get();
        // The points arrive from the server, so the text stays empty until the first answer.
        Device.waitFor(() -> text(R.id.textPoints).length() > 0);
    }

    @Test
    public void showsTheGiftsAndThePointsAndATapOnAnImageOpensTheGallery() {
        assertEquals("Mis puntos", text(R.id.titleScreen));
        // The four gifts are rows 0 to 3, which the tests below use.
        assertEquals("4 regalos disponibles", text(R.id.textCountRegalos));
        assertEquals("500 puntos", text(R.id.textPoints));
        View row = row(0);
        assertEquals("Taza Acme", Device.text(row, R.id.titleProduct));
        assertEquals("200 puntos", Device.text(row, R.id.textPoints));

        row.findViewById(R.id.imageProduct).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery receives a list that holds only the gift's own image URL.
        assertEquals(Arrays.asList("http://cdn.loyalty-api.example/taza.png"),
                gallery.getStringArrayListExtra("com.welnetix.puublix2.extra.images_paths"));
        // Building the gallery from this intent checks that it can start with these extras.
        Robolectric.buildActivity(ImageGalleryActivity.class, gallery).setup();
        // a gift without an image of its own shows the default one
        row(3).findViewById(R.id.imageProduct).performClick();
        assertEquals(Arrays.asList("http://i.imgur.com/g2f7fBT.png"), shadowOf(screen).getNextStartedActivity()
                .getStringArrayListExtra("com.welnetix.puublix2.extra.images_paths"));
    }

    @Test
    public void redeemingTheLastUnitOfAGiftSubtractsItsPointsAndItsStock() {
        // Gift 0 costs 200 of the 500 points and has one unit left.
        redeem(0);
        Device.waitFor(() -> "Regalo canjeado".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        Intent buyed = shadowOf(screen).getNextStartedActivity();
        assertEquals(BuyedDialog.class.getName(), buyed.getComponent().getClassName());
        BuyedDialog dialog = Robolectric.buildActivity(BuyedDialog.class, buyed).setup().get();
        // Advancing the clock by one second lets BuyedDialog close itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dialog.isFinishing());

        // 500 minus the gift's 200 leaves 300 once the screen reloads.
        Device.waitFor(() -> text(R.id.textPoints).equals("300 puntos"));
        // With the last unit gone, the redeem button is hidden.
        assertEquals(View.GONE, row(0).findViewById(R.id.btnCanjear).getVisibility());
    }

    @Test
    public void aGiftOutOfStockOrDearerThanThePointsIsRefused() {
        // Gift 1 is out of stock, so its button is hidden before any tap.
        assertEquals(View.GONE, row(1).findViewById(R.id.btnCanjear).getVisibility());

        // Gift 2 costs more than the 500 points, so the redeem is refused and the points stay at
        // 500.
        redeem(2);
        Device.waitFor(() -> "No tiene puntos suficientes".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("500 puntos", text(R.id.textPoints));
    }

    /**
     * The row's button opens a confirmation dialog, and redeeming happens only after its positive
     * button is pressed.
     */
    private void redeem(int position) {
        row(position).findViewById(R.id.btnCanjear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Idles first so pending list updates are laid out, then subtracts the first visible position
     * to turn an adapter position into a child index: if row 1 were the first visible one,
     * position 3 would be child 2.
     */
    private View row(int position) {
        ListView list = screen.findViewById(R.id.fidelizacionList);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text(int id) {
        return Device.text(screen, id);
    }
}
