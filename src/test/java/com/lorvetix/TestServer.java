package com.lorvetix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvetix.stubserver.StubServer;

import java.util.concurrent.Callable;

/**
 * The tests' one helper: starts the stub server in this JVM on the app's default address, on a
 * fresh store, and runs the main looper while the app's requests come back on their own threads.
 */
public final class TestServer {

	private static StubServer server;

	private TestServer() {
	}

	/** A fresh server on a fresh store, replacing the one of an earlier test. */
	public static StubServer start() throws Exception {
		stop();
		server = StubServer.start(StubServer.PORT);
		return server;
	}

	public static void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
