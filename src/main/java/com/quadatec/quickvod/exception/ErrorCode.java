/*
 * Maps exceptions to user text through a context saved by openErrorCode, which must run first or
 * every lookup fails on the null context.
 */
package com.quadatec.quickvod.exception;

import android.content.Context;

import com.quadatec.quickvod.R;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Turns a failure into the text shown to the user: a server error code into its server_err_
 * string, other exceptions into a system error by kind.
 */
public class ErrorCode {
	private static Context mContext;

	public static void openErrorCode(Context context) {
		mContext = context.getApplicationContext();
	}

	public static String getErrorInfo(Exception e) {
		if (e instanceof ErrorCodeException) {
			String code = e.getMessage();
			// Looks the string up by name at run time: code 20001 finds server_err_20001. An
			// unknown code gives 0, so the generic text followed by the code is shown.
			int id = mContext.getResources().getIdentifier("server_err_" + code, "string",
					mContext.getPackageName());
			return id != 0 ? mContext.getString(id) : mContext.getString(R.string.system_err_id) + code;
		}
		// Checked before IOException because InterruptedIOException, socket timeouts included, is
		// a subclass of it.
		if (e instanceof InterruptedIOException) // 超时
			return mContext.getString(R.string.system_err_10003);
		if (e instanceof IOException) // 网络
			return mContext.getString(R.string.system_err_10004);
		return mContext.getString(R.string.system_err_10005); // 数据
	}
}
