package com.prinono.yrwidgetfree;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
