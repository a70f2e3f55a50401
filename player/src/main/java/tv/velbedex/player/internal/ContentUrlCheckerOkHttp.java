/*
 * Checks a content URL by sending an asynchronous HTTP HEAD request with OkHttp and reporting the
 * outcome through a future. checkUrl creates a SettableFuture, enqueues the request with a
 * callback that holds that future, and returns the future at once. The callback completes the
 * future with a StreamStatus derived from the response code, or fails it with the IOException when
 * the request cannot complete.
 */
package tv.velbedex.player.internal;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

class ContentUrlCheckerOkHttp implements ContentUrlChecker {

    private static final Logger logger = LoggerFactory.getLogger(ContentUrlCheckerOkHttp.class);

    /**
     * One client serves every check made by this instance; redirects are followed, so the status
     * is that of the final location.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .followRedirects(true)
            .build();

    final class ContentUrlCheckCallback implements Callback {
        private final String url;
        private final SettableFuture<PlayerChoreographerEvent.StreamStatus> future;

        ContentUrlCheckCallback(String url, SettableFuture<PlayerChoreographerEvent.StreamStatus> future) {
            this.url = url;
            this.future = future;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            logger.warn("checkUrl onFailure: url: {},  exception: {}", url, e.toString());

            // Network failures reach callers as a failed future, kept apart from HTTP status
            // results.
            future.setException(e);
        }

        @Override
        public void onResponse(Call call, Response response) {
            int code = response.code();
            logger.debug("checkUrl  onResponse code:{}", code);

            // A code that forCode does not map yields an absent Optional, which is reported as
            // NoContent.
            future.set(PlayerChoreographerEvent.StreamStatus.forCode(code).or(PlayerChoreographerEvent.StreamStatus.NoContent));

            // The response is closed without reading a body, which releases its connection.
            response.close();
        }
    }

    @Override
    public ListenableFuture<PlayerChoreographerEvent.StreamStatus> checkUrl(String url) {
        final SettableFuture<PlayerChoreographerEvent.StreamStatus> future = SettableFuture.create();

        final Request request = new Request.Builder()
                .head()
                .url(url)
                .build();

        okHttpClient.newCall(request).enqueue(new ContentUrlCheckCallback(url, future));

        return future;
    }
}
