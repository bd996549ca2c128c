/*
 * Tests the user-group query and change screens. query() builds UserCategory with a card, the
 * loopback address and a port, types a password and commits. A successful query starts
 * ModifyUserCategory carrying the server's ObtainGroup, which the tests build from the recorded
 * intent. Field checks and server refusals show up as toasts, so toastIs waits for the latest
 * toast text instead of reading it at once. Servers.start() runs before every test and the
 * application's proxy is disconnected after it.
 */
package com.quadatec.quickvod.activity.usercategory;

import static com.quadatec.quickvod.Servers.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.Servers;
import com.quadatec.quickvod.mina.protocol.impl.response.ObtainGroup;
import com.quadatec.quickvod.util.QuickVodApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserCategoryTest {

	@Before
	public void start() throws Exception {
		Servers.start();
	}

	@After
	public void disconnect() {
		((QuickVodApplication) RuntimeEnvironment.getApplication()).proxy.disconnect();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void toastIs(String expected) throws InterruptedException {
		// Polls because the toast can come from background work ending later; only the latest
		// toast is compared, so each expectation must follow its own query.
		idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	private UserCategory query(String card, String password, String port) {
		Intent intent = new Intent().putExtra("cardNumber", card).putExtra("ipadress", "127.0.0.1").putExtra("ipport", port);
		// Every query builds a new activity with a fresh intent.
		UserCategory screen = Robolectric.buildActivity(UserCategory.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.user_category_password)).setText(password);
		screen.findViewById(R.id.user_category_commit).performClick();
		return screen;
	}

	@Test
	public void queryShowsTheGroupOfTheCard() throws Exception {
		UserCategory screen = query("8001002003004005", "123456", "9000");
		idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		ModifyUserCategory modify = Robolectric.buildActivity(ModifyUserCategory.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		// The ObtainGroup for this card is shown as frequency, modulation, symbol rate and current
		// group in these four views.
		assertEquals("474Mhz", text(modify, R.id.user_rate));
		assertEquals("QAM64", text(modify, R.id.user_category_rate));
		assertEquals("6875Ks/s", text(modify, R.id.user_mode));
		assertEquals("12", text(modify, R.id.user_current_group));
	}

	@Test
	public void queryChecksItsFieldsAndTheServerChecksTheUser() throws Exception {
		// An empty password gets its own toast.
		UserCategory screen = query("8001002003004005", "", "9000");
		toastIs(screen.getString(R.string.user_name_pwd_empty));
		query("80010020030040", "123456", "9000");
		toastIs(screen.getString(R.string.login_smart_card_hint));
		query("8001002003004005", "wrong", "9000");
		toastIs(screen.getString(R.string.sytem_invalid_user));
		// A port beyond int range gives the reset_ip_port_t toast rather than a connection
		// attempt's error.
		query("8001002003004005", "123456", "99999999999");
		toastIs(screen.getString(R.string.reset_ip_port_t));
	}

	@Test
	public void newGroupIsStoredAndShown() throws Exception {
		QuickVodApplication app = (QuickVodApplication) RuntimeEnvironment.getApplication();
		// The intent carries no address, so the group change goes to the server through the
		// application's RcServerIp and RcServerPort.
		app.RcServerIp = "127.0.0.1";
		app.RcServerPort = 9000;
		ObtainGroup group = new ObtainGroup();
		group.serviceGroup = 3;
		// The screen starts from an ObtainGroup with serviceGroup 3, plus the card and password a
		// query would pass.
		Intent intent = new Intent().putExtra("obtainGroup", group).putExtra("card", "8001002003004007")
				.putExtra("password", "abc123");
		ModifyUserCategory modify = Robolectric.buildActivity(ModifyUserCategory.class, intent).setup().get();
		EditText input = (EditText) modify.findViewById(R.id.user_importcategory);
		// 65536 is already refused as too big.
		input.setText("65536");
		modify.findViewById(R.id.user_commit).performClick();
		toastIs(modify.getString(R.string.groupid_big));

		input.setText("15");
		modify.findViewById(R.id.user_commit).performClick();
		// A valid group asks for confirmation, and the positive button sends the change.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		toastIs(modify.getString(R.string.user_modify_success));
		// After the success toast the current-group view shows the new value 15.
		assertEquals("15", text(modify, R.id.user_current_group));
		// A value beyond int range gives the same too-big toast.
		input.setText("99999999999");
		modify.findViewById(R.id.user_commit).performClick();
		toastIs(modify.getString(R.string.groupid_big));

		// the stand-in keeps it: a new query shows it
		UserCategory screen = query("8001002003004007", "abc123", "9000");
		// A fresh query for the same card returns serviceGroup 15, so the server stored the change
		// and did not just display it.
		idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(15, ((ObtainGroup) shadowOf(screen).getNextStartedActivity()
				.getSerializableExtra("obtainGroup")).serviceGroup);
	}
}
