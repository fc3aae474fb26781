package unity.plugins.memerystat;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
