/*
 * Loads the configuration shipped with the app through Util.getCfg and checks the lookup tables it
 * builds: category titles by id, push ids mapped to category ids, the push ids offered as a string
 * list, and the interface type copied into every per-screen type field.
 */
package net.welnetix.core.v2.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import net.welnetix.core.AppTestRunner;
import net.welnetix.core.v2.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ConfigurationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theShippedConfigurationMapsCategoriesAndPushCategories() {
        Configuration cfg = Util.getCfg(context);

        assertEquals(15, cfg.categoryMapById.size());
        assertEquals("Mis puntos", cfg.categoryMapById.get(13).title);
        // Id 0 has no entry, so a lookup of an absent id gives null rather than a default
        // category.
        assertNull(cfg.categoryMapById.get(0));
        // push and calendar categories, the protected one included
        assertEquals(Integer.valueOf(1), cfg.categoryIdMapFromPushId.get(100));
        assertEquals(Integer.valueOf(2), cfg.categoryIdMapFromPushId.get(101));
        assertEquals(Integer.valueOf(3), cfg.categoryIdMapFromPushId.get(102));
        // Exactly four push ids are mapped, and 100, 101 and 102 lead to categories 1, 2 and 3 in
        // that order.
        assertEquals(4, cfg.categoryIdMapFromPushId.size());
        // Push id 102 is mapped above yet kept out of this list, which holds the ids as strings.
        assertFalse(cfg.pushIdCategoriesToList.contains("102"));
        assertEquals(4, cfg.tipoInterfaz);
        // Each screen-specific type must equal tipoInterfaz, which is 4 here.
        assertEquals(cfg.tipoInterfaz, cfg.tipoMenuPrincipal);
        assertEquals(cfg.tipoInterfaz, cfg.tipoListaNotificaciones);
        assertEquals(cfg.tipoInterfaz, cfg.tipoItemListaNotificaciones);
        assertEquals(cfg.tipoInterfaz, cfg.tipoDetalleNotificaciones);
    }
}
