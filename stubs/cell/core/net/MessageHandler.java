/* Stand-in for the framework's cell.core.net.MessageHandler: the callback interface, written from this project's calls. */
package cell.core.net;

/**
 * Callbacks of NonblockingConnector and NonblockingAcceptor. For one session the order is
 * sessionCreated, sessionOpened, then messageReceived / messageSent, then sessionClosed and
 * sessionDestroyed, each of the last two exactly once.
 */
public interface MessageHandler {

	void sessionCreated(Session session);

	void sessionDestroyed(Session session);

	void sessionOpened(Session session);

	void sessionClosed(Session session);

	void messageReceived(Session session, Message message);

	void messageSent(Session session, Message message);

	/**
	 * @param errorCode see NonblockingConnector.ERROR_CONNECT_FAILED
	 * @param session null when no connection exists, as after a failed connect
	 */
	void errorOccurred(int errorCode, Session session);

}
