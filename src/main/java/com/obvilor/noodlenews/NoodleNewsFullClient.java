package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Intent;

import com.obvilor.noodlenews.gcm.GCMRegistrationIntentService;

/**
 * Client variant that also starts the GCM registration service.
 */
class NoodleNewsFullClient extends NoodleNewsJNIForwardingClient implements INoodleNewsGCMClient {

    public NoodleNewsFullClient(Activity activity, String apiKey, boolean shouldShowLocalNotifications) {
        super(activity, apiKey, shouldShowLocalNotifications);
    }

    /**
     * Starts the GCM service before the first session start.
     */
    public void startSession(Activity activity, boolean shouldShowLocalNotifications) {
        // Starts GCM registration only before the first session start, so later calls do not
        // launch the service again.
        if (!_sessionStarted) {
            startGCMService();
        }
        super.startSession(activity, shouldShowLocalNotifications);
    }

    public void startGCMService() {
        // Relies on activity having been set by the superclass constructor.
        Intent intent = new Intent(this.activity, GCMRegistrationIntentService.class);
        this.activity.startService(intent);
    }

    /**
     * When we get an Intent for a push notification, we store the
     * ID of its campaign in pushedCampaignId.
     * @param intent the received intent
     */
    protected void onNewIntentPrivate(Intent intent) {
        // -1 marks "no campaign in the intent"; pushedCampaignId is then left unchanged.
        int campaignId = -1;
        if (intent != null) {
            String campaignIdExtra = intent.getStringExtra("notification_campaign_id");
            if (campaignIdExtra != null) {
                // Throws NumberFormatException if the extra is not a decimal integer.
                campaignId = Integer.parseInt(campaignIdExtra);
            }
        }
        // Only non-negative IDs are stored; a negative value in the extra is ignored like a
        // missing one.
        if (campaignId >= 0) {
            pushedCampaignId = campaignId;
        }
    }
}
