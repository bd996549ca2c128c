/*
 * Turns remote-control actions into framed protocol packets and sends them through the RcClient
 * obtained at construction. Each sender fills a request model, looks up the matching MessageType
 * id, has a Request subclass build header plus body, and hands the bytes to sendRequest. Callers
 * should run connectRcServer first: only sendKey and resetPsd check the connection themselves,
 * while the other senders call sendRequest unconditionally.
 */
package com.quadatec.quickvod.mina.protocol.define;

import android.content.Context;
import android.os.Handler;

import com.quadatec.mina.client.RcClient;
import com.quadatec.quickvod.R;
import com.quadatec.quickvod.mina.protocol.impl.request.ApplyRcm;
import com.quadatec.quickvod.mina.protocol.impl.request.ApplyRcmRequest;
import com.quadatec.quickvod.mina.protocol.impl.request.ModifyGroup;
import com.quadatec.quickvod.mina.protocol.impl.request.ModifyGroupBuilder;
import com.quadatec.quickvod.mina.protocol.impl.request.ObtainGroup;
import com.quadatec.quickvod.mina.protocol.impl.request.ObtainGroupBuilder;
import com.quadatec.quickvod.mina.protocol.impl.request.ResetPsd;
import com.quadatec.quickvod.mina.protocol.impl.request.ResetPsdRequest;
import com.quadatec.quickvod.mina.protocol.impl.request.SendKey;
import com.quadatec.quickvod.mina.protocol.impl.request.SendKeyRequest;
import com.quadatec.quickvod.mina.protocol.impl.request.StartService;
import com.quadatec.quickvod.mina.protocol.impl.request.StartServiceRequest;
import com.quadatec.quickvod.msg.MsgHandler;
import com.quadatec.quickvod.util.ConvertUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ClientProtocolProxy {

    private Context mContext;
    private RcClient client = null;

    public ClientProtocolProxy(Context context) {
        this.mContext = context;
        client = RcClient.getInstance();
        // Passes the same header length, length-field size and length-field offset that
        // PacketHeader writes and ResponseContext reads, so all three agree on framing.
        client.setHeader(PacketHeader.HEADLENGTH, PacketHeader.BODYBYTENUM,
                PacketHeader.BODYBYTEPOS);

    }

    public void setListener(Handler handler) {
        // The client's listener is a new MsgHandler built from the caller's Handler and the
        // context kept at construction.
        client.setListener(new MsgHandler(handler, mContext));
    }

    public void applyRcmIp(String smartcardId, String psd, String bussinessIp) {
        ApplyRcmRequest req = new ApplyRcmRequest(
                MessageType.getMessageIdByType(MessageType.APPLAY_RCMGSIP));
        ApplyRcm model = new ApplyRcm();
        model.smartCardId = smartcardId;
        // The password is hashed before sending, unlike obtainGroup and modifyGroup, which pass it
        // as given.
        model.md5Psd = toMd5Psd(psd);
        model.rcmGsIp = bussinessIp;

        client.sendRequest(req.build(model));
    }

    public void startService(byte[] code) {
        StartServiceRequest req = new StartServiceRequest(
                MessageType.getMessageIdByType(MessageType.START_SERVICE));
        StartService model = new StartService();
        model.authorizationCode = code;
        client.sendRequest(req.build(model));
    }

    /**
     * Maps a view id to the operation string sent to the server; several ids share a code, e.g.
     * key_ok and key_play both send "2", key_left and key_backword both send "6".
     */
    public void sendKey(int id) {
        SendKeyRequest req = new SendKeyRequest(MessageType.getMessageIdByType(MessageType.SEND_KEY));
        SendKey model = new SendKey();
        String key = "";
        switch (id) {
            case R.id.btn_mute:
                key = "x";
                break;
            case R.id.key_return:
                key = "1";
                break;
            case R.id.btn_volume_sub:
                key = "-";
                break;
            case R.id.btn_volume_add:
                key = "+";
                break;
            case R.id.key_ok:
                key = "2";
                break;
            case R.id.key_up:
                key = "7";
                break;
            case R.id.key_down:
                key = "9";
                break;
            case R.id.key_left:
                key = "6";
                break;
            case R.id.key_right:
                key = "8";
                break;
            case R.id.key_play:
                key = "2";
                break;
            case R.id.key_backword:
                key = "6";
                break;
            case R.id.key_forward:
                key = "8";
                break;


        }

        // An id with no case keeps the initial key value and is still sent if connected.
        model.operation = key;
        // Unlike applyRcmIp and startService, the key is dropped silently when no connection is
        // up.
        if (client != null && client.isConnected()) {
            client.sendRequest(req.build(model));
        }
    }

    /**
     * Sends smartcard, id and the MD5 hex of the new password, only while connected; otherwise
     * nothing happens.
     */
    public void resetPsd(String smartcard, String id, String psd) {
        ResetPsdRequest req = new ResetPsdRequest(MessageType.getMessageIdByType(MessageType.RESET_PSD));
        ResetPsd model = new ResetPsd();
        model.id = id;
        model.smartCardId = smartcard;
        model.md5Psd = toMd5Psd(psd);

        if (client != null && client.isConnected()) {
            client.sendRequest(req.build(model));
        }
    }

    public void obtainGroup(String smartCardId, String password) {
        ObtainGroupBuilder obtainGroupRequest = new ObtainGroupBuilder(MessageType.getMessageIdByType(MessageType.OBTAINGROUP));
        ObtainGroup obtainGroupModle = new ObtainGroup();
        obtainGroupModle.smartCardId = smartCardId;
        obtainGroupModle.password = password;
        client.sendRequest(obtainGroupRequest.build(obtainGroupModle));
    }

    public void modifyGroup(String smartCardId, String password, int serviceGroup) {
        ModifyGroupBuilder modifyGroupRequest = new ModifyGroupBuilder(MessageType.getMessageIdByType(MessageType.MODIFYGROUP));
        ModifyGroup modifyGroupModle = new ModifyGroup();
        modifyGroupModle.smartCardId = smartCardId;
        modifyGroupModle.password = password;
        modifyGroupModle.serviceGroup = serviceGroup;
        client.sendRequest(modifyGroupRequest.build(modifyGroupModle));
    }

    public void disconnect() {
        // Disconnecting an unconnected client does nothing.
        if (client != null && client.isConnected()) client.disconnet();
    }

    public boolean connectRcServer(String ip, int port) {
        // Short-circuits: an existing connection returns true without reconnecting, so a different
        // ip or port is ignored until disconnect; otherwise the result of connet is returned.
        return client != null && (client.isConnected() || client.connet(ip, port));
    }

    /**
     * MD5 of the string's bytes in the platform default charset, turned by ConvertUtil into a hex
     * string; a null argument throws NullPointerException at getBytes.
     */
    public String toMd5Psd(String str) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            md5.reset();

            md5.update(str.getBytes());

            return ConvertUtil.to32HexString(md5.digest(), "");
        } catch (NoSuchAlgorithmException e) {

            // MD5 is a required algorithm on Java platforms, so this only converts the checked
            // exception into an unchecked one.
            throw new RuntimeException(e);
        }
    }
}
