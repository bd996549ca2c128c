/*
 * Holds a received packet body; subclasses decode it into a SuperModel via fillBody.
 */
package com.quadatec.quickvod.mina.protocol.define;

import com.quadatec.quickvod.mina.protocol.impl.response.SuperModel;

public abstract class Response {
    private byte[] source;

    public Response(byte[] src) {
        this.source = src;
    }

    public byte[] getBytes() {
        return this.source;
    }

    public abstract SuperModel fillBody();


}
