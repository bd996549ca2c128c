/*
 * Address entry extended with ping outcome and Wi-Fi name; toString prints one field per line.
 */
package com.quadatec.quickvod.bean;

public class PingResult extends IP {

	public boolean isPingSuccess;
	public String wifiName;

	@Override
	public String toString() {
		return "PingResult数据:\nisPingSuccess:" + isPingSuccess + 
				";\nwifiname:" + wifiName + ";\nnetType:" + netType + ";\nrcmGsIP:" + rcip + ";\nboIP:" + boip +
				";\nrcmGsPort:" + rcport + ";\nboPort:" + boport + ";\n";
	}
}
