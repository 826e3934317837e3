package net.welnetix.core.v2.util;

/**
 * Claves de desarrollador usadas por la aplicacion.
 */
public class DeveloperKey {

    /**
     * Both keys hold literal placeholder text, so any caller reads these exact strings.
     */
    public static final String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";

    public static final String DEVELOPER_KEY_APP = "YOUR_DEVELOPER_KEY_APP";
}
