package tv.velbedex.player.internal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

import static org.junit.Assert.*;

import tv.velbedex.player.api.ErrorListener;
import tv.velbedex.ums.InboundUmsMessage.*;

public class ErrorRoutingTest {
    private final StringBuilder log = new StringBuilder();

    /** Records the name of each method called. */
    private final ErrorListener errorListener = (ErrorListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{ErrorListener.class}, new InvocationHandler() {
                @Override public Object invoke(Object proxy, Method method, Object[] args) {
                    log.append(method.getName()).append(' ');
                    return null;
                }
            });

    @Test
    public void eachErrorStateReachesItsListenerMethod() {
        ErrorStateHandler handler = new ErrorStateHandlerImpl(errorListener, new PrivatePlayerApiListener() {
            @Override public void onInvalidApplicationReject() {
                log.append("private ");
            }
        });
        Reject[] rejects = {new PasswordLock(), new AgeLock(), new HashLock(), new Nonexistent(), new ReferrerLock(),
                new GeoLock(), new PlayerSdkLock(), new ViewerHourLimitLock(), new InvalidApplicationReject(), new Reject("x")};
        for (Reject reject : rejects) {
            new ErrorState.Rejected(reject).apply(handler);
        }
        new ErrorState.ConnectionError().apply(handler);
        new ErrorState.ContentNotPlayable().apply(handler);
        new ErrorState.NoError().apply(handler);
        assertEquals("onPasswordLock onAgeLock onHashLock onNoSuchContent onRestricted onGeoLock onInvalidApiKey "
                + "onViewerHourLimitLock private onUnknownError onConnectionError onContentNotPlayable ", log.toString());
    }

    @Test
    public void theDefaultPrivateListenerReportsAnInvalidApplicationAsUnknown() {
        new ErrorStateHandlerImpl(errorListener, new PrivatePlayerApiListener.DelegatingPrivatePlayerApiListener(errorListener))
                .onRejected(new InvalidApplicationReject());
        assertEquals("onUnknownError ", log.toString());
    }
}
