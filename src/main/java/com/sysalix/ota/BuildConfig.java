package com.sysalix.ota;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
