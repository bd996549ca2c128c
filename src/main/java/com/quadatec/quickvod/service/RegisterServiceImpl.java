/*
 * Keeps a list of UserLogin entries as one JSON string under the key "userLoginJson" in the
 * private preferences file "registerinfo". Each write reads that string, turns it into a list with
 * jsonToList, changes the list and writes listToJson's output back with a synchronous commit. An
 * empty list is stored as "", which every reader treats as no entries.
 */
package com.quadatec.quickvod.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadatec.quickvod.bean.UserLogin;
import com.quadatec.quickvod.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 登录用户信息持久化到SharedPreferences
 */
public class RegisterServiceImpl {
	private static final String registerinfo = "registerinfo";
	private static JsonUtil jsonUtil = new JsonUtil();

	// 追加登录用户信息，智能卡号相同则替换
	public static void addUserLogin(Context context, UserLogin spUserLogin) {
		SharedPreferences sPreferences = context.getSharedPreferences(
				registerinfo, Context.MODE_PRIVATE);
		String jsonStr = sPreferences.getString("userLoginJson", "");
		List<Object> lists = new ArrayList<Object>();
		// Nothing is stored yet, so the list holds only the new user.
		if (jsonStr == null || jsonStr.equals("")) {
			lists.add(spUserLogin);
		} else {
			// If the stored JSON fails to parse, jsonToList returns an empty list, and the new
			// entry then replaces everything that was stored.
			lists = jsonToList(jsonStr);
			if (lists != null && lists.size() > 0) {
				for (int i = 0; i < lists.size(); i++) {
					UserLogin tempUser = (UserLogin) lists.get(i);
					// Entries are matched by smartCardId, which must be non-null on the new entry.
					// The first match is replaced in place and written at once, so list order is
					// kept.
					if (spUserLogin.smartCardId.equals(tempUser.smartCardId)) {
						lists.set(i, spUserLogin);
						jsonStr = listToJson(lists);
						SharedPreferences.Editor editor = sPreferences.edit();
						editor.putString("userLoginJson", jsonStr);
						editor.commit();
						return;
					}
				}
			}
			lists.add(spUserLogin);
		}
		jsonStr = listToJson(lists);
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putString("userLoginJson", jsonStr);
		editor.commit();
	}

	/**
	 * Overwrites the stored list with the caller's list, for example after an entry is removed; a
	 * null or empty list stores "".
	 */
	public static void commitUserLogin(SharedPreferences sPreferences,
			List<Object> lists) {
		String jsonStr = listToJson(lists);
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putString("userLoginJson", jsonStr);
		editor.commit();
	}

	public static List<Object> jsonToList(String jsonStr) {
		List<Object> lists = new ArrayList<Object>();
		if (jsonStr == null || jsonStr.equals(""))
			return lists;
		try {
			// On a parse or reflection error, the exception is printed and the still-empty list is
			// returned.
			lists = jsonUtil.jsonStr2List(jsonStr, UserLogin.class);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		return lists;
	}

	public static String listToJson(List<Object> lists) {
		// A null list, an empty list or a failed conversion all give "".
		if (lists != null && lists.size() > 0) {
			try {
				return jsonUtil.objectList2JsonStr(lists);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	// 获取登录用户信息列表
	public static List<Object> getSPUserLoginList(Context context) {
		// Same conversion as jsonToList, but reading the stored preference first.
		SharedPreferences sPreferences = context.getSharedPreferences(
				registerinfo, Context.MODE_PRIVATE);
		String jsonStr = sPreferences.getString("userLoginJson", "");
		List<Object> lists = new ArrayList<Object>();
		if (jsonStr == null || jsonStr.equals(""))
			return lists;
		try {
			lists = jsonUtil.jsonStr2List(jsonStr, UserLogin.class);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		return lists;
	}
}
