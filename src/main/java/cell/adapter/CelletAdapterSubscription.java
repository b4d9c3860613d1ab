package cell.adapter;

import cell.core.net.Endpoint;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 订阅关系
 * Which remote endpoints subscribed to which topic. Read from delivery threads while SUB and
 * UNSUB change it.
 */
public class CelletAdapterSubscription {

	/**
	 * The map is concurrent so that containsTopic can read without the lock. Every change goes
	 * through a synchronized method.
	 */
	private ConcurrentHashMap<String, Vector<Endpoint>> topics;

	public CelletAdapterSubscription() {
		this.topics = new ConcurrentHashMap<String, Vector<Endpoint>>();
	}

	/**
	 * An endpoint is kept once per topic.
	 */
	public synchronized void addSubscription(String topic, Endpoint endpoint) {
		Vector<Endpoint> list = this.topics.get(topic);
		if (null == list) {
			list = new Vector<Endpoint>();
			this.topics.put(topic, list);
		}

		// Duplicates are found by Endpoint.equals, so equal endpoints count as one subscriber.
		if (!list.contains(endpoint)) {
			list.add(endpoint);
		}
	}

	/**
	 * A topic with no endpoint left is removed.
	 */
	public synchronized void removeSubscription(String topic, Endpoint endpoint) {
		Vector<Endpoint> list = this.topics.get(topic);
		if (null == list) {
			return;
		}

		list.remove(endpoint);
		// Dropping the empty list makes containsTopic false once the last subscriber leaves.
		if (list.isEmpty()) {
			this.topics.remove(topic);
		}
	}

	public boolean containsTopic(String topic) {
		return this.topics.containsKey(topic);
	}

	/**
	 * Returns a copy of the topic's endpoints, or null when the topic has none.
	 */
	public synchronized Vector<Endpoint> getEndpoints(String topic) {
		Vector<Endpoint> list = this.topics.get(topic);
		if (null == list) {
			return null;
		}

		// This copy lets a caller iterate while SUB and UNSUB change the stored list.
		return new Vector<Endpoint>(list);
	}

	/**
	 * Returns a copy of every topic with its endpoints.
	 */
	public synchronized Map<String, Vector<Endpoint>> getAllTopics() {
		HashMap<String, Vector<Endpoint>> result = new HashMap<String, Vector<Endpoint>>();
		for (Map.Entry<String, Vector<Endpoint>> e : this.topics.entrySet()) {
			result.put(e.getKey(), new Vector<Endpoint>(e.getValue()));
		}
		return result;
	}

}
