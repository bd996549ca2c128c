package com.quadatec.quickvod.mina.protocol.impl.request;

/**
 * 申请频道号
 */
public class ModifyGroup {
	public String smartCardId;
	public String password;
	/**
	 * Written by ModifyGroupBuilder into a two-byte field after the password.
	 */
	public int serviceGroup;
}
