/*
 * Checks the byte layout of built requests and parsed replies without Android. Every packet shown
 * starts with a six-byte header: 0x01, 0x00, the two message-id bytes, 0x00 and the body length,
 * followed by the body. ApplyRcmRequest and SendKeyRequest turn models into packets,
 * ResponseContext picks the reply class from the header's message id, and CheckCetiType validates
 * identity numbers.
 */
package com.quadatec.quickvod.mina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadatec.quickvod.mina.protocol.define.MessageType;
import com.quadatec.quickvod.mina.protocol.define.ResponseContext;
import com.quadatec.quickvod.mina.protocol.impl.request.ApplyRcm;
import com.quadatec.quickvod.mina.protocol.impl.request.ApplyRcmRequest;
import com.quadatec.quickvod.mina.protocol.impl.request.SendKey;
import com.quadatec.quickvod.mina.protocol.impl.request.SendKeyRequest;
import com.quadatec.quickvod.mina.protocol.impl.response.ObtainGroup;
import com.quadatec.quickvod.mina.protocol.impl.response.StartService;
import com.quadatec.quickvod.util.CheckCetiType;
import com.quadatec.quickvod.util.MD5;

import org.junit.Test;

public class ProtocolTest {

	/**
	 * Lets tests write bytes as ints; values above 127 wrap to negative bytes, so 0xe1 or 192
	 * compare equal to what the builders emit.
	 */
	private static byte[] bytes(int... values) {
		byte[] bs = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bs[i] = (byte) values[i];
		return bs;
	}

	@Test
	public void applyRcmRequestIsHeaderCardMd5TypesAndAddress() {
		ApplyRcm model = new ApplyRcm();
		model.smartCardId = "8001002003004005";
		model.md5Psd = MD5.convert("123456");
		model.rcmGsIp = "192.168.1.20";
		// Body length 30 = 8 card bytes + 16 bytes of md5Psd + 2 bytes + 4 address octets; the 16
		// card digits are packed two per byte, so 8001002003004005 becomes 0x80, 0x01, 0x00, 0x20,
		// 0x03, 0x00, 0x40, 0x05.
		byte[] packet = new ApplyRcmRequest(MessageType.getMessageIdByType(MessageType.APPLAY_RCMGSIP)).build(model);
		assertArrayEquals(bytes(0x01, 0x00, 0x04, 0x02, 0x00, 30,
				0x80, 0x01, 0x00, 0x20, 0x03, 0x00, 0x40, 0x05,
				0xe1, 0x0a, 0xdc, 0x39, 0x49, 0xba, 0x59, 0xab, 0xbe, 0x56, 0xe0, 0x57, 0xf2, 0x0f, 0x88, 0x3e,
				2, 4, 192, 168, 1, 20), packet);

		// a host name is no IPv4 address: the address is left out
		model.rcmGsIp = "rc.example";
		// The string "0402" is passed directly as the message id.
		byte[] noAddress = new ApplyRcmRequest("0402").build(model);
		// Only the four address octets are dropped: 26 = 30 - 4, and the packet is the 6 header
		// bytes plus that body.
		assertEquals(26, noAddress[5]);
		assertEquals(6 + 26, noAddress.length);
	}

	@Test
	public void muteAndVolumeKeysHaveTheirCodes() {
		// Each key is a two-byte body under message id 0306: its code byte followed by 1.
		SendKeyRequest request = new SendKeyRequest("0306");
		String[] keys = { "x", "-", "+", "1" };
		int[] codes = { 173, 174, 175, 8 };
		for (int i = 0; i < keys.length; i++) {
			SendKey key = new SendKey();
			key.operation = keys[i];
			assertArrayEquals(bytes(0x01, 0, 0x03, 0x06, 0, 2, codes[i], 1), request.build(key));
		}
	}

	@Test
	public void repliesAreParsedByTheirHeaderType() {
		// Id 0305 gives a StartService whose body is operation code, state and scale; the scale is
		// read as a signed byte, so -2 stays -2.
		StartService page = (StartService) new ResponseContext(bytes(1, 0, 0x03, 0x05, 0, 3, 0x10, 2, -2)).getResult();
		assertEquals(0x10, page.operationCode);
		assertEquals(2, page.state);
		assertEquals(-2, page.scale);

		// Id 0402 gives the response ApplyRcm: body 23 = 1 operation code + 4 address octets + 2
		// port bytes + 16 authorization bytes; the port 0x23, 0x28 read high byte first is 35 ×
		// 256 + 40 = 9000.
		com.quadatec.quickvod.mina.protocol.impl.response.ApplyRcm rcm =
				(com.quadatec.quickvod.mina.protocol.impl.response.ApplyRcm) new ResponseContext(bytes(1, 0, 4, 2, 0, 23,
						0x10, 10, 0, 0, 254, 0x23, 0x28, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16)).getResult();
		assertEquals(0x10, rcm.operationCode);
		assertEquals("10.0.0.254", rcm.rcmIP);
		assertEquals(9000, rcm.rcmPort);
		assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16), rcm.authorizationCode);

		// Id 0404 gives ObtainGroup: operation code 16, frequency 0x00073d78 = 474488 in 4 bytes,
		// modulation 3 in 1, symbol rate 0x1adb = 6875 in 4 and group 12 in 2, which makes the 12
		// body bytes.
		ObtainGroup group = (ObtainGroup) new ResponseContext(bytes(1, 0, 4, 4, 0, 12,
				16, 0, 0x07, 0x3d, 0x78, 3, 0, 0, 0x1a, 0xdb, 0, 12)).getResult();
		assertEquals(474488, group.frequence);
		assertEquals(3, group.modulation);
		assertEquals(6875, group.symbolrate);
		assertEquals(12, group.serviceGroup);

		// Ids 0403 and 0405 carry a one-byte body holding just the operation code.
		assertEquals(21, new ResponseContext(bytes(1, 0, 4, 3, 0, 1, 21)).getResult().operationCode);
		assertEquals(16, new ResponseContext(bytes(1, 0, 4, 5, 0, 1, 16)).getResult().operationCode);
	}

	@Test
	public void identityNumbers() {
		// 18-character numbers pass with a correct check character, which may be X, and the
		// 15-character form is accepted too.
		assertTrue(CheckCetiType.isIdCard("110101199003070011"));
		assertTrue(CheckCetiType.isIdCard("11010119900307002X"));
		assertTrue(CheckCetiType.isIdCard("110101900307001"));
		assertFalse(CheckCetiType.isIdCard("110101199003070012")); // wrong check character
		// 17 characters, or a letter other than X in the last place, are refused.
		assertFalse(CheckCetiType.isIdCard("11010119900307001"));
		assertFalse(CheckCetiType.isIdCard("11010119900307001A"));
	}
}
