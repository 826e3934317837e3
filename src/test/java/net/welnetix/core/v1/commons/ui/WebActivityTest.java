/*
 * Opens WebActivity from the main menu's categories and from the registration form's legal link,
 * then checks which of its two web views loads what. setUp builds the main activity that each test
 * taps through. open walks the menu, expanding the "Más" entry when the category is not yet shown,
 * and builds WebActivity from the recorded intent. goOffline clears the active network, so the
 * screen's connection check finds none.
 */
package net.welnetix.core.v1.commons.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import java.io.InputStream;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;
import net.welnetix.core.v2.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class WebActivityTest {

    /**
     * A fresh main screen, built in setUp for every test.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        Device.boot();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /** Web and static categories of the menu: the page's URL, or the category's HTML, in the HTML5 view. */
    @Test
    public void webCategoryLoadsItsUrlAndStaticCategoryShowsItsHtml() {
        WebActivity web = open("Nuestra web");
        assertEquals("Nuestra web", Device.text(web, R.id.titleScreen));
        WebView html5 = web.findViewById(R.id.webViewHtml);
        // A web category loads its URL into the HTML5 view and leaves the other view GONE.
        assertEquals("http://www.vendor.example/empresa.html", shadowOf(html5).getLastLoadedUrl());
        assertEquals(View.GONE, web.findViewById(R.id.webView).getVisibility());

        WebActivity page = open("Quiénes somos");
        // A static category loads data against a base URL instead of a URL, so its HTML is read
        // from the last loadDataWithBaseURL call.
        String data = shadowOf((WebView) page.findViewById(R.id.webViewHtml)).getLastLoadDataWithBaseURL().data;
        // The data is passed as the assertion message, so a failure prints the loaded HTML.
        assertTrue(data, data.contains("<h2>Acme Hola Mundo</h2><p>Desde 1998 en el centro de Madrid.</p>"));
    }

    /** The legal page from registration: the remote page online, the bundled copy offline. */
    @Test
    public void legalPageFromRegistrationFallsBackToTheBundledCopyOffline() throws Exception {
        RegisterSinglePush reg = Robolectric.buildActivity(RegisterSinglePush.class).setup().get();
        reg.findViewById(R.id.txtAviso).performClick();
        // The same recorded intent opens the screen twice, once online and once offline.
        Intent legal = shadowOf(reg).getNextStartedActivity();
        WebActivity online = Robolectric.buildActivity(WebActivity.class, legal).setup().get();
        // The legal page uses the webView view, not webViewHtml.
        assertEquals("http://www.vendor.example/lopd.html",
                shadowOf((WebView) online.findViewById(R.id.webView)).getLastLoadedUrl());

        goOffline();
        WebActivity offline = Robolectric.buildActivity(WebActivity.class, legal).setup().get();
        // Offline, the screen loads the bundled asset's URL instead.
        assertEquals("file:///android_asset/lopd.html",
                shadowOf((WebView) offline.findViewById(R.id.webView)).getLastLoadedUrl());
        // Reads the asset as UTF-8 to confirm that the bundled copy exists and holds the legal
        // text.
        try (InputStream in = offline.getAssets().open("lopd.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Aviso legal"));
        }
    }

    /** A web page without a connection: nothing is loaded and the code's toast shows. */
    @Test
    public void webPageWithoutConnectionShowsTheToast() {
        goOffline();
        WebActivity web = open("Nuestra web");
        // Null here means no URL was loaded into the view.
        assertNull(shadowOf((WebView) web.findViewById(R.id.webViewHtml)).getLastLoadedUrl());
        assertEquals(web.getString(R.string.no_dispone_de_una_conexion_activa_de_internet), ShadowToast.getTextOfLatestToast());
    }

    /** Opens a category of the "Más" menu entry. */
    private WebActivity open(String category) {
        View list = main.findViewById(R.id.listaCategoriasLayout);
        // find gives null while the category is not among the list's shown texts, so "Más" is
        // tapped first to reveal it.
        if (Device.find(list, category) == null) Device.tap(list, "Más");
        Device.tap(list, category);
        // The tap is only recorded, and the returned screen is built from that intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(WebActivity.class, started).setup().visible().get();
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the screen's check sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
