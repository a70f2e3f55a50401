package tv.velbedex.actor;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A minimal actor: messages told to it are handled by its behavior one at a time, in the order
 * they were told, on the given executor. A message whose handling throws is logged, and the next
 * one still runs.
 */
public final class Actor {
    private static final Logger logger = LoggerFactory.getLogger(Actor.class);

    /**
     * The effect that keeps the current behavior for the next message.
     */
    public static final Effect stay = new Effect();

    private final Queue<Object> mailbox = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private final Behavior behavior;
    private final Executor executor;

    private final Runnable drain = new Runnable() {
        @Override
        public void run() {
            Object message;
            while ((message = mailbox.poll()) != null) {
                try {
                    behavior.apply(message);
                } catch (RuntimeException e) {
                    logger.error("Actor failed on message {}", message, e);
                }
            }
            scheduled.set(false);
            if (!mailbox.isEmpty()) {
                schedule();
            }
        }
    };

    public interface Behavior {
        Effect apply(Object message);
    }

    /**
     * What handling a message leaves for the next one.
     */
    public static final class Effect {
        private Effect() {
        }
    }

    public interface Address {
        void tell(Object message);
    }

    public interface AddressT<T> {
        void tell(T message);
    }

    private Actor(Behavior behavior, Executor executor) {
        this.behavior = behavior;
        this.executor = executor;
    }

    public static Address create(Behavior behavior, Executor executor) {
        final Actor actor = new Actor(behavior, executor);
        return new Address() {
            @Override
            public void tell(Object message) {
                actor.mailbox.add(message);
                actor.schedule();
            }
        };
    }

    /**
     * The same address, taking only messages of type T.
     */
    public static <T> AddressT<T> typed(final Address address) {
        return new AddressT<T>() {
            @Override
            public void tell(T message) {
                address.tell(message);
            }
        };
    }

    private void schedule() {
        if (scheduled.compareAndSet(false, true)) {
            try {
                executor.execute(drain);
            } catch (RejectedExecutionException e) {
                // The executor is shut down, so nothing will handle the messages.
                logger.debug("Executor stopped, dropping {} message(s)", mailbox.size());
                mailbox.clear();
            }
        }
    }
}
