/*
 * Builds an older alert database file by hand, then queries the alert provider so that its store
 * upgrade runs on first open. It checks three results of the upgrade: the old alerts are gone, the
 * alert version cursor moves back, and the news cursor keeps its value.
 */
package net.welnetix.core.v1.commons.components.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.File;

import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AlertProviderTest {

    @Before
    public void setUp() {
        Device.boot();
    }

    @Test
    public void upgradingTheStoreRewindsTheAlertCursorToBeforeTheDroppedAlerts() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so both cursors are in place before the provider opens the
        // store.
        prefs.edit().putString("last_version_code_alert", "4").putString("last_version_code", "50").commit();
        // an older install's store (version 4) holding alerts of versions 2 and 3
        File file = app.getDatabasePath("welnetix_alerts.db");
        // The databases directory may not exist yet in a fresh test app.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE tbl_alerts (_id TEXT NOT NULL PRIMARY KEY, version INTEGER, title TEXT,"
                + " description TEXT, range TEXT, is_new INTEGER)");
        old.execSQL("INSERT INTO tbl_alerts VALUES ('2', 2, 'a', '', '10', 0), ('3', 3, 'b', '', '10', 1)");
        // Version 4 marks this file as older than the provider's current store, so the provider's
        // first open upgrades it.
        old.setVersion(4);
        // The file is closed here so that the provider opens it itself.
        old.close();

        try (Cursor c = app.getContentResolver().query(AlertContract.Alerts.CONTENT_URI, null, null, null, null)) {
            // Zero rows means both old alerts, of versions 2 and 3, were dropped.
            assertEquals(0, c.getCount());
        }
        // the next alert sync asks again for everything after version 1; the news cursor stays
        assertEquals("1", prefs.getString("last_version_code_alert", null));
        assertEquals("50", prefs.getString("last_version_code", null));
    }
}
