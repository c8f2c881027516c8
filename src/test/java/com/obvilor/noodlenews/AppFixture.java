/*
 * Gives each Robolectric test a fresh client and a served session data file, plus helpers to
 * launch the app, start new sessions and drive the shown dialog. serveLauncherData runs before
 * each test. startApp and newSession clear the recorded native calls and then wait on
 * Launcher.awaitNative for "initialized". A test that calls serve must start a new session
 * afterwards for the new data to reach the client.
 */
package com.obvilor.noodlenews;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvazo.host.Launcher;
import com.ixvazo.host.NativeHost;
import com.ixvazo.host.NewsService;
import com.ixvazo.main.MainActivity;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * The shared setup: the stand-in service with the launcher's data file, and the app started as the
 * launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {

    protected NewsService service;
    protected MainActivity activity;

    /**
     * Records the delegate's calls beside native's, so that their order shows.
     */
    protected static final INoodleNewsClientDelegate RECORDING_DELEGATE = new INoodleNewsClientDelegate() {
        public void willShowCreative(Creative creative, boolean shouldMuteAudio) {
            NativeHost.calls.add("delegate willShowCreative " + creative.getId());
        }

        public void didDismissCreative(Creative creative, boolean tookPositiveAction) {
            NativeHost.calls.add("delegate didDismissCreative " + creative.getId() + " " + tookPositiveAction);
        }

        public void willShowMoreGames() {
            NativeHost.calls.add("delegate willShowMoreGames");
        }

        public void didDismissMoreGames() {
            NativeHost.calls.add("delegate didDismissMoreGames");
        }
    };

    @Before
    public void serveLauncherData() throws Exception {
        // The client outlives a test in Robolectric's sandbox; each test begins as a new process.
        Field client = NoodleNewsClient.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(null, null);
        service = NewsService.serve(Launcher.DATA);
    }

    /**
     * Reads the launcher's data file afresh on each call, so a test can edit the returned object
     * without changing the file.
     */
    protected JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Launcher.DATA.toPath()), "UTF-8"));
    }

    /**
     * Writes the edited data to a temporary file and serves that file in place of the launcher's.
     */
    protected void serve(JSONObject data) throws Exception {
        File file = File.createTempFile("news", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        service = NewsService.serve(file);
    }

    protected String startApp() throws Exception {
        NativeHost.calls.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Launcher.awaitNative("initialized");
    }

    protected String newSession(boolean shouldShowLocalNotifications) throws Exception {
        NativeHost.calls.clear();
        NoodleNewsClient.startSession(activity, "sampleuser", shouldShowLocalNotifications);
        return Launcher.awaitNative("initialized");
    }

    /**
     * Idles the main looper first so that a pending fragment transaction from showCreative is
     * committed; returns null when no creative dialog is shown.
     */
    protected View shownView() {
        shadowOf(Looper.getMainLooper()).idle();
        return (View) activity.getFragmentManager().findFragmentByTag(View.TAG);
    }

    /**
     * Idles after the click so the dismissal and the dialog's onDestroy callbacks have run before
     * the test checks state.
     */
    protected void click(android.view.View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
