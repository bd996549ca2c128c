/*
 * Carries the card id, password and service group that ModifyGroupBuilder serializes.
 */
package com.quadatec.quickvod.mina.protocol.impl.request;

import com.quadatec.quickvod.mina.protocol.define.Request;
import com.quadatec.quickvod.util.ArraysUtil;

/**
 * 申请普通频道使用
 */
public class ModifyGroupBuilder extends Request {
	/**
	 * Builds a modify-group request body by appending the card id, then the password converted
	 * from hex text, then the service group.
	 */
	public ModifyGroupBuilder(String msgType) {
		super(msgType);
	}

	@Override
	public byte[] getBodyBytes(Object request) {
		
		byte[] rtn = new byte[] {};
		ModifyGroup modifyGroup = (ModifyGroup) request;
		String smartCardId = modifyGroup.smartCardId;
		String password = modifyGroup.password;
		int serviceGroup = modifyGroup.serviceGroup;
		rtn = ArraysUtil.concat(rtn, ArraysUtil.intstring2bytes(smartCardId));
		rtn = ArraysUtil.concat(rtn, ArraysUtil.hexstring2bytes(password));
		// The service group is written with width 2, the same width ObtainGroupParse uses when it
		// reads serviceGroup back from a reply.
		rtn = ArraysUtil.concat(rtn, ArraysUtil.int2bytes(serviceGroup, 2));
		
		return rtn;
	}

}
