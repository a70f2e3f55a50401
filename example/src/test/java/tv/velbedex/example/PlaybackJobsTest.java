/*
 * Runs playback through Harness players against the StandInServer: module choice at
 * initialization, CDN server choice for live content, pausing, seeking, completion, disconnecting,
 * attaching and track selection. Most tests await callbacks in a fixed order on the Recorder. Some
 * also read the streamStats or channelInfo messages the server recorded, or poll the player's
 * StandInMediaPlayerModule directly.
 */
package tv.velbedex.example;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;
import tv.velbedex.stub.mediaplayer.StandInMediaPlayerModule;

/**
 * The playback jobs, each driven through the factory's player, the stand-in module and the
 * stand-in server.
 */
public class PlaybackJobsTest {
    @Rule
    public final Harness harness = new Harness();
    private final Harness.Recorder recorder = new Harness.Recorder();

    @Test
    public void initWithContentUsesTheDefaultOrTheGivenModule() throws Exception {
        // The four-argument overload leaves the player uninitialized, so the first isInitialized
        // check can be false.
        final PrivateVelbedexPlayer player = harness.player(recorder, "demo-api-key", "demo-app", harness.host);
        final StandInMediaPlayerModule defaultModule = player.getMediaPlayerPlugin();
        assertFalse(player.isInitialized());
        player.initWithContent(new ContentDescriptor(ContentType.RECORDED, "rec1"));
        recorder.await("onInitialized");
        assertTrue(player.isInitialized());
        // initWithContent without a module keeps the module the player was created with.
        assertSame(defaultModule, player.getMediaPlayerPlugin());

        final PrivateVelbedexPlayer other = harness.player(new Harness.Recorder(), "demo-api-key", "demo-app", harness.host);
        final StandInMediaPlayerModule given = new StandInMediaPlayerModule();
        // The two-argument initWithContent replaces the module with the given one.
        other.initWithContent(new ContentDescriptor(ContentType.RECORDED, "rec1"), given);
        assertSame(given, other.getMediaPlayerPlugin());
    }

    @Test
    public void livePlaysFromTheMeasuredCdnServer() throws Exception {
        final PrivateVelbedexPlayer player = harness.player(recorder, ContentType.LIVE, "live1");
        player.play();
        recorder.await("onBufferingStarted");
        recorder.await("onContentReady");
        // The match is on text, so the double 1280 / 720d must print exactly like the ratio the
        // player passes.
        recorder.await("setAspectRatio", "[" + 1280 / 720d + "]");
        recorder.await("onPlaying");
        recorder.await("onBufferingStopped");
        // The first streamStats message names the provider and url the player started with.
        final JSONObject start = harness.server.received("streamStats").get(0);
        assertEquals("fast", start.getString("provider"));
        assertTrue(start.getString("url"), start.getString("url").contains("fast-eu-1"));
    }

    @Test
    public void aDownCdnServerIsBlacklistedAndAnotherUsed() throws Exception {
        final PrivateVelbedexPlayer player = harness.player(recorder, ContentType.LIVE, "cdnfail");
        player.play();
        recorder.await("onPlaying");
        final List<JSONObject> starts = harness.server.received("streamStats");
        // The first start must use backup-eu-1 and the last one backup-eu-2, so the player moved
        // from one server to the other before onPlaying.
        assertTrue(starts.get(0).getString("url").contains("backup-eu-1"));
        assertTrue(starts.get(starts.size() - 1).getString("url").contains("backup-eu-2"));
    }

    @Test
    public void recordedPausesResumesSeeksCompletesAndReplays() throws Exception {
        final PrivateVelbedexPlayer player = harness.player(recorder, ContentType.RECORDED, "rec1");
        player.play();
        recorder.await("onPlaying");
        // The order matters: duration 6000 and position 1000 come first. A seek to 4000 then
        // reports 4000, and the content ends with onPaused before onCompleted.
        recorder.await("onDurationUpdated", "[6000]");
        recorder.await("onPositionUpdated", "[1000]");
        player.pause();
        recorder.await("onPaused");
        player.play();
        recorder.await("onPlaying");
        player.seek(4000);
        recorder.await("onPositionUpdated", "[4000]");
        recorder.await("onPaused");
        recorder.await("onCompleted");
        player.play();
        recorder.await("onPlaying");
        // A play after completion must report the same first position, 1000, as the first play
        // did.
        recorder.await("onPositionUpdated", "[1000]");
    }

