/*
 * Serves a disk-backed key-value store over the network. The constructor builds one PedestalTable
 * file, then chains more tables behind it until the requested capacity is covered, all sharing one
 * hash table and one executor. Each read, write and delete turns the key into two unsigned 32-bit
 * hashes, passes both to the head table and bumps a counter. onReceive maps incoming genes named
 * GET, KV, GTS, DEL and PERF onto those operations and replies through transport. onStart creates
 * the folder and opens the table; onStop closes the table and then shuts the executor down.
 */
package cell.adapter.extra;

import cell.adapter.NucleusAdapter;
import cell.adapter.extra.protocol.DeleteProtocol;
import cell.adapter.extra.protocol.GetProtocol;
import cell.adapter.extra.protocol.GetTimestampProtocol;
import cell.adapter.extra.protocol.KeyValueProtocol;
import cell.adapter.extra.protocol.PerformanceProtocol;
import cell.adapter.gene.Gene;
import cell.core.net.Endpoint;
import cell.util.CachedQueueExecutor;
import cell.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;
import cell.util.log.Logger;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * PedestalSlave（基石从）<br>
 * 基石网络适配器。<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;1.封装了基石设备的读写删除等操作;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;2.随设备数量扩容基石容量;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;3.提供设备构架数据和设备使用情况;<br>
 */
public class PedestalSlave extends NucleusAdapter {

	// 存储位置
	private String storagePath;
	// Hash表
	private HashTable hashTable = new HashTable();
	// 主存储表
	private PedestalTable table;
	// 线程池
	private ExecutorService executor;

	// 动作计次统计
	private AtomicLong writeCounts;
	/**
	 * The three counters only ever rise; snapshoot reads them for the PERF report.
	 */
	private AtomicLong readCounts;
	private AtomicLong deleteCounts;

	/**
	 * 构造
	 * 
	 * @param name  基石名称
	 * @param host  IP
	 * @param port  端口
	 */
	public PedestalSlave(String name, int capacityLimit, String host, int port) {

		// storagePath is joined directly to the file names, so it needs a trailing separator, as
		// "./storage/" has.
		this(name, capacityLimit, host, port, "./storage/");
	}

	/**
	 * 构造
	 * 
	 * @param name  基石名称
	 * @param host  IP
	 * @param port  端口
	 */
	public PedestalSlave(String name, int capacityLimit, String host, int port, String storagePath) {

		// The defaults 48 and 4096 go to every PedestalTable as keySize and valueSize.
		this(name, capacityLimit, host, port, storagePath, 48, 4096);
	}
	
	/**
	 * 构造
	 * 
	 * @param name  基石名称
	 * @param host  IP
	 * @param port  端口
	 */
	public PedestalSlave(String name, int capacityLimit, String host, int port, 
			String storagePath, int keySize, int valueSize) {

		// A fresh random UUID is made on every construction and handed to NucleusAdapter with the
		// name.
		super(name, UUID.randomUUID().toString(), host, port);

		this.storagePath = storagePath;

		executor = CachedQueueExecutor.newCachedQueueThreadPool(4);

		// With storagePath "./storage/" and name "p1", the head file is "./storage/p1_0.ptb".
		this.table = new PedestalTable(this.storagePath + name + "_0.ptb",
				false, executor, hashTable, keySize, valueSize);

		// 扩容
		int extraCapacity = capacityLimit - this.table.getCapacity();
		if (extraCapacity > 0) {
			// link records the cascade in a file beside the table, so the folder must exist
			new File(this.storagePath).mkdirs();
			// Example: capacityLimit 10000 and head capacity 4096 give extra 5904, so
			// ceil(5904/4096) = 2 more tables, "_1" and "_2". When capacityLimit is no larger than
			// the head capacity, nothing is linked.
			int num = (int) Math.ceil((double) extraCapacity / this.table.getCapacity());

			// Each new table is linked to the current tail and becomes the new tail, giving head →
			// _1 → _2.
			PedestalTable next = this.table;
			for (int i = 0; i < num; i++) {
				next.link(new PedestalTable(this.storagePath + name
						+ "_" + (i + 1) + ".ptb", false, executor, hashTable, keySize, valueSize));
				next = next.getNext();
			}
		}

		this.writeCounts = new AtomicLong(0);
		this.readCounts = new AtomicLong(0);
		this.deleteCounts = new AtomicLong(0);
	}

