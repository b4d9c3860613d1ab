/*
 * Holds one fixed-capacity segment of a time series: its time span and count, which toJSON
 * serializes, and a local cache of items whose data lives in shared memory under the segment tag.
 * add() caches an item and marks the segment unsynced. notifySync() marks it synced and wakes
 * threads waiting in get(), which re-reads the shared copy and merges it with items not yet
 * confirmed. The segment's monitor guards the cache, and SeriesSegmentData serializes the cache
 * under that same monitor.
 */
package cell.adapter.extra.timeseries;

import cell.adapter.JSONable;
import cell.adapter.extra.memory.SharedMemory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SeriesSegment implements JSONable {

	protected String tag;
	protected int index;
	protected long beginTime;
	protected long endTime;
	
	private int capacity;
	private int size;
	private LinkedList<SeriesItem> itemCache;
	private SharedMemory memory;
	/**
	 * True when every cached item is known to be in shared memory; starts true.
	 */
	private AtomicBoolean sync;
	
	public SeriesSegment(String tag, int index, int capacity, long beginTime, SharedMemory memory) {
		this.tag = tag;
		this.index = index;
		this.capacity = capacity;
		this.beginTime = beginTime;
		// An empty segment spans zero time; add() widens the span to each item's time.
		this.endTime = beginTime;
		this.size = 0;
		this.memory = memory;
		this.itemCache = new LinkedList<SeriesItem>();
		this.sync = new AtomicBoolean(true);
	}
	
	/**
	 * A missing key leaves the later fields at their defaults; the cache starts empty and is
	 * filled by get().
	 */
	public SeriesSegment(JSONObject json, SharedMemory memory) {
		try {
			this.tag = json.getString("tag");
			this.index = json.getInt("index");
			this.capacity = json.getInt("cap");
			this.beginTime = json.getLong("bt");
			this.endTime = json.getLong("et");
			this.size = json.getInt("size");
		} catch(JSONException e) {
			e.printStackTrace();
		}
		this.memory = memory;
		this.itemCache = new LinkedList<SeriesItem>();
		this.sync = new AtomicBoolean(true);
	}
	
	public long getBeginTime() {
		return beginTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public int capacity() {
		return capacity;
	}
	
	public int size() {
		return size;
	}
	
	/**
	 * Uses the recorded size, which add() raises before shared memory confirms the item.
	 */
	public boolean isFull() {
		return size >= capacity;
	}
	
	/**
	 * Searches only the local cache, so items not yet loaded by get() are not found.
	 */
	public boolean contains(long sn) {
		synchronized(this) {
			for(SeriesItem item : itemCache) {
				if(item.sn == sn) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the live cache list, not a copy. A full cache is returned at once; otherwise an
	 * unsynced segment waits up to 1 s for notifySync, then reloads from shared memory, keeping
	 * the cache when no shared copy exists.
	 */
	public List<SeriesItem> get() {
		synchronized(this) {
			// Check the cache, and return cache if segment is full.
			if(itemCache.size() >= capacity) {
				return itemCache; 
			}
		}
		
		if(!sync.get()) {
			synchronized(this) {
				try {
					wait(1000);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		synchronized(this) {
			JSONObject json = memory.applyGet(tag);
			if(null == json) {
				return itemCache;
			}
			
			List<SeriesItem> list = deserializeData(json);
			boolean confirmed = true;
			if(!sync.get()) {
				// Local items the shared copy does not hold yet are still unconfirmed: they are
				// kept, and the segment stays unsynced until the update confirms them.
				for(SeriesItem item : list)
					itemCache.removeIf(cached -> cached.sn == item.sn);
				confirmed = itemCache.isEmpty();
				list.addAll(itemCache);
			}
			// The cache is refilled in place, so lists returned by earlier get() calls see the new
			// items.
			itemCache.clear();
			itemCache.addAll(list);
			list.clear();
			list = null;
			
			// Set the size indicator
			size = itemCache.size();
			
			if(confirmed)
				notifySync();
			return itemCache;
		}
	}
	
	/**
	 * Example: with begin 100 and end 100, adding time 90 gives begin 90 and end 100.
	 */
	public SeriesItem add(long sn, JSONObject value, long time) {
		SeriesItem item = null;
		synchronized(this) {
			item = new SeriesItem(sn, time, value);
			itemCache.add(item);
			if(time > endTime) {
				endTime = time;
			}
			beginTime = Math.min(beginTime, time);
			
			size++;
			sync.set(false);
		}
		
		return item;
	}
	
	public void remove(SeriesItem item) {
		synchronized(this) {
			itemCache.remove(item);
			size = itemCache.size();
		}
	}
	
	/**
	 * Unsynced segments keep their items, since those may not be in shared memory yet.
	 */
	public void clear() {
		synchronized(this) {
			if(sync.get()) {
				itemCache.clear();
			}
		}
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("tag", tag);
			json.put("index", index);
			json.put("cap", capacity);
			json.put("bt", beginTime);
			json.put("et", endTime);
			json.put("size", size);
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	protected boolean isSync() {
		return sync.get();
	}
	
	protected void notifySync() {
		// An already synced segment returns early without waking anyone.
		if(sync.get())
			return;
		
		sync.set(true);
		synchronized(this) {
			notifyAll();
		}
	}
	
	/**
	 * Wraps the live cache; the items are only read when toJSON runs, under the segment monitor.
	 */
	protected SeriesSegmentData serializeData() {
		return new SeriesSegmentData(itemCache);
	}
	
	/**
	 * On malformed data, returns the items parsed before the error.
	 */
	private List<SeriesItem> deserializeData(JSONObject json) {
		List<SeriesItem> data = new ArrayList<SeriesItem>();
		try {
			JSONArray array = json.getJSONArray("data");
			int len = array.length();
			for(int i = 0; i < len; i++) {
				data.add(new SeriesItem(array.getJSONObject(i)));
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	protected class SeriesSegmentData implements JSONable {
		
		private List<SeriesItem> list;
		
		protected SeriesSegmentData(List<SeriesItem> list) {
			this.list = list;
		}
		
		@Override
		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();
			synchronized(SeriesSegment.this) {
				for(SeriesItem item : list) {
					array.put(item.toJSON());
				}
			}
			try {
				json.put("data", array);
			} catch(JSONException e) {
				e.printStackTrace();
			}
			
			return json;
		}
		
	}
}
