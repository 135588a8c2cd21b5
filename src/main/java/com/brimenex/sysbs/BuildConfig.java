package com.brimenex.sysbs;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
