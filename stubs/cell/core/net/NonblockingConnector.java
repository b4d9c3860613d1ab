/* Stand-in for the framework's cell.core.net.NonblockingConnector: a small working TCP replacement, written from this project's calls. */
package cell.core.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * TCP client for one connection at a time, using blocking sockets despite the name. connect
 * blocks until connected or failed (at most the connect timeout). Each connection then has a
 * reader thread, which calls messageReceived, and a writer thread, which sends the queued
 * messages in order and calls messageSent with the same Message object. Frames are a 4-byte
 * big-endian length followed by the payload.
 */
public class NonblockingConnector {

	/** Passed to errorOccurred, with a null session, when connect fails. */
	public static final int ERROR_CONNECT_FAILED = 1;

	/** Put on a writer queue to stop that writer. */
	private static final Message STOP = new Message(new byte[0]);

	private MessageHandler handler;

	private long connectTimeout = 10000L;

	private final Object connectLock = new Object();

	/** The current connection; null when not connected. */
	private final AtomicReference<Link> link = new AtomicReference<Link>();

	public NonblockingConnector() {
	}

	public void setHandler(MessageHandler handler) {
		this.handler = handler;
	}

	/**
	 * @param timeout milliseconds; 0 waits without limit
	 */
	public void setConnectTimeout(long timeout) {
		this.connectTimeout = timeout;
	}

	/**
	 * Connects and returns true once connected, after sessionCreated and sessionOpened. If already
	 * connected it does nothing and returns true. On failure it calls errorOccurred with
	 * ERROR_CONNECT_FAILED and a null session, and returns false.
	 */
	public boolean connect(InetSocketAddress address) {
		synchronized (this.connectLock) {
			if (null != this.link.get()) {
				return true;
			}

			Socket socket = new Socket();
			Session session = null;
			try {
				int timeout = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, this.connectTimeout));
				socket.connect(address, timeout);
				socket.setTcpNoDelay(true);
				session = new Session(socket);
			} catch (IOException | IllegalArgumentException e) {
				try {
					socket.close();
				} catch (IOException ce) {
					// Nothing
				}
				this.handler.errorOccurred(ERROR_CONNECT_FAILED, null);
				return false;
			}

			Link current = new Link(session);
			this.link.set(current);

			this.handler.sessionCreated(session);
			this.handler.sessionOpened(session);

			current.reader.start();
			current.writer.start();
			return true;
		}
	}

	public boolean isConnected() {
		Link current = this.link.get();
		return null != current && !current.session.isClosed();
	}

	/**
	 * Number of messages passed to write and not yet written to the socket.
	 */
	public int backlogLength() {
		Link current = this.link.get();
		return (null == current) ? 0 : current.backlog.get();
	}

	/**
	 * Closes the connection at once; messages not yet written are dropped. sessionClosed and
	 * sessionDestroyed are called on the calling thread.
	 */
	public void disconnect() {
		Link current = this.link.get();
		if (null != current) {
			this.close(current);
		}
	}

	/**
	 * Queues the message for the writer thread and returns. Throws if not connected.
	 */
	public void write(Message message) throws IOException {
		Link current = this.link.get();
		if (null == current || current.session.isClosed()) {
			throw new IOException("Not connected");
		}
		current.backlog.incrementAndGet();
		current.queue.offer(message);
	}

	private void close(Link current) {
		if (!current.session.close()) {
			return;
		}

		this.link.compareAndSet(current, null);
		current.queue.clear();
		current.backlog.set(0);
		current.queue.offer(STOP);

		try {
			this.handler.sessionClosed(current.session);
		} finally {
			this.handler.sessionDestroyed(current.session);
		}
	}

	private void readLoop(Link current) {
		try {
			current.session.readMessages(this.handler);
		} catch (IOException e) {
			// Connection lost or closed
		} finally {
			this.close(current);
		}
	}

	private void writeLoop(Link current) {
		while (true) {
			Message message;
			try {
				message = current.queue.take();
			} catch (InterruptedException e) {
				return;
			}
			if (STOP == message) {
				return;
			}

			try {
				current.session.writeFrame(message.getPayload());
			} catch (IOException e) {
				this.close(current);
				return;
			}
			current.backlog.decrementAndGet();

			try {
				this.handler.messageSent(current.session, message);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One connection with its queue and threads.
	 */
	private class Link {

		private final Session session;

		private final LinkedBlockingQueue<Message> queue;

		private final AtomicInteger backlog;

		private final Thread reader;

		private final Thread writer;

		private Link(Session session) {
			this.session = session;
			this.queue = new LinkedBlockingQueue<Message>();
			this.backlog = new AtomicInteger(0);
			this.reader = new Thread(() -> readLoop(this), "NonblockingConnector-reader-" + session.getId());
			this.reader.setDaemon(true);
			this.writer = new Thread(() -> writeLoop(this), "NonblockingConnector-writer-" + session.getId());
			this.writer.setDaemon(true);
		}

	}

}
