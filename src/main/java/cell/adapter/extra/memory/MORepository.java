/*
 * Keeps MemoryObject values in a concurrent map and serialises locked work per key. apply queues a
 * LockFuture on that key's Slice. The LockFutureTask thread hands each idle, non-empty slice to
 * the executor and drops empty idle ones. A slice runs its futures one at a time: it calls
 * acquired, then waits for release or the future's timeout before taking the next. Only the active
 * future may use the slice's put, get, timestamp and remove, and the plain put, get and remove
 * refuse a key while it has a slice. Locked writes and deletes are mirrored to the
 * PedestalConnector when it is set and ready, and a locked get or timestamp falls back to it on a
 * local miss.
 */
package cell.adapter.extra.memory;

import cell.adapter.extra.PedestalConnector;
import cell.adapter.extra.exception.KeyException;
import cell.adapter.extra.exception.LockException;
import org.json.JSONObject;
import cell.util.log.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MORepository {

	/**
	 * Told before a locked put, after removals, and when a dropped slice's key has no content.
	 */
	private MORepositoryObserver observer;
	
	private ConcurrentHashMap<String, MemoryObject> content;
	private PedestalConnector pedestalConn;
	
	/**
	 * A key is present here exactly while it has a Slice. While it is present, the unlocked put,
	 * get and remove refuse the key.
	 */
	private ConcurrentHashMap<String, Slice> lockedContent;
	
	/**
	 * The scheduler thread waits on this monitor; alloc, the end of Slice.run, and close notify
	 * it.
	 */
	private Object lockTaskMutex = new Object();
	/**
	 * Only close clears this. apply and jump then refuse new futures, and the scheduler loop
	 * exits.
	 */
	private boolean lockTaskRunning = true;

	private ExecutorService executor = null;

	private LockFutureTask taskThread = null;
	/**
	 * Number of slices currently inside run; close polls it before stopping the scheduler.
	 */
	private AtomicInteger runningSliceTotal = new AtomicInteger(0);

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. A value of zero or less turns off the expiry checks in
	 * both get methods.
	 */
	private long expiry = 1000 * 60 * 60 * 24; // 默认1天

	public MORepository(MORepositoryObserver observer, ExecutorService executor) {
		this.observer = observer;
		
		this.executor = executor;

		this.content = new ConcurrentHashMap<String, MemoryObject>();

		this.lockedContent = new ConcurrentHashMap<String, Slice>();

		this.taskThread = new LockFutureTask();
		// The scheduler starts with the repository and runs until close.
		this.taskThread.start();
	}

	/**
	 * 设置数据过期时间
	 * 
	 * @param expiry 数据过期时间
	 */
	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	/**
	 * 获取数据过期时间
	 * 
	 * @return 返回数据过期时间
	 */
	public long getExpiry() {
		return this.expiry;
	}
	
	/**
	 * 设置服务器连接器
	 * 
	 * @param pedestalConn 数据服务器连接器
	 */
	public void setPedestalConnector(PedestalConnector pedestalConn) {
		this.pedestalConn = pedestalConn;
	}

	/**
	 * 添加或修改
	 * 
	 * @param key   关键字
	 * @param value 数据值
	 * @return 成功返回<code>true</code>，关键字被锁定时返回<code>false</code>
	 */
	public boolean put(String key, MemoryObject value) {
		if (this.lockedContent.containsKey(key)) {
			return false;
		}

		// Unlike putIgnoreLock, this stores locally only and never reaches the pedestal.
		this.content.put(key, value);
		
		return true;
	}
	
	/**
	 * 直接添加或修改
	 * 
	 * @param key   关键字
	 * @param value 数据值
	 * @param pedestal 是否同步基石
	 */
	protected void putIgnoreLock(String key, MemoryObject value, boolean pedestal) {
		// Skips the lock check. The pedestal copy is updated only when the flag is set and the
		// connector is ready; otherwise the change stays local.
		this.content.put(key, value);
		
		if (pedestal) {
			if (null != this.pedestalConn && this.pedestalConn.isReady()) {
				this.pedestalConn.asynPut(key, MemoryObject.convMOToJSON(value));
			}
		}
	}

	/**
	 * 获取
	 * 
	 * @param key 关键字
	 * @return 返回数据值，无数据返回<code>null</code>
	 */
	public MemoryObject get(String key) {
		if (this.lockedContent.containsKey(key)) {
			return null;
		}
		
		MemoryObject mo = this.content.get(key);

		// 检查数据过期
		if (null != mo) {
			long time = System.currentTimeMillis();
			// Example: expiry 1000, stored timestamp 5000, now 6001 gives 1001 > 1000, so the
			// entry is removed locally and on the pedestal and null is returned. At now 6000 it is
			// kept.
			if (this.expiry > 0 && time - mo.timestamp > this.expiry) {
				// 数据已过期
				this.removeIgnoreLock(key, true);
				return null;
			}	
		}
		
		return mo;
	}
	
	/**
	 * 直接获取
	 * 
	 * @param key 关键字
	 * @return 返回数据值，无数据返回<code>null</code>
	 */
	protected MemoryObject getIgnoreLock(String key) {
		return this.content.get(key);
	}

	/**
	 * 移除
	 * 
	 * @param key 关键字
	 *           
	 * @return 返回数据值，无数据返回<code>null</code>
	 */
	public MemoryObject remove(String key) {
		if (this.lockedContent.containsKey(key)) {
			return null;
		}

		// The observer is told even when the key is absent. The pedestal copy is left untouched.
		this.observer.removedMOR(key);
		return this.content.remove(key);
	}
	
	/**
	 * 直接移除
	 * 
	 * @param key 关键字
	 * 
	 * @param pedestal 是否同步基石
	 *           
	 * @return 返回数据值，无数据返回<code>null</code>
	 */
	protected MemoryObject removeIgnoreLock(String key, boolean pedestal) {
		MemoryObject mo = this.content.remove(key);
		// The observer is notified whether or not anything was removed.
		observer.removedMOR(key);
		
		if (pedestal) {
			if (null != this.pedestalConn && this.pedestalConn.isReady()) {
				this.pedestalConn.asynDelete(key);
			}
		}
		
		return mo;
	}
	
	/**
	 * 是否包含关键字
	 * 
	 * <p>警告：在{@link MORepository#apply(String, LockFuture)}，{@link MORepository#get(LockFuture, String)}等方法中请勿使用本方法</p>
	 * @param key 关键字
	 * 
	 * @return 返回<code>true</code>存在关键字，返回<code>false</code>不存在关键字
	 */
	public boolean containsKey(String key) {
		
		// Ignores lock state and expiry; only an entry whose getValidValue is non-null counts.
		MemoryObject mo = this.content.get(key);
		if (null != mo) {
			return null != mo.getValidValue();
		}
		
		return false;
	}

	/**
	 * 是否是指定关键字锁上
	 * 
	 * @param key 关键字
	 * @return 返回<code>true</code>说明正在加锁，返回<code>false</code>未加锁
	 */
	public boolean isLockedKey(String key) {
		return this.lockedContent.containsKey(key);
	}
	
	/**
	 * 释放数据（解决Key锁的互斥后使用）
	 * 
	 * @param key 关键字
	 * @return 返回对应释放数据
	 */
	public MemoryObject free(String key) {
		// Removes the entry regardless of locks, without notifying the observer or the pedestal.
		return this.content.remove(key);
	}

	/**
	 * 添加或修改（协助LockFuture实现同线程内锁定操作，请勿在线程外使用此方法）
	 * 
	 * <p>Slice线程内协助操作函数，异常溢出为LockException，请务必捕获LockException异常</p>
	 * 
	 * @param key   关键字
	 * @param value 数据值
	 */
	protected void put(LockFuture future, String key, JSONObject value) throws LockException, KeyException {
		// No slice means the key was never applied for, or its slice was already dropped.
		Slice slice = this.lockedContent.get(key);
		
		if (null == slice) {
			throw new KeyException(key);
		}
		
		slice.put(future, value);
	}

	/**
	 * 获取（协助LockFuture实现同线程内锁定操作，请勿在线程外使用此方法）
	 * 
	 * <p>Slice线程内协助操作函数，异常溢出为LockException，请务必捕获LockException异常</p>
	 * 
	 * @param key 关键字
	 */
	protected JSONObject get(LockFuture future, String key) throws LockException, KeyException {
		Slice slice = this.lockedContent.get(key);
		if (null == slice) {
			throw new KeyException(key);
		}
		
		return slice.get(future);
	}

	/**
	 * 从内存中移除（协助LockFuture实现同线程内锁定移除操作，请勿在线程外使用此方法）
	 * 
	 * <p>Slice线程内协助操作函数，异常溢出为LockException，请务必捕获LockException异常</p>
	 * 
	 * @param key 关键字
	 */
	protected void remove(LockFuture future, String key) throws LockException, KeyException {
		Slice slice = this.lockedContent.get(key);
		if (null == slice) {
			throw new KeyException(key);
		}
		
		slice.remove(future);
	}

	public void close() {
		// There is no time limit here: the loop nudges the scheduler every 100 ms until every
		// slice has been dropped.
		while (!this.lockedContent.isEmpty()) {
			synchronized (this.lockTaskMutex) {
				this.lockTaskMutex.notify();
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// 等待线程池中没有任务后，停止LockFutureTask
		int count = 1000;
		// At most 1000 × 10 ms, about 10 s, is spent waiting for slices still inside run.
		while (this.runningSliceTotal.get() != 0 && count > 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			count--;
		}

		this.lockTaskRunning = false;

		// notifyAll wakes the scheduler from its wait so it sees the cleared flag and leaves its
		// loop.
		synchronized (this.lockTaskMutex) {
			this.lockTaskMutex.notifyAll();
		}
	}

	/**
	 * 锁定LockFuture调度
	 * 
	 * @param key 关键字
	 * @param future 操作未来对象
	 * @return 成功返回<code>true</code>，失败返回<code>false</code>
	 */
	public boolean apply(String key, LockFuture future) {
		if (!this.lockTaskRunning) {
			return false;
		}

		// A key must already be in content before it can be locked; jump skips this check.
		if (!this.content.containsKey(key)) {
			// 不存在对应的键
			return false;
		}

		// 添加到可执行列表
		Slice slice = null;
		// Get-or-create runs under one lock so two callers cannot each install their own Slice for
		// the same key. The future is queued under it too, so the scheduler, which drops idle
		// slices under the same lock, cannot drop the slice with the future in it.
		synchronized (this.lockedContent) {
			slice = this.lockedContent.get(key);
			if (null == slice) {
				slice = new Slice(key);
				this.lockedContent.put(key, slice);
			}
			slice.alloc(future);
		}

		return true;
	}

	/**
	 * 锁定跳过（此操作同线程上锁）
	 * 
	 * @param key 关键字
	 * @param futureList 操作未来对象列表
	 * @return 成功返回<code>true</code>，失败返回<code>false</code>
	 */
	protected boolean jump(String key, List<LockFuture> futureList) {
		if (!this.lockTaskRunning) {
			return false;
		}

		// 添加到可执行列表
		Slice slice = null;
		// Queuing the whole list under one lock keeps these futures contiguous in the slice's
		// queue, since apply queues under the same lock.
		synchronized (this.lockedContent) {
			slice = this.lockedContent.get(key);
			if (null == slice) {
				slice = new Slice(key);
				this.lockedContent.put(key, slice);
			}
			for (LockFuture future : futureList) {
				slice.alloc(future);
			}
		}

		return true;
	}

	/**
	 * 一致性检查，移除已不存在的对象
	 * 
	 * @param key 关键字
	 */
	private void checkConsistency(String key) {
		// Run just before an idle, empty slice is dropped; a key with no stored data is reported
		// through correctRemoved.
		if (!this.content.containsKey(key)) {
			// 数据池中不存在数据
			this.observer.correctRemoved(key);
		}
	}

	/**
	 * 当前MORepository大小
	 * 
	 * @return 返回数据大小
	 */
	public int size() {
		return this.content.size();
	}
	
	/**
	 * 拿到内存内容对象
	 * 
	 * @return 返回内存内容对象
	 */
	protected ConcurrentHashMap<String, MemoryObject> content() {
		return this.content;
	}

	/**
	 * Memory Slice is a basic data operation component.
	 */
	protected class Slice implements FutureSlice, Runnable {

		private String key;
		/**
		 * FIFO of futures waiting for this key, drained one at a time by run.
		 */
		private ConcurrentLinkedQueue<LockFuture> queue;

		/**
		 * Set by the scheduler before submission and cleared by run on exit, so a slice is never
		 * submitted twice at once.
		 */
		private AtomicBoolean running = new AtomicBoolean(false);

		// 当前激活的Future（来自run方法内的循环赋值）
		private LockFuture activeFuture = null;

		protected Slice(String key) {
			this.key = key;
			this.queue = new ConcurrentLinkedQueue<LockFuture>();
		}

		protected void alloc(LockFuture future) {
			// Binding the slice and key lets the future's own put, get and release calls route
			// back here.
			future.slice = this;
			future.key = this.key;

			this.queue.offer(future);

			synchronized (lockTaskMutex) {
				lockTaskMutex.notify();
			}
		}

		protected boolean isRunning() {
			return this.running.get();
		}

		protected boolean isEmpty() {
			return this.queue.isEmpty();
		}

		@Override
		public long put(LockFuture future, JSONObject value) throws LockException {
			return this.put(future, value, System.currentTimeMillis());
		}
		
		@Override
		public long put(LockFuture future, JSONObject value, long timestamp) throws LockException {
			// Only the future run is currently serving may write. Any other future, including one
			// still queued, gets a LockException.
			if (this.activeFuture != future) {
				Logger.e(getClass(), "Invalid lock 'PUT' on key '" + key + "'");
				throw new LockException(key, "Slice 'PUT' instance invalid");
			}
			
			// The observer is told before the value is replaced. The value is stored with the
			// given timestamp, and the pedestal copy is updated asynchronously.
			observer.preputMOR(key);
			
			MemoryObject mo = new MemoryObject(value, timestamp);
			content.put(key, mo);
			
			if (null != pedestalConn && pedestalConn.isReady()) {
				pedestalConn.asynPut(key, MemoryObject.convMOToJSON(mo));
			}
			
			return mo.timestamp;
		}

		@Override
		public JSONObject get(LockFuture future) throws LockException {
			if (this.activeFuture != future) {
				Logger.e(getClass(), "Invalid lock 'GET' on key '" + key + "'");
				throw new LockException(key, "Slice 'GET' instance invalid");
			}
			
			MemoryObject mo = content.get(key);
			
			// On a local miss the record is fetched synchronously from the pedestal and cached
			// before the expiry check. An expired remote record is therefore deleted both locally
			// and remotely.
			if (null == mo && null != pedestalConn && pedestalConn.isReady()) {
				JSONObject moJSON = pedestalConn.syncGet(key);
				if (null != moJSON) {
					mo = MemoryObject.convJSONToMO(moJSON);
					content.put(key, mo);	
				}
			}
			
			if (null != mo) {
				long time = System.currentTimeMillis();
				if (expiry > 0 && time - mo.timestamp > expiry) {
					// 数据已过期
					removeIgnoreLock(key, true);
					return null;
				}	
			}
			
			// getValidValue may still yield null for an existing entry.
			return null != mo ? mo.getValidValue() : null;
		}
		
		@Override
		public long timestamp(LockFuture future) throws LockException {
			if (this.activeFuture != future) {
				Logger.e(getClass(), "Invalid lock on key '" + key + "'");
				throw new LockException(key, "Slice 'TIMESTAMP' instance invalid");
			}
			
			MemoryObject mo = content.get(key);
			
			if (null == mo && null != pedestalConn && pedestalConn.isReady()) {
				JSONObject moJSON = pedestalConn.syncGet(key);
				if (null != moJSON) {
					mo = MemoryObject.convJSONToMO(moJSON);
					content.put(key, mo);	
				}
			}
			
			// Returns 0 when the key exists neither locally nor on the pedestal. Unlike get, there
			// is no expiry check.
			return null != mo ? mo.timestamp : 0;
		}
		
		@Override
		public void remove(LockFuture future) throws LockException {
			if (this.activeFuture != future) {
				Logger.e(getClass(), "Invalid lock on key '" + key + "'");
				throw new LockException(key, "Slice 'REMOVE' instance invalid");
			}
			
			MemoryObject mo = content.remove(key);
			// The observer is notified even if nothing was removed; the synchronous pedestal
			// delete happens only when a local entry existed.
			observer.removedMOR(key);
			
			if (null != mo && null != pedestalConn && pedestalConn.isReady()) {
				pedestalConn.syncDelete(key);
			}
		}

		@Override
		public void release(LockFuture future) {
			// Wakes run's timed wait on this same future's monitor.
			synchronized (future) {
				future.notifyAll();
			}
		}

		@Override
		public boolean isLocal() {
			return true;
		}

		@Override
		public void run() {
			runningSliceTotal.incrementAndGet();

			while (this.running.get()) {
				// Futures are served in queue order. An empty queue ends the run, and the
				// scheduler resubmits the slice when work arrives.
				this.activeFuture = this.queue.poll();

				if (null == this.activeFuture) {
					break;
				}

				try {
					try {
						this.activeFuture.acquired(this.activeFuture.key);
					} catch (Exception e) {
						Logger.w(getClass(), "Active future error", e);
					}

					// With autoRelease, the lock is released as soon as acquired returns, even if
					// acquired threw.
					if (this.activeFuture.autoRelease && !this.activeFuture.released.get()) {
						this.activeFuture.release();
					}

					// Otherwise the slice waits up to the future's timeout, 10,000 ms by default,
					// for release. It then releases anyway, so a forgotten release holds the key
					// for at most that long.
					if (!this.activeFuture.released.get()) {
						synchronized (this.activeFuture) {
							try {
								// A release from another thread may have come before this wait
								if (!this.activeFuture.released.get())
									this.activeFuture.wait(this.activeFuture.timeout);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						this.activeFuture.release();
					}
				} catch (Exception e) {
					Logger.e(getClass(), "", e);

				} finally {
					// Ensures release on every path. Because release takes effect only once, the
					// repeated calls above do nothing extra.
					if (!this.activeFuture.released.get()) {
						this.activeFuture.release();
					}
				}
			}

			runningSliceTotal.decrementAndGet();

			this.running.set(false);

			// A future queued after poll returned null would otherwise wait; waking the scheduler
			// gets the slice resubmitted.
			if (!this.queue.isEmpty()) {
				synchronized (lockTaskMutex) {
					lockTaskMutex.notify();
				}
			}
		}
	}

	protected class LockFutureTask extends Thread {

		protected LockFutureTask() {
			super("LockFutureTask");
		}

		@Override
		public void run() {

			while (lockTaskRunning) {
				// The thread waits up to 10 s only while no slices exist; otherwise it rescans
				// every 10 ms.
				if (lockedContent.isEmpty()) {
					synchronized (lockTaskMutex) {
						try {
							lockTaskMutex.wait(10 * 1000);
						} catch (InterruptedException e) {
						}
					}
				}

				Iterator<Slice> iter = lockedContent.values()
						.iterator();
				while (iter.hasNext()) {
					Slice slice = iter.next();
					if (slice.isEmpty()) {
						if (!slice.isRunning()) {
							// 检查，避免意外
							checkConsistency(slice.key);
							// Rechecked under the lock apply queues under, so a future queued
							// since the check above keeps its slice.
							synchronized (lockedContent) {
								if (slice.isEmpty())
									iter.remove();
							}
						}
					} else if (!slice.isRunning()) {
						// running is set before execute so the next scan does not submit the slice
						// again.
						slice.running.set(true);
						executor.execute(slice);
					}
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
