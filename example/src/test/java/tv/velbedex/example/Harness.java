/*
 * JUnit rule that starts a StandInServer from a channels file before each test and shuts it down
 * afterwards, first destroying every initialized player it built. Players come from
 * VelbedexPlayerFactory, cast to PrivateVelbedexPlayer, with each listener and the view set to one
 * Recorder's proxy. Recorder keeps the calls in order and matches them through a cursor, so a test
 * can assert a sequence of callbacks. received polls the server for client messages. TIMEOUT_MS
 * bounds both waits.
 */
package tv.velbedex.example;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONObject;
import org.junit.Assert;
import org.junit.rules.ExternalResource;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.player.VelbedexPlayerFactory;
import tv.velbedex.player.api.BufferingListener;
import tv.velbedex.player.api.ErrorListener;
import tv.velbedex.player.api.MediaTrackChangeListener;
import tv.velbedex.player.api.MetaDataListener;
import tv.velbedex.player.api.PlayerListener;
import tv.velbedex.player.api.PlayerView;
import tv.velbedex.player.api.ProgressListener;
import tv.velbedex.player.api.ViewerCountListener;
import tv.velbedex.player.internal.PrivatePlayerApiListener;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;
import tv.velbedex.stub.mediaplayer.StandInMediaPlayerModule;
import tv.velbedex.stub.server.StandInServer;

/**
 * Starts the stand-in server on a free loopback port for each test, and makes players the way the
 * example does, each with its own stand-in module and a recorder for every listener call.
 */
final class Harness extends ExternalResource {
    /**
     * Upper bound in milliseconds for each await, received or poll here and in the tests that
     * reuse it.
     */
    static final long TIMEOUT_MS = 15000;

    /**
     * The path is resolved against the working directory, so the tests must run from a directory
     * whose parent holds stubs/host.
     */
    StandInServer server = new StandInServer(new File("../stubs/host/channels.json"));
    /**
     * Set by before() to the address that start returns, so it is only meaningful inside a test.
     */
    String host = "";
    /**
     * Every player made through player(...) is listed here so after() can destroy it.
     */
    private final List<PrivateVelbedexPlayer> players = new ArrayList<>();

    @Override
    protected void before() throws IOException {
        host = server.start(0);
    }

