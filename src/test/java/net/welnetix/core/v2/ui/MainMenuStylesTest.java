/*
 * Checks the main menu in each of the four projectType styles, and the intents its categories
 * start. configure rewrites the bundled config.json with a style and an advertiser id and loads it
 * through Util.readNewJson before MainActivity is built. Tests then read texts through the Device
 * helpers, tap categories, and check the started intents, fonts, visibility and stored
 * preferences. The last two tests cover the start-up status check, once with the server answering
 * and once with it stopped.
 */
package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v1.commons.model.NotificationFilter;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class MainMenuStylesTest {

    /**
     * Application and preferences are shared by all tests and by configure.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        Device.boot();
    }

    @Test
    public void eachStyleShowsItsMenuAndOpensSubcategories() throws Exception {
        // One test loops over styles 1 to 4; configure runs before each build, so every
        // MainActivity is built with that style's layout.
        for (int type = 1; type <= 4; type++) {
            configure(type, "45");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            View screen = main.getWindow().getDecorView();
            ViewGroup list = (ViewGroup) main.findViewById(R.id.listaCategoriasLayout);

            List<String> labels = Device.texts(list);
            assertTrue(type + " " + labels, labels.containsAll(Arrays.asList("Noticias", "Agenda", "Más", "Blog",
                    "Radio Acme", "Encuestas")));
            // In style 4 the secondary entries are not inside the category list, so the whole
            // window is searched.
            List<String> entries = Device.texts(type == 4 ? screen : list);
            assertTrue(type + " " + entries, entries.containsAll(Arrays.asList("Últimas notificaciones",
                    "Geopromociones", "Contacto", "Registro", "Iniciar sesión")));
            // Social button id for each style, indexed by type; slot 0 is unused so that
            // social[type] works for types 1 to 4.
            int[] social = {0, R.id.btnFacebook, R.id.btnFb, R.id.btnFacebook, R.id.facebookButton};
            assertEquals(View.VISIBLE, main.findViewById(social[type]).getVisibility());

            TextView more = Device.find(list, "Más");
            // Style 3 uses the light font and the others the regular one; style 1 applies it to
            // the app description title instead of the category label.
            FontUtils.Font font = type == 3 ? FontUtils.Font.ROBOTO_LIGHT : FontUtils.Font.ROBOTO_REGULAR;
            TextView styled = type == 1 ? (TextView) main.findViewById(R.id.appDescriptionTitle) : more;
            assertSame(FontUtils.getTypeface(app, font), styled.getTypeface());
            // Only styles 1 and 4 check the icon font on the category's icon view.
            if (type == 1 || type == 4) {
                TextView icon = (TextView) ((View) more.getParent()).findViewById(R.id.categoriaFontIcon);
                assertSame(Util.getCategoriasFont(app), icon.getTypeface());
            }

            Device.tap(list, "Más");
            // Styles 1 to 3 expand the subcategories in place under childrenViewGroup, and a
            // second tap collapses them; the three getParent calls climb from the label up to that
            // group.
            if (type < 4) {
                View children = ((View) Device.find(list, "Quiénes somos").getParent().getParent().getParent());
                assertEquals(R.id.childrenViewGroup, children.getId());
                assertEquals(View.VISIBLE, children.getVisibility());
                Device.tap(list, "Más");
                assertEquals(View.GONE, children.getVisibility());
            } else {
                // Style 4 replaces the list with the subcategories plus "Volver"; the first back
                // press returns to the top level and the second finishes the screen.
                assertEquals(Arrays.asList("Quiénes somos", "Nuestra web", "Volver"), names(list));
                Device.tap(list, "Volver");
                assertTrue(names(list).contains("Agenda"));
                Device.tap(list, "Más");
                main.onBackPressed();
                assertTrue(names(list).contains("Agenda"));
                main.onBackPressed();
                assertTrue(main.isFinishing());
            }
        }
    }

    @Test
    public void eachCategoryOpensItsScreenWithTheExtrasItReads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ViewGroup list = (ViewGroup) main.findViewById(R.id.listaCategoriasLayout);
        // Some categories need the API key, so the test waits for it before tapping.
        Device.waitFor(() -> !prefs.getString("X-API-KEY", "").isEmpty());
        String x = "com.welnetix.puublix2.extra.";
        // Each row holds the label, the expected activity (null for "Más", which only expands) and
        // then extra name/value pairs.
        Object[][] screens = {
                {"Noticias", NotificationsListActivity.class, "Categoria", "Noticias", x + "category_id", 1},
                {"Agenda", CalendarioActivity.class, x + "category_id", 2},
                {"Blog", RSSActivity.class, x + "rss_activity_titulo", "Blog", x + "rss_activity_url",
                        "http://www.vendor.example/rss/feed.xml"},
                {"Vídeos", VideosActivity.class, x + "youtube_activity_user", "acmeholamundo"},
                {"Dónde estamos", MapsActivity.class, x + "map_activity_titulo", "Dónde estamos",
                        x + "map_activity_map_id", "1"},
                {"Calidad", CalidadActivity.class, x + "category_id", 12},
                {"Mis puntos", FidelizacionActivity.class, x + "category_id", 13},
                {"Encuestas", ListEncuestasActivity.class, x + "category_id", 14},
                {"Más", null},
                {"Quiénes somos", net.welnetix.core.v1.commons.ui.WebActivity.class, x + "web_activity_titulo",
                        "Quiénes somos", x + "web_activity_static_data",
                        "<h2>Acme Hola Mundo</h2><p>Desde 1998 en el centro de Madrid.</p>"},
                {"Nuestra web", net.welnetix.core.v1.commons.ui.WebActivity.class, x + "web_activity_url",
                        "http://www.vendor.example/empresa.html"}};
        for (Object[] screen : screens) {
            Device.tap(list, (String) screen[0]);
            // "Más" starts no activity; its tap makes the subcategories in the next rows
            // reachable.
            if (screen[1] == null) continue;
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
            // Walks the pairs from index 2 in steps of 2, extra name at i and expected value at
            // i+1; the "Noticias" row checks i=2 and i=4.
            for (int i = 2; i < screen.length; i += 2) assertEquals(screen[i + 1], intent.getExtras().get((String) screen[i]));
        }
        // "Volver" leaves the submenu so that the top-level categories below can be tapped.
        Device.tap(list, "Volver");
        Device.tap(list, "Cupones");
        // The coupons category opens a list filtered by category id.
        NotificationFilter filter = (NotificationFilter) shadowOf(main).getNextStartedActivity()
                .getSerializableExtra(x + "notification_filter");
        assertEquals("id_category = ?", filter.getSelection());
        assertEquals(Arrays.asList("103"), Arrays.asList(filter.getSelectionArgs()));

        Device.tap(list, "Presentación");
        Intent video = shadowOf(main).getNextStartedActivity();
        // This category starts a view intent for the video URL instead of one of the app's
        // screens.
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("http://www.vendor.example/video/presentacion.mp4", video.getDataString());

        Device.tap(list, "Radio Acme");
        // The radio category plays inside the menu, so its player control becomes checked.
        assertTrue(((CompoundButton) main.findViewById(R.id.playerControl)).isChecked());

        // With an empty key, each of these three categories is refused with the registration toast
        // and starts nothing.
        prefs.edit().putString("X-API-KEY", "").commit();
        for (String needsKey : new String[] {"Calidad", "Dónde estamos", "Mis puntos"}) {
            // Resetting the toasts makes each toast read belong to the tap that just happened.
            ShadowToast.reset();
            Device.tap(list, needsKey);
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals("Debe registrarse para acceder a esta sección", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void style1SlidesTheCategoryAndTheSocialMenu() throws Exception {
        configure(1, "45");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View categories = main.findViewById(R.id.menu_frame);
        View social = main.findViewById(R.id.SocialContent);
        // The category panel starts hidden.
        assertEquals(View.GONE, categories.getVisibility());

        main.findViewById(R.id.slidingCategoryLabel).performClick();
        assertEquals(View.VISIBLE, categories.getVisibility());
        // Opening the social panel hides the category panel.
        main.findViewById(R.id.slidingSocialLabel).performClick();
        assertEquals(View.GONE, categories.getVisibility());
        assertEquals(View.VISIBLE, social.getVisibility());

        main.findViewById(R.id.btnTwitter).performClick();
        // The Twitter button loads its page into the menu's WebView.
        assertEquals("https://twitter.com/acmeholamundo",
                shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        // Back closes the open panel and does not finish the screen.
        main.onBackPressed();
        assertEquals(View.GONE, social.getVisibility());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void startAsksForTheApiKeyAndWhetherTheStoredEmailIsRegistered() throws Exception {
        // A stored e-mail makes the start-up check ask whether that address is registered.
        prefs.edit().putString("emailRegistro", "ana@example.com").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // For a registered address, the button reads "Darse de baja" once the key has also
        // arrived.
        Device.waitFor(() -> Device.text(main, R.id.registerText).equals("Darse de baja")
                && !prefs.getString("X-API-KEY", "").isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.registerButton).getVisibility());

        // an advertiser the server does not know: userstatus answers 404
        configure(4, "46");
        // The login flag is set so that the 404 below can be seen to clear it along with the key.
        prefs.edit().putBoolean("is_user_logged", true).commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Device.waitFor(() -> prefs.getString("X-API-KEY", "").isEmpty());
        assertEquals("Registro", Device.text(again, R.id.registerText));
        assertEquals(View.VISIBLE, again.findViewById(R.id.registerButton).getVisibility());
        assertEquals(false, prefs.getBoolean("is_user_logged", true));
    }

    @Test
    public void aStatusRequestThatGetsNoAnswerKeepsTheKeyAndTheLogin() throws Exception {
        // A key and a login are preset so the test can check that a start with no answer from the
        // server keeps both.
        prefs.edit().putString("emailRegistro", "ana@example.com").putString("X-API-KEY", "clave")
                .putBoolean("is_user_logged", true).commit();
        StubServer.stop();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            Device.settle();
            // Without a status answer the register button stays hidden.
            assertEquals(View.GONE, main.findViewById(R.id.registerButton).getVisibility());
        } finally {
            StubServer.start();
        }
        assertEquals("clave", prefs.getString("X-API-KEY", ""));
        assertTrue(prefs.getBoolean("is_user_logged", false));
    }

    /** The shipped configuration in another style, for another advertiser. */
    private void configure(int type, String advertiser) throws Exception {
        // Reads the asset again on each call, so only projectType and idAdvertiser differ from the
        // shipped configuration.
        JSONObject json = new JSONObject(Util.getStringFromInputStream(app.getAssets().open("config.json")));
        json.getJSONObject("config").put("projectType", String.valueOf(type)).put("idAdvertiser", advertiser);
        Util.readNewJson(app, json.toString());
    }

    /** The names of the categories the menu shows, in order. */
    private static List<String> names(View list) {
        List<String> out = new ArrayList<String>();
        for (TextView view : Device.textViews(list))
            if (view.getId() == R.id.nombreCategoria) out.add(view.getText().toString());
        return out;
    }
}
