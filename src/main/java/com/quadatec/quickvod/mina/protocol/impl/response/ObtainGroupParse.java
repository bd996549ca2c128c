/*
 * Reads an obtain-group reply into an ObtainGroup: a status byte, then frequence, modulation,
 * symbolrate and serviceGroup at fixed offsets.
 */
package com.quadatec.quickvod.mina.protocol.impl.response;

import com.quadatec.quickvod.mina.protocol.define.Response;
import com.quadatec.quickvod.util.ArraysUtil;

/**
 * 获取组返回的报文
 */
public class ObtainGroupParse extends Response {

	public ObtainGroupParse(byte[] body) {
		super(body);
	}

	@Override
	public SuperModel fillBody() {
		byte[] body = getBytes();
		ObtainGroup result = new ObtainGroup();
		result.operationCode = body[0];
		result.frequence = ArraysUtil.toInt(body, 1, 4);
		// Modulation is copied as a signed byte, so values above 127 come out negative.
		result.modulation = body[5];
		result.symbolrate = ArraysUtil.toInt(body, 6, 4);
		result.serviceGroup = ArraysUtil.toInt(body, 10, 2);
		return result;
	}

}
