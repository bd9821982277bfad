package com.jalrozo.megacash;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the launcher: one stub server for the whole run with the
 * app's settings pointed at it, and a wait that lets the main looper deliver network callbacks.
 */
public final class Host {
    private static StubServer server;

    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("megacash.apiUrl", server.url() + "api/v1/");
            System.setProperty("megacash.adsApiUrl", server.url());
            System.setProperty("megacash.databaseUrl", server.url());
        }
        return server;
    }

    /**
     * Runs the main looper until the condition holds, for at most about ten seconds.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
