/*
 * Checks how failures in the network layer reach a screen's Handler: as a message with what 0 and
 * the text under the "message" key. The test's own Handler on the main looper records every
 * message it gets. refusedMessage() registers it on the application's proxy, connects to a refused
 * port and returns the first recorded text. The locale tests compare that text with the English
 * resource, or with the Chinese text under a zh-CN configuration.
 */
package com.quadatec.quickvod.msg;

import static com.quadatec.quickvod.Servers.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.util.QuickVodApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A failed connection through ClientProtocolProxy reaches the screen's handler as text. */
@RunWith(RobolectricTestRunner.class)
public class MsgHandlerTest {

	private final List<Message> got = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain(msg) copies the message because the looper recycles the original once
			// handleMessage returns.
			got.add(Message.obtain(msg));
		}
	};

	private String refusedMessage() throws Exception {
		QuickVodApplication app = (QuickVodApplication) RuntimeEnvironment.getApplication();
		app.proxy.setListener(handler);
		// Port 1 on loopback refuses, so connectRcServer returns false and the failure is also
		// posted to the handler.
		assertFalse(app.proxy.connectRcServer("127.0.0.1", 1));
		idleUntil(() -> !got.isEmpty());
		assertEquals(0, got.get(0).what);
		return got.get(0).getData().getString("message");
	}

	@Test
	public void refusedConnectionIsEnglishOutsideChina() throws Exception {
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mina_netconnfail_en), refusedMessage());
	}

	@Test
	public void aPacketNoParserReadsIsDroppedAndATextlessFailureIsPassedOn() throws Exception {
		MsgHandler msgHandler = new MsgHandler(handler, RuntimeEnvironment.getApplication());
		// Id 0306 with a one-byte body is read by no reply parser and posts nothing, so the one
		// recorded message comes from the Throwable; it has no message text, so the bundle's text
		// is null.
		msgHandler.onReceived(new byte[] { 1, 0, 0x03, 0x06, 0, 1, 16 });
		msgHandler.onException(new Throwable());
		idleUntil(() -> !got.isEmpty());
		assertEquals(1, got.size());
		assertEquals(0, got.get(0).what);
		assertNull(got.get(0).getData().getString("message"));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void refusedConnectionStaysChineseInChina() throws Exception {
		assertEquals("网络连接失败", refusedMessage());
	}
}
