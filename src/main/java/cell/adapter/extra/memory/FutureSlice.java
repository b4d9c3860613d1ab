package cell.adapter.extra.memory;

import org.json.JSONObject;

/**
 * Lock-bound data access. Each call takes the future that holds the lock, so an implementation can
 * reject callers that do not hold it.
 */
public interface FutureSlice {
	
	/**
	 * 添加或修改
	 * 
	 * @param future  锁对象
	 * @param value   数据值
	 * @return 返回数据时间戳
	 */
	public long put(LockFuture future, JSONObject value);
	
	/**
	 * 添加或修改
	 * 
	 * @param future  锁对象
	 * @param value   数据值
	 * @param timestamp 自定义时间戳
	 * @return 返回数据时间戳
	 */
	public long put(LockFuture future, JSONObject value, long timestamp);
	
	/**
	 * 获取
	 * 
	 * @param future 锁对象
	 * @return 返回数据值，若无值则返回<code>null</code>
	 */
	public JSONObject get(LockFuture future);
	
	/**
	 * 获取数据时间戳
	 * 
	 * @param future 锁对象
	 * @return 返回数据时间戳
	 */
	public long timestamp(LockFuture future);
	
	/**
	 * 移除
	 * 
	 * @param future 当前锁对象
	 */
	public void remove(LockFuture future);
	
	/**
	 * 释放锁Future
	 * 
	 * @param future  当前锁对象
	 */
	public void release(LockFuture future);
	
	/**
	 * 当前Future是否是本地对象
	 * 
	 * @return 返回<code>true</code>若是本地对象，返回<code>false</code>不是本地对象
	 */
	public boolean isLocal();
}
