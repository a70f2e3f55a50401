/*
 * Counts buffering stalls and their total time, downloaded bytes and download time, and keeps the
 * last video size, then sends them to the UMS as streamStats messages through UmsClient.send.
 * startClient zeroes the counters and sends the start event. While the stream plays, bufferEmpty
 * and bufferFilled, bandwidthReport and videoSizeChanged add to the counters. stopClient closes
 * any open stall and sends the totals once. Every method is synchronized on the instance, so
 * callbacks from different player threads can report at the same time.
 */
package tv.velbedex.ums;

import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Collects the statistics of the stream being played and sends them to the UMS: once at start
 * and once at stop.
 */
public class StreamStatClient {
    private final UmsClient umsClient;

    private boolean started;
    private int bufferingCount;
    private long bufferingTimeMs;
    /**
     * -1 means no stall is open; otherwise it holds the wall-clock time in ms when the buffer last
     * ran empty.
     */
    private long bufferingSinceMs = -1;
    private long downloadedBytes;
    private long downloadTimeMs;
    private int width;
    private int height;

    public StreamStatClient(UmsClient umsClient, ScheduledExecutorService scheduledExecutor) {
        this.umsClient = umsClient;
    }

    /**
     * Starts the statistics of a new stream; those of the previous one are dropped.
     */
    public synchronized void startClient(String streamUrl, @Nullable String provider) {
        started = true;
        bufferingCount = 0;
        bufferingTimeMs = 0;
        // Drops a stall left open by the previous stream, so its time is not counted against the
        // new one.
        bufferingSinceMs = -1;
        downloadedBytes = 0;
        downloadTimeMs = 0;
        umsClient.send(new JSONObject()
                .put("cmd", "streamStats")
                .put("event", "start")
                .put("url", streamUrl)
                .putOpt("provider", provider));
    }

    /**
     * Sends the statistics of the stream; nothing when no stream was started.
     */
    public synchronized void stopClient() {
        if (started) {
            started = false;
            // Counts a stall still open at stop, so its time up to now is in the totals; e.g.
            // empty at 10000 ms and stop at 10400 ms adds 400 ms to bufferingTimeMs.
            bufferFilled();
            umsClient.send(new JSONObject()
                    .put("cmd", "streamStats")
                    .put("event", "stop")
                    .put("bufferingCount", bufferingCount)
                    .put("bufferingTimeMs", bufferingTimeMs)
                    .put("downloadedBytes", downloadedBytes)
                    .put("downloadTimeMs", downloadTimeMs)
                    .put("width", width)
                    .put("height", height));
        }
    }

    public synchronized void bufferEmpty() {
        bufferingCount++;
        bufferingSinceMs = System.currentTimeMillis();
    }

    public synchronized void bufferFilled() {
        // Skips a fill with no open stall, such as the call stopClient makes when the buffer is
        // already full, so nothing is added twice.
        if (bufferingSinceMs >= 0) {
            bufferingTimeMs += System.currentTimeMillis() - bufferingSinceMs;
            bufferingSinceMs = -1;
        }
    }

    public synchronized void bandwidthReport(long downloadedBytes, long downloadTimeMillis) {
        // Sums every report since start; the message carries the raw byte and time totals rather
        // than a rate.
        this.downloadedBytes += downloadedBytes;
        this.downloadTimeMs += downloadTimeMillis;
    }

    public synchronized void videoSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
