/*
 * Sends an HTTP GET with URL-encoded query parameters and an optional JSESSIONID cookie from
 * Constant, with 30-second connect and read timeouts. It returns the whole response body as one
 * string. A body whose JSON carries a non-empty "error" field is turned into an ErrorCodeException
 * holding that code.
 */
package com.quadatec.quickvod.download;

import android.util.Log;

import com.quadatec.quickvod.exception.ErrorCodeException;
import com.quadatec.quickvod.util.Constant;
import com.quadatec.quickvod.util.ValidateUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestServiceImpl {

	/**
	 * 30000 ms, used for both the connect timeout and the read timeout.
	 */
	private int TIME_OUT_DELAY = 30 * 1000;// 设置请求connection超时，和读取数据延时

	public StringBuilder requestByHttpGet(Map<String, String> params, String url) throws ClientProtocolException,
			IOException, JSONException, ErrorCodeException, ConnectTimeoutException {
		StringBuilder sbUrl = new StringBuilder(url);
		// For example, {apptype=remote} gives url?apptype=remote, with the trailing '&' removed.
		// With an empty map, the removal takes off the '?' instead, leaving the URL unchanged.
		if (params != null) {
			sbUrl.append('?');
			for (Map.Entry<String, String> entry : params.entrySet()) {
				sbUrl.append(entry.getKey()).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
			}
			sbUrl.deleteCharAt(sbUrl.length() - 1);
		}
		Log.i("requestByHttpGet", "requestByHttpGet=" + sbUrl.toString());
		HttpGet httprequest = new HttpGet(sbUrl.toString());
		// Sent only when a session id has been stored.
		if (!ValidateUtil.isEmpty(Constant.http_session_id)) {
			httprequest.setHeader("Cookie", "JSESSIONID=" + Constant.http_session_id);
		}
		StringBuilder sbd = new StringBuilder();
		BufferedReader reader = null;
		HttpClient client = new DefaultHttpClient();
		try {
			client.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, TIME_OUT_DELAY);// 读取超时
			client.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, TIME_OUT_DELAY);// 连接超时
			HttpResponse response = client.execute(httprequest);
			HttpEntity responseEntity = response.getEntity();
			reader = new BufferedReader(new InputStreamReader(responseEntity.getContent()));
			String line;
			// readLine drops line breaks, so multi-line bodies are joined into one line and
			// decoded with the platform default charset.
			while ((line = reader.readLine()) != null) {
				sbd.append(line);
			}
			if (sbd.length() > 0) {
				// A cheap substring check comes before parsing. A body containing "error" that is
				// not a JSON object throws JSONException, {"error":"1003"} throws
				// ErrorCodeException("1003"), and {"error":""} is returned as is.
				if (sbd.indexOf("error") > -1) {
					String code = new JSONObject(sbd.toString()).optString("error");
					if (code.length() > 0) {
						throw new ErrorCodeException(code);
					}
				}
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
			client.getConnectionManager().shutdown();
		}
		// An empty body comes back as an empty builder rather than an exception.
		return sbd;
	}
}
