/*
 * Tests publish and subscribe between CelletAdapter instances on loopback ports. Each test starts
 * adapters through start, which attaches a Deliveries listener and records the adapter so tearDown
 * always tears it down. pair links two adapters in both directions and waits until each counts the
 * other online. Deliveries turns every callback from the adapters' threads into a queue entry,
 * which the test thread polls with a timeout. The tests cover the subscribe, publish and
 * unsubscribe round trip, multi-topic publishing, local delivery, unreachable peers, subscriptions
 * made offline, ordered delivery and recovery from a gene that throws.
 */
package cell.adapter;

import static cell.adapter.NucleusAdapterTest.await;
import static cell.adapter.NucleusAdapterTest.freePort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import cell.adapter.gene.Gene;
import cell.core.net.Endpoint;
import cell.core.talk.LiteralBase;
import cell.core.talk.Primitive;
import cell.core.talk.Stuff;

public class CelletAdapterTest {

	/**
	 * Holds every adapter that start created, so tearDown can end each one even when an assertion
	 * fails part way.
	 */
	private List<CelletAdapter> adapters = new ArrayList<CelletAdapter>();

	/**
	 * Each delivery as {topics, endpoint, Primitive or JSONObject}; failures as "subFailed topic".
	 */
	static class Deliveries implements CelletAdapterListener {

		/**
		 * Entries are {topics, endpoint, payload}. The single-topic callbacks wrap their topic in
		 * a list, so a test compares List values whichever overload the adapter calls.
		 */
		LinkedBlockingQueue<Object[]> delivered = new LinkedBlockingQueue<Object[]>();
		LinkedBlockingQueue<String> failures = new LinkedBlockingQueue<String>();

		public void onDelivered(String topic, Endpoint endpoint, Primitive primitive) {
			// List.of rejects null elements, so a null topic here would throw inside the callback
			// rather than be recorded.
			this.delivered.add(new Object[]{List.of(topic), endpoint, primitive});
		}

		public void onDelivered(String topic, Endpoint endpoint, JSONObject json) {
			this.delivered.add(new Object[]{List.of(topic), endpoint, json});
		}

		public void onDelivered(List<String> topics, Endpoint endpoint, Primitive primitive) {
			this.delivered.add(new Object[]{topics, endpoint, primitive});
		}

		public void onDelivered(List<String> topics, Endpoint endpoint, JSONObject json) {
			this.delivered.add(new Object[]{topics, endpoint, json});
		}

		public void onSubscribeFailed(String topic, Endpoint endpoint) {
			// The test for unreachable endpoints compares this text verbatim, so its format must
			// stay "subFailed topic host:port".
			this.failures.add("subFailed " + topic + " " + endpoint);
		}

		public void onUnsubscribeFailed(String topic, Endpoint endpoint) {
			this.failures.add("unsubFailed " + topic + " " + endpoint);
		}

		Object[] next() throws InterruptedException {
			// Returns null after three seconds with nothing delivered, so a caller that indexes
			// the result fails with an exception instead of hanging.
			return this.delivered.poll(3, TimeUnit.SECONDS);
		}
	}

	private CelletAdapter start(int port, boolean ordered, Deliveries deliveries) {
		// Naming the adapter after its port keeps every adapter's name distinct within a test.
		CelletAdapter adapter = new CelletAdapter("cellet-" + port, "127.0.0.1", port, ordered);
		adapter.addListener(deliveries);
		this.adapters.add(adapter);
		// The adapter is added to the list before setup is asserted, so tearDown still tears it
		// down if setup fails.
		assertTrue(adapter.setup());
		return adapter;
	}

	/**
	 * Two adapters that list each other, both online.
	 */
	private CelletAdapter[] pair(boolean ordered, Deliveries a, Deliveries b) throws Exception {
		final CelletAdapter ca = start(freePort(), ordered, a);
		final CelletAdapter cb = start(freePort(), ordered, b);
		// Each side lists the other, so both count exactly one online endpoint once the link is
		// up, which is what the wait below checks.
		ca.addEndpoint(cb.getSelfEndpoint());
		cb.addEndpoint(ca.getSelfEndpoint());
		assertTrue(await(5000, () -> ca.getOnlineEndpointsNum() == 1 && cb.getOnlineEndpointsNum() == 1));
		return new CelletAdapter[]{ca, cb};
	}

