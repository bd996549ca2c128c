/*
 * Builds the fixed header prefixed to every outgoing packet: version byte, identify byte, message
 * type bytes, then the body length in BODYBYTENUM bytes.
 */
package com.quadatec.quickvod.mina.protocol.define;

import com.quadatec.quickvod.util.ArraysUtil;
import com.quadatec.quickvod.util.GFString;

public class PacketHeader {
    public static final int HEADLENGTH = 6;
    public static final int BODYBYTENUM = 2;
    public static final int BODYBYTEPOS = 4;
    private final byte version = 0x01;
    private final byte msgIdentify = 0x00;


    public byte[] getBytes(String type, int packetLength) {

        byte[] request = new byte[]{};

        request = ArraysUtil.concat(request, version);

        request = ArraysUtil.concat(request, msgIdentify);
        request = ArraysUtil.concat(request, GFString.hex2byte(type));

        // The length occupies bytes 4 and 5, matching BODYBYTEPOS; a body too long for two bytes
        // cannot be represented.
        request = ArraysUtil.concat(request, ArraysUtil.int2bytes(packetLength, BODYBYTENUM));

        return request;
    }
}
