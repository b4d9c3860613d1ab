/*
 * Stores JSON values under string keys in 32768 fixed slots, either as Entity objects in memory or
 * as occupancy flags whose rows are read back from a file on demand. The backing file has a
 * 128-byte header followed by one row per slot, each row being keyPlaceSize key bytes and then
 * valuePlaceSize value bytes. A key's home slot is its hash modulo capacity. On a collision,
 * insert tries the linked next table and then probes upward and downward for a free slot, and
 * select and delete search in that same order. Every change goes through a pooled WriteTask, which
 * runs inline for file tables or on the executor for memory tables. A value too long for its row
 * is written to a ".os" file beside the table, and the row keeps a mark naming that file. open
 * must run before any insert, select or delete, since it creates hashTable and the file handle.
 */
package cell.adapter.extra;

import cell.util.collection.FlexibleByteBuffer;
import org.json.JSONException;
import org.json.JSONObject;
import cell.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 一种通用数据存储。各节点独立存储，发生哈希冲突时采用级联处理方式
 */
public class PedestalTable {
	
	// 调试开关
	private static boolean sDEBUG = false;
	
	/**
	 * Bytes before the first row, so row i starts at sHeaderSize + i * (keyPlaceSize +
	 * valuePlaceSize).
	 */
	private static final int sHeaderSize = 128;
	/**
	 * Static, so it is one buffer for every instance, and each prepareFile call overwrites it when
	 * creating or loading a file.
	 */
	private static final byte[] sHeader = new byte[sHeaderSize];
	
	/**
	 * Fixed at 32768 for every table, so linked tables map a hash to the same index; the value is
	 * stored in the header and a loaded file must match it.
	 */
	private int capacity; // 总容量
	/**
	 * With the defaults of 48 and 4096 a row is 4144 bytes, so slot 2 starts at 128 + 2 * 4144 =
	 * 8416 and its value at 8464.
	 */
	private int keyPlaceSize; // Key存储空间大小
	private int valuePlaceSize; // Value存储空间大小
	/**
	 * Zero bytes written over a whole place before new bytes, so a shorter key or value leaves no
	 * tail of the old one.
	 */
	private byte[] blankKey; // 空白占位
	private byte[] blankValue; // 空白占位
	
	private String filename; // 存储文件名
	/**
	 * Non-null only for memory tables; nearly every method picks its branch by testing this for
	 * null.
	 */
	private Entity[] data; // 所有节点
	/**
	 * File-table flags: 1 means the row holds data and 0 means empty, and rows are parsed only
	 * when read.
	 */
	private byte[] indexed; // 存储索引
	/**
	 * Counts occupied slots in this table alone; updates in place do not change it.
	 */
	private AtomicInteger length; // 当前元素总数
	
	/**
	 * Consulted only when a key's home slot holds a different, unexpired key.
	 */
	private PedestalTable nextTable; // 级联的下一个表
	private RandomAccessFile file; // 底层存储文件
	private ExecutorService executor; // 本地文件异步写入线程池
	
	/**
	 * File tables read rows back from disk, so their writes run on the caller's thread; memory
	 * tables serve reads from data and hand writes to the executor.
	 */
	private boolean syncWrite; // 立即同步写入
	/**
	 * Reuses WriteTask objects; returnWriteTask keeps at most maxWriteTaskQueueLength of them.
	 */
	private ConcurrentLinkedQueue<WriteTask> writeTaskQueue; // 写入任务队列
	private int maxWriteTaskQueueLength; // 写入任务最大数量
	/**
	 * Raised when a task is borrowed and lowered at the end of its run, so close and cleanup can
	 * wait for queued writes.
	 */
	private AtomicInteger runningCount; // 当前正在运行的任务数
	
	/**
	 * Gives the second hash; a stored entity matches a lookup only when both hash and offsetHash
	 * are equal, and key strings are never compared.
	 */
	private HashTable hashTable; // 哈希表，用于计算偏移量，避免级联冲突
	/**
	 * In milliseconds; a value of zero or less turns off the expiry checks in insert and forEach.
	 */
	private long expiry; // 过期时长，包括各级联表在内
	
	/**
	 * Holds the name of the linked table, written by link.
	 */
	private String cascadeFilename; // 级联配置文件命名
	
	/**
	 * Absolute directory of the table file; overflow files are created here, and isWithinPath
	 * checks against it.
	 */
	private String path; // 存储路径
	
	/**
	 * Only the presence of this field is tested, in prepareFile and readFile, never its value.
	 */
	private final String magicKey = "__pt_overflow__"; // 当value数据大于valuePlaceSize时，用外部文件存储，然后将插入一条特殊数据对
	
	/**
	 * Raised once per insert that finds a different live key in its home slot, whether or not the
	 * chain or probing then places it.
	 */
	private long conflicts; // 冲突次数
	
	
	/**
	 * Guards data, indexed and each seek-then-read or seek-then-write pair. The synchronized
	 * methods lock this object, which executor tasks do not take, so mutex is the lock that
	 * callers and WriteTasks share.
	 */
	private Object mutex;
	
	
	/**
	 * Sets defaults and picks the storage mode; hashTable and executor stay null until open, and
	 * the file stays unopened.
	 */
	public PedestalTable(String filename, boolean memory) {
		
		// 初始化变量
		capacity = 32768;
		keyPlaceSize = 48;
		valuePlaceSize = 4096;
		blankKey = new byte[keyPlaceSize];
		blankValue = new byte[valuePlaceSize];
		
		nextTable = null;
		this.filename = null;
		data = null;
		indexed = null;
		length = new AtomicInteger(0);
		file = null;
		executor = null;
		syncWrite = true;
		maxWriteTaskQueueLength = 30;
		conflicts = 0;
		hashTable = null;
		// 60000 * 60 * 24 = 86,400,000 ms, one day.
		expiry = 60000 * 60 * 24;
		cascadeFilename = null;
		path = null;
		
		mutex = new Object();
		
		this.filename = filename;
		cascadeFilename = filename + ".ptc";
		// Overflow files and the .ptc file sit in the same directory as the table file.
		path = new File(filename).getAbsoluteFile().getParent();
		
		// 内或外部存储
		if (memory) {
			data = new Entity[capacity];
			syncWrite = false;
			for (int i = 0; i < data.length; ++i) {
				data[i] = null; // 要主动置空
			}
		}
		else {
			indexed = new byte[capacity];
			syncWrite = true;
			for (int i = 0; i < indexed.length; ++i) {
				indexed[i] = 0; // 要主动置空
			}
		}
		
		// 写入队列及运行计数
		writeTaskQueue = new ConcurrentLinkedQueue<WriteTask>();
		runningCount = new AtomicInteger(0);
	}
	
