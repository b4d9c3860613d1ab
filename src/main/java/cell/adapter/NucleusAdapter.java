/*
 * Provides a peer-to-peer UDP transport that subclasses build on. setup binds one socket and
 * starts a receive thread, a send thread and a tick timer, and teardown stops them. transport
 * queues genes, and the single send thread numbers them per destination and writes them. The
 * receive thread unpacks each datagram and passes every gene to received, which updates liveness
 * and then either consumes heartbeats or hands the gene to onReceive, directly or through the
 * jitter buffer when ordered. Each tick sends heartbeats, moves peers silent past four ticks to
 * the failure list and reports congestion; the subclass hooks run on these threads.
 */
package cell.adapter;

import cell.adapter.gene.Gene;
import cell.adapter.gene.GeneHeader;
import cell.core.net.Endpoint;
import cell.util.log.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Nucleus 适配器
 * Peers exchange packed genes as UDP datagrams on the adapter's own host and port. Each sent gene
 * carries the sender's tag, its listening host and port, and a sequence number per destination.
 * Every tick a heartbeat goes to the listed endpoints, and a peer answers a heartbeat, so a peer
 * is known to be online as long as genes arrive from it.
 */
public abstract class NucleusAdapter implements Adapter {

	/**
	 * Tick period in milliseconds.
	 */
	private static final long TICK = 1000;

	/**
	 * A peer silent for this many ticks is disconnected.
	 */
	private static final int SILENT_TICKS = 4;

	/**
	 * Datagrams from one peer within one tick past this number are reported as congestion.
	 */
	private static final int CONGESTION_THRESHOLD = 1000;

	/**
	 * Gene names used only between adapters; received consumes both kinds and never passes them on
	 * to onReceive.
	 */
	private static final String HEARTBEAT = "NHeartbeat";
	private static final String HEARTBEAT_ACK = "NHeartbeatAck";

	/**
	 * The largest UDP payload over IPv4, so one receive buffer fits any datagram.
	 */
	private static final int MAX_DATAGRAM = 65507;

	private String name;
	private String tag;
	private Endpoint selfEndpoint;
	private boolean ordered;

	/**
	 * ready gates transport and makes setup and teardown return early when repeated; closing is
	 * true only while teardown runs.
	 */
	private volatile boolean ready = false;
	private volatile boolean closing = false;

	private DatagramSocket socket;
	private Thread receiveThread;
	private Thread sendThread;
	private Timer timer;
	/**
	 * Non-null only while an ordered adapter is set up.
	 */
	private AdaptiveJitterBuffer jitterBuffer;

	private LinkedBlockingQueue<Object[]> sendQueue;
	/**
	 * Last sequence number sent to each destination. Only the send thread touches it, and teardown
	 * does not clear it, so numbering goes on after a later setup.
	 */
	private HashMap<Endpoint, Long> sequences;

	// 已列出的端点
	private Vector<Endpoint> endpoints;
	// 在线端点
	private Vector<Endpoint> onlineEndpoints;
	// 故障端点
	private Vector<Endpoint> failureEndpoints;
	// 端点最后一次收到数据的时间
	private ConcurrentHashMap<Endpoint, Long> lastHeard;
	// 端点最后一次使用的来源标签
	private ConcurrentHashMap<Endpoint, String> sourceTags;
	// 当前 tick 内各端点收到的数据报数量
	private ConcurrentHashMap<Endpoint, AtomicInteger> receivedCounts;

	private Vector<AdapterListener> listeners;

	public NucleusAdapter(String name, String tag, String host, int port) {
		this(name, tag, host, port, false);
	}

	public NucleusAdapter(String name, String tag, String host, int port, boolean ordered) {
		this.name = name;
		this.tag = tag;
		this.selfEndpoint = new Endpoint(host, port);
		this.ordered = ordered;

		this.sendQueue = new LinkedBlockingQueue<Object[]>();
		this.sequences = new HashMap<Endpoint, Long>();
		this.endpoints = new Vector<Endpoint>();
		this.onlineEndpoints = new Vector<Endpoint>();
		this.failureEndpoints = new Vector<Endpoint>();
		this.lastHeard = new ConcurrentHashMap<Endpoint, Long>();
		this.receivedCounts = new ConcurrentHashMap<Endpoint, AtomicInteger>();
		this.sourceTags = new ConcurrentHashMap<Endpoint, String>();
		this.listeners = new Vector<AdapterListener>();
	}

	public String getName() {
		return this.name;
	}

	public boolean isOrdered() {
		return this.ordered;
	}

	public boolean isReady() {
		return this.ready;
	}

	public boolean isClosing() {
		return this.closing;
	}

	public Endpoint getSelfEndpoint() {
		return this.selfEndpoint;
	}

