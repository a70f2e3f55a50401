/*
 * Checks CdnSelector against a fake CdnLatencyMeasure whose state lives in this class's fields.
 * startMeasuring records the provider and the protocol, and measured() later hands back a finished
 * measurement. The take helper asks for servers repeatedly and blacklists each one returned. Its
 * string therefore traces the order in which the selector walks providers, locations and servers,
 * ending in a reason such as Exhausted. The last case runs the threaded measurer against a local
 * HTTP server to check that a replaced config's late answer stays out of the new round.
 */
package tv.velbedex.player.internal.streamselect;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import tv.velbedex.ums.InboundUmsMessage.CdnConfigModule;
import tv.velbedex.ums.InboundUmsMessage.CdnLocation;
import tv.velbedex.ums.InboundUmsMessage.CdnProvider;
import tv.velbedex.ums.ModuleInfoType;

public class CdnSelectorTest {
    /**
     * A provider without useBestServer, with one location and one server; the tests expect it to
     * be served without any measurement.
     */
    private static final String PLAIN = "{'name':'plain','cdnLocations':[{'cdnServers':[{'host':'u1'}]}]}";

    /**
     * Non-null while the fake is running; isRunning reads it.
     */
    private CdnProvider measuring;
    private String protocol;
    /**
     * Counts startMeasuring calls, to show that asking again while measuring does not restart the
     * measurement.
     */
    private int starts;
    private boolean completed;
    private MeasuredCdnLocation selected;

    private final CdnSelector selector = new CdnSelector(new CdnLatencyMeasure() {
        @Override public void startMeasuring(CdnProvider provider, String protocol) {
            measuring = provider;
            CdnSelectorTest.this.protocol = protocol;
            starts++;
        }
        // Clears the running state and any completed result, so a later round starts unmeasured.
        @Override public void stopMeasuring() {
            measuring = null;
            completed = false;
            selected = null;
        }
        @Override public boolean isRunning() { return measuring != null; }
        @Override public boolean hasCompletedMeasurement() { return completed; }
        @Override public MeasuredCdnLocation getSelectedCdnLocation() { return selected; }
    });

    /**
     * A measured provider with one location, eu, holding two servers. The fallback flag decides
     * whether the search may go on to later providers once this location is used up.
     */
    private static String best(boolean fallback) {
        return "{'name':'best','useBestServer':true,'cdnLocations':[{'location':'eu','cdnFallbackEnabled':" + fallback
                + ",'cdnServers':[{'host':'m1'},{'host':'m2'}]}]}";
    }

    private static CdnConfigModule config(String providers) {
        return ModuleInfoType.cdnConfig.parse(new JSONObject("{'protocol':'https','cdnProviders':[" + providers + "]}"));
    }

    /** Completes the measurement: the first location, with its servers in the given (latency) order. */
    private void measured(int... order) {
        // Reads the location of whichever provider the selector asked to measure. Call this only
        // after a Measuring answer, or measuring is null here.
        CdnLocation location = measuring.cdnLocations.get(0);
        List<MeasuredCdnServer> servers = new ArrayList<>();
        for (int i : order) {
            // Latencies rise by 100 in the given order; for example, measured(1, 0) gives m2 100
            // and m1 200.
            servers.add(new MeasuredCdnServer(location.cdnServers.get(i), measuring.name, 100 * (servers.size() + 1)));
        }
        selected = new MeasuredCdnLocation(location, 100, servers);
        completed = true;
    }

    /** Asks n times, blacklisting each server given; returns "provider:host" or the reason for each. */
    private String take(int n) {
        StringBuilder answers = new StringBuilder();
        for (int i = 0; i < n; i++) {
            CdnSelectorResult result = selector.getCdnServer();
            if (result.cdnServer == null) {
                answers.append(result.resultReason);
            } else {
                answers.append(result.cdnServer.providerName).append(':').append(result.cdnServer.cdnServer.host);
                selector.blackListCdnServer(result.cdnServer);
            }
            answers.append(i < n - 1 ? " " : "");
        }
        return answers.toString();
    }

    @Test
    public void measuredLocationComesFirstInLatencyOrderThenTheUnmeasuredProviders() {
        // With no config yet, the selector answers Initializing.
        assertEquals("Initializing", take(1));
        CdnConfigModule module = config(best(true) + "," + PLAIN);
        selector.setCdnConfigModule(module);
        // While the measurement runs the answer is Measuring, and nothing gets blacklisted because
        // no server came back.
        assertEquals("Measuring Measuring", take(2));
        assertSame(module.cdnConfig.cdnProviders.get(0), measuring);
        assertEquals("https", protocol);
        assertEquals(1, starts);
        measured(1, 0);
        // The measured servers come first in latency order (m2, then m1), then the unmeasured
        // provider, then Exhausted once all three are blacklisted.
        assertEquals("best:m2 best:m1 plain:u1 Exhausted", take(4));
    }

