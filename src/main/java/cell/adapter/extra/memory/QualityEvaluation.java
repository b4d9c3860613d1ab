/*
 * Keeps bounded hit, miss and evaluation timelines for one key and periodically checks that key
 * against the pedestal connector. run is throttled to once per runningInterval and also skips when
 * the last evaluation is within evaluateInterval. It fetches the remote timestamp, and a remote
 * timestamp newer than the local MemoryObject's clears the hit and miss history. When route table
 * optimization is on and the key is in the route table, a recorded miss together with an
 * evaluation in the last 10 seconds triggers naturalize. evaluate only stamps the evaluation
 * timeline and reports whether the key had data to assess.
 */
package cell.adapter.extra.memory;

import cell.adapter.extra.PedestalConnector;
import cell.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 命中预估法, 即估计命中状态
 * 根据Hit/Miss占比, 评估现有数据质量
 */
public class QualityEvaluation implements Runnable {

	private String key;
	
	private MORepository mor;
	
	private PedestalConnector pedestalConn;
	
	private RouteTable routeTable;
	
	private SharedMemory sharedMemory;
	
	// 命中时间轴
	private Timeline hitTimeline;

	// 丢失时间轴
	private Timeline missTimeline;
	
	// 预估时间轴
	private Timeline evaluateTimeline;
	
	// 上次预估完成的时间
	private long lastEvaluateTime;
	/**
	 * Each successful evaluate moves this value into lastEvaluateTime. With calls at 1000 and then
	 * 3000, lastEvaluateTime becomes 1000 and curEvaluateTime 3000; after only the first call,
	 * lastEvaluateTime is still 0.
	 */
	private long curEvaluateTime;
	
	// 预估时间间隔
	private long evaluateInterval = 1000;
	
	// 上次调度的时间
	private long runningTime;
	private long runningInterval = 5000;
	
	public QualityEvaluation(String key, MORepository mor, PedestalConnector pedestalConn) {
		this.key = key;
		this.mor = mor;
		this.pedestalConn = pedestalConn;
		
		hitTimeline = new Timeline();
		missTimeline = new Timeline();
		// The evaluation timeline keeps 10 points, while the hit and miss timelines keep the
		// default 3.
		evaluateTimeline = new Timeline(10);
		
		// 上次预估时间
		lastEvaluateTime = 0;
		curEvaluateTime = 0;
		
		// 预估时间间隔
		evaluateInterval = 1000;
		
		// 上次调度的时间
		runningTime = 0;
		runningInterval = 5000;
	}
	
	public String getKey() {
		return this.key;
	}

	/**
	 * 开启路由表优化
	 * 
	 * @param routeTable
	 * @param sharedMemory
	 */
	public void enableOptimizeRouteTable(RouteTable routeTable, SharedMemory sharedMemory) {
		// Optimization in run needs both references set; disabling clears both.
		this.routeTable = routeTable;
		this.sharedMemory = sharedMemory;
	}
	
	/**
	 * 禁用路由表优化
	 */
	public void disableOptimizeRouteTable() {
		this.routeTable = null;
		this.sharedMemory = null;
	}

	/**
	 * 预估
	 */
	public boolean evaluate() {
		
		long time = System.currentTimeMillis();
		
		if (!this.mor.containsKey(this.key)) {
			// 跳过不存在的对象
			this.evaluateTimeline.punch(time, System.currentTimeMillis());
			return false;
		}
		
		// Without a connector nothing is stamped and the evaluation times stay unchanged.
		if (null == this.pedestalConn) {
			// 跳过无Pedestal的对象
			return false;
		}
		
		if (missTimeline.numPoints() == 0 && hitTimeline.numPoints() == 0) {
			// 跳过无数据的对象
			this.evaluateTimeline.punch(time, System.currentTimeMillis());
			
			if (Logger.isDebugLevel()) {
				Logger.d(this.getClass(), "No more data in timeline - " + this.key);
			}
			return false;
		}
		
		if (curEvaluateTime > 0) {
			lastEvaluateTime = curEvaluateTime;
		}
		curEvaluateTime = time;
		
		// 打点
		this.evaluateTimeline.punch(time, System.currentTimeMillis());
		
		return true;
	}

	/**
	 * 记录Hit（命中）时间点
	 * 
	 * @param beginning
	 * @param ending
	 */
	public void hitData(long beginning, long ending) {
		this.hitTimeline.punch(beginning, ending);
		
		if (Logger.isDebugLevel()) {
			Logger.d("QE", "HIT - " + this.key);
		}
	}
	
