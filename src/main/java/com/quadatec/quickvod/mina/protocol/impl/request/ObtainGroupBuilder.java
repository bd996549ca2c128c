/*
 * Builds an obtain-group request body from the card id followed by the password converted from hex
 * text; ObtainGroupParse reads the matching reply.
 */
package com.quadatec.quickvod.mina.protocol.impl.request;

import com.quadatec.quickvod.mina.protocol.define.Request;
import com.quadatec.quickvod.util.ArraysUtil;

public class ObtainGroupBuilder extends Request {
	public ObtainGroupBuilder(String msgType) {
		super(msgType);
	}

	@Override
	public byte[] getBodyBytes(Object request) {
		byte[] rtn = new byte[]{};
		// Any argument other than a request-package ObtainGroup throws ClassCastException here.
		ObtainGroup modifyGroup = (ObtainGroup)request;
		String smartCardId = modifyGroup.smartCardId;
		String password = modifyGroup.password;
		
		rtn = ArraysUtil.concat(rtn, ArraysUtil.intstring2bytes(smartCardId));
		rtn = ArraysUtil.concat(rtn, ArraysUtil.hexstring2bytes(password));
		return rtn;
	}

}
