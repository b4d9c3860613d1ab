/*
 * Client for a Pedestal master. It packs put, get, timestamp, delete and lock requests as Gene
 * messages and writes them through a NonblockingConnector. Blocking calls are paired with their
 * completion through Block objects keyed by serial number. The map blocks holds calls waiting for
 * a reply, which ReceivedTask matches on the executor. The map sendBlocks holds calls waiting only
 * for the write to finish, which messageSent matches. Callers construct the connector, call start,
 * issue requests and finally call stop; meanwhile a timer reconnects, fails over to a backup
 * master and sends heartbeats.
 */
package cell.adapter.extra;

import cell.adapter.extra.protocol.DeleteProtocol;
import cell.adapter.extra.protocol.GetProtocol;
import cell.adapter.extra.protocol.GetTimestampProtocol;
import cell.adapter.extra.protocol.KeyValueProtocol;
import cell.adapter.extra.protocol.LockProtocol;
import cell.adapter.extra.protocol.Protocol;
import cell.adapter.gene.Gene;
import cell.core.net.Endpoint;
import cell.core.net.Message;
import cell.core.net.MessageHandler;
import cell.core.net.NonblockingConnector;
import cell.core.net.Session;
import cell.util.CachedQueueExecutor;
import cell.util.Utils;
import org.json.JSONObject;
import cell.util.log.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 连接Pedestal - Master ，同步数据Put/Get/Delete。
 * 
 */
public class PedestalConnector implements MessageHandler {

	/** Pedestal服务地址 */
	private Endpoint pedestalMaster;

	/** Pedestal备份Master主机 */
	private Endpoint backupPedestalMaster;

	/**
	 * Runs ReceivedTask for every incoming message, off the connector's I/O callback.
	 */
	private ExecutorService executor;

	/**
	 * True only when the constructor created the pool itself; stop shuts the executor down only in
	 * that case.
	 */
	private boolean internalPool;

	private NonblockingConnector connector;

	private Timer daemon;

	private DaemonTask daemonTask;

	/**
	 * Requests waiting for a matching reply gene, keyed by serial number. Entries are removed
	 * either by the receiver or by the caller after a timeout.
	 */
	private ConcurrentHashMap<Long, Block> blocks;

	/**
	 * Requests waiting only until their message has been written, keyed by the serial number
	 * carried in the message context.
	 */
	private ConcurrentHashMap<Long, Block> sendBlocks;

	private long syncTimeout;

	/**
	 * Pool of reusable ReceivedTask objects, capped at maxQueueLength entries.
	 */
	private ConcurrentLinkedQueue<ReceivedTask> receivedTaskQueue;

	private int maxQueueLength = 50;

	/**
	 * For each lock key, holds the serial number of the current holder, or 0 when the lock is
	 * free.
	 */
	private ConcurrentHashMap<String, AtomicLong> activeLockQueueMap;

	/**
	 * 构造函数
	 * 
	 * @param pedestalMaster
	 * @param executor
	 */
	public PedestalConnector(Endpoint pedestalMaster, ExecutorService executor) {
		this.pedestalMaster = pedestalMaster;
		this.blocks = new ConcurrentHashMap<Long, Block>();
		this.sendBlocks = new ConcurrentHashMap<Long, Block>();
		this.receivedTaskQueue = new ConcurrentLinkedQueue<ReceivedTask>();
		this.syncTimeout = 5000;

		if (null == executor) {
			this.internalPool = true;
			this.executor = CachedQueueExecutor.newCachedQueueThreadPool(32);
		}
		else {
			this.internalPool = false;
			this.executor = executor;
		}

		this.activeLockQueueMap = new ConcurrentHashMap<String, AtomicLong>();
	}

	/**
	 * The first connect uses a 3 second timeout. If it fails, the daemon timer, which first fires
	 * after 5 seconds and then every 5 seconds, keeps retrying.
	 */
	public void start() {
		connector = new NonblockingConnector();
		connector.setHandler(this);
		connector.setConnectTimeout(3000L);
		connector.connect(new InetSocketAddress(pedestalMaster.getHost(),
				pedestalMaster.getPort()));

		this.daemonTask = new DaemonTask();
		this.daemonTask.targetPedestal = pedestalMaster;
		this.daemon = new Timer();
		this.daemon.schedule(daemonTask, 5000L, 5000L);
	}

