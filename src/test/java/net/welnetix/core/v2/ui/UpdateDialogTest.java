/*
 * Sends an app-update push twice and checks the main menu's categories after each. Each push is a
 * broadcast that starts UpdateDialog; the test builds the dialog from that started intent and
 * waits for it to finish. It then builds MainActivity from the intent the dialog started and reads
 * the category list. The first push must add both named categories, and the second must leave the
 * list exactly as the first one did.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A push with data.appUpdate opens UpdateDialog, which applies the advertiser's new configuration. */
@RunWith(AppTestRunner.class)
public class UpdateDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, ahead of any activity being built.
        Device.boot();
    }

    @Test
    public void updatePushAppliesTheNewConfigurationAndAnUpToDateAppKeepsIt() {
        // The main screen is open and visible when the first push arrives.
        Robolectric.buildActivity(MainActivity.class).setup().visible();

        List<String> menu = menuAfterUpdatePush();
        // Passing the whole list as the failure message shows every category when a name is
        // missing.
        assertTrue(menu.toString(), menu.contains("Novedades v2"));
        assertTrue(menu.toString(), menu.contains("Noticias"));

        // the app now has the server's version: "update":"no" leaves the configuration as it is
        assertEquals(menu, menuAfterUpdatePush());
    }

    private List<String> menuAfterUpdatePush() {
        // This action equals XtifyBroadcastReceiver.ACTION_MESSAGE, so the receiver hands the
        // extras, here data.appUpdate=1, to onMessage.
        Intent push = new Intent("com.xtify.sdk.api.MESSAGE");
        push.putExtra("data.appUpdate", "1");
        app.sendBroadcast(push);
        Device.waitFor(() -> true);
        // getNextStartedActivity takes the intent the push started, so the dialog is built with
        // the push's own extras.
        UpdateDialog dialog = Robolectric.buildActivity(UpdateDialog.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The dialog's started intent is read on the next line, so the dialog must have finished
        // before it is read.
        Device.waitFor(dialog::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(dialog).getNextStartedActivity()).setup().visible().get();
        return Device.texts(main.findViewById(R.id.listaCategoriasLayout));
    }
}
