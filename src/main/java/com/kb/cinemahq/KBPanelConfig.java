package com.kb.cinemahq;

/** Panel endpoints used by the login and sync code. */
public final class KBPanelConfig {
    public static final String BASE_URL = System.getProperty("kb.panel.url", "https://panel.example/api/cinemahq/");
    public static final String SERVICES_URL = BASE_URL + "api.php?action=services";
    public static final String API_URL = BASE_URL + "api.php";
    public static final String UPDATE_URL = BASE_URL + "api.php?action=update";
    public static final String STREMIO_URL = BASE_URL + "stremio.php";

    private KBPanelConfig() {}
}
