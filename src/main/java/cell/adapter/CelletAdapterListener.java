package cell.adapter;

import cell.core.net.Endpoint;
import cell.core.talk.Primitive;
import org.json.JSONObject;

import java.util.List;

/**
 * Cellet 适配器监听器
 * Deliveries are called on the adapter's delivery threads.
 */
public interface CelletAdapterListener {

	/**
	 * A PUB on one topic carrying a Primitive.
	 */
	public void onDelivered(String topic, Endpoint endpoint, Primitive primitive);

	/**
	 * A PUB on one topic carrying plain JSON.
	 */
	public void onDelivered(String topic, Endpoint endpoint, JSONObject json);

	/**
	 * A PAPUB for the topics that the receiving endpoint subscribed to, carrying a Primitive.
	 */
	public void onDelivered(List<String> topics, Endpoint endpoint, Primitive primitive);

	/**
	 * A PAPUB for the topics that the receiving endpoint subscribed to, carrying plain JSON.
	 */
	public void onDelivered(List<String> topics, Endpoint endpoint, JSONObject json);

	/**
	 * Only the topic and the endpoint are passed, with no cause.
	 */
	public void onSubscribeFailed(String topic, Endpoint endpoint);

	/**
	 * Only the topic and the endpoint are passed, with no cause.
	 */
	public void onUnsubscribeFailed(String topic, Endpoint endpoint);

}
