package cn.dradaria.music.preset;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
