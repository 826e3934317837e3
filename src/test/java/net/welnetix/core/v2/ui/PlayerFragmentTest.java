/*
 * Tests audio playback from the main menu. The main screen starts and binds MediaPlayerService
 * when it launches, or only binds if the service is already running, and tapping "Radio Acme"
 * toggles the player of that entry. Each test tells ShadowMediaPlayer what the stream URL yields
 * (an hour of media or an IOException) before the screen starts. A test reaches the service's
 * player through a second binding made from the application, and counts requests in Robolectric's
 * list of started services, where a bind also appears.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.Collections;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v1.commons.streaming.MediaPlayerService;
import net.welnetix.core.v1.commons.streaming.StatefulMediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio category of the main menu ("Radio Acme") toggles the PlayerFragment of its entry. */
@RunWith(AppTestRunner.class)
public class PlayerFragmentTest {

    /**
     * The only data source registered with the media player shadow.
     */
    private static final String STREAM = "http://www.vendor.example/radio/stream.mp3";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.boot();
    }

    @Test
    public void radioPlaysTheStationAndStopsOnTheNextToggle() {
        // MediaInfo(3600000, 0) gives an hour-long stream that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        MainActivity main = start();
        // A fresh launch makes two requests, one start and one bind.
        assertEquals(2, serviceRequests()); // started and bound
        MediaPlayerService service = service();
        // The same player instance serves every toggle below.
        final StatefulMediaPlayer player = service.getMediaPlayer();

        radio(main);
        Device.waitFor(player::isPlaying);
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(player).getDataSource());
        assertEquals("Radio Acme", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        assertTrue(button(main).isChecked());

        // The second tap stops playback and the foreground state, and unchecks the toggle.
        radio(main);
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(button(main).isChecked());

        radio(main); // prepared again from the stopped state
        Device.waitFor(player::isPlaying);
    }

    @Test
    public void streamErrorStopsTheServiceWithAToast() {
        // Setting this data source throws the given IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        MainActivity main = start();

        radio(main);
        assertEquals(main.getString(R.string.ha_ocurrido_un_error_intentando_conectar_con_el_servicio),
                ShadowToast.getTextOfLatestToast());
        // The error stops the service and drops one service connection.
        assertEquals(MediaPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void runningServiceIsOnlyBound() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MediaPlayerService.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The running service must be registered before setup, so the check at launch already sees
        // it.
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        // With the service running, the launch makes a single request, a bind.
        assertEquals(1, serviceRequests()); // only bound
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void theFragmentShowsInAContainerItIsAddedTo() {
        MainActivity main = start();
        // A container with a fresh id, added to the content view, shows that the fragment inflates
        // anywhere it is added.
        FrameLayout box = new FrameLayout(main);
        box.setId(View.generateViewId());
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(box);
        main.getSupportFragmentManager().beginTransaction().add(box.getId(), new PlayerFragment()).commit();
        // Runs the commit now, so the container holds the fragment's view before the asserts.
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, box.getChildCount());
        assertTrue(box.getChildAt(0).findViewById(R.id.playerControl) instanceof ToggleButton);
    }

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle(); // the binding connects
        return main;
    }

    /** Start and bind requests for MediaPlayerService (Robolectric lists a bind among the started services). */
    private int serviceRequests() {
        // Counts the intents whose component is MediaPlayerService, whether they came from start
        // or bind.
        int n = 0;
        for (Intent i : shadowOf(app).getAllStartedServices())
            if (i.getComponent().getClassName().equals(MediaPlayerService.class.getName())) n++;
        return n;
    }

    /** The service instance that binding reaches, as another client sees it. */
    private MediaPlayerService service() {
        // A one-element array lets the anonymous connection hand the service back.
        final MediaPlayerService[] bound = new MediaPlayerService[1];
        app.bindService(new Intent(app, MediaPlayerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((MediaPlayerService.MediaPlayerBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected; without it the method would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    private static ToggleButton button(MainActivity main) {
        return (ToggleButton) main.findViewById(R.id.playerControl);
    }

    /** Taps the audio category of the menu. */
    private static void radio(MainActivity main) {
        Device.tap(main.findViewById(R.id.listaCategoriasLayout), "Radio Acme");
    }
}
