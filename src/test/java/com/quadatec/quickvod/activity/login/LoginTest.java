package com.quadatec.quickvod.activity.login;

import static com.quadatec.quickvod.Servers.dialogMessage;
import static com.quadatec.quickvod.Servers.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.Servers;
import com.quadatec.quickvod.activity.vod.VodPage;
import com.quadatec.quickvod.bean.UserLogin;
import com.quadatec.quickvod.service.RegisterServiceImpl;
import com.quadatec.quickvod.util.QuickVodApplication;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Login login;

	@Before
	public void startLogin() throws Exception {
		Servers.start();
		login = Robolectric.buildActivity(Login.class, new Intent().putExtra("flagChina", false)).setup().get();
	}

	@After
	public void disconnect() {
		((QuickVodApplication) RuntimeEnvironment.getApplication()).proxy.disconnect();
	}

	@Test
	public void loginByAddressOpensVodPageAndSavesTheLogin() throws Exception {
		Servers.login(login, "8001002003004005", "123456", "9000");
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent vod = shadowOf(login).getNextStartedActivity();
		assertEquals(VodPage.class.getName(), vod.getComponent().getClassName());
		assertEquals(16, vod.getByteArrayExtra("author").length);

		List<Object> saved = RegisterServiceImpl.getSPUserLoginList(login);
		assertEquals(1, saved.size());
		assertEquals("8001002003004005", ((UserLogin) saved.get(0)).smartCardId);
		SharedPreferences current = login.getSharedPreferences("currentUser", 0);
		assertEquals("123456", current.getString("psd", null));
		assertEquals("Tom", current.getString("petName", null));
		QuickVodApplication app = (QuickVodApplication) login.getApplication();
		assertEquals("9000", app.getIpOrPortFormPreference("ipport"));
		assertEquals("127.0.0.1", app.RcServerIp);
	}

	@Test
	public void wrongPasswordShowsInvalidUser() throws Exception {
		Servers.login(login, "8001002003004005", "654321", "9000");
		assertEquals(login.getString(R.string.sytem_invalid_user), dialogMessage());
	}

	@Test
	public void unreachableServerShowsAddressError() throws Exception {
		Servers.login(login, "8001002003004005", "123456", "1");
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(
				ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" error"));
	}

	@Test
	public void missingFieldsAlert() throws Exception {
		Servers.login(login, "80010020030040", "123456", "9000");
		assertEquals(login.getString(R.string.login_smart_card_hint), dialogMessage());
		Servers.login(login, "8001002003004005", "", "9000");
		assertEquals(login.getString(R.string.user_category_login_hint), dialogMessage());
		Servers.login(login, "8001002003004005", "123456", "");
		assertEquals(login.getString(R.string.login_ip_port_hint), dialogMessage());
	}
}
