/*
 * Result of an RCM application: the RCM address, port and authorization code that ApplyRcmResponse
 * parses.
 */
package com.quadatec.quickvod.mina.protocol.impl.response;

/**
 * 申请对应的Rcm返回结果实体类
 */
public class ApplyRcm extends SuperModel{

	private static final long serialVersionUID = 5964401603096802392L;
	public String rcmIP;
	public int rcmPort;
	public byte[] authorizationCode;
}
