package cell.adapter.extra.memory;

import cell.adapter.extra.HashTable;
import cell.adapter.extra.PedestalTable;
import cell.core.net.Endpoint;
import cell.util.CachedQueueExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Route table
 * 
 */
public class RouteTable
{
	// limit of backlog items maximum
	public static final int sItemBacklog = 5;

	// mapping of key and endpoint item
	private ConcurrentHashMap<String, Item> routing;
	// persistent storage chain
	private PedestalTable storage;
	// table name
	private String tableName;
	// capacity
	private int capacity;
	// expire time
	private long expiry;
	// executor shared by the storage tables
	private CachedQueueExecutor executor;
	private HashTable hashTable;
	// mapping of key and holding endpoints
	private ConcurrentHashMap<String, Item> holding;

	/**
	 * constructor
	 * 
	 * @param tableName
	 * @param capacity
	 * @param expiry
	 */
	public RouteTable(String tableName, int capacity, long expiry)
	{
		this.tableName = tableName;
		this.capacity = capacity;
		this.expiry = expiry;
		routing = new ConcurrentHashMap<String, RouteTable.Item>();
		holding = new ConcurrentHashMap<String, RouteTable.Item>();
	}

	/**
	 * open this table in current directory
	 */
	public void open()
	{
		open("./");
	}

	/**
	 * open table
	 * 
	 * @param path
	 */
	public void open(String path)
	{
		if (!path.endsWith("/") && !path.endsWith("\\"))
			path = path + "/";

		// One writer thread keeps the rows written in the order they were changed.
		executor = CachedQueueExecutor.newCachedQueueThreadPool(1);
		hashTable = new HashTable();
		// The first three segment files always exist and share one executor and one hash table;
		// extra files are added below only when capacity exceeds what these three hold.
		storage = new PedestalTable(path + tableName + "_0.rt", true, executor, hashTable, 64, 320);
		storage.link(new PedestalTable(path + tableName + "_1.rt", true, executor, hashTable, 64, 320));
		storage.getNext().link(new PedestalTable(path + tableName + "_2.rt", true, executor, hashTable, 64, 320));

		// Uses the first file's capacity for every file, which holds because all files are built
		// with the same 64 and 320 arguments.
		int remaining = capacity - storage.getCapacity() * 3;
		if (remaining > 0)
		{
			// Rounds up so the chain covers at least the requested capacity, e.g. capacity 1000
			// with a per-file capacity of 300 leaves 100 over three files and adds one more file,
			// named with suffix 3.
			int num = (int) (Math.ceil((double) remaining / (double) storage.getCapacity()));
			for (int i = 0; i < num; i++)
			{
				storage.getLast().link(
						new PedestalTable(path + tableName + "_" + (i + 3) + ".rt", true, executor, hashTable, 64,
								320));
			}
		}
		// Expiry is set on the head of the chain before open, so it applies to the whole chain
		// from the first load.
		storage.setExpiry(expiry);
		storage.open();
	}

	/**
	 * close table
	 */
	public void close()
	{
		// The storage closes before the executor shuts down, so any write it queues during close
		// can still run.
		storage.close();
		executor.shutdown();
	}

