package net.welnetix.core.v2.model;

import java.util.HashMap;
import java.util.Map;

import net.welnetix.core.v2.util.menu.base.BaseData;

/**
 * Clase que encapsula la información necesaria para crear un menú de opciones para el 'Drawer' de la aplicación.
 */
public class Categoria extends BaseData {

    // Flag para saber si una categoria tiene banners insertados
    public final boolean hasBanner;

    /**
     * Each instance gets its own empty map. The reference is final, but the map's contents can
     * change.
     */
    public final Map<String, Object> extraData;
    // Tipo de la categoria
    public final String type;
    // El titulo de la categoria a mostrar en el menu
    public final String title;
    //protected
    public final String protectedStr;
    //icon
    public final String icon;

    public Categoria(int id, boolean hasBanner, String type, String title, String protectedStr, String icon) {
        super(id);
        this.hasBanner = hasBanner;
        this.type = type;
        this.title = title;
        this.protectedStr = protectedStr;
        this.icon = icon;
        this.extraData = new HashMap<String, Object>();
    }

    public boolean isPasswordProtected() {
        // Only a non-null value other than "" and "0" counts as protected. For example, "1" gives
        // true and "0" gives false.
        return protectedStr != null && !"".equals(protectedStr) && !"0".equals(protectedStr);
    }
}