    @Override
    protected void after() {
        for (PrivateVelbedexPlayer player : players) {
            // Only initialized players are destroyed; those never initialized or already destroyed
            // are skipped.
            if (player.isInitialized()) {
                player.destroy();
            }
        }
        try {
            server.shutdown();
        } catch (IOException e) {
            // ExternalResource.after() cannot throw checked exceptions, so a failed shutdown fails
            // the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /**
     * The client messages with this cmd, once the server has at least count of them.
     */
    List<JSONObject> received(String cmd, int count) throws InterruptedException {
        // Polls every 50 ms until count is reached or 15 s pass. On timeout it does not fail and
        // returns whatever has arrived, so callers must check the size themselves.
        final long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (server.received(cmd).size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return server.received(cmd);
    }

    /**
     * Does not initialize the player. Each player gets its own StandInMediaPlayerModule.
     */
    PrivateVelbedexPlayer player(Recorder recorder, String apiKey, String applicationId, String umsHost) {
        final PrivateVelbedexPlayer player = (PrivateVelbedexPlayer) VelbedexPlayerFactory.createPlayer(
                apiKey, applicationId, "1.0", new StandInMediaPlayerModule(), umsHost);
        player.setPlayerListener(recorder.as(PlayerListener.class));
        player.setErrorListener(recorder.as(ErrorListener.class));
        player.setProgressListener(recorder.as(ProgressListener.class));
        player.setBufferingListener(recorder.as(BufferingListener.class));
        player.setViewerCountListener(recorder.as(ViewerCountListener.class));
        player.setMetaDataListener(recorder.as(MetaDataListener.class));
        player.setMediaTracksChangeListener(recorder.as(MediaTrackChangeListener.class));
        // The view is the recorder proxy too; PlaybackJobsTest checks that the module's display is
        // this same object.
        player.setPlayerView(recorder.as(PlayerView.class));
        players.add(player);
        return player;
    }

    /**
     * A player of the demo application, initialized with the given content of the stand-in server.
     */
    PrivateVelbedexPlayer player(Recorder recorder, ContentType contentType, String contentId) {
        // Uses the demo key and application on this harness's server; play or connect is left to
        // the caller.
        final PrivateVelbedexPlayer player = player(recorder, "demo-api-key", "demo-app", host);
        player.initWithContent(new ContentDescriptor(contentType, contentId));
        return player;
    }

    /**
     * Records every call of the listener interfaces it stands for.
     */
    static final class Recorder implements InvocationHandler {
        /**
         * One proxy implements all nine interfaces, PrivatePlayerApiListener included, and routes
         * every call to this handler; as() only casts it.
         */
        private final Object proxy = Proxy.newProxyInstance(Recorder.class.getClassLoader(),
                new Class<?>[]{PlayerListener.class, ErrorListener.class, ProgressListener.class, BufferingListener.class,
                        ViewerCountListener.class, MetaDataListener.class, MediaTrackChangeListener.class, PlayerView.class,
                        PrivatePlayerApiListener.class},
                this);
        /**
         * Each entry is {method name, arguments array}. Parameterless calls store an empty array,
         * which Arrays.toString prints as "[]".
         */
        private final List<Object[]> calls = new ArrayList<>();
        /**
         * Index just past the last call await matched. It only grows, so earlier calls can never
         * match again.
         */
        private int awaited;

        <T> T as(Class<T> listenerType) {
            // Class.cast throws ClassCastException unless listenerType is one of the nine
            // interfaces or Object.
            return listenerType.cast(proxy);
        }

        @Override
        @Nullable
        public synchronized Object invoke(Object proxy, Method method, @Nullable Object[] arguments) {
            // equals, hashCode and toString on the proxy also reach this method. They are answered
            // here by identity and a fixed name, so they are not recorded and do not return null
            // where a primitive is needed.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == arguments[0]
                        : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "Recorder";
            }
            calls.add(new Object[]{method.getName(), arguments == null ? new Object[0] : arguments});
            // Wakes any thread blocked in await; both methods are synchronized on this recorder,
            // so the list and the wait share one monitor.
            notifyAll();
            return null;
        }

        /**
         * Waits for the next call of the method, after the last one awaited, whose arguments read
         * as the given text (any arguments when null); returns its arguments.
         */
        synchronized Object[] await(String method, @Nullable String arguments) throws InterruptedException {
            final long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            while (true) {
                // Example: the calls are onPlaying at index 0 and onPositionUpdated [1000] at
                // index 1, with awaited at 0. await("onPositionUpdated", "[1000]") matches at i =
                // 1 and sets awaited to 2.
                for (int i = awaited; i < calls.size(); i++) {
                    final Object[] args = (Object[]) calls.get(i)[1];
                    // Arguments are compared as Arrays.toString text, e.g. "[4000]" for a single
                    // 4000 or "[null]" for a single null.
                    if (calls.get(i)[0].equals(method) && (arguments == null || arguments.equals(Arrays.toString(args)))) {
                        awaited = i + 1;
                        return args;
                    }
                }
                final long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    // Assert.fail throws, which ends the loop; the message lists every recorded
                    // call through toString.
                    Assert.fail("No " + method + " " + arguments + " after call " + awaited + " in " + this);
                }
                // wait releases the monitor so invoke can append calls. Any wakeup leads to a
                // fresh scan against the same deadline.
                wait(left);
            }
        }

        Object[] await(String method) throws InterruptedException {
            return await(method, null);
        }

        /**
         * Searches all calls, ignoring the await cursor.
         */
        synchronized boolean called(String method) {
            for (Object[] call : calls) {
                if (call[0].equals(method)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public synchronized String toString() {
            final StringBuilder text = new StringBuilder();
            for (Object[] call : calls) {
                text.append('\n').append(call[0]).append(' ').append(Arrays.toString((Object[]) call[1]));
            }
            return text.toString();
        }
    }
}
