/*
 * Parses a stop-service reply into a plain SuperModel that holds only the first body byte as
 * operationCode.
 */
package com.quadatec.quickvod.mina.protocol.impl.response;

import com.quadatec.quickvod.mina.protocol.define.Response;

public class StopServiceResponse extends Response {

	public StopServiceResponse(byte[] source) {
		super(source);
	}

	@Override
	public SuperModel fillBody() {
		byte[] body = getBytes();
		SuperModel result = new SuperModel();
		result.operationCode = body[0];
		return result;
	}
}
