/*
 * Drives the contact screen the way a user reaches it: the test builds the main activity, taps the
 * contact button and builds InfoActivity from the intent that the tap recorded. It checks the
 * advertiser data shown, then taps each action in turn and inspects the intent it starts. Where
 * another screen follows, such as the phone dialog, that screen is built from its intent and
 * tapped in turn. Robolectric records started activities instead of running them, so every check
 * reads the most recently recorded intent.
 */
package net.welnetix.core.v1.commons.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v2.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class InfoActivityTest {

    @Before
    public void setUp() {
        Device.boot();
    }

    /** Contact entry of the menu: the advertiser's data, and each action starts its intent. */
    @Test
    public void contactScreenShowsTheAdvertiserAndStartsEachAction() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.contactButton).performClick();
        // The tap is only recorded, so InfoActivity is built from that intent and receives the
        // extras the menu put on it.
        Intent started = shadowOf(main).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().visible().get();

        assertEquals("Contacto", Device.text(info, R.id.titleScreen));
        assertEquals("Acme Hola Mundo", Device.text(info, R.id.txtAppName));
        assertEquals("+34910000045", Device.text(info, R.id.txtAdvertiserPhoneNumber1));
        assertEquals("info@acme-holamundo.example", Device.text(info, R.id.txtAdvertiserEmail));
        assertEquals("Puerta del Sol 1, 28013 Madrid", Device.text(info, R.id.txtAdvertiserLocation1));
        assertEquals("http://www.vendor.example/", Device.text(info, R.id.txtAdvertiserHomePage));
        assertEquals("¿Te gusta Acme Hola Mundo?", Device.text(info, R.id.q_like_app));

        info.findViewById(R.id.contact_mail).performClick();
        // The mail action is wrapped in a chooser, so the real send intent is the chooser's
        // EXTRA_INTENT.
        Intent mail = next(info).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@acme-holamundo.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Contacto: Acme Hola Mundo", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        info.findViewById(R.id.btnShareByMail).performClick();
        String body = ((Intent) next(info).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The body is passed as the assertion message, so a failure prints the whole text.
        assertTrue(body, body.contains("play.google.com/store/apps/details?id=net.welnetix.AppAcmeholamundwaer8y6h"));

        info.findViewById(R.id.contact_telephone).performClick();
        Intent phone = next(info);
        // The phone action opens PhoneOptionsDialog instead of dialing, and dialing starts from
        // the number shown in that dialog.
        assertEquals(PhoneOptionsDialog.class.getName(), phone.getComponent().getClassName());
        PhoneOptionsDialog dialog = Robolectric.buildActivity(PhoneOptionsDialog.class, phone).setup().get();
        dialog.findViewById(R.id.txtPhone1).performClick();
        Intent dial = next(dialog);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+34910000045", dial.getDataString());

        info.findViewById(R.id.btnRateIt).performClick();
        // Rating opens the store page by its web address.
        assertEquals("http://play.google.com/store/apps/details?id=net.welnetix.AppAcmeholamundwaer8y6h", next(info).getDataString());

        info.findViewById(R.id.linkHomePage).performClick();
        Intent home = next(info);
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals("http://www.vendor.example/", home.getDataString());

        info.findViewById(R.id.btnFacebook).performClick();
        // Publishing only shows a toast here, so no started intent is checked.
        assertEquals("Publicado en Facebook", ShadowToast.getTextOfLatestToast());

        info.findViewById(R.id.txtAdvertiserLocation1).performClick();
        // The navigation URI carries the location's coordinates, and starting it also finishes the
        // screen.
        assertEquals("google.navigation:q=40.4168, -3.7038", next(info).getDataString());
        assertTrue(info.isFinishing());
    }

    private static Intent next(Activity activity) {
        // Returns and removes the latest recorded start, or null when none is left, so each
        // click's intent is consumed before the next click.
        return shadowOf(activity).getNextStartedActivity();
    }
}
