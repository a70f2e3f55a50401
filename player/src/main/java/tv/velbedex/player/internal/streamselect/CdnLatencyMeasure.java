/*
 * Defines the contract for a background latency measurer of one CDN provider, plus two helpers its
 * implementations can use: timing an HTTP connection and averaging server latencies per location.
 * Callers start it with a provider and protocol, poll isRunning and hasCompletedMeasurement, then
 * read the selected location; stopMeasuring ends the work. Failed probes are reported as negative
 * sentinels rather than as latencies.
 */
package tv.velbedex.player.internal.streamselect;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import javax.annotation.Nullable;

import static com.google.common.base.Verify.verify;
import static com.google.common.base.Verify.verifyNotNull;

import tv.velbedex.ums.InboundUmsMessage.CdnProvider;

abstract class CdnLatencyMeasure
{
    /**
     * Used for both the connect and the read timeout, so a slow connect or a slow status line ends
     * the probe as CDN_TIMEOUT.
     */
    final static int CDN_MEASURE_TIMEOUT_MS = 500;

    final static long CDN_MEASURE_DELAY_MS = 5L * 60L * 1000L; // 5 min

    /**
     * The two sentinels are negative, which keeps them outside the range of a measured latency,
     * since elapsed time is never below zero.
     */
    final static long CDN_TIMEOUT = -1;

    final static long CDN_UNREACHABLE = -2;

    public abstract void startMeasuring(CdnProvider measuredCdnProvider, String protocol);

    public abstract void stopMeasuring();

    public abstract boolean isRunning();

    public abstract boolean hasCompletedMeasurement();

    @Nullable
    public abstract MeasuredCdnLocation getSelectedCdnLocation();

    /**
     * Returns the latency in usec. Returns {@link #CDN_TIMEOUT} on timeout, or {@link
     * #CDN_UNREACHABLE} if the server could not be reached.
     */
    protected long measureLatency(final String urlString)
    {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CDN_MEASURE_TIMEOUT_MS);
            urlConnection.setReadTimeout(CDN_MEASURE_TIMEOUT_MS);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");

            // Only connect() sits inside the timed window, so reading the response status adds
            // nothing to the reported latency.
            final long timeStart = System.nanoTime();
            urlConnection.connect();
            // microseconds
            final long latencyUsec = (System.nanoTime() - timeStart) / 1000;

            final int responseCode = urlConnection.getResponseCode();
            // Any status other than 200 discards the timing and reports unreachable, even though
            // the connection itself succeeded.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return CDN_UNREACHABLE;
            }
            else {
                return latencyUsec;
            }
        }
        catch (SocketTimeoutException timeout) {
            return CDN_TIMEOUT;
        }
        catch (IOException e) {
            return CDN_UNREACHABLE;
        }
        finally {
            // The connection is released on every exit path; it is null only when URL parsing or
            // openConnection threw.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Returns the integer mean of the servers' latencyUs values, summed in a long. For example,
     * 100, 200 and 301 give 601 / 3 = 200. Null or empty input fails verification with
     * VerifyException instead of dividing by zero.
     */
    protected long locationLatency(final List<MeasuredCdnServer> measuredBoxes)
    {
        verifyNotNull(measuredBoxes, "Measured boxes must not be null!");
        verify(!measuredBoxes.isEmpty(), "Can't calculate latency on an empty Location.");

        long latencyAccumulator = 0;
        for (MeasuredCdnServer measuredCdnServer : measuredBoxes) {
            latencyAccumulator += measuredCdnServer.latencyUs;
        }
        return latencyAccumulator / measuredBoxes.size();
    }

}
