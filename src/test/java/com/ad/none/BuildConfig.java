package com.ad.none;

/**
 * NoPromoTest's app, com.ad.none, is a debug build too, so its log is kept.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
