/*
 * Opens with a two-item extra whose second item must parse as an int. It reads and clears Handle's
 * static play and pause flags, then registers with Handle for events 2002 and 2005 before setting
 * Handle.completeInit. Keys go straight to the application's proxy, and onDestroy unregisters both
 * callbacks.
 */
package com.quadatec.quickvod.activity.vod;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.callback.AppCallBack;
import com.quadatec.quickvod.callback.PlayCallBack;
import com.quadatec.quickvod.util.ActivityStackControl;
import com.quadatec.quickvod.util.QuickVodApplication;

/**
 * The play screen: shows the play state and speed, sends the play keys, and closes when play
 * ends.
 */
public class VodPlay extends Activity {
	private QuickVodApplication application;
	private TextView speedView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		ActivityStackControl.add(this);
		application = (QuickVodApplication) getApplication();
		String[] messages = getIntent().getStringArrayExtra("messages");
		((TextView) findViewById(R.id.display)).setText(messages[0]);
		speedView = (TextView) findViewById(R.id.speed);
		// Handle sets one of the two for the state that opened this screen.
		showSpeed(Handle.playStatus && !Handle.pauseStatus, Integer.parseInt(messages[1]));
		// Cleared so the next play screen does not read this screen's state.
		Handle.playStatus = false;
		Handle.pauseStatus = false;
		int[] keys = { R.id.key_play, R.id.key_backword, R.id.key_forward, R.id.btn_mute, R.id.btn_volume_add,
				R.id.btn_volume_sub };
		for (int key : keys)
			findViewById(key).setOnClickListener(keyListener);
		Handle.registerCallback(playEnd, 2002);
		Handle.registerPlayCallback(playStatus, 2005);
		Handle.completeInit = true;
	}

	@Override
	protected void onDestroy() {
		// Unregistered first so Handle no longer holds or calls back into this finished screen.
		Handle.removeCallback(playEnd);
		Handle.removePlayCallback(playStatus);
		super.onDestroy();
	}

	/**
	 * Example: playing with scale 2 shows x2; not playing shows ||.
	 */
	private void showSpeed(boolean playing, int scale) {
		speedView.setText(playing ? "x" + scale : "||");
	}

	private View.OnClickListener keyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			application.proxy.sendKey(v.getId());
		}
	};

	private AppCallBack playEnd = new AppCallBack() {
		@Override
		public void startCallback() {
			finish();
		}
	};

	private PlayCallBack playStatus = new PlayCallBack() {
		@Override
		public void startCallback(boolean isLoop, byte direction) {
			// The direction byte becomes the speed number, so a negative byte such as -2 shows
			// x-2.
			showSpeed(isLoop, direction);
		}
	};
}
