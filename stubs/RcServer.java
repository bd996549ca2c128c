// Stand-in for the RC/RCM server, which in real life commands set-top boxes and can't be had here.
// It speaks the app's TCP protocol (a 6-byte header: version, 0, type, body length; then the body)
// and answers from the request and the state it keeps: accounts from a data file, the
// authorization codes it issued, and each connection's page/play state.
// Run: java stubs/RcServer.java [port] [accounts file]   (defaults: 9000, stubs/accounts.txt)
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Answers the app's RC protocol on the loopback address only, one daemon thread per connection,
 * from accounts read once from the data file. Password changes (0403) and group changes (0405)
 * stay in memory and are never written back, and issued authorization codes are never removed.
 * Only the six request types in the switch get a reply; any other type is read and dropped
 * silently.
 */
public class RcServer {
	static final int KEY_RETURN = 8, KEY_OK = 13, KEY_LEFT = 37, KEY_RIGHT = 39;

	static class Account {
		String card, md5, identity;
		int frequency, modulation, symbolRate, group;
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final Set<String> codes = new HashSet<>();
	private final SecureRandom random = new SecureRandom();
	private final ServerSocket server;

	public RcServer(int port, Path accountsFile) throws IOException {
		for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.trim().split("\\|");
			Account a = new Account();
			a.card = f[0];
			a.md5 = f[1].matches("[0-9a-fA-F]{32}") ? f[1].toLowerCase() : md5(f[1]);
			a.identity = f[2];
			a.frequency = Integer.parseInt(f[3]);
			a.modulation = Integer.parseInt(f[4]);
			a.symbolRate = Integer.parseInt(f[5]);
			a.group = Integer.parseInt(f[6]);
			accounts.put(a.card, a);
		}
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::acceptLoop, "rc-server");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "rc-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One connection: its page/play state lives here. */
	private void serve(Socket socket) {
		boolean playing = false;
		int scale = 0;
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] header = new byte[6];
				in.readFully(header);
				byte[] body = new byte[((header[4] & 0xff) << 8) | (header[5] & 0xff)];
				in.readFully(body);
				String type = String.format("%02x%02x", header[2], header[3]);
				switch (type) {
				case "0402": {
					Account a = account(body);
					byte[] reply = new byte[23];
					if (a != null) {
						reply[0] = 0x10;
						System.arraycopy(s.getLocalAddress().getAddress(), 0, reply, 1, 4);
						reply[5] = (byte) (getPort() >> 8);
						reply[6] = (byte) getPort();
						byte[] code = new byte[16];
						random.nextBytes(code);
						synchronized (codes) {
							codes.add(hex(code));
						}
						System.arraycopy(code, 0, reply, 7, 16);
					} else {
						reply[0] = 0x15;
					}
					send(out, type, reply);
					break;
				}
				case "0301": {
					boolean issued;
					synchronized (codes) {
						issued = codes.contains(hex(body));
					}
					playing = false;
					send(out, type, issued ? new byte[] { 0x10, 1, 0 } : new byte[] { 48, 0, 0 });
					break;
				}
				case "0306": {
					int key = body[0] & 0xff;
					if (key == KEY_OK) {
						scale = playing ? (scale == 0 ? 1 : 0) : 1;
						playing = true;
					} else if (playing && (key == KEY_RIGHT || key == KEY_LEFT)) {
						scale = key == KEY_RIGHT ? 2 : -2;
					} else if (playing && key == KEY_RETURN) {
						playing = false;
						send(out, "0305", new byte[] { 98, 0, 0 });
						send(out, "0305", new byte[] { 0x10, 1, 0 });
						break;
					} else {
						break;
					}
					send(out, "0305", new byte[] { 0x10, 2, (byte) scale });
					break;
				}
				case "0403": {
					Account a;
					synchronized (accounts) {
						a = accounts.get(card(body));
					}
					String identity = new String(body, 8, 18, StandardCharsets.US_ASCII);
					boolean match = a != null
							&& identity.equals(a.identity.length() == 15 ? "000" + a.identity : a.identity);
					if (match)
						a.md5 = hex(Arrays.copyOfRange(body, 26, 42));
					send(out, type, new byte[] { (byte) (match ? 16 : 21) });
					break;
				}
				case "0404": {
					Account a = account(body);
					byte[] reply = new byte[12];
					reply[0] = (byte) (a != null ? 16 : 21);
					if (a != null) {
						put(reply, 1, 4, a.frequency);
						reply[5] = (byte) a.modulation;
						put(reply, 6, 4, a.symbolRate);
						put(reply, 10, 2, a.group);
					}
					send(out, type, reply);
					break;
				}
				case "0405": {
					Account a = account(body);
					if (a != null)
						a.group = ((body[24] & 0xff) << 8) | (body[25] & 0xff);
					send(out, type, new byte[] { (byte) (a != null ? 16 : 21) });
					break;
				}
				default:
					// heartbeats and other messages get no answer
					break;
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** The account whose card (8 bytes) and password MD5 (16 bytes) open the body, or null. */
	private Account account(byte[] body) {
		synchronized (accounts) {
			Account a = accounts.get(card(body));
			return a != null && a.md5.equals(hex(Arrays.copyOfRange(body, 8, 24))) ? a : null;
		}
	}

	/** Two decimal digits a byte, as the app writes the card. */
	private static String card(byte[] body) {
		return hex(Arrays.copyOfRange(body, 0, 8));
	}

	private static void put(byte[] bs, int pos, int len, int value) {
		for (int i = pos + len - 1; i >= pos; i--, value >>= 8)
			bs[i] = (byte) value;
	}

	private static void send(OutputStream out, String type, byte[] body) throws IOException {
		byte[] packet = new byte[6 + body.length];
		packet[0] = 0x01;
		packet[2] = (byte) Integer.parseInt(type.substring(0, 2), 16);
		packet[3] = (byte) Integer.parseInt(type.substring(2), 16);
		put(packet, 4, 2, body.length);
		System.arraycopy(body, 0, packet, 6, body.length);
		synchronized (out) {
			out.write(packet);
			out.flush();
		}
	}

	private static String hex(byte[] bs) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bs)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		Path file = Paths.get(args.length > 1 ? args[1] : "stubs/accounts.txt");
		RcServer rc = new RcServer(port, file);
		System.out.println("RC server stand-in on 127.0.0.1:" + rc.getPort());
		Thread.currentThread().join();
	}
}
