/*
 * Exercises the password-reset screen through identity and password checks, a reset on the server
 * that a later login proves, and refusal of a bad port or an incomplete city address. Both reset
 * helpers build a fresh ResetPsd for card 8001002003004006 from an intent, fill identity, new
 * password and confirmation, and press the confirm button, so each call is one full attempt on a
 * new screen. The proxy on the application is disconnected after every test.
 */
package com.quadatec.quickvod.activity.resetpsd;

import static com.quadatec.quickvod.Servers.dialogMessage;
import static com.quadatec.quickvod.Servers.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.Servers;
import com.quadatec.quickvod.activity.login.Login;
import com.quadatec.quickvod.activity.vod.VodPage;
import com.quadatec.quickvod.bean.IP;
import com.quadatec.quickvod.util.QuickVodApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ResetPsdTest {

	@After
	public void disconnect() {
		((QuickVodApplication) RuntimeEnvironment.getApplication()).proxy.disconnect();
	}

	private ResetPsd reset(String identity, String password, String again) {
		// Address mode on loopback port 9000, under the same extra keys that SelectUser forwards.
		return reset(new Intent().putExtra("ipadress", "127.0.0.1").putExtra("ipport", "9000"), identity, password, again);
	}

	private ResetPsd reset(Intent intent, String identity, String password, String again) {
		// The card is always set here, whatever intent the caller passes.
		intent.putExtra("cardNumber", "8001002003004006");
		ResetPsd screen = Robolectric.buildActivity(ResetPsd.class, intent).setup().get();
		((EditText) screen.findViewById(R.id.reset_identity)).setText(identity);
		((EditText) screen.findViewById(R.id.reset_newpassword)).setText(password);
		((EditText) screen.findViewById(R.id.reset_confirmpassword)).setText(again);
		screen.findViewById(R.id.btn_reset_sure).performClick();
		return screen;
	}

	@Test
	public void resetChangesThePasswordThatThenLogsIn() throws Exception {
		Servers.start();
		// The 15-character identity form is accepted, and the same new password is typed twice.
		ResetPsd screen = reset("110101900307001", "newpass", "newpass");
		assertEquals(screen.getString(R.string.reset_pwd_success), dialogMessage());
		// Confirming the success dialog starts Login again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(Login.class.getName(), back.getComponent().getClassName());

		// Login is built from that returned intent; reaching VodPage with newpass on the reset
		// card shows the server kept the new password.
		Login login = Robolectric.buildActivity(Login.class, back).setup().get();
		Servers.login(login, "8001002003004006", "newpass", "9000");
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(VodPage.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void badInputAlertsAndAWrongIdentityIsRefused() throws Exception {
		Servers.start();
		// An 18-character number with a wrong check character fails the identity check.
		ResetPsd screen = reset("110101199003070012", "a", "a");
		assertEquals(screen.getString(R.string.InvalidIdentify), dialogMessage());
		// A valid identity with differing passwords gives the mismatch alert instead.
		reset("110101900307001", "a", "b");
		assertEquals(screen.getString(R.string.InvalidNewPsdWithOld), dialogMessage());
		// This identity is well formed but refused for the card, which gives the invalid-user
		// text.
		reset("11010119900307002X", "a", "a");
		assertEquals(screen.getString(R.string.sytem_invalid_user), dialogMessage());
	}

	@Test
	public void aPortThatIsNoNumberOrACityWithoutACompleteAddressIsRefused() throws Exception {
		// 99999999999 does not fit in an int, and the screen answers with the not-found alert;
		// this test starts no server.
		ResetPsd screen = reset(new Intent().putExtra("ipadress", "127.0.0.1").putExtra("ipport", "99999999999"),
				"110101900307001", "a", "a");
		assertEquals(screen.getString(R.string.neterror_notfound_vod), dialogMessage());
		// An entry with an address but no rcport is incomplete.
		IP portless = new IP();
		portless.rcip = "127.0.0.1";
		QuickVodApplication app = (QuickVodApplication) RuntimeEnvironment.getApplication();
		app.mCityMap = new HashMap<String, ArrayList<IP>>();
		app.mCityMap.put("Shanghai", new ArrayList<IP>(Arrays.asList(portless)));
		// City mode with no address extras; Shanghai, the map's only city, has no complete address
		// and the alert names it.
		reset(new Intent().putExtra("flagChina", true), "110101900307001", "a", "a");
		assertEquals("Shanghai has no server address.", dialogMessage());
	}
}
