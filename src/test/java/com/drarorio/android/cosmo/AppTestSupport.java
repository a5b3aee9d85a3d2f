package com.drarorio.android.cosmo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.net.BindException;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowToast;

import stubs.server.CosmoServer;

/** Starts the stand-in server once, and waits for the app's background work. */
final class AppTestSupport {

	private static HttpServer server;

	private AppTestSupport() {
	}

	static void startServer() throws IOException {
		try {
			server = CosmoServer.start(CosmoServer.PORT);
		} catch (BindException alreadyRunning) {
			// started by an earlier test class
		}
	}

	/** Clicks send with the server down, waits for the app's failure toast, then starts the server again. */
	static void sendWithoutServer(View send) throws Exception {
		server.stop(0);
		try {
			send.performClick();
			await(() -> "Versand fehlgeschlagen".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			startServer();
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("condition not reached");
	}
}
