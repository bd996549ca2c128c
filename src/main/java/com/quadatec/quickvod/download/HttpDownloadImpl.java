/*
 * Downloads an apk over HTTP to external storage when mounted, or to the app's files dir
 * otherwise, reporting progress to a Handler. It also turns the version JSON into a Version and
 * the city JSON into a map from city name to address entries. Each download uses its own
 * DefaultHttpClient, whose connection manager is shut down when the call ends.
 */
package com.quadatec.quickvod.download;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.quadatec.quickvod.bean.IP;
import com.quadatec.quickvod.bean.Version;
import com.quadatec.quickvod.util.QuickVodApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * function: download the new apk from http and parse the version and city json
 * 
 */
public class HttpDownloadImpl {

	/**
	 * Reports to the handler: what 1 with the percentage in arg1 while writing, what 2 when the file
	 * is there, what 4 when the download failed.
	 */
	public void downloadFile(String urlStr, Handler handler, Activity act) {
		InputStream input = null;
		FileOutputStream fileOutputStream = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(urlStr);
		try {
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			// Used both to spot an already complete file and as the denominator for progress
			// percentages.
			long length = entity.getContentLength();
			input = entity.getContent();
			if (input != null) {
				File apkFile;
				// judge the Environment
				int address = 0;
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					// The apk goes into a dot-prefixed folder named after the package, under
					// download, using the application's apkName.
					apkFile = new File(Environment.getExternalStorageDirectory() + "/." + act.getPackageName() + "/download",
							((QuickVodApplication) act.getApplication()).apkName);
				} else {
					apkFile = new File(act.getFilesDir(), ((QuickVodApplication) act.getApplication()).apkName);
					address = 1;
				}
				// An existing file of exactly the server's length counts as done, so nothing is
				// downloaded and what 2 goes out with arg1 left at 0.
				if (apkFile.exists() && apkFile.length() == length) {
					Message msg = handler.obtainMessage();
					msg.what = 2;
					handler.sendMessage(msg);
				} else {
					File file = apkFile.getParentFile();
					if (!file.exists()) {
						// Creates the external download folder on first use.
						file.mkdirs();
					}
					fileOutputStream = new FileOutputStream(apkFile);
					byte[] b = new byte[1024];
					int len;
					// A float keeps count*100 from overflowing int for large files; for example,
					// 512000 of 1024000 bytes gives 50.
					float count = 0;
					while ((len = input.read(b)) != -1) {
						fileOutputStream.write(b, 0, len);
						count += len;
						// One progress message per chunk of at most 1024 bytes.
						sendMsg(1, (int) (count * 100 / length), handler);
					}
					sendMsg(2, address, handler);
					fileOutputStream.flush();
					fileOutputStream.close();
				}
			}
		} catch (Exception e) {
			// Any failure, including a partial write, is reported only as what 4 with arg1 0.
			e.printStackTrace();
			sendMsg(4, 0, handler);
		} finally {
			// Close errors are ignored so the connection manager is always shut down.
			try {
				if (input != null)
					input.close();
				if (fileOutputStream != null)
					fileOutputStream.close();
			} catch (IOException e) {
			}
			client.getConnectionManager().shutdown();
		}
	}

	private void sendMsg(int flag, int c, Handler handler) {
		Message msg = new Message();
		msg.what = flag;
		msg.arg1 = c;
		handler.sendMessage(msg);
	}

	/**
	 * verCode and cityVersion are read as strings and then parsed, so a non-numeric value throws
	 * NumberFormatException rather than JSONException. Content must have at least one character:
	 * its last character is dropped and spaces become line breaks, so "fix a;" becomes "fix\na".
	 */
	public Version parseVersionJson(String temp) throws JSONException {
		Version mVersion = new Version();
		JSONObject objVersion = new JSONObject(temp);
		mVersion.verCode = Integer.parseInt(objVersion.getString("verCode"));
		mVersion.cityVersion = Integer.parseInt(objVersion.getString("cityVersion"));
		mVersion.url = objVersion.getString("url");
		mVersion.state = objVersion.getInt("state");
		mVersion.content = objVersion.getString("content");
		mVersion.verName = objVersion.getString("verName");
		String content = objVersion.getString("content");
		content = content.substring(0, content.length() - 1).replace(" ", "\n");
		mVersion.content = content;
		return mVersion;
	}

	/**
	 * Expects {"cityIpInfo":[{"city":..,"iplist":[{"ip":[{"nettype","rcip","rcport"}]}]}]}. Every
	 * ip array of a city is flattened into one list, with only netType, rcip and rcport filled and
	 * boip/boport left null. A repeated city name replaces the earlier list.
	 */
	public HashMap<String, ArrayList<IP>> parseCityJson(String temp) throws JSONException {
		JSONObject objCity = new JSONObject(temp);
		JSONArray jsonCity = objCity.getJSONArray("cityIpInfo");
		HashMap<String, ArrayList<IP>> hashMap = new HashMap<String, ArrayList<IP>>();
		for (int i = 0; i < jsonCity.length(); i++) {
			objCity = jsonCity.getJSONObject(i);
			String cityName = objCity.getString("city");
			ArrayList<IP> ips = new ArrayList<IP>();
			JSONArray iplist = objCity.getJSONArray("iplist");
			for (int k = 0; k < iplist.length(); k++) {
				JSONArray ipArray = iplist.getJSONObject(k).getJSONArray("ip");
				for (int j = 0; j < ipArray.length(); j++) {
					IP ip = new IP();
					JSONObject ipObj = ipArray.getJSONObject(j);
					ip.netType = ipObj.getString("nettype");
					ip.rcip = ipObj.getString("rcip");
					ip.rcport = ipObj.getString("rcport");
					ips.add(ip);
				}
			}
			hashMap.put(cityName, ips);
		}
		return hashMap;
	}
}
