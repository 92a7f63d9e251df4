package com.dorderio.adchoice;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
