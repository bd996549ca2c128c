/*
 * Parses an RCM application reply body into an ApplyRcm: the status byte, then an IPv4 address, a
 * port and an authorization code at fixed offsets.
 */
package com.quadatec.quickvod.mina.protocol.impl.response;

import com.quadatec.quickvod.mina.protocol.define.Response;
import com.quadatec.quickvod.util.ArraysUtil;

/**
 * 申请对应的rcm返回报文体
 */
public class ApplyRcmResponse extends Response {
	public ApplyRcmResponse(byte[] source) {
		super(source);
	}

	@Override
	public SuperModel fillBody() {
		byte[] body = getBytes();
		ApplyRcm result = new ApplyRcm();
		result.operationCode = body[0];
		// Bytes 1 to 4 each become one part of the dotted address, in order.
		result.rcmIP = String.valueOf(ArraysUtil.toInt(body, 1, 1)) + "."
				+ String.valueOf(ArraysUtil.toInt(body, 2, 1)) + "."
				+ String.valueOf(ArraysUtil.toInt(body, 3, 1)) + "."
				+ String.valueOf(ArraysUtil.toInt(body, 4, 1));
		// The port takes offsets 5 and 6, so the authorization code is read starting at offset 7.
		result.rcmPort = ArraysUtil.toInt(body, 5, 2);
		result.authorizationCode = ArraysUtil.subset(body, 7, 16);
		return result;
	}

}
