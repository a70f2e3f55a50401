/*
 * Sends channelInfo events over a UmsClient. A playing event goes out at once and then repeats
 * every PLAYING_PERIOD_SECONDS on the scheduled executor, and a pausing event stops that repeat.
 * Seek events carry both positions in milliseconds. The two synchronized methods share
 * playingRepeat, so a start and a stop cannot interleave.
 */
package tv.velbedex.ums;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.json.JSONObject;

/**
 * Tells the UMS what the viewer does: playing, which repeats every 30 seconds until pausing, and
 * seeks.
 */
public class ChannelInfoClient {
    static final long PLAYING_PERIOD_SECONDS = 30;

    private final UmsClient umsClient;
    private final ScheduledExecutorService scheduledExecutor;

    @Nullable private ScheduledFuture<?> playingRepeat;

    public ChannelInfoClient(UmsClient umsClient, ScheduledExecutorService scheduledExecutor) {
        this.umsClient = umsClient;
        this.scheduledExecutor = scheduledExecutor;
    }

    public synchronized void channelInfoSendPlaying() {
        sendPlaying();
        // Only the first call after a pause schedules the repeat. Later calls while it runs send
        // one extra playing event and keep the existing schedule, whose first repeat comes 30
        // seconds after it was created.
        if (playingRepeat == null) {
            playingRepeat = scheduledExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    sendPlaying();
                }
            }, PLAYING_PERIOD_SECONDS, PLAYING_PERIOD_SECONDS, TimeUnit.SECONDS);
        }
    }

    public synchronized void channelInfoSendPausing() {
        if (playingRepeat != null) {
            // false lets a send already running on the executor finish, and clearing the field
            // lets the next playing call schedule anew.
            playingRepeat.cancel(false);
            playingRepeat = null;
        }
        umsClient.send(new JSONObject().put("cmd", "channelInfo").put("event", "pausing"));
    }

    public void channelInfoSendSeek(Duration from, Duration to) {
        umsClient.send(new JSONObject()
                .put("cmd", "channelInfo")
                .put("event", "seek")
                .put("fromMs", from.getMillis())
                .put("toMs", to.getMillis()));
    }

    private void sendPlaying() {
        umsClient.send(new JSONObject().put("cmd", "channelInfo").put("event", "playing"));
    }
}
