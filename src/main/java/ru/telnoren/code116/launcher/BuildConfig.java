package ru.telnoren.code116.launcher;

public final class BuildConfig {
    public static final String API_URL =
            "https://updates.example";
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
            "781cb3a1bf7cc4726a0b42aa82dc25df4828129ee5ed3cb9ff4390b6547085be";

    public static final String PUBLIC_KEY =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAx8V+F/h78jTG/rG0jjlK+4jPA0ZBhs6T8hZb4s8C7T6RhWcO1e3PxvudwYAwV+mqZhC7V2S8XK0yB75OibphXk98nVqS+G5Vd4Ih97lPnJP2ssIizPbGFiWAe9E7vIgrjYtSZzVgzy6JDqHgG/E/ZSkQQNItZjgGDWtBG4YZIlhiYKRfRkRcBenwndQoViIYwyCOYt/E7jpR/6L6jRP+AdybBFnQjDnN60MrHQkgE/f7CsrK2tTTK4ug6pkUxFRsP4Wk98PJaCG15Q7ya+dANYtxdgCNFYj4nIKMPA0xRAiohfIRtlz7T6FEd/kpMsXe824mOQ0MA/INpohcVPu/QzvGvRg6Npzk8sPbAzVjDwxn9Sz8rjcGlRJqBlgczToXCx7TCQjvkRHTTYyTv6bLpL9U0gCWv0LC+fBV0Gv+Z8sGfYiYzQ1WUkSgWNhhYbCsfjtR9p5CsOwnxbRrFpASi9wT4x4p9moz40NH3JUAQVQi3VhDoFOFfkvr7cjsUmOfAgMBAAE=";
}
