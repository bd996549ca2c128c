/*
 * Parses a modify-group reply by copying only the first body byte into a plain SuperModel's
 * operationCode and ignoring any later bytes.
 */
package com.quadatec.quickvod.mina.protocol.impl.response;

import com.quadatec.quickvod.mina.protocol.define.Response;

/**
 * 修改组返回的报文
 */
public class ModifyGroupParse extends Response {
	public ModifyGroupParse(byte[] body) {
		super(body);
	}

	@Override
	public SuperModel fillBody() {
		byte[] body = getBytes();
		SuperModel result = new SuperModel();
		result.operationCode = body[0];
		return result;
	}

}
