/*
 * Receives three kinds of playback failure: unplayable content, server rejection and connection
 * error.
 */
package tv.velbedex.player.internal;

import tv.velbedex.ums.InboundUmsMessage;

public interface ErrorStateHandler {
    void onContentNotPlayable();

    void onRejected(InboundUmsMessage.Reject reject);

    void onConnectionError();
}
