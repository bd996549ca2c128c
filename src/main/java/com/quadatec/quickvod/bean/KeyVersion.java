/*
 * Fixed key names for the version fields, from Version to CityVersion.
 */
package com.quadatec.quickvod.bean;

public enum KeyVersion {
	Version,
	State,
	Content,
	Url,
	VerCode,
	VerName,
	CityVersion;
}