	/**
	 * The sizes given here can still be replaced by prepareFile when an existing file's header
	 * records different ones.
	 */
	public PedestalTable(String filename, boolean memory, int keyPlaceSize, int valuePlaceSize) {
		this(filename, memory);
		initPlaceSize(keyPlaceSize, valuePlaceSize);
	}
	
	public PedestalTable(String filename, boolean memory, ExecutorService executor) {
		this(filename, memory);
		this.executor = executor;
	}
	
	public PedestalTable(String filename, boolean memory, ExecutorService executor, int keyPlaceSize, int valuePlaceSize) {
		this(filename, memory, executor);
		initPlaceSize(keyPlaceSize, valuePlaceSize);
	}
	
	public PedestalTable(String filename, boolean memory, ExecutorService executor, HashTable hashTable) {
		this(filename, memory, executor);
		this.hashTable = hashTable;
	}
	
	public PedestalTable(String filename, boolean memory, ExecutorService executor, HashTable hashTable, int keyPlaceSize, int valuePlaceSize) {
		this(filename, memory, executor, hashTable);
		initPlaceSize(keyPlaceSize, valuePlaceSize);
	}
	
	/**
	 * The blank arrays are reallocated so that their lengths always equal the places they clear.
	 */
	private void initPlaceSize(int keyPlaceSize, int valuePlaceSize) {
		this.keyPlaceSize = keyPlaceSize;
		this.valuePlaceSize = valuePlaceSize;
		blankKey = new byte[keyPlaceSize];
		blankValue = new byte[valuePlaceSize];
	}
	
	public int getKeyPlaceSize() {
		return keyPlaceSize;
	}
	
	public int getValuePlaceSize() {
		return valuePlaceSize;
	}
	
