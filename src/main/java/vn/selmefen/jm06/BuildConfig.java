package vn.selmefen.jm06;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
