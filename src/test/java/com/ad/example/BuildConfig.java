package com.ad.example;

/**
 * A release build's BuildConfig, for the log level rule.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
