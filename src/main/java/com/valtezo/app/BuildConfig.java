package com.valtezo.app;

/**
 * Constantes de build.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "3.0.0";
    public static final int VERSION_CODE = 10;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.valtezo.app";
    public static final String BUILD_TYPE = "debug";
}
