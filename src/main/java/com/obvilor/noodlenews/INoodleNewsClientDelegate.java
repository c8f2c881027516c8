package com.obvilor.noodlenews;

import com.obvilor.noodlenews.promotion.Creative;

/**
 * Callbacks for the game around the creatives and the more games page.
 */
public interface INoodleNewsClientDelegate {

    /**
     * The base client passes true for shouldMuteAudio only when the creative is a VIDEO.
     */
    void willShowCreative(Creative creative, boolean shouldMuteAudio);

    void didDismissCreative(Creative creative, boolean tookPositiveAction);

    void willShowMoreGames();

    void didDismissMoreGames();
}
