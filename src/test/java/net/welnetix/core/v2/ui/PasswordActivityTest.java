/*
 * Tests the PIN gate of the "Zona privada" category on two paths. One is a dialog shown over the
 * main screen when the menu entry is tapped; the other is PasswordActivity started with a
 * category_id of 3, as from the status bar. On both paths 1234 opens the notifications list
 * filtered to the category, and three wrong PINs end the attempt, with the tries left counted down
 * in toasts. enter() types the PIN, clicks OK and idles the main looper, so toasts and started
 * intents are in place before each assertion.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v1.commons.model.NotificationFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PasswordActivityTest {

    /**
     * Prefix of the extra names shared with the screens under test.
     */
    private static final String X = "com.welnetix.puublix2.extra.";

    @Before
    public void setUp() {
        Device.boot();
    }

    @Test
    public void theMenuDialogOpensTheProtectedListWithTheRightPin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Dialog dialog = openProtected(main);
        assertEquals("Zona privada", ((TextView) dialog.findViewById(R.id.category_name)).getText().toString());

        enter(dialog.findViewById(R.id.txtPassword), dialog.findViewById(R.id.btnOK), "1234");
        // The right PIN closes the dialog, and the main screen starts the protected list.
        assertFalse(dialog.isShowing());
        assertProtectedList(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theMenuDialogClosesAfterThreeWrongPins() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Dialog dialog = openProtected(main);
        View pin = dialog.findViewById(R.id.txtPassword), ok = dialog.findViewById(R.id.btnOK);

        // An empty PIN only prompts and uses no try: after it, "4321" still leaves two.
        enter(pin, ok, "");
        assertEquals("Introduzca el código PIN", ShadowToast.getTextOfLatestToast());
        enter(pin, ok, "4321");
        assertEquals("Intentos disponibles: 2", ShadowToast.getTextOfLatestToast());
        enter(pin, ok, "1243");
        assertEquals("Intentos disponibles: 1", ShadowToast.getTextOfLatestToast());
        // After two wrong PINs the dialog stays open; the third closes it and starts nothing.
        assertTrue(dialog.isShowing());
        enter(pin, ok, "0000");
        assertEquals("Código PIN incorrecto", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theScreenFromTheStatusBarOpensTheProtectedListWithTheRightPin() {
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class,
                new Intent().putExtra(X + "category_id", 3)).setup().visible().get();
        assertEquals("Zona privada", ((TextView) screen.findViewById(R.id.category_name)).getText().toString());

        enter(screen.findViewById(R.id.txtPassword), screen.findViewById(R.id.btnOK), "1234");
        assertProtectedList(shadowOf(screen).getNextStartedActivity());
        // The screen finishes once it has started the list.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theScreenFromTheStatusBarGoesHomeAfterThreeWrongPins() {
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class,
                new Intent().putExtra(X + "category_id", 3)).setup().visible().get();
        View pin = screen.findViewById(R.id.txtPassword), ok = screen.findViewById(R.id.btnOK);

        enter(pin, ok, "1111");
        enter(pin, ok, "2222");
        assertEquals("Intentos disponibles: 1", ShadowToast.getTextOfLatestToast());
        // Two wrong PINs start nothing yet.
        assertNull(shadowOf(screen).getNextStartedActivity());
        enter(pin, ok, "3333");
        assertEquals("Código PIN incorrecto", ShadowToast.getTextOfLatestToast());
        // The third wrong PIN disables OK, and 1.5 seconds later the screen returns to
        // MainActivity and finishes.
        assertFalse(ok.isEnabled());

        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Only the CLEAR_TOP bit is tested, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(screen.isFinishing());
    }

    private static Dialog openProtected(MainActivity main) {
        Device.tap(main.findViewById(R.id.listaCategoriasLayout), "Zona privada");
        // The tap starts no activity; it shows the PIN dialog instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void enter(View pin, View ok, String text) {
        ((EditText) pin).setText(text);
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertProtectedList(Intent intent) {
        assertEquals(NotificationsListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Zona privada", intent.getStringExtra("Categoria"));
        NotificationFilter filter = (NotificationFilter) intent.getSerializableExtra(X + "notification_filter");
        assertEquals("id_category = ?", filter.getSelection());
        // Both paths filter on id_category with the argument "102", although the status-bar path
        // is started with a category_id of 3.
        assertEquals(Arrays.asList("102"), Arrays.asList(filter.getSelectionArgs()));
    }
}
