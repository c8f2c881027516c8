/*
 * Stand-in for the game's native half, which belongs to the game engine: a Robolectric shadow of
 * NoodleNewsClient's native callbacks that prints each call and keeps it for runs and tests.
 */
package com.ixvazo.host;

import com.obvilor.noodlenews.NoodleNewsClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(NoodleNewsClient.class)
public class NativeHost {

    public static final List<String> calls = new ArrayList<>();

    public static void heard(String call) {
        System.out.println("native: " + call);
        calls.add(call);
    }

    @Implementation
    protected static void nativeWillShowCreative(boolean shouldMuteAudio) {
        heard("willShowCreative " + shouldMuteAudio);
    }

    @Implementation
    protected static void nativeDidDismissCreative(boolean tookPositiveAction) {
        heard("didDismissCreative " + tookPositiveAction);
    }

    @Implementation
    protected static void nativeWillShowMoreGames() {
        heard("willShowMoreGames");
    }

    @Implementation
    protected static void nativeDidDismissMoreGames() {
        heard("didDismissMoreGames");
    }

    @Implementation
    protected static void nativeInitialized(int initializationResult) {
        heard("initialized " + initializationResult);
    }
}
