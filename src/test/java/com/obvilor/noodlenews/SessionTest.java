/*
 * Checks session start by the call native hears: "initialized 0" on success and "initialized -2"
 * for both failures tried here. It also checks how installed games reduce the campaigns on offer,
 * and how the support identifier and unacknowledged support responses carry over to later
 * sessions.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Locale;

public class SessionTest extends AppFixture {

    @Test
    public void appStartsSessionAndLeavesOutInstalledGames() throws Exception {
        assertEquals("initialized 0", startApp());
        assertEquals(3, NoodleNewsClient.availableCampaignCount());

        PackageInfo game = new PackageInfo();
        game.packageName = "com.noodle.chef";
        // With this package installed, the next session request lists it under games, and the
        // service drops its campaign, so 3 becomes 2.
        shadowOf(activity.getPackageManager()).installPackage(game);
        assertEquals("initialized 0", startApp());
        assertEquals("[\"com.noodle.chef\"]", service.requests.get(1).getJSONArray("games").toString());
        assertEquals(2, NoodleNewsClient.availableCampaignCount());
    }

    @Test
    public void failedSessionsReachNativeAsNoSession() throws Exception {
        JSONObject data = data();
        // data() is changed in place, so the next serve call reuses this object and must set
        // api_key back. A key the service does not match gives a 403 answer.
        serve(data.put("api_key", "otheruser"));
        assertEquals("initialized -2", startApp());
        // The service passes a non-array campaigns value through unchanged, so the client gets the
        // string "none" and still reports -2.
        serve(data.put("api_key", "sampleuser").put("campaigns", "none"));
        assertEquals("initialized -2", newSession(true));

        serveLauncherData();
        assertEquals("initialized 0", newSession(true));
        assertEquals(3, NoodleNewsClient.availableCampaignCount());
    }

    @Test
    public void supportResponsesStayUntilAcknowledged() throws Exception {
        startApp();
        String id = service.requests.get(0).getString("id");
        // The identifier is "NN-" plus the request id's first 8 characters, upper-cased with the
        // root locale so the result does not depend on the device language.
        assertEquals("NN-" + id.substring(0, 8).toUpperCase(Locale.ROOT), NoodleNewsClient.getSupportIdentifier());
        // IDs come comma-joined in ascending order here; acknowledging 7 leaves "9".
        assertEquals("7,9", NoodleNewsClient.getAllSupportResponseIDs());
        assertEquals("The crash is fixed in the next update.", NoodleNewsClient.getSupportResponseContent(9));

        NoodleNewsClient.acknowledgeSupportResponse(7);
        assertEquals("9", NoodleNewsClient.getAllSupportResponseIDs());
        newSession(true);
        // The same id is sent again, so the support identifier stays stable across sessions.
        assertEquals(id, service.requests.get(1).getString("id"));
        // The acknowledgement of 7 outlives the new session, so 9 is next; once 9 is acknowledged
        // too, the ID is 0 and the list is empty.
        assertEquals(9, NoodleNewsClient.getSupportResponseID());
        NoodleNewsClient.acknowledgeSupportResponse(9);
        assertEquals(0, NoodleNewsClient.getSupportResponseID());
        assertEquals("", NoodleNewsClient.getAllSupportResponseIDs());
    }
}