    @Test
    public void recordedPositionIsKeptOverDisconnectAndPlay() throws Exception {
        final PrivateVelbedexPlayer player = harness.player(recorder, ContentType.RECORDED, "rec1");
        player.play();
        recorder.await("onPositionUpdated", "[2000]");
        // Disconnecting at position 2000 must stop the player. The next play must first report
        // 3000, and some channelInfo message must carry toMs 2000.
        player.disconnect();
        recorder.await("onStopped");
        player.play();
        recorder.await("onPlaying");
        // Without an argument text, await takes the first onPositionUpdated after the second
        // onPlaying, so that one must be exactly [3000].
        assertEquals("[3000]", java.util.Arrays.toString(recorder.await("onPositionUpdated")));
        boolean seekedBack = false;
        for (JSONObject message : harness.server.received("channelInfo")) {
            // optLong gives 0 when toMs is absent, so only a message with toMs equal to 2000 sets
            // the flag.
            seekedBack |= message.optLong("toMs") == 2000;
        }
        assertTrue(seekedBack);
    }

    @Test
    public void lifecycle() throws Exception {
        final PrivateVelbedexPlayer player = harness.player(recorder, ContentType.LIVE, "live1");
        final StandInMediaPlayerModule module = player.getMediaPlayerPlugin();
        // as(Object.class) returns the proxy itself, the object that was set as the PlayerView.
        // detach must clear the module's display to null, and attach must restore it.
        assertSame(recorder.as(Object.class), module.getDisplay());
        player.detach();
        assertNull(module.getDisplay());
        player.attach();
        assertSame(recorder.as(Object.class), module.getDisplay());

        // connect alone must reach onContentReady. stop and disconnect each end in onStopped, and
        // connect works again after a stop.
        player.connect();
        recorder.await("onContentReady");
        player.play();
        recorder.await("onPlaying");
        player.pause();
        recorder.await("onPaused");
        player.play();
        recorder.await("onPlaying");
        player.stop();
        recorder.await("onStopped");
        player.connect();
        recorder.await("onContentReady");
        player.disconnect();
        recorder.await("onStopped");
        player.destroy();
        // After destroy the player reports uninitialized, so Harness.after() skips it.
        assertFalse(player.isInitialized());
    }

    @Test
    public void tracksCanBeSelectedDefaultedAndDisabled() throws Exception {
        final PrivateVelbedexPlayer player = harness.player(recorder, ContentType.RECORDED, "rec1");
        player.play();
        // The first onMediaTracksChanged carries the track holder. Format 0 of the first video
        // track plays first, and format 1 is selected next; formats are matched by their toString
        // text.
        final MediaTrackGroupHolder tracks = (MediaTrackGroupHolder) recorder.await("onMediaTracksChanged")[0];
        final MediaTrack video = tracks.videoTracks.get(0);
        final MediaFormat small = video.mediaFormats.get(1);
        recorder.await("onVideoFormatChanged", "[" + video.mediaFormats.get(0) + "]");
        recorder.await("onPlaying");
        // Selecting format index 1 must change the video format and the aspect ratio to 640 /
        // 360d.
        player.selectTrackForRenderer(video, new int[]{1});
        recorder.await("onVideoTrackSelectionChanged");
        recorder.await("onVideoFormatChanged", "[" + small + "]");
        recorder.await("setAspectRatio", "[" + 640 / 360d + "]");
        // Selecting the default track goes back to format 0, and disabling the video renderer
        // reports a selection change with null.
        player.selectDefaultTrack(MediaTrack.TrackType.Video);
        recorder.await("onVideoFormatChanged", "[" + video.mediaFormats.get(0) + "]");
        player.disableRenderer(MediaTrack.TrackType.Video);
        recorder.await("onVideoTrackSelectionChanged", "[null]");
    }

    @Test
    public void muteAndUnMuteReachTheMediaPlayer() throws Exception {
        final PrivateVelbedexPlayer player = harness.player(recorder, ContentType.RECORDED, "rec1");
        final StandInMediaPlayerModule module = player.getMediaPlayerPlugin();
        player.play();
        recorder.await("onPlaying");
        player.mute();
        // No listener reports muting, so the test polls the module.
        awaitMuted(module, true);
        player.unMute();
        awaitMuted(module, false);
    }

    private static void awaitMuted(StandInMediaPlayerModule module, boolean muted) throws InterruptedException {
        // Checks every 50 ms for up to TIMEOUT_MS, at most 300 sleeps, then asserts the final
        // state.
        for (long waited = 0; module.isMuted() != muted && waited < Harness.TIMEOUT_MS; waited += 50) {
            Thread.sleep(50);
        }
        assertEquals(muted, module.isMuted());
    }
}
