/*
 * Checks where Welcome sends the user. With the default locale it goes straight to Login showing
 * address fields. In China it goes to Login with a city list fetched from the servers and then
 * cached. It shows an alert when the version reply holds an error code or no network is active.
 */
package com.quadatec.quickvod.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Spinner;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.Servers;
import com.quadatec.quickvod.bean.IP;
import com.quadatec.quickvod.service.VersionInfo;
import com.quadatec.quickvod.util.QuickVodApplication;
import com.quadatec.quickvod.util.XmlUtil;
import com.quadatec.quickvod.activity.login.Login;
import com.quadatec.quickvod.activity.welcome.Welcome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Test
	public void launchOpensLoginInAddressMode() {
		// No servers are started here: outside China, Login is already started when setup returns.
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.ip_address).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.ip_port).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.city_layout).getVisibility());
	}

	private Intent launchedFromWelcome() throws Exception {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		// In China the next screen starts only after a network reply, so the main looper is run
		// until it does.
		Servers.idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		return shadowOf(welcome).getNextStartedActivity();
	}

	/**
	 * A locale with a script whose language and country are still zh and CN.
	 */
	@Test
	@Config(qualifiers = "b+zh+Hans+CN")
	public void launchInChinaFetchesCitiesThenReadsTheCache() throws Exception {
		Servers.start();
		Intent next = launchedFromWelcome();
		assertTrue(next.getBooleanExtra("flagChina", false));
		Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.city_layout).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.ip_address).getVisibility());
		Spinner cities = (Spinner) login.findViewById(R.id.citySpin);
		// Two cities and city version 1 come from the served city data.
		assertEquals(2, cities.getAdapter().getCount());
		assertEquals(1, VersionInfo.getCurrentCityVersion(login));

		// a second launch reads city.xml instead of asking the server
		HashMap<String, ArrayList<IP>> cached = new HashMap<String, ArrayList<IP>>();
		// One key, Cached, with an empty list: if the second launch holds exactly that key, it
		// read the file and not the server.
		cached.put("Cached", new ArrayList<IP>());
		XmlUtil.createXML(cached, login.openFileOutput("city.xml", Context.MODE_PRIVATE));
		launchedFromWelcome();
		// mCityMap lives on the application, so reading it through the first Login sees the second
		// launch's result.
		assertEquals(cached.keySet(), ((QuickVodApplication) login.getApplication()).mCityMap.keySet());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void serverErrorCodeShowsItsMessage() throws Exception {
		Servers.start();
		Path folder = Files.createTempDirectory("media");
		Files.createDirectories(folder.resolve("asset"));
		// The version reply now carries error code 20001, which ErrorCode shows as its
		// server_err_20001 string.
		Files.write(folder.resolve("asset/getversion.jsp"), "{\"error\":\"20001\"}".getBytes());
		// Port 80 must be freed before the new server can bind it; the finally block puts the
		// shared original back for later tests.
		Servers.media.close();
		Servers.media = new MediaServer(80, folder);
		try {
			Robolectric.buildActivity(Welcome.class).setup();
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_err_20001), Servers.dialogMessage());
		} finally {
			Servers.media.close();
			Servers.media = new MediaServer(80, Servers.MEDIA);
		}
	}

	@Test
	public void noNetworkShowsTipAndOkCloses() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the tip is already showing when setup returns.
		shadowOf(cm).setActiveNetworkInfo(null);
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(welcome.getString(R.string.dialog_msg_network_fail), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs anything the OK handler posted before checking that Welcome finishes.
		ShadowLooper.idleMainLooper();
		assertTrue(welcome.isFinishing());
	}
}
