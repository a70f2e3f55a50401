/*
 * Receives private API rejections; the nested delegate turns an invalid-application rejection into
 * ErrorListener.onUnknownError, so callers see only the generic error.
 */
package tv.velbedex.player.internal;

import tv.velbedex.player.api.ErrorListener;

public interface PrivatePlayerApiListener {

	void onInvalidApplicationReject();

	final class DelegatingPrivatePlayerApiListener implements PrivatePlayerApiListener {

		private final ErrorListener errorListener;

		public DelegatingPrivatePlayerApiListener(ErrorListener errorListener) {
			this.errorListener = errorListener;
		}

		@Override
		public void onInvalidApplicationReject() {
			errorListener.onUnknownError();
		}
	}
}
