/*
 * Exercises the singleton RcClient over loopback. Each test opens a listening socket and sets a
 * 6-byte header with a 2-byte body length at offset 4. The listener records packets and error
 * messages in one queue, and the test talks raw bytes through the accepted socket. Name order runs
 * heartbeat, lock, framing, then send timeout, and the @After method disconnects and closes the
 * listening socket.
 */
package com.quadatec.mina.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The RC client library on its own (outside Robolectric, so its process-wide settings stay here),
 * against a plain socket peer. A send timeout, once set, stays: the lock test without one runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RcClientTest {
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
	private ServerSocket peer;
	private final RcClient client = RcClient.getInstance();

	private Socket connect() throws Exception {
		// Port 0 picks a free port. The socket is made once per test, since JUnit builds a new
		// instance for each, and reused when a test connects again.
		if (peer == null)
			peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		client.setHeader(6, 2, 4);
		client.setListener(new OnEventListener() {
			public void onReceived(byte[] bs) { events.add(bs); }
			public void onException(Throwable e) { events.add(e.getMessage()); }
			public void sessionOpened() { }
			public void sessionClosed() { }
		});
		assertTrue(client.connet("127.0.0.1", peer.getLocalPort()));
		return peer.accept();
	}

	@After
	public void close() throws Exception {
		client.disconnet();
		if (peer != null)
			peer.close();
	}

	private static byte[] read(InputStream in, int n) throws Exception {
		byte[] bs = new byte[n];
		// read may return fewer bytes than asked, so it loops until n have arrived.
		for (int off = 0; off < n;)
			off += in.read(bs, off, n - off);
		return bs;
	}

	@Test
	public void packetsAreFramedByTheHeaderLength() throws Exception {
		Socket s = connect();
		OutputStream out = s.getOutputStream();
		byte[] a = { 1, 0, 3, 5, 0, 3, 16, 2, 1 };
		// The first 4 bytes arrive alone, short of the 6-byte header, so the decoder must wait.
		// The next write completes that packet and adds a 9-byte packet and a 7-byte one.
		out.write(a, 0, 4);
		out.flush();
		Thread.sleep(200);
		out.write(a, 4, 5);
		out.write(new byte[] { 1, 0, 3, 5, 0, 3, 98, 0, 0, 1, 0, 4, 5, 0, 1, 16 });
		out.flush();
		// the pool threads hand on the packets of one read in any order
		Set<String> packets = new HashSet<>();
		for (int i = 0; i < 3; i++)
			packets.add(Arrays.toString((byte[]) events.poll(5, TimeUnit.SECONDS)));
		assertEquals(new HashSet<>(Arrays.asList(Arrays.toString(a), "[1, 0, 3, 5, 0, 3, 98, 0, 0]",
				"[1, 0, 4, 5, 0, 1, 16]")), packets);
	}

	@Test
	public void heartbeatIsWrittenWhenIdle() throws Exception {
		// Set before connecting, so the new session writes these 6 bytes on its own while the peer
		// stays silent.
		client.setHeartBeat(new byte[] { 1, 0, 0x03, 0x04, 0, 0 }, 1);
		Socket s = connect();
		s.setSoTimeout(5000);
		assertArrayEquals(new byte[] { 1, 0, 0x03, 0x04, 0, 0 }, read(s.getInputStream(), 6));
	}

	private void reply(Socket s) throws Exception {
		s.getOutputStream().write(new byte[] { 1, 0, 4, 5, 0, 1, 16 });
		// Waiting for the packet makes sure the client has handled the reply before the next send.
		assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof byte[]);
	}

	@Test
	public void lockModeWaitsForTheReplyOrTimesOut() throws Exception {
		client.setIsMsgLock(true);
		try {
			Socket s = connect();
			byte[] request = { 1, 0, 4, 4, 0, 0 };
			assertTrue(client.sendRequest(request));
			assertFalse("a second request before the reply is refused", client.sendRequest(request));
			assertArrayEquals(request, read(s.getInputStream(), 6));
			reply(s);
			assertTrue("the reply released the lock, with no send timeout set", client.sendRequest(request));
			reply(s);
			client.setSendTimeout(1);
			assertTrue("the reply released the lock", client.sendRequest(request));
			// Nothing answers this send, so the timeout comes through onException, whose message
			// the listener queues.
			assertEquals("发送消息超时，请稍后再试！", events.poll(5, TimeUnit.SECONDS));
			// Gives the client up to 1 s, 50 checks 20 ms apart, to drop the session.
			for (int i = 0; i < 50 && client.isConnected(); i++)
				Thread.sleep(20);
			assertFalse("the session was dropped", client.isConnected());
			connect();
			assertTrue("the lock is free after the timeout", client.sendRequest(request));
		} finally {
			// Lock mode belongs to the singleton, so it is switched off even when an assert fails.
			client.setIsMsgLock(false);
		}
	}

	@Test
	public void sendTimeoutIsCancelledByTheReplyAndByADisconnect() throws Exception {
		client.setSendTimeout(1);
		Socket s = connect();
		byte[] request = { 1, 0, 4, 4, 0, 0 };
		assertTrue(client.sendRequest(request));
		reply(s);
		assertTrue(client.sendRequest(request));
		client.disconnet();
		connect();
		// 1.5 s with no event shows that neither the answered send nor the one cut off by
		// disconnet fires its timeout later.
		assertNull("no timeout is reported", events.poll(1500, TimeUnit.MILLISECONDS));
		assertTrue("the new session stays", client.isConnected());
	}
}
