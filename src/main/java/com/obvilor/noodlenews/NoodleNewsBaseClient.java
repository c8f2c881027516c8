/*
 * Runs a session against the NoodleNews server and answers the game's queries from what the last
 * parsed reply held. startSession posts a device description with Volley. A parsed reply replaces
 * the campaigns, game details and support responses, starts video downloads and, if enabled, posts
 * local notifications. hasPendingCreative, showCreative(boolean), getNativeCreative and
 * forceShowCreative go through findCreative, which skips creatives whose ids are in the viewed set
 * kept in shared preferences; closed views, native hits and dismissals add to that set. Until the
 * first reply arrives the campaign list is empty, so every lookup finds nothing.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.MoreGamesFragment;
import com.obvilor.noodlenews.promotion.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

/**
 * The client that talks to the NoodleNews service and keeps the campaigns of the last session.
 */
public class NoodleNewsBaseClient extends NoodleNewsClient.NoodleNewsClientInternal implements INoodleNewsBaseClient {

    /**
     * One preferences file holds the device UUID, push token, last game list and the viewed and
     * acknowledged id sets; the push registration service writes its token to a file of this same
     * name, so the two names must stay equal.
     */
    private static final String PREFERENCES_NAME = "noodlenews";
    /**
     * String set of creative ids that were shown, hit or dismissed; findCreative skips them unless
     * includeViewed is set.
     */
    private static final String VIEWED_KEY = "viewed_creatives";
    /**
     * String set of support response ids the user acknowledged; openSupportResponseIDs leaves them
     * out.
     */
    private static final String ACKNOWLEDGED_KEY = "acknowledged_support_responses";
    private static final String CHANNEL_ID = "noodlenews";

    protected Activity activity;
    /**
     * May stay null; every callback site checks it before calling.
     */
    protected INoodleNewsClientDelegate delegate;
    protected boolean _sessionStarted;
    /**
     * Id of a campaign to show from a push; -1 means none, and showPushCampaign sets it back to -1
     * after a successful show.
     */
    protected int pushedCampaignId = -1;

    private final String apiKey;
    private boolean shouldShowLocalNotifications;
    /**
     * Built by the first startSession and reused by later ones.
     */
    private RequestQueue queue;
    /**
     * Replaced whole by each parsed session reply; empty until the first one.
     */
    private List<Campaign> campaigns = new ArrayList<>();
    private JSONObject gameDetails = new JSONObject();
    private String supportIdentifier;
    private JSONArray supportResponses = new JSONArray();

    /**
     * The activity given here is replaced by the one passed to each startSession.
     */
    public NoodleNewsBaseClient(Activity activity, String apiKey, boolean shouldShowLocalNotifications) {
        this.activity = activity;
        this.apiKey = apiKey;
        this.shouldShowLocalNotifications = shouldShowLocalNotifications;
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a copy, because the set from getStringSet must not be changed in place; callers may
     * change the copy and write it back.
     */
    private Set<String> stringSet(String key) {
        return new HashSet<>(preferences().getStringSet(key, Collections.<String>emptySet()));
    }

    /**
     * Read, copy, write back: the value is stored as a decimal string, so 21 becomes "21", which
     * is the form findCreative compares; adding an id already present leaves the set as it was.
     */
    private void addToStringSet(String key, int value) {
        Set<String> values = stringSet(key);
        values.add(String.valueOf(value));
        preferences().edit().putStringSet(key, values).apply();
    }

    public void startSession(Activity activity, boolean shouldShowLocalNotifications) {
        this.activity = activity;
        this.shouldShowLocalNotifications = shouldShowLocalNotifications;
        _sessionStarted = true;
        // Built on the application context and reused by every later session.
        if (queue == null) {
            queue = Volley.newRequestQueue(activity.getApplicationContext());
        }
        JSONObject body = new JSONObject();
        try {
            // The UUID is made once and persisted, so every later session reports the same device
            // id.
            String uuid = preferences().getString(UUID_KEY, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                preferences().edit().putString(UUID_KEY, uuid).apply();
            }
            body.put(UUID_KEY, uuid);
            body.put(COUNTRY_CODE_KEY, Locale.getDefault().getCountry());
            body.put(LANGUAGE_CODE_KEY, Locale.getDefault().getLanguage());
            // Token written by the push registration service; while none is stored the value is
            // null, and JSONObject.put with null leaves the field out of the body.
            body.put(PUSH_TOKEN_KEY, preferences().getString(PUSH_TOKEN_KEY, null));
            body.put(INSTALLEDGAMES_KEY, installedGames());
        } catch (JSONException e) {
            Timber.e(e, "Could not build the session request");
        }
        // The API key becomes the last path segment, for example session/sampleuser.
        String url = NoodleNewsConfiguration.SERVER_URL + "session/" + apiKey;
        Timber.d("Starting session " + url + " " + body);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                response -> {
                    // The sessionResponseParsed hook runs on success and on failure, but videos
                    // and notifications follow only on success. The notification flag is read from
                    // the field when the reply arrives, so the value passed to the latest
                    // startSession applies.
                    boolean parsed = parseSessionResponse(response);
                    sessionResponseParsed(parsed);
                    if (parsed) {
                        retrieveVideos();
                        if (this.shouldShowLocalNotifications) {
                            postLocalNotifications();
                        }
                    }
                },
                this::parseSessionError);
        request.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
        queue.add(request);
    }

