package com.brinovik.app.android.utils;

/**
 * App-wide constants. The server address is the one setting of the app: the system property
 * {@code brinovik.server.host} (the test run sets it to 127.0.0.1), else the production host.
 */
public class Constants {

    public static final String SERVER_HOST = System.getProperty("brinovik.server.host", "203.0.113.10");
    /** The chat backend: HTTP routes and the socket.io channel. */
    public static final String SERVER_URL = "http://" + SERVER_HOST + ":8888/";
    /** The Parse server, mounted on the same host. */
    public static final String PARSE_APP_ID = "brinovik";
    public static final String PARSE_SERVER_URL = SERVER_URL + "parse/";
    public static final String PARSE_FILES_URL = PARSE_SERVER_URL + "files/" + PARSE_APP_ID + "/";

    /** "GroupActivity" while the rooms list shows, the group id while a chat shows. */
    public static String CURRENT_GROUP = "";
    /** Preference key (network.Preferences) of the current room's admin count. */
    public static final String ADMIN_COUNT = "admin_count";
}
