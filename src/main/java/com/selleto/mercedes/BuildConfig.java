package com.selleto.mercedes;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