    /**
     * The bundle ids of the last received game list that are installed on this device.
     */
    private JSONArray installedGames() throws JSONException {
        // The list comes from the previous reply, stored by parseSessionResponse, so the first
        // session on a device sends an empty array.
        JSONArray games = new JSONArray(preferences().getString(GAMELIST_KEY, "[]"));
        JSONArray installed = new JSONArray();
        for (int i = 0; i < games.length(); i++) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not on the
                // device, and that id is skipped.
                activity.getPackageManager().getPackageInfo(games.getString(i), 0);
                installed.put(games.getString(i));
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed.
            }
        }
        return installed;
    }

    private boolean parseSessionResponse(JSONObject response) {
        Timber.d("Session response " + response);
        try {
            // Everything is parsed into locals before any field changes, so a reply without the
            // campaigns array, or with a malformed campaign, returns false and leaves the previous
            // session's state whole.
            List<Campaign> parsed = new ArrayList<>();
            JSONArray list = response.getJSONArray(CAMPAIGNS_KEY);
            for (int i = 0; i < list.length(); i++) {
                parsed.add(new Campaign(list.getJSONObject(i)));
            }
            // Game list, details and support data are optional: missing details or responses
            // become empty, and a missing support identifier becomes null.
            JSONArray games = response.optJSONArray(GAMELIST_KEY);
            JSONObject details = response.optJSONObject(GAME_DETAILS_KEY);
            JSONArray responses = response.optJSONArray(SUPPORT_RESPONSES);
            campaigns = parsed;
            gameDetails = (details != null ? details : new JSONObject());
            supportIdentifier = response.optString(SUPPORT_IDENTIFIER, null);
            supportResponses = (responses != null ? responses : new JSONArray());
            // The stored game list is overwritten only when the reply carries one, so the last
            // known list survives replies without it.
            if (games != null) {
                preferences().edit().putString(GAMELIST_KEY, games.toString()).apply();
            }
            return true;
        } catch (JSONException e) {
            Timber.e(e, "Could not parse the session response");
            return false;
        }
    }

    /**
     * Overridable hook; the base version only logs.
     */
    protected void sessionResponseParsed(boolean didParseResponse) {
        Timber.d("Session response parsed: " + didParseResponse);
    }

    protected void parseSessionError(VolleyError error) {
        Timber.d("Session failed: " + error);
    }

    /**
     * Starts one download for each video creative; Creative.retrieve returns at once when the file
     * is already cached, so later sessions do not fetch it again.
     */
    private void retrieveVideos() {
        for (Campaign campaign : campaigns) {
            for (Creative creative : campaign.getCreatives()) {
                if (creative.getType() == Creative.Type.VIDEO) {
                    creative.retrieve();
                }
            }
        }
    }

    /**
     * Posts one notification for each campaign that has a push message and whose window contains
     * the current moment; creating a channel again with the same id does not duplicate it.
     */
    private void postLocalNotifications() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "NoodleNews", NotificationManager.IMPORTANCE_DEFAULT));
        for (Campaign campaign : campaigns) {
            if (campaign.getPushMessage() != null && campaign.isInPushWindow()) {
                // SINGLE_TOP lets a running instance at the top of the task receive the tap
                // through onNewIntent instead of a new instance being created; the campaign id
                // travels as a string extra.
                Intent intent = new Intent(activity, activity.getClass())
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("notification_campaign_id", String.valueOf(campaign.getId()));
                // The campaign id is both the request code and, below, the notification id, so
                // each campaign gets its own intent and posting it again in a later session
                // replaces the earlier notification.
                PendingIntent pendingIntent = PendingIntent.getActivity(activity, campaign.getId(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification notification = new Notification.Builder(activity, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                        .setContentText(campaign.getPushMessage())
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build();
                manager.notify(campaign.getId(), notification);
                Timber.d("Posted local push campaign " + campaign.getId());
            }
        }
    }

    /**
     * Forwards to the overridable hook; the base hook ignores the intent.
     */
    public void onNewIntent(Intent intent) {
        onNewIntentPrivate(intent);
    }

    protected void onNewIntentPrivate(Intent intent) {}

    public void setDelegate(INoodleNewsClientDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Counts the campaigns of the last parsed reply, whether or not any of their creatives are
     * still pending.
     */
    public int availableCampaignCount() {
        return campaigns.size();
    }

    /**
     * The first creative of the given campaigns that is retrieved, of the given type (null: any but
     * NATIVE) and torlop flag (null: either), and not viewed unless includeViewed.
     */
    private Creative findCreative(List<Campaign> from, Creative.Type type, Boolean isTorlop, boolean includeViewed) {
        // Campaigns are searched in the order the server listed them, then the creatives within
        // each, and the first match wins. For example, with type null and isTorlop false, an
        // unviewed native creative is skipped, a video whose download has not finished is skipped
        // because isRetrieved checks the cached file, and the first unviewed non-torlop
        // interstitial after them is returned.
        Set<String> viewed = stringSet(VIEWED_KEY);
        for (Campaign campaign : from) {
            for (Creative creative : campaign.getCreatives()) {
                // A null type means any type except NATIVE, so native creatives are found only
                // when NATIVE is asked for.
                boolean typeMatches = (type == null ? creative.getType() != Creative.Type.NATIVE : creative.getType() == type);
                if (typeMatches && (isTorlop == null || creative.isTorlop() == isTorlop)
                        && (includeViewed || !viewed.contains(String.valueOf(creative.getId())))
                        && creative.isRetrieved()) {
                    return creative;
                }
            }
        }
        return null;
    }

    /**
     * Unlike findCreative, this ignores type, torlop flag, viewed state and retrieval; the first
     * campaign holding the id wins.
     */
    private Creative findCreativeById(int creativeId) {
        for (Campaign campaign : campaigns) {
            Creative creative = campaign.getCreative(creativeId);
            if (creative != null) {
                return creative;
            }
        }
        return null;
    }

    /**
     * The no-argument form asks for non-torlop creatives only, not for either kind.
     */
    public boolean hasPendingCreative() {
        return hasPendingCreative(false);
    }

    public boolean hasPendingCreative(boolean isTorlop) {
        return findCreative(campaigns, null, isTorlop, false) != null;
    }

    public boolean hasPendingCreative(Creative.Type type) {
        return hasPendingCreative(type, false);
    }

    public boolean hasPendingCreative(Creative.Type type, boolean isTorlop) {
        return findCreative(campaigns, type, isTorlop, false) != null;
    }

    /**
     * Null when no current campaign has pushedCampaignId (so always while it is -1) or that
     * campaign is outside its push window; otherwise the first unviewed, retrieved, non-native
     * creative of that campaign, torlop or not.
     */
    private Creative pushCampaignCreative() {
        Campaign campaign = getCampaignById(pushedCampaignId);
        if (campaign == null || !campaign.isInPushWindow()) {
            return null;
        }
        return findCreative(Collections.singletonList(campaign), null, null, false);
    }

    public boolean hasPushCampaign() {
        return pushCampaignCreative() != null;
    }

    public boolean showPushCampaign() {
        Creative creative = pushCampaignCreative();
        if (creative == null) {
            return false;
        }
        showCreative(creative);
        // Cleared only after a successful show, so later calls return false until pushedCampaignId
        // is set again.
        pushedCampaignId = -1;
        return true;
    }

    public void showCreative() {
        showCreative(false);
    }

    public void showCreative(boolean isTorlop) {
        Creative creative = findCreative(campaigns, null, isTorlop, false);
        if (creative != null) {
            showCreative(creative);
        }
    }

    /**
     * Bypasses findCreative, so any creative passed in is shown, viewed or not. The delegate hears
     * of it before the dialog exists, and shouldMuteAudio is true exactly for video creatives.
     */
    public void showCreative(Creative creative) {
        if (delegate != null) {
            delegate.willShowCreative(creative, creative.getType() == Creative.Type.VIDEO);
        }
        // Only ids are passed; the dialog looks the creative up again through getCampaignById, so
        // it must belong to a campaign of the current session when the dialog is created.
        Bundle arguments = new Bundle();
        arguments.putInt("campaign_id", creative.getCampaignId());
        arguments.putInt("creative_id", creative.getId());
        View view = new View();
        view.setArguments(arguments);
        // show commits the fragment transaction asynchronously, so the dialog appears on a later
        // pass of the main loop; the tests idle the looper for this reason.
        view.show(activity.getFragmentManager(), View.TAG);
    }

    public void viewCompleted(View view) {
        viewDismissed(view, true);
    }

    public void viewAborted(View view) {
        viewDismissed(view, false);
    }

    /**
     * Both outcomes mark the creative viewed before the delegate is told, so a delegate that
     * checks for pending creatives already sees it excluded.
     */
    private void viewDismissed(View view, boolean tookPositiveAction) {
        addToStringSet(VIEWED_KEY, view.getCreative().getId());
        if (delegate != null) {
            delegate.didDismissCreative(view.getCreative(), tookPositiveAction);
        }
    }

    public String getNativeCreative() {
        return getNativeCreative(false);
    }

    /**
     * Returns the creative's raw JSON text through Creative.toString, or null when none matches;
     * handing one out does not mark it viewed, so the same one comes back until it is hit or
     * dismissed.
     */
    public String getNativeCreative(boolean isTorlop) {
        Creative creative = findCreative(campaigns, Creative.Type.NATIVE, isTorlop, false);
        return (creative != null ? creative.toString() : null);
    }

    /**
     * An unknown id does nothing, not even being recorded; a known one is marked viewed and its
     * link opened.
     */
    public void hitNativeCreative(int creativeId) {
        Creative creative = findCreativeById(creativeId);
        if (creative != null) {
            addToStringSet(VIEWED_KEY, creativeId);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(creative.getLink())));
        }
    }

    /**
     * Records the id without checking that any creative has it.
     */
    public void dismissedNativeCreative(int creativeId) {
        addToStringSet(VIEWED_KEY, creativeId);
    }

    /**
     * The delegate is told first; the page URL comes from the session's game details and is null
     * when the reply lacked it or no reply has been parsed.
     */
    public void showMoreGames() {
        if (delegate != null) {
            delegate.willShowMoreGames();
        }
        Bundle arguments = new Bundle();
        arguments.putString("more_games_url", gameDetails.optString("more_games_url", null));
        arguments.putString("platform", "android");
        arguments.putString("bundle_id", activity.getPackageName());
        MoreGamesFragment fragment = new MoreGamesFragment();
        fragment.setArguments(arguments);
        fragment.show(activity.getFragmentManager(), MoreGamesFragment.TAG);
    }

    public void moreGamesDismissed() {
        if (delegate != null) {
            delegate.didDismissMoreGames();
        }
    }

    public String getSupportIdentifier() {
        return supportIdentifier;
    }

    /**
     * The ids of the session's support responses that the user has not acknowledged.
     */
    private List<Integer> openSupportResponseIDs() {
        // Keeps the reply's order, and an entry without an id counts as id 0. For example,
        // responses 5 and 7 with 5 acknowledged give [7].
        Set<String> acknowledged = stringSet(ACKNOWLEDGED_KEY);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < supportResponses.length(); i++) {
            int id = supportResponses.optJSONObject(i).optInt("id");
            if (!acknowledged.contains(String.valueOf(id))) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Comma-joined, for example "7,9"; an empty string when none are open.
     */
    public String getAllSupportResponseIDs() {
        return TextUtils.join(",", openSupportResponseIDs());
    }

    /**
     * The first open id, or 0 when none are open.
     */
    public int getSupportResponseID() {
        List<Integer> ids = openSupportResponseIDs();
        return (ids.isEmpty() ? 0 : ids.get(0));
    }

    /**
     * Searches every response, acknowledged or not; null for an unknown id or a response without
     * content.
     */
    public String getSupportResponseContent(int replyID) {
        for (int i = 0; i < supportResponses.length(); i++) {
            JSONObject response = supportResponses.optJSONObject(i);
            if (response.optInt("id") == replyID) {
                return response.optString("content", null);
            }
        }
        return null;
    }

    /**
     * Persisted across sessions, so an acknowledged response stays hidden even when later replies
     * repeat it.
     */
    public void acknowledgeSupportResponse(int replyID) {
        addToStringSet(ACKNOWLEDGED_KEY, replyID);
    }

    /**
     * Created on demand under the app cache directory; Creative.getFile names each video after its
     * creative id inside it.
     */
    public String getVideoCacheDirectoryPath() {
        File directory = new File(activity.getCacheDir(), "noodlenews");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory.getPath();
    }

    /**
     * Searches only the current session's campaigns; null after a reply that dropped the campaign.
     */
    public Campaign getCampaignById(int id) {
        for (Campaign campaign : campaigns) {
            if (campaign.getId() == id) {
                return campaign;
            }
        }
        return null;
    }

    /**
     * Clears only the viewed set, so every creative can be pending again; acknowledged support
     * responses are kept.
     */
    public void resetCreativeViews() {
        preferences().edit().remove(VIEWED_KEY).apply();
    }

    /**
     * Ignores viewed state and the torlop flag but still requires retrieval, so an uncached video
     * is not forced; a null type picks any non-native creative.
     */
    public void forceShowCreative(Creative.Type type) {
        Creative creative = findCreative(campaigns, type, null, true);
        if (creative != null) {
            showCreative(creative);
        }
    }
}
