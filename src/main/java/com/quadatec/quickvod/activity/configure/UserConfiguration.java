/*
 * Collects an rcip and rcport from two text fields, shows an alert and stops if either is empty,
 * and otherwise saves both to the "ip" preferences file. It then starts Login with the same two
 * values plus a true "debug" extra and closes itself. The listeners rely on the views and
 * preferences set up in onCreate, so they only work once onCreate has run. Cancel only clears the
 * fields.
 */
package com.quadatec.quickvod.activity.configure;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.activity.login.Login;
import com.quadatec.quickvod.util.AlertUtil;

public class UserConfiguration extends Activity {

	private EditText rcip;
	private EditText rcport;
	private Button configure_btn;
	private Button canle_btn;
	private SharedPreferences sharedPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_configuration);
		rcip = (EditText) findViewById(R.id.rcip);
		rcport = (EditText) findViewById(R.id.rcport);
		configure_btn = (Button) findViewById(R.id.btn_configure);
		configure_btn.setOnClickListener(btnlistener);
		canle_btn = (Button) findViewById(R.id.btn_configure_cancel);
		canle_btn.setOnClickListener(cancleListener);
		// Preferences file "ip"; it holds the last accepted rcip and rcport.
		sharedPreferences = getSharedPreferences("ip", MODE_PRIVATE);
	}

	private View.OnClickListener btnlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The checks run in order, so with both fields empty only the rcip hint appears. Only
			// length is tested, so text made of spaces passes.
			if (rcip.getText().toString().length() == 0) {
				AlertUtil.alertDialog(UserConfiguration.this, getString(R.string.vod_hint_rcip));
				return;
			}
			if (rcport.getText().toString().length() == 0) {
				AlertUtil.alertDialog(UserConfiguration.this, getString(R.string.vod_hint_rcport));
				return;
			}
			// commit() writes synchronously and returns before Login is started, so the saved pair
			// is already stored when the next screen opens.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("rcip", rcip.getText().toString());
			editor.putString("rcport", rcport.getText().toString());
			editor.commit();
			Intent i = new Intent(UserConfiguration.this, Login.class);
			i.putExtra("rcip", rcip.getText().toString());
			i.putExtra("rcport", rcport.getText().toString());
			i.putExtra("debug",true);
			startActivity(i);
			// finish() takes this screen off the back stack, so pressing back in Login does not
			// return here.
			finish();
		}
	};
	private View.OnClickListener cancleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel leaves the saved preferences and the open screen as they are.
			rcip.setText("");
			rcport.setText("");
		}
	};
}
