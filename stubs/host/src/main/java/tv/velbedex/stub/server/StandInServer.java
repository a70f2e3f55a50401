// Stand-in for the Velbedex UMS messaging server, the CDN servers and the stream hosts: one loopback
// HTTP and WebSocket server that answers from a JSON channel file.
package tv.velbedex.stub.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import javax.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves, on one loopback port, the UMS WebSocket at /ums/{live|recorded}/{id}, the stream host at
 * /stream/{id}/... and the CDN servers at /cdn/{server}/..., all built from the channel file. The
 * placeholder ${host} in the file becomes this server's host:port when it starts.
 */
public final class StandInServer {
    private static final Logger logger = LoggerFactory.getLogger(StandInServer.class);
    /** Kept in a field so that its level is not lost when the JDK drops unused loggers. */
    private static final java.util.logging.Logger mockWebServerLogger =
            java.util.logging.Logger.getLogger(MockWebServer.class.getName());
    /**
     * Every segment served is this one buffer, whatever the channel, variant or segment number, so
     * it carries no picture or sound of its own, unlike a real HLS stream host, whose segments
     * hold each rendition's own media.
     */
    private static final byte[] SEGMENT = new byte[32 * 1024];

    static {
        // 0x47 is the sync byte of each 188-byte MPEG-TS packet.
        for (int i = 0; i < SEGMENT.length; i += 188) {
            SEGMENT[i] = 0x47;
        }
    }

    final Object lock = new Object();
    final Map<String, Channel> channels = new HashMap<>();
    final List<UmsConnection> openConnections = new ArrayList<>();
    private final String fileText;
    private final MockWebServer mockWebServer = new MockWebServer();
    private final Set<String> apiKeys = new HashSet<>();
    private final Set<String> applications = new HashSet<>();
    private final Set<String> downCdnServers = new HashSet<>();
    private final List<JSONObject> receivedMessages = new ArrayList<>();
    private String clientCountry = "";
    private String hostAndPort = "";
    private long startMs = System.currentTimeMillis();
    private int connectionCount;

