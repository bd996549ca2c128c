/*
 * Reads and writes version data in the preferences file "version". The city version is stored
 * under "code" and the last check time under "time"; the app update's state, content, url, code
 * and name go under "state", "content", "url", "appCode" and "vername". Each save commits
 * synchronously. For a missing key the getters return 0 or "", except the state read by
 * getVersionFromPre. UpdateService reads the app fields when it has no server Version.
 */
package com.quadatec.quickvod.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadatec.quickvod.bean.Version;

/**
 * 获取版本相关
 * 
 * 
 */
public class VersionInfo {

	/**
	 * 获取当前城市版本
	 * 
	 * @param mContext
	 * @return
	 */
	public static int getCurrentCityVersion(Context mContext) {
		SharedPreferences sf = mContext.getSharedPreferences("version",
				Context.MODE_APPEND);
		int code = sf.getInt("code", 0);
		return code;
	}

	/**
	 * 保存城市版本
	 * 
	 * @param mContext
	 * @param cityCode
	 */
	public static void saveCityVersion(Context mContext, int cityCode) {
		SharedPreferences sf = mContext.getSharedPreferences("version",
				Context.MODE_APPEND);
		SharedPreferences.Editor editable = sf.edit();
		// saveVersion writes its cityVersion to this same "code" key, so either save overwrites
		// the other.
		editable.putInt("code", cityCode);
		editable.commit();
	}

	/**
	 * 保存最后一次更新或者查询时间
	 * 
	 * @param mContext
	 * @param time
	 */
	public static void saveCheckTime(Context mContext, long time) {
		SharedPreferences sf = mContext.getSharedPreferences("version",
				Context.MODE_APPEND);
		SharedPreferences.Editor editable = sf.edit();
		editable.putLong("time", time);
		editable.commit();
	}

	/**
	 * 获取上一次更新或检查时间
	 * 
	 * @param mContext
	 * @return
	 */
	public static long getCheckTime(Context mContext) {
		SharedPreferences sf = mContext.getSharedPreferences("version",
				Context.MODE_APPEND);
		long time = sf.getLong("time", 0);
		return time;
	}

	/**
	 * 获取本地保存的软件版本号
	 * 
	 * @param mContext
	 * @return
	 */
	public static int getAppVersion(Context mContext) {
		SharedPreferences sf = mContext.getSharedPreferences("version",
				Context.MODE_APPEND);
		// With nothing saved this is 0, so UpdateService's fallback never finds a newer version.
		int code = sf.getInt("appCode", 0);
		return code;
	}

	/**
	 * 保存整个版本对象
	 * 
	 * @param mContext
	 * @param pVersion
	 */
	public static void saveVersion(Context mContext, Version pVersion) {
		SharedPreferences sf = mContext.getSharedPreferences("version",
				Context.MODE_APPEND);
		SharedPreferences.Editor editable = sf.edit();
		editable.putInt("state", pVersion.state);
		// A null string field removes its key, so its getter later returns "".
		editable.putString("content", pVersion.content);
		editable.putString("url", pVersion.url);
		editable.putInt("appCode", pVersion.verCode);
		editable.putString("vername", pVersion.verName);
		editable.putInt("code", pVersion.cityVersion);
		editable.commit();
	}

	/**
	 * 获取本地保存的版本对象
	 * 
	 * @param mContext
	 * @return
	 */
	public static Version getVersionFromPre(Context mContext) {
		Version version = new Version();
		SharedPreferences sf = mContext.getSharedPreferences("version",
				Context.MODE_APPEND);
		// A missing state defaults to 1 here but to 0 in getVersionState, so with nothing saved
		// the two give different values.
		version.state = sf.getInt("state", 1);
		version.content = sf.getString("content", "");
		version.url = sf.getString("url", "");
		version.verCode = sf.getInt("appCode", 0);
		version.verName = sf.getString("vername", "");
		version.cityVersion = sf.getInt("code", 0);
		return version;
	}

	/***
	 * 清除版本缓存数据
	 * 
	 * @Title: clearVersion
	 * @param mContext
	 */
	public static void clearVersion(Context mContext) {
		SharedPreferences sf = mContext.getSharedPreferences("version",
				Context.MODE_APPEND);
		SharedPreferences.Editor editable = sf.edit();
		// Removes every key in the file, city version and check time included, so all getters then
		// return their defaults.
		editable.clear();
		editable.commit();
	}

	public static String getVersionContent(Context mContext) {
		SharedPreferences sf = mContext.getSharedPreferences("version",
				Context.MODE_APPEND);
		return sf.getString("content", "");
	}

	public static int getVersionState(Context mContext) {
		SharedPreferences sf = mContext.getSharedPreferences("version",
				Context.MODE_APPEND);
		// UpdateService passes this to its dialog, where only 1 adds the upgrade_next button.
		return sf.getInt("state", 0);
	}

	public static String getVersionUrl(Context mContext) {
		SharedPreferences sf = mContext.getSharedPreferences("version",
				Context.MODE_APPEND);
		return sf.getString("url", "");
	}

	public static String getVersionName(Context mContext) {
		SharedPreferences sf = mContext.getSharedPreferences("version",
				Context.MODE_APPEND);
		return sf.getString("vername", "");
	}
}