	@Override
	public synchronized boolean setup() {
		if (this.ready) {
			return true;
		}

		this.closing = false;
		this.onStart();

		try {
			// The socket is created unbound so the 4 MiB receive buffer can be set before bind. On
			// failure the socket is closed and setup returns false with ready still false.
			this.socket = new DatagramSocket(null);
			this.socket.setReceiveBufferSize(4 * 1024 * 1024);
			this.socket.bind(new InetSocketAddress(this.selfEndpoint.getHost(), this.selfEndpoint.getPort()));
		} catch (IOException e) {
			Logger.e(this.getClass(), "Can NOT bind " + this.selfEndpoint.toString(), e);
			if (null != this.socket) {
				this.socket.close();
			}
			return false;
		}

		if (this.ordered) {
			// Ordered genes come back through onOrdered, which calls onReceive and logs any
			// exception it throws instead of letting it escape into the buffer.
			this.jitterBuffer = new AdaptiveJitterBuffer(new AdaptiveJitterBufferListener() {
				@Override
				public void onOrdered(Endpoint endpoint, Gene gene) {
					try {
						onReceive(endpoint, gene);
					} catch (Exception e) {
						Logger.w(NucleusAdapter.this.getClass(), "Gene '" + gene.getName() + "'", e);
					}
				}
			});
		}

		// Listed endpoints count as just heard at setup, so each gets the full 4000 ms grace
		// period before it can be marked failed.
		long now = System.currentTimeMillis();
		for (Endpoint ep : this.endpoints) {
			this.lastHeard.put(ep, now);
		}

		// Genes still queued from an earlier run are dropped before the new send thread starts.
		this.sendQueue.clear();
		this.receiveThread = new ReceiveThread();
		this.receiveThread.start();
		this.sendThread = new SendThread();
		this.sendThread.start();

		// Daemon timer; the first tick runs one TICK after setup, then every TICK.
		this.timer = new Timer(this.name + "-Tick", true);
		this.timer.schedule(new TickTask(), TICK, TICK);

		this.ready = true;
		this.onReady();
		return true;
	}

	@Override
	public synchronized void teardown() {
		if (!this.ready) {
			return;
		}

		this.closing = true;
		this.onStop();

		// ready is cleared before anything stops, so transport rejects new genes from here on.
		// Interrupting the send thread ends its blocking take, and closing the socket makes the
		// receive thread's blocking receive throw SocketException and exit.
		this.ready = false;
		this.timer.cancel();
		this.sendThread.interrupt();
		this.socket.close();
		if (null != this.jitterBuffer) {
			this.jitterBuffer.close();
			this.jitterBuffer = null;
		}

		// Each thread gets at most one second to end. The lists cleared afterwards let a later
		// setup start with no online or failed peers.
		try {
			this.sendThread.join(1000);
			this.receiveThread.join(1000);
		} catch (InterruptedException e) {
			// Nothing
		}

		this.onlineEndpoints.clear();
		this.failureEndpoints.clear();
		this.lastHeard.clear();
		this.closing = false;
	}

