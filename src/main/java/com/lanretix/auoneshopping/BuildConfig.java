package com.lanretix.auoneshopping;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
