/*
 * Starts a NoodleNews session for the given activity and key, with local notifications turned on.
 */
package com.ixvazo.entry;

import android.app.Activity;

import com.obvilor.noodlenews.NoodleNewsClient;

public class Entry {

    public static void init(Activity activity, String apiKey) {
        NoodleNewsClient.startSession(activity, apiKey, true);
    }
}
