/*
 * Builds a start-service request body made only of the authorization code bytes taken from a
 * request-package StartService.
 */
package com.quadatec.quickvod.mina.protocol.impl.request;

import com.quadatec.quickvod.mina.protocol.define.Request;
import com.quadatec.quickvod.util.ArraysUtil;

/**
 * 开始服务请求报文体
 */
public class StartServiceRequest extends Request {

	public StartServiceRequest(String msgType) {
		super(msgType);
	}

	@Override
	public byte[] getBodyBytes(Object request) {
		byte[] rtn = new byte[] {};
		// An argument of any other type throws ClassCastException here.
		StartService body = (StartService) request;
		byte[] author = body.authorizationCode;
		rtn = ArraysUtil.concat(rtn, author);

		return rtn;
	}

}
