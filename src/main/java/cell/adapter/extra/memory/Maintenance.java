/*
 * Runs as a periodic timer task that keeps a SharedMemory in shape. It first ends the start-up
 * safe latch after 20 seconds and fires onReady, then, once the memory is ready, refreshes the
 * route table. It collects all local object capsules with their total size and sorts them oldest
 * timestamp first. That one sorted list drives two passes: freeing objects until usage is back
 * under memorySafeThreshold, and freeing objects beyond the freeSize count. Between those passes,
 * entries older than expiry are removed and entries older than freeExpiry are freed.
 */
package cell.adapter.extra.memory;

import cell.util.Utils;
import cell.util.log.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * 内存维护程序
 */
public class Maintenance extends TimerTask {

	private SharedMemory memory;
	
	private MOComparator comparator;
	
	public Maintenance(SharedMemory memory){
		this.memory = memory;
		this.comparator = new MOComparator();
	}
	
	@Override
	public void run() {
		Logger.i(getClass(), "SharedMemory '" + this.memory.getLocalEndpoint().toString() + "' maintenance");
		
		//安全锁
		if (this.memory.safeLatch.get()) {
			// d is the time since the memory started.
			long d = System.currentTimeMillis() - this.memory.startTime;
			// 等待超时
			if (d > 20000 && this.memory.safeLatch.compareAndSet(true, false)) {
				Logger.i(getClass(),"Safe latch timeout - " + d);

				// 触发onReady回调
				for (SharedMemoryListener listener : this.memory.listeners) {
					listener.onReady(this.memory);
				}
			}
		}
		
		// 替换路由表数据
		if (memory.isReady()) {
			this.refreshRouteTable();
		}
		
		SharedMemoryConfig config = memory.getConfig();
		
		// 统计内存用量，并收集本地对象
		ArrayList<SharedMemory.MemoryObjectCapsule> molist = new ArrayList<SharedMemory.MemoryObjectCapsule>(memory.localSize());
		long curSize = memory.calcMemoryUsageSize(molist);
		// Oldest timestamp first, so the least recently stamped objects are freed first, here and
		// in the free-quota pass below.
		molist.sort(comparator);
		if (curSize > config.memorySafeThreshold) {
			// delta starts as the excess in bytes. For example, usage 1,200,000 with threshold
			// 1,000,000 gives 200,000, and objects are freed oldest first until their summed
			// lengths reach it.
			long delta = curSize - config.memorySafeThreshold;
			Iterator<SharedMemory.MemoryObjectCapsule> iter = molist.iterator();
			while (iter.hasNext()) {
				SharedMemory.MemoryObjectCapsule moc = iter.next();
				memory.free(moc.key, true);
				delta -= moc.mo.length;
				
				// Freed capsules leave molist so the free-quota pass below does not pick them
				// again.
				iter.remove();
				
				if (delta <= 0) break;
			}

			// The logged amount equals the bytes freed, since the excess minus the remaining delta
			// is the sum of freed lengths; this still holds when the list runs out before delta
			// reaches zero.
			Logger.i(getClass(),"SharedMemory '" + memory.getLocalEndpoint().toString() + "' free memory " + Utils.formatSize(curSize - config.memorySafeThreshold - delta));
		}
		
		Map<String, MemoryObject> map = null;
		// 清理过期内存
		map = this.memory.listExpiredMO(config.expiry);
		for (Map.Entry<String, MemoryObject> e : map.entrySet()) {
			// 超时删除
			this.memory.applyRemove(e.getKey());
		}
		if (!map.isEmpty()) {
			Logger.i(getClass(), "Memory " + this.memory.getLocalEndpoint().toString() + " remove " + map.size() + " keys");
			map.clear();
		}
		map = null;

		// 清理过期内存
		map = this.memory.listExpiredMO(config.freeExpiry);
		for (Map.Entry<String, MemoryObject> e : map.entrySet()) {
			// 超时释放
			this.memory.free(e.getKey(), false);
		}
		if (!map.isEmpty()) {
			Logger.i(getClass(), "Memory " + this.memory.getLocalEndpoint().toString() + " free " + map.size() + " keys");
			map.clear();
		}
		map = null;
		
		// 清理免费配额外的内存
		if (config.freeSize < config.capacity && this.memory.localSize() > config.freeSize) {
			// localSize is read again after the earlier passes. For example, 120 local objects
			// with freeSize 100 frees the 20 oldest capsules still in molist, stopping early if
			// the list empties.
			for (int num = this.memory.localSize() - config.freeSize; num > 0 && !molist.isEmpty(); --num) {
				SharedMemory.MemoryObjectCapsule moc = molist.remove(0);
				if (null == moc) {
					break;
				}
				this.memory.free(moc.key, false);
			}
		}
		
		molist.clear();
		molist = null;
	}

	/**
	 * 刷新路由表数据
	 */
	private void refreshRouteTable() {
		// 遍历所有本地key
		List<String> keyList = this.memory.getAllLocalKeys();
		// Keys held locally that isLocal does not report as local are naturalized without taking
		// the lock.
		for (String key : keyList) {
			if (!this.memory.isLocal(key)) {
				this.memory.naturalizeIgnoreLock(key);
			}
		}
		keyList.clear();
		keyList = null;
	}

	protected class MOComparator implements Comparator<SharedMemory.MemoryObjectCapsule> {

		private MOComparator() {
		}

		@Override
		public int compare(SharedMemory.MemoryObjectCapsule o1, SharedMemory.MemoryObjectCapsule o2) {
			// Ascending timestamp order puts the oldest object at index 0.
			return Long.compare(o1.mo.timestamp, o2.mo.timestamp); 
		}
		
	}
}
