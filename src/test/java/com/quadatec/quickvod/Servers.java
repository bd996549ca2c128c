package com.quadatec.quickvod;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.MediaServer;
import stubs.RcServer;

/** Starts the stand-ins once for the test JVM, at the addresses the app and the media files name. */
public class Servers {
	public static final Path MEDIA = Paths.get("stubs/media").toAbsolutePath();
	public static RcServer rc;
	public static MediaServer media;

	public static synchronized void start() throws Exception {
		if (rc == null) {
			rc = new RcServer(9000, Paths.get("stubs/accounts.txt"));
			media = new MediaServer(80, MEDIA);
		}
	}

	/** Runs the main looper until the condition holds, failing after 15 s. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
