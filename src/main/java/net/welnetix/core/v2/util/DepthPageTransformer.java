package net.welnetix.core.v2.util;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Transicion de paginas en "profundidad": la pagina que entra se desliza como siempre y la que
 * sale se queda en su sitio, desvaneciendose y encogiendose.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Fuera de la pantalla
            page.setAlpha(0);
        } else if (position <= 0) {
            // La pagina de la izquierda (o la actual): deslizamiento normal
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            // La pagina de la derecha: se desvanece, no se desliza y se encoge
            page.setAlpha(1 - position);
            page.setTranslationX(page.getWidth() * -position);
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        }
    }
}
