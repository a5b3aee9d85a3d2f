package com.drarorio.android.cosmo;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
