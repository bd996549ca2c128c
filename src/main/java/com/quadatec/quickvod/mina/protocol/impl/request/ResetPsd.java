/*
 * Card id, identifier and MD5 password that ResetPsdRequest packs into a password-reset body.
 */
package com.quadatec.quickvod.mina.protocol.impl.request;

/**
 * 重置密码初始化数据实体
 */
public class ResetPsd {
	public String smartCardId;
	public String id;
	public String md5Psd;
	
}
