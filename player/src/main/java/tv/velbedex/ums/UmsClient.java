/*
 * Keeps at most one WebSocket to the UMS at a time and routes its traffic. connect, reconnect and
 * disconnect swap the webSocket field under the instance lock, and each socket gets its own
 * Listener whose callbacks first compare their socket with that field, so late callbacks of a
 * replaced socket are dropped. On open the Listener sends a connect message built from UmsConfig
 * and the credentials set by the setters, then reports onConnected. A reject, a close from the UMS
 * or a failure releases the socket before the listener hears of it, and moduleInfo messages fan
 * out to the subscriptions. send carries outgoing messages such as StreamStatClient's.
 */
package tv.velbedex.ums;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.content.ContentDescriptor;

/**
 * The player's connection to the UMS, a WebSocket of JSON messages. Right after it opens, the
 * client sends its credentials; the UMS either rejects it or sends the modules of the content,
 * and later every change of them, which go to the subscribed listeners. Callbacks come on
 * OkHttp's threads.
 */
public class UmsClient {
    private static final Logger logger = LoggerFactory.getLogger(UmsClient.class);
    /**
     * The WebSocket close code for a normal closure, as defined by RFC 6455.
     */
    private static final int NORMAL_CLOSURE = 1000;

    public interface UmsClientListener {
        void onConnected(boolean isReconnect);

        /**
         * The UMS closed a working connection.
         */
        void onDisconnected();

        /**
         * The connection failed or could not be made.
         */
        void onConnectionError();

        void onReject(InboundUmsMessage.Reject reject);
    }

    /**
     * Binds a module type to a listener of the same T, which lets deliver pass parse's result to
     * onModuleInfo without a cast even though the list holds wildcards.
     */
    private static final class Subscription<T> {
        final ModuleInfoType<T> type;
        final ModuleInfoListener<T> listener;

        Subscription(ModuleInfoType<T> type, ModuleInfoListener<T> listener) {
            this.type = type;
            this.listener = listener;
        }

        void deliver(JSONObject modules) {
            // isNull is true for a JSON null and for a missing key, but onMessage calls deliver
            // only when the key is present, so here it means the UMS sent the module as null.
            if (modules.isNull(type.name)) {
                listener.onModuleDisabled();
            } else {
                // A module missing a required field makes parse throw JSONException, which ends
                // the loop in onMessage; subscriptions after this one get nothing from that
                // message.
                listener.onModuleInfo(type.parse(modules.getJSONObject(type.name)));
            }
        }
    }

    private final OkHttpClient okHttpClient = new OkHttpClient();
    private final String url;
    private final UmsConfig umsConfig;
    private final String userAgent;
    private final UmsClientListener listener;
    /**
     * Copy-on-write, so subscribe can run while an OkHttp thread iterates in onMessage;
     * subscribing the same pair twice delivers twice.
     */
    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();

    /**
     * The credentials are read when a socket opens, so a change reaches the UMS only with the next
     * onOpen.
     */
    @Nullable private String password;
    @Nullable private LocalDate birthDate;
    @Nullable private String hash;
    @Nullable private String sessionId;
    /**
     * The open or opening connection; callbacks of any other are ignored.
     */
    @Nullable private WebSocket webSocket;

