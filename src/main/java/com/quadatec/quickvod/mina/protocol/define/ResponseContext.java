/*
 * Parses one received packet: reads the body length and message type from the header, cuts out the
 * body, and picks a Response subclass by type to decode it. A new reply type needs both a
 * MessageType constant and a case here.
 */
package com.quadatec.quickvod.mina.protocol.define;

import com.quadatec.quickvod.mina.protocol.impl.response.ApplyRcmResponse;
import com.quadatec.quickvod.mina.protocol.impl.response.BadProtocolResponse;
import com.quadatec.quickvod.mina.protocol.impl.response.ModifyGroupParse;
import com.quadatec.quickvod.mina.protocol.impl.response.ObtainGroupParse;
import com.quadatec.quickvod.mina.protocol.impl.response.StartServiceResponse;
import com.quadatec.quickvod.mina.protocol.impl.response.StopServiceResponse;
import com.quadatec.quickvod.mina.protocol.impl.response.SuperModel;
import com.quadatec.quickvod.util.ArraysUtil;
import com.quadatec.quickvod.util.StringUtil;

public class ResponseContext {

    private byte[] packet;
    private Response parse;

    public ResponseContext(byte[] packet) {
        this.packet = packet;

        // Body length from the two bytes at offset 4, as PacketHeader writes them.
        int length = ArraysUtil.toInt(this.packet, PacketHeader.BODYBYTEPOS, PacketHeader.BODYBYTENUM);

        // Body starts right after the 6-byte header and spans the declared length.
        byte[] body = ArraysUtil.subset(this.packet, PacketHeader.HEADLENGTH, length);

        // Bytes 2 and 3 hold the type; their hex text, e.g. "0404", is matched against MessageType
        // ids.
        String type = StringUtil.toHexString(ArraysUtil.subset(this.packet, 2, 2));

        // A type that no case below reads keeps this parser, whose result is null.
        parse = new BadProtocolResponse(body);
        MessageType messageType = MessageType.getMessageTypeById(type);
        if (messageType != null) {
            switch (messageType) {
                case APPLAY_RCMGSIP://申请RCM GS通道的地址
                    parse = new ApplyRcmResponse(body);
                    break;
                case START_SERVICE://开始服务
                    parse = new StartServiceResponse(body);
                    break;
                case RESET_PSD://修改密码
                // Password reset replies are decoded like stop-service replies.
                case STOP_SERVICE://停止服务
                    parse = new StopServiceResponse(body);
                    break;
                // System messages reuse the start-service decoder; VOLUME_CHECK and SEND_KEY have
                // no case and keep the fallback parser.
                case SYSTEM_MSG:
                    parse = new StartServiceResponse(body);
                    break;
                case OBTAINGROUP:
                    parse = new ObtainGroupParse(body);
                    break;
                case MODIFYGROUP:
                    parse = new ModifyGroupParse(body);
                    break;

            }

        }


    }

    public SuperModel getResult() {
        // Decodes anew on each call rather than caching the model.
        return parse.fillBody();
    }
}
