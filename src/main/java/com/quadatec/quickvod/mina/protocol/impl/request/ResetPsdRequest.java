/*
 * Builds a password-reset request body: card id, then the identifier's raw string bytes, then the
 * password converted from hex.
 */
package com.quadatec.quickvod.mina.protocol.impl.request;

import com.quadatec.quickvod.mina.protocol.define.Request;
import com.quadatec.quickvod.util.ArraysUtil;

/**
 * 重置密码请求报文体
 */
public class ResetPsdRequest extends Request {
	public ResetPsdRequest(String msgType) {
		super(msgType);
	}
	@Override
	public byte[] getBodyBytes(Object request) {
		byte[] rtn = new byte[]{};
		ResetPsd body = (ResetPsd)request;
		String cardId = body.smartCardId;
		String identfiy = body.id;
		String password = body.md5Psd;
		rtn = ArraysUtil.concat(rtn, ArraysUtil.intstring2bytes(cardId));
		// getBytes() uses the platform default charset, and no length is fixed, so this field's
		// size follows the input.
		rtn = ArraysUtil.concat(rtn, identfiy.getBytes());
		rtn = ArraysUtil.concat(rtn, ArraysUtil.hexstring2bytes(password));
		return rtn;
	}
}