    public UmsClient(UmsHostBuilder umsHostBuilder, UmsConfig umsConfig, ContentDescriptor contentDescriptor,
                     String userAgent, UmsClientListener listener) {
        // The URL is built once here; later changes to the builder do not affect this client.
        this.url = umsHostBuilder.setContentDescriptor(contentDescriptor).build();
        this.umsConfig = umsConfig;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    public <T> void subscribe(ModuleInfoType<T> type, ModuleInfoListener<T> moduleInfoListener) {
        subscriptions.add(new Subscription<>(type, moduleInfoListener));
    }

    /**
     * Opens the connection unless it is already open or opening.
     */
    public synchronized void connect() {
        if (webSocket == null) {
            open(false);
        }
    }

    public synchronized void reconnect() {
        // Closing first makes the old socket no longer current, so its remaining callbacks fail
        // isCurrent or release and are ignored.
        close();
        open(true);
    }

    public synchronized void disconnect() {
        close();
    }

    /**
     * Closes the connection and stops the client's threads; the client can not be used after.
     */
    public void destroy() {
        // disconnect takes the lock; the two shutdown steps do not need it.
        disconnect();
        // After this the OkHttpClient cannot run new sockets, so connect would fail.
        okHttpClient.dispatcher().executorService().shutdown();
        okHttpClient.connectionPool().evictAll();
    }

    public synchronized void setPassword(@Nullable String password) {
        this.password = password;
    }

    public synchronized void setBirthDate(@Nullable LocalDate birthDate) {
        this.birthDate = birthDate;
    }

    public synchronized void setHash(@Nullable String hash) {
        this.hash = hash;
    }

    public synchronized void setSessionId(@Nullable String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Sends a message on the open connection; without one the message is dropped.
     */
    synchronized void send(JSONObject message) {
        if (webSocket == null) {
            logger.debug("Not connected, dropping {}", message);
        } else {
            webSocket.send(message.toString());
        }
    }

    private void open(boolean isReconnect) {
        logger.debug("Connecting to {}", url);
        final Request request = new Request.Builder().url(url).header("User-Agent", userAgent).build();
        // Assigned while the caller holds the lock, and every callback checks under the same lock,
        // so onOpen of the new socket always sees it as current.
        webSocket = okHttpClient.newWebSocket(request, new Listener(isReconnect));
    }

    private void close() {
        if (webSocket != null) {
            // The field is cleared right after closing, so the onClosing or onFailure this socket
            // may still get finds release false and reports nothing.
            webSocket.close(NORMAL_CLOSURE, null);
            webSocket = null;
        }
    }

    /**
     * Forgets the connection if it is the current one; false for a connection already left.
     */
    private synchronized boolean release(WebSocket socket) {
        // Identity comparison: a socket that was replaced or already released returns false, so
        // each socket is reported to the listener at most once.
        if (socket != webSocket) {
            return false;
        }
        webSocket = null;
        return true;
    }

    private synchronized boolean isCurrent(WebSocket socket) {
        return socket == webSocket;
    }

    private synchronized JSONObject connectMessage() {
        return new JSONObject()
                .put("cmd", "connect")
                .put("apiKey", umsConfig.apiKey)
                .put("applicationId", umsConfig.applicationId)
                .putOpt("password", password)
                .putOpt("birthDate", birthDate == null ? null : birthDate.toString())
                .putOpt("hash", hash)
                .putOpt("sessionId", sessionId);
    }

    private final class Listener extends WebSocketListener {
        private final boolean isReconnect;

        Listener(boolean isReconnect) {
            this.isReconnect = isReconnect;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            if (isCurrent(socket)) {
                // The credentials go out before the listener hears of the connection.
                socket.send(connectMessage().toString());
                listener.onConnected(isReconnect);
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            if (!isCurrent(socket)) {
                return;
            }
            try {
                final JSONObject message = new JSONObject(text);
                switch (message.getString("cmd")) {
                    case "reject":
                        // Releasing first clears the field before closing, so the onClosing that
                        // follows finds release false and no onDisconnected comes after the
                        // reject.
                        if (release(socket)) {
                            socket.close(NORMAL_CLOSURE, null);
                            listener.onReject(InboundUmsMessage.Reject.forReason(message.getString("reason")));
                        }
                        break;
                    case "moduleInfo":
                        final JSONObject modules = message.getJSONObject("modules");
                        for (Subscription<?> subscription : subscriptions) {
                            // Only modules present in the message are delivered; absent keys leave
                            // their listeners untouched, while a present null disables the module.
                            if (modules.has(subscription.type.name)) {
                                subscription.deliver(modules);
                            }
                        }
                        break;
                    default:
                        logger.debug("Ignoring UMS message {}", text);
                }
            } catch (JSONException e) {
                logger.warn("Malformed UMS message: {}", text, e);
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Answers the close for every socket, replaced or not, so each finishes its close
            // handshake; only the current one is reported.
            socket.close(NORMAL_CLOSURE, null);
            if (release(socket)) {
                logger.debug("UMS closed the connection: {} {}", code, reason);
                listener.onDisconnected();
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, @Nullable Response response) {
            // A failure of a socket already released, such as one closed by close(), is not
            // reported as a connection error.
            if (release(socket)) {
                logger.debug("UMS connection failed", t);
                listener.onConnectionError();
            }
        }
    }
}
