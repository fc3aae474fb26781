package vn.com.jm.sdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
