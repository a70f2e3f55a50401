/*
 * Tests PlayerChoreographerStateMachine with no threads or network. The actions stub writes each
 * side effect as a word into calls, and scheduleEvent only records the event and its delay; run
 * later feeds the recorded events back into handle in order. Each test builds the machine with
 * start, drives it with events, and compares the action string, the events run handed back with
 * their delays, and the machine's read play, error, buffering and completed states. play is the
 * shared path from Play to Playing for tests that begin with a stream already playing.
 */
package tv.velbedex.player.internal;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Test;

import com.google.common.base.Optional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.velbedex.player.internal.MediaPlayerModuleBase.MediaPlayerState.BUFFERING;
import static tv.velbedex.player.internal.MediaPlayerModuleBase.MediaPlayerState.COMPLETED;
import static tv.velbedex.player.internal.MediaPlayerModuleBase.MediaPlayerState.ERROR;
import static tv.velbedex.player.internal.MediaPlayerModuleBase.MediaPlayerState.PREPARED;
import static tv.velbedex.player.internal.MediaPlayerModuleBase.MediaPlayerState.STARTED;

import tv.velbedex.content.ContentType;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.internal.PlayerChoreographerEvent.CdnConfigUpdate;
import tv.velbedex.player.internal.PlayerChoreographerEvent.ClearError;
import tv.velbedex.player.internal.PlayerChoreographerEvent.ContentNotPlayable;
import tv.velbedex.player.internal.PlayerChoreographerEvent.Disconnect;
import tv.velbedex.player.internal.PlayerChoreographerEvent.MediaPlayerStateChange;
import tv.velbedex.player.internal.PlayerChoreographerEvent.Offline;
import tv.velbedex.player.internal.PlayerChoreographerEvent.Online;
import tv.velbedex.player.internal.PlayerChoreographerEvent.Play;
import tv.velbedex.player.internal.PlayerChoreographerEvent.Progress;
import tv.velbedex.player.internal.PlayerChoreographerEvent.SetPassword;
import tv.velbedex.player.internal.PlayerChoreographerEvent.Shutdown;
import tv.velbedex.player.internal.PlayerChoreographerEvent.Stop;
import tv.velbedex.player.internal.PlayerChoreographerEvent.StreamStatus;
import tv.velbedex.player.internal.PlayerChoreographerEvent.UmsConnectionError;
import tv.velbedex.player.internal.PlayerChoreographerEvent.UmsRejected;
import tv.velbedex.player.internal.mediaplayer.TrackSelectionHolder;
import tv.velbedex.player.internal.streamselect.CdnSelector;
import tv.velbedex.player.internal.streamselect.ThreadedCdnLatencyMeasure;
import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.ModuleInfoType;

/**
 * Drives the machine by hand: scheduled events are recorded and handed back by {@link #run()}.
 */
public class PlayerChoreographerStateMachineTest {
    // Unmeasured providers only, so nothing is measured over the network.
    private static final String CDN = "{'protocol':'http','cdnProviders':[{'name':'p','cdnLocations':[{"
            + "'cdnFallbackEnabled':true,'cdnServers':[{'host':'a.cdn','path':'/x'},{'host':'b.cdn','path':'/x'}]}]}]}";
    /**
     * APPEND mode adds the chosen CDN server's host and path, URL-encoded, in the named query
     * parameter, e.g. ?cdn=a.cdn%2Fx.
     */
    private static final String APPEND = "{'online':true,'streamFormats':{'hlsImproved':{'accessMode':'APPEND',"
            + "'accessList':[{'url':'http://example.invalid/playlist.m3u8','parameter':'cdn'}]}}}";
    /**
     * DIRECT mode uses the URL as it is, with no CDN server added.
     */
    private static final String DIRECT = "{'online':true,'streamFormats':{'mp4':{'accessMode':'DIRECT',"
            + "'accessList':[{'url':'http://example.invalid/v.mp4'}]}}}";

    /**
     * Parallel to delays: index i holds the event and delays index i its delay, and run removes
     * from both together.
     */
    private final List<PlayerChoreographerEvent> scheduled = new ArrayList<>();
    private final List<Duration> delays = new ArrayList<>();
    private final StringBuilder calls = new StringBuilder();
    private PlayerChoreographerStateMachine sm;

