package com.quadatec.mina.protocol.define;

/**
 * Header settings of the RC client library, shared by every connection: RcClient.setHeader fills
 * them and the codec frames packets by them.
 */
public class PacketHeader {
	/** 包头长度 */
	public static int headerLength;
	/** 包体长度所占的字节数 */
	public static int bodyByteNum;
	/** 包头中表示包体长度的字节位置 */
	public static int bodyBytePos;
}
