package tv.velbedex.ums;

import org.joda.time.Duration;

import com.google.common.base.Optional;

/**
 * Tells how long to wait before the next retry, or that no retry is left.
 */
public interface RetryStrategy {
    Optional<Duration> nextDelay();

    /**
     * Gives back the whole budget.
     */
    void reset();

    /**
     * The same delay for each of a fixed number of retries.
     */
    final class LimitedConstant implements RetryStrategy {
        private final Duration delay;
        private final int maxRetries;
        private int retries;

        public LimitedConstant(Duration delay, int maxRetries) {
            this.delay = delay;
            this.maxRetries = maxRetries;
        }

        @Override
        public Optional<Duration> nextDelay() {
            if (retries >= maxRetries) {
                return Optional.absent();
            }
            retries++;
            return Optional.of(delay);
        }

        @Override
        public void reset() {
            retries = 0;
        }
    }
}
