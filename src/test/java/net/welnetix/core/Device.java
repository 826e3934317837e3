package net.welnetix.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import net.welnetix.core.v1.commons.streaming.MediaPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * What the device does around the app in the tests and the start command: the stand-in server
 * runs, and binding to the player service reaches a real instance of it.
 */
public final class Device {

    private Device() {
    }

    public static void boot() {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class),
                Robolectric.setupService(MediaPlayerService.class).onBind(null));
    }
}
