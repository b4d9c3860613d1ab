/* Stand-in for the framework's cell.core.net.Message: a small payload holder, written from this project's calls. */
package cell.core.net;

/**
 * One framed message. The context is never sent; it stays with the local object, so the handler
 * sees it again in messageSent.
 */
public class Message {

	private byte[] payload;

	private Object context;

	public Message(byte[] payload) {
		this.payload = payload;
	}

	public byte[] getPayload() {
		return this.payload;
	}

	public void setContext(Object context) {
		this.context = context;
	}

	public Object getContext() {
		return this.context;
	}

}
