/*
 * Checks the data exchanged with the UMS over the StandInServer. One side is what the player
 * receives: viewer counts, metadata and chat settings. The other is what it sends: connect,
 * channelInfo and streamStats messages. Most tests use Harness players. logosReachTheBinding
 * instead builds a PlayerChoreographer directly, with its own single-thread scheduler, and
 * observes binding.logos until a value arrives or TIMEOUT_MS passes.
 */
package tv.velbedex.example;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;

import com.google.common.base.Optional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import tv.velbedex.binding.ReadonlyProperty;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.player.api.ChatAndSocialStreamData;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.player.internal.PlayerChoreographer;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;
import tv.velbedex.player.internal.SimpleUmsClientFactory;
import tv.velbedex.stub.mediaplayer.StandInMediaPlayerModule;
import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.UmsConfig;

/**
 * What the UMS tells the player and what the player tells the UMS, through the stand-in server.
 */
public class UmsDataJobsTest {
    @Rule
    public final Harness harness = new Harness();
    private final Harness.Recorder recorder = new Harness.Recorder();

    @Test
    public void viewerCountsFollowThePlayingClientsOrAreDisabled() throws Exception {
        harness.player(recorder, ContentType.LIVE, "live1").play();
        // One playing client on live1 gives both counts 1. A second player on the same content
        // must raise both counts to 2 on the first recorder.
        recorder.await("onCurrentViewersUpdated", "[1]");
        recorder.await("onTotalViewersUpdated", "[1]");
        // The second player's recorder is never read; this player only adds a client.
        harness.player(new Harness.Recorder(), ContentType.LIVE, "live1").play();
        recorder.await("onCurrentViewersUpdated", "[2]");
        recorder.await("onTotalViewersUpdated", "[2]");

        final Harness.Recorder disabled = new Harness.Recorder();
        harness.player(disabled, ContentType.LIVE, "cdnfail").play();
        disabled.await("onPlaying");
        // For cdnfail both counts must be reported disabled by the time onPlaying arrives, and no
        // current-viewers update may have occurred.
        assertTrue(disabled.called("onCurrentViewersDisabled") && disabled.called("onTotalViewersDisabled"));
        assertFalse(disabled.called("onCurrentViewersUpdated"));
    }

    @Test
    public void metaDataAndChatReachTheListener() throws Exception {
        // connect without play is enough to receive both metadata and chat data.
        harness.player(recorder, ContentType.LIVE, "live1").connect();
        final MetaData live = (MetaData) recorder.await("onMetaData")[0];
        assertEquals("Live One", live.title);
        // mediaDate is a boxed Long, so it is compared against Long.valueOf rather than a
        // primitive.
        assertEquals(Long.valueOf(1700000000000L), live.mediaDate);
        final ChatAndSocialStreamData chat = (ChatAndSocialStreamData) recorder.await("onChatAndSocialStreamData")[0];
        assertEquals("chat.example.invalid", chat.chatSettings.server);
        assertEquals("-demo", chat.socialStreamSettings.suffix);

        final Harness.Recorder recorded = new Harness.Recorder();
        harness.player(recorded, ContentType.RECORDED, "rec1").connect();
        // The match is on MetaData's toString text, built from the same constructor values the
        // server is expected to send.
        recorded.await("onMetaData", "[" + new MetaData("Recorded One", null, "demo-user", null, 1690000000000L, false) + "]");
        assertTrue(recorded.called("onChatAndSocialStreamDisabled"));
    }

    @Test
    public void channelInfoStreamStatsAndSessionIdReachTheServer() throws Exception {
        final PrivateVelbedexPlayer player = harness.player(recorder, ContentType.LIVE, "live1");
        // The session id is set before play and must appear in the first connect message the
        // server received.
        player.setSessionId("session-7");
        player.play();
        recorder.await("onPlaying");
        player.pause();
        recorder.await("onPaused");
        assertEquals("session-7", harness.server.received("connect").get(0).getString("sessionId"));
        // received waits for at least 4 channelInfo and 2 streamStats messages. The expected
        // strings fix both order and count, so any extra message at that moment fails.
        assertEquals("[playing, playing, pausing, pausing]", events(harness.received("channelInfo", 4)));
        assertEquals("[start, stop]", events(harness.received("streamStats", 2)));
    }

    /**
     * Collects each message's "event" field in arrival order; getString throws if a message has
     * none.
     */
    private static String events(List<JSONObject> messages) {
        final List<String> events = new ArrayList<>();
        for (JSONObject message : messages) {
            events.add(message.getString("event"));
        }
        return events.toString();
    }

    @Test
    public void logosReachTheBinding() throws Exception {
        // The executor is given to the choreographer and shut down only after destroy, at the end.
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        final PlayerChoreographer choreographer = new PlayerChoreographer(executor, new StandInMediaPlayerModule(),
                new SimpleUmsClientFactory("test"), new ContentDescriptor(ContentType.LIVE, "live1"),
                new UmsConfig("demo-api-key", "demo-app"), harness.host);
        final List<List<InboundUmsMessage.Logo>> logos = new ArrayList<>();
        // The observer may run on another thread. Present values are appended under the list's
        // lock, and notifyAll wakes the waiting test; absent values are ignored.
        choreographer.binding.logos.observe(new ReadonlyProperty.Observer<Optional<List<InboundUmsMessage.Logo>>>() {
            @Override
            public void onChanged(Optional<List<InboundUmsMessage.Logo>> value) {
                synchronized (logos) {
                    if (value.isPresent()) {
                        logos.add(value.get());
                        logos.notifyAll();
                    }
                }
            }
        });
        choreographer.connect();
        final long deadline = System.currentTimeMillis() + Harness.TIMEOUT_MS;
        synchronized (logos) {
            while (logos.isEmpty() && System.currentTimeMillis() < deadline) {
                // Math.max(1, ...) keeps the timeout positive, because wait(0) would block with no
                // limit.
                logos.wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
            assertFalse("no logos reached the binding", logos.isEmpty());
            // link is an Optional, and get() throws if it is absent.
            assertEquals("http://example.invalid/", logos.get(0).get(0).link.get());
        }
        choreographer.destroy();
        executor.shutdown();
    }
}
