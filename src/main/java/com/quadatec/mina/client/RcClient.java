/*
 * Wraps a MINA NIO TCP connector in one lazily created instance that also acts as its own
 * IoHandler, passing session events and received byte arrays on to an OnEventListener. Each write
 * goes through a codec filter, and handler callbacks then run on a cached thread pool. In lock
 * mode, sendRequest allows one outstanding request until a reply, an exception or a disconnect
 * clears the isMsgBack flag. With a send timeout set, every send arms a Timer task that reports a
 * timeout and disconnects unless a reply cancels it first. sessionOpened calls the listener
 * without a null check, so setListener must come before connet.
 */
package com.quadatec.mina.client;

import com.quadatec.mina.protocol.define.PacketHeader;

import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class RcClient extends IoHandlerAdapter {

	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	private static RcClient client;
	private NioSocketConnector connector;
	private IoSession session;

	/**
	 * Written whenever the session has been idle in both directions for the time given to
	 * setHeartBeat.
	 */
	private byte[] heartBeat;

	/**
	 * Held in milliseconds, e.g. setSendTimeout(5) stores 5000.
	 */
	private int sendTimeout;
	private boolean isTimeout = false;
	private final int CONNECT_TIMEOUT = 10 * 1000;
	private boolean isLockMode = false;
	/**
	 * True when no request is awaiting a reply; only sendRequest clears it, and replies,
	 * exceptions and disconnet set it again.
	 */
	private boolean isMsgBack = true;
	private Timer timer;
	/**
	 * At most one timeout task is pending; it is replaced on each send and cancelled on reply,
	 * exception or disconnect.
	 */
	private MyTask timerTask;

	private OnEventListener listener;

	private IoFilter filter;

	private RcClient() {
		connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);

		filter = new ProtocolCodecFilter(new MessageCodecFactory());
		connector.getFilterChain().addLast("codec", filter);
		// Added after the codec, so messageReceived gets decoded messages on pool threads.
		connector.getFilterChain().addLast("threadPool",
				new ExecutorFilter(Executors.newCachedThreadPool()));
		connector.setHandler(this);

		connector.getSessionConfig().setReuseAddress(true);
		connector.getSessionConfig().setTcpNoDelay(true);
		connector.getSessionConfig().setSendBufferSize(1024);
	}

	public static RcClient getInstance() {
		if (client == null)
			client = new RcClient();
		return client;
	}

	// ///////////////////参数设置////////////////////////////////////////////
	public void setListener(OnEventListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置包头属性
	 * 
	 * @param headerLength
	 *            包头长度
	 * @param bodyByteNum
	 *            包体的字节长度
	 * @param bodyBytePos
	 *            包头中表示包体长度的字节位置
	 * */
	public void setHeader(int headerLength, int bodyByteNum, int bodyBytePos) {
		PacketHeader.headerLength = headerLength;
		PacketHeader.bodyByteNum = bodyByteNum;
		PacketHeader.bodyBytePos = bodyBytePos;
	}

	public void setHeartBeat(byte[] request, int delay) {
		heartBeat = request;
		// MINA counts idle time in seconds, so delay 30 fires sessionIdle after 30 s with no reads
		// or writes.
		connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, delay);
	}

	public void setSendTimeout(int timeout) {
		isTimeout = true;
		sendTimeout = timeout * 1000;
		// One Timer is shared by all tasks, so repeated calls only change the timeout.
		if (timer == null)
			timer = new Timer();
	}

	public void setIsMsgLock(boolean isLock) {
		isLockMode = isLock;
	}

	public boolean connet(String ip, int port) {
		boolean connectFlag = true;
		try {
			// A port out of range throws here, and is handled below like a failed connect.
			InetSocketAddress address = new InetSocketAddress(ip, port);
			ConnectFuture future = connector.connect(address);
			// Blocks for up to CONNECT_TIMEOUT (10 s); if the connect failed, getSession throws
			// and the catch below reports it.
			future.awaitUninterruptibly();
			session = future.getSession();
			System.out.println("网络连接成功");
		} catch (Exception e) {
			connectFlag = false;
			// The session-fetch failure gets a generic connect-failed message, and other
			// exceptions reach the listener unchanged.
			if (listener != null)
				if ("Failed to get the session.".equals(e.getMessage()))
					listener.onException(new Throwable("网络连接失败"));
				else
					listener.onException(e);
			System.out.println("网络连接失败" + e);
		}

		return connectFlag;
	}

	public synchronized void disconnet() {
		if (session != null) {
			// The session is cleared, so later sendRequest calls return false until the next
			// connect. A pending send timer is cancelled and the lock released, so neither outlives
			// this session.
			session.close(true);
			session = null;
			if (timerTask != null)
				timerTask.cancel();
			timerTask = null;
			isMsgBack = true;
		}
	}

	public boolean isConnected() {
		return session != null && session.isConnected();
	}

	public synchronized boolean sendRequest(byte[] request) {
		boolean isSendSuccess = false;
		if (session != null) {
			// In lock mode only one request may be outstanding until a reply arrives
			if (isLockMode)
				if (isMsgBack)
					isMsgBack = false;
				else
					return isMsgBack;
			// Each send cancels the earlier task, so only the latest request is timed.
			if (isTimeout) {
				if (timerTask != null)
					timerTask.cancel();
				timerTask = new MyTask();
				timer.schedule(timerTask, sendTimeout);
			}
			session.write(request);
			// The write is asynchronous, so true means queued, not delivered.
			isSendSuccess = true;
		}
		return isSendSuccess;
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		listener.sessionOpened();
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		listener.sessionClosed();
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		// Uses the field rather than the parameter, so after disconnet no heartbeat is sent.
		if (null != this.session) {
			this.session.write(heartBeat);
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		// Guarded like sendRequest so the lock and timer reset cannot interleave with a send, and
		// the listener is called outside the lock.
		synchronized (this) {
			isMsgBack = true;
			if (timerTask != null)
				timerTask.cancel();
			timerTask = null;
		}
		// Relies on the codec decoding each message to byte[].
		listener.onReceived((byte[]) message);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		synchronized (this) {
			isMsgBack = true;
			if (timerTask != null)
				timerTask.cancel();
			timerTask = null;
		}
		// A cause with a null message, or no listener, only resets the lock and timer; otherwise
		// the session is closed and three known socket errors become friendlier messages.
		if (cause.getMessage() != null && listener != null) {
			disconnet();
			if (cause.getMessage().equals("Connection timed out"))
				listener.onException(new Throwable("网络连接超时，请稍后再试！"));
			else if (cause.getMessage().equals("Connection refused"))
				listener.onException(new Throwable("连接服务器失败，连接被拒绝"));
			else if (cause.getMessage().equals("Connection reset by peer"))
				listener.onException(new Throwable("连接服务器失败，连接被重置"));
			else
				listener.onException(cause);
		}
	}

	/**
	 * Runs on the Timer thread; its disconnet also releases the lock, so the next send is
	 * accepted.
	 */
	class MyTask extends TimerTask {

		@Override
		public void run() {
			listener.onException(new Throwable("发送消息超时，请稍后再试！"));
			disconnet();
		}
	}
}
