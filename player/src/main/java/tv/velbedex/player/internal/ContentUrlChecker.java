package tv.velbedex.player.internal;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Checks whether a content URL can be played now.
 */
public interface ContentUrlChecker {
    ListenableFuture<PlayerChoreographerEvent.StreamStatus> checkUrl(String url);
}