	/**
	 * 设置数据过期时间
	 * 
	 * <p>单位：毫秒</p>
	 * 
	 * @param expiry 过期时间
	 */
	public void setDataExpiry(long expiry) {
		this.table.setExpiry(expiry);
	}

	/**
	 * 写入数据
	 * 
	 * @param key   关键字
	 * @param obj   数据对象
	 * 
	 * @return 返回写入结果<br>
	 * <code>true</code>：成功<br>
	 * <code>false</code>：失败
	 */
	public boolean write(String key, JSONObject obj) {

		writeCounts.incrementAndGet();

		// The mask keeps the int hash as an unsigned value in a long, so -1 becomes 4294967295.
		// read and delete derive both hashes the same way, so all three methods address the same
		// entry for a key.
		long hash = Utils.hashString(key) & 0xFFFFFFFFL;
		long offsetHash = this.hashTable.hashString(key) & 0xFFFFFFFFL;
		
		// A failed insert is only logged. The caller gets false, and the write has already been
		// counted.
		if (this.table.insert(hash, offsetHash, key, obj, -1)) {
			return true;
		} else {
			Logger.w(getClass(), "Write data failed, key: " + key);
		}

		return false;
	}

	/**
	 * 读取数据
	 * 
	 * @param key  关键字
	 * 
	 * @return 返回数据对象，若未找到返回<code>null</code>
	 */
	public JSONObject read(String key) {

		// Reads are counted even when the key is missing.
		this.readCounts.incrementAndGet();

		long hash = Utils.hashString(key) & 0xFFFFFFFFL;
		long offsetHash = this.hashTable.hashString(key) & 0xFFFFFFFFL;
		
		// select returns null on a miss, which is logged at info level and passed on as null.
		PedestalTable.Entity entity = this.table.select(hash, offsetHash);

		if (null == entity) {
			Logger.i(getClass(), "Can NOT read key: " + key);
			return null;
		} else {
			return entity.value;
		}
	}

	/**
	 * 删除数据
	 * 
	 * @param key 关键字
	 */
	public void delete(String key) {
		this.deleteCounts.incrementAndGet();

		long hash = Utils.hashString(key) & 0xFFFFFFFFL;
		long offsetHash = this.hashTable.hashString(key) & 0xFFFFFFFFL;
		
		// delete returns nothing, so deleting a missing key is not reported.
		this.table.delete(hash, offsetHash);
	}
	
	/**
	 * The PERF report uses the same value for its "length" field.
	 */
	public int totalLength() {
		return this.table.totalLength();
	}
	
	public int getKeyPlaceSize() {
		return this.table.getKeyPlaceSize();
	}
	
	public int getValuePlaceSize() {
		return this.table.getValuePlaceSize();
	}

	public void cleanup() {
		this.table.cleanup();
	}
	
	/**
	 * 快照基石表任务数量
	 * 
	 * @return 返回任务数量
	 */
	public int snapshootTableTaskCounts() {
		return this.table.snapshootTaskCounts();
	}

	/**
	 * 快照设备信息
	 * 
	 * @return 返回设备信息
	 */
	private JSONObject snapshoot() {
		// Collects the PERF report: name, capacity and length from the head table, conflict count,
		// the three counters, pending task count, and the key and value sizes.
		JSONObject perf = new JSONObject();

		try {
			perf.put("name", this.getName());
			perf.put("capacity", this.table.getCapacity());
			perf.put("length", this.table.totalLength());
			perf.put("conflict", this.table.getConflictCounts());

			perf.put("writes", this.writeCounts.get());
			perf.put("reads", this.readCounts.get());
			perf.put("deletes", this.deleteCounts.get());

			perf.put("tasks", this.table.snapshootTaskCounts());
			
			perf.put("keySize", this.table.getKeyPlaceSize());
			perf.put("valueSize", this.table.getValuePlaceSize());

		} catch (JSONException e) {
			// On a JSONException the fields already put stay, and the partial object is still
			// returned.
			e.printStackTrace();
		}

		return perf;
	}

