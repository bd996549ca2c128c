/*
 * Start-service result: state and scale, each read from a single reply byte.
 */
package com.quadatec.quickvod.mina.protocol.impl.response;

/**
 * 开始服务返回的实体类
 */
public class StartService extends SuperModel{

	private static final long serialVersionUID = 2946799702003132449L;
	public int state;
	public int scale;
}
