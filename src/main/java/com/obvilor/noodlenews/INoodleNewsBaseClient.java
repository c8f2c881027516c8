package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Intent;

import com.obvilor.noodlenews.promotion.Creative;

/**
 * All the functions for INoodleNewsClient that can safely be exported
 * to other platforms.
 */

public interface INoodleNewsBaseClient {

    /**
     * Key names used in the JSON exchanged with the NoodleNews service; renaming any of them
     * changes what is sent or read.
     */
    public static final String CAMPAIGNS_KEY = "campaigns";
    public static final String GAMELIST_KEY = "games";
    public static final String GAME_DETAILS_KEY = "game_details";
    /**
     * Shares the value "games" with GAMELIST_KEY, so both lists live under the same key name in
     * their respective payloads.
     */
    public static final String INSTALLEDGAMES_KEY = "games";
    /**
     * The device identifier is sent under the short key "id", not "uuid".
     */
    public static final String UUID_KEY = "id";
    public static final String ADID_KEY = "advertising_id";
    public static final String AD_TRACKING_KEY = "advertising_limit_tracking";
    public static final String COUNTRY_CODE_KEY = "country";
    public static final String LANGUAGE_CODE_KEY = "language";
    public static final String PUSH_TOKEN_KEY = "push_token";
    public static final String SUPPORT_RESPONSES = "support_responses";
    public static final String SUPPORT_IDENTIFIER = "support_id";



    /**
     * Starts the client session with NoodleNews.
     * @param activity the current Activity
     */
    void startSession(Activity activity, boolean shouldShowLocalNotifications);

    /**
     * To be called by the Activity onNewIntent to grab the intent and get details on
     * which local push campaign was launched.
     */
    void onNewIntent(Intent intent);

    /**
     * Setter for the delegate callbacks
     */
    void setDelegate(INoodleNewsClientDelegate delegate);

    /**
     * Returns the number of Campaigns available.
     */
    int availableCampaignCount();

    /**
     * Check if there is currently a creative in the queue waiting to be shown.
     * @return Whether or not any creative has been retrieved and isn't yet shown.
     */
    boolean hasPendingCreative();

    /**
     * Check if there is currently a creative in the queue waiting to be shown.
     * @return Whether or not any creative has been retrieved and isn't yet shown.
     */
    boolean hasPendingCreative(boolean isTorlop);

    /**
     * Check if there is currently a creative with the desired type in the queue waiting to be shown.
     * @param type The type of creative that we want to check is pending
     * @return Whether or not a creative with the given type has been retrieved and isn't yet shown.
     */
    boolean hasPendingCreative(Creative.Type type);

    /**
     * Check if there is currently a creative with the desired type in the queue waiting to be shown.
     * @param type The type of creative that we want to check is pending
     * @return Whether or not a creative with the given type has been retrieved and isn't yet shown.
     */
    boolean hasPendingCreative(Creative.Type type, boolean isTorlop);

    /**
     * Check if there is currently a local push campaign in the proper window to be shown.
     * @return whether the local push campaign is inside of display window and good to show.
     */
    boolean hasPushCampaign();

    /**
     * Shows the local push campaign, if any, as a creative.
     * @return if the creative became shown or not.
     */
    boolean showPushCampaign();

    /**
     * Display the creative in the queue.
     */
    void showCreative();

    /**
     * Display the creative in the queue.
     */
    void showCreative(boolean isTorlop);

    /**
     * Get the current native creative JSON data, if any, in the queue.
     * @return the creative JSON data in string form
     */
    String getNativeCreative();

    /**
     * Get the current native creative JSON data, if any, in the queue.
     * @return the creative JSON data in string form
     */
    String getNativeCreative(boolean isTorlop);

    /**
     * Marks a native creative as hit.
     * @param creativeId the id
     */
    void hitNativeCreative(int creativeId);

    /**
     * Marks a native creative as dismissed.
     */
    void dismissedNativeCreative(int creativeId);

    /**
     * Show the more games list
     */
    void showMoreGames();

    /**
     * Gets the current support identifier.
     */
    String getSupportIdentifier();

    /**
     * Gets the IDs of all of the current support responses.
     */
    String getAllSupportResponseIDs();

    /**
     * Gets the ID of the current pending support response.
     */
    int getSupportResponseID();

    /**
     * Get the content of the given support response.
     */
    String getSupportResponseContent(int replyID);

    /**
     * Marks the support response as acknowledged by the user.
     */
    void acknowledgeSupportResponse(int replyID);


    /**
     * Result codes passed to native code through nativeInitialized; native callers compare against
     * these integers, so the numbers must stay stable.
     */
    enum NativeResult {
        /**
         * Zero means the session started and its response was parsed.
         */
        GOOD(0),
        /**
         * Negative values are failures; NO_SESSION is the code sent both when the response could
         * not be parsed and when the request failed.
         */
        BAD(-1),
        NO_SESSION(-2);

        protected int value;

        NativeResult(int newVal) {
            this.value = newVal;
        }

        /**
         * Returns the integer value reported to native code.
         * @return integer value of the result
         */
        public int getValue() {
            // This is the integer native code receives, not the ordinal, so reordering the
            // constants does not change it.
            return value;
        }
    }
}
