/*
 * Builds one player from the command-line arguments and sends every listener callback and the view
 * to a single dynamic proxy, which prints each call's method name and arguments. It then
 * initializes the named content, plays it for the given number of seconds and destroys the player.
 * The second argument picks the ContentType after upper-casing, so "live" and "LIVE" both select
 * LIVE, and an unknown word makes valueOf throw.
 */
package tv.velbedex.example;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Locale;

import javax.annotation.Nullable;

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
import tv.velbedex.player.api.VelbedexPlayer;
import tv.velbedex.player.api.ViewerCountListener;
import tv.velbedex.stub.mediaplayer.StandInMediaPlayerModule;

/**
 * Plays one content of the stand-in server for a while and prints every listener call.
 * Arguments: UMS_HOST (host:port) live|recorded CONTENT_ID [SECONDS, default 10].
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws InterruptedException {
        // With fewer than three arguments the host, type or id would be missing, so usage is
        // printed and the JVM exits with status 2 before any player exists.
        if (args.length < 3) {
            System.err.println("Usage: Example UMS_HOST live|recorded CONTENT_ID [SECONDS]");
            System.exit(2);
        }
        final VelbedexPlayer player = VelbedexPlayerFactory.createPlayer(
                "demo-api-key", "demo-app", "1.0", new StandInMediaPlayerModule(), args[0]);

        // One printer stands for every listener and the view.
        final Object printer = Proxy.newProxyInstance(Example.class.getClassLoader(),
                new Class<?>[]{PlayerListener.class, ErrorListener.class, ProgressListener.class, BufferingListener.class,
                        ViewerCountListener.class, MetaDataListener.class, MediaTrackChangeListener.class, PlayerView.class},
                new InvocationHandler() {
                    @Override
                    @Nullable
                    public Object invoke(Object proxy, Method method, @Nullable Object[] arguments) {
                        // The proxy passes null arguments for parameterless methods, so only the
                        // name is printed; otherwise a line reads like "onPositionUpdated [1000]".
                        System.out.println(method.getName() + (arguments == null ? "" : " " + Arrays.toString(arguments)));
                        return null;
                    }
                });
        // Each cast succeeds because the proxy implements all eight interfaces, so every setter
        // receives the same object.
        player.setPlayerListener((PlayerListener) printer);
        player.setErrorListener((ErrorListener) printer);
        player.setProgressListener((ProgressListener) printer);
        player.setBufferingListener((BufferingListener) printer);
        player.setViewerCountListener((ViewerCountListener) printer);
        player.setMetaDataListener((MetaDataListener) printer);
        player.setMediaTracksChangeListener((MediaTrackChangeListener) printer);
        player.setPlayerView((PlayerView) printer);

        // Locale.US keeps the upper-casing independent of the default locale, which could
        // otherwise map "i" to a letter that no enum constant contains.
        player.initWithContent(new ContentDescriptor(ContentType.valueOf(args[1].toUpperCase(Locale.US)), args[2]));
        player.play();
        // With a fourth argument of 30 this sleeps 30000 ms, and without one it sleeps 10000 ms; a
        // non-numeric value makes parseInt throw NumberFormatException.
        Thread.sleep(1000L * (args.length > 3 ? Integer.parseInt(args[3]) : 10));
        player.destroy();
        // Exits the process whatever threads are still running after destroy.
        System.exit(0);
    }
}
