/*
 * The host's part of a run, standing in for the game that starts the app: serves the stand-in
 * service, starts MainActivity under Robolectric, waits for native to hear the session, runs the
 * services the app started, as Android would, and prints the notifications posted.
 * mvn -q test -Dtest=Launcher [-Dnoodlenews.data=FILE]
 */
package com.ixvazo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.ixvazo.main.MainActivity;
import com.obvilor.noodlenews.NoodleNewsClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static final File DATA = new File(System.getProperty("noodlenews.data", "stubs/host/news.json"));

    @Test
    public void run() throws Exception {
        NewsService.serve(DATA);
        NoodleNewsClient.setDebugLoggingEnabled(true);
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitNative("initialized");
        runStartedServices();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Idles the main looper until native has heard a call that starts with the given words.
     */
    public static String awaitNative(String call) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String heard : NativeHost.calls) {
                if (heard.startsWith(call)) {
                    return heard;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("native never heard " + call);
    }

    /**
     * Runs the intent services that the app started and returns how many.
     */
    public static int runStartedServices() throws ClassNotFoundException {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent)
                    .create().handleIntent().destroy();
            count++;
        }
        return count;
    }
}
