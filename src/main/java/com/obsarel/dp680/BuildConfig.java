package com.obsarel.dp680;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
