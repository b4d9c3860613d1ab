/*
 * Runs a publish/subscribe layer on top of NucleusAdapter by exchanging named genes with peer
 * adapters. subscribe and unsubscribe send SUB or UNSUB to online endpoints, then block for up to
 * three seconds on a per-topic AtomicInteger that incoming acks or send failures count down. A
 * peer that receives SUB records the advertised host and port in its subscription table and
 * replies with an ack. publish hands the message to this adapter's own listeners when it
 * subscribed the topic itself, and sends PUB (or one PAPUB per endpoint for several topics) to
 * each recorded remote subscriber. Received PUB and PAPUB genes run as pooled tasks on the
 * executor made in onStart, which parse the payload and call every listener.
 */
package cell.adapter;

import cell.adapter.gene.Gene;
import cell.adapter.gene.Tracker;
import cell.core.net.Endpoint;
import cell.core.talk.LiteralBase;
import cell.core.talk.Primitive;
import cell.core.talk.Stuff;
import cell.util.CachedQueueExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cell.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cellet 适配器类
 * 用于适配与Cellet的连接
 */
public class CelletAdapter extends NucleusAdapter {

	/**
	 * Gene names of the wire protocol: each SUB or UNSUB is answered by its _ACK gene carrying the
	 * same topic header, and PUB and PAPUB carry a JSON payload.
	 */
	protected static final String CA_GENE_SUB = "SUB";
	protected static final String CA_GENE_SUB_ACK = "SUB_ACK";
	protected static final String CA_GENE_UNSUB = "UNSUB";
	protected static final String CA_GENE_UNSUB_ACK = "UNSUB_ACK";
	protected static final String CA_GENE_PUB = "PUB";
	protected static final String CA_GENE_PACKPUB = "PAPUB";
	
	/**
	 * Header keys: the ephost and epport pair advertises the sender's own endpoint, which
	 * receivers use instead of the connection's endpoint to address replies.
	 */
	protected static final String CA_HEAD_TOPIC = "topic";
	protected static final String CA_HEAD_EPHOST = "ephost";
	protected static final String CA_HEAD_EPPORT = "epport";
	
	/**
	 * Keys of the PAPUB payload, shaped as {"topics": [names], "data": message object}.
	 */
	protected static final String CA_JSON_TOPICS = "topics";
	protected static final String CA_JSON_DATA = "data";
	
	/**
	 * Idle DelivererTask objects kept for reuse; a task returns here after running unless the
	 * queue already holds maxDelivererTaskQueue entries, in which case it is just dropped.
	 */
	private ConcurrentLinkedQueue<DelivererTask> delivererTaskQueue;
	private int maxDelivererTaskQueue = 100;
	private ConcurrentLinkedQueue<PackDelivererTask> packDelivererTaskQueue;
	private int maxPackDelivererTaskQueue = 100;
	private CachedQueueExecutor executor;
	/**
	 * Remote subscribers per topic, filled only from SUB and UNSUB genes received from peers;
	 * publish reads its endpoint lists.
	 */
	protected CelletAdapterSubscription subscription;
	/**
	 * Topics this adapter subscribed itself; drives local delivery in publish, resubscription in
	 * onConnected and the UNSUB broadcast in onStop.
	 */
	private Vector<String> subscribedTopicList;
	
	private List<CelletAdapterListener> listeners;
	
	/**
	 * Per-topic count of answers still awaited by a blocked subscribe; while a key is present,
	 * another subscribe for that topic returns at once without sending.
	 */
	private ConcurrentHashMap<String, AtomicInteger> subscribeAckCounts;
	private ConcurrentHashMap<String, AtomicInteger> unsubscribeAckCounts;

	/**
	 * 构造一个Cellet适配器
	 * @param name 适配器名称
	 * @param host Cellet的绑定地址
	 * @param port Cellet的绑定端口
	 */
	public CelletAdapter(String name, String host, int port) {
		// Defaults to an unordered adapter, which gets an eight-thread executor in onStart.
		this(name, host, port, false);
	}
	
	public CelletAdapter(String name, String host, int port, boolean ordered) {
		// Each instance passes a fresh random UUID string, so two adapters built with the same
		// name still differ in that value.
		super(name, UUID.randomUUID().toString(), host, port, ordered);
		
		this.subscription = new CelletAdapterSubscription();
		this.delivererTaskQueue = new ConcurrentLinkedQueue<DelivererTask>();
		this.packDelivererTaskQueue = new ConcurrentLinkedQueue<PackDelivererTask>() ;
		this.subscribedTopicList = new Vector<String>();
		this.subscribeAckCounts = new ConcurrentHashMap<String, AtomicInteger>();
		this.unsubscribeAckCounts = new ConcurrentHashMap<String, AtomicInteger>();
		// Deliveries iterate the listeners on executor threads while they may be added or removed.
		this.listeners = new CopyOnWriteArrayList<CelletAdapterListener>();
	}
	
