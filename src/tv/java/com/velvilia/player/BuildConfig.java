package com.velvilia.player;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velvilia.player.tv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "tv";
    public static final int VERSION_CODE = 110;
    public static final String VERSION_NAME = "1.1.0-tv";
    // Panel API base URL.
    public static final String VELVILIA_API_URL = "https://panel.example/";
    public static final Boolean IS_MOBILE = false;
}
