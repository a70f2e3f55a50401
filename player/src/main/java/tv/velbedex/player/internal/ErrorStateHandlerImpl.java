/*
 * Routes error events to the public ErrorListener and turns each reject message subtype into its
 * own listener callback. The invalid-application reject is the only one sent to
 * PrivatePlayerApiListener instead. Content and connection errors are forwarded one to one.
 */
package tv.velbedex.player.internal;

import tv.velbedex.player.api.ErrorListener;
import tv.velbedex.ums.InboundUmsMessage;

public class ErrorStateHandlerImpl implements ErrorStateHandler {
    private final ErrorListener errorListener;
    private final PrivatePlayerApiListener privatePlayerApiListener;

    public ErrorStateHandlerImpl(ErrorListener errorListener, PrivatePlayerApiListener privatePlayerApiListener){
        this.errorListener = errorListener;
        this.privatePlayerApiListener = privatePlayerApiListener;
    }

    @Override
    public void onContentNotPlayable() {
        errorListener.onContentNotPlayable();
    }

    @Override
    public void onRejected(InboundUmsMessage.Reject reject) {
        // The instanceof checks run in order, so a reject matching more than one subtype takes the
        // first branch. Any subtype not listed falls through to onUnknownError.
        if (reject instanceof InboundUmsMessage.PasswordLock) {
            errorListener.onPasswordLock();
        } else if (reject instanceof InboundUmsMessage.AgeLock) {
            errorListener.onAgeLock();
        } else if (reject instanceof InboundUmsMessage.Nonexistent) {
            errorListener.onNoSuchContent();
        } else if (reject instanceof InboundUmsMessage.HashLock) {
            errorListener.onHashLock();
        } else if (reject instanceof InboundUmsMessage.ReferrerLock) {
            // A referrer lock is reported as the generic restricted error.
            errorListener.onRestricted();
        } else if (reject instanceof InboundUmsMessage.GeoLock) {
            errorListener.onGeoLock();
        } else if(reject instanceof InboundUmsMessage.PlayerSdkLock) {
            errorListener.onInvalidApiKey();
        } else if(reject instanceof InboundUmsMessage.ViewerHourLimitLock) {
            errorListener.onViewerHourLimitLock();
        } else if (reject instanceof InboundUmsMessage.InvalidApplicationReject) {
            // This case is not reported through the public ErrorListener at all.
            privatePlayerApiListener.onInvalidApplicationReject();
        } else {
            errorListener.onUnknownError();
        }
    }

    @Override
    public void onConnectionError() {
        errorListener.onConnectionError();
    }
}