	/**
	 * check if exists
	 * 
	 * @param key
	 * @return
	 */
	public boolean has(String key)
	{
		// A miss in memory falls back to storage, and a hit there is cached, so has() can grow the
		// routing map.
		boolean result = routing.containsKey(key);
		if (!result)
		{
			PedestalTable.Entity entity = storage.select(key);
			if (null != entity)
			{
				Item item = new Item(entity.value);
				routing.put(key, item);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Insert item
	 * 
	 * @param key
	 * @param endpoint
	 * @param timestamp
	 */
	public void update(String key, Endpoint endpoint, long timestamp)
	{
		Item item = routing.get(key);
		if (null == item)
		{
			item = new Item(key, endpoint, timestamp);
			routing.put(key, item);
		}
		else
			item.update(endpoint, timestamp);

		// Every update writes the whole item through to storage, not just the changed endpoint.
		storage.insert(key, item.toJSON());
	}

	/**
	 * query item
	 * 
	 * @param key
	 * @return
	 */
	public Item query(String key)
	{
		Item item = routing.get(key);
		if (null == item)
		{
			PedestalTable.Entity entity = storage.select(key);
			if (null == entity)
				return null;
			item = new Item(entity.value);
			routing.put(key, item);
		}
		return item;
	}

	/**
	 * delete item by key
	 * 
	 * @param key
	 */
	public void delete(String key)
	{
		// Storage is cleared too when the key was not cached, so a key present only in storage
		// is not loaded again.
		routing.remove(key);
		storage.delete(key);
	}

	/**
	 * reset
	 */
	public void reset()
	{
		// Only keys currently cached are deleted from storage; stored entries never loaded into
		// memory survive a reset.
		Iterator<Entry<String, Item>> iter = routing.entrySet().iterator();
		while (iter.hasNext())
		{
			Entry<String, Item> e = iter.next();
			storage.delete(e.getKey());
		}
		routing.clear();
		holding.clear();
	}

	/**
	 * get all keys with specified destination
	 * 
	 * @param endpoint
	 * @return
	 */
	public List<String> getKeys(Endpoint endpoint)
	{
		ArrayList<String> keys = new ArrayList<String>();
		Iterator<Entry<String, Item>> iter = routing.entrySet().iterator();
		while (iter.hasNext())
		{
			Entry<String, Item> entry = iter.next();
			Item item = entry.getValue();
			// Matches only the most recent endpoint of each item, not its earlier backlog entries.
			if (item.getLastEndpoint().equals(endpoint))
				keys.add(entry.getKey());
		}
		return keys;
	}

	/**
	 * clear items with specified destination
	 * 
	 * @param endpoint
	 */
	public void clearItemsWithDestination(Endpoint endpoint)
	{
		Iterator<Entry<String, Item>> iter = routing.entrySet().iterator();
		while (iter.hasNext())
		{
			Entry<String, Item> e = iter.next();
			Item item = e.getValue();
			if (endpoint.equals(item.getLastEndpoint()))
			{
				iter.remove();
				storage.delete(e.getKey());
			}
		}
	}

	/**
	 * replay items with specified destination
	 * 
	 * @param oldEndpoint
	 * @param newEndpoint
	 * @param timestamp
	 */
	public void replayDestination(Endpoint oldEndpoint, Endpoint newEndpoint, long timestamp)
	{
		Iterator<Entry<String, Item>> iter = routing.entrySet().iterator();
		while (iter.hasNext())
		{
			Entry<String, Item> e = iter.next();
			Item item = e.getValue();
			if (oldEndpoint.equals(item.getLastEndpoint()))
			{
				item.update(newEndpoint, timestamp);
				// The updated item is written back so storage reflects the new endpoint after a
				// restart.
				storage.insert(e.getKey(), item.toJSON());
			}
		}
	}

	/**
	 * collect a node in holding list,each key maps several nodes
	 * 
	 * @param key
	 * @param endpoint
	 * @param hold
	 *            - intent to hold or not
	 */
	public void updateHold(String key, Endpoint endpoint, boolean hold)
	{
		// Holding items are kept in memory only and are never written to storage.
		Item item = holding.get(key);
		if (hold)
		{
			if (null != item)
				item.update(endpoint, System.currentTimeMillis());
			else
			{
				item = new Item(key, endpoint, System.currentTimeMillis());
				holding.put(key, item);
			}
		}
		else
		{
			if (null != item)
				item.removeEndpoint(endpoint);
		}
	}

	public List<Endpoint> getHoldingList(String key)
	{
		Item item = holding.get(key);
		if (null != item)
			return item.endpoints;
		return null;
	}

	public boolean isHolding(String key, Endpoint endpoint)
	{
		Item item = holding.get(key);
		if (null == item)
			return false;
		return item.hasEndpoint(endpoint);
	}

	/**
	 * class item
	 * 
	 */
	protected class Item
	{
		public String key;
		private List<Endpoint> endpoints;
		private List<AtomicLong> timestamps;

		public Item(String key, Endpoint endpoint, long timestamp)
		{
			this.key = key;
			this.endpoints = new Vector<Endpoint>();
			this.endpoints.add(endpoint);
			timestamps = new Vector<AtomicLong>();
			timestamps.add(new AtomicLong(timestamp));
		}

		public Item(JSONObject json)
		{
			// Items rebuilt from JSON use plain lists instead of vectors, so access is guarded
			// only by the synchronized blocks on the item.
			endpoints = new ArrayList<Endpoint>();
			timestamps = new ArrayList<AtomicLong>();

			try
			{
				key = json.getString("key");
				JSONArray endpointArray = json.getJSONArray("endpoints");
				int size = endpointArray.length();
				for (int i = 0; i < size; i++)
				{
					JSONObject epJson = endpointArray.getJSONObject(i);
					String host = epJson.getString("host");
					int port = epJson.getInt("port");
					long time = epJson.getLong("time");
					endpoints.add(new Endpoint(host, port));
					timestamps.add(new AtomicLong(time));
				}
			}
			catch (JSONException e)
			{
				// On malformed JSON the item keeps whatever endpoints were read before the error,
				// possibly none.
				e.printStackTrace();
			}
		}

		public List<Endpoint> getEndpoints()
		{
			return endpoints;
		}

		public boolean hasEndpoint(Endpoint endpoint)
		{
			boolean contains;
			synchronized (this)
			{
				contains = endpoints.contains(endpoint);
			}
			return contains;
		}

		public Endpoint getLastEndpoint()
		{
			synchronized (this)
			{
				// With one endpoint its timestamp is not checked at all.
				if (endpoints.size() == 1)
					return endpoints.get(0);

				// The newest timestamp wins, and ties keep the earlier index; if all timestamps
				// are zero or negative, index 0 is returned. An empty list makes get(0) throw.
				long max = 0;
				int index = 0;
				int size = endpoints.size();
				for (int i = 0; i < size; i++)
				{
					AtomicLong time = timestamps.get(i);
					if (time.get() > max)
					{
						index = i;
						max = time.get();
					}
				}
				return endpoints.get(index);
			}
		}

		// update timestamp of the endpoint, or append it if not present
		public void update(Endpoint endpoint, long timestamp)
		{
			synchronized (this)
			{
				int size = endpoints.size();
				for (int i = 0; i < size; i++)
				{
					Endpoint ep = endpoints.get(i);
					if (endpoint.equals(ep))
					{
						AtomicLong ts = timestamps.get(i);
						ts.set(timestamp);
						return;
					}
				}

				endpoints.add(endpoint);
				timestamps.add(new AtomicLong(timestamp));

				// limit size of backlog items
				if (endpoints.size() > RouteTable.sItemBacklog)
				{
					endpoints.remove(0);
					timestamps.remove(0);
				}
			}
		}

		// remove the first occurrence of the endpoint
		public void removeEndpoint(Endpoint endpoint)
		{
			synchronized (this)
			{
				int index = endpoints.indexOf(endpoint);
				if (index >= 0)
				{
					endpoints.remove(index);
					timestamps.remove(index);
				}
			}
		}

		protected JSONObject toJSON()
		{
			JSONObject json = new JSONObject();
			try
			{
				json.put("key", key);
				JSONArray endpointArray = new JSONArray();
				synchronized (this)
				{
					int size = endpoints.size();
					for (int i = 0; i < size; i++)
					{
						Endpoint ep = endpoints.get(i);
						long time = timestamps.get(i).get();
						JSONObject epJson = new JSONObject();
						epJson.put("host", ep.getHost());
						epJson.put("port", ep.getPort());
						epJson.put("time", time);
						endpointArray.put(epJson);
					}
				}
				json.put("endpoints", endpointArray);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return json;
		}
	}

}
