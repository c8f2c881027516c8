/*
 * Checks push handling through the Robolectric shadow of NotificationManager. Startup must post
 * exactly one campaign notification, and a tapped notification's intent must become a push
 * campaign that can be shown once. The registration token reaches the service only with the next
 * session. posted() returns every notification posted so far, so counts build up unless they are
 * cancelled.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.ixvazo.host.Launcher;
import com.ixvazo.main.MainActivity;

import org.junit.Test;

import java.util.List;

public class PushTest extends AppFixture {

    private List<Notification> posted() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void campaignsInTheirWindowArePostedWhenAsked() throws Exception {
        startApp();
        assertEquals(1, posted().size());
        assertEquals("Noodle Racer has a new track!", posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Cancelling empties the shadow's list, so the zero below counts only what the next
        // session posted.
        activity.getSystemService(NotificationManager.class).cancelAll();
        newSession(false);
        assertEquals(0, posted().size());
    }

    @Test
    public void tappedNotificationShowsItsCampaignOnce() throws Exception {
        startApp();
        // The saved intent is the one the notification's PendingIntent wraps, that is, what a tap
        // would deliver to MainActivity.
        Intent tapped = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        NoodleNewsClient.onNewIntent(tapped);
        // An intent without the campaign extra afterwards must not clear the campaign the tap
        // stored, as the next assertion shows.
        NoodleNewsClient.onNewIntent(new Intent());
        assertTrue(NoodleNewsClient.hasPushCampaign());
        assertTrue(NoodleNewsClient.showPushCampaign());
        assertEquals(11, shownView().getCreative().getId());
        // Showing consumes the campaign, so a second show finds nothing.
        assertFalse(NoodleNewsClient.hasPushCampaign());
        assertFalse(NoodleNewsClient.showPushCampaign());

        // An id of 3 sent by hand in the same extra still yields no push campaign.
        NoodleNewsClient.onNewIntent(new Intent().putExtra("notification_campaign_id", "3"));
        assertFalse(NoodleNewsClient.hasPushCampaign());
    }

    @Test
    public void registrationTokenGoesWithTheNextSession() throws Exception {
        startApp();
        // The first session is sent before any token exists; the one service it starts is run here
        // synchronously by runStartedServices.
        assertFalse(service.requests.get(0).has(INoodleNewsBaseClient.PUSH_TOKEN_KEY));
        assertEquals(1, Launcher.runStartedServices());
        newSession(true);
        // Once the token is stored, the next session starts no registration service.
        assertEquals(0, Launcher.runStartedServices());
        String token = activity.getSharedPreferences("noodlenews", 0).getString(INoodleNewsBaseClient.PUSH_TOKEN_KEY, null);
        assertTrue(token.startsWith(NoodleNewsConfiguration.GCM_SENDER_ID));
        assertEquals(token, service.requests.get(1).getString(INoodleNewsBaseClient.PUSH_TOKEN_KEY));
    }
}
