/*
 * Application subclass holding process-wide state that other code reads and writes directly: the
 * protocol proxy built in onCreate, the server address, timing counters, the city map filled by
 * XmlUtil.parseXML, and version data. It also reads the IMSI and Wi-Fi SSID, and saves or restores
 * an object's public fields to a named SharedPreferences file by reflection. A separate fixed
 * preference file keeps one IP address and port as strings.
 */
package com.quadatec.quickvod.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.quadatec.quickvod.bean.IP;
import com.quadatec.quickvod.bean.Version;
import com.quadatec.quickvod.mina.protocol.define.ClientProtocolProxy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class QuickVodApplication extends Application {
	public ClientProtocolProxy proxy;
	public boolean upgradeFlag = false;// 升级是否成功
	public String RcServerIp = "";
	public String apkName = "QuickVod.apk";
	public int RcServerPort = 0;
	//数据收集 begin
		public  int time_http_supervod_com = 0;//http请求的时间
		public  int time_connect_rcmgs = 0;//连接rcmgs时间
		public  int time_connect_rcm = 0;//连接rcm时间
		public int time_login_success = 0;//登录成功返回时间
//数据收集 end	
	public int netstate;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The proxy gets the application context rather than an activity's, and is created before
		// any activity runs.
		proxy = new ClientProtocolProxy(getApplicationContext());
	}
	
	
	public String getIMSI()
	{
		TelephonyManager telManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Falls back to the fixed "46001" when no subscriber id is returned; getSubscriberId is
		// called twice for this.
		return telManager.getSubscriberId()!=null?telManager.getSubscriberId():"46001";
	}
	
	public HashMap<String, ArrayList<IP>> mCityMap;
	public Version mVersion;
	
	public boolean flag;
	public String getWifiName()
	{
		WifiManager wifiMgr = (WifiManager)getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		return wifiInfo.getSSID()!=null?wifiInfo.getSSID():""; 
	}
	

	public void saveObjToPreference(Object obj, String preference)
			throws IllegalArgumentException, IllegalAccessException {
		SharedPreferences sf = getBaseContext().getSharedPreferences(
				preference, MODE_APPEND);
		SharedPreferences.Editor editable = sf.edit();
		// getFields takes public fields only, inherited ones included, unlike JsonUtil's
		// getDeclaredFields; float is mapped here instead of double.
		Field[] fields = obj.getClass().getFields();
		for (Field f : fields) {
			String fName = f.getName();
			Class<?> fTypeClass = f.getType();
			f.setAccessible(true);
			if (fTypeClass == boolean.class) {
				editable.putBoolean(fName, f.getBoolean(obj));
			} else if (fTypeClass == float.class) {
				editable.putFloat(fName, f.getFloat(obj));
			} else if (fTypeClass == int.class) {
				editable.putInt(fName, f.getInt(obj));
			} else if (fTypeClass == long.class) {
				editable.putLong(fName, f.getLong(obj));
			} else if (fTypeClass == String.class) {
				// A null String is stored as "", so after loading it reads back as "" rather than
				// null.
				editable.putString(fName, f.get(obj) == null ? "" : f.get(obj).toString());
			}
		}
		// commit writes synchronously before returning.
		editable.commit();
	}

	public void getObjFromPreference(Object obj, String preference)
			throws IllegalArgumentException, IllegalAccessException {
		// Keys absent from the file load as false, 0 or "", so this overwrites every supported
		// public field even if nothing was saved.
		Field[] fields = obj.getClass().getFields();
		SharedPreferences sf = getBaseContext().getSharedPreferences(
				preference, MODE_APPEND);
		for (Field f : fields) {
			String fName = f.getName();
			Class<?> fTypeClass = f.getType();
			f.setAccessible(true);
			if (fTypeClass == boolean.class) {
				f.setBoolean(obj, sf.getBoolean(fName, false));
			} else if (fTypeClass == float.class) {
				f.setFloat(obj, sf.getFloat(fName, 0));
			} else if (fTypeClass == int.class) {
				f.setInt(obj, sf.getInt(fName, 0));
			} else if (fTypeClass == long.class) {
				f.setLong(obj, sf.getLong(fName, 0));
			} else if (fTypeClass == String.class) {
				f.set(obj, sf.getString(fName, ""));
			}
		}
	}
	//存储ip和port信息
	public void saveIpToPreference(String ipaddress,String ipport){
		// The keys "ipaddress" and "ipport" are the ones getIpOrPortFormPreference reads back.
		SharedPreferences sf = getBaseContext().getSharedPreferences("ip_address_port",MODE_PRIVATE);
		SharedPreferences.Editor editable = sf.edit();
		editable.putString("ipaddress", ipaddress);
		editable.putString("ipport", ipport);
		editable.commit();
	}
	public String getIpOrPortFormPreference(String key){
		SharedPreferences sf = getBaseContext().getSharedPreferences("ip_address_port",MODE_APPEND);
		// Returns "" when the key was never saved.
		return sf.getString(key, "");
	}
}
