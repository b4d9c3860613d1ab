/* Stand-in for the framework's cell.core.net.Session: one TCP connection, written from this project's calls. */
package cell.core.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One TCP connection. Every message on the wire is a frame: a 4-byte big-endian payload length
 * followed by the payload bytes.
 */
public class Session {

	private static final AtomicLong NEXT_ID = new AtomicLong(1L);

	private final long id;

	private final Socket socket;

	private final DataInputStream input;

	private final DataOutputStream output;

	private final AtomicBoolean closed;

	Session(Socket socket) throws IOException {
		this.id = NEXT_ID.getAndIncrement();
		this.socket = socket;
		this.input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		this.output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		this.closed = new AtomicBoolean(false);
	}

	public long getId() {
		return this.id;
	}

	public boolean isClosed() {
		return this.closed.get();
	}

	/**
	 * Writes one frame; a null payload is sent as an empty one. Safe to call from several threads.
	 */
	void writeFrame(byte[] payload) throws IOException {
		if (this.closed.get()) {
			throw new IOException("Session " + this.id + " is closed");
		}
		byte[] data = (null == payload) ? new byte[0] : payload;
		synchronized (this.output) {
			this.output.writeInt(data.length);
			this.output.write(data);
			this.output.flush();
		}
	}

	/**
	 * Reads one frame. Returns null when the peer closed the connection between frames.
	 */
	byte[] readFrame() throws IOException {
		int length;
		try {
			length = this.input.readInt();
		} catch (EOFException e) {
			return null;
		}
		byte[] data = new byte[length];
		this.input.readFully(data);
		return data;
	}

	/**
	 * Hands each frame to the handler as a message until the peer closes the connection.
	 */
	void readMessages(MessageHandler handler) throws IOException {
		byte[] payload;
		while (null != (payload = this.readFrame())) {
			try {
				handler.messageReceived(this, new Message(payload));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes the socket. Returns true only for the call that actually closed it.
	 */
	boolean close() {
		if (!this.closed.compareAndSet(false, true)) {
			return false;
		}
		try {
			this.socket.close();
		} catch (IOException e) {
			// Nothing
		}
		return true;
	}

}
