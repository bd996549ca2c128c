/*
 * Plain string holder for one address entry: network type and two ip/port pairs.
 */
package com.quadatec.quickvod.bean;

public class IP {

	public String netType;
	public String boip;
	public String boport;
	public String rcip;
	public String rcport;

	@Override
	public String toString() {
		return " [netType="+netType+", boip="+boip+", boport="+boport+", rcip="+rcip+", rcport="+rcport+"]";
	}
}
