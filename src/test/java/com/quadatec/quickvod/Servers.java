/*
 * Starts the RcServer on port 9000 with the accounts file and the MediaServer on port 80 serving
 * stubs/media, once per JVM. It holds them in static fields that tests may replace. It also fills
 * in and submits the Login form. It drives Robolectric's main looper until a condition holds,
 * which is how tests wait for replies handled on background threads.
 */
package com.quadatec.quickvod;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import com.quadatec.quickvod.activity.login.Login;

import java.nio.file.Path;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

import stubs.MediaServer;
import stubs.RcServer;

/** Starts the stand-ins once for the test JVM, at the addresses the app and the media files name. */
public class Servers {
	public static final Path MEDIA = Paths.get("stubs/media").toAbsolutePath();
	public static RcServer rc;
	public static MediaServer media;

	public static synchronized void start() throws Exception {
		// Only rc is checked because both are set together under the class lock.
		if (rc == null) {
			rc = new RcServer(9000, Paths.get("stubs/accounts.txt"));
			media = new MediaServer(80, MEDIA);
		}
	}

	/** Types a login into Login's address fields and presses Log in. */
	public static void login(Login login, String card, String password, String port) {
		((EditText) login.findViewById(R.id.username)).setText(card);
		((EditText) login.findViewById(R.id.PhoneNum)).setText(password);
		((EditText) login.findViewById(R.id.petname)).setText("Tom");
		((EditText) login.findViewById(R.id.ip_address)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.ip_port)).setText(port);
		// The click runs the handler at once; replies that come later need idleUntil.
		login.findViewById(R.id.login_button).performClick();
	}

	/** The message of the newest alert dialog, once one (not a progress dialog) is showing. */
	public static String dialogMessage() throws InterruptedException {
		idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog, so loading dialogs are skipped.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds; fails after 15 s. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			// Each pass moves the looper's clock 20 ms and runs what is due, while the sleep gives
			// real time to other threads; the 15 s limit is wall-clock time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
