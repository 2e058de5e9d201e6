package com.miritro.thailawlibrary;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
