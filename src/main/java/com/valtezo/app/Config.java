/*
 * Gathers the app's fixed network settings as compile-time constants: the server address, the
 * endpoint paths, a sync period in hours and a timeout in milliseconds.
 */
package com.valtezo.app;

public final class Config {
    /**
     * Adresse publique du serveur. Tous les appels ci-dessous sont relatifs
     * à cette adresse.
     */
	public static final String SERVER_URL = "https://app-server.example";

    /** Client ID Web OAuth 2.0. Requis pour Connexion Google. */
    public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";

    /** Page pont du mode Match, côté web. */
    public static final String MATCH_BRIDGE_PATH = "/app/bridge";

    /**
     * Every path starts with a slash and carries no host, while SERVER_URL ends without one.
     */
    public static final String EP_REGISTER = "/api/register";
    public static final String EP_LOGIN = "/api/login";
    public static final String EP_GOOGLE = "/api/auth/google";
    public static final String EP_ME = "/api/me";
    public static final String EP_LEADERBOARD = "/api/leaderboard";
    public static final String EP_OFFLINE_PACK = "/api/offline-pack";
    public static final String EP_EXAMS = "/api/exams";
    public static final String EP_FCM_TOKEN = "/api/fcm-token";
    public static final String EP_CONTACT = "/api/contact";
    public static final String EP_GBAI_CHAT = "/api/gb-ai/chat";
    public static final String EP_PROFILE = "/api/profile";
    public static final String EP_HEARTBEAT = "/api/heartbeat";

    public static final String EP_SCORE = "/api/score";

    public static final long SYNC_INTERVAL_HOURS = 12;     // synchronisation auto

    /**
     * 20_000 is 20 seconds, in milliseconds, unlike SYNC_INTERVAL_HOURS above, which counts hours.
     */
    public static final int TIMEOUT_MS = 20_000;

    /**
     * The private constructor keeps this class a holder of constants with no instances.
     */
    private Config() {}
}
