/*
 * Runs one node of a cluster-wide key-to-JSON store. Values this node holds live in a local
 * repository. A route table records keys held by other nodes, and a pipeline carries protocol
 * messages between nodes. An optional pedestal connector backs values up and fills local misses.
 * Incoming messages reach onEvent, which hands each one to a pooled EventTask on the executor; the
 * task dispatches on the message name. Reads and locks go to the routed holder while it is
 * connected, and otherwise use local data, then the pedestal. start() must run before other calls
 * because it creates the pipeline, lock controller and vote manager, and stop() ends all public
 * operations.
 */
package cell.adapter.extra.memory;

import cell.adapter.extra.PedestalConnector;
import cell.adapter.extra.exception.LockException;
import cell.adapter.extra.protocol.CustomProtocol;
import cell.adapter.extra.protocol.DeleteProtocol;
import cell.adapter.extra.protocol.EscapeProtocol;
import cell.adapter.extra.protocol.FreeProtocol;
import cell.adapter.extra.protocol.GetProtocol;
import cell.adapter.extra.protocol.GetTimestampProtocol;
import cell.adapter.extra.protocol.KeyValueProtocol;
import cell.adapter.extra.protocol.LockProtocol;
import cell.adapter.extra.protocol.MoveProtocol;
import cell.adapter.extra.protocol.NewKeyProtocol;
import cell.adapter.extra.protocol.PursueProtocol;
import cell.adapter.extra.protocol.ReplaceProtocol;
import cell.adapter.extra.protocol.VoteProtocol;
import cell.core.net.Endpoint;
import cell.util.CachedQueueExecutor;
import cell.util.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cell.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class SharedMemory implements PipelineObserver, MORepositoryObserver {

	private SharedMemoryConfig config;
	/**
	 * Maps a key to the endpoints believed to hold it; any entry makes isLocal false for that key.
	 */
	private RouteTable routeTable;
	private VoteManager voteManager;
	private MORepository mor;
	private Pipeline pipeline;

	private ExecutorService executor;
	private PedestalConnector pedestalConn;
	private ConcurrentLinkedQueue<EventTask> eventTaskQueue;
	/**
	 * Created in start(); it serves lock requests whose holder is another node.
	 */
	private RemoteLockController rlc;
	/**
	 * One lock object per key, created lazily by getApplyMutex and dropped when the key is
	 * removed, freed or evicted, so route and ownership changes for a key are serialized.
	 */
	private ConcurrentHashMap<String, Object> applyMutexs;

	/**
	 * Set once by stop(); public operations turn into no-ops or return null afterwards.
	 */
	private AtomicBoolean stopped;

	/**
	 * Keys sent away by moveAllMemoryObjects that still await a NEW reply; onEvent removes each
	 * key as its reply arrives.
	 */
	private LinkedList<String> onlineSyncKeys;
	/**
	 * Endpoints that sent a non-ack escape message, each recorded at most once.
	 */
	private LinkedList<Endpoint> escapeList;
	/**
	 * Online endpoints whose escape ack broadcastEscape is still waiting for.
	 */
	private LinkedList<Endpoint> escapeAckRecord;

	/**
	 * Fixed marker value that putMagic stores, so a key with no data can still be created and
	 * locked.
	 */
	private JSONObject jsonMagic;

	private Timer timer;

	protected ArrayList<SharedMemoryListener> listeners;

	/**
	 * Per-key quality evaluator, created on the first apply of that key.
	 */
	private ConcurrentHashMap<String, QualityEvaluation> qualityMap;

	/**
	 * Set in the constructor and set again at the end of start(), once the node is ready.
	 */
	protected long startTime;

	/**
	 * True until a PUR message is handled while every configured endpoint is online; isReady
	 * reports the inverse.
	 */
	protected AtomicBoolean safeLatch;

	/**
	 * Handles one pipeline event on an executor thread. Instances are reused through
	 * borrowEventTask and returnEventTask, so event is reassigned for each use.
	 */
	protected class EventTask implements Runnable {
		private Pipeline.PipelineEvent event;

		public EventTask(Pipeline.PipelineEvent event) {
			this.event = event;
		}

		@Override
		public void run() {
			// Lock actions other than Response, Apply and Release are ignored.
			if (event.name.equals("LOCK")) {
				LockProtocol protocol = (LockProtocol)event.protocol;
				String protocolAction = protocol.getAction();
				if ("Response".equals(protocolAction)) {
					rlc.fireResponse(event.endpoint, protocol);
				}
				else if ("Apply".equals(protocolAction)) {
					rlc.fireApply(event.endpoint, protocol);
				}
				else if ("Release".equals(protocolAction)) {
					try {
						rlc.fireRelease(event.endpoint, protocol);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else if (event.name.equals("GET")) {
				// Serves a read from another node, which targets this node because its route table
				// names this node as holder.
				GetProtocol protocol = (GetProtocol)event.protocol;

				MemoryObject mo = mor.get(protocol.getKey());

				// On a local miss the pedestal copy is fetched and cached here, so later reads are
				// served locally.
				if (null == mo && null != pedestalConn) {
					JSONObject jsonMO = pedestalConn.syncGet(protocol.getKey());
					if (null != jsonMO) {
						mo = MemoryObject.convJSONToMO(jsonMO);
						mor.put(protocol.getKey(), mo);
					}
				}

				if (null == mo) {
					Logger.d(getClass(), "Get key '" + protocol.getKey() + "' failed");
				}

				// The reply reuses the request's serial number; a miss answers with a null value
				// and timestamp 0.
				long sn = protocol.getSN();
				KeyValueProtocol result = new KeyValueProtocol(sn, protocol.getKey(),
						(null != mo ? mo.value : null), (null != mo ? mo.timestamp : 0L));
				pipeline.sendProtocol(event.endpoint, result);
			}
			else if (event.name.equals("GTS")) {
				GetTimestampProtocol protocol = (GetTimestampProtocol)event.protocol;
				// The lock is ignored, so a timestamp query is answered even while the key is
				// locked.
				MemoryObject mo = mor.getIgnoreLock(protocol.getKey());

				long timestamp = null != mo ? mo.timestamp : 0L;

				long sn = protocol.getSN();
				KeyValueProtocol result = new KeyValueProtocol(sn, protocol.getKey(), null, timestamp);
				pipeline.sendProtocol(event.endpoint, result);
			}
			else if (event.name.equals("NEW")) {
				// Another node claims the key. Under the key's mutex the route now points to that
				// node and any local copy is dropped, so this node stops acting as holder.
				NewKeyProtocol protocol = (NewKeyProtocol)event.protocol;
				Object applyMutex = getApplyMutex(protocol.getKey());
				synchronized (applyMutex) {
					routeTable.update(protocol.getKey(), protocol.getEndpoint(), protocol.getTimestamp());
					mor.removeIgnoreLock(protocol.getKey(), false);
					if (Logger.isDebugLevel()) {
						Logger.d(getClass(), "Update route table: " + protocol.getKey() + " -> " +
								protocol.getEndpoint());
					}
				}
			}
			else if (event.name.equals("FREE")) {
				FreeProtocol protocol = (FreeProtocol)event.protocol;
				mor.free(protocol.getKey());
			}
			else if (event.name.equals("DEL")) {
				DeleteProtocol protocol = (DeleteProtocol)event.protocol;
				// A deletion removes both the local copy and the route, so the key disappears
				// whether it was held here or routed.
				mor.removeIgnoreLock(protocol.getKey(), true);
				routeTable.delete(protocol.getKey());
			}
			else if (event.name.equals("CUS")) {
				CustomProtocol protocol = (CustomProtocol)event.protocol;
				// Listeners receive custom messages in registration order, on an executor thread.
				for (SharedMemoryListener listener : listeners) {
					listener.onCustomProtocolReceived(SharedMemory.this, protocol);
				}
			}
			else if (event.name.equals("VOTE")) {
				// A vote whose voter is this node comes from the ESC branch and is cast once, then
				// broadcast. A peer's vote is recorded, and if it is accepted this node casts its
				// own vote on the same failure with a random score between 1 and MAX_VALUE-2.
				VoteProtocol protocol = (VoteProtocol)event.protocol;
				if (protocol.getVoter().equals(pipeline.getSelfEndpoint())) {
					if (!voteManager.hasVoted(protocol.getFailure(), pipeline.getSelfEndpoint())) {
						if (voteManager.vote(protocol)) {
							pipeline.broadcastProtocol(protocol);
						}
					}
				}
				else {
					if (voteManager.vote(protocol)) {
						if (!voteManager.hasVoted(protocol.getFailure(), pipeline.getSelfEndpoint())) {
							int score = Utils.randomInt(1, Integer.MAX_VALUE - 2);
							VoteProtocol vp = new VoteProtocol(protocol.getFailure(),
									pipeline.getSelfEndpoint(), score);
							if (voteManager.vote(vp)) {
								pipeline.broadcastProtocol(vp);
							}
						}
					}
				}
			}
			else if (event.name.equals("MOV")) {
				MoveProtocol protocol = (MoveProtocol)event.protocol;
				// The value handed over by a stopping node is stored through put, which also
				// announces this node as the new holder.
				updateMemoryObject(protocol);
			}
			else if (event.name.equals("REP")) {
				ReplaceProtocol protocol = (ReplaceProtocol)event.protocol;
				Endpoint oldEndpoint = protocol.getOldEndpoint();
				Endpoint newEndpoint = protocol.getNewEndpoint();
				// When this node replaces the old endpoint, routes to it are cleared, since the
				// keys now resolve locally. Otherwise the routes are redirected to the new
				// endpoint with the current time.
				if (newEndpoint.equals(pipeline.getSelfEndpoint())) {
					routeTable.clearItemsWithDestination(oldEndpoint);
				}
				else {
					routeTable.replayDestination(oldEndpoint, newEndpoint, System.currentTimeMillis());
				}
			}
			else if (event.name.equals("ESC")) {
				EscapeProtocol protocol = (EscapeProtocol)event.protocol;
				// An ack only removes its sender from the set broadcastEscape is waiting on.
				if (protocol.isAck()) {
					synchronized (escapeAckRecord) {
						escapeAckRecord.remove(event.endpoint);
					}
				}
				else {
					synchronized (escapeList) {
						if (!escapeList.contains(event.endpoint)) {
							escapeList.add(event.endpoint);
						}
					}

					// An online-sync escape starts a vote on the leaving node as the failure, by
					// firing VOTE locally with this node as voter.
					if (protocol.isOnlineSync() && !stopped.get()) {
						int score = Utils.randomInt(1, Integer.MAX_VALUE - 2);
						VoteProtocol voteProtocol = new VoteProtocol(event.endpoint, pipeline.getSelfEndpoint(), score);
						pipeline.fireEvent("VOTE", voteProtocol);
					}
				}
			}
			else if (event.name.equals("PUR")) {
				// A peer that has just connected claims the keys it holds; each key is routed to
				// that peer under its mutex and the local copy is dropped.
				PursueProtocol protocol = (PursueProtocol)event.protocol;
				try {
					JSONArray keys = protocol.getKeys();
					for (int i = 0, size = keys.length(); i < size; ++i) {
						String key = keys.getString(i);
						Object applyMutex = getApplyMutex(key);
						synchronized (applyMutex) {
							routeTable.update(key, event.endpoint, protocol.getTimestamp());
							mor.removeIgnoreLock(key, false);

							if (Logger.isDebugLevel()) {
								Logger.d(getClass(), "Update route table: " + key + " -> " + event.endpoint);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// compareAndSet lets only one task open the latch, so listeners get onReady at
				// most once even when PUR tasks run concurrently.
				if (safeLatch.get()) {
					if (pipeline.getOnlineEndpointsNum() == pipeline.endpointList().size()
							&& safeLatch.compareAndSet(true, false)) {
						for (SharedMemoryListener listener : listeners) {
							listener.onReady(SharedMemory.this);
						}
					}
				}
			}

			// Clears the event and pools the task; a task whose branch throws is not pooled.
			returnEventTask(this);
		}
	}

	/**
	 * Builds only the parts that need no network; start() creates the rest.
	 */
	public SharedMemory(SharedMemoryConfig config) {
		this.config = config;

		routeTable = new RouteTable(config.routeTableName, config.capacity, config.expiry);
		executor = CachedQueueExecutor.newCachedQueueThreadPool(32);
		eventTaskQueue = new ConcurrentLinkedQueue<EventTask>();
		// The repository reports back to this object through preputMOR, removedMOR and
		// correctRemoved, and shares the executor.
		mor = new MORepository(this, executor);

		stopped = new AtomicBoolean(false);
		onlineSyncKeys = new LinkedList<String>();
		escapeList = new LinkedList<Endpoint>();
		escapeAckRecord = new LinkedList<Endpoint>();

		applyMutexs = new ConcurrentHashMap<String, Object>();
		listeners = new ArrayList<SharedMemoryListener>(2);
		qualityMap = new ConcurrentHashMap<String, QualityEvaluation>();
		safeLatch = new AtomicBoolean(true);

		try {
			// Parses a fixed literal, so the catch is not expected to run.
			jsonMagic = new JSONObject("{\"__JSONMagic__\":20200227}");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mor.setExpiry(config.expiry);

		startTime = System.currentTimeMillis();
	}

	public void start() {
		// Check local storage path
		File filepath = new File(config.storagePath);
		if (!filepath.exists()) {
			filepath.mkdirs();
		}
		filepath = null;

		routeTable.open(config.storagePath);

		String name = "SharedMemoryPipeline-" + config.host + ":" + config.port;
		// A fresh random id is used for the pipeline on every start.
		pipeline = new Pipeline(name, UUID.randomUUID().toString(), config.host, config.port);
		pipeline.setEventObserver(this);
		pipeline.setup();

		// Connect to other nodes
		for (Endpoint endpoint : config.nodes) {
			// Filter self node
			if (endpoint.getHost().equals(config.host) && endpoint.getPort() == config
					.port) {
				continue;
			}

			pipeline.addEndpoint(endpoint);
		}

		if (null != config.pedestal) {
			Logger.i(getClass(), "Connect to pedestal master: " + config.pedestal);
			pedestalConn = new PedestalConnector(config.pedestal, null);
			pedestalConn.setBackupPedestal(config.pedestalBackup);
			pedestalConn.setSyncTimeout(config.pedestalSyncTimeout);
			pedestalConn.start();

			mor.setPedestalConnector(pedestalConn);
		}

		// pedestalConn may be null here when no pedestal is configured.
		rlc = new RemoteLockController(mor, pedestalConn, pipeline, executor);

		voteManager = new VoteManager(pipeline);

		// Maintenance runs first after 1 s, then every 30 s; the null check prevents a second
		// timer.
		if (null == timer) {
			timer = new Timer();
			timer.schedule(new Maintenance(this), 1000, 30 * 1000);
		}

		boolean ready = false;
		// Polls every 10 ms with no time limit, so start() blocks until the pipeline, and the
		// pedestal if configured, report ready.
		do {
			if (null == pedestalConn) {
				ready = null != pipeline && pipeline.isReady();
			}
			else {
				ready = pedestalConn.isReady() && null != pipeline && pipeline.isReady();
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (!ready);

		// Measures from the moment the node became ready, not from construction.
		startTime = System.currentTimeMillis();
	}

	public void stop() {
		if (stopped.get()) {
			return;
		}
		// Set before anything is closed, so onEvent begins filtering messages right away.
		stopped.set(true);

		// Stop scheduler
		if (null != timer) {
			timer.cancel();
			timer.purge();
			timer = null;
		}

		rlc.close();

		mor.close();

		// Values are handed to peers only with online sync and no pedestal, because otherwise the
		// pedestal still holds them; the escape is broadcast after the moves have been
		// acknowledged or timed out.
		if (config.onlineSync && null == pedestalConn) {
			moveAllMemoryObjects();

			broadcastEscape();
		}

		voteManager.close();

		// Disconnect pedestal server
		if (null != pedestalConn) {
			pedestalConn.stop();
			pedestalConn = null;
		}

		// Stop pipeline
		if (null != pipeline) {
			pipeline.teardown();
			pipeline = null;
		}

		// Stop RouteTable
		if (null != routeTable) {
			routeTable.close();
			routeTable = null;
		}

		// The executor is shut down after the pipeline teardown, so no new events are submitted to
		// it.
		executor.shutdown();

		eventTaskQueue.clear();

		qualityMap.clear();
	}

	public SharedMemoryConfig getConfig() {
		return config;
	}

	public boolean isReady() {
		// Stays false until a PUR message has been handled while all endpoints were online.
		if (safeLatch.get()) {
			return false;
		}
		return true;
	}

	public void addListener(SharedMemoryListener listener) {
		// Adding a listener twice has no effect.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(SharedMemoryListener listener) {
		listeners.remove(listener);
	}

	public Endpoint getLocalEndpoint() {
		// The pipeline is null before start() and after stop().
		return pipeline.getSelfEndpoint();
	}

	public List<Endpoint> getHoldingList(String key) {
		RouteTable.Item item = routeTable.query(key);
		// Returns null when the key has no route entry.
		return (null != item ? item.getEndpoints() : null);
	}

	/**
	 * Looks in the local store first, ignoring locks. Next it asks the connected routed holder
	 * with a blocking timestamp request, then tries the pedestal. It returns 0 when none of them
	 * has the key.
	 */
	public long lastTimestamp(String key) {
		MemoryObject result = mor.getIgnoreLock(key);
		if (null != result) {
			return result.timestamp;
		}
		if (null == result) {
			RouteTable.Item item = routeTable.query(key);
			if (null != item && pipeline.hasConnected(item.getLastEndpoint())) {
				GetTimestampProtocol protocol = new GetTimestampProtocol(key);
				KeyValueProtocol kv = (KeyValueProtocol)pipeline.blockProtocol(item.getLastEndpoint(),
						protocol);
				return (null != kv ? kv.getTimestamp() : 0L);
			}

			JSONObject moJSON = null;

			if (null != pedestalConn && pedestalConn.isReady()) {
				moJSON = pedestalConn.syncGet(key);
			}

			if (null == moJSON) {
				Logger.d(getClass(), "Not find endpoint for key '" + key + "'");
			}
			else {
				result = MemoryObject.convJSONToMO(moJSON);
				mor.put(key, result);
				// A value fetched from the pedestal is cached here, so this node announces itself
				// as the holder.
				pipeline.broadcastProtocol(new NewKeyProtocol(key, pipeline.getSelfEndpoint(), result.timestamp));
			}
		}

		return (null != result ? result.timestamp : 0);
	}

	/**
	 * Does nothing after stop and throws when the key is locked here or remotely. Otherwise it
	 * stores the value with the current time and makes this node the key's holder.
	 */
	public void put(final String key, JSONObject json) throws LockException {
		if (stopped.get()) {
			return;
		}

		if (mor.isLockedKey(key) || rlc.isLockedKey(key)) {
			throw new LockException(key, "Lock contention is invalid - PUT");
		}

		// NEW is broadcast only for a key that is new locally. Overwriting a key already held here
		// sends no broadcast.
		boolean broadcast = !mor.containsKey(key);

		long timestamp = System.currentTimeMillis();
		MemoryObject mo = new MemoryObject(json, timestamp);
		if (!mor.put(key, mo)) {
			throw new LockException(key, "Put value to MOR error");
		}

		if (broadcast) {
			NewKeyProtocol protocol = new NewKeyProtocol(key, pipeline.getSelfEndpoint(), timestamp);
			pipeline.broadcastProtocol(protocol);
		}

		try {
			// A route entry means other nodes were named as holders. They are told directly that
			// this node now holds the key, and the route is dropped; any failure here is ignored.
			RouteTable.Item item = routeTable.query(key);
			if (null != item) {
				// route table has been dirty
				List<Endpoint> list = item.getEndpoints();
				for (Endpoint endpoint : list) {
					pipeline.sendProtocol(endpoint, new NewKeyProtocol(key, pipeline.getSelfEndpoint(),
							timestamp));
				}
				routeTable.delete(key);
			}
		}
		catch (Exception e) {
			// ignore
		}

		// Async put to pedestal
		if (null != pedestalConn && pedestalConn.isReady()) {
			pedestalConn.asynPut(key, MemoryObject.convMOToJSON(mo));
		}
	}

	/**
	 * Works like put without lock checks or pedestal writes, and stores the marker value. It is
	 * synchronized on this object.
	 */
	private synchronized void putMagic(final String key) {
		boolean broadcast = !mor.containsKey(key);

		long timestamp = System.currentTimeMillis();
		MemoryObject mo = new MemoryObject(jsonMagic, timestamp);
		mor.putIgnoreLock(key, mo, false);

		if (broadcast) {
			NewKeyProtocol protocol = new NewKeyProtocol(key, pipeline.getSelfEndpoint(), timestamp);
			pipeline.broadcastProtocol(protocol);
		}

		try {
			RouteTable.Item item = routeTable.query(key);
			if (null != item) {
				// route table has been dirty
				List<Endpoint> list = item.getEndpoints();
				for (Endpoint endpoint : list) {
					pipeline.sendProtocol(endpoint, new NewKeyProtocol(key, pipeline.getSelfEndpoint(),
							timestamp));
				}
				routeTable.delete(key);
			}
		}
		catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Unlike peek, this checks locks first, then prefers a connected routed holder over the local
	 * store, and falls back to the pedestal, caching and announcing what it finds.
	 */
	public JSONObject get(final String key) throws LockException {
		if (stopped.get()) {
			return null;
		}

		if (mor.isLockedKey(key) || rlc.isLockedKey(key)) {
			throw new LockException(key, "Lock contention is invalid - GET");
		}

		RouteTable.Item item = routeTable.query(key);
		if (null != item && pipeline.hasConnected(item.getLastEndpoint())) {
			GetProtocol protocol = new GetProtocol(key);
			KeyValueProtocol kv = (KeyValueProtocol)pipeline.blockProtocol(item.getLastEndpoint(),
					protocol);
			// A null reply from the holder is returned as null without any fallback to local or
			// pedestal data.
			return (null != kv ? kv.getValue() : null);
		}

		MemoryObject result = mor.get(key);
		if (null == result) {
			JSONObject moJSON = null;

			if (null != pedestalConn) {
				moJSON = pedestalConn.syncGet(key);
			}

			if (null == moJSON) {
				Logger.d(getClass(), "Not find endpoint for key '" + key + "'");
			}
			else {
				result = MemoryObject.convJSONToMO(moJSON);
				mor.put(key, result);
				pipeline.broadcastProtocol(new NewKeyProtocol(key, pipeline.getSelfEndpoint(), result.timestamp));
			}
		}

		return (null != result ? result.getValidValue() : null);
	}

	/**
	 * Peek value for force GET
	 */
	public JSONObject peek(final String key) {
		// Skips lock checks and looks locally before asking a routed holder.
		if (stopped.get()) {
			return null;
		}

		MemoryObject result = mor.get(key);

		if (null == result) {
			RouteTable.Item item = routeTable.query(key);
			if (null != item && pipeline.hasConnected(item.getLastEndpoint())) {
				GetProtocol protocol = new GetProtocol(key);
				KeyValueProtocol kv = (KeyValueProtocol)pipeline.blockProtocol(item.getLastEndpoint(),
						protocol);
				return (null != kv ? kv.getValue() : null);
			}

			JSONObject moJSON = null;

			if (null != pedestalConn) {
				moJSON = pedestalConn.syncGet(key);
			}

			if (null == moJSON) {
				Logger.d(getClass(), "Not find endpoint for key '" + key + "'");
			}
			else {
				result = MemoryObject.convJSONToMO(moJSON);
				mor.put(key, result);
				pipeline.broadcastProtocol(new NewKeyProtocol(key, pipeline.getSelfEndpoint(), result.timestamp));
			}
		}

		return (null != result ? result.getValidValue() : null);
	}

	public void remove(final String key) throws LockException {
		if (stopped.get()) {
			return;
		}

		if (mor.isLockedKey(key) || rlc.isLockedKey(key)) {
			throw new LockException(key, "Lock contention is invalid - REMOVE");
		}

		// Per-key state is cleared before the value is removed.
		qualityMap.remove(key);

		applyMutexs.remove(key);

		final MemoryObject mo = mor.remove(key);
		// A held value is deleted everywhere by broadcast. A routed one is too, with the current
		// time, so the holder and every other node's route drop it.
		if (null != mo) {
			DeleteProtocol protocol = new DeleteProtocol(key, mo.timestamp);
			pipeline.broadcastProtocol(protocol);
		}
		else {
			RouteTable.Item item = routeTable.query(key);
			if (null != item) {
				routeTable.delete(key);
				DeleteProtocol protocol = new DeleteProtocol(key, System.currentTimeMillis());
				pipeline.broadcastProtocol(protocol);
			}
		}

		// Async remove to pedestal
		if (null != pedestalConn) {
			pedestalConn.asynDelete(key);
		}
	}

	public void naturalize(final String key) throws LockException {
		if (stopped.get()) {
			return;
		}

		// The returned future is not used, so a failed apply leaves the key with its current
		// holder.
		apply(key, new LockFuture() {
			@Override
			public void acquired(String key) {
				// The key is taken over only if it has a value. The value is stored here, the route
				// is erased and this node announces itself as the holder, at the current time so
				// that other nodes route to it rather than to the old holder.
				JSONObject value = get();
				if (null == value) {
					return;
				}
				mor.putIgnoreLock(key, new MemoryObject(value, timestamp()), false);

				// Erase route item
				routeTable.delete(key);

				NewKeyProtocol protocol = new NewKeyProtocol(key, pipeline.getSelfEndpoint(),
						System.currentTimeMillis());
				pipeline.broadcastProtocol(protocol);
			}
		});
	}

	/**
	 * Claims ownership without taking the lock, only for a key with a local value, and announces
	 * the value's own timestamp rather than the current time.
	 */
	protected void naturalizeIgnoreLock(final String key) {
		if (stopped.get()) {
			return;
		}

		MemoryObject mo = mor.getIgnoreLock(key);
		if (null == mo) {
			return;
		}

		// Erase route item
		routeTable.delete(key);

		NewKeyProtocol protocol = new NewKeyProtocol(key, pipeline.getSelfEndpoint(), mo.timestamp);
		pipeline.broadcastProtocol(protocol);
	}

	/**
	 * Acts only when forced or when a pedestal is configured. A local value is freed and reported
	 * to listeners with its length. A routed key gets FREE sent to its last holder. It returns
	 * false when the key is found nowhere.
	 */
	public boolean free(String key, boolean force) {
		if (force || null != pedestalConn) {
			qualityMap.remove(key);

			applyMutexs.remove(key);

			MemoryObject mo = mor.free(key);
			if (null == mo) {
				RouteTable.Item item = routeTable.query(key);
				if (null == item) {
					return false;
				}
				FreeProtocol protocol = new FreeProtocol(key, System.currentTimeMillis());
				pipeline.sendProtocol(item.getLastEndpoint(), protocol);
			}
			else {
				for (SharedMemoryListener listener : listeners) {
					listener.onMemoryFree(this, key, mo.value, mo.length);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Locks a key, serialized per key by its mutex. A routed key with a connected holder is locked
	 * remotely and the future returns at once. Otherwise the key is locked locally, and this node
	 * first becomes its holder and refreshes it from the pedestal. It returns null when stopped or
	 * when locking fails.
	 */
	public LockFuture apply(final String key, LockFuture future) {
		if (stopped.get()) {
			return null;
		}

		Object applyMutex = getApplyMutex(key);

		synchronized (applyMutex) {
			RouteTable.Item item = routeTable.query(key);
			if (null != item && pipeline.hasConnected(item.getLastEndpoint())) {
				// The caller's future is wrapped so the remote lock controller can report the
				// outcome to it.
				rlc.apply(item.getLastEndpoint(), new RemoteLockFuture(rlc, key, future));
				return future;
			}

			/*
			 * Await waiting for key is free
			 */
			while (rlc.isLockedKey(key)) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			QualityEvaluation qe = qualityMap.get(key);
			if (null == qe) {
				qe = new QualityEvaluation(key, mor, pedestalConn);
				if (config.routeTableOptimizable) {
					// Enable optimizing route table function
					qe.enableOptimizeRouteTable(routeTable, this);
				}
				else {
					// Disable optimizing route table function
					qe.disableOptimizeRouteTable();
				}
				qualityMap.put(qe.getKey(), qe);
			}

			// A key not held here is claimed: its route is dropped and NEW is broadcast with the
			// current time.
			if (!mor.containsKey(key)) {
				routeTable.delete(key);

				// Broadcast key existing
				NewKeyProtocol protocol = new NewKeyProtocol(key, pipeline.getSelfEndpoint(),
						System.currentTimeMillis());
				pipeline.broadcastProtocol(protocol);
			}

			// When the evaluator approves, it runs on the executor and a local lock is tried at
			// once, skipping the pedestal refresh if that lock succeeds.
			if (qe.evaluate()) {
				executor.execute(qe);

				if (mor.apply(key, future)) {
					return future;
				}
			}

			if (null != pedestalConn && pedestalConn.isReady()) {
				if (Logger.isDebugLevel()) {
					Logger.d(getClass(), "Apply pedestal data for key: " + key);
				}

				long beginning = System.currentTimeMillis();
				JSONObject moJSON = pedestalConn.syncGet(key);

				if (null != moJSON) {
					MemoryObject mo = MemoryObject.convJSONToMO(moJSON);
					MemoryObject curMO = mor.getIgnoreLock(key);
					if (null != curMO) {
						// For example, pedestal 200 against local 150 replaces the value and
						// records a hit; 150 against 200, or equal times, keeps the local value
						// and records a miss.
						if (mo.timestamp > curMO.timestamp) {
							mor.putIgnoreLock(key, mo, false);
							qe.hitData(beginning, System.currentTimeMillis());
						}
						else {
							qe.missData(beginning, System.currentTimeMillis());
						}
					}
					else {
						mor.putIgnoreLock(key, mo, false);
						qe.newData(beginning, System.currentTimeMillis());
					}
				}
				else {
					// Nothing on the pedestal is recorded as lost data; locking still goes ahead
					// below.
					qe.loseData(beginning, System.currentTimeMillis());
				}
			}

			if (mor.apply(key, future)) {
				return future;
			}

			try {
				// With no value anywhere, the marker is stored so the repository has an entry to
				// lock.
				putMagic(key);

				if (!mor.apply(key, future)) {
					return null;
				}
			} catch (LockException e) {
				e.printStackTrace();
				return null;
			}

			return future;
		}
	}

	public LockFuture applyPut(final String key, final JSONObject value) {
		// The lock is released in finally, so it is freed even if put throws.
		return apply(key, new LockFuture(false) {
			@Override
			public void acquired(String key) {
				try {
					put(value);
				}
				finally {
					release();
				}
			}
		});
	}

	public LockFuture applyPut(final String key, final JSONObject value, final long timestamp) {
		return apply(key, new LockFuture(false) {
			@Override
			public void acquired(String key) {
				try {
					put(value, timestamp);
				}
				finally {
					release();
				}
			}
		});
	}

	public JSONObject applyGet(final String key) {
		// One-element arrays let the anonymous callback hand back its result and completion flag.
		final JSONObject[] ret = new JSONObject[]{null};
		final boolean[] done = new boolean[]{false};
		final Object mutex = new Object();
		LockFuture ctx = apply(key, new LockFuture(false) {
			@Override
			public void acquired(String key) {
				try {
					ret[0] = get();
				}
				catch (Exception e) {
					Logger.e(SharedMemory.this.getClass(), "applyGet", e);
				}
				finally {
					release();
					synchronized (mutex) {
						done[0] = true;
						mutex.notify();
					}
				}
			}
		});

		// Apply failed, so acquired will never run and there is nothing to wait for.
		if (null == ctx) {
			return null;
		}

		// Waits only while acquired has not finished yet, up to blockingTimeout.
		synchronized (mutex) {
			if (!done[0]) {
				try {
					mutex.wait(config.blockingTimeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// After a timeout this is still null, even if the callback later stores a value.
		return ret[0];
	}

	public LockFuture applyRemove(final String key) {
		// The lock is released in finally, so it is freed even if remove throws.
		return apply(key, new LockFuture(false) {
			@Override
			public void acquired(String key) {
				try {
					remove();
				}
				finally {
					release();
				}
			}
		});
	}


	public boolean contains(final String key) {
		// True if the key is held here or routed elsewhere.
		boolean result = mor.containsKey(key);
		if (!result) {
			result = routeTable.has(key);
		}
		return result;
	}

	public boolean hasLocked(final String key) {
		return mor.isLockedKey(key) || rlc.isLockedKey(key);
	}

	public boolean isLocal(String key) {
		// A key unknown anywhere also counts as local.
		return !routeTable.has(key);
	}

	public boolean isConnectedPedestal() {
		return (null != pedestalConn && pedestalConn.isReady());
	}

	public void reset() {
		// Clears local data and routes without telling peers or the pedestal.
		mor.content().clear();
		routeTable.reset();
		applyMutexs.clear();
		qualityMap.clear();
	}

	public void broadcast(CustomProtocol protocol) {
		pipeline.broadcastProtocol(protocol);
	}

	public void broadcast(List<Endpoint> endpoints, CustomProtocol protocol) {
		for (Endpoint endpoint : endpoints) {
			pipeline.sendProtocol(endpoint, protocol);
		}
	}

	//
	// Pipeline observer methods for Pipeline
	//

	@Override
	public void onEndpointConnected(final Endpoint endpoint) {
		if (Logger.isDebugLevel()) {
			Logger.d(getClass(), "Connected - " + endpoint);
		}

		// Runs on the executor so the pipeline callback returns at once. Every local key has its
		// route dropped under its mutex, and the key list is then claimed at the new peer through
		// asynPursue.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Keys need remove from route table
				ArrayList<String> keys = new ArrayList<String>();

				Iterator<Map.Entry<String, MemoryObject>> iter =
						mor.content().entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, MemoryObject> entry = iter.next();
					String key = entry.getKey();
					Object applyMutex = getApplyMutex(key);
					synchronized (applyMutex) {
						routeTable.delete(key);

						keys.add(key);
					}
				}

				if (!keys.isEmpty()) {
					// Synchronize keys to remote node
					asynPursue(endpoint, keys);
				}
			}
		});
	}

	@Override
	public void onEndpointDisconnected(final Endpoint endpoint) {
		if (Logger.isDebugLevel()) {
			Logger.d(getClass(), "Disconnected - " + endpoint);
		}

		// Remote lock requests pending at the lost endpoint are ended first.
		rlc.breakApply(endpoint);

		if (null != routeTable) {
			long time = System.currentTimeMillis();

			// Routes through the lost endpoint are dropped. Keys also held locally are announced
			// again with one shared time, so peers route them here.
			List<String> keys = routeTable.getKeys(endpoint);
			for (String key : keys) {
				Object applyMutex = getApplyMutex(key);
				synchronized (applyMutex) {
					routeTable.delete(key);

					if (mor.containsKey(key)) {
						// Broadcast key existing
						NewKeyProtocol protocol = new NewKeyProtocol(key, pipeline.getSelfEndpoint(), time);
						pipeline.broadcastProtocol(protocol);
					}
				}
			}
		}
	}

	@Override
	public void onEvent(Pipeline pipeline, Pipeline.PipelineEvent event) {
		// After stop, only NEW acks, ESC acks and LOCK messages are processed: they count down
		// keys moved by moveAllMemoryObjects(), end the wait of broadcastEscape(), and finish the
		// locks that the close of the lock controller and of the repository wait for.
		if (stopped.get() && !event.name.equals("ESC") && !event.name.equals("LOCK")) {
			if (event.name.equals("NEW")) {
				NewKeyProtocol protocol = (NewKeyProtocol)event.protocol;
				synchronized (onlineSyncKeys) {
					onlineSyncKeys.remove(protocol.getKey());
				}
			}
			return;
		}

		// A pooled task is reused when one is available.
		executor.execute(borrowEventTask(event));
	}

	/**
	 * Waits up to 1000 polls of 10 ms, about 10 s, for every awaited endpoint to ack or be marked
	 * failed, removing failed ones each round.
	 */
	private void broadcastEscape() {
		synchronized (escapeAckRecord) {
			escapeAckRecord.clear();
			escapeAckRecord.addAll(pipeline.getOnlineEndpoints());
		}

		long time = System.currentTimeMillis();
		pipeline.broadcastProtocol(new EscapeProtocol(time, config.onlineSync));

		int count = 1000;
		while (count > 0) {
			--count;

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// ignore
			}

			synchronized (escapeAckRecord) {
				Iterator<Endpoint> iter = escapeAckRecord.iterator();
				while (iter.hasNext()) {
					Endpoint endpoint = iter.next();
					if (pipeline.isFailureEndpoint(endpoint)) {
						iter.remove();
					}
				}
				iter = null;

				if (escapeAckRecord.isEmpty()) {
					break;
				}
			}
		}
	}

	private void moveAllMemoryObjects() {
		List<Endpoint> list = pipeline.getOnlineEndpoints();
		// With no node online there is nobody to hand the values to.
		if (list.isEmpty()) {
			return;
		}
		Endpoint src = pipeline.getSelfEndpoint();
		ArrayList<MoveProtocol> mpList = new ArrayList<MoveProtocol>();

		Iterator<Map.Entry<String, MemoryObject>> iter =
				mor.content().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, MemoryObject> entry = iter.next();
			String key = entry.getKey();
			MemoryObject mo = entry.getValue();
			JSONObject value = MemoryObject.convMOToJSON(mo);

			// Keys are registered before any message is sent, so a fast NEW reply always finds its
			// key.
			synchronized (onlineSyncKeys) {
				onlineSyncKeys.add(key);
			}

			// Each key goes to a random online endpoint.
			Endpoint dest = list.get(Utils.randomInt(0, list.size() - 1));
			MoveProtocol protocol = new MoveProtocol(src, dest, key, value);
			mpList.add(protocol);
		}

		for (MoveProtocol protocol : mpList) {
			pipeline.sendProtocol(protocol.getTo(), protocol);
		}

		mpList.clear();
		mpList = null;

		// Waits up to 100 rounds of 100 ms, about 10 s, for NEW replies for every moved key. Keys
		// still unacknowledged are then dropped from the list.
		int count = 100;
		while (count > 0) {
			--count;
			synchronized (onlineSyncKeys) {
				if (onlineSyncKeys.isEmpty()) {
					break;
				}
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		onlineSyncKeys.clear();
	}

	private void updateMemoryObject(MoveProtocol protocol) {
		// The value is stored through put with a fresh timestamp; a lock conflict is only logged,
		// and the value is lost.
		MemoryObject mo = MemoryObject.convJSONToMO(protocol.getValue());
		try {
			put(protocol.getKey().toString(), mo.value);
		} catch (LockException e) {
			Logger.w(getClass(), "updateMemoryObject", e);
		}
	}

	@Override
	public void preputMOR(String key) {
		if (!routeTable.has(key)) {
			MemoryObject mo = mor.getIgnoreLock(key);
			if (null != mo && null == mo.getValidValue()) {
				// Can be natural as holder
				NewKeyProtocol protocol = new NewKeyProtocol(key, pipeline.getSelfEndpoint(), mo.timestamp);
				pipeline.broadcastProtocol(protocol);
			}
		}
	}

	@Override
	public void removedMOR(String key) {
		if (stopped.get()) {
			return;
		}

		qualityMap.remove(key);

		applyMutexs.remove(key);
	}

	@Override
	public void correctRemoved(String key) {
		// A key dropped because another node announced it is routed there, not removed.
		if (stopped.get() || routeTable.has(key)) {
			return;
		}

		qualityMap.remove(key);

		// Deletion is announced with the current time.
		DeleteProtocol protocol = new DeleteProtocol(key, System.currentTimeMillis());
		pipeline.broadcastProtocol(protocol);

		applyMutexs.remove(key);
	}

	protected Map<String, MemoryObject> listExpiredMO(long expiry) {
		Map<String, MemoryObject> result = new HashMap<String, MemoryObject>();
		// An expiry of 0 disables expiry checks.
		if (0 == expiry) {
			return result;
		}

		long now = System.currentTimeMillis();

		Iterator<Map.Entry<String, MemoryObject>> iter =
				mor.content().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, MemoryObject> e = iter.next();
			MemoryObject mo = e.getValue();
			// For example, with an expiry of 60000, a value stamped exactly 60000 ms ago counts as
			// expired, because the test is >=.
			if (now - mo.timestamp >= expiry) {
				result.put(e.getKey(), mo);
			}
		}

		return result;
	}

	public int localSize() {
		return mor.size();
	}

	public List<String> getAllLocalKeys() {
		ArrayList<String> list = new ArrayList<String>();

		// Copies the keys present during the walk.
		Enumeration<String> en = mor.content().keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			list.add(key);
		}

		return list;
	}

	/**
	 * Pairs a key with its memory object for calcMemoryUsageSize callers.
	 */
	protected class MemoryObjectCapsule {

		public String key;
		public MemoryObject mo;

		public MemoryObjectCapsule(String key, MemoryObject mo) {
			this.key = key;
			this.mo = mo;
		}
	}

	protected long calcMemoryUsageSize(List<MemoryObjectCapsule> output) {
		long result = 0;

		Iterator<Map.Entry<String, MemoryObject>> iter =
				mor.content().entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, MemoryObject> e = iter.next();
			String key = e.getKey();
			MemoryObject mo = e.getValue();

			// Adds the value length plus the key's character count; for example length 100 and key
			// "abc" add 103.
			result += mo.length + key.length();

			// Each entry is appended to output, so callers should pass an empty list.
			output.add(new MemoryObjectCapsule(key, mo));
		}

		return result;
	}

	/**
	 * Blocks the calling thread: it waits in 10 ms steps for the pipeline, then waits on the PUR
	 * request.
	 */
	private void asynPursue(Endpoint endpoint, List<String> keys) {
		if (Logger.isDebugLevel()) {
			Logger.d("SharedMemory", pipeline.getSelfEndpoint().toString() + " pursue start...");
		}

		while (!pipeline.isReady()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (stopped.get()) {
			return;
		}

		pipeline.blockProtocol(endpoint, new PursueProtocol(keys));

		if (Logger.isDebugLevel()) {
			Logger.d("SharedMemory", pipeline.getSelfEndpoint().toString() + " pursue end...");
		}
	}

	/**
	 * Synchronized so two threads cannot create different mutexes for the same key; after removal
	 * the next call creates a fresh one.
	 */
	private synchronized Object getApplyMutex(String key) {
		Object mutex = applyMutexs.get(key);
		if (null == mutex) {
			mutex = new Object();
			applyMutexs.put(key, mutex);
		}
		return mutex;
	}

	private EventTask borrowEventTask(Pipeline.PipelineEvent event) {
		// Falls back to a new task when the pool is empty.
		EventTask task = eventTaskQueue.poll();
		if (null == task) {
			return new EventTask(event);
		}
		task.event = event;
		return task;
	}

	private void returnEventTask(EventTask task) {
		task.event = null;
		// A task is pooled only while the pool has 32 or fewer entries, so the pool never grows
		// beyond 33 tasks.
		if (eventTaskQueue.size() <= 32) {
			eventTaskQueue.offer(task);
		}
	}

}
