/*
 * Static front for the whole client: every public call is forwarded to one shared client held in a
 * static field. Until startSession builds an instance of the configured class by reflection, that
 * field holds a no-op client that does nothing and answers 0, false or null. So startSession must
 * come first for any call to reach a working client. The internal overloads give the internal
 * operations only to callers that pass a non-null key of one of four nested key types. The native
 * methods let Java code report events to native code.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.MoreGamesFragment;
import com.obvilor.noodlenews.promotion.View;

import java.lang.reflect.Constructor;

import timber.log.Timber;

public class NoodleNewsClient {

    public static final String CLIENT_VERSION = "1.4.1";

    /**
     * Starts as the no-op client so every forwarder has a target before startSession; makeClient
     * also falls back to this type.
     */
    private static INoodleNewsBaseClient client = new ExceptionStateClient();

    private static INoodleNewsBaseClient makeClient(Activity activity, String apiKey, boolean shouldShowLocalNotifications) {
        INoodleNewsBaseClient newClient = null;
        try {
            // getConstructor finds only a public constructor taking exactly (Activity, String,
            // boolean), in that order.
            Constructor<?> constructor = NoodleNewsConfiguration.NOODLENEWS_CLASS.getConstructor(new Class[]{Activity.class, String.class, boolean.class});
            newClient = (INoodleNewsBaseClient) constructor.newInstance(activity, apiKey, shouldShowLocalNotifications);
        } catch (Exception e) {
            // Any failure ends here, including a missing constructor, an exception thrown inside
            // it (wrapped by newInstance) or a ClassCastException when the class does not
            // implement INoodleNewsBaseClient; the front then keeps answering with no-op defaults.
            e.printStackTrace();
            newClient = new ExceptionStateClient();
        }
        return newClient;
    }

    /**
     * Retry policy for NoodleNews Volley requests: a 30 second timeout
     * and no retries.
     */
    protected static class NewsRetryPolicy extends DefaultRetryPolicy  {
        /**
         * Zero retries means each request gets one attempt with a 30000 ms timeout, so the backoff
         * multiplier of 1 never comes into play.
         */
        public static final int NN_TIMEOUT_MS   = 30000;
        public static final int NN_MAX_RETRIES  = 0;
        public static final float NN_BACKOFF_MULT = 1f;
        public NewsRetryPolicy() {
            super(NN_TIMEOUT_MS, NN_MAX_RETRIES, NN_BACKOFF_MULT);
        }
    }

    /**
     * Internal operations of the client, reachable only by holders of an InternalKey.
     */
    public abstract static class NoodleNewsClientInternal {
        public abstract String getVideoCacheDirectoryPath();
        public abstract Campaign getCampaignById(int id);
        public abstract void resetCreativeViews();
        public abstract void showCreative(Creative creative);
        public abstract void viewCompleted(View view);
        public abstract void viewAborted(View view);
        public abstract void moreGamesDismissed();
        public abstract void forceShowCreative(Creative.Type type);
    }

    // Null while client is still the no-op client, which does not extend NoodleNewsClientInternal.
    private static NoodleNewsClientInternal internalClient() {
        return (client instanceof NoodleNewsClientInternal ? (NoodleNewsClientInternal) client : null);
    }

    /**
     * The key only acts as a gate: a null key gives null, and a non-null key still gives null
     * while the no-op client is in place; callers must check for null.
     */
    public static NoodleNewsClientInternal internal(Creative.InternalKey key) {
        return (key != null ? internalClient() : null);
    }

    public static NoodleNewsClientInternal internal(MoreGamesFragment.InternalKey key) {
        return (key != null ? internalClient() : null);
    }

    /**
     * Debug.InternalKey has a private constructor, so outside NoodleNewsClient only Debug's own
     * key field can supply one.
     */
    public static NoodleNewsClientInternal internal(Debug.InternalKey key) {
        return (key != null ? internalClient() : null);
    }

    public static NoodleNewsClientInternal internal(View.InternalKey key) {
        return (key != null ? internalClient() : null);
    }

    /**
     * Creates the configured client if it doesn't exist yet, then starts its session.
     */

    public static void startSession(Activity activity, String apiKey, boolean shouldShowLocalNotifications) {
        // The client is rebuilt only when the current one is not an instance of the configured
        // class. A second call after a successful build reuses the client and only restarts its
        // session. A call after a failed build, which left the no-op client, tries construction
        // again.
        if (!NoodleNewsConfiguration.NOODLENEWS_CLASS.isInstance(client)) {
            client = makeClient(activity, apiKey, shouldShowLocalNotifications);
        }
        // If construction failed, this reaches the no-op startSession, so no session starts and
        // later calls keep returning defaults.
        client.startSession(activity, shouldShowLocalNotifications);
    }

    public static void setDebugLoggingEnabled(boolean shouldDebugLog) {
        // uprootAll removes every planted Timber tree, including any the host app planted. Passing
        // false therefore silences all Timber logging in the process, and passing true twice still
        // leaves only one DebugTree.
        Timber.uprootAll();
        if (shouldDebugLog) {
            Timber.plant(new Timber.DebugTree());
        }
    }

    /**
     * This and the forwarders below pass arguments and results through unchanged.
     */
    public static void onNewIntent(Intent newIntent) {
        client.onNewIntent(newIntent);
    }

    public static void setDelegate(INoodleNewsClientDelegate newDelegate) {
        client.setDelegate(newDelegate);
    }

    public static int availableCampaignCount() {
        return client.availableCampaignCount();
    }

    public static boolean hasPendingCreative() {
        return client.hasPendingCreative();
    }

    public static boolean hasPendingCreative(boolean isTorlop) {
        return client.hasPendingCreative(isTorlop);
    }

    public static boolean hasPendingCreative(Creative.Type creativeType) {
        return client.hasPendingCreative(creativeType);
    }

    public static boolean hasPendingCreative(Creative.Type creativeType, boolean isTorlop) {
        return client.hasPendingCreative(creativeType, isTorlop);
    }

    public static boolean hasPushCampaign() {
        return client.hasPushCampaign();
    }

    public static boolean showPushCampaign() {
        return client.showPushCampaign();
    }

    public static void showCreative() {
        client.showCreative();
    }

    public static void showCreative(boolean isTorlop) {
        client.showCreative(isTorlop);
    }

    /**
     * Returns null while no session client exists, so callers must handle null.
     */
    public static String getNativeCreative() {
        return client.getNativeCreative();
    }

    public static String getNativeCreative(boolean isTorlop) {
        return client.getNativeCreative(isTorlop);
    }

    public static void hitNativeCreative(int creativeId) {
        client.hitNativeCreative(creativeId);
    }

    public static void dismissedNativeCreative(int creativeId) {
        client.dismissedNativeCreative(creativeId);
    }

    public static void showMoreGames() {
        client.showMoreGames();
    }

    public static String getSupportIdentifier() {
        return client.getSupportIdentifier();
    }

    public static String getAllSupportResponseIDs() {
        return client.getAllSupportResponseIDs();
    }

    /**
     * Before a session this returns 0 from the no-op client.
     */
    public static int getSupportResponseID() {
        return client.getSupportResponseID();
    }

    public static String getSupportResponseContent(int replyID) {
        return client.getSupportResponseContent(replyID);
    }

    public static void acknowledgeSupportResponse(int replyID) {
        client.acknowledgeSupportResponse(replyID);
    }

    public static class Debug {

        /**
         * Created once in this class. It is the key that every Debug helper passes to internal.
         */
        protected static InternalKey key = new InternalKey();

        /**
         * Native methods take their bodies from a loaded native library; calling one before that
         * library is loaded throws UnsatisfiedLinkError.
         */
        public static native String nativeGetNativeCreative();

        public static void resetCreativeViews() {
            // Null when no working client exists; the reset is then skipped without any error.
            NoodleNewsClientInternal newsClient = NoodleNewsClient.internal(key);
            if (newsClient != null) {
                newsClient.resetCreativeViews();
            }
        }

        public static void forceShowCreative(Creative.Type type) {
            NoodleNewsClientInternal newsClient = NoodleNewsClient.internal(key);
            if (newsClient != null) {
                newsClient.forceShowCreative(type);
            }
        }

        public static native void nativeDismissedNativeCreative(int creativeId);
        public static native void nativeShowCreative();
        public static native void nativeHitNativeCreative(int creativeId);
        public static native void nativeShowMoreGames();
        public static native boolean nativeHasPendingCreative();

        public static class InternalKey {
            private InternalKey() {}
        }

        public static native String nativeGetSupportIdentifier();

        public static native int nativeGetSupportResponseID();

        public static native String nativeGetSupportResponseContent(int replyID);

        public static native void nativeAcknowledgeSupportResponse(int replyID);
    }

    /**
     * Java-to-native event reports. NativeNoodleNewsClientDelegate calls the first four as
     * creatives and the more-games list are shown and dismissed.
     */
    public static native void nativeWillShowCreative(boolean shouldMuteAudio);
    public static native void nativeDidDismissCreative(boolean tookPositiveAction);
    public static native void nativeWillShowMoreGames();
    public static native void nativeDidDismissMoreGames();
    /**
     * Receives the int of a NativeResult: 0 for GOOD, -1 for BAD, -2 for NO_SESSION.
     */
    public static native void nativeInitialized(int initializationResult);

    /**
     * Fallback used before startSession and after a failed reflective build. Every method is empty
     * or returns 0, false or null.
     */
    private static class ExceptionStateClient implements INoodleNewsBaseClient {

        public void startSession(Activity activity, boolean shouldShowLocalNotifications) {}
        public void onNewIntent(Intent newIntent) {}
        public void setDelegate(INoodleNewsClientDelegate newDelegate) {}
        public int availableCampaignCount() { return (0); }
        public boolean hasPendingCreative() { return (false); }
        public boolean hasPendingCreative(boolean isTorlop) { return (false); }
        public boolean hasPendingCreative(Creative.Type type) { return (false); }
        public boolean hasPushCampaign() { return (false); }
        public boolean showPushCampaign() { return (false); }
        public boolean hasPendingCreative(Creative.Type type, boolean isTorlop) { return (false); }
        public void showCreative() {}
        public void showCreative(boolean isTorlop){}
        public String getNativeCreative() { return (null); }
        public String getNativeCreative(boolean isTorlop) { return (null); }
        public void hitNativeCreative(int creativeId) {}
        public void dismissedNativeCreative(int creativeId) {}
        public void showMoreGames() {}

        public String getSupportIdentifier() { return (null); }
        public String getAllSupportResponseIDs() { return (null); }
        public int getSupportResponseID() { return (0); }
        public String getSupportResponseContent(int replyID) { return (null); }
        public void acknowledgeSupportResponse(int replyID) {}
    }
}