	/**
	 * 记录Miss（丢失）时间点
	 * 
	 * @param beginning
	 * @param ending
	 */
	public void missData(long beginning, long ending) {
		this.missTimeline.punch(beginning, ending);
		
		if (Logger.isDebugLevel()) {
			Logger.d("QE", "MISS - " + this.key);
		}
	}
	
	/**
	 * 请求获得新数据
	 */
	public void newData(long beginning, long ending) {
		if (Logger.isDebugLevel()) {
			Logger.d("QE", "NEW - " + this.key);
		}
	}

	/**
	 * 失去现有的数据
	 */
	public void loseData(long beginning, long ending) {
		if (Logger.isDebugLevel()) {
			Logger.d("QE", "LOSE - " + this.key);
		}
	}
	
	@Override
	public void run() {
		long time = System.currentTimeMillis();
		
		if (time - runningTime < runningInterval)
			return;
		// runningTime advances before the readiness checks, so a run that stops early still uses
		// up the 5000 ms interval.
		runningTime = time;
		
		if (null == this.pedestalConn || !this.pedestalConn.isReady()) {
			return;
		}
		
		if (time - lastEvaluateTime < evaluateInterval) {
			if (Logger.isDebugLevel()) {
				Logger.d(this.getClass(), "Interval - " + this.key);
			}
			return;
		}
		
		long timestamp = this.pedestalConn.syncGetTimestamp(this.key);
		// A timestamp of 0 from the connector is treated as a failed lookup, and the run ends
		// there.
		if (timestamp == 0) {
			if (Logger.isDebugLevel()) {
				Logger.d(this.getClass(), "Timestamp error - " + this.key);
			}
			return;
		}
		
		MemoryObject mo = this.mor.getIgnoreLock(this.key);
		if (null != mo) {
			// A newer remote timestamp means the key changed on another node, so the old hit and
			// miss history no longer applies.
			if (timestamp > mo.timestamp) {
				// 已丢失(被其他节点修改)的数据
				missTimeline.clear();
				hitTimeline.clear();
			}
		}
		
		// 优化路由表
		if (null != this.routeTable && null != this.sharedMemory && this.routeTable.has(this.key)) {
			long now = System.currentTimeMillis();
			if (missTimeline.numPoints() > 0) {
				long past = now - 10000;
				// For example, with now at 50,000 the cutoff is 40,000, so an evaluation ending at
				// 45,000 triggers naturalize.
				if (evaluateTimeline.getLastEnding() > past) {
					Logger.i(this.getClass(), "Naturalize key: '" + this.key + "' at " + this.sharedMemory.getLocalEndpoint().toString());
					this.sharedMemory.naturalize(this.key);
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////

	protected class Timeline {
		/**
		 * A bounded FIFO of begin and end times kept in two parallel lists that always have the
		 * same length; every method locks on the Timeline itself.
		 */
		private int maxPoints = 3;
		
		// 起始时间点
		private List<Long> beginningPoints;
		
		// 结束时间点
		private List<Long> endingPoints;

		protected Timeline() {
			this(3);	// 默认最多打3个点
		}
		
		protected Timeline(int maxPoints) {
			this.maxPoints = maxPoints;
			
			this.beginningPoints = new ArrayList<Long>();
			this.endingPoints = new ArrayList<Long>();
		}
		
		/**
		 * 打点
		 * 
		 * @param beginning
		 * @param ending
		 */
		public void punch(long beginning, long ending) {
			synchronized (this) {
				// When full, the oldest pair is dropped first. With maxPoints 3 and three points
				// stored, a fourth punch discards the first.
				if (beginningPoints.size() >= this.maxPoints) {
					beginningPoints.remove(0);
					endingPoints.remove(0);
				}

				this.beginningPoints.add(beginning);
				this.endingPoints.add(ending);
			}
		}
		
		/**
		 * 获得Point数量
		 * 
		 * @return
		 */
		public int numPoints() {
			synchronized (this) {
				return this.beginningPoints.size();
			}
		}
		
		public long getLastEnding() {
			synchronized (this) {
				// An empty timeline reports 0, which is never later than the 10-second cutoff in
				// run.
				if (this.endingPoints.isEmpty()) {
					return 0;
				}
				return this.endingPoints.get(this.endingPoints.size() - 1);
			}
		}
		
		public void clear() {
			synchronized (this) {
				this.beginningPoints.clear();
				this.endingPoints.clear();
			}
		}
	}
}