    private final PlayerChoreographerActions actions = new PlayerChoreographerActions() {
        @Override public void scheduleEvent(PlayerChoreographerEvent event, Duration time) {
            scheduled.add(event);
            delays.add(time);
        }
        @Override public void umsDisconnect() { call("umsDisconnect"); }
        @Override public void setPassword(String password) { call("setPassword " + password); }
        @Override public void setBirthDate(LocalDate birthDate) { call("setBirthDate"); }
        @Override public void setHash(String hash) { call("setHash"); }
        @Override public void setSessionId(String sessionId) { call("setSessionId"); }
        @Override public void umsConnect() { call("umsConnect"); }
        @Override public void umsReconnect() { call("umsReconnect"); }
        @Override public void shutdownUmsClient() { call("shutdownUmsClient"); }
        @Override public void checkStream(StreamHolder stream) { call("check " + stream.url); }
        @Override public void initMediaPlayer(StreamHolder stream) { call("init " + stream.url); }
        @Override public void startMediaPlayer() { call("start"); }
        @Override public void pauseMediaPlayer() { call("pause"); }
        @Override public void seekMediaPlayer(Duration position) { call("seek " + position.getMillis()); }
        @Override public void stopMediaPlayer() { call("stop"); }
        @Override public void shutdownMediaPlayer() { call("shutdownMediaPlayer"); }
        @Override public void mute() { call("mute"); }
        @Override public void unMute() { call("unMute"); }
        @Override public void selectTrack(TrackSelectionHolder selection) { call("selectTrack"); }
        @Override public void selectDefaultTrack(MediaTrack.TrackType trackType) { call("selectDefaultTrack"); }
        @Override public void disableRenderer(MediaTrack.TrackType trackType) { call("disableRenderer"); }
    };

    private void call(String action) {
        // Words are separated by single spaces, so a test can compare the whole sequence as one
        // string.
        calls.append(calls.length() == 0 ? "" : " ").append(action);
    }

    /** The actions taken since the last call. */
    private String calls() {
        String taken = calls.toString();
        calls.setLength(0);
        return taken;
    }

    /** Hands the scheduled events back in order; returns them, each with its delay in ms when not zero. */
    private String run() {
        StringBuilder handled = new StringBuilder();
        // Events scheduled while handling join the end of the list and run in the same call; the
        // limit of 50 stops a machine that keeps rescheduling from looping forever.
        for (int i = 0; i < 50 && !scheduled.isEmpty(); i++) {
            PlayerChoreographerEvent event = scheduled.remove(0);
            long delay = delays.remove(0).getMillis();
            // Each event prints through its toString, followed by +ms for a nonzero delay, e.g.
            // CheckStream+1000.
            handled.append(handled.length() == 0 ? "" : " ").append(event).append(delay == 0 ? "" : "+" + delay);
            sm.handle(event);
        }
        return handled.toString();
    }

    private void start(ContentType contentType) {
        sm = new PlayerChoreographerStateMachine(contentType, actions, new StreamSelector(),
                new CdnSelector(new ThreadedCdnLatencyMeasure()));
    }

    private static Online online(String stream) {
        return new Online(ModuleInfoType.stream.parse(new JSONObject(stream)));
    }

    private static CdnConfigUpdate cdn() {
        return new CdnConfigUpdate(ModuleInfoType.cdnConfig.parse(new JSONObject(CDN)));
    }

    private static MediaPlayerStateChange player(MediaPlayerModuleBase.MediaPlayerState state) {
        return new MediaPlayerStateChange(state);
    }

    /** Connects, selects, checks and prepares, up to Playing. */
    private void play(String stream) {
        sm.handle(new Play());
        sm.handle(cdn());
        sm.handle(online(stream));
        // run hands back the steps scheduled by Play and the UMS data; the OK status then
        // initializes the player, and PREPARED starts it.
        run();
        sm.handle(StreamStatus.OK);
        sm.handle(player(PREPARED));
    }

    private void assertStates(PlayState playState, ErrorState errorState) {
        assertEquals(playState, sm.readPlayState.get());
        assertEquals(errorState, sm.readErrorState.get());
    }

