/*
 * Runs the remote-control page. It wires the direction keys to Handle and shows a progress dialog.
 * It then connects to the RC server on a background thread and, once connected, starts the service
 * with the authorization bytes from the launching intent. The close key and onDestroy both call
 * Handle.exitsys, and the close key also finishes every screen kept by ActivityStackControl.
 */
package com.quadatec.quickvod.activity.vod;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.util.ActivityStackControl;
import com.quadatec.quickvod.util.Dialog;
import com.quadatec.quickvod.util.QuickVodApplication;

/**
 * The VOD remote page: connects to the RCM address from the login reply, starts the service with
 * the authorization code and sends the page's keys. Handle drives what it shows.
 */
public class VodPage extends Activity {
	public QuickVodApplication application;
	private Handle handle;
	private ProgressDialog progressDialog;
	private TextView logInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page);
		ActivityStackControl.add(this);
		application = (QuickVodApplication) getApplication();
		logInfo = (TextView) findViewById(R.id.loginfo);
		// application must be set before the Handle, which registers itself with the proxy.
		handle = new Handle(this);
		// All six keys share one listener, which passes the clicked view's id to Handle.
		int[] keys = { R.id.key_return, R.id.key_ok, R.id.key_up, R.id.key_down, R.id.key_left, R.id.key_right };
		for (int key : keys)
			findViewById(key).setOnClickListener(keyListener);
		findViewById(R.id.key_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handle.exitsys();
				ActivityStackControl.finishProgram();
			}
		});
		progressDialog = Dialog.initProgress(null, this);
		progressDialog.show();
		// The extra is null when the launching intent has none, and that null would reach
		// startService.
		new ConnectTask().execute(getIntent().getByteArrayExtra("author"));
	}

	private View.OnClickListener keyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handle.sendKey(v.getId());
		}
	};

	private class ConnectTask extends AsyncTask<byte[], Void, Boolean> {
		/**
		 * Kept here because doInBackground can only return the connect result, and onPostExecute
		 * needs the bytes too.
		 */
		private byte[] author;

		@Override
		protected Boolean doInBackground(byte[]... params) {
			author = params[0];
			// Runs off the main thread because the connect blocks until it succeeds or fails.
			return application.proxy.connectRcServer(application.RcServerIp, application.RcServerPort);
		}

		@Override
		protected void onPostExecute(Boolean connected) {
			// A failed connect is already reported through the listener, and Handle shows it.
			if (connected) {
				handle.startService(author);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Close the RCM connection, as Login and ResetPsd close theirs.
		handle.exitsys();
	}

	/**
	 * Does nothing when there is no dialog or it is already closed, so repeated calls are
	 * harmless.
	 */
	public void cancleDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	public void setLogInfoText(String text) {
		logInfo.setText(text);
	}

	/**
	 * Opens the play screen with {state text, scale}.
	 */
	public void vodPlayActivity(String[] messages) {
		Intent intent = new Intent(this, VodPlay.class);
		intent.putExtra("messages", messages);
		startActivity(intent);
	}
}
