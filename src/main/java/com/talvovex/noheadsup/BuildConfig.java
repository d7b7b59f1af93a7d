package com.talvovex.noheadsup;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
