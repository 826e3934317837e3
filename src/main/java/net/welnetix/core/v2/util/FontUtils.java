package net.welnetix.core.v2.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Classe con utilidades estaticas para el manejo de fuentes.
 *
 */
public class FontUtils extends Activity {

    /**
     * Etiqueta en el tag de view que no se aplica fuentes
     */
    private static final String KEEP_FONT_TAG = "keep-font";

    /**
     * Sufijo en el tag de view para indicar que es el nombre de uan fuente
     */
    public static final String VALID_FONT_TAG_SUFIX_TTF = ".ttf";

    /**
     * Folder en assets donde se almacenan las fuentes
     */
    private static final String FONTS_FOLDER_IN_ASSETS = "fonts/";

    /**
     * Variable de cache privado para almacenar fuentes de letras cargadas
     */
    private static Map<String,Typeface> loadedTypefaces = null;

    /**
     * Obtiene el objeto Map de cache donde se almacenan las fuentes de letra las cuales han sido cargadas.
     * El valor que devuelve nunca sera "null".
     * @return
     */
    private static Map<String,Typeface> getLoadedTypefaces(){
        // The cache is created lazily on first use, so callers never see null; the check is not
        // synchronized.
        if(loadedTypefaces==null){
            loadedTypefaces = new HashMap<String,Typeface>();
        }
        return loadedTypefaces;
    }

    /**
     * Devuelve una fuente de letra. En caso de no existir el nombre de la fuente devolvera la fuente default del sistema.
     * Las fuentes se almacenan en un cache local para optimizar su pedido y uso.
     * @param ctx
     * @param typefaceName El nombre de la fuente a cargar, es el nombre que se encuentra en assets/fonts mas la extension (ej. "centurygothic.ttf")
     * @return
     */
    public static Typeface getTypeface(Context ctx, String typefaceName){
        // A load failure falls back to Typeface.DEFAULT and is not cached, so a missing font is
        // retried and logged on every call.
        Typeface typeFace;
        try {
            typeFace = getLoadedTypefaces().get(typefaceName);
            if(typeFace==null){
                // The name is appended to "fonts/" as given, so "Roboto-Regular.ttf" loads
                // "fonts/Roboto-Regular.ttf" and a null name becomes "fonts/null".
                typeFace = Typeface.createFromAsset(ctx.getAssets(), FONTS_FOLDER_IN_ASSETS+typefaceName);
                getLoadedTypefaces().put(typefaceName,typeFace);
            }
        } catch (Exception e) {
            Log.e("FONT_UTILS", "Error al cargar fuente: "+typefaceName,e);
            typeFace = Typeface.DEFAULT;
        }
        return typeFace;
    }

    /**
     * Devuelve un Type Face a partir del enum de tipo Font
     * @param ctx
     * @param font
     * @return
     */
    public static Typeface getTypeface(Context ctx, Font font){
        // The enum constants override toString to return the asset file name, so the same cache
        // key is shared with string callers.
        return getTypeface(ctx, font.toString());
    }

    /**
     * Asigna un Type Face a guna o varias views recursivamente.
     * @param ctx
     * @param view La vista a cambiar
     * @param fontToTransform La fuente a utilizar
     * @param recursive Si es true aplicara la transformacion a todas las subviews que contenga esta vista
     * @param useFontsInTag Si se pone true entonces se buscara entre los atributos del TAG de la vista
     *                      para ver si ahi esta el nombre de la fuente a aplicar la vista.
     *                      En este caso el valor del campo fontToTransform puede ser ignorado y puede ser null.
     *                      <br/>Ejemplo: Si se declara una TextView con el valor del atributo "@android:tag"="Roboto-Regular.ttf"
     *                      entonces para esta vista la librería tratara de cargar la fuente "Roboto-Regular.ttf".
     *
     *
     * @return Devuelve TRUE si se ha afectado la vista o si se han recorrido sus subviews recursivamente
     */
    public static boolean setTypeFace(Context ctx, View view, Typeface fontToTransform, boolean recursive, boolean useFontsInTag){

        boolean viewChanged = true;
        Typeface typefaceToSet = fontToTransform;
        // The tag is read once and reused both for the font name and for the keep-font check
        // below.
        Object tagAux = view.getTag();
        if(useFontsInTag && tagAux!=null){
            String tagStr=tagAux.toString();
            // The suffix test is case-insensitive, but the original tag text is used as the file
            // name, so case must match the asset.
            if(tagStr.toLowerCase().endsWith(VALID_FONT_TAG_SUFIX_TTF)){
                // A tag font replaces the inherited typeface and is passed down, so descendants
                // use it unless they carry their own tag.
                typefaceToSet = getTypeface(ctx,tagStr);
            }
        }

        // A ViewGroup is only walked when recursive is true; the group itself never gets a
        // typeface, and the method returns true even with no children.
        if(recursive && view instanceof ViewGroup){
            for(int i=0;i<((ViewGroup)view).getChildCount();i++){
                View viewChild = ((ViewGroup)view).getChildAt(i);
                // The children's results are ignored, so true here does not mean any descendant
                // was changed.
                setTypeFace(ctx, viewChild, typefaceToSet, recursive, useFontsInTag);
            }
        }else if(view instanceof TextView && !KEEP_FONT_TAG.equals(tagAux)){
            ((TextView) view).setTypeface(typefaceToSet);
        }
        else if(view instanceof Button && !KEEP_FONT_TAG.equals(tagAux)){
            ((Button) view).setTypeface(typefaceToSet);
        }
        else
            viewChanged=false;

        return viewChanged;
    }

