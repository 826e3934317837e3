package net.welnetix.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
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

        List<String> labels = new ArrayList<String>();
        collectTexts(main.findViewById(R.id.listaCategoriasLayout), labels);
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList(
                "Noticias", "Agenda", "Zona privada", "Cupones", "Blog", "Vídeos", "Presentación", "Radio Acme",
                "Dónde estamos", "Calidad", "Mis puntos", "Encuestas", "Más")));
        assertEquals(-1, labels.indexOf("Novedades v2"));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
