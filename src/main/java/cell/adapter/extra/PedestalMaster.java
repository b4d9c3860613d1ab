/*
 * Bridges TCP clients to UDP slaves. messageReceived unpacks each client message, keeps KV, GET,
 * GTS and DEL genes that carry a Key, and picks a slave from the key's hash and the configured
 * ranges. It then records the request's SN against the client session and time, and queues the
 * gene. Answers named KV or GTS return through onReceive and are written to the recorded session,
 * while a DEL is answered from onSend once sent. Pending requests are dropped after 60 s or when
 * their session is destroyed. An optional timer asks every slave for performance and posts each
 * reply as JSON over HTTP.
 */
package cell.adapter.extra;

import cell.adapter.NucleusAdapter;
import cell.adapter.extra.protocol.PerformanceProtocol;
import cell.adapter.gene.Gene;
import cell.core.net.Endpoint;
import cell.core.net.Message;
import cell.core.net.MessageHandler;
import cell.core.net.NonblockingAcceptor;
import cell.core.net.Session;
import cell.util.CachedQueueExecutor;
import cell.util.Utils;
import cell.util.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * PedestalMaster（基石主）<br>
 * Accepts PedestalConnector clients over TCP and sends each request to the slave whose index
 * range holds the key, then relays the slave's answer to the client that asked.
 */
public class PedestalMaster extends NucleusAdapter implements MessageHandler {

	/**
	 * A request still waiting for its answer after this many milliseconds is forgotten.
	 */
	private static final long REQUEST_EXPIRY = 60000;

	// 客户端接入地址
	private Endpoint pedestalHost;
	private NonblockingAcceptor acceptor;

	// 从节点及其索引范围
	private ArrayList<Endpoint> slaves;
	/**
	 * Parallel to slaves: entry i is the inclusive beginning and ending of slave i. maxEnding is
	 * the largest ending and sets the modulus in findSlave.
	 */
	private ArrayList<int[]> slaveRanges;
	private long maxEnding = 0;

	// 等待应答的请求：SN -> 客户端会话
	private ConcurrentHashMap<String, Session> requestSessions;
	/**
	 * Keyed by the SN header; an answer, a sent DEL or expiry removes the entry from both maps.
	 */
	private ConcurrentHashMap<String, Long> requestTimes;

	// 性能报告
	private String reportURL;
	private long reportPeriod;
	private Timer reportTimer;

	private ExecutorService executor;

	public PedestalMaster(String name, String host, int port) {
		// A random tag per instance, so peers see a restarted master as a new source.
		super(name, UUID.randomUUID().toString(), host, port);

		this.slaves = new ArrayList<Endpoint>();
		this.slaveRanges = new ArrayList<int[]>();
		this.requestSessions = new ConcurrentHashMap<String, Session>();
		this.requestTimes = new ConcurrentHashMap<String, Long>();
	}

	/**
	 * 设置接受 PedestalConnector 连接的地址
	 */
	public void setPedestalHost(String host, int port) {
		this.pedestalHost = new Endpoint(host, port);
	}

	/**
	 * 添加从节点及其索引范围
	 */
	public void addSlave(Endpoint endpoint, int beginning, int ending) {
		this.slaves.add(endpoint);
		this.slaveRanges.add(new int[]{beginning, ending});
		this.maxEnding = Math.max(this.maxEnding, ending);
		// The slave is also listed as an endpoint, so it receives heartbeats and its liveness is
		// tracked.
		this.addEndpoint(endpoint);
	}

	/**
	 * 设置性能报告地址
	 * @param period 报告周期，单位：秒
	 */
	public void setReportURL(String url, long period) {
		this.reportURL = url;
		this.reportPeriod = period;
	}

	@Override
	public boolean setup() {
		// The UDP side comes up first, and setPedestalHost must have been called. If the TCP bind
		// fails, the UDP side is torn down again and setup returns false.
		if (!super.setup()) {
			return false;
		}

		this.acceptor = new NonblockingAcceptor();
		this.acceptor.setHandler(this);
		if (!this.acceptor.bind(new InetSocketAddress(this.pedestalHost.getHost(), this.pedestalHost.getPort()))) {
			Logger.e(this.getClass(), "Can NOT bind pedestal host " + this.pedestalHost.toString());
			super.teardown();
			return false;
		}

		if (null != this.reportURL) {
			this.reportTimer = new Timer();
			// The period is in seconds; the first performance request goes out one period after
			// setup.
			this.reportTimer.schedule(new ReportTask(), this.reportPeriod * 1000L, this.reportPeriod * 1000L);
		}

		return true;
	}

	@Override
	public void teardown() {
		// The report timer and acceptor stop before the UDP side. acceptor becomes null, which
		// onSend checks before answering a DEL.
		if (null != this.reportTimer) {
			this.reportTimer.cancel();
			this.reportTimer = null;
		}

		if (null != this.acceptor) {
			this.acceptor.unbind();
			this.acceptor = null;
		}

		super.teardown();
	}

	/**
	 * Finds the slave whose range holds the key's index.
	 */
	private Endpoint findSlave(String key) {
		if (this.maxEnding <= 0) {
			return null;
		}

		// Example: with maxEnding 100, an unsigned hash of 250 gives 250 % 100 + 1 = 51, so with
		// ranges 1–50 and 51–100 the second slave is chosen. The mask keeps a non-negative 32-bit
		// value, so the index lies in 1..maxEnding. The first range holding it wins, and an index
		// in no range gives null.
		long index = (Utils.hashString(key) & 0xFFFFFFFFL) % this.maxEnding + 1;
		for (int i = 0; i < this.slaves.size(); ++i) {
			int[] range = this.slaveRanges.get(i);
			if (index >= range[0] && index <= range[1]) {
				return this.slaves.get(i);
			}
		}
		return null;
	}

