/*
 * Tests the VOD page and play screen against a server. loggedIn() goes through a real Login,
 * builds VodPage from the started intent and waits for the page-state text; it returns the
 * controller so tests can also drive the lifecycle. Other tests open VodPage directly with a
 * 16-byte author extra and point the application's RcServerIp and RcServerPort at a refused port,
 * at the running server, or at a ServerSocket that accepts and never answers. They then check the
 * dialogs shown, the RcClient connection state and the login timeout that runs on the main looper.
 */
package com.quadatec.quickvod.activity.vod;

import static com.quadatec.quickvod.Servers.dialogMessage;
import static com.quadatec.quickvod.Servers.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.quadatec.mina.client.RcClient;
import com.quadatec.quickvod.R;
import com.quadatec.quickvod.Servers;
import com.quadatec.quickvod.activity.login.Login;
import com.quadatec.quickvod.util.QuickVodApplication;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VodTest {
	private QuickVodApplication app;

	@Before
	public void start() throws Exception {
		Servers.start();
		app = (QuickVodApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void disconnect() {
		app.proxy.disconnect();
	}

	private ActivityController<VodPage> loggedIn() throws Exception {
		Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("flagChina", false)).setup().get();
		Servers.login(login, "8001002003004005", "123456", "9000");
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		// The login's recorded intent carries the author extra the page needs.
		ActivityController<VodPage> controller = Robolectric.buildActivity(VodPage.class, shadowOf(login).getNextStartedActivity()).setup();
		VodPage page = controller.get();
		// Tests begin only once the loginfo view shows vod_page_state.
		idleUntil(() -> page.getString(R.string.vod_page_state).equals(text(page, R.id.loginfo)));
		return controller;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void pageAndPlayScreenFollowTheKeys() throws Exception {
		VodPage page = loggedIn().get();
		// key_ok opens the play screen, which the test builds from the recorded intent.
		page.findViewById(R.id.key_ok).performClick();
		idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
		VodPlay play = Robolectric.buildActivity(VodPlay.class, shadowOf(page).getNextStartedActivity()).setup().get();
		assertEquals(page.getString(R.string.vod_play_state), text(play, R.id.display));
		// The speed view starts at x1.
		assertEquals("x1", text(play, R.id.speed));

		// Play shows the pause mark, forward x2 and backward x-2; each change is waited for
		// because the text updates asynchronously.
		play.findViewById(R.id.key_play).performClick();
		idleUntil(() -> "||".equals(text(play, R.id.speed)));
		play.findViewById(R.id.key_forward).performClick();
		idleUntil(() -> "x2".equals(text(play, R.id.speed)));
		play.findViewById(R.id.key_backword).performClick();
		idleUntil(() -> "x-2".equals(text(play, R.id.speed)));

		// The return key on the page finishes the play screen and brings the page state back.
		page.findViewById(R.id.key_return).performClick();
		idleUntil(play::isFinishing);
		idleUntil(() -> page.getString(R.string.vod_page_state).equals(text(page, R.id.loginfo)));

		// key_close finishes the page and leaves the shared RcClient disconnected.
		page.findViewById(R.id.key_close).performClick();
		assertTrue(page.isFinishing());
		assertFalse(RcClient.getInstance().isConnected());
	}

	@Test
	public void leavingThePageClosesItsConnection() throws Exception {
		// The lifecycle alone, through pause, stop and destroy, must also disconnect the client.
		loggedIn().pause().stop().destroy();
		assertFalse(RcClient.getInstance().isConnected());
	}

	@Test
	public void failedConnectShowsOneDialog() throws Exception {
		// Binding port 0 takes a free port from the system; closing it at once leaves a port that
		// refuses connections.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		app.RcServerIp = "127.0.0.1";
		app.RcServerPort = closed.getLocalPort();
		VodPage page = Robolectric.buildActivity(VodPage.class,
				new Intent().putExtra("author", new byte[16])).setup().get();
		// The refused connect shows the English failure text, used outside a zh-CN locale.
		assertEquals(page.getString(R.string.mina_netconnfail_en), dialogMessage());
		Thread.sleep(300);
		ShadowLooper.idleMainLooper(); // the connect task has ended
		// All dialogs shown since the test began are counted, progress dialogs left out; after the
		// connect task ends there must still be only one.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count());
	}

	@Test
	public void unknownCodeShowsAuthorizationInvalid() throws Exception {
		app.RcServerIp = "127.0.0.1";
		// The page reaches the running server on 9000 with an author code no login gave it, and
		// shows vod_authorize_invalid.
		app.RcServerPort = 9000;
		VodPage page = Robolectric.buildActivity(VodPage.class,
				new Intent().putExtra("author", new byte[16])).setup().get();
		assertEquals(page.getString(R.string.vod_authorize_invalid), dialogMessage());
	}

	@Test
	public void silentServerGivesLoginFailureAfter20s() throws Exception {
		// Backlog 1 on loopback; the socket accepts the page's connection, and nothing is ever
		// written to it.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			app.RcServerIp = "127.0.0.1";
			app.RcServerPort = silent.getLocalPort();
			VodPage page = Robolectric.buildActivity(VodPage.class,
					new Intent().putExtra("author", new byte[16])).setup().get();
			// accept() blocks until the page has connected, so the steps below start after the
			// connect.
			java.net.Socket accepted = silent.accept();
			Thread.sleep(300);
			ShadowLooper.idleMainLooper(); // the connect task hands on and startService runs
			// Advancing the main looper's clock 20 seconds fires the login timeout, which shows
			// loginfail.
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS);
			assertEquals(page.getString(R.string.loginfail), dialogMessage());
			accepted.close();
		}
	}

	@Test
	public void leavingBeforeTheServerAnswersCancelsTheLoginTimeout() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			app.RcServerIp = "127.0.0.1";
			app.RcServerPort = silent.getLocalPort();
			ActivityController<VodPage> controller = Robolectric.buildActivity(VodPage.class,
					new Intent().putExtra("author", new byte[16])).setup();
			java.net.Socket accepted = silent.accept();
			Thread.sleep(300);
			ShadowLooper.idleMainLooper(); // the connect task hands on and startService runs
			// Destroying the page before the 20 seconds pass must remove the pending timeout.
			controller.pause().stop().destroy();
			// 21 seconds goes past the timeout point; no dialog other than a progress dialog may
			// have been shown.
			ShadowLooper.idleMainLooper(21, java.util.concurrent.TimeUnit.SECONDS);
			assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count());
			accepted.close();
		}
	}
}
