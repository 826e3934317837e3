/*
 * Bundles a query's WHERE text and its argument values so both can be passed as one object. The
 * two are set and read independently, with no check that the number of arguments matches the
 * selection.
 */
package net.welnetix.core.v2.geomarketing;

/**
 * Seleccion (WHERE y sus parametros) para consultar las alertas.
 */
public class AlertFilter {

    private String selection;
    private String[] selectionArgs;

    public String getSelection() {
        return selection;
    }

    public void setSelection(final String selection) {
        this.selection = selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    public void setSelectionArgs(final String[] selectionArgs) {
        this.selectionArgs = selectionArgs;
    }
}
