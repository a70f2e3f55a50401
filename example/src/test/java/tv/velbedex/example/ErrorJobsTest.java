/*
 * Runs Harness players against the StandInServer and checks, through Recorder, which reject, lock,
 * connection or waiting callback each scenario produces, and in what order. Content ids such as
 * "pw" or "hash" come from the server's channels file. A bad api key or application id tests
 * rejection of the application, and a closed port or dropped clients tests connection handling.
 * JUnit builds a new instance for each test, so every test gets its own server through the Harness
 * rule and its own shared recorder.
 */
package tv.velbedex.example;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.player.internal.PrivatePlayerApiListener;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;

/**
 * The locks, rejects, connection losses and waits for content, through the stand-in server.
 */
public class ErrorJobsTest {
    @Rule
    public final Harness harness = new Harness();
    private final Harness.Recorder recorder = new Harness.Recorder();

    @Test
    public void eachRejectReachesItsErrorListenerMethod() throws Exception {
        // Each pair holds a content id and the listener method its reject must reach.
        final String[][] cases = {
                {"pw", "onPasswordLock"}, {"age", "onAgeLock"}, {"hash", "onHashLock"}, {"geo", "onGeoLock"},
                {"restricted", "onRestricted"}, {"nosuch", "onNoSuchContent"}};
        for (String[] rejectCase : cases) {
            // A new recorder for each case makes await start at call 0, so it cannot match a
            // callback left over from an earlier case.
            final Harness.Recorder caseRecorder = new Harness.Recorder();
            harness.player(caseRecorder, ContentType.RECORDED, rejectCase[0]).play();
            caseRecorder.await(rejectCase[1]);
            // The stop must follow the reject, because await only looks past the call it last
            // matched.
            caseRecorder.await("onStopped");
        }
        rejectedApplication("bad-key", "demo-app", "onInvalidApiKey");
        // Without a private listener, a bad application id surfaces through the public
        // ErrorListener as onUnknownError; the private-listener test below checks the other route.
        rejectedApplication("demo-api-key", "bad-app", "onUnknownError");
    }

    private void rejectedApplication(String apiKey, String applicationId, String errorMethod) throws Exception {
        final Harness.Recorder caseRecorder = new Harness.Recorder();
        // This overload takes any key and application and does not initialize the player, so
        // initWithContent follows.
        final PrivateVelbedexPlayer player = harness.player(caseRecorder, apiKey, applicationId, harness.host);
        player.initWithContent(new ContentDescriptor(ContentType.RECORDED, "rec1"));
        player.play();
        caseRecorder.await(errorMethod);
    }

    @Test
    public void theCredentialsAContentAsksForLetItPlay() throws Exception {
        final PrivateVelbedexPlayer hashed = harness.player(recorder, ContentType.RECORDED, "hash");
        hashed.play();
        recorder.await("onHashLock");
        // The same player plays again after the hash is set, and onPlaying is looked for only
        // after the onHashLock already matched.
        hashed.setHash("h4sh");
        hashed.play();
        recorder.await("onPlaying");

        final Harness.Recorder adultRecorder = new Harness.Recorder();
        final PrivateVelbedexPlayer adult = harness.player(adultRecorder, ContentType.RECORDED, "age");
        final Calendar birthDate = Calendar.getInstance();
        // The birth date is set thirty years before today, before the first play.
        birthDate.add(Calendar.YEAR, -30);
        adult.setBirthDate(birthDate);
        adult.play();
        adultRecorder.await("onPlaying");
    }

    @Test
    public void theViewerHourLimitLocksAfterEnoughPlaying() throws Exception {
        final PrivateVelbedexPlayer player = harness.player(recorder, ContentType.RECORDED, "limit");
        player.play();
        // Play runs until position 4000 is reported, then stops; the next play must end in
        // onViewerHourLimitLock.
        recorder.await("onPositionUpdated", "[4000]");
        player.stop();
        recorder.await("onStopped");
        player.play();
        recorder.await("onViewerHourLimitLock");
    }

    @Test
    public void theInvalidApplicationRejectGoesToThePrivateListener() throws Exception {
        final PrivateVelbedexPlayer player = harness.player(recorder, "demo-api-key", "bad-app", harness.host);
        // With the private listener set, the reject must arrive as onInvalidApplicationReject and
        // must not also appear as onUnknownError.
        player.setPrivatePlayerApiListener(recorder.as(PrivatePlayerApiListener.class));
        player.initWithContent(new ContentDescriptor(ContentType.RECORDED, "rec1"));
        player.play();
        recorder.await("onInvalidApplicationReject");
        assertFalse(recorder.called("onUnknownError"));
    }

    @Test
    public void anUnreachableUmsIsRetriedThenAConnectionError() throws Exception {
        final int port;
        // Binding to port 0 on loopback yields a free port, and try-with-resources closes the
        // socket again, so connecting to that port should fail. The test then needs
        // onConnectionError followed by onStopped.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        final PrivateVelbedexPlayer player = harness.player(recorder, "demo-api-key", "demo-app", "localhost:" + port);
        player.initWithContent(new ContentDescriptor(ContentType.LIVE, "live1"));
        player.play();
        recorder.await("onConnectionError");
        recorder.await("onStopped");
    }

    @Test
    public void aDroppedUmsConnectionIsReconnectedWhilePlaying() throws Exception {
        harness.player(recorder, ContentType.LIVE, "live1").play();
        recorder.await("onPlaying");
        harness.server.dropClients();
        // received waits up to TIMEOUT_MS for a second connect message, so a size of 2 shows that
        // the player connected again. Neither an error nor a stop may have been reported.
        assertEquals(2, harness.received("connect", 2).size());
        assertFalse(recorder.called("onConnectionError"));
        assertFalse(recorder.called("onStopped"));
    }

    @Test
    public void liveWaitsForContentWhileOfflineAndPlaysWhenOnline() throws Exception {
        harness.player(recorder, ContentType.LIVE, "offline1").play();
        recorder.await("onWaitingForContent");
        // Each toggle of the content's online flag must be followed by the matching callback, each
        // awaited after the previous match.
        harness.server.setOnline("offline1", true);
        recorder.await("onPlaying");
        harness.server.setOnline("offline1", false);
        recorder.await("onWaitingForContent");
        harness.server.setOnline("offline1", true);
        recorder.await("onPlaying");
    }

    /**
     * The 90-second limit covers the 55-second sleep plus up to 15 seconds for each of the two
     * awaits that follow.
     */
    @Test(timeout = 90000)
    public void anOnlineStreamWithNoSupportedFormatIsNotPlayableAfterTheWait() throws Exception {
        harness.player(recorder, ContentType.LIVE, "nofmt").play();
        recorder.await("onBufferingStarted");
        // After the sleep, await first scans the calls already recorded, so onContentNotPlayable
        // may have arrived during the sleep or within the next 15 seconds.
        Thread.sleep(55000);
        recorder.await("onContentNotPlayable");
        recorder.await("onStopped");
    }
}
