package com.brarafen.pushservice;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
