package com.quadatec.quickvod.mina.protocol.impl.request;

/**
 * 发送按键实体类
 *
 */
public class SendKey {
	/**
	 * Must be a key number "1" to "9" that SendKeyRequest's map knows.
	 */
	public String operation;
	public final int frequency = 0x01;
}