    /** Reads the channel file; it is parsed again at start, once ${host} is known. */
    public StandInServer(File channelFile) {
        try {
            fileText = new String(Files.readAllBytes(channelFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + channelFile, e);
        }
        new JSONObject(fileText);
    }

    /** Binds on loopback (port 0: any free port) and returns host:port. */
    public String start(int port) throws IOException {
        mockWebServerLogger.setLevel(Level.WARNING);
        mockWebServer.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return StandInServer.this.dispatch(request);
            }
        });
        mockWebServer.start(InetAddress.getLoopbackAddress(), port);
        synchronized (lock) {
            hostAndPort = mockWebServer.getHostName() + ":" + mockWebServer.getPort();
            load(new JSONObject(fileText.replace("${host}", hostAndPort)));
            startMs = System.currentTimeMillis();
        }
        logger.info("Stand-in server listening on {}", hostAndPort);
        return hostAndPort;
    }

    /** Switches a channel's stream and pushes the new stream module to its clients. */
    public void setOnline(String channelId, boolean online) {
        synchronized (lock) {
            Channel channel = channels.get(channelId);
            if (channel == null) {
                logger.warn("No channel {}", channelId);
                return;
            }
            channel.online = online;
            channel.pushStream();
            logger.info("Channel {} is now {}", channelId, online ? "online" : "offline");
        }
    }

    /** Copies of every client message with this "cmd" so far, over all connections. */
    public List<JSONObject> received(String cmd) {
        synchronized (lock) {
            List<JSONObject> copies = new ArrayList<>();
            for (JSONObject message : receivedMessages) {
                if (cmd.equals(message.optString("cmd"))) {
                    copies.add(new JSONObject(message.toString()));
                }
            }
            return copies;
        }
    }

    /** Closes every open UMS WebSocket from the server side (code 1001), as a connection loss. */
    public void dropClients() {
        synchronized (lock) {
            for (UmsConnection connection : new ArrayList<>(openConnections)) {
                connection.drop(1001, "dropped by the stand-in server");
            }
        }
    }

    public void shutdown() throws IOException {
        dropClients();
        mockWebServer.shutdown();
    }

    void record(JSONObject message) {
        receivedMessages.add(message);
    }

    /** The reason to reject a connect with, or null to accept it. Checks in the protocol's order. */
    @Nullable String rejectReason(boolean livePath, String contentId, JSONObject connect) {
        Channel channel = channels.get(contentId);
        if (channel == null || channel.live != livePath) {
            return "nonexistent";
        }
        String applicationId = connect.optString("applicationId");
        JSONObject config = channel.config;
        if (!apiKeys.contains(connect.optString("apiKey"))) {
            return "playerSdkLock";
        } else if (!applications.contains(applicationId)) {
            return "invalidApplication";
        } else if (config.has("allowedApplications") && !strings(config.getJSONArray("allowedApplications")).contains(applicationId)) {
            return "referrerLock";
        } else if (config.has("blockedCountries") && strings(config.getJSONArray("blockedCountries")).contains(clientCountry)) {
            return "geoLock";
        } else if (!config.isNull("password") && !config.getString("password").equals(connect.optString("password", null))) {
            return "passwordLock";
        } else if (!config.isNull("minimumAge") && age(connect.optString("birthDate")) < config.getInt("minimumAge")) {
            return "ageLock";
        } else if (!config.isNull("hash") && !config.getString("hash").equals(connect.optString("hash", null))) {
            return "hashLock";
        } else if (!config.isNull("viewerHourLimit")
                && channel.playedMs(System.currentTimeMillis()) >= config.getDouble("viewerHourLimit") * 3600000d) {
            return "viewerHourLimitLock";
        } else if (!config.isNull("rejectReason")) {
            return config.getString("rejectReason");
        }
        return null;
    }

    /** Whole years since the birth date, or -1 if it is missing or malformed. */
    private static int age(String birthDate) {
        try {
            return Period.between(LocalDate.parse(birthDate), LocalDate.now()).getYears();
        } catch (DateTimeParseException e) {
            return -1;
        }
    }

    private static Set<String> strings(@Nullable JSONArray array) {
        Set<String> strings = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    private void load(JSONObject file) {
        apiKeys.addAll(strings(file.optJSONArray("apiKeys")));
        applications.addAll(strings(file.optJSONArray("applications")));
        downCdnServers.addAll(strings(file.optJSONArray("downCdnServers")));
        clientCountry = file.optString("clientCountry");
        JSONObject channelConfigs = file.getJSONObject("channels");
        for (String id : channelConfigs.keySet()) {
            channels.put(id, new Channel(id, channelConfigs.getJSONObject(id)));
        }
    }

    private MockResponse dispatch(RecordedRequest request) {
        MockResponse response;
        synchronized (lock) {
            response = route(request);
        }
        if ("HEAD".equals(request.getMethod()) && response.getWebSocketListener() == null) {
            return new MockResponse().setStatus(response.getStatus()).setHeaders(response.getHeaders());
        }
        return response;
    }

    private MockResponse route(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        String first = path.get(0);
        if (path.size() == 3 && "ums".equals(first) && ("live".equals(path.get(1)) || "recorded".equals(path.get(1)))) {
            if (!"websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                return text(404, "not a WebSocket request");
            }
            connectionCount++;
            return new MockResponse().withWebSocketUpgrade(
                    new UmsConnection(this, "live".equals(path.get(1)), path.get(2), "connection " + connectionCount));
        }
        if (path.size() >= 3 && "stream".equals(first)) {
            return stream(path.get(1), path.subList(2, path.size()), url, "http://" + hostAndPort + "/stream/" + path.get(1));
        }
        if (path.size() >= 3 && "cdn".equals(first)) {
            String server = path.get(1);
            if (downCdnServers.contains(server)) {
                return text(503, "CDN server " + server + " is down");
            } else if (path.size() == 3 && "ping".equals(path.get(2))) {
                return text(200, "pong");
            } else if (path.size() >= 4) {
                return stream(path.get(2), path.subList(3, path.size()), url,
                        "http://" + hostAndPort + "/cdn/" + server + "/" + path.get(2));
            }
        }
        return text(404, "not found");
    }

    /** Answers a playlist or segment request below base, which is .../{channelId}. */
    private MockResponse stream(String channelId, List<String> rest, HttpUrl url, String base) {
        Channel channel = channels.get(channelId);
        if (channel == null || !channel.online) {
            return text(404, "no stream");
        }
        String name = rest.get(0);
        if (rest.size() == 1 && "playlist.m3u8".equals(name)) {
            String variantBase = url.querySize() > 0 && url.queryParameterValue(0) != null
                    ? "http://" + url.queryParameterValue(0) : base;
            return playlist(masterPlaylist(channel, variantBase));
        } else if (rest.size() == 1 && name.endsWith(".m3u8") && channel.variant(name.substring(0, name.length() - 5)) != null) {
            return playlist(mediaPlaylist(channel, base + "/" + name.substring(0, name.length() - 5)));
        } else if (rest.size() == 2 && rest.get(1).endsWith(".ts") && channel.variant(name) != null) {
            long number;
            try {
                number = Long.parseLong(rest.get(1).substring(0, rest.get(1).length() - 3));
            } catch (NumberFormatException e) {
                return text(404, "no such segment");
            }
            if (number < 0 || (!channel.live && number >= channel.segments)) {
                return text(404, "no such segment");
            }
            return new MockResponse().setHeader("Content-Type", "video/mp2t").setBody(new Buffer().write(SEGMENT));
        }
        return text(404, "not found");
    }

    private static String masterPlaylist(Channel channel, String variantBase) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        JSONArray variants = channel.config.optJSONArray("variants");
        for (int i = 0; variants != null && i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            playlist.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(variant.getLong("bandwidth"))
                    .append(",RESOLUTION=").append(variant.getInt("width")).append('x').append(variant.getInt("height"))
                    .append('\n').append(variantBase).append('/').append(variant.getString("name")).append(".m3u8\n");
        }
        return playlist.toString();
    }

    /** Recorded: every segment and an end tag. Live: a window of 3 segments that moves with the clock. */
    private String mediaPlaylist(Channel channel, String segmentBase) {
        long first = 0;
        long count = channel.segments;
        if (channel.live) {
            long clock = (System.currentTimeMillis() - startMs) / (channel.segmentSeconds * 1000L);
            first = Math.max(0, clock - 2);
            count = 3;
        }
        StringBuilder playlist = new StringBuilder("#EXTM3U\n")
                .append("#EXT-X-TARGETDURATION:").append(channel.segmentSeconds).append('\n')
                .append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (long n = first; n < first + count; n++) {
            playlist.append("#EXTINF:").append(channel.segmentSeconds).append(".0,\n")
                    .append(segmentBase).append('/').append(n).append(".ts\n");
        }
        if (!channel.live) {
            playlist.append("#EXT-X-ENDLIST\n");
        }
        return playlist.toString();
    }

    private static MockResponse playlist(String body) {
        return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(body);
    }

    private static MockResponse text(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain").setBody(body + "\n");
    }

    /**
     * Starts the server with args CHANNEL_FILE PORT (0: any free port), then reads commands from
     * standard input: "online ID" and "offline ID" switch a live channel's stream.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length != 2) {
            System.err.println("Usage: StandInServer CHANNEL_FILE PORT");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args[0]));
        String hostAndPort = server.start(Integer.parseInt(args[1]));
        System.out.println("Stand-in server listening on " + hostAndPort);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && ("online".equals(words[0]) || "offline".equals(words[0]))) {
                server.setOnline(words[1], "online".equals(words[0]));
            } else if (!line.trim().isEmpty()) {
                System.out.println("Commands: online ID, offline ID");
            }
        }
        // Without standard input it serves on until the process is stopped.
        new CountDownLatch(1).await();
    }
}
