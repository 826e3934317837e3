/*
 * Exercises the forgotten-password dialog on the login screen. askFor taps the link, types an
 * address into the dialog and presses OK. Tests then wait for the result toast and check whether
 * the dialog is still showing and which mails the stub server recorded.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.Map;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class ForgetDialogTest {

    /**
     * Login screen, opened from the main menu and rebuilt before each test.
     */
    private LoginActivity login;

    @Before
    public void setUp() {
        Device.boot();
        login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("Vengo", "Main")).setup().visible().get();
    }

    /** "Forgotten password" on the login screen: a valid e-mail posts changepassword. */
    @Test
    public void validEmailAsksTheServerForTheReminder() {
        Dialog dialog = askFor("ana@example.com");
        Device.waitFor(() -> login.getString(R.string.success_retrieving).equals(ShadowToast.getTextOfLatestToast()));
        // On success the dialog closes.
        assertFalse(dialog.isShowing());
        Map<String, String> mail = StubServer.sentMails().get(0);
        assertEquals("ana@example.com", mail.get("destinatary"));
        // The mail content is passed as the assertion message, so a failure shows the whole text;
        // it must end with the account's password.
        assertTrue(mail.get("content"), mail.get("content").endsWith("es: secreto"));
    }

    /** An invalid e-mail is refused in the dialog; an unknown one gets the error toast. */
    @Test
    public void invalidEmailIsRefusedAndUnknownOneFails() {
        Dialog dialog = askFor("ana@");
        // A malformed address is refused inside the dialog before any request, so the toast can be
        // read at once and the dialog stays open.
        assertEquals(login.getString(R.string.intro_set_correct_email), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.editEmail)).setText("nadie@example.com");
        // A well-formed but unknown address reaches the server, which fails it, so no mail is
        // recorded.
        dialog.findViewById(R.id.btnOK).performClick();
        Device.waitFor(() -> login.getString(R.string.error_retrieving).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StubServer.sentMails().isEmpty());
    }

    /**
     * Returns the dialog so the caller can check whether it closed.
     */
    private Dialog askFor(String email) {
        login.findViewById(R.id.textOlvidada).performClick();
        // The dialog just opened by the link is the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editEmail)).setText(email);
        dialog.findViewById(R.id.btnOK).performClick();
        return dialog;
    }
}
