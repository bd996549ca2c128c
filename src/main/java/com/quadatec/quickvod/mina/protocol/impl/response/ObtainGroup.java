/*
 * Channel parameters for a smart card, filled by ObtainGroupParse from an obtain-group reply body.
 */
package com.quadatec.quickvod.mina.protocol.impl.response;

/**
 * 返回该智能卡所对应的频点参数
 * @see ObtainGroupParse
 */
public class ObtainGroup extends SuperModel{
	private static final long serialVersionUID = 1L;
	
	public int frequence;
	public int modulation;
	public int symbolrate;
	public int serviceGroup;
}
