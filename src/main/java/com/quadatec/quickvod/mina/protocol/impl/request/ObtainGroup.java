/*
 * Card id and password that ObtainGroupBuilder packs into an obtain-group request.
 */
package com.quadatec.quickvod.mina.protocol.impl.request;

/**
 * 获取组参数
 */
public class ObtainGroup {
	public String smartCardId;
	public String password;
}
