package com.studio.movies.debug;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.playtv.hd.movies";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "com_playtv_hd_movies";
  public static final int VERSION_CODE = 643;
  public static final String VERSION_NAME = "HD 6.4.3";
  public static final Boolean ANIME_APP = false;
}