    @Test
    public void aLocationWithFallbackDisabledEndsTheSearch() {
        selector.setCdnConfigModule(config("{'name':'p','cdnLocations':[{'cdnServers':[{'host':'a'}]},"
                + "{'cdnFallbackEnabled':true,'cdnServers':[{'host':'b'}]}]}," + PLAIN));
        // Location a sets no cdnFallbackEnabled, which parses as false. So once a is blacklisted
        // the search stops, before location b and before provider plain.
        assertEquals("p:a Exhausted", take(2));
        selector.setCdnConfigModule(config(best(false) + "," + PLAIN));
        // Starts the measurement, so that measuring is set for measured(0).
        take(1);
        measured(0);
        assertEquals("best:m1 Exhausted", take(2));
    }

    @Test
    public void aNewConfigClearsTheBlacklistAndNothingUsableIsNoneAvailable() {
        selector.setCdnConfigModule(config(PLAIN));
        assertEquals("plain:u1 Exhausted", take(2));
        // Handing over the same config again clears the blacklist, so u1 is served once more.
        selector.setCdnConfigModule(config(PLAIN));
        assertEquals("plain:u1", take(1));
        // A measurement that reached no server, and no other provider.
        selector.setCdnConfigModule(config(best(true)));
        // Completes the measurement with no selected location, like a measurement that reached no
        // server.
        completed = true;
        // With no usable server and no other provider, the reason is NoneAvailable rather than
        // Exhausted.
        assertEquals("NoneAvailable", take(1));
    }

    /**
     * A new config stops the round of the old one while its location is still being measured; the
     * stopped round's late answer must not count in the new round.
     */
    @Test
    public void aStoppedRoundThatIsStillMeasuringLeavesTheNextRoundAlone() throws Exception {
        // Counted down when the old round's request reaches the server.
        final CountDownLatch oldAsked = new CountDownLatch(1);
        // Counted down when the new round's request reaches the server.
        final CountDownLatch newAsked = new CountDownLatch(1);
        // Counted down once the old request has had its response.
        final CountDownLatch oldAnswered = new CountDownLatch(1);
        final ExecutorService handlers = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port. The cached pool lets both requests block at the
        // same time without holding each other up.
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(handlers);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                // The path prefix, appended to the host below, tells which round sent the request.
                final boolean old = exchange.getRequestURI().getPath().startsWith("/old/");
                try {
                    if (old) {
                        oldAsked.countDown();
                        // Holds back the old answer until the new round has asked, so the old
                        // round is still measuring when the new config arrives.
                        newAsked.await(2, TimeUnit.SECONDS);
                    } else {
                        newAsked.countDown();
                        // Holds back the new answer until the old one is out, so the late old
                        // answer arrives first. The timeouts keep a broken run from hanging.
                        oldAnswered.await(2, TimeUnit.SECONDS);
                        // Time for the old round's task to take its answer in first.
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the response is still sent below.
                    Thread.currentThread().interrupt();
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                if (old) oldAnswered.countDown();
            }
        });
        server.start();
        // The host string carries the chosen port, and each config appends /old or /new to it.
        final String host = "localhost:" + server.getAddress().getPort();
        final CdnSelector measured = new CdnSelector(new ThreadedCdnLatencyMeasure());
        try {
            measured.setCdnConfigModule(ModuleInfoType.cdnConfig.parse(new JSONObject("{'protocol':'http','cdnProviders':[{'name':'old',"
                    + "'useBestServer':true,'cdnLocations':[{'cdnServers':[{'host':'" + host + "/old'}]}]}]}")));
            assertEquals(CdnSelectorResultReason.Measuring, measured.getCdnServer().resultReason);
            // Waits until the old round's request is in flight before replacing the config.
            oldAsked.await(2, TimeUnit.SECONDS);
            measured.setCdnConfigModule(ModuleInfoType.cdnConfig.parse(new JSONObject("{'protocol':'http','cdnProviders':[{'name':'new',"
                    + "'useBestServer':true,'cdnLocations':[{'cdnServers':[{'host':'" + host + "/new'}]}]}]}")));
            CdnSelectorResult result = measured.getCdnServer();
            // Polls every 20 ms for up to 3 seconds, since the threaded measurer answers
            // asynchronously.
            for (long deadline = System.currentTimeMillis() + 3000; result.cdnServer == null && System.currentTimeMillis() < deadline; ) {
                Thread.sleep(20);
                result = measured.getCdnServer();
            }
            // Compares the reason when no server came back, so a failed run shows what the
            // selector last answered.
            assertEquals("new", result.cdnServer == null ? result.resultReason.toString() : result.cdnServer.providerName);
        } finally {
            // Stops measuring before stopping the server. shutdownNow interrupts any handler still
            // waiting on a latch.
            measured.stopMeasuring();
            server.stop(0);
            handlers.shutdownNow();
        }
    }
}
