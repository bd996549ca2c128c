/*
 * Reads a start-service reply into operationCode, state and scale from body bytes 0, 1 and 2.
 */
package com.quadatec.quickvod.mina.protocol.impl.response;

import com.quadatec.quickvod.mina.protocol.define.Response;

/**
 * 开始服务返回报文体
 */
public class StartServiceResponse extends Response {

	public StartServiceResponse(byte[] source) {
		super(source);
	}

	@Override
	public SuperModel fillBody() {
		byte[] body = getBytes();
		StartService result = new StartService();
		result.operationCode = body[0];
		// These bytes are signed, so values above 127 become negative ints.
		result.state = body[1];
		result.scale = body[2];
		return result;
	}

}
