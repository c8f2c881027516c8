/*
 * Drives the more-games page end to end under Robolectric. After NoodleNewsClient.showMoreGames
 * and an idled main looper, the fragment found by MoreGamesFragment.TAG must load the expected URL
 * and show the support identifier and app version. It must hand link taps to an outside activity,
 * and on close leave native and delegate calls in a fixed order.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixvazo.host.NativeHost;
import com.obvilor.noodlenews.promotion.MoreGamesFragment;

import org.junit.Test;

import java.util.Arrays;

public class MoreGamesTest extends AppFixture {

    @Test
    public void moreGamesPageOpensLinksOutsideAndCloses() throws Exception {
        startApp();
        NoodleNewsClient.setDelegate(RECORDING_DELEGATE);
        // Clearing first means the exact list compared at the end holds only this page's calls,
        // not those heard while the app started.
        NativeHost.calls.clear();
        NoodleNewsClient.showMoreGames();
        // Runs what showMoreGames queued on the main thread, so the fragment is there before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View page = activity.getFragmentManager().findFragmentByTag(MoreGamesFragment.TAG).getView();
        WebView webView = (WebView) page.findViewById(R.id.web_view);
        assertEquals("https://news.publisher.example/more_games/?bundle_id=net.prime31&platform=android&version=1.4.1&amzn=1",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(NoodleNewsClient.getSupportIdentifier(), ((TextView) page.findViewById(R.id.more_games_support_id)).getText().toString());
        assertEquals("1.4.1(15)", ((TextView) page.findViewById(R.id.more_games_app_version)).getText().toString());

        // True means the WebView does not load the link itself, and the next line expects the same
        // URL as the data of a started activity instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://news.publisher.example/games/racer"));
        assertEquals("https://news.publisher.example/games/racer", shadowOf(activity).getNextStartedActivity().getDataString());

        click(page, R.id.close_button);
        // For both showing and dismissing, native hears the call before the delegate does.
        assertEquals(Arrays.asList("willShowMoreGames", "delegate willShowMoreGames",
                "didDismissMoreGames", "delegate didDismissMoreGames"), NativeHost.calls);
    }
}