    @Test
    public void livePlayConnectsSelectsAChecksStreamAndPlays() {
        start(ContentType.LIVE);
        assertStates(new PlayState.Initialized(), new ErrorState.NoError());
        sm.handle(new Play());
        assertEquals("umsConnect", calls());
        sm.handle(cdn());
        sm.handle(online(APPEND));
        assertStates(new PlayState.Ready(), new ErrorState.NoError());
        // a.cdn is the first server picked, so the checked URL carries a.cdn/x encoded as
        // a.cdn%2Fx.
        assertEquals("Play SelectCdnServer SelectStream CheckStream", run());
        String url = "http://example.invalid/playlist.m3u8?cdn=a.cdn%2Fx";
        assertEquals("check " + url, calls());
        // A Retry status checks the same URL again after 1000 ms.
        sm.handle(StreamStatus.Retry);
        assertEquals("CheckStream+1000", run());
        assertEquals("check " + url, calls());
        sm.handle(StreamStatus.OK);
        assertEquals("init " + url, calls());
        // Buffering reads true from init until the player reports STARTED, and again on BUFFERING.
        assertTrue(sm.readIsBuffering.get());
        sm.handle(player(PREPARED));
        assertStates(new PlayState.Playing(), new ErrorState.NoError());
        assertEquals("start", calls());
        sm.handle(player(STARTED));
        assertFalse(sm.readIsBuffering.get());
        sm.handle(player(BUFFERING));
        assertTrue(sm.readIsBuffering.get());
    }

    @Test
    public void umsConnectionErrorsSpendTheFirstConnectBudgetUnlessAUmsEventResetsIt() {
        start(ContentType.LIVE);
        sm.handle(new Play());
        calls();
        // Every error gets a reconnect after 1000 ms; with the budget given back by the cdn event
        // at i == 5, the eleventh error stops with ConnectionError.
        for (int i = 0; i < 10; i++) {
            if (i == 5) {
                sm.handle(cdn());
            }
            sm.handle(new UmsConnectionError());
            assertEquals("UmsReconnect+1000", run());
            assertEquals("umsReconnect", calls());
        }
        sm.handle(new UmsConnectionError());
        assertStates(new PlayState.Stopped(), new ErrorState.ConnectionError());
        assertEquals("umsDisconnect", calls());
        // A new connection starts without the old error.
        sm.handle(new Play());
        assertStates(new PlayState.Stopped(), new ErrorState.NoError());
        assertEquals("umsConnect", calls());
    }

    @Test
    public void afterOnlineUmsConnectionErrorsRetryEveryFiveSecondsEightTimes() {
        start(ContentType.LIVE);
        sm.handle(new Play());
        sm.handle(online(APPEND));
        // Drops what Play and Online scheduled, so the lists hold only what the errors schedule.
        scheduled.clear();
        delays.clear();
        for (int i = 0; i < 8; i++) {
            sm.handle(new UmsConnectionError());
        }
        assertEquals(8, delays.size());
        // Each of the eight errors schedules a retry, the eighth after 5 seconds, and the ninth
        // error stops.
        assertEquals(Duration.standardSeconds(5), delays.get(7));
        sm.handle(new UmsConnectionError());
        assertStates(new PlayState.Stopped(), new ErrorState.ConnectionError());
    }

    @Test
    public void rejectStopsWithItsReasonAndCredentialsAreTakenOnlyWhileStopped() {
        start(ContentType.LIVE);
        sm.handle(new Play());
        // This password is not passed on: the calls below show only the one set while Stopped.
        sm.handle(new SetPassword("early"));
        InboundUmsMessage.Reject reject = new InboundUmsMessage.PasswordLock();
        sm.handle(new UmsRejected(reject));
        assertStates(new PlayState.Stopped(), new ErrorState.Rejected(reject));
        sm.handle(new SetPassword("secret"));
        // The reject disconnects the UMS, and only then is the password taken.
        assertEquals("umsConnect umsDisconnect setPassword secret", calls());
        sm.handle(new ClearError());
        assertStates(new PlayState.Stopped(), new ErrorState.NoError());
    }

    @Test
    public void liveWaitsForContentWhileOfflineAndStopsWhenNoFormatIsSupportedInTime() {
        start(ContentType.LIVE);
        sm.handle(new Play());
        sm.handle(online(APPEND));
        sm.handle(new Offline());
        assertStates(new PlayState.WaitForContent(), new ErrorState.NoError());
        sm.handle(online(APPEND));
        assertStates(new PlayState.Ready(), new ErrorState.NoError());
        // ContentNotPlayable keeps the buffering flag on while the machine waits for a format it
        // can play.
        sm.handle(new ContentNotPlayable());
        assertTrue(sm.readIsBuffering.get());
        // The Plays from Ready only update the target while waiting.
        assertEquals("Play Play WaitForContentTimedOut+60000", run());
        // After 60000 ms of waiting the timeout stops with ContentNotPlayable.
        assertStates(new PlayState.Stopped(), new ErrorState.ContentNotPlayable());
    }

