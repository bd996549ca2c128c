/*
 * Startup screen that checks the network and then opens the login screen, passing flagChina along.
 * For the zh_CN resource locale it first loads version and city address data on a worker thread.
 * If the cached city version is positive, it parses the stored city.xml. Otherwise it fetches the
 * server version, refreshes city.xml when needed and parses it. The worker reports back through
 * handler: what 0 moves to login, and what 1 shows the error text and closes the screen. Other
 * locales go straight to login.
 */
package com.quadatec.quickvod.activity.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.quadatec.quickvod.R;
import com.quadatec.quickvod.activity.login.Login;
import com.quadatec.quickvod.bean.IP;
import com.quadatec.quickvod.bean.Version;
import com.quadatec.quickvod.download.HttpDownloadImpl;
import com.quadatec.quickvod.download.HttpRequestServiceImpl;
import com.quadatec.quickvod.exception.ErrorCode;
import com.quadatec.quickvod.exception.ErrorCodeException;
import com.quadatec.quickvod.service.VersionInfo;
import com.quadatec.quickvod.util.QuickVodApplication;
import com.quadatec.quickvod.util.StringUtil;
import com.quadatec.quickvod.util.ValidateUtil;
import com.quadatec.quickvod.util.XmlUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * show the welcome page
 *
 */
public class Welcome extends Activity {
	/**
	 * Version read from preferences by VersionInfo; mVersion below holds the one fetched from the
	 * server.
	 */
	private Version version;
	private Version mVersion;
	/**
	 * Both helpers are created only in compareVersionCode, and loadCityInfo relies on them being
	 * set.
	 */
	private HttpRequestServiceImpl mHttpRequest;
	private HttpDownloadImpl mHttp;
	private HashMap<String, ArrayList<IP>> cityMap;
	private ProgressBar progressBar;
	/**
	 * Shared lock for sendMessage and compareCityVersion.
	 */
	private Activity act = this;
	private boolean flagChina = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		ErrorCode.openErrorCode(this);
		String local = StringUtil.getResourceLocal(this);
		// Locale.CHINA.toString() is "zh_CN", so only that locale string (any letter case) takes
		// the data-loading path.
		if (local.equalsIgnoreCase(Locale.CHINA.toString())) {
			flagChina = true;
			// Looked up only here, and only this branch can send what 0, whose handler case uses
			// it.
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			if (!ValidateUtil.isNetworkAvailable(this)) {
				showAlertDialog();
			} else {
				// Network and file work run off the main thread, and results return to the UI only
				// via handler messages.
				new Thread() {
					public void run() {
						version = VersionInfo.getVersionFromPre(Welcome.this);
						try {
							// A positive cached city version means city.xml is trusted without
							// contacting the server; null or zero triggers the server fetch.
							if (version != null && version.cityVersion > 0) {
								getCityMap();
							} else {
								compareVersionCode();
								compareCityVersion();
							}
							// Reached only when every step above finished without throwing.
							sendMessage();
						} catch (Exception e) {
							e.printStackTrace();
							// Any failure, network, JSON, XML or server error code, becomes what 1
							// with a readable message from ErrorCode.
							Message msg = new Message();
							msg.what = 1;
							msg.obj = ErrorCode.getErrorInfo(e);
							handler.sendMessage(msg);
						}
					}
				}.start();
			}
		} else {
			flagChina = false;
			if (!ValidateUtil.isNetworkAvailable(this)) {
				showAlertDialog();
			} else {
				goLoginPage();
			}
		}
	}

	/**
	 * The dialog cannot be dismissed, and its only button closes the activity, so the app cannot
	 * proceed without a network.
	 */
	private void showAlertDialog() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(Welcome.this);
		dlg.setTitle(R.string.tip);
		dlg.setMessage(R.string.dialog_msg_network_fail);
		dlg.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dlg.setCancelable(false);
		dlg.show();
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Success path: hide the progress bar and go to login.
			case 0:
				progressBar.setVisibility(View.GONE);
				goLoginPage();
				break;
			// msg.obj carries the error text built in the worker's catch block.
			case 1:
				new AlertDialog.Builder(Welcome.this).setTitle(R.string.tip)
						.setMessage(msg.obj.toString())
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
				break;
			default:
				new AlertDialog.Builder(Welcome.this).setTitle(R.string.tip)
						.setMessage(R.string.system_err_id)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void sendMessage() {
		synchronized (act) {
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Fetches and parses the server version and stores it on the application object; the
	 * comparison itself happens in compareCityVersion.
	 */
	private void compareVersionCode() throws ConnectTimeoutException, ClientProtocolException, IOException, JSONException,
			ErrorCodeException {
		mHttp = new HttpDownloadImpl();
		mHttpRequest = new HttpRequestServiceImpl();
		// Query parameters; their order in the URL follows HashMap iteration.
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "android");
		params.put("apptype", "remote");
		StringBuilder jsonVersion = mHttpRequest.requestByHttpGet(params, "http://media-server.example/asset/getversion.jsp");
		mVersion = mHttp.parseVersionJson(jsonVersion.toString());
		((QuickVodApplication) getApplication()).mVersion = mVersion;
	}

	/**
	 * Example: cached city version 3 and server 4 rewrites city.xml and saves version 4 before it
	 * is parsed. With equal versions the existing file is parsed, and a missing file is still
	 * downloaded.
	 */
	private void compareCityVersion() throws JSONException, ErrorCodeException, XmlPullParserException, IOException {
		synchronized (act) {
			if (mVersion != null) {
				if (mVersion.cityVersion > version.cityVersion) {
					loadCityInfo();
				}
				FileInputStream input = null;
				try {
					input = this.openFileInput("city.xml");
				} catch (FileNotFoundException e) {
					loadCityInfo();
					// If the file is still absent after the download, this FileNotFoundException
					// propagates to the worker's catch.
					input = this.openFileInput("city.xml");
				}
				if (input != null) {
					XmlUtil.parseXML(this, input);
				}
			}
		}
	}

	/**
	 * Uses the cached version as the application's version and parses the stored city.xml. When
	 * the file is missing, the saved version is cleared, nothing is parsed, and the screen still
	 * proceeds to login.
	 */
	private void getCityMap() throws XmlPullParserException, IOException {
		((QuickVodApplication) getApplication()).mVersion = version;
		FileInputStream input = null;
		try {
			input = this.openFileInput("city.xml");
		} catch (FileNotFoundException e) {
			VersionInfo.clearVersion(this);
		}
		if (input != null) {
			XmlUtil.parseXML(this, input);
		}
	}

	/**
	 * Downloads the city list, writes it as city.xml, and only then saves the server version, so a
	 * failed download or write leaves the previous version recorded.
	 */
	private void loadCityInfo() throws JSONException, ErrorCodeException, IOException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("apptype", "remote");
		StringBuilder jsonCity = mHttpRequest.requestByHttpGet(params, "http://media-server.example/asset/getcity.jsp");
		cityMap = mHttp.parseCityJson(jsonCity.toString());
		// MODE_PRIVATE replaces any existing city.xml in the app's private files.
		FileOutputStream os = this.openFileOutput("city.xml", Context.MODE_PRIVATE);
		XmlUtil.createXML(cityMap, os);
		VersionInfo.saveVersion(act, mVersion);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Skips super for Back, so the key does not close the welcome screen while loading.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void goLoginPage() {
		Intent intent = new Intent();
		intent.setClass(Welcome.this, Login.class);
		intent.putExtra("flagChina", flagChina);
		this.startActivity(intent);
		// Finishing removes the welcome screen from the back stack.
		finish();
	}
}
