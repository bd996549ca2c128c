/*
 * Request type with no body: getBodyBytes ignores its argument and returns null rather than an
 * empty array.
 */
package com.quadatec.quickvod.mina.protocol.impl.request;

import com.quadatec.quickvod.mina.protocol.define.Request;

public class NullRequest extends Request {

	public NullRequest(String msgType) {
		super(msgType);
	}
	
	@Override
	public byte[] getBodyBytes(Object request) {
		return null;
	}

}
