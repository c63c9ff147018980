package com.ss.squarehome;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
