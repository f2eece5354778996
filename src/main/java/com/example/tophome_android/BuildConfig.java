package com.example.tophome_android;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
