/*
 * Response whose fillBody returns null, so callers get no result model for this body.
 */
package com.quadatec.quickvod.mina.protocol.impl.response;

import com.quadatec.quickvod.mina.protocol.define.Response;

public class BadProtocolResponse extends Response{

	public BadProtocolResponse(byte[] source) {
		super(source);
	}

	@Override
	public SuperModel fillBody() {
		return null;
	}

}
