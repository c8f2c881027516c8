package com.obvilor.noodlenews;

/**
 * Push registration on its own; this interface does not extend INoodleNewsBaseClient.
 */
public interface INoodleNewsGCMClient {

    /**
     * Starts the push registration service.
     */
    void startGCMService();
}
