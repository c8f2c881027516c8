package com.obvilor.noodlenews;

public class NoodleNewsConfiguration {

    public static final Class<?> NOODLENEWS_CLASS = NoodleNewsFullClient.class;
    /**
     * Overridable through the noodlenews.server property. The value must end in "/" because
     * "session/" is appended to it.
     */
    public static final String SERVER_URL = System.getProperty("noodlenews.server", "https://news.publisher.example/api/");
    /**
     * The sender id that the push registration asks a token for.
     */
    public static final String GCM_SENDER_ID = "861270461954";
}
