/*
 * Runs on the IntentService worker thread, asks the instance ID API for a token for the configured
 * sender id, and writes it to shared preferences.
 */
package com.obvilor.noodlenews.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.obvilor.noodlenews.INoodleNewsBaseClient;
import com.obvilor.noodlenews.NoodleNewsConfiguration;

import timber.log.Timber;

/**
 * Registers with the push service and keeps the token for the next session request.
 */
public class GCMRegistrationIntentService extends IntentService {

    public GCMRegistrationIntentService() {
        super("GCMRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The token goes to the noodlenews preferences file under the key that startSession
            // sends. Any failure is only logged, and a token stored earlier, if any, stays in
            // place.
            String token = InstanceID.getInstance(this).getToken(NoodleNewsConfiguration.GCM_SENDER_ID, "GCM");
            getSharedPreferences("noodlenews", MODE_PRIVATE).edit().putString(INoodleNewsBaseClient.PUSH_TOKEN_KEY, token).apply();
            Timber.d("GCM registration token kept");
        } catch (Exception e) {
            Timber.e(e, "GCM registration failed");
        }
    }
}
