package com.ad.wrapper;

/**
 * The test app's BuildConfig: a debug build, so everything is logged.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