	@Override
	protected void onStart() {

		// The constructor creates the folder only when extra tables are linked, so it is ensured
		// here before the table opens.
		File path = new File(storagePath);
		if (!path.exists()) {
			path.mkdirs();
		}

		this.table.open();
	}

	@Override
	protected void onReady() {
	}

	@Override
	protected void onStop() {
		// The table closes first, while its executor is still live. shutdown then refuses new
		// tasks but lets queued ones finish.
		this.table.close();
		this.executor.shutdown();
	}

	@Override
	protected void onSend(Endpoint endpoint, Gene gene) {
	}

	@Override
	protected void onReceive(Endpoint endpoint, Gene gene) {
		String name = gene.getName();

		// GET always replies, carrying a null value on a miss and the current time as timestamp.
		if (name.equals("GET")) {
			GetProtocol protocol = GetProtocol.parse(gene);

			// 执行操作
			JSONObject value = this.read(protocol.getKey());

			// 发送应答
			KeyValueProtocol kvp = new KeyValueProtocol(protocol.getSN(),
					protocol.getKey(), value, System.currentTimeMillis());

			this.transport(endpoint, kvp.toGene());
		}
		else if (name.equals("KV")) {
			// KV replies only on failure, with a null value and timestamp -1; a successful write
			// sends nothing.
			KeyValueProtocol protocol = KeyValueProtocol.parse(gene);

			// 执行操作
			boolean result = this.write(protocol.getKey(),
					protocol.getValue());

			if (!result) {
				// 发送失败应答
				KeyValueProtocol response = new KeyValueProtocol(protocol
						.getSN(), protocol.getKey(), null, -1);
				this.transport(endpoint, response.toGene());
			}
		}
		else if (name.equals("GTS")) {
			GetTimestampProtocol protocol = GetTimestampProtocol.parse(gene);

			// 执行操作
			JSONObject value = this.read(protocol.getKey());
			try {
				GetTimestampProtocol response = null;
				if (null != value) {
					// A missing or non-numeric field makes getLong throw. The catch below logs it
					// and sends no reply. A missing key instead replies with timestamp 0.
					long timestamp = value.getLong(protocol.getExtractedKey());
					response = new GetTimestampProtocol(protocol.getSN(),
							protocol.getKey(), timestamp);
				} else {
					// 发送失败应答
					response = new GetTimestampProtocol(protocol.getSN(),
							protocol.getKey(), 0);
				}

				this.transport(endpoint, response.toGene());
			} catch (Exception e) {
				Logger.w(getClass(), "GetTimestampProtocol", e);
			}
		}
		else if (name.equals("DEL")) {
			// DEL sends no reply.
			DeleteProtocol protocol = DeleteProtocol.parse(gene);
			this.delete(protocol.getKey());
		}
		else if (name.equals("PERF")) {
			// The report carries the request's SN so the sender can match it.
			PerformanceProtocol protocol = PerformanceProtocol.parse(gene);
			PerformanceProtocol report = new PerformanceProtocol(
					protocol.getSN(), this.snapshoot());
			this.transport(endpoint, report.toGene());
		}
		else {
			// Unknown gene names are logged at debug level and get no reply.
			Logger.d(getClass(), "Nonsupport protocol '" + name + "' from " + endpoint.toString());
		}
	}

	@Override
	protected void onTick(NucleusAdapter adapter) {
	}

	@Override
	protected void onTransportFailure(Endpoint endpoint, Gene gene) {
	}
}
