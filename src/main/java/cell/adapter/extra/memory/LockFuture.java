package cell.adapter.extra.memory;

import cell.adapter.extra.exception.LockException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LockFuture（锁未来）<br>
 * 管理Key上的锁对象，实现ID上的锁分配；<br>
 * 基本原则：<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;1.应该尽量使用本地Key，减少网络开销;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;2.减少由于某一个或多个Key上，由于执行动作耗时导致的排队，避免死锁;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;3.尽量减少每次锁定的Key数量，提高Key锁命中率;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;4.可对多Key锁顺序排序，按固定顺序获取锁可避免相互不释放锁导致的死锁现象;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;5.PUT,GET应该在Key未被锁定时、或者第一个加锁线程中使用;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;6.执行完锁操作后，应尽快释放锁，减少资源排队;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;7.Future对象与SN绑定，可通过使用单独线程来解决同一个Key的请求锁排队;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;8.出现异常时，请慎用failed主动释放锁，此时可能会导致未预知错误;<br>
 */
public abstract class LockFuture {

	// 锁标索引
	protected FutureSlice slice;
	/**
	 * Set by the Slice when the future is queued, so it is null before apply or jump.
	 */
	protected String key;
	// 消息报文序列号
	private Long sn;

	// 是否自动释放锁
	protected boolean autoRelease;
	// 是否释放锁标记
	protected AtomicBoolean released = new AtomicBoolean(false);
	// 锁超时时间
	protected long timeout = 1000 * 10;

	/*************************************************************/
	/*  请不要在以下事件中使用阻塞过程进行同步操作，会阻断未来事件回调  */
	/*************************************************************/

	public LockFuture() {
		// The default lets the lock be freed as soon as acquired returns.
		this.autoRelease = true;
	}

	/**
	 * 构造
	 * 
	 * @param autoRelease 是否自动释放
	 */
	public LockFuture(boolean autoRelease) {
		this.autoRelease = autoRelease;
	}

	/**
	 * 构造
	 * 
	 * @param timeout     释放超时
	 */
	public LockFuture(long timeout) {
		this.timeout = timeout;
		this.autoRelease = true;
	}

	/**
	 * 构造
	 * 
	 * @param timeout 释放超时
	 * @param autoRelease 是否自动释放
	 */
	public LockFuture(long timeout, boolean autoRelease) {
		this.timeout = timeout;
		this.autoRelease = autoRelease;
	}

	/**
	 * 数据包报文序列号
	 * 
	 * <p>Note:构造报文中的SN在对象实例化前是不存在的，该对象不应保存此对象</p>
	 * 
	 * @return 返回报文序列号
	 */
	public Long getSN() {
		return this.sn;
	}

	/**
	 * 设置SN
	 * 
	 * @param sn 报文序列号
	 */
	public void setSN(Long sn) {
		this.sn = sn;
	}

	/**
	 * 关键字
	 * 
	 * @return 返回关键字
	 */
	public String getKey() {
		return this.key;
	}

	/**
	 * 添加或修改
	 * 
	 * @param value   数据值
	 * @return 返回数据时间戳
	 */
	public long put(JSONObject value) throws LockException {
		// Throws NullPointerException if called before the future is queued, because slice is
		// still unset.
		return this.slice.put(this, value);
	}
	
	/**
	 * 添加或修改
	 * 
	 * @param value   数据值
	 * @param timestamp 数据时间戳
	 * @return 返回数据时间戳
	 */
	public long put(JSONObject value, long timestamp) throws LockException {
		return this.slice.put(this, value, timestamp);
	}

	/**
	 * 获取
	 * 
	 * @return 返回数据值，若无值则返回<code>null</code>
	 */
	public JSONObject get() throws LockException {
		return this.slice.get(this);
	}
	
	/**
	 * 获取数据时间戳
	 * 
	 * @return 返回数据时间戳
	 */
	public long timestamp() throws LockException {
		return this.slice.timestamp(this);
	}

	/**
	 * 移除
	 */
	public void remove() throws LockException {
		this.slice.remove(this);
	}

	/**
	 * 释放锁
	 */
	public void release() {
		// The flag makes release take effect at most once, also for two threads racing here.
		if (!this.released.compareAndSet(false, true)) {
			return;
		}

		// Wakes the Slice thread waiting on this future so it can move to the next queued future.
		this.slice.release(this);
	}

	/**
	 * 是否是本地锁
	 * 
	 * @return 返回<code>true</code>说明是本地锁，返回<code>false</code>不是本地锁
	 */
	public boolean isLocal() {
		return this.slice.isLocal();
	}

	/**
	 * 加锁失败
	 * 
	 * @param key 关键字
	 */
	public void failed(String key) {/*** nothing ***/}

	/**
	 * 锁定事件回调
	 * 
	 * <p>Note:该函数只处理锁定成功后的事件，不提供锁定失败的回调</p>
	 * 
	 * @param key 关键字
	 */
	public abstract void acquired(String key);
}