	private void respond(Session session, Gene gene) {
		try {
			// The answer gene is packed and written as one TCP message; a write error is only
			// logged.
			this.acceptor.write(session, new Message(Gene.pack(gene)));
		} catch (IOException e) {
			Logger.w(this.getClass(), "Respond '" + gene.getName() + "' failed: " + e.getMessage());
		}
	}

	@Override
	protected void onStart() {
		// super.setup calls this before binding the socket, and teardown shuts the executor down
		// through onStop.
		this.executor = CachedQueueExecutor.newCachedQueueThreadPool(4);
	}

	@Override
	protected void onReady() {
	}

	@Override
	protected void onStop() {
		this.executor.shutdown();
	}

	@Override
	protected void onSend(Endpoint endpoint, Gene gene) {
		// The slave answers no DEL, so the master answers it once the request is sent on
		if (gene.getName().equals("DEL")) {
			String sn = gene.getHeader("SN");
			this.requestTimes.remove(sn);
			Session session = this.requestSessions.remove(sn);
			if (null != session && null != this.acceptor) {
				this.respond(session, gene);
			}
		}
	}

	@Override
	protected void onReceive(Endpoint endpoint, Gene gene) {
		String name = gene.getName();

		// The SN header ties an answer to its client. An answer whose request expired, or whose
		// session was destroyed, finds no session and is dropped.
		if (name.equals("KV") || name.equals("GTS")) {
			String sn = gene.getHeader("SN");
			this.requestTimes.remove(sn);
			Session session = this.requestSessions.remove(sn);
			if (null != session) {
				this.respond(session, gene);
			}
		}
		else if (name.equals("PERF")) {
			final PerformanceProtocol protocol = PerformanceProtocol.parse(gene);
			if (null != this.reportURL && null != protocol.getPerformance()) {
				// The HTTP post runs on the executor, keeping it off the thread that delivers
				// genes.
				this.executor.execute(new Runnable() {
					@Override
					public void run() {
						report(protocol.getPerformance().toString());
					}
				});
			}
		}
	}

	@Override
	protected void onTick(NucleusAdapter adapter) {
		// Runs on each one-second tick. For example, a request sent at 0 and still unanswered at a
		// tick past 60 000 ms is forgotten, so a later answer is dropped.
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<String, Long>> iter = this.requestTimes.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Long> e = iter.next();
			if (now - e.getValue() > REQUEST_EXPIRY) {
				iter.remove();
				this.requestSessions.remove(e.getKey());
			}
		}
	}

	@Override
	protected void onTransportFailure(Endpoint endpoint, Gene gene) {
		Logger.w(this.getClass(), "Transport '" + gene.getName() + "' to " + endpoint.toString() + " failed");
	}

	/**
	 * Sends one slave's performance to the report URL.
	 */
	private void report(String json) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(this.reportURL).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(json.getBytes(StandardCharsets.UTF_8));
			os.close();

			// Reading the response code completes the exchange; only the code is logged, and an
			// I/O error is logged without a retry.
			int code = conn.getResponseCode();
			Logger.d(this.getClass(), "Report to " + this.reportURL + " : " + code);
		} catch (IOException e) {
			Logger.w(this.getClass(), "Report to " + this.reportURL + " failed: " + e.getMessage());
		} finally {
			if (null != conn) {
				conn.disconnect();
			}
		}
	}

	@Override
	public void sessionCreated(Session session) {
		// Nothing
	}

	@Override
	public void sessionDestroyed(Session session) {
		// Removes every pending request of the destroyed session; their times stay until the tick
		// expiry clears them.
		this.requestSessions.values().removeAll(Collections.singleton(session));
	}

	@Override
	public void sessionOpened(Session session) {
		// Nothing
	}

	@Override
	public void sessionClosed(Session session) {
		// Nothing
	}

	@Override
	public void messageReceived(Session session, Message message) {
		for (Gene gene : Gene.unpack(message.getPayload())) {
			String name = gene.getName();
			// CHeartbeat and LOCK need no answer, and no slave handles them
			if (!name.equals("KV") && !name.equals("GET") && !name.equals("GTS") && !name.equals("DEL")) {
				continue;
			}

			// A gene without a Key, or whose key maps to no slave, is logged and dropped with no
			// answer to the client.
			String key = gene.getHeader("Key");
			Endpoint slave = (null == key) ? null : this.findSlave(key);
			if (null == slave) {
				Logger.w(this.getClass(), "No slave for key '" + key + "'");
				continue;
			}

			String sn = gene.getHeader("SN");
			// The session is recorded before transport, so an answer arriving quickly finds it.
			this.requestSessions.put(sn, session);
			this.requestTimes.put(sn, System.currentTimeMillis());
			this.transport(slave, gene);
		}
	}

	@Override
	public void messageSent(Session session, Message message) {
		// Nothing
	}

	@Override
	public void errorOccurred(int errorCode, Session session) {
		Logger.w(this.getClass(), "Error " + errorCode);
	}

	private class ReportTask extends TimerTask {

		@Override
		public void run() {
			for (Endpoint slave : slaves) {
				// Each slave gets its own request with a random unsigned number; replies come back
				// as PERF genes, which onReceive handles.
				PerformanceProtocol protocol = new PerformanceProtocol(Utils.randomUnsignedLong());
				transport(slave, protocol.toGene());
			}
		}
	}

}
