/*
 * Serializes a request-package ApplyRcm into a request body by appending five fields in a fixed
 * order: card id, MD5 password, terminal type, device type and gateway IP.
 */
package com.quadatec.quickvod.mina.protocol.impl.request;

import com.quadatec.quickvod.mina.protocol.define.Request;
import com.quadatec.quickvod.util.ArraysUtil;
import com.quadatec.quickvod.util.GFString;

/**
 * 申请对应的RCM请求
 */
public class ApplyRcmRequest extends Request {

	public ApplyRcmRequest(String msgType) {
		super(msgType);
	}

	@Override
	public byte[] getBodyBytes(Object request) {
		// cardid
		// md5
		// terminalType:1
		// deviceType:1
		// rcmGsIp:4
		byte[] rtn = new byte[] {};
		ApplyRcm applyRcm = (ApplyRcm) request;
		String cardId = applyRcm.smartCardId;
		String password = applyRcm.md5Psd;
		// The gateway IP text is converted first, and its bytes go last, after the two single-byte
		// fields.
		byte[] bcd = GFString.textToNumericFormatV4(applyRcm.rcmGsIp);

		rtn = ArraysUtil.concat(rtn, ArraysUtil.intstring2bytes(cardId));
		rtn = ArraysUtil.concat(rtn, ArraysUtil.hexstring2bytes(password));
		// The byte cast keeps only the low 8 bits: terminalType (2) fits as is, and a deviceType
		// above 255 would wrap.
		rtn = ArraysUtil.concat(rtn, (byte) applyRcm.terminalType);
		rtn = ArraysUtil.concat(rtn, (byte) applyRcm.deviceType);
		rtn = ArraysUtil.concat(rtn, bcd);
		return rtn;
	}

}
