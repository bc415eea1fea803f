package ru.telnoren.code116.launcher;

public final class BuildConfig {
    public static final String API_URL =
            "${api.url}";
    public static final String GAME_PACKAGE =
            "com.elnetix.prototype";
    public static final long MIN_GAME_VERSION =
            10;
    public static final boolean TEST_BUILD =
            true;
    public static final boolean UNIFIED = true;
    public static final String MANIFEST_URL =
            API_URL + "/launcher/release.properties";
    public static final String CONTENT_MANIFEST_URL =
            API_URL + "/releases/Code116-10.properties";

    public static final String GAME_CERT_SHA256 =
            "${game.cert.sha256}";

    public static final String PUBLIC_KEY =
            "${release.key}";
}
