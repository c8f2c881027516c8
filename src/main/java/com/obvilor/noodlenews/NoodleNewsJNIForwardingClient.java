/*
 * Client that reports session results and display events to native code through NoodleNewsClient's
 * native methods, while still letting one Java delegate hear the same events. The constructor
 * installs a native-forwarding delegate. setDelegate does not replace that delegate but stores the
 * given one inside it as a sub-delegate. Each event then goes first to native code and then to the
 * sub-delegate if one is set.
 */
package com.obvilor.noodlenews;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.obvilor.noodlenews.promotion.Creative;

import timber.log.Timber;

/**
 * The client that sends all its messages to the delegates that are set up
 * for the native layer.
 */
public class NoodleNewsJNIForwardingClient extends NoodleNewsBaseClient implements INoodleNewsJNIForwardingClient {

    public NoodleNewsJNIForwardingClient(Activity activity, String apiKey, boolean shouldShowLocalNotifications) {
        super(activity, apiKey, shouldShowLocalNotifications);
        // Assigned after the base constructor runs, so this replaces whatever the base constructor
        // left in delegate.
        this.delegate = new NativeNoodleNewsClientDelegate();
    }

    public void setDelegate(INoodleNewsClientDelegate subDelegate) {
        if (this.delegate != null) {
            // Checks for this exact class, so if delegate were ever some other type the call would
            // do nothing. Passing null clears the sub-delegate.
            if (this.delegate.getClass() == NativeNoodleNewsClientDelegate.class) {
                NativeNoodleNewsClientDelegate nativeClientDelegate = (NativeNoodleNewsClientDelegate)this.delegate;
                nativeClientDelegate.setSubDelegate(subDelegate);
            }
        }
    }


    protected void sessionResponseParsed(boolean didParseResponse) {
        // A response that could not be parsed is reported as NO_SESSION (-2), not BAD (-1).
        INoodleNewsBaseClient.NativeResult result = (didParseResponse ? INoodleNewsBaseClient.NativeResult.GOOD : INoodleNewsBaseClient.NativeResult.NO_SESSION);
        Timber.d("Setting native initialized, with native result " + (result == INoodleNewsBaseClient.NativeResult.GOOD ? "GOOD" : "NO_SESSION"));
        NoodleNewsClient.nativeInitialized(result.getValue());
    }

    protected void parseSessionError(VolleyError error) {
        Timber.d("FAILED SESSION START " + error.getMessage());
        Timber.d("Session Parse error, setting native initialized BAD");
        // A Volley error also sends NO_SESSION (-2), so native code gets the same value for both
        // failure paths.
        NoodleNewsClient.nativeInitialized(INoodleNewsBaseClient.NativeResult.NO_SESSION.getValue());
    }

    private class NativeNoodleNewsClientDelegate implements INoodleNewsClientDelegate {

        /**
         * Null until setDelegate is called; each callback checks for null before forwarding.
         */
        private INoodleNewsClientDelegate subDelegate;

        public NativeNoodleNewsClientDelegate() {}

        public void setSubDelegate(INoodleNewsClientDelegate subDelegate) {
            this.subDelegate = subDelegate;
        }

        public void willShowCreative(Creative creative, boolean shouldMuteAudio) {
            // Native code is told first, so it hears about the creative before any Java
            // sub-delegate does.
            NoodleNewsClient.nativeWillShowCreative(shouldMuteAudio);
            if (this.subDelegate != null) {
                this.subDelegate.willShowCreative(creative, shouldMuteAudio);
            }
        }

        public void didDismissCreative(Creative creative, boolean tookPositiveAction) {
            NoodleNewsClient.nativeDidDismissCreative(tookPositiveAction);
            if (this.subDelegate != null) {
                this.subDelegate.didDismissCreative(creative, tookPositiveAction);
            }
        }

        public void willShowMoreGames() {
            NoodleNewsClient.nativeWillShowMoreGames();
            if (this.subDelegate != null) {
                this.subDelegate.willShowMoreGames();
            }
        }

        public void didDismissMoreGames() {
            NoodleNewsClient.nativeDidDismissMoreGames();
            if (this.subDelegate != null) {
                this.subDelegate.didDismissMoreGames();
            }
        }
    }
}
