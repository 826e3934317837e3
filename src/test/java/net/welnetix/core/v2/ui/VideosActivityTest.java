/*
 * Covers the video screens in three tests. Tapping "Vídeos" starts VideosActivity, which loads
 * three rows from StubServer, and a tap on a row sends ACTION_VIEW to that video's watch URL. With
 * the server stopped, the same activity shows the info_not_available toast instead. YoutubeDialog
 * cues the video named by its idVideo extra.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.youtube.player.YouTubePlayerView;

import java.time.Duration;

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

@RunWith(AppTestRunner.class)
public class VideosActivityTest {

    @Before
    public void setUp() {
        Device.boot();
    }

    @Test
    public void videosListsTheUploadsAndATapOpensTheWatchPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The tap must start VideosActivity, which is checked by its class name before it is built
        // from the same intent.
        Device.tap(main.findViewById(R.id.listaCategoriasLayout), "Vídeos");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideosActivity.class.getName(), intent.getComponent().getClassName());
        VideosActivity videos = Robolectric.buildActivity(VideosActivity.class, intent).setup().visible().get();

        final ListView list = (ListView) videos.findViewById(R.id.videosList);
        Device.waitFor(() -> list.getAdapter() != null); // channels, then playlistItems, with the key
        // Lets main-thread tasks that are due within 100 ms run, so the list has laid out its rows
        // before they are counted and read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, list.getAdapter().getCount());
        // getChildAt(1) is the second row on screen, which is the one checked and then tapped.
        View row = list.getChildAt(1);
        assertEquals("Receta: café con canela", Device.text(row, R.id.text));

        row.performClick();
        Intent watch = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("http://www.youtube.com/watch?v=aCmEvIdEo02", watch.getDataString());
    }

    @Test
    public void unreachableApiShowsInfoNotAvailable() {
        // With the server down, the requests fail, and the activity must answer with the toast
        // rather than a list.
        StubServer.stop();
        try {
            Robolectric.buildActivity(VideosActivity.class, new Intent()
                    .putExtra("com.welnetix.puublix2.extra.youtube_activity_user", "acmeholamundo")).setup();
            Device.waitFor(() -> ShadowToast.getLatestToast() != null);
        } finally {
            StubServer.start();
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.info_not_available),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void youtubeDialogCuesTheLinkedVideo() {
        // as a detail screen starts it for a "youtube.com/watch?v=" link
        Intent intent = new Intent().putExtra("idVideo", "aCmEvIdEo03");
        YoutubeDialog dialog = Robolectric.buildActivity(YoutubeDialog.class, intent).setup().get();
        // getCuedVideoId holds the last id passed to cueVideo, so this shows that the extra
        // reached the player once it was initialized.
        assertEquals("aCmEvIdEo03", ((YouTubePlayerView) dialog.findViewById(R.id.youtube_view)).getCuedVideoId());
    }
}
