/*
 * Holds the authorization code that StartServiceRequest sends as its whole body.
 */
package com.quadatec.quickvod.mina.protocol.impl.request;

/**
 * 开始服务请求的数据实体
 */
public class StartService {
	public byte[] authorizationCode;
}
