package cell.adapter.extra.memory;

/**
 * Callbacks run on the thread that changes the repository, which includes Slice threads.
 */
public interface MORepositoryObserver {

	/**
	 * 预先修改之前事件
	 * 
	 * @param key 关键字
	 */
	public void preputMOR(String key);
	
	/**
	 * 通知内存对象池，根据关键字移除内存内容，可用于缓冲池管理
	 * 
	 * @param key 关键字
	 */
	public void removedMOR(String key);
	
	/**
	 * 一致性校正移除事件回调
	 * 
	 * <p>Note：该方法主要用于记录修正，方便进行其他所需操作</p>
	 * 
	 * @param key 关键字
	 */
	public void correctRemoved(String key);
	
}