	@After
	public void tearDown() {
		for (CelletAdapter adapter : this.adapters) {
			adapter.teardown();
		}
	}

	@Test
	public void subscribePublishAndUnsubscribe() throws Exception {
		Deliveries da = new Deliveries();
		Deliveries db = new Deliveries();
		CelletAdapter[] p = pair(false, da, db);
		CelletAdapter a = p[0];
		CelletAdapter b = p[1];

		// Subscribing must return within two seconds, which shows the peer's SUB_ACK ended the
		// wait rather than a timeout.
		long begin = System.currentTimeMillis();
		b.subscribe("news");
		assertTrue("SUB_ACK ends the wait", System.currentTimeMillis() - begin < 2000);
		assertTrue(a.hasTopicSubscription("news"));
		// A snapshot row is {topic, subscriber endpoint as text}, and this is the only
		// subscription on a.
		assertArrayEquals(new String[]{"news", b.getSelfEndpoint().toString()}, a.snapshootSubscription().get(0));

		// One Stuff per literal kind: a string with a non-ASCII character, an int, a long above 32
		// bits (1L << 40 = 1099511627776), a float, a double, a boolean and JSON. Each must arrive
		// with its value and literal base unchanged.
		Primitive primitive = new Primitive();
		primitive.commit(new Stuff("text ✓"));
		primitive.commit(new Stuff(7));
		primitive.commit(new Stuff(1L << 40));
		primitive.commit(new Stuff(0.1f));
		primitive.commit(new Stuff(2.5d));
		primitive.commit(new Stuff(true));
		primitive.commit(new Stuff(new JSONObject("{\"x\":[1]}")));
		assertTrue(a.publish("news", primitive));

		Object[] got = db.next();
		assertEquals(List.of("news"), got[0]);
		assertEquals(a.getSelfEndpoint(), got[1]);
		Primitive pr = (Primitive) got[2];
		assertEquals(7, pr.numStuff());
		assertEquals(LiteralBase.STRING, pr.getStuff(0).getLiteralBase());
		assertEquals("text ✓", pr.getStuff(0).getValueAsString());
		assertEquals(7, pr.getStuff(1).getValueAsInt());
		assertEquals(1L << 40, pr.getStuff(2).getValueAsLong());
		assertEquals(LiteralBase.FLOAT, pr.getStuff(3).getLiteralBase());
		// A delta of zero demands exact equality, so 0.1f must come back bit for bit.
		assertEquals(0.1f, pr.getStuff(3).getValueAsFloat(), 0f);
		assertEquals(LiteralBase.DOUBLE, pr.getStuff(4).getLiteralBase());
		assertEquals(2.5d, pr.getStuff(4).getValueAsDouble(), 0d);
		assertTrue(pr.getStuff(5).getValueAsBool());
		assertEquals(1, pr.getStuff(6).getValueAsJson().getJSONArray("x").getInt(0));

		a.publish("news", new JSONObject("{\"plain\":true}"));
		assertTrue(((JSONObject) db.next()[2]).getBoolean("plain"));

		// Once b has unsubscribed, publish returns false because no subscriber is left, and no
		// delivery arrives within 500 ms.
		b.unsubscribe("news");
		assertFalse(a.hasTopicSubscription("news"));
		assertFalse(a.publish("news", primitive));
		assertNull(db.delivered.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void publishToSeveralTopicsSendsOnePackPerEndpoint() throws Exception {
		Deliveries da = new Deliveries();
		Deliveries db = new Deliveries();
		CelletAdapter[] p = pair(false, da, db);
		p[1].subscribe("t1");
		p[1].subscribe("t2");

		// t1 appears twice and t3 has no subscriber, yet b receives one delivery listing t1 and
		// t2. The 300 ms poll below shows no second copy follows.
		p[0].publish(List.of("t1", "t2", "t1", "t3"), new JSONObject("{\"n\":1}"));
		Object[] got = db.next();
		assertEquals(List.of("t1", "t2"), got[0]);
		assertEquals(1, ((JSONObject) got[2]).getInt("n"));
		assertNull(db.delivered.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void ownTopicIsDeliveredLocally() throws Exception {
		Deliveries da = new Deliveries();
		// A lone adapter with no peers, so any delivery can only come from itself.
		CelletAdapter a = start(freePort(), false, da);
		a.subscribe("self");

		Primitive primitive = new Primitive();
		primitive.commit(new Stuff("here"));
		assertTrue(a.publish("self", primitive));
		Object[] got = da.next();
		assertEquals(a.getSelfEndpoint(), got[1]);
		assertEquals("here", ((Primitive) got[2]).getStuff(0).getValueAsString());
		// No one holds "other", so publish reports false.
		assertFalse(a.publish("other", primitive));
	}

	@Test
	public void subscribeToUnreachableEndpointIsReported() throws Exception {
		Deliveries da = new Deliveries();
		final CelletAdapter a = start(freePort(), false, da);
		// The port was free when probed, so no adapter answers at this endpoint.
		final Endpoint nobody = new Endpoint("127.0.0.1", freePort());
		a.addEndpoint(nobody);
		assertTrue(await(10000, () -> a.isFailureEndpoint(nobody)));

		long begin = System.currentTimeMillis();
		// Since the endpoint is already marked failed, this subscribe must return within two
		// seconds and report exactly one subFailed.
		a.subscribe(nobody, "lost");
		assertTrue("the failure ends the wait", System.currentTimeMillis() - begin < 2000);
		assertEquals("subFailed lost " + nobody, da.failures.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void subscriptionMadeOfflineIsSentOnConnect() throws Exception {
		Deliveries da = new Deliveries();
		Deliveries db = new Deliveries();
		final CelletAdapter a = start(freePort(), false, da);
		final CelletAdapter b = start(freePort(), false, db);
		// The subscription is made before b knows any endpoint; it must still reach a once b lists
		// a.
		b.subscribe("later");

		b.addEndpoint(a.getSelfEndpoint());
		assertTrue(await(5000, () -> a.hasTopicSubscription("later")));
		a.publish("later", new JSONObject("{\"ok\":1}"));
		assertEquals(1, ((JSONObject) db.next()[2]).getInt("ok"));
	}

	@Test
	public void orderedAdapterDeliversInPublishOrder() throws Exception {
		Deliveries da = new Deliveries();
		Deliveries db = new Deliveries();
		CelletAdapter[] p = pair(true, da, db);
		p[1].subscribe("seq");

		// 200 publishes back to back; the ordered adapter must hand them to b's listener as i = 0
		// to 199 in order, each within three seconds.
		for (int i = 0; i < 200; ++i) {
			p[0].publish("seq", new JSONObject().put("i", i));
		}
		for (int i = 0; i < 200; ++i) {
			assertEquals(i, ((JSONObject) db.next()[2]).getInt("i"));
		}
	}

	@Test
	public void orderedAdapterGoesOnAfterAGeneThatThrows() throws Exception {
		Deliveries da = new Deliveries();
		Deliveries db = new Deliveries();
		final CelletAdapter[] p = pair(true, da, db);
		// A SUB without its port header throws in onReceive
		Gene bad = new Gene(CelletAdapter.CA_GENE_SUB);
		bad.setHeader(CelletAdapter.CA_HEAD_TOPIC, "bad");
		// transport sends the raw gene from b to a, bypassing subscribe, so only a's onReceive
		// sees the missing header.
		assertTrue(p[1].transport(p[0].getSelfEndpoint(), bad));

		// A later subscription still takes effect within two seconds, so a's ordered processing
		// survived the exception, and the bad topic was never registered.
		p[1].subscribe("after");
		assertTrue(await(2000, () -> p[0].hasTopicSubscription("after")));
		assertFalse(p[0].hasTopicSubscription("bad"));
	}

}