	/**
	 * 打开存储
	 */
	public void open() {
		// A memory table hashes the keys it loads, so hashTable is set up first.
		if (null == hashTable) hashTable = new HashTable();
		
		// On failure nothing else is set up: file and executor stay as they were.
		if (!prepareFile()) {
			Logger.e(this.getClass(), "Open table file '" + filename + "' failed.");
			return; // 文件打开失败
		}
		
		// Runs only after prepareFile has created or checked the file; if opening fails, file
		// stays null, so writeFile does nothing and readFile returns null.
		try {
			file = new RandomAccessFile(filename, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// One writer thread keeps the rows written in the order they were changed.
		if (null == executor) executor = cell.util.CachedQueueExecutor.newCachedQueueThreadPool(1);
		
		// Linked tables get this table's expiry and are opened one after another down the chain.
		if (null != nextTable) {
			nextTable.setExpiry(expiry);
			nextTable.open();
		}
	}
	
	/**
	 * 关闭存储
	 */
	public void close() {
		
		// 等待异步线程执行完毕
		int count = 50;
		// Waits at most 50 * 100 ms = 5 s. Tasks are counted from when they are borrowed, so
		// those still queued on the executor are waited for too.
		while (runningCount.get() > 0 && count > 0) {
			try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
			--count;
		}
		
		// Order matters: writes are waited for before the chain and this file close, and the
		// executor is shut down last.
		if (null != nextTable) {
			nextTable.close();
		}
		
		if (null != file) {
			try { file.close(); } catch (IOException e) { e.printStackTrace(); }
			file = null;
		}
		
		// 释放内存
		data = null;
		indexed = null;
		
		if (null != executor) {
			executor.shutdown();
			executor = null;
		}
	}
	
	/**
	 * 物理删除该表中所有数据，同时重置该表中的所有变量。
	 */
	public void cleanup() {
		
		// 等待异步线程执行完毕
		int count = 50;
		// Same bounded wait as close, at most 5 s, before the file is deleted under any pending
		// write.
		while (runningCount.get() > 0 && count > 0) {
			try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
			--count;
		}
		
		if (null != file) {
			try { file.close(); } catch (IOException e) { e.printStackTrace(); }
			file = null;
		}
		
		// 物理删除此文件
		File localfile = new File(filename);
		// Only the table file is removed here; overflow ".os" files and the .ptc file are left on
		// disk.
		if (localfile.exists()) localfile.delete();
		
		// 重置内存
		if (null != data) {
			data = null;
			data = new Entity[capacity];
			for (int i = 0; i < data.length; ++i) {
				data[i] = null; // 要主动置空
			}
		}
		else {
			indexed = null;
			indexed = new byte[capacity];
			for(int i = 0; i < indexed.length; ++i) {
				indexed[i] = 0; // 要主动置空
			}
		}
		
		// 重置元素总数
		length.set(0);
		
		// The old file is gone, so prepareFile takes its create branch and writes a new header and
		// blank rows; its result is not checked.
		prepareFile();
		
		try {
			file = new RandomAccessFile(filename, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// The chain is cleaned only after this table has been rebuilt.
		if (null != nextTable) {
			nextTable.cleanup();
		}
	}
	
	/**
	 * 关联级联表，并持久化记录新表的文件名称。
	 * @param table
	 */
	public void link(PedestalTable table) {
		// Any table linked earlier is replaced, not chained behind the new one.
		nextTable = table;
		
		// 同步过期时长
		nextTable.setExpiry(expiry);
		
		// 持久化记录级联表文件名称
		File file = new File(cascadeFilename);
		if (file.exists()) {
			file.delete();
		}
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(table.getFilename().getBytes(Charset.forName("UTF-8")));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != fos) {
				try { fos.close(); } catch (IOException e) { }
			}
		}
	}
	
	/**
	 * 获取下一个级联表
	 * @return
	 */
	public PedestalTable getNext() {
		return nextTable;
	}
	
	/**
	 * 获取最后一个级联表
	 * @return
	 */
	public PedestalTable getLast() {
		// Follows nextTable to the end, returning this table when nothing is linked.
		if (null == nextTable) return this;
		
		PedestalTable last = nextTable;
		while (null != last && null != last.nextTable) {
			last = last.nextTable;
		}
		return last;
	}
	
	/**
	 * 获取表的存储名称。该名称类似于SQL表名。
	 * @return
	 */
	public String getFilename() {
		// Drops the directory, so "data/users.pt" gives "users.pt".
		File file = new File(filename);
		return file.getName();
	}
	
	/**
	 * 获取容量
	 * @return
	 */
	public int getCapacity() {
		return capacity;
	}
	
	/**
	 * 获取当前存储尺寸
	 * @return
	 */
	public int getLength() {
		return length.get();
	}
	
	/**
	 * 一共有多少条数据
	 * @return
	 */
	public int totalLength() {
		// Walks the chain without recursion, adding each table's own length.
		int total = length.get();
		PedestalTable next = nextTable;
		while (null != next) {
			total += next.getLength();
			next = next.nextTable;
		}
		return total;
	}
	
	/**
	 * 设置过期时长。包括各级联表在内。
	 * @param expiry
	 */
	public void setExpiry(long expiry) {
		// Recurses so that every table down the chain ends up with the same expiry.
		this.expiry = expiry;
		if (null != nextTable) {
			nextTable.setExpiry(expiry);
		}
	}
	
	/**
	 * 获取过期时常，所有级联表时长都相同。
	 * @return
	 */
	public long getExpiry() {
		return expiry;
	}
	
	/**
	 * 存储键值对数据。JSON对象最大RAW数据大小应不超过valuePlaceSize参数。
	 * @param key
	 * @param value
	 * @return 是否存储成功
	 */
	public boolean insert(String key, JSONObject value) {
		// Masking keeps both hashes as unsigned 32-bit values, so hash % capacity is never
		// negative; a hash of -1 becomes 4294967295 and maps to slot 32767.
		long hash = cell.util.Utils.hashString(key) & 0xFFFFFFFFL;
		long offsetHash = hashTable.hashString(key) & 0xFFFFFFFFL;
		return insert(hash, offsetHash, key, value, -1);
	}
	
	/**
	 * Same as the two-argument form, but stores the given timestamp instead of the current time.
	 */
	public boolean insert(String key, JSONObject value, long timestamp) {
		long hash = cell.util.Utils.hashString(key) & 0xFFFFFFFFL;
		long offsetHash = hashTable.hashString(key) & 0xFFFFFFFFL;
		return insert(hash, offsetHash, key, value, timestamp);
	}
	
	/**
	 * 存储键值对数据。JSON对象最大RAW数据大小应不超过valuePlaceSize参数。
	 * @param hash 已计算好的Key字符串hash
	 * @param offsetHash 已计算好的Key字符串级联偏移量
	 * @param key
	 * @param value
	 * @param timestamp 
	 * @return
	 */
	public synchronized boolean insert(long hash, long offsetHash, String key, JSONObject value, long timestamp) {
		// A key longer than its place can't be stored, so the insert fails before taking a slot.
		if (key.getBytes(Charset.forName("UTF-8")).length > keyPlaceSize) {
			Logger.e(this.getClass(), "Key place size overflow : " + key);
			return false;
		}
		
		// For example, hash 100000 gives 100000 - 3 * 32768 = slot 1696.
		long mod = hash % capacity;
		int index = (int)mod;
		
		Entity entity = null;
		// A file table reads the row back to compare hashes; a row that cannot be read comes back
		// null and is treated as empty.
		synchronized (mutex) {
			if (null != data) {
				entity = data[index];
			}
			else {
				if (0 != indexed[index]) {
					entity = readFile(index);
				}
			}
		}
		
		if (null == entity) {
			// A timestamp of zero or less, such as the -1 passed by insert(key, value), makes the
			// entity take the current time.
			if (timestamp > 0) {
				entity = new Entity(key, value, hash, offsetHash, timestamp);
			}
			else {
				entity = new Entity(key, value, hash, offsetHash);
			}
			
			synchronized (mutex) {
				if (null != data) {
					data[index] = entity;
				}
				else {
					indexed[index] = 1;
				}
			}
			length.incrementAndGet();
			
			// 写入文件
			writeFile(index, entity);
			
			return true;
		}
		
		// The same time is used both for the expiry test and as the new timestamp, so an explicit
		// old timestamp can make the occupant look unexpired.
		long time = (timestamp > 0 ? timestamp : System.currentTimeMillis());
		// Same key: the shared entity is changed in place, so in memory mode data[index] sees the
		// new value without being reassigned, and in file mode the row is rewritten.
		if (entity.hash == hash && entity.offsetHash == offsetHash) {
			// 更新当前节点
			entity.value = value;
			entity.timestamp = time; // 更新存储时间
			
			// 更新本地文件
			writeFile(index, entity);
			
			return true;
		}
		
		// 判断数据是否已过期，如果过期则新的替换旧的
		if (expiry > 0 && time - entity.timestamp >= expiry) {
			// 已过期，替换之
			if (entity.isOverflow()) {
				deleteOverflowFile(entity); // 删除扩展文件
			}
			
			// An expired occupant of the home slot gives way to a new entity, since a write still
			// queued may hold the old one, and length stays the same.
			entity = new Entity(key, value, hash, offsetHash, time);
			// In file mode the flag is already 1, so only the row write below is needed.
			synchronized (mutex) {
				if (null != data) {
					data[index] = entity;
				}
			}
			
			// 写入文件
			writeFile(index, entity);
			
			return true;
		}
		
		// 节点冲突
		++conflicts;
		
		if (Logger.isDebugLevel() && sDEBUG) Logger.d(this.getClass(), "Table '" + filename + "' hash MOD (" + hash + ") conflicts : '" + entity.key + "' <-> '" + key + "' @ " + index);
		
		// A key stored away from its home slot is removed first, so an update leaves no second copy.
		if (null != select(hash, offsetHash)) delete(hash, offsetHash);
		
		// 级联处理
		if (null != nextTable) {
			// The next table has the same capacity, so it tries the same index first and may
			// itself pass the key further down the chain; the caller's timestamp is forwarded, not
			// time.
			if (nextTable.insert(hash, offsetHash, key, value, timestamp)) return true;
		}
		
		// 依次寻找直到找到空的地方
		boolean exist = false;
		int cur = index;
		// Probing does not wrap: from home slot 32767 the upward loop does nothing and the
		// downward loop starts at 32766.
		while (++index < capacity) {
			synchronized (mutex) {
				if (null != data) {
					exist = null != data[index];
				}
				else {
					exist = 0 != indexed[index];
				}
			}
			
			if (!exist) {
				Entity next = new Entity(key, value, hash, offsetHash, time);
				synchronized (mutex) {
					if (null != data) {
						data[index] = next;
					}
					else {
						indexed[index] = 1;
					}
				}
				length.incrementAndGet();
				
				// 写入文件
				writeFile(index, next);
				
				return true;
			}
		}
		
		index = cur;
		while (--index >= 0) {
			synchronized (mutex) {
				if (null != data) {
					exist = null != data[index];
				}
				else {
					exist = 0 != indexed[index];
				}
			}
			
			if (!exist) {
				Entity prev = new Entity(key, value, hash, offsetHash, time);
				synchronized (mutex) {
					if (null != data) {
						data[index] = prev;
					}
					else {
						indexed[index] = 1;
					}
				}
				length.incrementAndGet();
				
				// 写入文件
				writeFile(index, prev);
				
				return true;
			}
		}
		
		// Reached only when every other slot in this table is taken and the chain, if any, refused
		// the key.
		Logger.e(this.getClass(), "Insert data failed, key: " + key + ", index: " + cur);
		return false;
	}
	
	/**
	 * 获取键值对数据。
	 * @param key
	 * @return 若无匹配返回NULL
	 */
	public Entity select(String key) {
		long hash = cell.util.Utils.hashString(key) & 0xFFFFFFFFL;
		long offsetHash = hashTable.hashString(key) & 0xFFFFFFFFL;
		return select(hash, offsetHash);
	}
	
	/**
	 * Returns the first entity whose two hashes match, looking at the home slot, then the chain,
	 * then every slot above and below. Empty slots are skipped rather than ending the search, so a
	 * miss scans all 32768 slots, and in file mode it reads each flagged row from disk. Expiry is
	 * not tested, so an expired entity is returned until it is replaced.
	 */
	public synchronized Entity select(long hash, long offsetHash) {
		long mod = hash % capacity;
		int index = (int)mod;
		
		Entity entity = null;
		synchronized (mutex) {
			if (null != data) {
				entity = data[index];
			}
			else {
				if (0 != indexed[index]) {
					entity = readFile(index);
				}
			}
		}
		
		if (null != entity) {
			if (entity.hash == hash && entity.offsetHash == offsetHash) {
				// 命中
				return entity;
			}
			
			// 级联处理
			if (null != nextTable) {
				entity = nextTable.select(hash, offsetHash);
				if (null != entity) return entity;
			}
			
			// 级联偏移不能越界
			int cur = index;
			while (++index < capacity) {
				Entity next = null;
				synchronized (mutex) {
					if (null != data) {
						next = data[index];
					}
					else {
						if (0 != indexed[index]) {
							next = readFile(index);
						}
					}
				}
				
				if (null == next) continue;
				
				if (next.hash == hash && next.offsetHash == offsetHash) {
					return next;
				}
			}
			
			index = cur;
			while (--index >= 0) {
				Entity prev = null;
				synchronized (mutex) {
					if (null != data) {
						prev = data[index];
					}
					else {
						if (0 != indexed[index]) {
							prev = readFile(index);
						}
					}
				}
				
				if (null == prev) continue;
				
				if (prev.hash == hash && prev.offsetHash == offsetHash) {
					return prev;
				}
			}
			
			if (Logger.isDebugLevel() && sDEBUG) Logger.d(this.getClass(), "Can NOT find data in local file '" + filename + "' at " + cur);
			return null;
		}
		
		// 级联递归寻找
		if (null != nextTable) {
			entity = nextTable.select(hash, offsetHash);
			if (null != entity) return entity;
		}
		
		// 级联偏移不能越界
		int cur = index;
		while (++index < capacity) {
			Entity next = null;
			synchronized (mutex) {
				if (null != data) {
					next = data[index];
				}
				else {
					if (0 != indexed[index]) {
						next = readFile(index);
					}
				}
			}
			
			if (null == next) continue;
			
			if (next.hash == hash && next.offsetHash == offsetHash) {
				return next;
			}
		}
		
		index = cur;
		while (--index >= 0) {
			Entity prev = null;
			synchronized (mutex) {
				if (null != data) {
					prev = data[index];
				}
				else {
					if (0 != indexed[index]) {
						prev = readFile(index);
					}
				}
			}
			
			if (null == prev) continue;
			
			if (prev.hash == hash && prev.offsetHash == offsetHash) {
				return prev;
			}
		}
		
		if (Logger.isDebugLevel() && sDEBUG) Logger.d(this.getClass(), "Can NOT find data in file '" + filename + "' at " + cur);
		return null;
	}
	
	/**
	 * 删除键值对数据。
	 * @param key
	 * @return 若无匹配返回NULL
	 */
	public Entity delete(String key) {
		long hash = cell.util.Utils.hashString(key) & 0xFFFFFFFFL;
		long offsetHash = hashTable.hashString(key) & 0xFFFFFFFFL;
		return delete(hash, offsetHash);
	}
	
	/**
	 * Searches in the same order as select. On a hit it clears the slot, lowers length, blanks the
	 * row and removes any overflow file, then returns the removed entity; it returns null on a
	 * miss.
	 */
	public synchronized Entity delete(long hash, long offsetHash) {
		long mod = hash % capacity;
		int index = (int)mod;
		
		Entity entity = null;
		synchronized (mutex) {
			if (null != data) {
				entity = data[index];
			}
			else {
				if (0 != indexed[index]) {
					entity = readFile(index);
				}
			}
		}
		
		if (null != entity) {
			if (entity.hash == hash && entity.offsetHash == offsetHash) {
				// 命中
				synchronized (mutex) {
					if (null != data) {
						data[index] = null;
					}
					else {
						indexed[index] = 0;
					}
				}
				length.decrementAndGet();
				
				// 执行删除文件中的节点
				writeFile(index, null);
				
				// The test serializes the real value again, so it is true exactly when the write
				// went to an overflow file.
				if (entity.isOverflow()) {
					deleteOverflowFile(entity); // 删除扩展文件
				}
				
				return entity;
			}
			
			// 级联处理
			if (null != nextTable) {
				entity = nextTable.delete(hash, offsetHash);
				if (null != entity) return entity;
			}
			
			// 级联偏移不能越界
			int cur = index;
			while (++index < capacity) {
				// readFile takes mutex itself; in file mode it is called even on unflagged slots
				// and returns null for their blank rows.
				Entity next = null != data ? data[index] : readFile(index);
				if (null == next) continue;
				
				if (next.hash == hash && next.offsetHash == offsetHash) {
					// 将当前节点删除（引用置空）
					synchronized (mutex) {
						if (null != data) {
							data[index] = null;
						}
						else {
							indexed[index] = 0;
						}
					}
					length.decrementAndGet();
					
					// 执行删除文件中的节点
					writeFile(index, null);
					
					if (next.isOverflow()) {
						deleteOverflowFile(next); // 删除扩展文件
					}
					
					return next;
				}
			}
			
			index = cur;
			while (--index >= 0) {
				Entity prev = null != data ? data[index] : readFile(index);
				if (null == prev) continue;
				
				if (prev.hash == hash && prev.offsetHash == offsetHash) {
					// 将当前节点删除（引用置空）
					synchronized (mutex) {
						if (null != data) {
							data[index] = null;
						}
						else {
							indexed[index] = 0;
						}
					}
					length.decrementAndGet();
					
					// 执行删除文件中的节点
					writeFile(index, null);
					
					if (prev.isOverflow()) {
						deleteOverflowFile(prev); // 删除扩展文件
					}
					
					return prev;
				}
			}
			
			return null;
		}
		
		// 级联递归寻找
		if (null != nextTable) {
			entity = nextTable.delete(hash, offsetHash);
			if (null != entity) return entity;
		}
		
		// 级联偏移不能越界
		int cur = index;
		while (++index < capacity) {
			Entity next = null != data ? data[index] : readFile(index);
			if (null == next) continue;
			
			if (next.hash == hash && next.offsetHash == offsetHash) {
				// 将当前节点删除（引用置空）
				synchronized (mutex) {
					if (null != data) {
						data[index] = null;
					}
					else {
						indexed[index] = 0;
					}
				}
				length.decrementAndGet();
				
				// 执行删除文件中的节点
				writeFile(index, null);
				
				if (next.isOverflow()) {
					deleteOverflowFile(next); // 删除扩展文件
				}
				
				return next;
			}
		}
		
		index = cur;
		while (--index >= 0) {
			Entity prev = null != data ? data[index] : readFile(index);
			if (null == prev) continue;
			
			if (prev.hash == hash && prev.offsetHash == offsetHash) {
				// 将当前节点删除（引用置空）
				synchronized (mutex) {
					if (null != data) {
						data[index] = null;
					}
					else {
						indexed[index] = 0;
					}
				}
				length.decrementAndGet();
				
				// 执行删除文件中的节点
				writeFile(index, null);
				
				if (prev.isOverflow()) {
					deleteOverflowFile(prev); // 删除扩展文件
				}
				
				return prev;
			}
		}
		
		return null;
	}
	
	/**
	 * Visits every live entity in slot order, without following nextTable. The consumer runs while
	 * mutex is held, so WriteTasks on the executor wait until the scan ends.
	 */
	public void forEach(EntityConsumer consumer) {
		long time = System.currentTimeMillis();
		synchronized (mutex) {
			if (null != data) {
				int size = data.length;
				for (int i = 0; i < size; ++i) {
					Entity entity = data[i];
					if (null != entity) {
						// Expired entities are skipped here but stay stored and are still returned
						// by select.
						if (expiry > 0 && time - entity.timestamp >= expiry) {
							continue; // 过期数据跳过
						}
						consumer.accept(entity);
					}
				}
			}
			else {
				int size = indexed.length;
				for (int i = 0; i < size; ++i) {
					if (indexed[i] != 1) continue;
					Entity entity = readFile(i);
					if (null != entity) {
						if (expiry > 0 && time - entity.timestamp >= expiry) {
							continue; // 过期数据跳过
						}
						consumer.accept(entity);
					}
					else {
						// A flagged row that cannot be read has its flag cleared, so later probes
						// and scans treat that slot as empty.
						indexed[i] = 0; // 重置存储标记
					}
				}
			}
		}
	}
	
	/**
	 * 查找冲突次数
	 * @return
	 */
	public long getConflictCounts() {
		return conflicts;
	}
	
	/**
	 * 获取正在运行的写入任务数量
	 * @return
	 */
	public int snapshootTaskCounts() {
		// Counts tasks borrowed but not yet finished, including those still queued on the
		// executor.
		return runningCount.get();
	}
	
	/**
	 * 创建或加载存储文件
	 * @return
	 */
	private boolean prepareFile() {
		File file = new File(filename);
		if (!file.exists()) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				
				// 格式编号：[ 20 ][ 13 ][ 0 ][ 1 ]
				sHeader[0] = 0x14;
				sHeader[1] = 0x0D;
				sHeader[2] = 0x00;
				sHeader[3] = 0x01;
				
				// Key存储空间值大小
				System.arraycopy(cell.util.ByteUtils.toBytes(keyPlaceSize), 0, sHeader, 4, 4);
				
				// Value存储空间值大小
				System.arraycopy(cell.util.ByteUtils.toBytes(valuePlaceSize), 0, sHeader, 8, 4);
				
				// 标记表容量
				System.arraycopy(cell.util.ByteUtils.toBytes(capacity), 0, sHeader, 12, 4);
				
				fos.write(sHeader);
				
				// A new file holds capacity blank rows; with the defaults that is 32768 * 4144 =
				// 135,790,592 bytes after the header.
				for (int i = 0; i < capacity; ++i) {
					fos.write(blankKey);
					fos.write(blankValue);
					
					// Flushes after every 100 rows.
					if (i % 100 == 0) {
						fos.flush();
					}
				}
				fos.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != fos) {
					try { fos.close(); } catch (IOException e) { }
				}
			}
			return true;
		}
		else {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				// 读取表头
				byte[] header = new byte[sHeaderSize];
				if (fis.read(header) > 0) {
					System.arraycopy(header, 0, sHeader, 0, sHeaderSize);
				}
				// Bytes 0 and 1 must match the format and bytes 2 and 3 the version written in the
				// create branch, or loading fails.
				if (sHeader[0] != 0x14 || sHeader[1] != 0x0D) {
					Logger.e(this.getClass(), "Pedestal table file format error: " + filename);
					return false;
				}
				if (sHeader[2] != 0x00 || sHeader[3] != 0x01) {
					Logger.e(this.getClass(), "Pedestal table file version error: " + filename);
					return false;
				}
				
				byte[] bytes = new byte[4];
				
				// 加载key的place大小
				System.arraycopy(sHeader, 4, bytes, 0, 4);
				int keySize = cell.util.ByteUtils.toInt(bytes);
				// Place sizes stored in the file replace the configured ones, so an existing file
				// keeps its row layout: if 64 was asked for but the file says 48, keyPlaceSize
				// becomes 48.
				if (keySize != keyPlaceSize) {
					Logger.w(this.getClass(), "Table key place size changed : " + keySize + " <- " + keyPlaceSize);
					keyPlaceSize = keySize;
					blankKey = new byte[keyPlaceSize];
				}
				
				// 加载value的place大小
				System.arraycopy(sHeader, 8, bytes, 0, 4);
				int valueSize = cell.util.ByteUtils.toInt(bytes);
				if (valueSize != valuePlaceSize) {
					Logger.w(this.getClass(), "Table value place size changed : " + valueSize + " <- " + valuePlaceSize);
					valuePlaceSize = valueSize;
					blankValue = new byte[valuePlaceSize];
				}
				
				// 校验表尺寸
				System.arraycopy(sHeader, 12, bytes, 0, 4);
				int totalCapacity = cell.util.ByteUtils.toInt(bytes);
				// Unlike the place sizes, capacity is not adopted: a mismatch fails the load.
				if (totalCapacity != capacity) {
					Logger.e(this.getClass(), "Table length error : " + totalCapacity + " != " + capacity);
					return false;
				}
				
				// 是否保存在内存中
				if (null != data) {
					// 每行数据总大小
					byte[] buf = new byte[keyPlaceSize + valuePlaceSize];
					
					// 添加到data中
					int index = 0;
					byte[] bKey = new byte[keyPlaceSize];
					byte[] bValue = new byte[valuePlaceSize];
					while (fis.read(buf) > 0) {
						// 判断buf是否有有效数据
						if (buf[0] == 0 && buf[1] == 0) {
							data[index++] = null; // 可能是一个占位，直接跳过
							continue;
						}
						
						// 加载key和value
						System.arraycopy(buf, 0, bKey, 0, keyPlaceSize);
						System.arraycopy(buf, keyPlaceSize, bValue, 0, valuePlaceSize);
						
						String key = new String(bKey, Charset.forName("UTF-8"));
						// String.trim removes characters up to U+0020, which strips the zero
						// padding left after a key shorter than its place.
						key = key.trim();
						if (key.length() == 0) {
							data[index++] = null;
							Logger.e(this.getClass(), "Load data KEY failed, file : '" + filename + "'");
							continue;
						}
						
						String strValue = new String(bValue, Charset.forName("UTF-8"));
						strValue = strValue.trim();
						if (strValue.length() == 0) {
							data[index++] = null;
							Logger.e(this.getClass(), "Load data VALUE failed, file : '" + filename + "'");
							continue;
						}
						
						JSONObject entityJSON = null;
						try {
							entityJSON = new JSONObject(strValue);
						} catch (JSONException e) {
							Logger.e(this.getClass(), "Load JSON data error, file : '" + filename + "'", e);
							data[index++] = null;
							continue;
						}
						
						// 计算Key映射
						long hash = cell.util.Utils.hashString(key) & 0xFFFFFFFFL;
						long offsetHash = hashTable.hashString(key) & 0xFFFFFFFFL;
						
						Entity entity = null;
						try {
							entity = deserialize(key, hash, offsetHash, entityJSON);
						} catch (JSONException e) {
							Logger.e(this.getClass(), "Load entity json data error, file : '" + filename + "'", e);
							data[index++] = null;
							continue;
						}
						
						// 判断是否有溢出
						if (entity.value.has(magicKey)) {
							entity = this.readOverflowFile(entity, hash, offsetHash);
						}
						data[index++] = entity;
						
						length.incrementAndGet();
					}
					// A file with a different row count is logged, but the load still returns
					// true.
					if (capacity != index) {
						Logger.e(this.getClass(), "File '" + filename + "' data error");
					}
				}
				else {
					// 每行数据总大小
					byte[] buf = new byte[keyPlaceSize + valuePlaceSize];
					
					// 读取节点数据
					int index = 0;
					while (fis.read(buf) > 0) {
						// 判断buf是否有有效数据
						if (buf[0] == 0 && buf[1] == 0) {
							++index; // 可能是一个占位，直接跳过
							continue;
						}
						indexed[index++] = 1; // 记录
						
						length.incrementAndGet();
					}
					if (capacity != index) {
						Logger.e(this.getClass(), "File '" + filename + "' data error");
					}
				}
				
				// success
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != fis) {
					try { fis.close(); } catch (IOException e) { }
				}
			}
		}
		// 失败
		return false;
	}
	
	private void writeFile(int index, Entity entity) {
		// With no open file, no write happens and no task is borrowed, so runningCount is
		// unchanged.
		if (null == file) return;
		
		// 从队列获取写入Task
		WriteTask task = borrowWriteTask(index, entity);
		if (syncWrite) {
			task.run(); // 立即同步写入
		}
		else {
			executor.execute(task);
		}
	}
	
	/**
	 * Reads and parses row index from disk, returning null for a blank row, a zero-length key or
	 * value, or a parse or read error. The seek and read pairs run under mutex so they are not
	 * interleaved with a WriteTask on the executor.
	 */
	private Entity readFile(int index) {
		if (null == file) {
			Logger.w(this.getClass(), "File instance is NULL: " + index);
			return null;
		}
		
		String key = null;
		Entity entity = null;
		long hash = 0;
		long offsetHash = 0;
		
		long keyPos = (long) index * (keyPlaceSize + valuePlaceSize) + sHeaderSize;
		long valuePos = keyPos + keyPlaceSize;
		try {
			byte[] bKey = new byte[keyPlaceSize];
			byte[] bValue = new byte[valuePlaceSize];
			
			synchronized (mutex) {
				// 读取Key
				file.seek(keyPos);
				file.read(bKey);
				if (bKey[0] == 0 && bKey[1] == 0) {
					// 没有数据
					Logger.i(this.getClass(), "No data in key place: " + index);
					return null;
				}
				
				// 读取Value
				file.seek(valuePos);
				file.read(bValue);
				if (bValue[0] == 0 && bValue[1] == 0) {
					// 没有数据
					Logger.i(this.getClass(), "No data in value place: " + index);
					return null;
				}
			}
			
			key = new String(bKey, Charset.forName("UTF-8"));
			key = key.trim();
			if (key.length() == 0) {
				Logger.i(this.getClass(), "Key length is zero: " + index);
				return null;
			}
			
			String strValue = new String(bValue, Charset.forName("UTF-8"));
			strValue = strValue.trim();
			if (strValue.length() == 0) {
				Logger.i(this.getClass(), "Value length is zero: " + index);
				return null;
			}
			
			JSONObject value = new JSONObject(strValue);
			
			// 计算Key映射
			hash = cell.util.Utils.hashString(key) & 0xFFFFFFFFL;
			offsetHash = hashTable.hashString(key) & 0xFFFFFFFFL;
			
			entity = deserialize(key, hash, offsetHash, value);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A row that can't be read or parsed reads as missing. Overflow marks are replaced by the
		// real entity read from the external file.
		if (null == entity || !entity.value.has(magicKey)) return entity;
		
		// 溢出
		entity = this.readOverflowFile(entity, hash, offsetHash);
		return entity;
	}
	
	/**
	 * Reads the overflow file whose absolute path the mark holds under "file" and parses its whole
	 * content as a serialized entity, so the original value and timestamp come back. Any read or
	 * parse failure returns null.
	 */
	private Entity readOverflowFile(Entity entity, long hash, long offsetHash) {
		String overflowFile = null;
		try {
			overflowFile = entity.value.getString("file");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Entity realEntity = null;
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(overflowFile));
			FlexibleByteBuffer buf = new FlexibleByteBuffer(this.valuePlaceSize);
			// Reads the file in chunks of up to 2048 bytes, since its size exceeds valuePlaceSize.
			byte[] bytes = new byte[2048];
			int len = 0;
			while ((len = fis.read(bytes)) > 0) {
				buf.put(bytes, 0, len);
			}
			buf.flip();
			
			JSONObject value = new JSONObject(new String(buf.array(), 0, buf.limit(), Charset.forName("UTF-8")));
			realEntity = deserialize(entity.key, hash, offsetHash, value);
		} catch (FileNotFoundException e) {
			Logger.w(this.getClass(), "", e);
			return null;
		} catch (JSONException e) {
			Logger.w(this.getClass(), "", e);
			return null;
		} catch (IOException e) {
			Logger.w(this.getClass(), "", e);
			return null;
		} finally {
			if (null != fis) {
				try { fis.close(); } catch (IOException e) { }
			}
		}
		
		return realEntity;
	}
	
	private void deleteOverflowFile(Entity entity) {
		// Entities hold the real value, not the mark, so the file is named as writeLengthOverflow
		// names it.
		File file = new File(path + "/" + entity.key + ".os");
		// As on write, a key such as "../x" names no file of this table.
		if (file.exists() && isWithinPath(file)) {
			file.delete();
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. Path.startsWith compares whole name
	 * elements, so "/data/tab2/x" is not inside "/data/tab". It returns false when either path
	 * cannot be resolved.
	 */
	private boolean isWithinPath(File file) {
		try {
			File base = new File(path + "/").getCanonicalFile();
			return file.getCanonicalFile().toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * The count is raised before the task runs, which lets close and cleanup wait for writes still
	 * queued. Each task captures the current file handle.
	 */
	private WriteTask borrowWriteTask(int index, Entity entity) {
		// 增加任务计数
		runningCount.incrementAndGet();
		WriteTask task = writeTaskQueue.poll();
		if (null == task) {
			return new WriteTask(index, entity, file);
		}
		task.reset(index, entity, file);
		return task;
	}
	
	/**
	 * Clearing the fields keeps pooled tasks from holding entities; once the pool has 30 tasks,
	 * extra ones are dropped.
	 */
	private void returnWriteTask(WriteTask task) {
		task.reset(-1, null, null);
		
		if (writeTaskQueue.size() >= maxWriteTaskQueueLength) return;
		
		writeTaskQueue.offer(task);
	}
	
	/**
	 * Expects the form serialize produces, a "value" object and a "timestamp" number; a missing
	 * field throws JSONException, which the callers catch.
	 */
	private Entity deserialize(String key, long hash, long offsetHash, JSONObject entityJSON) throws JSONException {
		JSONObject value = entityJSON.getJSONObject("value");
		long timestamp = entityJSON.getLong("timestamp");
		
		return new Entity(key, value, hash, offsetHash, timestamp);
	}
	
	/**
	 * The mark records valuePlaceSize under magicKey and the overflow file's absolute path under
	 * "file", the field readOverflowFile reads.
	 */
	private JSONObject newOverflowMark(String filename) {
		JSONObject overflowMark = new JSONObject();
		
		try {
			// A row is taken for a mark only by the presence of magicKey, so any stored value that
			// has a "__pt_overflow__" field is treated as a mark.
			overflowMark.put(this.magicKey, this.valuePlaceSize);
			overflowMark.put("file", filename);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return overflowMark;
	}
	
	
	/**
	 * 表内部的存储数据节点
	 */
	public class Entity {
		public String key; // 存储的键
		public JSONObject value; // 存储的值
		public long hash; // Key哈希映射
		public long offsetHash; // Key哈希级联偏移量
		public long timestamp; // 存储操作时间
		
		public Entity(String key, JSONObject value, long hash, long offsetHash) {
			this.key = key;
			this.value = value;
			this.hash = hash;
			this.offsetHash = offsetHash;
			this.timestamp = System.currentTimeMillis();
		}

		public Entity(String key, JSONObject value, long hash, long offsetHash, long timestamp) {
			this.key = key;
			this.value = value;
			this.hash = hash;
			this.offsetHash = offsetHash;
			this.timestamp = timestamp;
		}
		
		/**
		 * 判断是否为external文件溢出存储
		 * @return
		 */
		public boolean isOverflow() {
			// True when the value is too long for its place, as WriteTask decides.
			return serialize().toString().getBytes(Charset.forName("UTF-8")).length > valuePlaceSize;
		}
		
		/**
		 * Produces {"value": ..., "timestamp": ...}, the form used in rows and in overflow files,
		 * and the form deserialize reads.
		 */
		private JSONObject serialize() {
			JSONObject result = new JSONObject();
			
			try {
				result.put("value", value);
				result.put("timestamp", timestamp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return result;
		}
	}
	
	
	/**
	 * Writes or blanks one row; reset lets a pooled instance be reused, and a null entity means
	 * the row is blanked.
	 */
	protected class WriteTask implements Runnable {
		
		private int index; // 当前等待写入的节点索引位置
		private Entity entity; // 需要等待存储的节点数据
		private RandomAccessFile file; // 目标文件句柄
		
		protected WriteTask(int index, Entity entity, RandomAccessFile file) {
			this.index = index;
			this.entity = entity;
			this.file = file;
		}
		
		protected void reset(int index, Entity entity, RandomAccessFile file) {
			this.index = index;
			this.entity = entity;
			this.file = file;
		}
		
		/**
		 * 处理存储器的溢出情况。当数据的长度大于valuePlaceSize时，在path中新建external文件，然后将该文件
		 * 名称存储在原TableEntity中，原TableEntity被写到返回的字节数组中。
		 * @param key
		 * @param value
		 * @return 溢出标记节点序列化后的字节数组
		 */
		private byte[] writeLengthOverflow(String key, byte[] value) {
			// The key becomes part of a file name, so the path check runs before anything is
			// written.
			String filename = path + "/" + key + ".os";
			File file = new File(filename);
			if (!isWithinPath(file)) {
				Logger.e(getClass(), "Overflow file is out of table path : " + key);
				return null;
			}
			
			long hash = cell.util.Utils.hashString(key) & 0xFFFFFFFFL;
			long offsetHash = hashTable.hashString(key) & 0xFFFFFFFFL;
			
			// 新建溢出mark
			JSONObject overflowValue = newOverflowMark(file.getAbsolutePath());
			
			// 实例化节点
			Entity overflowEntity = new Entity(key, overflowValue, hash, offsetHash);
			
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				// Any earlier overflow file for the same key is overwritten.
				fos.write(value);
				fos.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (null != fos) {
					try { fos.close(); } catch (IOException e) { }
				}
			}
			
			return overflowEntity.serialize().toString().getBytes(Charset.forName("UTF-8"));
		}
		
		@Override
		public void run() {
			long keyPos = (long) index * (keyPlaceSize + valuePlaceSize) + sHeaderSize;
			long valuePos = keyPos + keyPlaceSize;
			
			byte[] bKey = null != entity ? entity.key.getBytes(Charset.forName("UTF-8")) : null;
			byte[] bValue = null != entity ? entity.serialize().toString().getBytes(Charset.forName("UTF-8")) : null;
			
			// 判断Key的长度
			if (null != bKey && bKey.length > keyPlaceSize) {
				// key溢出，该数据无效
				Logger.e(getClass(), "Key place size overflow : " + bKey.length + " / " + keyPlaceSize);
				
				// 从本存储中删除
				synchronized (mutex) {
					if (null != data) {
						data[index] = null; // 将引用置空
					}
					else {
						indexed[index] = 0; // 重置存储标记
					}
				}
				length.decrementAndGet();
				
				returnWriteTask(this);
				
				// 减少运行中任务计数
				runningCount.decrementAndGet();
				
				return; // 失败
			}
			
			// 如果超过valuePlaceSize，则将原始数据以entity元素是否溢出存储的方式存储，同时将该entity写到外部文件
			if (null != bValue && bValue.length > valuePlaceSize) {
				Logger.w(getClass(), "Value place size overflow : " + bValue.length + " / " + valuePlaceSize);
				// Values longer than valuePlaceSize go to an external file, and the row holds a
				// small mark entity naming that file. A null result means the file path was
				// rejected or the file could not be written, and the slot is dropped as for an
				// oversized key.
				bValue = writeLengthOverflow(entity.key, bValue);
				if (null == bValue) {
					// 从本存储中删除
					synchronized (mutex) {
						if (null != data) {
							data[index] = null; // 将引用置空
						}
						else {
							indexed[index] = 0; // 重置存储标记
						}
					}
					length.decrementAndGet();
					
					returnWriteTask(this);
					
					// 减少运行中任务计数
					runningCount.decrementAndGet();
					
					return; // 失败
				}
			}
			
			// 写到本地
			synchronized (mutex) {
				try {
					// 重置key位置
					file.seek(keyPos);
					file.write(blankKey);
					
					// 写入Key
					if (null != bKey) {
						file.seek(keyPos);
						file.write(bKey);
					}
					
					// 重置value位置
					file.seek(valuePos);
					file.write(blankValue);
					
					// 写入Value
					if (null != bValue) {
						file.seek(valuePos);
						file.write(bValue);
					}
				} catch (IOException e) {
					// 磁盘写入发生错误
					Logger.e(this.getClass(), "Write key/value error", e);
				}
			}
			
			// The task goes back to the pool before the count drops, and its fields are reset, so
			// nothing after this line reads them.
			returnWriteTask(this);
			
			// 减少运行中任务计数
			runningCount.decrementAndGet();
		}
		
	}
	
}