	/**
	 * 添加监听器，如果在Cellet适配器工作期间接收到消息将会调用监听器回调
	 * @param listener 监听器
	 */
	public void addListener(CelletAdapterListener listener) {
		// A listener already present is not added twice, so it is called once per delivery.
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}
	
	/**
	 * 移除监听器
	 * @param listener 监听器
	 */
	public void removeListener(CelletAdapterListener listener) {
		this.listeners.remove(listener);
	}
	
	/**
	 * 订阅消息
	 * @param topic 主题字符串
	 */
	public void subscribe(String topic) {
		// The topic is remembered before the online check, so with no endpoints online it is still
		// kept and gets sent later by onConnected.
		if (!this.subscribedTopicList.contains(topic)) {
			this.subscribedTopicList.add(topic);
		}
		
		int num = this.getOnlineEndpointsNum();
		if (num == 0) {
			return;
		}
		
		// A pending entry means another call is already waiting for acks on this topic; this call
		// then returns without broadcasting or waiting.
		AtomicInteger counts = this.subscribeAckCounts.get(topic);
		if (null != counts) {
			return;
		}
		
		// Starts at the number of online endpoints; for three endpoints, three SUB_ACKs or send
		// failures bring it to zero and wake the wait below early.
		counts = new AtomicInteger(num);
		this.subscribeAckCounts.put(topic, counts);
		
		Gene gene = new Gene(CA_GENE_SUB);
		gene.setHeader(CA_HEAD_TOPIC, topic);
		gene.setHeader(CA_HEAD_EPHOST, this.getSelfEndpoint().getHost());
		gene.setHeader(CA_HEAD_EPPORT, Integer.toString(this.getSelfEndpoint().getPort()));	
		this.broadcast(gene);
		
		// block current thread
		synchronized (counts) {
			try {
				// Every answer may have come already, before this wait
				if (counts.get() > 0)
					counts.wait(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}
		// Removed even after a timeout, so acks that arrive later find no entry and are ignored.
		this.subscribeAckCounts.remove(topic);
	}
	
	/**
	 * Subscribes with a single peer, as used by onConnected; unlike subscribe(String) it does not
	 * add the topic to subscribedTopicList, and it shares subscribeAckCounts, so a pending
	 * broadcast subscribe of the same topic makes it return without sending.
	 */
	public void subscribe(Endpoint endpoint, String topic) {		
		AtomicInteger counts = this.subscribeAckCounts.get(topic);
		if (null != counts) {
			return;
		}
		
		counts = new AtomicInteger(1);
		this.subscribeAckCounts.put(topic, counts);
		
		Gene gene = new Gene(CA_GENE_SUB);
		gene.setHeader(CA_HEAD_TOPIC, topic);
		gene.setHeader(CA_HEAD_EPHOST, this.getSelfEndpoint().getHost());
		gene.setHeader(CA_HEAD_EPPORT, Integer.toString(this.getSelfEndpoint().getPort()));
		this.transport(endpoint, gene);

		// block current thread
		synchronized (counts) {
			try {
				// Every answer may have come already, before this wait
				if (counts.get() > 0)
					counts.wait(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}
		this.subscribeAckCounts.remove(topic);
	}
	
	/**
	 * 取消订阅
	 * @param topic 主题字符串
	 */
	public void unsubscribe(String topic) {
		// The local list is updated first, so with no endpoints online the topic is dropped
		// locally and nothing is sent.
		if (this.subscribedTopicList.contains(topic)) {
			this.subscribedTopicList.remove(topic);
		}
		
		int num = this.getOnlineEndpointsNum();
		if (num == 0) {
			return;
		}
		
		AtomicInteger counts = this.unsubscribeAckCounts.get(topic);
		if (null != counts) {
			return;
		}
		
		// Works like the subscribe counter: each UNSUB_ACK or failed UNSUB counts down, and zero
		// wakes the wait.
		counts = new AtomicInteger(num);
		this.unsubscribeAckCounts.put(topic, counts);
		
		Gene gene = new Gene(CA_GENE_UNSUB);
		gene.setHeader(CA_HEAD_TOPIC, topic);
		gene.setHeader(CA_HEAD_EPHOST, this.getSelfEndpoint().getHost());
		gene.setHeader(CA_HEAD_EPPORT, Integer.toString(this.getSelfEndpoint().getPort()));
		this.broadcast(gene);
		
		// block current thread
		synchronized (counts) {
			try {
				// Every answer may have come already, before this wait
				if (counts.get() > 0)
					counts.wait(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}
		
		this.unsubscribeAckCounts.remove(topic);
	}
	
	/**
	 * 投递消息到指定的主题
	 * @param topic 主题字符串
	 * @param primitive Primitive对象的引用
	 * @return 是否成功投递
	 */
	public boolean publish(String topic, Primitive primitive) {
		// Result stays false only when the topic is neither subscribed locally nor present in the
		// subscription table; once the table yields a list, true is returned whatever endpoints it
		// holds.
		boolean ret = false;
		
		// check if has local subscription
		ret = this.checkAndDeliverLocalTopic(topic, primitive);
		
		List<Endpoint> list = this.subscription.getEndpoints(topic);
		if (null == list) {
			return ret;
		}
		
		// Converted once, outside the loop; every PUB to every endpoint carries the same
		// serialized text.
		JSONObject json = CelletAdapter.toJSON(primitive);
		
		for (Endpoint ep : list) {
			// The self endpoint is skipped because local delivery already happened through
			// checkAndDeliverLocalTopic.
			if (this.getSelfEndpoint().equals(ep)) {
				continue;
			}
			
			Gene gene = new Gene(CA_GENE_PUB);
			gene.setHeader(CA_HEAD_TOPIC, topic);
			gene.setHeader(CA_HEAD_EPHOST, this.getSelfEndpoint().getHost());
			gene.setHeader(CA_HEAD_EPPORT, Integer.toString(this.getSelfEndpoint().getPort()));
			gene.setPayload(json.toString());
			this.transport(ep, gene);
		}
		
		return true;
	}

	/**
	 * 投递消息到指定的主题
	 * @param topic 主题字符串
	 * @param json JSON对象的引用
	 * @return 是否成功投递
	 */
	public boolean publish(String topic, JSONObject json) {
		boolean ret = false;
		
		// check if has local subscription
		ret = this.checkAndDeliverLocalTopic(topic, json);
		
		List<Endpoint> list = this.subscription.getEndpoints(topic);
		if (null == list) {
			return ret;
		}
		
		for (Endpoint ep : list) {
			if (this.getSelfEndpoint().equals(ep)) {
				continue;
			}
			
			Gene gene = new Gene(CA_GENE_PUB);
			gene.setHeader(CA_HEAD_TOPIC, topic);
			gene.setHeader(CA_HEAD_EPHOST, this.getSelfEndpoint().getHost());
			gene.setHeader(CA_HEAD_EPPORT, Integer.toString(this.getSelfEndpoint().getPort()));
			gene.setPayload(json.toString());
			this.transport(ep, gene);
		}
		
		return true;
	}

	/**
	 * 投递消息到多个主题，相同的消息仅在网络上传输一次，接收端将会分别回调各个主题的监听器
	 * @param topics 主题列表
	 * @param primitive Primitive对象的引用
	 */
	public void publish(List<String> topics, Primitive primitive) {
		// Groups topics by endpoint so each peer gets a single PAPUB; with topics [a, b], where E
		// subscribes both and F only b, E receives topics [a, b] and F receives [b].
		HashMap<Endpoint, ArrayList<String>> epmap = new HashMap<Endpoint, ArrayList<String>>();
		
		for (String topic : topics) {
			List<Endpoint> list = this.subscription.getEndpoints(topic);
			if (null == list) {
				// A topic with no remote subscribers is logged and skipped; the other topics are
				// still sent.
				Logger.d(this.getClass(), "Can NOT find topic \'" + topic + "\'");
				continue;
			}
			
			for (Endpoint ep : list) {
				if (ep.equals(this.getSelfEndpoint())) {
					continue;
				}
				
				ArrayList<String> topicList = epmap.get(ep);
				if (null == topicList) {
					topicList = new ArrayList<String>();
					topicList.add(topic);
					epmap.put(ep, topicList);
				} 
				else {
					// Guards against the same topic appearing twice in the input list.
					if (!topicList.contains(topic)) {
						topicList.add(topic);
					}
				}
			}
		}
		
		JSONObject primitiveJson = CelletAdapter.toJSON(primitive);
		
		for (Map.Entry<Endpoint, ArrayList<String>> e : epmap.entrySet()) {
			Endpoint endpoint = e.getKey();
			ArrayList<String> list = e.getValue();
			
			JSONObject payload = new JSONObject();
			JSONArray payloadTopics = new JSONArray();
			for (String tp : list) {
				payloadTopics.put(tp);
			}
			try {
				payload.put(CA_JSON_TOPICS, payloadTopics);
				payload.put(CA_JSON_DATA, primitiveJson);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			
			Gene gene = new Gene(CA_GENE_PACKPUB);
			gene.setHeader(CA_HEAD_EPHOST, this.getSelfEndpoint().getHost());
			gene.setHeader(CA_HEAD_EPPORT, Integer.toString(this.getSelfEndpoint().getPort()));
			gene.setPayload(payload.toString());
			this.transport(endpoint, gene);
		}
		
		// Grouping and sending here cover remote endpoints only; no local delivery step runs for
		// this form.
		epmap.clear();
		epmap = null;
	}
	
	/**
	 * 投递消息到多个主题，相同的消息仅在网络上传输一次，接收端将会分别回调各个主题的监听器
	 * @param topics 主题列表
	 * @param json JSON对象的引用
	 */
	public void publish(List<String> topics, JSONObject json) {
		// Same grouping as the Primitive form, but the JSON object is placed as-is under "data" in
		// every payload.
		HashMap<Endpoint, ArrayList<String>> epmap = new HashMap<Endpoint, ArrayList<String>>();
		
		for (String topic : topics) {
			List<Endpoint> list = this.subscription.getEndpoints(topic);
			if (null == list) {
				Logger.d(this.getClass(), "Can NOT find topic \'" + topic + "\'");
				continue;
			}
			
			for (Endpoint ep : list) {
				if (ep.equals(this.getSelfEndpoint())) {
					continue;
				}
				
				ArrayList<String> topicList = epmap.get(ep);
				if (null == topicList) {
					topicList = new ArrayList<String>();
					topicList.add(topic);
					epmap.put(ep, topicList);
				} 
				else {
					if (!topicList.contains(topic)) {
						topicList.add(topic);
					}
				}
			}
		}
		
		for (Map.Entry<Endpoint, ArrayList<String>> e : epmap.entrySet()) {
			Endpoint endpoint = e.getKey();
			ArrayList<String> list = e.getValue();
			
			JSONObject payload = new JSONObject();
			JSONArray payloadTopics = new JSONArray();
			for (String tp : list) {
				payloadTopics.put(tp);
			}
			try {
				payload.put(CA_JSON_TOPICS, payloadTopics);
				payload.put(CA_JSON_DATA, json);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			
			Gene gene = new Gene(CA_GENE_PACKPUB);
			gene.setHeader(CA_HEAD_EPHOST, this.getSelfEndpoint().getHost());
			gene.setHeader(CA_HEAD_EPPORT, Integer.toString(this.getSelfEndpoint().getPort()));
			gene.setPayload(payload.toString());
			this.transport(endpoint, gene);
		}
		
		epmap.clear();
		epmap = null;
	}
	
	/**
	 * 获取已订阅的消息主题列表
	 * @return 主题列表
	 */
	public List<String> getSubscribedTopics() {
		// Returns the live Vector itself, so changes made through it alter the topics this adapter
		// resubscribes and unsubscribes.
		return this.subscribedTopicList;
	}
	
	/**
	 * 检查指定的主题是否存在订阅关系
	 * @param topic 主题字符串
	 * @return 是否存在指定主题的订阅关系
	 */
	public boolean hasTopicSubscription(String topic) {
		// True when the topic is subscribed by this adapter or by any remote endpoint known to the
		// table.
		if (this.subscribedTopicList.contains(topic)) {
			return true;
		}
		return this.subscription.containsTopic(topic);
	}
	
	/**
	 * 获取订阅拓扑快照
	 * @return 返回主题和订阅端的关系列表，每一个元素为一个字符串数组，其中元素e[0]为主题字符串，e[1]为订阅端（Endpoint）的字符串描述
	 */
	public List<String[]> snapshootSubscription() {
		// One row per topic and subscriber pair; a topic with two endpoints yields two rows with
		// the same e[0].
		ArrayList<String[]> result = new ArrayList<String[]>();
		
		Map<String, Vector<Endpoint>> topics = this.subscription.getAllTopics();
		Iterator<Map.Entry<String, Vector<Endpoint>>> iter = topics.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Vector<Endpoint>> e = iter.next();
			String topic = e.getKey();
			for (Endpoint ep : e.getValue()) {
				result.add(new String[]{topic, ep.toString()});
			}
		}
		return result;
	}
	
	@Override
	protected void onStart() {
		Logger.i(getClass(), "Cellet adapter '" + getName() + "' START");
		// The pool gets one thread when the adapter is ordered and eight otherwise; publish and
		// onReceive rely on this executor existing.
		this.executor = CachedQueueExecutor.newCachedQueueThreadPool(isOrdered() ? 1 : 8);
	}

	@Override
	protected void onReady() {
		Logger.i(getClass(), "Cellet adapter '" + getName() + "' READY");
	}

	@Override
	protected void onStop() {
		Logger.i(getClass(), "Cellet adapter '" + getName() + "' STOP");
		
		// Copied first so the loop runs over a stable list; no ack counts are set up here, so
		// UNSUB_ACK replies during shutdown find no entry and are ignored.
		if (!this.subscribedTopicList.isEmpty()) {
			ArrayList<String> topicList = new ArrayList<String>(this.subscribedTopicList);
			for (String topic : topicList) {
				Gene gene = new Gene(CA_GENE_UNSUB);
				gene.setHeader(CA_HEAD_TOPIC, topic);
				gene.setHeader(CA_HEAD_EPHOST, this.getSelfEndpoint().getHost());
				gene.setHeader(CA_HEAD_EPPORT, Integer.toString(this.getSelfEndpoint().getPort()));
				this.broadcast(gene);
			}
		}
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Sends a Tracker marked Adapter=STOP to this adapter's own endpoint; onSend wakes the
		// wait below when it goes out, and onTransportFailure wakes it if sending fails while
		// closing.
		Tracker tracker = new Tracker();
		tracker.setHeader("Adapter", "STOP");
		this.transport(this.getSelfEndpoint(), tracker);
		
		// block current thread
		synchronized (this) {
			try {
				// Bounded at one second, so the executor is shut down even if neither wake-up
				// arrives.
				this.wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		this.executor.shutdown();
	}

	@Override
	protected void onSend(Endpoint endpoint, Gene gene) {
		// Only the STOP tracker matters here; every other gene sent passes through without effect.
		if (gene instanceof Tracker) {
			String value = gene.getHeader("Adapter");
			if (null != value && value.equals("STOP")) {
				synchronized (this) {
					this.notifyAll();
				}
			}
		}
	}

	@Override
	protected void onReceive(Endpoint endpoint, Gene gene) {
		String name = gene.getName();
		if (CA_GENE_PUB.equals(name)) {
			DelivererTask task = this.borrowDelivererTask(endpoint, gene);
			// Delivery runs on the executor, so listener callbacks never run on the thread that
			// received the gene.
			executor.execute(task);
		}
		else if (CA_GENE_PACKPUB.equals(name)) {
			PackDelivererTask task = this.borrowPackDelivererTask(endpoint, gene);
			executor.execute(task);
		}
		else if (CA_GENE_SUB.equals(name)) {
			String topic = gene.getHeader(CA_HEAD_TOPIC);
			String host = gene.getHeader(CA_HEAD_EPHOST);
			// A missing or non-numeric epport header makes Integer.parseInt throw
			// NumberFormatException out of this method.
			int port = Integer.parseInt(gene.getHeader(CA_HEAD_EPPORT));
			
			// The subscriber is stored by its advertised host and port, and the ack goes to that
			// same endpoint, not necessarily to the one the gene arrived from.
			Endpoint source = new Endpoint(host, port);
			this.subscription.addSubscription(topic, source);
			// The table is updated before the hook runs and the ack is sent after it, so a
			// subclass sees the new subscriber already recorded.
			this.onSubscribe(topic, source);
			this.respondSubscribe(source, topic);
		}
		else if (CA_GENE_SUB_ACK.equals(name)) {
			String topic = gene.getHeader(CA_HEAD_TOPIC);
			AtomicInteger counts = this.subscribeAckCounts.get(topic);
			if (null != counts) {
				// Acks for a topic with no waiting subscribe are ignored; at zero the key is
				// removed before notifying, so a new subscribe for the topic can start right away.
				int c = counts.decrementAndGet();
				if (c == 0) {
					this.subscribeAckCounts.remove(topic);
					synchronized (counts) {
						counts.notifyAll();
					}
				}
			}
		}
		else if (CA_GENE_UNSUB.equals(name)) {
			String topic = gene.getHeader(CA_HEAD_TOPIC);
			String host = gene.getHeader(CA_HEAD_EPHOST);
			int port = Integer.parseInt(gene.getHeader(CA_HEAD_EPPORT));
			
			Endpoint source = new Endpoint(host, port);
			this.subscription.removeSubscription(topic, source);
			this.onUnsubscribe(topic, source);
			this.respondUnsubscribe(source, topic);
		}
		else if (CA_GENE_UNSUB_ACK.equals(name)) {
			String topic = gene.getHeader(CA_HEAD_TOPIC);
			AtomicInteger counts = this.unsubscribeAckCounts.get(topic);
			if (null != counts) {
				int c = counts.decrementAndGet();
				if (c == 0) {
					this.unsubscribeAckCounts.remove(topic);
					synchronized (counts) {
						counts.notifyAll();
					}
				}
			}
		}
	}

	/**
	 * No periodic work is needed: resubscription happens in onConnected and cleanup in onStop.
	 */
	@Override
	protected void onTick(NucleusAdapter adapter) {
		// do nothing
	}
	
	/**
	 * The ack carries only the topic, which is all the subscriber's counter lookup needs.
	 */
	private void respondSubscribe(Endpoint endpoint, String topic) {
		Gene ack = new Gene(CA_GENE_SUB_ACK);
		ack.setHeader(CA_HEAD_TOPIC, topic);
		transport(endpoint, ack);
	}
	
	private void respondUnsubscribe(Endpoint endpoint, String topic) {
		Gene ack = new Gene(CA_GENE_UNSUB_ACK);
		ack.setHeader(CA_HEAD_TOPIC, topic);
		transport(endpoint, ack);
	}
	
	@Override
	protected void onTransportFailure(Endpoint endpoint, Gene gene) {
		// During shutdown any failure, including the STOP tracker's, ends onStop's wait early, and
		// the gene is not examined further.
		if (this.isClosing()) {
			synchronized (this) {
				this.notifyAll();
			}
			return;
		}
		
		// A failed SUB counts as an answer, so subscribe stops waiting once every endpoint has
		// either acked or failed; listeners learn which endpoint failed.
		if (gene.getName().equals(CA_GENE_SUB)) {
			String topic = gene.getHeader(CA_HEAD_TOPIC);
			for (CelletAdapterListener listener : this.listeners) {
				listener.onSubscribeFailed(topic, endpoint);
			}
			AtomicInteger counts = this.subscribeAckCounts.get(topic);
			if (null != counts) {
				int c = counts.decrementAndGet();
				if (c == 0) {
					this.subscribeAckCounts.remove(topic);
					synchronized (counts) {
						counts.notifyAll();
					}
				}
			}
		}
		else if (gene.getName().equals(CA_GENE_UNSUB)) {
			// Same accounting for UNSUB against unsubscribeAckCounts, with onUnsubscribeFailed
			// reported to each listener.
			String topic = gene.getHeader(CA_HEAD_TOPIC);
			for (CelletAdapterListener listener : this.listeners) {
				listener.onUnsubscribeFailed(topic, endpoint);
			}
			AtomicInteger counts = this.unsubscribeAckCounts.get(topic);
			if (null != counts) {
				int c = counts.decrementAndGet();
				if (c == 0) {
					this.unsubscribeAckCounts.remove(topic);
					synchronized (counts) {
						counts.notifyAll();
					}
				}
			}
		}
	}
	
	@Override
	protected void onConnected(Endpoint endpoint) {
		super.onConnected(endpoint);
		
		// 必须是已启动状态，否则不处理
		if (!this.isReady()) {
			return;
		}
		
		// 响应连接已建立，将之前自己订阅的主题重新订阅一遍
		new Thread() {
			@Override
			public void run() {
				ArrayList<String> list = new ArrayList<String>(CelletAdapter.this.subscribedTopicList);
				int size = list.size();
				for (int i = 0; i < size; i++) {
					CelletAdapter.this.subscribe(endpoint, list.get(i));
					// Checked after each topic, so a shutdown stops the loop after the current
					// subscribe at most.
					if (CelletAdapter.this.isClosing()) {
						break;
					}
				}
				list.clear();
				list = null;
			}
		}.start();
	}

	@Override
	protected void onDisconnected(Endpoint endpoint) {
		super.onDisconnected(endpoint);
	}
	
	/**
	 * Hook for subclasses, called after a remote SUB is recorded and before the ack is sent; does
	 * nothing here.
	 */
	protected void onSubscribe(String topic, Endpoint endpoint) {
		;
	}
	
	/**
	 * Hook for subclasses, called after a remote UNSUB is applied and before the ack is sent; does
	 * nothing here.
	 */
	protected void onUnsubscribe(String topic, Endpoint endpoint) {
		;
	}
	
	private boolean checkAndDeliverLocalTopic(String topic, Primitive primitive) {
		// The Primitive is serialized here and rebuilt in the task, so local listeners get a new
		// Primitive rather than the caller's object.
		JSONObject json = CelletAdapter.toJSON(primitive);
		return this.checkAndDeliverLocalTopic(topic, json);
	}
	
	/**
	 * Builds the same PUB gene a remote peer would receive and runs it with the self endpoint as
	 * sender, so local and remote deliveries reach listeners in the same shape.
	 */
	private boolean checkAndDeliverLocalTopic(String topic, JSONObject json) {
		if (!this.subscribedTopicList.contains(topic)) {
			return false;
		}
		
		Gene gene = new Gene(CA_GENE_PUB);
		gene.setHeader(CA_HEAD_TOPIC, topic);
		gene.setHeader(CA_HEAD_EPHOST, this.getSelfEndpoint().getHost());
		gene.setHeader(CA_HEAD_EPPORT, Integer.toString(this.getSelfEndpoint().getPort()));
		gene.setPayload(json.toString());
		DelivererTask task = this.borrowDelivererTask(this.getSelfEndpoint(), gene);
		executor.execute(task);
		return true;
	}
	
	private DelivererTask borrowDelivererTask(Endpoint endpoint, Gene gene) {
		// Reuses an idle task when the pool has one; otherwise a new task is created, so the pool
		// never limits how many deliveries run.
		DelivererTask task = this.delivererTaskQueue.poll();
		if (null == task) {
			return new DelivererTask(endpoint, gene);
		}
		
		task.reset(endpoint, gene);
		return task;
	}
	
	private void returnDelivererTask(DelivererTask task) {
		// Caps idle tasks at maxDelivererTaskQueue; the size check and the offer are separate
		// steps, so the queue can briefly exceed the cap under concurrent returns.
		if (this.delivererTaskQueue.size() >= this.maxDelivererTaskQueue) {
			return;
		}
		this.delivererTaskQueue.offer(task);
	}
	
	private PackDelivererTask borrowPackDelivererTask(Endpoint endpoint, Gene gene) {
		PackDelivererTask task = this.packDelivererTaskQueue.poll();
		if (null == task) {
			return new PackDelivererTask(endpoint, gene);
		}
		
		task.reset(endpoint, gene);
		return task;
	}
	
	private void returnPackDelivererTask(PackDelivererTask task) {
		// Same cap rule as returnDelivererTask, using maxPackDelivererTaskQueue.
		if (this.packDelivererTaskQueue.size() >= this.maxPackDelivererTaskQueue) {
			return;
		}
		this.packDelivererTaskQueue.offer(task);
	}
	
	/**
	 * Pooled runnable for one PUB gene; the endpoint is the sender, or this adapter's own endpoint
	 * for local deliveries.
	 */
	private class DelivererTask implements Runnable {

		private Endpoint endpoint;
		private Gene gene;
		
		public DelivererTask(Endpoint endpoint, Gene gene) {
			this.endpoint = endpoint;
			this.gene = gene;
		}
		
		/**
		 * Rebinds a pooled task to a new gene; the borrow methods call it only on tasks taken back
		 * out of the queue.
		 */
		public void reset(Endpoint endpoint, Gene gene) {
			this.endpoint = endpoint;
			this.gene = gene;
		}
		
		@Override
		public void run() {
			String topic = this.gene.getHeader(CA_HEAD_TOPIC);
			String payload = this.gene.getPayload();
			
			JSONObject json = null;
			try {
				// A payload that is not a JSON object is logged and the task goes back to the pool
				// without calling any listener.
				json = new JSONObject(payload);
			} catch (JSONException e) {
				Logger.w(getClass(), "", e);
				returnDelivererTask(this);
				return;
			}
			
			// Null when the payload has no "stuffs" key or a stuff fails to parse; listeners then
			// get the raw JSONObject instead.
			Primitive primitive = CelletAdapter.toPrimitive(json);
			for (CelletAdapterListener listener : listeners) {
				if (null == primitive) {
					listener.onDelivered(topic, this.endpoint, json);
				}
				else {
					listener.onDelivered(topic, this.endpoint, primitive);
				}
			}
			
			returnDelivererTask(this);
		}
		
	}
	
	/**
	 * Pooled runnable for one PAPUB gene, calling each listener once with the whole topic list
	 * rather than once per topic.
	 */
	private class PackDelivererTask implements Runnable {
		
		private Endpoint endpoint;
		private Gene gene;

		public PackDelivererTask(Endpoint endpoint, Gene gene) {
			this.endpoint = endpoint;
			this.gene = gene;
		}

		public void reset(Endpoint endpoint, Gene gene) {
			this.endpoint = endpoint;
			this.gene = gene;
		}
		
		@Override
		public void run() {
			JSONObject payload = null;
			try {
				// A malformed payload, or missing topics or data keys, skips every listener; the
				// finally block still returns the task to the pool.
				payload = new JSONObject(this.gene.getPayload());
				JSONArray topicsJson = payload.getJSONArray(CA_JSON_TOPICS);
				JSONObject dataJson = payload.getJSONObject(CA_JSON_DATA);
				
				ArrayList<String> topics = new ArrayList<String>();
				int len = topicsJson.length();
				for (int i = 0; i < len; i++) {
					topics.add(topicsJson.getString(i));
				}
				
				Primitive primitive = CelletAdapter.toPrimitive(dataJson);
				for (CelletAdapterListener listener : listeners) {
					if (null == primitive) {
						listener.onDelivered(topics, this.endpoint, dataJson);
					}
					else {
						listener.onDelivered(topics, this.endpoint, primitive);
					}
				}
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			finally {
				returnPackDelivererTask(this);
			}
		}		
	}
	
	/**
	 * Encodes each Stuff as {"l": literal code, "v": value} inside a "stuffs" array; a put failure
	 * leaves that element empty but still appends it.
	 */
	private static JSONObject toJSON(Primitive primitive) {
		JSONArray array = new JSONArray();
		int len = primitive.numStuff();
		for (int i = 0; i < len; i++) {
			Stuff stuff = primitive.getStuff(i);
			
			JSONObject sj = new JSONObject();
			
			LiteralBase lb = stuff.getLiteralBase();
			try {
				switch (lb) {
				case STRING:
					sj.put("l", LiteralBase.STRING.getCode());
					sj.put("v", stuff.getValueAsString());
					break;
				case INT:
					sj.put("l", LiteralBase.INT.getCode());
					sj.put("v", stuff.getValueAsInt());
					break;
				case LONG:
					sj.put("l", LiteralBase.LONG.getCode());
					sj.put("v", stuff.getValueAsLong());
					break;
				case FLOAT:
					sj.put("l", LiteralBase.FLOAT.getCode());
					sj.put("v", stuff.getValueAsFloat());
					break;
				case DOUBLE:
					sj.put("l", LiteralBase.DOUBLE.getCode());
					sj.put("v", stuff.getValueAsDouble());
					break;
				case BOOL:
					sj.put("l", LiteralBase.BOOL.getCode());
					sj.put("v", stuff.getValueAsBool());
					break;
				case JSON:
					sj.put("l", LiteralBase.JSON.getCode());
					sj.put("v", stuff.getValueAsJson());
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(sj);
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put("stuffs", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * Inverse of toJSON; any missing field or JSON type mismatch discards the whole Primitive and
	 * returns null.
	 */
	private static Primitive toPrimitive(JSONObject json) {
		if (!json.has("stuffs")) {
			return null;
		}
		
		Primitive primitive = new Primitive();
		
		try {
			JSONArray array = json.getJSONArray("stuffs");
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject sj = array.getJSONObject(i);
				
				// The "l" code is cast to a byte before LiteralBase.parseLiteralBase maps it back
				// to the literal type.
				LiteralBase lb = LiteralBase.parseLiteralBase((byte) sj.getInt("l"));
				switch (lb) {
				case STRING:
					{
						String s = sj.getString("v");
						primitive.commit(new Stuff(s));
					}
					break;
				case INT:
					{
						int v = sj.getInt("v");
						primitive.commit(new Stuff(v));
					}
					break;
				case LONG:
					{
						long v = sj.getLong("v");
						primitive.commit(new Stuff(v));
					}
					break;
				case FLOAT:
					{
						// JSON keeps no separate float type, so the value is read as a double and
						// narrowed back to float.
						double v = sj.getDouble("v");
						primitive.commit(new Stuff((float)v));
					}
					break;
				case DOUBLE:
					{
						double v = sj.getDouble("v");
						primitive.commit(new Stuff(v));
					}
					break;
				case BOOL:
					{
						boolean v = sj.getBoolean("v");
						primitive.commit(new Stuff(v));
					}
					break;
				case JSON:
					{
						JSONObject v = sj.getJSONObject("v");
						primitive.commit(new Stuff(v));
					}
					break;
				}
			}
		} 
		catch (JSONException e) {
			Logger.w("Primitive", "Format Error", e);
			primitive = null;
		}
		
		return primitive;
	}
	
}
