/*
 * Caches time-series lists per key over two shared memories, one holding each list's JSON index
 * and the other its segments' data. Reads and writes use the cached SeriesList while verify()
 * passes. Otherwise they lock the key in the list memory and, inside LockFuture.acquired, rebuild
 * the list from the shared JSON or create an empty one, then cache it. The caller waits on a
 * per-call mutex for at most syncTimeout. Writes go through TimeSeriesDamper, whose onUpdated
 * callbacks mark the index and data synced. start() wires listeners and starts both memories and
 * the damper; stop() undoes this.
 */
package cell.adapter.extra.timeseries;

import cell.adapter.extra.memory.LockFuture;
import cell.adapter.extra.memory.SharedMemory;
import cell.adapter.extra.memory.SharedMemoryListener;
import cell.adapter.extra.protocol.CustomProtocol;
import cell.util.Utils;
import org.json.JSONObject;
import cell.util.log.Logger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SeriesMemory implements TimeSeriesDamperListener, SharedMemoryListener {
	
	private SeriesMemoryConfig config;
	private SharedMemory listMemory;
	private SharedMemory segmentMemory;
	/**
	 * Keyed by list key; entries are replaced inside acquired() callbacks and dropped by refresh()
	 * and delete(key), so the next access reloads from shared memory.
	 */
	private ConcurrentHashMap<String, SeriesList> seriesLists; // single cache concurrent hash map
	private long syncTimeout;
	private long lockFutureTimeout;
	private TimeSeriesDamper damper;
	
	/**
	 * Throttle state for add(): lastTime is when the previous check ran, and counts is the number
	 * of calls since then.
	 */
	private AtomicLong lastTime;
	private AtomicInteger counts;
	
	/**
	 * The defaults give syncTimeout 10000 ms and lockFutureTimeout 8000 ms. setSyncTimeout then
	 * applies the configured value before the damper exists, which is why it checks damper for
	 * null.
	 */
	public SeriesMemory(SeriesMemoryConfig config) {
		this.config = config;
		syncTimeout = 10000L;
		lockFutureTimeout = syncTimeout - 2000L;
		setSyncTimeout(config.syncTimeout);
		listMemory = new SharedMemory(this.config.listConfig);
		segmentMemory = new SharedMemory(this.config.segmentConfig);
		this.seriesLists = new ConcurrentHashMap<String, SeriesList>();
		damper = new TimeSeriesDamper(this, syncTimeout, lockFutureTimeout);
		
		lastTime = new AtomicLong(System.currentTimeMillis());
		counts = new AtomicInteger();
	}
	
	/**
	 * Sets the sync timeout; values below 10000 ms are ignored.
	 */
	public void setSyncTimeout(long timeout) {
		// Example: 15000 gives lockFutureTimeout 13000, so the lock timeout always sits 2000 ms
		// below the caller's sync wait.
		if(timeout < 10000)
			return;
		syncTimeout = timeout;
		lockFutureTimeout = syncTimeout - 2000;
		if(null != damper)
			damper.setTimeout(syncTimeout, lockFutureTimeout);
	}
	
	/**
	 * start memory
	 */
	public void start() {
		// Blocking and pedestal timeouts sit another 2000 ms below the lock timeout, e.g. 6000 ms
		// with the default 10000 ms sync timeout.
		listMemory.getConfig().blockingTimeout = lockFutureTimeout - 2000;
		listMemory.getConfig().pedestalSyncTimeout = lockFutureTimeout - 2000;
		segmentMemory.getConfig().blockingTimeout = lockFutureTimeout - 2000;
		segmentMemory.getConfig().pedestalSyncTimeout = lockFutureTimeout - 2000;
		
		// Listeners are registered before either memory starts.
		listMemory.addListener(this);
		segmentMemory.addListener(this);
		listMemory.start();
		segmentMemory.start();
		damper.start();
	}
	
	/**
	 * stop memory
	 */
	public void stop() {
		// The damper stops before the memories it writes into.
		damper.stop();
		listMemory.stop();
		segmentMemory.stop();
		listMemory.removeListener(this);
		segmentMemory.removeListener(this);
	}
	
	public boolean isReady() {
		return listMemory.isReady() && segmentMemory.isReady();
	}
	
	/**
	 * Locality is decided by the list memory alone.
	 */
	public boolean isLocalItem(String key) {
		return listMemory.isLocal(key);
	}
	
	/**
	 * Only drops the local copy; the next read or write reloads it under the key lock.
	 */
	public void refresh(String key) {
		seriesLists.remove(key);
	}
	
	/**
	 * False when the list is not cached locally.
	 */
	public boolean isSync(String key) {
		SeriesList list = seriesLists.get(key);
		if(null == list)
			return false;
		return list.sync.isSync();
	}
	
	/**
	 * Get the list segments
	 */
	public int numSegments(String key) {
		SeriesList list = seriesLists.get(key);
		// -1 means the list is not cached locally, or its reload failed; it is distinct from a
		// cached list with zero segments.
		if(null == list)
			return -1;
		// A stale list is reloaded under the key lock; this can return null on timeout.
		if(!list.verify()) {
			list = updateList(key);
		}
		
		return null == list ? -1 : list.numSegment();
	}
	
	public int getSegmentCapacity() {
		return config.segmentCapacity;
	}
	
	/**
	 * Get the size of list, or -1 when the list could not be loaded.
	 */
	public int size(String key) {
		SeriesList list = seriesLists.get(key);
		if(null != list && list.verify()) {
			return list.size();
		}
		
		// On a lock timeout updateList returns null.
		list = updateList(key);
		return null == list ? -1 : list.size();
	}
	
	/**
	 * Stamps the item with the current time and does not wait for sync.
	 */
	public void add(String key, JSONObject value) {
		add(key, value, System.currentTimeMillis(), false);
	}
	
	public void add(String key, JSONObject value, long timestamp) {
		add(key, value, timestamp, false);
	}
	
	/**
	 * 
	 * @param key list key
	 */
	public void add(final String key, final JSONObject value, final long timestamp, boolean synchronous) {
		
		// Throttle: on every 100th call, if less than 100 ms passed since the previous check, the
		// calling thread sleeps 100 ms. For example, 100 calls within 40 ms give one 100 ms pause.
		counts.incrementAndGet();
		if(counts.get() >= 100) {
			long last = lastTime.get();
			long now = System.currentTimeMillis();
			if(now - last < 100) {
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
			lastTime.set(now);
			counts.set(0);
		}
		
		SeriesList list = seriesLists.get(key);
		if(null != list) {
			// Waits up to 200 × 10 ms, about 2 s, for the cached list to sync, then goes on
			// whether or not it did.
			int count = 200;
			while(true) {
				if(list.sync.isSync())
					break;
				try {
					Thread.sleep(10);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
				if(--count <= 0) {
					break;
				}
			}	
		}

		// The serial number identifies the item, so segments can match local items against the
		// shared copy.
		final long sn = Utils.generateSerialNumber();
		final boolean waiting = synchronous;
		
		if(null != list && list.verify()) {
			// Fast path: the item is added to the verified cached list, and the list is offered to
			// the damper for writing.
			list.add(sn, value, timestamp, true);
			// offer the TimeSeriesDamper
			damper.offerList(list.tag, list, timestamp);
			// Synchronous callers block until the list reports synced.
			if(waiting) {
				if(!list.sync.isSync()) {
					list.sync.waitSync();
					
				}	
			}
		} else {
			if(null != list) {
				// Marks the stale list unsynced, so isSync() stays false until a reload replaces
				// it.
				list.sync.unsynchronized();
			}
			
			// A fresh mutex per call; acquired() notifies it only when the caller is waiting.
			final Object mutex = new Object();
			// Slow path: under the key lock, the list is rebuilt from shared JSON or created empty
			// when the key has none. The item is added, the list cached and passed to the damper.
			LockFuture future = listMemory.apply(key, new LockFuture(lockFutureTimeout) {
				
				@Override
				public void acquired(String key) {
					final JSONObject listJson = get();
					SeriesList slist = null;
					if(null == listJson) {
						slist = new SeriesList(key, config.segmentCapacity, damper, listMemory, segmentMemory);						
					} else {
						slist = new SeriesList(listJson, damper, listMemory, segmentMemory);
					}
					slist.add(sn, value, timestamp, true);
					seriesLists.put(key, slist);
					damper.updateList(this, slist, timestamp);
					
					if(waiting) {
						synchronized(mutex) {
							mutex.notify();
						}
					}
				}
				
				@Override
				public void failed(String key) {
					Logger.e(getClass(), "Add data to '" + key + "' failed");
				}
			});
			
			// The lock wait happens only when apply returned a future, and lasts at most
			// syncTimeout.
			if(waiting && null != future) {
				synchronized(mutex) {
					try {
						// acquired() may have cached the new list already, before this wait
						if(seriesLists.get(key) == list)
							mutex.wait(syncTimeout);
					} catch(InterruptedException e) {
						Logger.e(getClass(), key, e);
					}
				}
			}
			
			// Synchronous callers then also wait for whatever list is now cached to sync; if the
			// lock never came, this is the old entry or none.
			if(waiting) {
				list = seriesLists.get(key);
				
				if(null != list && !list.sync.isSync()) {
					list.sync.waitSync();
				}
			}
		}
	}
	
	/**
	 * Returns null when no verified list is cached and acquired() delivers none within
	 * syncTimeout. Unlike add, this path writes no items.
	 */
	public List<SeriesItem> query(String key, long beginTime, long endTime) {
		
		SeriesList list = seriesLists.get(key);
		if(null != list && list.verify()) {
			return list.query(beginTime, endTime);
		}
		
		final Object mutex = new Object();
		// The single-element array lets acquired() hand the list back to this thread.
		final SeriesList[] newList = new SeriesList[1];
		LockFuture future = listMemory.apply(key, new LockFuture(lockFutureTimeout) {
			
			@Override
			public void acquired(String key) {
				final JSONObject listJson = get();
				SeriesList slist = null;
				if(null == listJson) {
					slist = new SeriesList(key, config.segmentCapacity, damper, listMemory, segmentMemory);						
				} else {
					slist = new SeriesList(listJson, damper, listMemory, segmentMemory);
				}
				newList[0] = slist;
				seriesLists.put(key, slist);
				
				synchronized(mutex) {
					mutex.notify();
				}
			}
		});
		
		if(null != future) {
			synchronized(mutex) {
				try {
					// acquired() may have set the list already, before this wait
					if(null == newList[0])
						mutex.wait(syncTimeout);
				} catch(InterruptedException e) {
					Logger.e(getClass(), key, e);
				}
			}
		}
		
		list = newList[0];	
		
		return null == list? null : list.query(beginTime, endTime);
	}

	/**
	 * Delete the series list by key.
	 * Please refer the delete(key, maxTimestamp) value interface.
	 */
	public void delete(final String key) {
		// The cached copy goes first, so later calls reload rather than use it.
		seriesLists.remove(key);
		
		final Object mutex = new Object();
		final boolean[] done = new boolean[] { false };
		LockFuture future = listMemory.apply(key, new LockFuture(lockFutureTimeout) {
			
			@Override
			public void acquired(String key) {
				JSONObject json = get();
				if(null != json) {
					// Each segment's data is removed by tag before remove() drops the list entry
					// itself.
					SeriesList slist = new SeriesList(json, damper, listMemory, segmentMemory);
					int len = slist.segments.length;
					for(int i = 0; i < len; i++) {
						segmentMemory.applyRemove(slist.segments[i].tag);
					}
					remove();
				}
				// done is set even when the key held no list, so the caller is woken at once.
				synchronized(mutex) {
					done[0] = true;
					mutex.notify();
				}
			}
		});
		
		if(null != future) {
			synchronized(mutex) {
				try {
					// acquired() may have finished already, before this wait
					if(!done[0])
						mutex.wait(syncTimeout);
				} catch(InterruptedException e) {
					Logger.e(getClass(), key, e);
				}
			}
		}
	}
	
	/**
	 * Delete the series items which time <= max timestamp.
	 * 
	 * @param key list key
	 */
	public int delete(final String key, final long timestamp) {
		// Non-positive timestamps are rejected with -1.
		if(timestamp <= 0 )
			return -1;

		SeriesList list = seriesLists.get(key);
		if(null != list) {
			int count = 200;
			while(true) {
				if(list.sync.isSync())
					break;
				try {
					Thread.sleep(10);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
				if(--count <= 0) {
					break;
				}
			}	
		}
		
		// Local path: deletes from the cached list and writes its JSON back with applyPut,
		// returning what SeriesList.delete returns.
		if(null != list && list.verify()) {
			int size = list.delete(timestamp);
			listMemory.applyPut(list.tag, list.toJSON());
			return size;
		}
		
		// Stays 0 when the key has no list or acquired() does not run within syncTimeout.
		final AtomicInteger size = new AtomicInteger(0);
		final Object mutex = new Object();
		final boolean[] done = new boolean[] { false };
		LockFuture future = listMemory.apply(key, new LockFuture(lockFutureTimeout) {
			
			@Override
			public void acquired(String key) {
				JSONObject value = get();
				if(null == value) {
					synchronized(mutex) {
						done[0] = true;
						mutex.notify();
					}
					return;
				}
				
				SeriesList slist = new SeriesList(value, damper, listMemory, segmentMemory);
				size.set(slist.delete(timestamp));
				// Here the rebuilt list goes through the damper instead of applyPut.
				damper.updateList(this, slist, System.currentTimeMillis());	
				seriesLists.put(key, slist);
				
				synchronized(mutex) {
					done[0] = true;
					mutex.notify();
				}
			}
		});
		
		if(null != future) {
			synchronized(mutex) {
				try {
					// acquired() may have finished already, before this wait
					if(!done[0])
						mutex.wait(syncTimeout);
				} catch(InterruptedException e) {
					Logger.e(getClass(), key, e);
				}
			}
		}
		
		return size.get();
	}
	
	/**
	 * No-op for a list that is not cached; otherwise passes 1 and the timestamp to
	 * SeriesList.free.
	 */
	public void free(String key, long timestamp) {
		SeriesList list = seriesLists.get(key);
		if(null == list) {
			return;
		}
		
		list.free(1, timestamp);
	}
	
	/**
	 * The memory callbacks do nothing here; sync state arrives through the damper's onUpdated
	 * calls.
	 */
	@Override
	public void onReady(SharedMemory memory) {
	}
	
	@Override
	public void onMemoryFree(SharedMemory memory, String key, JSONObject value, int size) {
	}
	
	@Override
	public void onCustomProtocolReceived(SharedMemory memory, CustomProtocol protocol) {
	}
	
	@Override
	public void onUpdated(String key, SeriesList seriesList) {
		// An index update marks the list's index synced.
		seriesList.sync.syncIndex();
	}
	
	@Override
	public void onUpdated(String key, SeriesList seriesList, SeriesSegment seriesSegment) {
		// The segment is released first, so threads blocked in SeriesSegment.get() wake before the
		// list reports its data synced; the index is synced by the index update.
		seriesSegment.notifySync();
		seriesList.sync.syncData();
		
		if(Logger.isDebugLevel())
			Logger.d(getClass(), "Updated list '" + seriesList.tag + "'");
	}

	/**
	 * Reloads the list under the key lock and caches it. Returns null when apply gives no future
	 * or acquired() does not run within syncTimeout.
	 */
	private SeriesList updateList(String key) {
		final SeriesList[] ret = new SeriesList[1];
		
		final Object mutex = new Object();
		LockFuture future = listMemory.apply(key, new LockFuture(lockFutureTimeout) {
			
			@Override
			public void acquired(String key) {
				// update the local list
				SeriesList slist = null;
				final JSONObject listJson = get();
				if(null == listJson) {
					slist = new SeriesList(key, config.segmentCapacity, damper, listMemory, segmentMemory);						
				} else {
					slist = new SeriesList(listJson, damper, listMemory, segmentMemory);
				}
				seriesLists.put(key, slist);
				ret[0] = slist;
				
				synchronized(mutex) {
					mutex.notify();
				}
			}
		});
		
		if(null != future) {
			synchronized(mutex) {
				try {
					// acquired() may have set the list already, before this wait
					if(null == ret[0])
						mutex.wait(syncTimeout);
				} catch(InterruptedException e) {
					Logger.e(getClass(), "#updateList timeout, key: " + key, e);
				}
			}
		}	
		
		return ret[0];
	}
	
	protected String[] extractListKey(String key) {
		// Splits at the last underscore, e.g. "cpu_3" gives {"cpu", "3"}; a key without one makes
		// substring(0, -1) throw.
		int pos = key.lastIndexOf("_");
		return new String[] {key.substring(0, pos), key.substring(pos + 1, key.length())};
	}
	
}
