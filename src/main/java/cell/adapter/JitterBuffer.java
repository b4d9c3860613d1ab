package cell.adapter;

import cell.adapter.gene.Gene;
import cell.adapter.gene.GeneHeader;
import cell.core.net.Endpoint;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * 抖动缓冲
 * Orders each sender's genes by their Seq header. An entity that arrives ahead of the one
 * expected is held and reported by fireJitter; a gap still open after GAP_WAIT milliseconds is
 * skipped, so one lost datagram does not stop delivery.
 */
public class JitterBuffer {

	/**
	 * How long a gap in a sender's sequence may stay open.
	 */
	private static final long GAP_WAIT = 200;

	/**
	 * A sequence number this far behind the expected one means the sender started over.
	 */
	private static final long RESTART_DISTANCE = 1000;

	protected volatile boolean running = true;

	private HashMap<Endpoint, Sender> senders = new HashMap<Endpoint, Sender>();

	private LinkedList<Entity> ready = new LinkedList<Entity>();

	public JitterBuffer() {
	}

	/**
	 * Puts a received gene in, after the earlier ones of its sender.
	 */
	public void put(Endpoint endpoint, Gene gene) {
		Entity entity = new Entity(endpoint, gene);
		String seqValue = gene.getHeader(GeneHeader.Seq);

		synchronized (this) {
			// A gene without a Seq header skips ordering and is ready at once.
			if (null == seqValue) {
				this.ready.add(entity);
				this.notifyAll();
				return;
			}
			// A non-numeric Seq makes parseLong throw here, and the gene is not queued.
			entity.seq = Long.parseLong(seqValue);

			Sender sender = this.senders.get(endpoint);
			if (null == sender) {
				// The first gene from a sender sets where its sequence starts.
				sender = new Sender(entity.seq);
				this.senders.put(endpoint, sender);
			}

			// A late entity is delivered out of order rather than dropped. For example, with 2000
			// expected, seq 1 is 1999 behind, which is more than RESTART_DISTANCE. The entities
			// already held are flushed, and 2 becomes the next expected number.
			if (entity.seq < sender.expected) {
				// Late, or the sender started over
				if (sender.expected - entity.seq > RESTART_DISTANCE) {
					sender.skipGap();
					sender.expected = entity.seq + 1;
				}
				this.ready.add(entity);
			}
			else if (entity.seq == sender.expected) {
				this.ready.add(entity);
				sender.expected = entity.seq + 1;
				sender.drain();
			}
			else {
				sender.pending.put(entity.seq, entity);
				// The wait counts from when the gap opened, not from the latest arrival.
				if (0 == sender.gapSince) {
					sender.gapSince = System.currentTimeMillis();
				}
				// With 10 expected and seq 13 arriving, delta is 3.
				this.fireJitter(entity, (int) (entity.seq - sender.expected), System.currentTimeMillis());
			}

			this.notifyAll();
		}
	}

	/**
	 * Waits for the next in-order entities and moves them into the list.
	 * @return the number of entities added, 0 once the buffer is closed
	 */
	public int accept(List<Entity> list) {
		synchronized (this) {
			while (this.running) {
				for (Sender sender : this.senders.values()) {
					// Gaps are only skipped here, so a consumer must keep calling accept. Waking
					// every GAP_WAIT / 2 = 100 ms skips a gap within about 200 to 300 ms.
					if (sender.gapSince > 0 && System.currentTimeMillis() - sender.gapSince >= GAP_WAIT) {
						sender.skipGap();
					}
				}

				if (!this.ready.isEmpty()) {
					int num = this.ready.size();
					// Entities of all senders come out together. Only each sender's own order is
					// kept.
					list.addAll(this.ready);
					this.ready.clear();
					return num;
				}

				try {
					this.wait(GAP_WAIT / 2);
				} catch (InterruptedException e) {
					// An interrupt returns 0, the same as a closed buffer.
					return 0;
				}
			}
		}
		return 0;
	}

	public void close() {
		synchronized (this) {
			this.running = false;
			this.notifyAll();
		}
	}

	/**
	 * Called when an entity arrives ahead of its turn.
	 * @param delta how far ahead of the expected sequence number it is
	 */
	protected void fireJitter(Entity entity, int delta, long timestamp) {
	}

	/**
	 * One sender's expected sequence number and the entities held back.
	 */
	private class Sender {

		private long expected;

		private TreeMap<Long, Entity> pending = new TreeMap<Long, Entity>();

		private long gapSince = 0;

		private Sender(long first) {
			this.expected = first;
		}

		/**
		 * Moves the held entities that are now in turn.
		 */
		private void drain() {
			// This runs under the JitterBuffer lock and adds to the outer ready list.
			Entity next = this.pending.remove(this.expected);
			while (null != next) {
				ready.add(next);
				++this.expected;
				next = this.pending.remove(this.expected);
			}
			// If entities are still held, the remaining gap gets a fresh GAP_WAIT.
			this.gapSince = this.pending.isEmpty() ? 0 : System.currentTimeMillis();
		}

		/**
		 * Gives up on the missing entities and goes on from the first one held.
		 */
		private void skipGap() {
			if (this.pending.isEmpty()) {
				this.gapSince = 0;
				return;
			}
			// With 5 expected and 7 and 8 held, 7 and 8 become ready and 9 is expected next.
			this.expected = this.pending.firstKey();
			this.drain();
		}
	}

	public static class Entity {

		private Endpoint endpoint;

		private Gene gene;

		private long seq;

		protected Entity(Endpoint endpoint, Gene gene) {
			this.endpoint = endpoint;
			this.gene = gene;
		}

		public Endpoint getEndpoint() {
			return this.endpoint;
		}

		public Gene getGene() {
			return this.gene;
		}
	}

}
