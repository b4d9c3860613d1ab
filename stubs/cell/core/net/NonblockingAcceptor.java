/* Stand-in for the framework's cell.core.net.NonblockingAcceptor: a small working TCP server, written from this project's calls. */
package cell.core.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TCP server with the same framing as NonblockingConnector: a 4-byte big-endian length followed
 * by the payload. One thread accepts; each accepted client gets a reader thread that calls
 * messageReceived per frame. write sends on the calling thread.
 */
public class NonblockingAcceptor {

	private MessageHandler handler;

	private ServerSocket server;

	private Thread acceptor;

	private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

	public NonblockingAcceptor() {
	}

	public void setHandler(MessageHandler handler) {
		this.handler = handler;
	}

	/**
	 * Binds and starts accepting on its own thread. Returns false if it cannot bind or is already
	 * bound.
	 */
	public synchronized boolean bind(InetSocketAddress address) {
		if (null != this.server) {
			return false;
		}

		ServerSocket socket = null;
		try {
			socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(address);
		} catch (IOException | IllegalArgumentException e) {
			if (null != socket) {
				try {
					socket.close();
				} catch (IOException ce) {
					// Nothing
				}
			}
			return false;
		}

		final ServerSocket bound = socket;
		this.server = bound;
		this.acceptor = new Thread(() -> acceptLoop(bound), "NonblockingAcceptor-" + bound.getLocalPort());
		this.acceptor.setDaemon(true);
		this.acceptor.start();
		return true;
	}

	/**
	 * Closes the server socket and every session; sessionClosed and sessionDestroyed for them are
	 * called on the calling thread.
	 */
	public void unbind() {
		ServerSocket socket;
		Thread thread;
		synchronized (this) {
			socket = this.server;
			thread = this.acceptor;
			this.server = null;
			this.acceptor = null;
		}
		if (null == socket) {
			return;
		}

		try {
			socket.close();
		} catch (IOException e) {
			// Nothing
		}

		for (Session session : new ArrayList<Session>(this.sessions)) {
			this.close(session);
		}

		if (thread != Thread.currentThread()) {
			try {
				thread.join(3000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Frames and sends the message to the session, then calls messageSent with the same object. A
	 * failed write closes the session and throws.
	 */
	public void write(Session session, Message message) throws IOException {
		if (null == session || session.isClosed()) {
			throw new IOException("Session is closed");
		}
		try {
			session.writeFrame(message.getPayload());
		} catch (IOException e) {
			this.close(session);
			throw e;
		}
		this.handler.messageSent(session, message);
	}

	private void acceptLoop(ServerSocket socket) {
		while (true) {
			Socket client;
			try {
				client = socket.accept();
			} catch (IOException e) {
				// Closed by unbind
				return;
			}

			Session session;
			try {
				client.setTcpNoDelay(true);
				session = new Session(client);
			} catch (IOException e) {
				try {
					client.close();
				} catch (IOException ce) {
					// Nothing
				}
				continue;
			}

			this.handler.sessionCreated(session);
			this.handler.sessionOpened(session);

			this.sessions.add(session);
			// Closed during the callbacks, e.g. by a failed write.
			if (session.isClosed()) {
				this.sessions.remove(session);
				continue;
			}
			// An unbind that ran meanwhile did not see this session.
			if (socket.isClosed()) {
				this.close(session);
				return;
			}

			Thread reader = new Thread(() -> readLoop(session), "NonblockingAcceptor-session-" + session.getId());
			reader.setDaemon(true);
			reader.start();
		}
	}

	private void readLoop(Session session) {
		try {
			session.readMessages(this.handler);
		} catch (IOException e) {
			// Client gone or session closed
		} finally {
			this.close(session);
		}
	}

	private void close(Session session) {
		if (!session.close()) {
			return;
		}

		this.sessions.remove(session);
		try {
			this.handler.sessionClosed(session);
		} finally {
			this.handler.sessionDestroyed(session);
		}
	}

}
