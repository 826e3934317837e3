/*
 * Fills in and submits the registration form, then checks what the app sends, stores and shows.
 * The fill helper sets six text fields in a fixed order. Each test then clicks send and waits for
 * a finishing screen or a toast, since the posts run in the background. StubServer answers the
 * posts and records the devices registered. Two tests stop it in mid-flow to make a network call
 * fail, and restart it in finally so that later tests find it running.
 */
package net.welnetix.core.v1.commons.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v2.ui.MainActivity;
import net.welnetix.core.v2.ui.SharedDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class RegisterSinglePushTest {

    /**
     * Default preferences, read after each flow to see what the app stored.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Device.boot();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Register entry of the menu: the form with a birth date, both regdevice posts, the stored
     * user, back to the menu, which then offers the unsubscribe mail.
     */
    @Test
    public void registrationStoresTheUserAndTheMenuThenOffersUnsubscribe() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.registerButton).performClick();
        // The form is built from the intent that the menu tap recorded.
        RegisterSinglePush reg = Robolectric.buildActivity(RegisterSinglePush.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();

        reg.findViewById(R.id.btnBirth).performClick();
        // The birth button starts a date dialog for a result. The test builds that dialog itself
        // and hands its result back by hand.
        Intent birthIntent = shadowOf(reg).getNextStartedActivity();
        SetBirthSettingsDialog birth = Robolectric.buildActivity(SetBirthSettingsDialog.class, birthIntent).setup().get();
        ((DatePicker) birth.findViewById(R.id.dayAlarm)).updateDate(1990, 4, 20);
        birth.findViewById(R.id.btnSave).performClick();
        // receiveResult delivers the dialog's result code and intent to the form, which writes the
        // date label.
        shadowOf(reg).receiveResult(birthIntent, shadowOf(birth).getResultCode(), shadowOf(birth).getResultIntent());
        // DatePicker months count from 0, so month 4 shows as 05.
        assertEquals("1990/05/20", ((TextView) reg.findViewById(R.id.textoCumple)).getText().toString());

        // The values go in this order: name, surname, phone, e-mail, postcode, password.
        fill(reg, "Luis", "Pérez", "611222333", "luis@example.com", "28001", "clave1");
        reg.findViewById(R.id.btnEnviar).performClick();
        // The posts run in the background, and the form finishes only after both have succeeded.
        Device.waitFor(() -> reg.isFinishing());

        assertEquals(reg.getString(R.string.gracias), ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(reg).getNextStartedActivity(); // the latest first
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The points dialog was started before the menu, so it is read second, and its Points
        // extra carries 50.
        Intent points = shadowOf(reg).getNextStartedActivity();
        assertEquals(SharedDialog.class.getName(), points.getComponent().getClassName());
        assertEquals("50", points.getStringExtra("Points"));

        assertTrue(prefs.getBoolean("is_user_registered", false));
        assertEquals("luis@example.com", prefs.getString("emailRegistro", ""));
        assertEquals("clave1", prefs.getString("password", ""));
        // The device id comes from the server's answer; the form has no such field.
        assertEquals("1002", prefs.getString("id_device", ""));
        // The first device the server recorded holds the form's e-mail, the picked date and the
        // udid the app stored.
        Map<String, String> device = StubServer.devices().get(0);
        assertEquals("luis@example.com", device.get("email"));
        assertEquals("1990/05/20", device.get("birthDate"));
        assertEquals(prefs.getString("udid", ""), device.get("udid"));

        // The menu is rebuilt from the intent that led back, so it reads the stored registration.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().visible().get();
        TextView label = again.findViewById(R.id.registerText);
        // The label changes only after the menu has checked the registration, hence the wait.
        Device.waitFor(() -> label.getText().toString().equals(again.getString(R.string.menu_unregister)));
        again.findViewById(R.id.registerButton).performClick();
        // Unsubscribing opens a chooser over a prepared mail, and the mail is its EXTRA_INTENT.
        Intent mail = ((Intent) shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals("privacy@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Solicitud de baja del usuario luis@example.com de la aplicación Acme Hola Mundo",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(List.of(), StubServer.cleartextRequests()); // credentials, keys and device ids go over https
    }

    /** Every field is required and the e-mail must match the pattern: nothing is sent otherwise. */
    @Test
    public void emptyFieldsAndAMalformedEmailAreRefused() {
        // Built without an intent, so every field starts empty.
        RegisterSinglePush reg = Robolectric.buildActivity(RegisterSinglePush.class).setup().get();
        // With every field empty, each field turns its hint red and a single toast asks for the
        // parameters.
        reg.findViewById(R.id.btnEnviar).performClick();
        int red = reg.getResources().getColor(R.color.redHint);
        for (int id : new int[] {R.id.editTextNombre, R.id.editTextApellidos, R.id.editTextPhone,
                R.id.editTextEmail, R.id.editTextCP, R.id.editTextPassword}) {
            assertEquals(red, ((EditText) reg.findViewById(id)).getCurrentHintTextColor());
        }
        assertEquals(reg.getString(R.string.parametros), ShadowToast.getTextOfLatestToast());

        // Only the e-mail differs from the valid values used above, so the refusal comes from the
        // e-mail pattern alone.
        fill(reg, "Luis", "Pérez", "611222333", "luis@example", "28001", "clave1");
        reg.findViewById(R.id.btnEnviar).performClick();
        assertTrue(ShadowToast.showedToast(reg.getString(R.string.intro_set_correct_email)));
        assertFalse(reg.isFinishing());
        // No device was posted.
        assertTrue(StubServer.devices().isEmpty());
    }

    /** An e-mail the loyalty server already knows gets its answer, and the user is not stored. */
    @Test
    public void anExistingUserIsToldSo() {
        RegisterSinglePush reg = Robolectric.buildActivity(RegisterSinglePush.class).setup().get();
        fill(reg, "Ana", "García", "600123456", "ana@example.com", "28013", "otra");
        reg.findViewById(R.id.btnEnviar).performClick();
        Device.waitFor(() -> ShadowToast.showedToast(reg.getString(R.string.user_exist)));
        assertFalse(reg.isFinishing());
        // A refused user leaves the registration flag false.
        assertFalse(prefs.getBoolean("is_user_registered", false));
    }

    /** A failed network after a refusal gives the error message, not the refusal again. */
    @Test
    public void aNetworkFailureAfterARefusalIsToldAsAnError() {
        RegisterSinglePush reg = Robolectric.buildActivity(RegisterSinglePush.class).setup().get();
        fill(reg, "Ana", "García", "600123456", "ana@example.com", "28013", "otra");
        reg.findViewById(R.id.btnEnviar).performClick();
        Device.waitFor(() -> ShadowToast.showedToast(reg.getString(R.string.user_exist)));
        // The reset lets the wait below see only the toast from the second attempt.
        ShadowToast.reset();
        // With the server stopped, the second send fails at the network.
        StubServer.stop();
        try {
            // A new e-mail, so any refusal could not come from the server.
            fill(reg, "Eva", "López", "600999888", "eva@example.com", "28013", "clave2");
            reg.findViewById(R.id.btnEnviar).performClick();
            Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            // Restarted even when the wait fails, so that other tests find the server running.
            StubServer.start();
        }
        // The refusal from the first attempt is not shown again; the generic error message is.
        assertEquals(reg.getString(R.string.error_interno), ShadowToast.getTextOfLatestToast());
        assertFalse(reg.isFinishing());
    }

    /** The device post failing after the loyalty one succeeded gives the error message and marks no one registered. */
    @Test
    public void aFailedDevicePostAfterTheLoyaltyOneIsToldAsAnError() throws InterruptedException {
        RegisterSinglePush reg = Robolectric.buildActivity(RegisterSinglePush.class).setup().get();
        fill(reg, "Eva", "López", "600999888", "eva@example.com", "28013", "clave2");
        reg.findViewById(R.id.btnEnviar).performClick();
        // the loyalty post is answered; the network goes before its result is read
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls every 20 ms for up to 15 seconds, until the server has recorded a device and no
        // pool thread is busy.
        for (long end = System.currentTimeMillis() + 15000; (StubServer.devices().isEmpty() || pool.getActiveCount() > 0)
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // With the server stopped now, the post that follows the loyalty one fails.
        StubServer.stop();
        try {
            Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            StubServer.start();
        }
        assertEquals(reg.getString(R.string.error_interno), ShadowToast.getTextOfLatestToast());
        assertFalse(reg.isFinishing());
        assertEquals("clave2", prefs.getString("password", "")); // stored from the loyalty answer
        // The loyalty answer alone does not mark the user as registered.
        assertFalse(prefs.getBoolean("is_user_registered", false));
    }

    /**
     * values must hold at least six strings in the order of ids; fewer would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static void fill(Activity a, String... values) {
        int[] ids = {R.id.editTextNombre, R.id.editTextApellidos, R.id.editTextPhone, R.id.editTextEmail,
                R.id.editTextCP, R.id.editTextPassword};
        for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(values[i]);
    }
}
