package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.AppTestRunner;
import net.welnetix.core.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Device.boot();
    }

    @Test
    public void startShowsTheShippedCategoriesInTheMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        List<String> labels = Device.texts(main.findViewById(R.id.listaCategoriasLayout));
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList(
                "Noticias", "Agenda", "Zona privada", "Cupones", "Blog", "Vídeos", "Presentación", "Radio Acme",
                "Dónde estamos", "Calidad", "Mis puntos", "Encuestas", "Más")));
        assertEquals(-1, labels.indexOf("Novedades v2"));
    }
}