	/**
	 * Cancels the daemon first so no reconnect starts during shutdown. It then wakes every blocked
	 * sync call, which returns null or 0. Next it waits up to 50 × 100 ms = 5 seconds for pending
	 * sends and up to another 5 seconds for the connector backlog, then disconnects.
	 */
	public void stop() {
		this.daemon.cancel();
		this.daemon.purge();

		// 通知所有block，结束同步操作
		ArrayList<Block> list = new ArrayList<Block>(blocks.values());
		for (Block block : list) {
			synchronized (block) {
				block.notify();
			}
		}
		list.clear();
		list = null;

		int count = 50;

		// 等待同步操作
		while (!sendBlocks.isEmpty() && count > 0) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			--count;
		}

		// 如果连接，等待发送完成
		if (connector.isConnected()) {
			count = 50;
			while (connector.backlogLength() > 0 && count > 0) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				--count;
			}
		}

		connector.disconnect();

		//SHUTDOWN
		if (internalPool) {
			executor.shutdown();
		}
	}

	/**
	 * 设置同步请求/应答的超时期限，默认5秒
	 * 
	 * @param timeout
	 */
	public void setSyncTimeout(long timeout) {
		// Values under 2000 ms are ignored; for example, 1500 keeps the previous timeout.
		if (timeout < 2000L) {
			return;
		}

		this.syncTimeout = timeout;
	}

	/**
	 * 返回同步请求/应答的超时期限
	 * 
	 * @return
	 */
	public long getSyncTimeout() {
		return this.syncTimeout;
	}

	/**
	 * 设置备份Pedestal Master
	 * 
	 * @param backupPedestalMaster
	 */
	public void setBackupPedestal(Endpoint backupPedestalMaster) {
		this.backupPedestalMaster = backupPedestalMaster;
	}

	public boolean isReady() {
		return null != connector && connector.isConnected();
	}

	/**
	 * 启动一个锁定进程。该方法为同步阻塞方式，如果没有获得锁，阻塞。
	 * 
	 * @param key
	 */
	public void beginLock(String key) {
		// Locking is decided inside this process: whichever thread's serial number is stored for
		// the key holds the lock. putIfAbsent settles the race in which two threads create the
		// entry at once. The creator, or any thread that finds the value 0, owns the lock
		// immediately. Others wait up to syncTimeout per round for endLock's notifyAll and claim
		// the lock when they see 0.
		Long sn = Utils.randomUnsignedLong();
		AtomicLong activeSN = activeLockQueueMap.get(key);
		if (null == activeSN) {
			activeSN = new AtomicLong(sn.longValue());
			AtomicLong existing = activeLockQueueMap.putIfAbsent(key, activeSN);
			if (null != existing) {
				activeSN = existing;
			}
		}

		synchronized (activeSN) {
			if (activeSN.get() == 0) {
				activeSN.set(sn.longValue());
			}
		}

		while (activeSN.get() != sn.longValue()) {
			synchronized (activeSN) {
				try {
					activeSN.wait(syncTimeout);
				} catch (InterruptedException e) {
					// 唤醒
					e.printStackTrace();
				}
			}

			synchronized (activeSN) {
				if (activeSN.get() == 0) {
					// SUCCESS
					activeSN.set(sn.longValue());
					break;
				}
			}
		}

		// The Apply request is sent only after the lock is held locally; a write failure is only
		// logged, and the lock stays held.
		LockProtocol protocol = new LockProtocol("Apply", sn.longValue(), key);
		Gene gene = protocol.toGene();
		Message message = new Message(Gene.pack(gene));
		try {
			connector.write(message);
		} catch (IOException e) {
			Logger.e(this.getClass(), "beginLock", e);
		}
	}

	/**
	 * Resets the holder to 0 and wakes all waiters; the first of them to re-enter the monitor
	 * claims the lock. The map entry itself is kept for later calls.
	 */
	public void endLock(String key) {
		AtomicLong activeSN = activeLockQueueMap.get(key);
		if (null == activeSN) {
			return;
		}

		synchronized (activeSN) {
			activeSN.set(0L);
			activeSN.notifyAll();
		}
	}

	/**
	 * Returns once messageSent reports the write or syncTimeout elapses; it does not wait for any
	 * reply from the master.
	 */
	public void asynPut(String key, JSONObject value) {
		if (!connector.isConnected()) {
			Logger.i(this.getClass(),
					"Can NOT connect pedestal master : " + daemonTask.targetPedestal.toString());

			return;
		}

		KeyValueProtocol protocol = new KeyValueProtocol(key, value, System.currentTimeMillis());
		Block block = new Block(protocol.getSN());
		sendBlocks.put(block.sn, block);

		Gene gene = protocol.toGene();
		Message message = new Message(Gene.pack(gene));
		// The serial number travels as the message context so that messageSent can find and
		// release this block.
		message.setContext(block.sn);
		try {
			connector.write(message);
		} catch (IOException e) {
			Logger.e(this.getClass(), "asynPut", e);
		}

		// 阻塞等待消息发送成功
		synchronized (block) {
			try {
				// messageSent may have removed the block already, before this wait
				if (sendBlocks.containsKey(block.sn))
					block.wait(syncTimeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Removes the entry when the wait ended by timeout, so a late send notice finds nothing to
		// release.
		sendBlocks.remove(block.sn);
	}

	/**
	 * 同步获取Key对应的值，该操作会阻塞
	 * 
	 * @param key
	 * @return
	 */
	public JSONObject syncGet(String key) {
		if (!connector.isConnected()) {
			Logger.i(this.getClass(), "Can NOT connect pedestal master : " + pedestalMaster.toString());

			return null;
		}

		// The serial number is masked to its low 32 bits, and the KV reply is matched back to this
		// block by that number.
		GetProtocol protocol = new GetProtocol(Utils.randomLong() & 0xFFFFFFFFL, key);
		Block block = new Block(protocol.getSN());
		blocks.put(block.sn, block);

		Gene gene = protocol.toGene();
		Message message = new Message(Gene.pack(gene));

		try {
			connector.write(message);
		} catch (IOException e) {
			Logger.e(this.getClass(), "syncGet", e);
		}

		// 阻塞等待
		synchronized (block) {
			try {
				// The reply may have come already, before this wait
				if (null == block.response)
					block.wait(syncTimeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		blocks.remove(block.sn);

		// The response is null after a timeout or when stop woke the caller early.
		if (null == block.response) {
			return null;
		}

		// The cast relies on the reply for this serial number being a KV gene, which ReceivedTask
		// stores as a KeyValueProtocol.
		KeyValueProtocol kvp = (KeyValueProtocol) block.response;

		return kvp.getValue();
	}

	/**
	 * @see #syncGetTimestamp(String, String)
	 * @param key
	 * @return
	 */
	public long syncGetTimestamp(String key) {
		return syncGetTimestamp(key, null);
	}

	/**
	 * 同步获取Key对应的值时间戳，该操作会阻塞
	 * 
	 * @param key
	 * @return
	 */
	public long syncGetTimestamp(String key, String extractedKey) {
		if (!connector.isConnected()) {
			Logger.i(this.getClass(), "Can NOT connect pedestal master : " + pedestalMaster.toString());

			// Returns 0 when not connected or when no reply arrives within syncTimeout.
			return 0L;
		}

		GetTimestampProtocol protocol = new GetTimestampProtocol(Utils.randomUnsignedLong(), key);
		if (null != extractedKey) {
			protocol.setExtractedKey(extractedKey);
		}

		Block block = new Block(protocol.getSN());
		blocks.put(block.sn, block);

		Gene gene = protocol.toGene();
		Message message = new Message(Gene.pack(gene));

		try {
			connector.write(message);
		} catch (IOException e) {
			Logger.e(this.getClass(), "syncGetTimestamp", e);
		}

		// 阻塞等待
		synchronized (block) {
			try {
				// The reply may have come already, before this wait
				if (null == block.response)
					block.wait(syncTimeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		blocks.remove(block.sn);

		if (null == block.response) {
			return 0L;
		}

		GetTimestampProtocol result = (GetTimestampProtocol) block.response;

		return result.getTimestamp();
	}

	/**
	 * 异步删除指定的键值对
	 * 
	 * @param key
	 */
	public void asynDelete(String key) {
		if (!connector.isConnected()) {
			Logger.i(this.getClass(), "Can NOT connect pedestal master : " + pedestalMaster.toString());

			return;
		}

		// Like asynPut, this waits only for the write to finish, not for the master's answer.
		DeleteProtocol protocol = new DeleteProtocol(key, System.currentTimeMillis());
		Block block = new Block(protocol.getSN());
		sendBlocks.put(block.sn, block);

		Gene gene = protocol.toGene();
		Message message = new Message(Gene.pack(gene));
		message.setContext(block.sn);
		try {
			connector.write(message);
		} catch (IOException e) {
			Logger.e(this.getClass(), "asynDelete", e);
		}

		// 阻塞等待消息发送成功
		synchronized (block) {
			try {
				// messageSent may have removed the block already, before this wait
				if (sendBlocks.containsKey(block.sn))
					block.wait(syncTimeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		sendBlocks.remove(block.sn);
	}

	/**
	 * 同步删除指定的键值对
	 * 
	 * @param key
	 */
	public void syncDelete(String key) {
		// Waits for a DEL reply with the same serial number, up to syncTimeout. The reply's
		// contents are not used, and a timeout looks the same to the caller as success.
		if (!connector.isConnected()) {
			Logger.i(this.getClass(), "Can NOT connect pedestal master : " + pedestalMaster.toString());

			return;
		}

		DeleteProtocol protocol = new DeleteProtocol(key, System.currentTimeMillis());
		Block block = new Block(protocol.getSN());
		blocks.put(block.sn, block);

		Gene gene = protocol.toGene();
		Message message = new Message(Gene.pack(gene));
		try {
			connector.write(message);
		} catch (IOException e) {
			Logger.e(this.getClass(), "syncDelete", e);
		}

		// 等待返回，检查超时
		synchronized (block) {
			try {
				// The reply may have removed the block already, before this wait
				if (blocks.containsKey(block.sn))
					block.wait(syncTimeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		blocks.remove(block.sn);
	}

	@Override
	public void sessionCreated(Session session) {
		// Nothing
	}

	/**
	 * When a backup is set, each lost session toggles the daemon's target between the primary and
	 * backup masters, so the next reconnect goes to the other one.
	 */
	@Override
	public void sessionDestroyed(Session session) {
		// 连接断开，如果存在备份，重定向备份
		if (null != backupPedestalMaster) {
			if (this.daemonTask.targetPedestal.equals(this.pedestalMaster)) {
				this.daemonTask.targetPedestal = this.backupPedestalMaster;
			}
			else {
				this.daemonTask.targetPedestal = this.pedestalMaster;
			}
			
			Logger.i(this.getClass(), "Switch pedestal master host : "
					+ this.daemonTask.targetPedestal.toString());
		}
	}

	@Override
	public void sessionOpened(Session session) {
		// Nothing
	}

	@Override
	public void sessionClosed(Session session) {
		// Nothing
	}

	@Override
	public void messageReceived(Session session, Message message) {
		// Borrows a pooled task and hands it to the executor so decoding and waking callers never
		// run on the I/O thread.
		executor.execute(this.borrowReceivedTask(session, message));
	}

	@Override
	public void messageSent(Session session, Message message) {
		// Only asynPut and asynDelete set a Long context, so only their writes release a waiting
		// block here.
		Object ctx = message.getContext();
		if (ctx instanceof Long) {
			Long sn = (Long) ctx;
			Block block = sendBlocks.remove(sn);
			if (null != block) {
				synchronized (block) {
					block.notify();
				}
			}
		}
	}

	@Override
	public void errorOccurred(int errorCode, Session session) {
		// Nothing
	}

	/**
	 * Reuses a pooled task when one is available, otherwise creates a new one.
	 */
	private ReceivedTask borrowReceivedTask(Session session, Message message) {
		ReceivedTask task = receivedTaskQueue.poll();
		if (null == task) {
			return new ReceivedTask(session, message);
		}
		else {
			task.reset(session, message);
			return task;
		}
	}

	/**
	 * Clears the session and message before pooling so that idle tasks do not keep them
	 * referenced. Tasks beyond 50 pooled ones are dropped.
	 */
	private void returnReceivedTask(ReceivedTask task) {
		task.reset(null, null);

		if (receivedTaskQueue.size() >= maxQueueLength) {
			return;
		}

		receivedTaskQueue.offer(task);
	}
	
	/** 
	 * 同步阻塞的请求。
	 * 
	 */
	protected class Block {
		
		protected Long sn;
		
		protected Protocol response;
		
		protected Block(long sn) {
			this.sn = sn;
		}
	}

	protected class ReceivedTask implements Runnable {

		protected Session session;

		protected Message message;

		private ReceivedTask(Session session, Message message) {
			this.session = session;
			this.message = message;
		}

		public void reset(Session session, Message message) {
			this.session = session;
			this.message = message;
		}

		@Override
		public void run() {
			// One payload can carry several genes; each is dispatched by its name, and names other
			// than KV, GTS and DEL are ignored.
			List<Gene> genes = Gene.unpack(message.getPayload());
			final int len = genes.size();
			Gene gene = null;
			String name = null;
			for (int i = 0; i < len; ++i) {
				gene = genes.get(i);
				name = gene.getName();
				if (name.equals("KV")) {
					KeyValueProtocol protocol = KeyValueProtocol.parse(gene);
					Long sn = protocol.getSN();
					// Removing before notifying means a duplicate reply finds no block, and the
					// caller's own later remove does nothing. The response is stored before notify
					// so the woken caller sees it.
					Block block = blocks.remove(sn);
					if (null != block) {
						block.response = protocol;
						synchronized (block) {
							block.notify();
						}
					}
				}
				else if (name.equals("GTS")) {
					GetTimestampProtocol protocol = GetTimestampProtocol.parse(gene);
					Long sn = protocol.getSN();
					Block block = blocks.remove(sn);
					if (null != block) {
						block.response = protocol;
						synchronized (block) {
							block.notify();
						}
					}
				}
				else if (name.equals("DEL")) {
					DeleteProtocol protocol = DeleteProtocol.parse(gene);
					Long sn = protocol.getSN();
					Block block = blocks.remove(sn);
					if (null != block) {
						synchronized (block) {
							block.notify();
						}
					}
				}
			}
			
			// Returns the task to the pool only after all genes are handled, since the fields are
			// cleared there.
			returnReceivedTask(this);
		}

	}

	private class DaemonTask extends TimerTask {

		protected Endpoint targetPedestal;
		
		/**
		 * Set at construction so the first retry waits more than 5 seconds after start's own
		 * connect attempt.
		 */
		private long lastConnecting = 0;
		
		private int heartbeatTick = 0;

		private DaemonTask() {
			this.lastConnecting = System.currentTimeMillis();
		}

		@Override
		public void run() {
			if (!connector.isConnected()) {
				// Limits reconnects to at most one attempt per 5 seconds, aimed at whichever
				// master sessionDestroyed last selected.
				if (System.currentTimeMillis() - lastConnecting > 5000){
					lastConnecting = System.currentTimeMillis();
					
					connector.connect(new InetSocketAddress(this.targetPedestal.getHost(),
							this.targetPedestal.getPort()));
				}
			}
			else {
				++heartbeatTick;
				// Heartbeats go out every 12 connected ticks of 5 seconds, about once a minute;
				// ticks are counted only while connected.
				if (heartbeatTick % 12 == 0) {
					heartbeatTick = 0;
					Gene heartbeat = new Gene("CHeartbeat");
					Message message = new Message(Gene.pack(heartbeat));
					try {
						connector.write(message);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
