/*
 * Static shared values: two endpoint URLs, a mutable session id and flag, and the version-check
 * interval.
 */
package com.quadatec.quickvod.util;

public class Constant {
	public static final String URL_CITY = "http://www.media-host.example/asset/getcity.jsp";
	public static final String URL_VERSION = "http://www.media-host.example/asset/getversion.jsp";
	public static String http_session_id;

	public static boolean flag;
	//版本检查间隔：一周（毫秒）
	public static final long VersionCheckTime = 604800000L;
	
}
