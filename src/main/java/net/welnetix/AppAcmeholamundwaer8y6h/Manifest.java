/*
 * Holds the app's custom permission names as string constants, each prefixed with the app's
 * package name.
 */
package net.welnetix.AppAcmeholamundwaer8y6h;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.welnetix.AppAcmeholamundwaer8y6h.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "net.welnetix.AppAcmeholamundwaer8y6h.permission.MAPS_RECEIVE";
    }
}
