package com.quadatec.quickvod.mina.protocol.impl.request;

import com.quadatec.quickvod.mina.protocol.define.Request;
import com.quadatec.quickvod.util.ArraysUtil;

import java.util.HashMap;
import java.util.Map;

/**
 *	发送按键
 */
public class SendKeyRequest extends Request {
	// 按键编号到协议键值的映射
	private Map<String, String> map = new HashMap<String, String>();
	/**
	 * Maps key numbers "1" to "9", and "x", "-", "+" (mute, volume down, volume up), to protocol
	 * key codes, which are kept as decimal strings.
	 */
	public SendKeyRequest(String msgType) {
		super(msgType);
		map.put("1", "8");
		map.put("2", "13");
		map.put("3", "33");
		map.put("4", "34");
		map.put("5", "36");
		map.put("6", "37");
		map.put("7", "38");
		map.put("8", "39");
		map.put("9", "40");
		map.put("x", "173");
		map.put("-", "174");
		map.put("+", "175");
	}

	@Override
	public byte[] getBodyBytes(Object request) {
		byte[] rtn = new byte[]{};
		SendKey body = (SendKey)request;
		byte frequency = (byte)(0x01 & 0xff);
		// An operation missing from the map gives null, and parseInt then throws
		// NumberFormatException.
		byte operation = (byte)Integer.parseInt(map.get(body.operation));
		// The key code byte goes first, then the frequency byte.
		rtn = ArraysUtil.concat(rtn, operation);
		rtn = ArraysUtil.concat(rtn, frequency);
		return rtn;
	}

}
