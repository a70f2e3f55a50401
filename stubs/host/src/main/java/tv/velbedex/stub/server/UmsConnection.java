// Stand-in for the Velbedex UMS messaging server: one client's WebSocket connection to it.
package tv.velbedex.stub.server;

import javax.annotation.Nullable;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the UMS wire protocol for one WebSocket: checks the connect message, sends the modules,
 * and tracks the connection's playing intervals from its channelInfo messages.
 */
final class UmsConnection extends WebSocketListener {
    private static final Logger logger = LoggerFactory.getLogger(UmsConnection.class);

    private final StandInServer server;
    private final boolean livePath;
    private final String contentId;
    private final String connectionKey;
    @Nullable private WebSocket webSocket;
    /** Set once the connect is accepted. */
    @Nullable private Channel channel;
    private String sessionKey;
    /** Start of the ongoing playing interval, or -1 when not playing. */
    private long playingSinceMs = -1;
    private boolean closed;

    UmsConnection(StandInServer server, boolean livePath, String contentId, String connectionKey) {
        this.server = server;
        this.livePath = livePath;
        this.contentId = contentId;
        this.connectionKey = connectionKey;
        this.sessionKey = connectionKey;
    }

    boolean isPlaying() {
        return playingSinceMs >= 0;
    }

    long ongoingPlayingMs(long nowMs) {
        return isPlaying() ? nowMs - playingSinceMs : 0;
    }

    void send(JSONObject message) {
        if (webSocket != null && !closed) {
            webSocket.send(message.toString());
        }
    }

    /** Closes from the server side and forgets the connection at once. */
    void drop(int code, String reason) {
        if (webSocket != null) {
            webSocket.close(code, reason);
        }
        markClosed();
    }

    @Override public void onOpen(WebSocket webSocket, Response response) {
        synchronized (server.lock) {
            this.webSocket = webSocket;
            server.openConnections.add(this);
        }
    }

    @Override public void onMessage(WebSocket webSocket, String text) {
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            logger.warn("{}: not a JSON object: {}", connectionKey, text);
            return;
        }
        String cmd = message.optString("cmd");
        synchronized (server.lock) {
            server.record(message);
            if (closed) {
                return;
            }
            if ("connect".equals(cmd)) {
                connect(message);
            } else if (channel == null) {
                logger.warn("{}: {} before an accepted connect, ignored", connectionKey, cmd);
            } else if ("channelInfo".equals(cmd)) {
                channelInfo(channel, message.optString("event"));
            }
        }
    }

    @Override public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
        synchronized (server.lock) {
            markClosed();
        }
    }

    @Override public void onClosed(WebSocket webSocket, int code, String reason) {
        synchronized (server.lock) {
            markClosed();
        }
    }

    @Override public void onFailure(WebSocket webSocket, Throwable t, @Nullable Response response) {
        synchronized (server.lock) {
            markClosed();
        }
    }

    private void connect(JSONObject message) {
        if (channel != null) {
            logger.warn("{}: second connect ignored", connectionKey);
            return;
        }
        String reason = server.rejectReason(livePath, contentId, message);
        if (reason != null) {
            logger.info("{}: connect to {} rejected: {}", connectionKey, contentId, reason);
            send(new JSONObject().put("cmd", "reject").put("reason", reason));
            drop(1000, "rejected");
            return;
        }
        Channel accepted = server.channels.get(contentId);
        if (accepted == null) {
            return;
        }
        logger.info("{}: connect to {} accepted", connectionKey, contentId);
        channel = accepted;
        if (!message.isNull("sessionId")) {
            sessionKey = "session " + message.getString("sessionId");
        }
        accepted.connections.add(this);
        send(new JSONObject().put("cmd", "moduleInfo").put("modules", accepted.modules()));
    }

    private void channelInfo(Channel channel, String event) {
        String before = channel.viewerCounts();
        if ("playing".equals(event)) {
            if (!isPlaying()) {
                playingSinceMs = System.currentTimeMillis();
                channel.sessionsThatPlayed.add(sessionKey);
            }
        } else if ("pausing".equals(event)) {
            stopPlaying(channel);
        }
        if (!before.equals(channel.viewerCounts())) {
            channel.pushViewers();
        }
    }

    private void stopPlaying(Channel channel) {
        if (isPlaying()) {
            channel.closedPlayingMs += System.currentTimeMillis() - playingSinceMs;
            playingSinceMs = -1;
        }
    }

    private void markClosed() {
        if (closed) {
            return;
        }
        closed = true;
        server.openConnections.remove(this);
        Channel channel = this.channel;
        if (channel != null) {
            String before = channel.viewerCounts();
            stopPlaying(channel);
            channel.connections.remove(this);
            if (!before.equals(channel.viewerCounts())) {
                channel.pushViewers();
            }
        }
    }
}
