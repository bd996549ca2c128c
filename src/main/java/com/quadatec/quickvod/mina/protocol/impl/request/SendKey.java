package com.quadatec.quickvod.mina.protocol.impl.request;

/**
 * 发送按键实体类
 *
 */
public class SendKey {
	/**
	 * Must be a key that SendKeyRequest's map knows: "1" to "9", "x", "-" or "+".
	 */
	public String operation;
	public final int frequency = 0x01;
}
