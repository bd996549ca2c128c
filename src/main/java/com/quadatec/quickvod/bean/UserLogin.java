/*
 * Plain public string holder for psd, myCity, smartCardId and petName.
 */
package com.quadatec.quickvod.bean;

public class UserLogin {

	public String psd;
	public String myCity;
	public String smartCardId;
	public String petName;
}
