/*
 * Drives the Login activity under Robolectric through address-mode and city-mode logins, the
 * saved-login dialog, the settings screens and the input and network error alerts. Each test gets
 * a fresh address-mode Login after Servers.start(). Afterwards it disconnects the proxy held by
 * the application, so one test's connection is not carried into the next. City tests fill the
 * application's mCityMap before building their own Login, because the city spinner is searched for
 * those names. Background work is waited for with idleUntil conditions, and results are read from
 * started intents, dialogs and SharedPreferences.
 */
package com.quadatec.quickvod.activity.login;

import static com.quadatec.quickvod.Servers.dialogMessage;
import static com.quadatec.quickvod.Servers.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.Servers;
import com.quadatec.quickvod.activity.resetpsd.ResetPsd;
import com.quadatec.quickvod.activity.usercategory.SelectUser;
import com.quadatec.quickvod.activity.usercategory.UserCategory;
import com.quadatec.quickvod.activity.vod.VodPage;
import com.quadatec.quickvod.bean.IP;
import com.quadatec.quickvod.bean.UserLogin;
import com.quadatec.quickvod.service.RegisterServiceImpl;
import com.quadatec.quickvod.util.QuickVodApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class LoginTest {
	/**
	 * Address-mode screen built before every test; tests that need city mode or a reloaded saved
	 * list build their own.
	 */
	private Login login;

	@Before
	public void startLogin() throws Exception {
		Servers.start();
		// flagChina false selects address mode, where the user types the port; setup() runs the
		// lifecycle through resume so views and listeners exist before the test clicks.
		login = Robolectric.buildActivity(Login.class, new Intent().putExtra("flagChina", false)).setup().get();
	}

	@After
	public void disconnect() {
		((QuickVodApplication) RuntimeEnvironment.getApplication()).proxy.disconnect();
	}

	@Test
	public void loginByAddressOpensVodPageAndSavesTheLogin() throws Exception {
		Servers.login(login, "8001002003004005", "123456", "9000");
		// The login finishes on background work, so the test waits until an activity start has
		// been recorded; peek leaves it queued for the get below.
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent vod = shadowOf(login).getNextStartedActivity();
		assertEquals(VodPage.class.getName(), vod.getComponent().getClassName());
		// Only the length of the author extra is fixed here: 16 bytes.
		assertEquals(16, vod.getByteArrayExtra("author").length);

		// A successful login stores the card in the saved-login list, and one login leaves exactly
		// one entry.
		List<Object> saved = RegisterServiceImpl.getSPUserLoginList(login);
		assertEquals(1, saved.size());
		assertEquals("8001002003004005", ((UserLogin) saved.get(0)).smartCardId);
		SharedPreferences current = login.getSharedPreferences("currentUser", 0);
		assertEquals("123456", current.getString("psd", null));
		assertEquals("Tom", current.getString("petName", null));
		QuickVodApplication app = (QuickVodApplication) login.getApplication();
		// The typed port is kept in the application's preferences under "ipport", and the address
		// used for the server ends up in RcServerIp.
		assertEquals("9000", app.getIpOrPortFormPreference("ipport"));
		assertEquals("127.0.0.1", app.RcServerIp);
	}

	/**
	 * Every carrier entry points at loopback and only the port differs, so a test picks which
	 * carrier answers by giving 9000 or a refusing port such as 1.
	 */
	private static IP ip(String netType, int port) {
		IP ip = new IP();
		ip.netType = netType;
		ip.rcip = "127.0.0.1";
		ip.rcport = String.valueOf(port);
		return ip;
	}

	/** Login in city mode, with the city list that Welcome would have read: Beijing's carriers, Shanghai's ct alone, and Lhasa without any. */
	private Login cityLogin(int cuPort, int ctPort, int cmPort) {
		QuickVodApplication app = (QuickVodApplication) RuntimeEnvironment.getApplication();
		// A fresh map replaces whatever the application held, so only these three cities are
		// offered.
		app.mCityMap = new HashMap<String, ArrayList<IP>>();
		app.mCityMap.put("Beijing", new ArrayList<IP>(Arrays.asList(ip("cu", cuPort), ip("ct", ctPort), ip("cm", cmPort))));
		app.mCityMap.put("Lhasa", new ArrayList<IP>());
		app.mCityMap.put("Shanghai", new ArrayList<IP>(Arrays.asList(ip("ct", 9000))));
		Login city = Robolectric.buildActivity(Login.class, new Intent().putExtra("flagChina", true)).setup().get();
		Spinner spinner = (Spinner) city.findViewById(R.id.citySpin);
		// The spinner's adapter holds the map's city names, so this selects the Beijing entry
		// whose three carriers got the ports passed in.
		spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition("Beijing"));
		((EditText) city.findViewById(R.id.username)).setText("8001002003004005");
		((EditText) city.findViewById(R.id.PhoneNum)).setText("123456");
		return city;
	}

	@Test
	public void cityLoginOnMobileUsesTheCarrierOfTheImsi() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460030123456789"); // China Telecom: ct
		// Only ct gets the working port 9000 while cu and cm point at port 1, so reaching VodPage
		// means the ct entry was used.
		Login city = cityLogin(1, 9000, 1);
		city.findViewById(R.id.login_button).performClick();
		idleUntil(() -> shadowOf(city).peekNextStartedActivity() != null);
		assertEquals(VodPage.class.getName(), shadowOf(city).getNextStartedActivity().getComponent().getClassName());
		// The chosen city is remembered in currentUser as myCity.
		assertEquals("Beijing", city.getSharedPreferences("currentUser", 0).getString("myCity", null));
	}

	@Test
	public void cityLoginThatCannotConnectRefreshesTheCityList() throws Exception {
		// All three carriers point at port 1, so the connection fails whichever one is chosen.
		Login city = cityLogin(1, 1, 1);
		city.findViewById(R.id.login_button).performClick();
		assertEquals(city.getString(R.string.vod_login_city_message), dialogMessage());
		List<IP> beijing = ((QuickVodApplication) city.getApplication()).mCityMap.get("Beijing");
		// After the failure, Beijing's first entry carries 9000 instead of the port 1 set above,
		// so the list in the map was reloaded rather than kept.
		assertEquals("9000", beijing.get(0).rcport);
	}

	@Test
	public void cityLoginOnWifiPingsAndSavesTheFastest() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks the active network as connected Wi-Fi, which switches the login from choosing a
		// carrier by IMSI to pinging the city's addresses.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// All three carriers use 9000, so whichever ping wins, the saved port is 9000 and the
		// assertion does not depend on timing.
		Login city = cityLogin(9000, 9000, 9000);
		city.findViewById(R.id.login_button).performClick();
		Thread.sleep(500); // the pings run on their own threads
		// Advances the main looper's clock by three seconds so delayed work posted once the pings
		// end can run.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		idleUntil(() -> shadowOf(city).peekNextStartedActivity() != null);
		// ping_info keeps the outcome: whether a ping succeeded and the port of the winning
		// address.
		SharedPreferences ping = city.getSharedPreferences("ping_info", 0);
		assertTrue(ping.getBoolean("isPingSuccess", false));
		assertEquals("9000", ping.getString("rcport", null));
	}

	@Test
	public void cityWithoutAddressesAlerts() throws Exception {
		Login city = cityLogin(9000, 9000, 9000);
		Spinner spinner = (Spinner) city.findViewById(R.id.citySpin);
		spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition("Lhasa"));
		// Lets the selection change reach the screen before the click; without it the click would
		// still see Beijing.
		ShadowLooper.idleMainLooper();
		city.findViewById(R.id.login_button).performClick();
		// A city whose address list is empty gives this alert, with the city name in the text.
		assertEquals("Lhasa has no server address.", dialogMessage());
		// on mobile, a city without the carrier's (cu, the default IMSI's) address
		spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition("Shanghai"));
		ShadowLooper.idleMainLooper();
		city.findViewById(R.id.login_button).performClick();
		// Shanghai has an address, but not for the carrier in use, and that counts as having none.
		assertEquals("Shanghai has no server address.", dialogMessage());
	}

	@Test
	public void savedLoginsFillTheFieldsAndCanBeDeleted() throws Exception {
		// The two cards differ only in the last digit; substring(15) takes that digit, so the
		// passwords are pw5 and pw6.
		for (String card : new String[] { "8001002003004005", "8001002003004006" }) {
			UserLogin user = new UserLogin();
			user.smartCardId = card;
			user.psd = "pw" + card.substring(15);
			user.petName = "Tom";
			user.myCity = "Beijing"; // kept from a city login, not shown in address mode
			RegisterServiceImpl.addUserLogin(login, user);
		}
		// A fresh Login is built after the entries are stored, so it starts with both.
		Login saved = Robolectric.buildActivity(Login.class, new Intent().putExtra("flagChina", false)).setup().get();
		saved.findViewById(R.id.userLoginDialogBtn).performClick();
		Dialog cards = ShadowDialog.getLatestDialog();
		assertTrue(cards.isShowing());
		ListView list = (ListView) cards.findViewById(R.id.card_number_list);
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 is the second entry, whose card and password are copied into the two fields.
		list.performItemClick(null, 1, 1);
		assertEquals("8001002003004006", ((EditText) saved.findViewById(R.id.username)).getText().toString());
		assertEquals("pw6", ((EditText) saved.findViewById(R.id.PhoneNum)).getText().toString());

		// getView builds the row for position 0, the first card; its delete button opens a
		// confirmation, and the positive button confirms the deletion.
		list.getAdapter().getView(0, null, list).findViewById(R.id.card_number_delete).performClick();
		// Each idle lets the posted dialog work finish before the next step.
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The list is read back from preferences, so the deletion was stored and not only taken
		// out of the adapter.
		List<Object> left = RegisterServiceImpl.getSPUserLoginList(saved);
		assertEquals(1, left.size());
		assertEquals("8001002003004006", ((UserLogin) left.get(0)).smartCardId);
	}

	@Test
	public void settingsOpenUserGroupAndPasswordResetWithTheLogin() throws Exception {
		((EditText) login.findViewById(R.id.username)).setText("8001002003004005");
		((EditText) login.findViewById(R.id.ip_address)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.ip_port)).setText("9000");
		// The settings button starts SelectUser with the typed card, address and port; that
		// recorded intent is used to build it directly.
		login.findViewById(R.id.setpsd_button).performClick();
		Intent settings = shadowOf(login).getNextStartedActivity();
		SelectUser select = Robolectric.buildActivity(SelectUser.class, settings).setup().get();
		int[] buttons = { R.id.user_btn, R.id.password_btn };
		Class<?>[] screens = { UserCategory.class, ResetPsd.class };
		// Each button must forward all three values unchanged, under the keys cardNumber, ipadress
		// and ipport, to its own screen.
		for (int i = 0; i < 2; i++) {
			select.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(select).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals("8001002003004005", next.getStringExtra("cardNumber"));
			assertEquals("127.0.0.1", next.getStringExtra("ipadress"));
			assertEquals("9000", next.getStringExtra("ipport"));
		}
		// The title back button finishes SelectUser.
		select.findViewById(R.id.title_back).performClick();
		assertTrue(select.isFinishing());
	}

	@Test
	public void wrongPasswordShowsInvalidUser() throws Exception {
		Servers.login(login, "8001002003004005", "654321", "9000");
		// 654321 is not the card's password, so the login is refused with the invalid-user text.
		assertEquals(login.getString(R.string.sytem_invalid_user), dialogMessage());
	}

	@Test
	public void unreachableServerShowsAddressError() throws Exception {
		for (String port : new String[] { "1", "70000" }) { // refused, and out of range
			Servers.login(login, "8001002003004005", "123456", port);
			// Waits for a showing alert whose text ends in " error"; dismissing it afterwards
			// makes the second pass wait for a new dialog instead of matching the first one again.
			idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" error"));
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
	}

	@Test
	public void missingFieldsAlert() throws Exception {
		// Each call breaks just one field, so each alert names that field; a 14-digit card is
		// refused while the 16-digit one passes.
		Servers.login(login, "80010020030040", "123456", "9000");
		assertEquals(login.getString(R.string.login_smart_card_hint), dialogMessage());
		Servers.login(login, "8001002003004005", "", "9000");
		assertEquals(login.getString(R.string.user_category_login_hint), dialogMessage());
		Servers.login(login, "8001002003004005", "123456", "");
		assertEquals(login.getString(R.string.login_ip_port_hint), dialogMessage());
	}
}
