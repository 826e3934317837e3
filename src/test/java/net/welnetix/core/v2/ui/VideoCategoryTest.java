/*
 * Taps the "Presentación" category when no installed app can handle the video intent. The test
 * expects that no activity is started and that an error_player toast is shown instead.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The video category of the main menu ("Presentación") when no app can play its URL. */
@RunWith(AppTestRunner.class)
public class VideoCategoryTest {

    private MainActivity main;

    @Before
    public void setUp() {
        Device.boot();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    @Test
    public void videoWithoutAPlayerShowsErrorPlayer() {
        // With activity checking on, startActivity throws ActivityNotFoundException for any intent
        // that no registered activity resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app can play it
        Device.tap(main.findViewById(R.id.listaCategoriasLayout), "Presentación");
        // A null here shows that the failed start was not recorded as a started activity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.error_player), ShadowToast.getTextOfLatestToast());
    }
}
