package com.welriza;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
