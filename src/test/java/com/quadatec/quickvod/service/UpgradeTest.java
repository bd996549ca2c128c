/*
 * Robolectric tests of the app's upgrade path: the upgrade dialog that Login shows when a newer
 * version is known, the download started from it, the progress-notification service, and
 * HttpDownloadImpl.downloadFile's messages to a Handler. Servers.start() runs before every test.
 * Tests set the static fields UpdateService.flag and Login.loading_process before they act,
 * because the code under test and the assertions both read them. The tests that wait on background
 * work poll with idleUntil rather than idling once.
 */
package com.quadatec.quickvod.service;

import static com.quadatec.quickvod.Servers.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.Servers;
import com.quadatec.quickvod.activity.login.Login;
import com.quadatec.quickvod.activity.welcome.Welcome;
import com.quadatec.quickvod.bean.Version;
import com.quadatec.quickvod.download.HttpDownloadImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	/**
	 * The bytes the download test expects QuickVod.apk to hold after downloadFile finishes.
	 */
	private final byte[] served = Files.readAllBytes(Servers.MEDIA.resolve("asset/QuickVod.apk"));

	/**
	 * This constructor exists only to declare throws Exception. Java lets a field initializer
	 * throw a checked exception, such as the IOException from Files.readAllBytes, only when every
	 * constructor declares it.
	 */
	public UpgradeTest() throws Exception {
	}

	@Before
	public void start() throws Exception {
		Servers.start();
	}

	/** Where the app keeps a download: as HttpDownloadImpl and UpdateService choose it. */
	private static File apk(Context context) {
		// With storage mounted and a package named p, the path is <external
		// storage>/.p/download/QuickVod.apk. Otherwise it is QuickVod.apk in the app's files
		// directory.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				? new File(Environment.getExternalStorageDirectory() + "/." + context.getPackageName() + "/download", "QuickVod.apk")
				: new File(context.getFilesDir(), "QuickVod.apk");
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void newerServerVersionOffersUpgradeAndTheUnsignedDownloadIsDeleted() throws Exception {
		UpdateService.flag = false;
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		// Welcome starts Login asynchronously, so the test waits until an intent has been queued
		// before taking it.
		idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		// Building Login from Welcome's own intent gives it whatever extras Welcome passed on.
		Login login = Robolectric.buildActivity(Login.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The expected title comes from getString, so the check holds under the zh-rCN qualifier
		// set above.
		assertEquals(login.getString(R.string.upgrade_title), shadowOf(dialog).getTitle().toString());

		// Starting at 0 means the assertion of 100 below can pass only if the download moved it.
		Login.loading_process = 0;
		File apk = apk(login);
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), "an older download".getBytes()); // replaced by the download, then checked
		NotificationManager nm = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// This waits for the file to be removed after the download replaced it, rather than only
		// checking that it changed.
		idleUntil(() -> !apk.exists());
		assertNull(shadowOf(nm).getNotification(1234));
		assertEquals(100, Login.loading_process);
		Intent next = shadowOf(login).getNextStartedActivity();
		// This passes when no activity was started or when one was started without ACTION_VIEW, so
		// no view intent follows the deleted download.
		assertFalse(next != null && Intent.ACTION_VIEW.equals(next.getAction()));
	}

	@Test
	public void withoutServerVersionTheSavedOneIsCompared() {
		UpdateService.flag = false;
		Version saved = new Version();
		saved.verCode = 2;
		saved.verName = "1.1";
		// The Version is saved before Login is built so that Login finds verCode 2 and shows the
		// dialog without an intent from Welcome.
		VersionInfo.saveVersion(RuntimeEnvironment.getApplication(), saved);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.upgrade_title), shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void progressServiceNotifiesThenCancelsPast99() throws Exception {
		// Any value up to 99 should bring up notification 0. Setting 100 afterwards must clear
		// every notification, which the second wait checks with size() == 0.
		Login.loading_process = 37;
		VersionService service = Robolectric.buildService(VersionService.class, new Intent()).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		idleUntil(() -> shadowOf(nm).getNotification(0) != null);
		Login.loading_process = 100;
		idleUntil(() -> shadowOf(nm).size() == 0);
	}

	@Test
	public void downloadFileWritesTheFileAndReportsProgress() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> reports = new ArrayList<String>();
		// Messages run only when the main looper is idled, so each idleMainLooper call delivers
		// everything queued so far.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reports.add(msg.what + ":" + msg.arg1);
			}
		};
		// The file is deleted first so the byte comparison sees this download's output, not a
		// leftover file.
		apk(activity).delete();
		new HttpDownloadImpl().downloadFile("http://media-server.example/asset/QuickVod.apk", handler, activity);
		ShadowLooper.idleMainLooper();
		// In a successful run, the next-to-last message is what 1 with arg1 100, and the last
		// message has what 2.
		assertEquals("1:100", reports.get(reports.size() - 2));
		assertEquals('2', reports.get(reports.size() - 1).charAt(0));
		assertArrayEquals(served, readAll(apk(activity)));
		reports.clear();
		// The request to port 1 on localhost is expected to fail, and the only message it should
		// produce is what 4 with arg1 0.
		new HttpDownloadImpl().downloadFile("http://localhost:1/asset/QuickVod.apk", handler, activity);
		ShadowLooper.idleMainLooper();
		assertEquals("[4:0]", reports.toString());
	}

	/**
	 * Wrapping the IOException in an AssertionError lets the download test read the file without
	 * declaring throws.
	 */
	private static byte[] readAll(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
