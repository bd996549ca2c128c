package com.quadatec.quickvod.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.activity.login.Login;
import com.quadatec.quickvod.activity.welcome.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Test
	public void launchOpensLoginInAddressMode() {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.ip_address).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.ip_port).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.city_layout).getVisibility());
	}

	@Test
	public void noNetworkShowsTipAndOkCloses() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(welcome.getString(R.string.dialog_msg_network_fail), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(welcome.isFinishing());
	}
}
