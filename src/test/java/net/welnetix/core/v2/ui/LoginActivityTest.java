/*
 * Covers logging in from the main menu and from registration. setUp boots the device and builds
 * MainActivity. openLogin waits for the menu's own key, removes it, opens the login screen from
 * the menu button and waits for that screen's key. Tests fill the fields with enter, press login,
 * and check toasts, stored preferences, the intent back to the menu and the devices the server
 * recorded.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v1.commons.ui.RegisterSinglePush;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

    /**
     * Default shared preferences, where the app keeps the login flags, user data, device id and
     * API key.
     */
    private SharedPreferences prefs;
    /**
     * Menu screen from which both the login and the registration screens are opened.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        Device.boot();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /** Login entry of the menu: getapikey, dologin, regdevice with the profile, the user's key, back to the menu. */
    @Test
    public void loginStoresTheUsersKeyAndRegistersTheDevice() {
        LoginActivity login = openLogin();
        // The key fetched by the login screen before any login, kept to compare with the key
        // stored after login.
        String advertiserKey = prefs.getString("X-API-KEY", "");
        assertFalse(advertiserKey.isEmpty());

        enter(login, "ana@example.com", "secreto");
        login.findViewById(R.id.btnLogin).performClick();
        // The login requests run in the background; the screen finishes once the whole chain is
        // done.
        Device.waitFor(login::isFinishing);

        assertEquals("Bienvenido Ana", ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The intent back to the menu asks it to force a sync.
        assertTrue(back.getBooleanExtra("com.welnetix.puublix2.extra.force_sync", false));
        assertTrue(prefs.getBoolean("is_user_logged", false));
        assertTrue(prefs.getBoolean("is_user_registered", false));
        assertEquals("ana@example.com", prefs.getString("emailRegistro", ""));
        assertEquals("Ana", prefs.getString("usuarioRegistro", ""));
        assertEquals("1001", prefs.getString("id_device", ""));
        // After login the stored key is replaced by the user's own key.
        assertNotEquals(advertiserKey, prefs.getString("X-API-KEY", ""));

        Map<String, String> device = StubServer.devices().get(0);
        assertEquals("ana@example.com", device.get("email"));
        // The profile sent with the device registration carries the birth date as yyyy/MM/dd.
        assertEquals("1985/04/12", device.get("birthDate"));
        assertEquals(List.of(), StubServer.cleartextRequests()); // credentials, keys and device ids go over https
    }

    /** Wrong credentials give the server's message; empty fields are refused before any request. */
    @Test
    public void wrongCredentialsAndEmptyFieldsAreRefused() {
        LoginActivity login = openLogin();
        // With empty fields the toast appears at once and the password hint turns red, before any
        // request.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Rellene todos los parámetros", ShadowToast.getTextOfLatestToast());
        assertEquals(login.getResources().getColor(R.color.redHint),
                ((EditText) login.findViewById(R.id.editTextPassword)).getCurrentHintTextColor());

        enter(login, "ana@example.com", "mala");
        login.findViewById(R.id.btnLogin).performClick();
        // On wrong credentials the toast shows the server's message, the screen stays open, the
        // user is not marked logged in and no device is registered.
        Device.waitFor(() -> "Usuario o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(prefs.getBoolean("is_user_logged", false));
        assertTrue(StubServer.devices().isEmpty());
    }

    /** Opened from registration, cancelling goes back to registration. */
    @Test
    public void loginFromRegistrationReturnsThereOnCancel() {
        main.findViewById(R.id.registerButton).performClick();
        RegisterSinglePush reg = Robolectric.buildActivity(RegisterSinglePush.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The registration screen's login button finishes it and starts the login screen.
        reg.findViewById(R.id.btnLogin).performClick();
        assertTrue(reg.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(reg).getNextStartedActivity()).setup().get();
        // Cancelling starts the registration screen again.
        login.findViewById(R.id.btnCancel).performClick();
        assertEquals(RegisterSinglePush.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    private LoginActivity openLogin() {
        // the menu's own key request ends first, so the key waited for below is the login screen's
        Device.waitFor(() -> !prefs.getString("X-API-KEY", "").isEmpty());
        // Removing the key makes the next wait succeed only once the login screen has fetched its
        // own key.
        prefs.edit().remove("X-API-KEY").commit();
        main.findViewById(R.id.loginButton).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        Device.waitFor(() -> !prefs.getString("X-API-KEY", "").isEmpty());
        return login;
    }

    /**
     * Fills in the e-mail and password without pressing login, so the caller decides when to
     * submit.
     */
    static void enter(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.editTextNombreUsuario)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
    }
}
