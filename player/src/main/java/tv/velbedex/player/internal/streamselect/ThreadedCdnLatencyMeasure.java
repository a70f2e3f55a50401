/*
 * Measures ping latency for each location of a CDN provider on a four-thread scheduled pool,
 * selects the best location, then keeps re-measuring that location after a delay. The provider
 * task fans out one location task per location. The last location task to report queues a
 * completion task, which selects the head of the priority queue and schedules the next pass. The
 * counter, the queue and the selection are shared and updated under the instance lock.
 */
package tv.velbedex.player.internal.streamselect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.base.Optional;

import tv.velbedex.ums.InboundUmsMessage;

public class ThreadedCdnLatencyMeasure extends CdnLatencyMeasure {
    private static final Logger logger = LoggerFactory.getLogger(ThreadedCdnLatencyMeasure.class);

    /**
     * Location tasks of the current pass that have yet to report. The provider task sets it to the
     * location count, and it is set to 1 before each re-measurement.
     */
    private final AtomicInteger remainingLocations = new AtomicInteger();
    /**
     * Only locations with a reachable server are added. The head, under MeasuredCdnLocation's
     * ordering, is what the completion task selects.
     */
    private final Queue<MeasuredCdnLocation> measuredCdnLocations = new PriorityBlockingQueue<>();

    /**
     * Null while no pass has finished, absent when a pass found no reachable location, present
     * otherwise. So hasCompletedMeasurement can be true while getSelectedCdnLocation returns null.
     */
    private final AtomicReference<Optional<MeasuredCdnLocation>> selectedCdnLocation = new AtomicReference<>();

    @Nullable private ScheduledExecutorService executor;

    @Override public void startMeasuring(InboundUmsMessage.CdnProvider measuredCdnProvider, String protocol) {
        // Each task keeps the pool it was created with, so its shutdown checks refer to that pool
        // and not to whatever this field holds later.
        executor = Executors.newScheduledThreadPool(4);
        // Clears the last selection, so hasCompletedMeasurement reads false until this round's
        // first completion.
        resetResults();
        executor.execute(new MeasureCdnProviderTask(measuredCdnProvider, protocol, executor));
    }

    /**
     * Synchronized with the tasks' updates of the shared round state, so a task of the stopped
     * round either finishes its update before the reset or sees the pool shut down and leaves it.
     */
    @Override public synchronized void stopMeasuring() {
        if (executor != null) {
            // shutdownNow interrupts running pings and drops queued and scheduled tasks, including
            // the delayed re-measurement.
            executor.shutdownNow();
        }
        resetResults();
    }

    private void resetResults() {
        selectedCdnLocation.set(null);
        measuredCdnLocations.clear();
    }

    @Override public boolean isRunning() {
        return executor != null && !executor.isShutdown();
    }

    @Override public boolean hasCompletedMeasurement() {
        return selectedCdnLocation.get() != null;
    }

    @Nullable @Override public MeasuredCdnLocation getSelectedCdnLocation() {
        Optional<MeasuredCdnLocation> location = selectedCdnLocation.get();
        return location == null ? null : location.orNull();
    }

    final class MeasureCdnProviderTask implements Runnable {
        private final InboundUmsMessage.CdnProvider measuredCdnProvider;
        private final String protocol;

        private final ScheduledExecutorService executorService;

        MeasureCdnProviderTask(InboundUmsMessage.CdnProvider measuredCdnProvider, String protocol, ScheduledExecutorService executorService) {
            this.measuredCdnProvider = measuredCdnProvider;
            this.protocol = protocol;
            this.executorService = executorService;
        }

        @Override public void run() {
            synchronized (ThreadedCdnLatencyMeasure.this) {
                if (executorService.isShutdown()) return;
                logger.trace("Commencing Cdn latency benchmark:");

                // Set before any location task is submitted. Those tasks decrement under the same
                // lock, so none can count down early. With no locations the counter stays 0, no
                // completion task runs and no selection is made.
                remainingLocations.set(measuredCdnProvider.cdnLocations.size());
                for (InboundUmsMessage.CdnLocation cdnLocation : measuredCdnProvider.cdnLocations) {
                    executorService.execute(new MeasureCdnLocationTask(cdnLocation, protocol, measuredCdnProvider.name, executorService));
                }
            }
        }
    }

    final class MeasureCdnLocationTask implements Runnable {
        private final InboundUmsMessage.CdnLocation cdnLocation;
        private final String protocol;
        private final String providerName;

        private final ScheduledExecutorService executorService;

        MeasureCdnLocationTask(InboundUmsMessage.CdnLocation cdnLocation, String protocol, String providerName, ScheduledExecutorService executorService) {
            this.cdnLocation = cdnLocation;
            this.protocol = protocol;
            this.providerName = providerName;
            this.executorService = executorService;
        }

