package net.welnetix.AppAcmeholamundwaer8y6h;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
