/*
 * Four void callbacks: one per decoded packet, one per failure, and one each for the session
 * opening and closing.
 */
package com.quadatec.mina.client;

/**
 * Receives RcClient's network events: whole packets, failures and the session's life.
 */
public interface OnEventListener {
	void onReceived(byte[] bs);

	void onException(Throwable e);

	void sessionOpened();

	void sessionClosed();
}
