/*
 * Runs two demonstrations in one process. First, a publisher and a subscriber CelletAdapter on
 * local ports 6001 and 6002 exchange one message on topic "news". Then two SharedMemory nodes on
 * ports 6101 and 6111 share one JSON value. Each part starts its peers, polls every 100 ms until
 * they are usable, acts, then stops them.
 */
import java.util.List;

import org.json.JSONObject;

import cell.adapter.CelletAdapter;
import cell.adapter.CelletAdapterListener;
import cell.adapter.extra.memory.SharedMemory;
import cell.adapter.extra.memory.SharedMemoryConfig;
import cell.core.net.Endpoint;
import cell.core.talk.Primitive;
import cell.core.talk.Stuff;

/**
 * Two CelletAdapters, one subscribing and one publishing, and two SharedMemory nodes, a value put
 * on one read on the other.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// Publish/subscribe
		CelletAdapter publisher = new CelletAdapter("publisher", "127.0.0.1", 6001);
		CelletAdapter subscriber = new CelletAdapter("subscriber", "127.0.0.1", 6002);
		subscriber.addListener(new CelletAdapterListener() {
			// Only this overload prints, reading the delivered primitive's first Stuff as a
			// string; every other callback is left empty.
			public void onDelivered(String topic, Endpoint endpoint, Primitive primitive) {
				System.out.println("Delivered on '" + topic + "': " + primitive.getStuff(0).getValueAsString());
			}
			public void onDelivered(String topic, Endpoint endpoint, JSONObject json) {
			}
			public void onDelivered(List<String> topics, Endpoint endpoint, Primitive primitive) {
			}
			public void onDelivered(List<String> topics, Endpoint endpoint, JSONObject json) {
			}
			public void onSubscribeFailed(String topic, Endpoint endpoint) {
			}
			public void onUnsubscribeFailed(String topic, Endpoint endpoint) {
			}
		});
		publisher.setup();
		subscriber.setup();
		// Each adapter lists the other's own endpoint, and the loop below waits until the
		// subscriber counts at least one online endpoint before it subscribes.
		publisher.addEndpoint(subscriber.getSelfEndpoint());
		subscriber.addEndpoint(publisher.getSelfEndpoint());
		while (subscriber.getOnlineEndpointsNum() == 0) {
			Thread.sleep(100);
		}

		subscriber.subscribe("news");
		Primitive primitive = new Primitive();
		primitive.commit(new Stuff("Hello, subscriber"));
		publisher.publish("news", primitive);
		// The half-second pause gives the delivery time to reach the listener before both adapters
		// are torn down.
		Thread.sleep(500);

		publisher.teardown();
		subscriber.teardown();

		// Shared memory
		List<Endpoint> nodes = List.of(new Endpoint("127.0.0.1", 6101), new Endpoint("127.0.0.1", 6111));
		// Both nodes get the same two-endpoint list, each passing its own entry as the first
		// argument.
		SharedMemory one = new SharedMemory(new SharedMemoryConfig(nodes.get(0), nodes));
		SharedMemory two = new SharedMemory(new SharedMemoryConfig(nodes.get(1), nodes));
		one.start();
		two.start();
		while (!one.isReady() || !two.isReady()) {
			Thread.sleep(100);
		}

		one.put("greeting", new JSONObject().put("text", "Hello from node one"));
		// The value is put on node one and read back through node two.
		System.out.println("Read on node two: " + two.get("greeting"));

		one.stop();
		two.stop();
		System.exit(0);
	}

}
