/*
 * Holds the fields that ApplyRcmRequest packs into an RCM application request body.
 */
package com.quadatec.quickvod.mina.protocol.impl.request;

/**
 * 申请RCM实体
 */
public class ApplyRcm {
	public String smartCardId;
	public String md5Psd;
	public final int terminalType = 2;
	public String rcmGsIp;
	public int deviceType = 4;
}
