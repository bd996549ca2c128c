/*
 * Base for outgoing messages: a subclass encodes a model into body bytes, and build prefixes a
 * PacketHeader carrying this request's fixed type and the body length.
 */
package com.quadatec.quickvod.mina.protocol.define;

import com.quadatec.quickvod.util.ArraysUtil;

public abstract class Request {

    private String msgType;
    private PacketHeader packetHeader;

    public Request(String type) {
        msgType = type;
        packetHeader = new PacketHeader();
    }

    public PacketHeader getRequestHeader() {
        return packetHeader;
    }

    /**
     * 进行包拼接，包含包体和包头
     */
    public byte[] build(Object t) {
        byte[] body = getBodyBytes(t);
        // A null body is framed with length 0.
        int bodyLength = (body == null ? 0 : body.length);

        return ArraysUtil.concat(packetHeader.getBytes(msgType, bodyLength), body);
    }


    public abstract byte[] getBodyBytes(Object t);
}
