package com.quadatec.quickvod;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