	@Override
	public void addListener(AdapterListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	@Override
	public void removeListener(AdapterListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * 添加端点，每个 tick 向其发送心跳
	 */
	public void addEndpoint(Endpoint endpoint) {
		// A duplicate is ignored. putIfAbsent keeps an existing last-heard time, while a new
		// endpoint gets its grace period from now.
		if (!this.endpoints.contains(endpoint)) {
			this.endpoints.add(endpoint);
			this.lastHeard.putIfAbsent(endpoint, System.currentTimeMillis());
		}
	}

	public List<Endpoint> endpointList() {
		return new ArrayList<Endpoint>(this.endpoints);
	}

	public List<Endpoint> getOnlineEndpoints() {
		return new ArrayList<Endpoint>(this.onlineEndpoints);
	}

	public int getOnlineEndpointsNum() {
		return this.onlineEndpoints.size();
	}

	public boolean hasConnected(Endpoint endpoint) {
		return this.onlineEndpoints.contains(endpoint);
	}

	public boolean isFailureEndpoint(Endpoint endpoint) {
		return this.failureEndpoints.contains(endpoint);
	}

	/**
	 * 发送基因。The gene is queued and sent in order by the send thread, which then calls onSend
	 * with the same object.
	 * @return false when the gene cannot go out, after onTransportFailure was called
	 */
	public boolean transport(Endpoint endpoint, Gene gene) {
		// A stopped adapter or a failed peer is rejected at once and reported through
		// onTransportFailure. Otherwise the gene only joins the queue, so true means queued, not
		// sent.
		if (!this.ready || this.failureEndpoints.contains(endpoint)) {
			this.onTransportFailure(endpoint, gene);
			return false;
		}

		this.sendQueue.offer(new Object[]{endpoint, gene});
		return true;
	}

	/**
	 * 向所有在线端点发送基因
	 */
	public void broadcast(Gene gene) {
		// Iterates a copy of the online list, so peers joining or leaving meanwhile do not disturb
		// the loop.
		for (Endpoint endpoint : this.getOnlineEndpoints()) {
			this.transport(endpoint, gene);
		}
	}

	protected abstract void onStart();

	protected abstract void onReady();

	protected abstract void onStop();

	protected abstract void onSend(Endpoint endpoint, Gene gene);

	protected abstract void onReceive(Endpoint endpoint, Gene gene);

	protected abstract void onTick(NucleusAdapter adapter);

	protected abstract void onTransportFailure(Endpoint endpoint, Gene gene);

	protected void onConnected(Endpoint endpoint) {
		Logger.d(this.getClass(), "'" + this.name + "' connected - " + endpoint.toString());
	}

	protected void onDisconnected(Endpoint endpoint) {
		Logger.d(this.getClass(), "'" + this.name + "' disconnected - " + endpoint.toString());
	}

	protected void onFailureAdded(Endpoint endpoint) {
		Logger.d(this.getClass(), "'" + this.name + "' failure added - " + endpoint.toString());
	}

	protected void onFailureRemoved(Endpoint endpoint) {
		Logger.d(this.getClass(), "'" + this.name + "' failure removed - " + endpoint.toString());
	}

	private void send(Endpoint endpoint, Gene gene) throws IOException {
		// Stamps the gene in place with this adapter's tag, host and port, which the receiver uses
		// to identify the sender. Only the send thread sets Seq, so heartbeats sent directly
		// through here carry none.
		gene.setHeader(GeneHeader.SourceTag, this.tag);
		gene.setHeader(GeneHeader.Host, this.selfEndpoint.getHost());
		gene.setHeader(GeneHeader.Port, Integer.toString(this.selfEndpoint.getPort()));

		byte[] data = Gene.pack(gene);
		this.socket.send(new DatagramPacket(data, data.length,
				new InetSocketAddress(endpoint.getHost(), endpoint.getPort())));
	}

	/**
	 * A gene arrived from the peer: it is online, and out of the failure list.
	 */
	private void heard(Endpoint endpoint) {
		// Every gene from a peer, listed or not, refreshes its last-heard time, takes it off the
		// failure list and marks it online, firing each hook only on a change.
		this.lastHeard.put(endpoint, System.currentTimeMillis());

		if (this.failureEndpoints.remove(endpoint)) {
			this.onFailureRemoved(endpoint);
		}

		if (!this.onlineEndpoints.contains(endpoint)) {
			this.onlineEndpoints.add(endpoint);
			this.onConnected(endpoint);
		}
	}

	private void received(Gene gene) {
		String host = gene.getHeader(GeneHeader.Host);
		String port = gene.getHeader(GeneHeader.Port);
		if (null == host || null == port) {
			Logger.d(this.getClass(), "Gene '" + gene.getName() + "' without source");
			return;
		}

		// The sender is identified by its Host and Port headers, not by the datagram's source
		// address.
		Endpoint endpoint = new Endpoint(host, Integer.parseInt(port));
		String name = gene.getName();
		// Genes from this adapter's own endpoint skip liveness and counting, but are still handled
		// below.
		if (!endpoint.equals(this.selfEndpoint)) {
			// Another tag from a known endpoint: the peer restarted
			String tag = gene.getHeader(GeneHeader.SourceTag);
			// put returns the tag seen before. When that differs, the peer restarted, so an online
			// peer is disconnected here and reconnected by heard, firing onDisconnected then
			// onConnected. A gene without a tag leaves the stored tag unchanged.
			String lastTag = (null != tag) ? this.sourceTags.put(endpoint, tag) : null;
			if (null != lastTag && !lastTag.equals(tag) && this.onlineEndpoints.remove(endpoint)) {
				this.onDisconnected(endpoint);
			}
			this.heard(endpoint);

			// putIfAbsent followed by get keeps whichever counter ended up in the map.
			AtomicInteger count = this.receivedCounts.get(endpoint);
			if (null == count) {
				this.receivedCounts.putIfAbsent(endpoint, new AtomicInteger(0));
				count = this.receivedCounts.get(endpoint);
			}
			count.incrementAndGet();
		}

		// A heartbeat is answered straight from the receive thread, bypassing the send queue; both
		// heartbeat kinds stop here.
		if (HEARTBEAT.equals(name)) {
			try {
				this.send(endpoint, new Gene(HEARTBEAT_ACK));
			} catch (IOException e) {
				Logger.d(this.getClass(), "Heartbeat ack failed: " + e.getMessage());
			}
			return;
		}
		else if (HEARTBEAT_ACK.equals(name)) {
			return;
		}

		// A local copy is used because teardown may set the field to null between the check and
		// the use.
		AdaptiveJitterBuffer buffer = this.jitterBuffer;
		if (null != buffer) {
			buffer.put(endpoint, gene);
		}
		else {
			this.onReceive(endpoint, gene);
		}
	}

	private void tick() {
		long now = System.currentTimeMillis();

		// A heartbeat goes to each listed endpoint, online or not, so a failed peer that comes
		// back is heard again; a failed send is only logged.
		for (Endpoint endpoint : this.endpoints) {
			try {
				this.send(endpoint, new Gene(HEARTBEAT));
			} catch (IOException | RuntimeException e) {
				Logger.d(this.getClass(), "Heartbeat failed: " + e.getMessage());
			}
		}

		// Silent peers
		for (Map.Entry<Endpoint, Long> e : this.lastHeard.entrySet()) {
			Endpoint endpoint = e.getKey();
			// Example: a peer last heard 4500 ms ago exceeds 4 × 1000 ms, so it leaves the online
			// list with onDisconnected and joins the failure list with onFailureAdded; at exactly
			// 4000 ms it is kept. Peers already failed are skipped, so the hooks fire once until
			// the peer is heard again.
			if (now - e.getValue() <= SILENT_TICKS * TICK || this.failureEndpoints.contains(endpoint)) {
				continue;
			}

			if (this.onlineEndpoints.remove(endpoint)) {
				this.onDisconnected(endpoint);
			}
			this.failureEndpoints.add(endpoint);
			this.onFailureAdded(endpoint);
		}

		// Congestion
		for (Map.Entry<Endpoint, AtomicInteger> e : this.receivedCounts.entrySet()) {
			// getAndSet(0) reads and resets each counter in one step, so every tick measures only
			// its own genes. For example, 1200 genes from one peer in a tick fire onCongested with
			// 1200, while 900 fire nothing.
			int count = e.getValue().getAndSet(0);
			if (count > CONGESTION_THRESHOLD) {
				for (AdapterListener listener : this.listeners) {
					listener.onCongested(this, e.getKey(), count);
				}
			}
		}

		// The subclass tick runs last, on the timer thread.
		this.onTick(this);
	}

	private class ReceiveThread extends Thread {

		private ReceiveThread() {
			super(name + "-Receive");
		}

		@Override
		public void run() {
			DatagramSocket socket = NucleusAdapter.this.socket;
			byte[] buf = new byte[MAX_DATAGRAM];
			// A SocketException, as after teardown closes the socket, ends the loop; other I/O
			// errors are logged and receiving goes on.
			while (!socket.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(packet);
				} catch (SocketException e) {
					break;
				} catch (IOException e) {
					Logger.w(NucleusAdapter.this.getClass(), "Receive", e);
					continue;
				}

				// The buffer is reused for every datagram, so each packet's bytes are copied out
				// before unpacking. One datagram may hold several genes, each handled in its own
				// try.
				byte[] data = new byte[packet.getLength()];
				System.arraycopy(buf, packet.getOffset(), data, 0, data.length);
				for (Gene gene : Gene.unpack(data)) {
					try {
						received(gene);
					} catch (Exception e) {
						Logger.w(NucleusAdapter.this.getClass(), "Gene '" + gene.getName() + "'", e);
					}
				}
			}
		}
	}

	private class SendThread extends Thread {

		private SendThread() {
			super(name + "-Send");
		}

		@Override
		public void run() {
			while (true) {
				Object[] item = null;
				try {
					item = sendQueue.take();
				} catch (InterruptedException e) {
					break;
				}

				Endpoint endpoint = (Endpoint) item[0];
				Gene gene = (Gene) item[1];

				// Sequence numbers run 1, 2, 3 and so on per destination. Once the last one
				// reaches sMAXSEQ - 1, the next is 1 again.
				Long seq = sequences.get(endpoint);
				seq = (null == seq || seq >= GeneHeader.sMAXSEQ - 1) ? 1 : seq + 1;
				sequences.put(endpoint, seq);
				gene.setHeader(GeneHeader.Seq, Long.toString(seq));

				try {
					send(endpoint, gene);
				} catch (IOException | RuntimeException e) {
					Logger.w(NucleusAdapter.this.getClass(), "Transport to " + endpoint.toString() + " failed: " + e.getMessage());
					// A failed write reports onTransportFailure and skips onSend, so onSend runs
					// only after the datagram was handed to the socket.
					onTransportFailure(endpoint, gene);
					continue;
				}

				onSend(endpoint, gene);
			}
		}
	}

	private class TickTask extends TimerTask {

		@Override
		public void run() {
			// Exceptions are caught here because an uncaught one would cancel the java.util.Timer
			// and stop all later ticks.
			try {
				tick();
			} catch (Exception e) {
				Logger.w(NucleusAdapter.this.getClass(), "Tick", e);
			}
		}
	}

}