        @Override public void run() {
            if (executorService.isShutdown()) return;

            List<MeasuredCdnServer> unreachableServers = new ArrayList<>();
            List<MeasuredCdnServer> timedOutServers = new ArrayList<>();
            List<MeasuredCdnServer> cdnServers = new ArrayList<>();

            for (InboundUmsMessage.CdnServer cdnServer : cdnLocation.cdnServers) {
                // The pings run outside the lock, so up to four locations are measured at once.
                long latencyUs = measureLatency(String.format(Locale.US, "%s://%s/ping", protocol, cdnServer.host));
                // The sentinels CDN_UNREACHABLE and CDN_TIMEOUT survive the int cast and are kept
                // as the server's latency.
                MeasuredCdnServer measuredCdnServer = new MeasuredCdnServer(cdnServer, providerName, (int) latencyUs);
                if (latencyUs == CDN_UNREACHABLE) {
                    unreachableServers.add(measuredCdnServer);
                } else if (latencyUs == CDN_TIMEOUT) {
                    timedOutServers.add(measuredCdnServer);
                } else {
                    cdnServers.add(measuredCdnServer);
                }
            }

            logger.trace(" Benchmark completed for location: {}", cdnLocation.location.orNull());

            synchronized (ThreadedCdnLatencyMeasure.this) {
                // Checked again, as stopMeasuring may have shut the pool down while this task was
                // measuring; the counter and the queue may then belong to the next round.
                if (executorService.isShutdown()) return;

                // Locations whose servers all failed still count down, so the pass ends either
                // way. For example, with three locations the counter goes 3, 2, 1, 0 and the third
                // task to report queues the completion.
                boolean completed = remainingLocations.decrementAndGet() == 0;
                boolean validLocation = !cdnServers.isEmpty();

                logMeasured(cdnServers);
                logTimedOut(timedOutServers);
                logUnreachable(unreachableServers);

                if (validLocation) {
                    // Sorted by MeasuredCdnServer's ordering before locationLatency derives the
                    // location's figure from the list.
                    Collections.sort(cdnServers);

                    long locationLatency = locationLatency(cdnServers);
                    MeasuredCdnLocation measuredCdnLocation = new MeasuredCdnLocation(cdnLocation, (int) locationLatency, Collections.unmodifiableList(cdnServers));
                    measuredCdnLocations.offer(measuredCdnLocation);
                }

                if (completed) {
                    // Only the task that brought the counter to zero gets here, so each pass
                    // queues one completion.
                    executorService.execute(new CdnMeasurementCompletedTask(providerName, protocol, executorService));
                }
            }
        }
    }

    final class CdnMeasurementCompletedTask implements Runnable {
        private final String providerName;
        private final String protocol;

        private final ScheduledExecutorService executorService;

        CdnMeasurementCompletedTask(String providerName, String protocol, ScheduledExecutorService executorService) {
            this.providerName = providerName;
            this.protocol = protocol;
            this.executorService = executorService;
        }

        @Override public void run() {
            synchronized (ThreadedCdnLatencyMeasure.this) {
                if (executorService.isShutdown()) return;

                logger.trace("Finished Cdn latency benchmark, on {} location(s).", measuredCdnLocations.size());
                // Head of the priority queue, which is the location that MeasuredCdnLocation's
                // ordering puts first.
                MeasuredCdnLocation bestLocation = measuredCdnLocations.poll();
                selectedCdnLocation.set(Optional.fromNullable(bestLocation));
                // No location had a reachable server
                if (bestLocation == null) return;
                logger.trace("Selecting best location: {} with latency of {} micro seconds, containing {} server(s)",
                        bestLocation.location, bestLocation.latencyUs, bestLocation.measuredCdnServers.size());

                // Discards the other locations so that the next pass holds only the re-measured
                // one.
                measuredCdnLocations.clear();
                // The single re-measurement counts down to zero on its own and queues the next
                // completion, which keeps the cycle going. If that location later has no reachable
                // server, the queue is empty, the selection becomes absent and the cycle ends.
                remainingLocations.set(1);
                executorService.schedule(new MeasureCdnLocationTask(bestLocation.location, protocol, providerName, executorService), CDN_MEASURE_DELAY_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Logged at trace level, while the timed-out and unreachable servers below are logged as
     * warnings.
     */
    private static void logMeasured(List<MeasuredCdnServer> measuredServers) {
        for (MeasuredCdnServer measuredServer : measuredServers) {
            logger.trace("   - Cdn latency measure completed on server {}, latency: {} us", measuredServer.cdnServer.host, measuredServer.latencyUs);
        }
    }

    private static void logTimedOut(List<MeasuredCdnServer> timedOutServers) {
        for (MeasuredCdnServer measuredServer : timedOutServers) {
            logger.warn("   - Cdn latency measure failed, server {} timed out.", measuredServer.cdnServer.host);
        }
    }

    private static void logUnreachable(List<MeasuredCdnServer> unreachableServers) {
        for (MeasuredCdnServer measuredServer : unreachableServers) {
            logger.warn("   - Cdn latency measure failed, server {} is unreachable", measuredServer.cdnServer.host);
        }
    }
}
