/*
 * Starts AccountServer on a free port, points webservice.url at it, and launches the app until
 * SplashActivity shows. It follows screens while a splash is still showing, then prints the first
 * other screen with its title. The finally block stops the server even when starting the app
 * fails.
 */
package calrolin.ir.qamus;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calrolin.ir.qamus.app.SplashActivity;
import stubs.server.AccountServer;

/**
 * The start: the account server stand-in on this machine, then the app from its launcher intent until the
 * first screen after the splash shows (IntroActivity on a first start, MainActivity after).
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AccountServer server = AccountServer.start(0);
        System.setProperty("webservice.url", "http://127.0.0.1:" + server.getPort() + "/");
        try {
            Activity screen = AppRunner.startUntil(SplashActivity.class);
            while (screen instanceof SplashActivity)
                screen = AppRunner.follow(screen);
            System.out.println("Showing: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        } finally {
            server.stop();
        }
    }
}