    /**
     * Asigna un Type Face a guna o varias views recursivamente.
     * @param ctx
     * @param view La vista a cambiar
     * @param fontName El nombre de la fuente a utilizar
     * @param recursive Si es true aplicara la transformacion a todas las subviews que contenga esta vista
     * @param useFontsInTag Si se pone true entonces se buscara entre los atributos del TAG de la vista
     *                      para ver si ahi esta el nombre de la fuente a aplicar la vista.
     *                      En este caso el valor del campo fontName puede ser ignorado y puede ser null.
     *                      <br/>Ejemplo: Si se declara una TextView con el valor del atributo "@android:tag"="Roboto-Regular.ttf"
     *                      entonces para esta vista la librería tratara de cargar la fuente "Roboto-Regular.ttf".
     *
     * @return Devuelve TRUE si se ha afectado la vista o si se han recorrido sus subviews recursivamente
     */
    public static boolean setTypeFace(Context ctx, View view, String fontName, boolean recursive, boolean useFontsInTag){
        // The font is resolved before the walk, so a bad name still yields the default typeface
        // for views without a tag font.
        Typeface fontToTransform = getTypeface(ctx, fontName);
        return setTypeFace(ctx, view, fontToTransform, recursive, useFontsInTag);
    }

    /**
     * Asigna un Type Face a guna o varias views recursivamente.
     * @param ctx
     * @param view La vista a cambiar
     * @param font El tipo de fuente a utilizar
     * @param recursive Si es true aplicara la transformacion a todas las subviews que contenga esta vista
     * @param useFontsInTag Si se pone true entonces se buscara entre los atributos del TAG de la vista
     *                      para ver si ahi esta el nombre de la fuente a aplicar la vista.
     *                      En este caso el valor del campo "font" puede ser ignorado.
     *                      <br/>Ejemplo: Si se declara una TextView con el valor del atributo "@android:tag"="Roboto-Regular.ttf"
     *                      entonces para esta vista la librería tratara de cargar la fuente "Roboto-Regular.ttf".
     *
     * @return Devuelve TRUE si se ha afectado la vista o si se han recorrido sus subviews recursivamente
     */
    public static boolean setTypeFace(Context ctx, View view, Font font, boolean recursive, boolean useFontsInTag){
        Typeface fontToTransform = getTypeface(ctx, font);
        return setTypeFace(ctx, view, fontToTransform, recursive, useFontsInTag);
    }

    /**
     * Representa el conjunto de fuentes de Texto disponibles en la aplicacion
     *
     */
    public static enum Font{

        /**
         * Each toString must match a file name under assets/fonts exactly; a mismatch silently
         * falls back to the default font.
         */
        ARIAL_ROUNDED_BOLD {
            @Override
            public String toString() {
                return "Arial-Rounded-MT-Bold.ttf";
            }
        },
        CENTURY_GOTHIC_BOLD {
            @Override
            public String toString() {
                return "Century-Gothic-Bold.ttf";
            }
        },
        CENTURY_GOTHIC_REGULAR {
            @Override
            public String toString() {
                return "Century-Gothic-Regular.ttf";
            }
        },
        ROBOTO_LIGHT {
            @Override
            public String toString() {
                return "Roboto-Light.ttf";
            }
        },
        ROBOTO_REGULAR {
            @Override
            public String toString() {
                return "Roboto-Regular.ttf";
            }
        },
        ANOMOLY_REGULAR {
            @Override
            public String toString() {
                return "Anomoly.ttf";
            }
        },
    }
}
