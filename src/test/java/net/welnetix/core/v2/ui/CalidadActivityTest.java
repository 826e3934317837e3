/*
 * Tests the quality questionnaire screen against a stub server that records every mail it is asked
 * to send. Star ratings and a suggestion must become a single mail body. A second send within 24
 * hours is refused until the stored time of the last send is moved back. A refused key, a stopped
 * server or no network each leave the button usable and send nothing. Each test boots and logs in
 * first and opens the screen from the Calidad menu entry.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The quality questionnaire, sent by mail to the advertiser (questions from the shipped config.json). */
@RunWith(AppTestRunner.class)
public class CalidadActivityTest {

    /**
     * Default preferences, which hold the X-API-KEY and date_last_sent entries these tests change.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Device.boot();
        Device.logIn();
    }

    @Test
    public void theStarsAndTheSuggestionAreMailedToTheAdvertiser() {
        CalidadActivity screen = open();
        ViewGroup questions = screen.findViewById(R.id.layoutCuestiones);
        assertEquals(3, questions.getChildCount());
        // Touching at 90% and 50% of the bar's width gives 5 and 3 stars in the mail below.
        Device.touch(questions.getChildAt(0).findViewById(R.id.ratingBar), 0.9f);
        Device.touch(questions.getChildAt(1).findViewById(R.id.ratingBar), 0.5f);
        ((EditText) screen.findViewById(R.id.editTextMessage)).setText("Más cajas abiertas");
        screen.findViewById(R.id.btnEnviar).performClick();

        // The screen finishes only after a successful send.
        Device.waitFor(screen::isFinishing);
        assertEquals("Valoración enviada. ¡Gracias!", ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> mails = StubServer.sentMails();
        assertEquals(1, mails.size());
        assertEquals("info@acme-holamundo.example", mails.get(0).get("destinatary"));
        assertEquals("Valoración anónima", mails.get(0).get("subject"));
        // Each answer ends with ", \n" and a blank line comes before the suggestion; the third
        // question, left untouched, is sent as 1 star.
        assertEquals("¿Qué le pareció la atención?: 5 estrellas, \n¿Qué le parecen los precios?: 3 estrellas, \n"
                + "¿Nos recomendaría?: 1 estrellas, \n\nSugerencias: Más cajas abiertas", mails.get(0).get("content"));
    }

    @Test
    public void aSecondSendWithinADayIsRefused() {
        CalidadActivity first = open();
        first.findViewById(R.id.btnEnviar).performClick();
        Device.waitFor(first::isFinishing);

        // An immediate second send is refused with a toast, and the count of sent mails stays at
        // 1.
        open().findViewById(R.id.btnEnviar).performClick();
        assertEquals("Ya envió una valoración: espere 24 horas para enviar otra", ShadowToast.getTextOfLatestToast());
        assertEquals(1, StubServer.sentMails().size());

        // a day later (the last send moved back 25 hours) it goes out again
        prefs.edit().putLong("date_last_sent", prefs.getLong("date_last_sent", 0) - Duration.ofHours(25).toMillis()).commit();
        CalidadActivity later = open();
        later.findViewById(R.id.btnEnviar).performClick();
        Device.waitFor(later::isFinishing);
        assertEquals(2, StubServer.sentMails().size());
    }

    @Test
    public void aFailedSendSaysSoAndCanBeTriedAgain() {
        // Replaces the stored key with one the stub server refuses, so the first send fails.
        prefs.edit().putString("X-API-KEY", "clave-antigua").commit();
        View send = open().findViewById(R.id.btnEnviar);
        send.performClick(); // refused by the server
        // The button is enabled again only once the attempt has ended, which makes it the signal
        // to wait for.
        Device.waitFor(send::isEnabled);
        assertEquals("Error al enviar la valoración", ShadowToast.getTextOfLatestToast());

        // The server is restarted in finally so the later steps and tests get a running server
        // even if an assertion fails.
        StubServer.stop();
        try {
            send.performClick(); // no answer at all
            Device.waitFor(send::isEnabled);
            assertEquals("Error al enviar la valoración", ShadowToast.getTextOfLatestToast());
        } finally {
            StubServer.start();
        }

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen refuses at once, with no wait: the toast is already
        // shown, the button is still enabled, and none of the three attempts produced a mail.
        shadowOf(cm).setActiveNetworkInfo(null);
        send.performClick();
        assertEquals("No dispone de una conexión activa a internet", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());
        assertEquals(0, StubServer.sentMails().size());
    }

    /**
     * Each call builds a new, visible screen from the Calidad menu intent.
     */
    private static CalidadActivity open() {
        return Robolectric.buildActivity(CalidadActivity.class, Device.fromMenu("Calidad")).setup().visible().get();
    }
}
