/*
 * Tests creative selection, display and bookkeeping against the launcher data: which creatives
 * count as pending by type and torlop flag, the order of native and delegate callbacks when a
 * dialog is shown and closed, native creatives being handed out until hit or dismissed, video
 * caching, and the debug calls. Each test starts the app first, and some replace the served data
 * and begin a new session.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.ixvazo.host.Launcher;
import com.ixvazo.host.NativeHost;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class CreativeTest extends AppFixture {

    /**
     * Reads the URL that the dialog's web view last loaded, through Robolectric's WebView shadow.
     */
    private String loadedUrl(View view) {
        return shadowOf((WebView) view.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void pendingCreativesMatchTypeAndTorlop() throws Exception {
        startApp();
        // The plain forms ask for non-native, non-torlop creatives, while NATIVE asks only for
        // native ones; the launcher data has no torlop native creative.
        assertTrue(NoodleNewsClient.hasPendingCreative());
        assertTrue(NoodleNewsClient.hasPendingCreative(true));
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.NATIVE));
        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.NATIVE, true));

        JSONObject data = data();
        // Keeps only the second campaign and drops its second creative, leaving data in which the
        // default query finds nothing while a native creative is still pending.
        JSONObject nativeOnly = data.getJSONArray("campaigns").getJSONObject(1);
        nativeOnly.getJSONArray("creatives").remove(1);
        serve(data.put("campaigns", new JSONArray().put(nativeOnly)));
        newSession(false);
        assertFalse(NoodleNewsClient.hasPendingCreative());
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.NATIVE));
    }

    @Test
    public void shownCreativesTellNativeThenDelegateAndStopBeingPending() throws Exception {
        startApp();
        NoodleNewsClient.setDelegate(RECORDING_DELEGATE);
        NativeHost.calls.clear();
        // Without arguments the first non-torlop creative, 11, is shown; closing it aborts the
        // view and marks 11 viewed.
        NoodleNewsClient.showCreative();
        assertEquals("https://news.publisher.example/creatives/11.html", loadedUrl(shownView()));
        click(shownView().getView(), R.id.close_button);
        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.INTERSTITIAL));

        // The torlop creative 22 comes next; its action button opens the link and records a
        // positive dismissal.
        NoodleNewsClient.showCreative(true);
        click(shownView().getView(), R.id.creative_action);
        assertEquals("market://details?id=com.noodle.chef", shadowOf(activity).getNextStartedActivity().getDataString());
        // Each time, the native-side call comes before the matching delegate call.
        assertEquals(Arrays.asList("willShowCreative false", "delegate willShowCreative 11",
                "didDismissCreative false", "delegate didDismissCreative 11 false",
                "willShowCreative false", "delegate willShowCreative 22",
                "didDismissCreative true", "delegate didDismissCreative 22 true"), NativeHost.calls);

        // No unviewed torlop creative remains, so no dialog appears.
        NoodleNewsClient.showCreative(true);
        assertNull(shownView());
    }

    @Test
    public void nativeCreativesAreHandedOutUntilHitOrDismissed() throws Exception {
        startApp();
        // No native creative is torlop; the default query hands out native 21 first.
        assertNull(NoodleNewsClient.getNativeCreative(true));
        assertEquals(21, new JSONObject(NoodleNewsClient.getNativeCreative()).getInt("id"));
        // Hitting 21 marks it viewed and opens its link, so 23 is handed out next, and dismissing
        // 23 leaves none.
        NoodleNewsClient.hitNativeCreative(21);
        assertEquals("market://details?id=com.noodle.chef", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(23, new JSONObject(NoodleNewsClient.getNativeCreative()).getInt("id"));
        NoodleNewsClient.dismissedNativeCreative(23);
        assertNull(NoodleNewsClient.getNativeCreative());
    }

    @Test
    public void videoIsPendingOnceCachedAndShownFromItsFile() throws Exception {
        startApp();
        // Video 31 is cached under its creative id; the loop polls up to 250 times at 20 ms, about
        // five seconds, for the background download to finish.
        File video = new File(NoodleNewsClient.internal(NoodleNewsClient.Debug.key).getVideoCacheDirectoryPath(), "31");
        for (int i = 0; i < 250 && !NoodleNewsClient.hasPendingCreative(Creative.Type.VIDEO); i++) {
            Thread.sleep(20);
        }
        // The cached file must match the clip next to the data file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(Launcher.DATA.getParentFile(), "clip.mp4").toPath()), Files.readAllBytes(video.toPath()));

        NativeHost.calls.clear();
        // Forcing the video plays it from the cached file, and native hears shouldMuteAudio true
        // first.
        NoodleNewsClient.Debug.forceShowCreative(Creative.Type.VIDEO);
        assertEquals(Uri.fromFile(video).toString(), loadedUrl(shownView()));
        assertEquals("willShowCreative true", NativeHost.calls.get(0));
        // Deleting the file makes the video unretrieved again, so it stops counting as pending.
        assertTrue(video.delete());
        assertFalse(NoodleNewsClient.hasPendingCreative(Creative.Type.VIDEO));
    }

    @Test
    public void debugCallsResetViewsForceShowAndToggleLogging() throws Exception {
        startApp();
        // After 11 is closed, forcing INTERSTITIAL still shows it because viewed creatives are
        // included.
        NoodleNewsClient.showCreative();
        click(shownView().getView(), R.id.close_button);
        NoodleNewsClient.Debug.forceShowCreative(Creative.Type.INTERSTITIAL);
        assertEquals(11, shownView().getCreative().getId());
        click(shownView().getView(), R.id.close_button);
        // Resetting the viewed set makes interstitials pending again.
        NoodleNewsClient.Debug.resetCreativeViews();
        assertTrue(NoodleNewsClient.hasPendingCreative(Creative.Type.INTERSTITIAL));

        // Toggling debug logging decides whether the base client's log tag gets entries during a
        // new session.
        NoodleNewsClient.setDebugLoggingEnabled(true);
        newSession(false);
        assertFalse(ShadowLog.getLogsForTag("NoodleNewsBaseClient").isEmpty());
        ShadowLog.clear();
        NoodleNewsClient.setDebugLoggingEnabled(false);
        newSession(false);
        assertTrue(ShadowLog.getLogsForTag("NoodleNewsBaseClient").isEmpty());
    }
}
