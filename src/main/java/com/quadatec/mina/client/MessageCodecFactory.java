/*
 * Frames a byte stream into packets for MINA and writes outgoing byte arrays unchanged. The
 * decoder reads PacketHeader's static header length and body-length position, so those must be set
 * before data arrives. The same encoder and decoder objects are returned for every session.
 * Example with a 6-byte header and a 2-byte length at offset 4: the bytes 1 0 3 5 0 3 16 2 1 give
 * body length 3 and one 9-byte packet.
 */
package com.quadatec.mina.client;

import com.quadatec.mina.protocol.define.PacketHeader;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Writes each byte[] as it is, and hands on each whole packet (header and body) as one byte[],
 * framed by the body length that the header holds at PacketHeader.bodyBytePos.
 */
public class MessageCodecFactory implements ProtocolCodecFactory {

	private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
			// Any message other than a byte[] fails the cast.
			out.write(IoBuffer.wrap((byte[]) message));
		}
	};

	private final ProtocolDecoder decoder = new CumulativeProtocolDecoder() {
		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
			// Returning false keeps the buffered bytes and waits for more. The absolute get(index)
			// calls below leave the position where it was, which that wait needs.
			if (in.remaining() < PacketHeader.headerLength)
				return false;
			int start = in.position();
			int bodyLength = 0;
			for (int i = 0; i < PacketHeader.bodyByteNum; i++)
				bodyLength = (bodyLength << 8) | (in.get(start + PacketHeader.bodyBytePos + i) & 0xff);
			if (in.remaining() < PacketHeader.headerLength + bodyLength)
				return false;
			byte[] packet = new byte[PacketHeader.headerLength + bodyLength];
			// Reading the whole packet moves the position past it. Returning true makes the base
			// decoder call again for any packet left in the same read.
			in.get(packet);
			out.write(packet);
			return true;
		}
	};

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}
}
