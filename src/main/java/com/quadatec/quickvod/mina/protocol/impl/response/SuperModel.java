/*
 * Serializable base for reply models: each parser here that returns a model sets operationCode
 * from the first body byte.
 */
package com.quadatec.quickvod.mina.protocol.impl.response;

import java.io.Serializable;

/**
 * 返回报文的基类
 */
public class SuperModel implements Serializable {

	private static final long serialVersionUID = -355751708886420107L;
	
	/**
	 * 返回指令码
	 */
	public int operationCode;
}