    @Test
    public void livePlayerErrorBlacklistsTheCdnServerUntilThePlaybackBudgetIsSpent() {
        start(ContentType.LIVE);
        play(APPEND);
        calls();
        sm.handle(player(ERROR));
        // A player error pauses and stops the player, then selects a server again after 500 ms;
        // a.cdn is blacklisted, so b.cdn is checked.
        assertEquals("pause stop", calls());
        assertEquals("SelectCdnServer+500 SelectStream CheckStream", run());
        assertEquals("check http://example.invalid/playlist.m3u8?cdn=b.cdn%2Fx", calls());
        sm.handle(StreamStatus.OK);
        // Both servers blacklisted: the rest of the budget of 5 goes on exhausted selections.
        sm.handle(player(ERROR));
        assertEquals("SelectCdnServer+500 SelectCdnServer+500 SelectCdnServer+500 SelectCdnServer+500", run());
        // The last spent attempt ends in Stopped with ConnectionError rather than another wait.
        assertStates(new PlayState.Stopped(), new ErrorState.ConnectionError());
    }

    @Test
    public void liveOfflineThenPlayerErrorWaitsForOnlineWithoutRetrying() {
        start(ContentType.LIVE);
        play(APPEND);
        sm.handle(new Offline());
        // Offline while playing leaves the play state as it is; only the player error that follows
        // turns into waiting.
        assertStates(new PlayState.Playing(), new ErrorState.NoError());
        sm.handle(player(ERROR));
        assertStates(new PlayState.WaitForContent(), new ErrorState.NoError());
        // Nothing is scheduled, so no reselection or retry happens while offline.
        assertEquals("", run());
    }

    @Test
    public void recordedKeepsItsPositionOverDisconnectButNotOverStop() {
        start(ContentType.RECORDED);
        play(DIRECT);
        // DIRECT skips CDN selection, so the check right after connecting is of the URL itself.
        assertEquals("umsConnect check http://example.invalid/v.mp4 init http://example.invalid/v.mp4 start", calls());
        assertStates(new PlayState.Playing(), new ErrorState.NoError());
        sm.handle(new Progress(Duration.standardSeconds(30), Optional.of(Duration.standardMinutes(9))));
        sm.handle(new Disconnect());
        play(DIRECT);
        // Disconnect keeps the 30 s position, so the new playback seeks to 30000 ms after
        // starting.
        assertTrue(calls().endsWith("init http://example.invalid/v.mp4 start seek 30000"));
        sm.handle(new Stop());
        play(DIRECT);
        // Stop forgets the position, so no seek follows the start.
        assertTrue(calls().endsWith("init http://example.invalid/v.mp4 start"));
    }

    @Test
    public void recordedCompletionPausesAndPlayStartsOver() {
        start(ContentType.RECORDED);
        play(DIRECT);
        calls();
        sm.handle(player(COMPLETED));
        // Completion pauses rather than stops, so the player stays initialized.
        assertTrue(sm.readIsCompleted.get());
        assertStates(new PlayState.Paused(), new ErrorState.NoError());
        sm.handle(new Play());
        // Play after completion rewinds: pause, seek to 0, then start.
        assertEquals("pause seek 0 start", calls());
        assertFalse(sm.readIsCompleted.get());
        assertStates(new PlayState.Playing(), new ErrorState.NoError());
    }

    @Test
    public void shutdownReleasesEverythingAndLaterEventsAreIgnored() {
        start(ContentType.LIVE);
        play(APPEND);
        calls();
        sm.handle(new Shutdown());
        // Release order: the player is paused and stopped, the UMS disconnected, then the player
        // and the UMS client are shut down.
        assertEquals("pause stop umsDisconnect shutdownMediaPlayer shutdownUmsClient", calls());
        sm.handle(new Stop());
        sm.handle(new Play());
        assertEquals("", calls());
        // The ignored events schedule nothing either.
        assertEquals("", run());
    }
}
