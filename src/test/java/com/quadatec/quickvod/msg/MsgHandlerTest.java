package com.quadatec.quickvod.msg;

import static com.quadatec.quickvod.Servers.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

	private String refusedMessage() throws Exception {
		QuickVodApplication app = (QuickVodApplication) RuntimeEnvironment.getApplication();
		List<Message> got = new ArrayList<Message>();
		app.proxy.setListener(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(Message.obtain(msg));
			}
		});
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
	@Config(qualifiers = "zh-rCN")
	public void refusedConnectionStaysChineseInChina() throws Exception {
		assertEquals("网络连接失败", refusedMessage());
	}
}
