package com.evmenia.tp08a53;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
