/*
 * Checks the address setup screen. Submitting it empty shows the RC address hint. Submitting an
 * address and port saves both in the ip preferences, opens Login and finishes the screen, and
 * Login then shows the saved values in its address fields.
 */
package com.quadatec.quickvod.activity.configure;

import static com.quadatec.quickvod.Servers.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.activity.login.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserConfigurationTest {

	@Test
	public void savesTheAddressAndOpensLogin() throws Exception {
		UserConfiguration screen = Robolectric.buildActivity(UserConfiguration.class).setup().get();
		// Both fields are still empty, so only the hint dialog appears.
		screen.findViewById(R.id.btn_configure).performClick();
		assertEquals(screen.getString(R.string.vod_hint_rcip), dialogMessage());

		((EditText) screen.findViewById(R.id.rcip)).setText("127.0.0.1");
		((EditText) screen.findViewById(R.id.rcport)).setText("9000");
		screen.findViewById(R.id.btn_configure).performClick();
		// Mode 0 is MODE_PRIVATE; the file and key names must match what the screen writes.
		SharedPreferences ip = screen.getSharedPreferences("ip", 0);
		assertEquals("127.0.0.1", ip.getString("rcip", null));
		assertEquals("9000", ip.getString("rcport", null));
		Intent login = shadowOf(screen).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// Built from the same intent, Login reads the saved address back into its fields.
		Login opened = Robolectric.buildActivity(Login.class, login).setup().get();
		assertEquals("127.0.0.1", ((EditText) opened.findViewById(R.id.ip_address)).getText().toString());
		assertEquals("9000", ((EditText) opened.findViewById(R.id.ip_port)).getText().toString());
	}
}
