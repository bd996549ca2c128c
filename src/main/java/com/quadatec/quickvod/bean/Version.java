/*
 * Parsed version data; verName and content start as empty strings.
 */
package com.quadatec.quickvod.bean;

public class Version {

	public int verCode;
	public String verName = "";
	public String content = "";
	public String url;
	public int state;
	public int cityVersion;
}
