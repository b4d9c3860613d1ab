/*
 * Carries memory protocols between endpoints as a NucleusAdapter and routes what comes back to one
 * of two places: a waiting caller or the observer. A blocking call registers a Block under the
 * protocol SN in blocks, and point-to-point calls also record that SN per endpoint in
 * endpointBlocks. It then sends and waits on the Block. The waiter is woken by onSend for
 * broadcasts, by KV replies or PUR acks, by transport failure, by the endpoint being marked
 * failed, or by onStop. Other received genes are parsed by name and passed to the observer. The
 * observer is called without a null check, so it should be set before traffic arrives.
 */
package cell.adapter.extra.memory;

import cell.adapter.NucleusAdapter;
import cell.adapter.extra.protocol.CustomProtocol;
import cell.adapter.extra.protocol.DeleteProtocol;
import cell.adapter.extra.protocol.EscapeProtocol;
import cell.adapter.extra.protocol.FreeProtocol;
import cell.adapter.extra.protocol.GetProtocol;
import cell.adapter.extra.protocol.GetTimestampProtocol;
import cell.adapter.extra.protocol.KeyValueProtocol;
import cell.adapter.extra.protocol.LockProtocol;
import cell.adapter.extra.protocol.MoveProtocol;
import cell.adapter.extra.protocol.NewKeyProtocol;
import cell.adapter.extra.protocol.Protocol;
import cell.adapter.extra.protocol.PursueProtocol;
import cell.adapter.extra.protocol.VoteProtocol;
import cell.adapter.gene.Gene;
import cell.adapter.gene.Tracker;
import cell.core.net.Endpoint;
import cell.util.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Pipeline extends NucleusAdapter {

	// 事件观察者
	private PipelineObserver observer;

	// 阻塞
	private ConcurrentHashMap<Long, Block> blocks;
	/**
	 * Tracks the SNs still waiting on each endpoint, so that onFailureAdded can wake them all at
	 * once.
	 */
	private ConcurrentHashMap<Endpoint, LinkedList<Long>> endpointBlocks;
	/**
	 * Milliseconds blockProtocol waits for a reply.
	 */
	private long blockingTimeout = 5000;
	
	public Pipeline(String name, String tag, String host, int port) {
		super(name, tag, host, port);

		blocks = new ConcurrentHashMap<Long, Block>();
		endpointBlocks = new ConcurrentHashMap<Endpoint, LinkedList<Long>>();
	}
	
	public void setEventObserver(PipelineObserver observer) {
		this.observer = observer;
	}
	
	/**
	 * 设置管道超时时间（毫秒）
	 * 
	 * @param timeout
	 */
	public void setBlockingTimeout(long timeout) {
		this.blockingTimeout = timeout;
	}

	/**
	 * 广播协议
	 * 
	 * @param protocol
	 */
	public void broadcastProtocol(Protocol protocol) {
		// Returns at once, without waiting, when the adapter is not ready or no endpoint is
		// online.
		if (!this.isReady())
			return;

		// 若无连接，忽略数据
		if (0 == this.getOnlineEndpointsNum())
			return;
		
		// A broadcast Block waits only for its gene to be sent, not for replies, and onSend wakes
		// it; otherwise the wait ends after 500 ms.
		Block block = new Block(protocol.getSN());
		block.notifyOnSend = true;
		blocks.put(block.sn, block);

		// 异步
		this.broadcast(protocol.toGene());
		
		// 阻塞
		synchronized (block) {
			try {
				// onSend may have removed the block already, before this wait
				if (blocks.containsKey(block.sn))
					block.wait(500);	// 1/2秒
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
		// Removal covers the timeout case, where onSend never removed the block.
		blocks.remove(block.sn);
	}

	/**
	 * 发送协议
	 * 
	 * @param endpoint
	 * @param protocol
	 * @return
	 */
	public boolean sendProtocol(Endpoint endpoint, Protocol protocol) {
		if (!this.isReady())
			return false;
		
		// Sends without waiting and only reports whether the send was attempted; replies arrive
		// later as observer events.
		if (!this.hasConnected(endpoint))
			return false;
		
		// 异步
		this.transport(endpoint, protocol.toGene());
		
		return true;
	}
	
	/**
	 * 发送阻塞协议
	 * 
	 * @param endpoint
	 * @param protocol
	 * @return
	 */
	public Protocol blockProtocol(Endpoint endpoint, Protocol protocol) {
		if (!this.isReady())
			return null;

		// Endpoints already marked as failed get null at once, with no Block registered.
		if (isFailureEndpoint(endpoint))
			return null;

		Block block = new Block(protocol.getSN());
		blocks.put(block.sn, block);

		LinkedList<Long> snList = endpointBlocks.get(endpoint);
		if (null == snList) {
			snList = new LinkedList<Long>();
			// putIfAbsent makes concurrent callers for the same endpoint share one list; the loser
			// of the race adopts the winner's list.
			LinkedList<Long> current = endpointBlocks.putIfAbsent(endpoint, snList);
			if (null != current)
				snList = current;
		}
		synchronized (snList) {
			snList.add(block.sn);
		}

		// 发到远程端点
		if (this.transport(endpoint, protocol.toGene())) {
			// 阻塞直到回应或超时
			synchronized (block) {
				try {
					// The reply may have removed the block already, before this wait
					if (blocks.containsKey(block.sn))
						block.wait(blockingTimeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			}
		}

		// 无论结果如何, 移除该block
		blocks.remove(block.sn);
		synchronized (snList) {
			snList.remove(block.sn);
		}

		// Non-null only when a KV reply or a PUR ack set it. A timeout, a transport failure, a
		// failed endpoint or a stop all leave it null.
		return block.response;
	}

	@Override
	protected void onStart() {
	}

	@Override
	protected void onReady() {
	}

	@Override
	protected void onStop() {
		// Every waiting Block is woken without being removed; each blocked caller removes its own
		// entry afterwards.
		Iterator<Map.Entry<Long, Block>> iter = blocks.entrySet().iterator();
		while (iter.hasNext()) {
			Block block = iter.next().getValue();
			synchronized (block) {
				block.notifyAll();
			}
		}
	}

	@Override
	protected void onSend(Endpoint endpoint, Gene gene) {
		String strSN = gene.getHeader("SN");
		if (null != strSN) {
			// 若有SN则检查是否是阻塞协议
			Long sn = Long.valueOf(strSN);
			Block block = blocks.get(sn);
			// Only broadcast Blocks have notifyOnSend, so a point-to-point Block sharing the SN is
			// left waiting for its reply.
			if (null != block && block.notifyOnSend) {
				// 回调
				blocks.remove(sn);
				synchronized (block) {
					block.notify();
				}
			}
		}
		else if (gene instanceof Tracker) {
			String action = gene.getHeader("Action");
			if (null != action) {
				observer.onEvent(this, new PipelineEvent(action, null, endpoint));
			}
		}
	}

	@Override
	protected void onReceive(Endpoint endpoint, Gene gene) {
		String name = gene.getName();
		// Each gene name maps to its protocol parser, and the resulting event keeps the gene name
		// and the sending endpoint.
		if (name.equals("GET")) {
			GetProtocol protocol = GetProtocol.parse(gene);
			// observer回调
			PipelineEvent event = new PipelineEvent(name, protocol, endpoint);
			observer.onEvent(this, event);
		}
		else if (name.equals("KV")) {
			KeyValueProtocol protocol = KeyValueProtocol.parse(gene);

			// 查询block
			Long sn = protocol.getSN();
			// remove hands the reply to at most one waiter. response is set before notify, so the
			// caller reads it once it wakes.
			Block block = blocks.remove(sn);
			if (null != block) {
				// 阻塞回调
				block.response = protocol;
				synchronized (block) {
					block.notify();
				}
				
				LinkedList<Long> snList = endpointBlocks.get(endpoint);
				if (null != snList) {
					synchronized (snList) {
						snList.remove(sn);
					}
				}
			}
			else {
				// 异步回复
				// observer回调
				PipelineEvent event = new PipelineEvent(name, protocol, endpoint);
				observer.onEvent(this, event);
			}
		}
		else if (name.equals("LOCK")) {
			LockProtocol protocol = LockProtocol.parse(gene);
			// observer回调
			PipelineEvent event = new PipelineEvent(name, protocol, endpoint);
			observer.onEvent(this, event);
		}
		else if (name.equals("FREE")) {
			FreeProtocol protocol = FreeProtocol.parse(gene);
			// observer回调
			PipelineEvent event = new PipelineEvent(name, protocol, endpoint);
			observer.onEvent(this, event);
		}
		else if (name.equals("GTS")) {
			GetTimestampProtocol protocol = GetTimestampProtocol.parse(gene);
			// observer回调
			PipelineEvent event = new PipelineEvent(name, protocol, endpoint);
			observer.onEvent(this, event);
		}
		else if (name.equals("NEW")) {
			NewKeyProtocol protocol = NewKeyProtocol.parse(gene);
			// observer回调
			PipelineEvent event = new PipelineEvent(name, protocol, endpoint);
			observer.onEvent(this, event);
		}
		else if (name.equals("DEL")) {
			DeleteProtocol protocol = DeleteProtocol.parse(gene);
			// observer回调
			PipelineEvent event = new PipelineEvent(name, protocol, endpoint);
			observer.onEvent(this, event);
		}
		else if (name.equals("CUS")) {
			CustomProtocol protocol = CustomProtocol.parse(gene);
			// observer回调
			PipelineEvent event = new PipelineEvent(name, protocol, endpoint);
			observer.onEvent(this, event);
		}
		else if (name.equals("VOTE")) {
			VoteProtocol protocol = VoteProtocol.parse(gene);
			// observer回调
			PipelineEvent event = new PipelineEvent(name, protocol, endpoint);
			observer.onEvent(this, event);
		}
		else if (name.equals("MOV")) {
			MoveProtocol protocol = MoveProtocol.parse(gene);
			// observer回调
			PipelineEvent event = new PipelineEvent(name, protocol, endpoint);
			observer.onEvent(this, event);
		}
		else if (name.equals("ESC")) {
			EscapeProtocol protocol = EscapeProtocol.parse(gene);
			// A non-ack ESC is answered with an ack carrying the same SN and the current time. Ack
			// or not, the ESC is still reported to the observer.
			if (!protocol.isAck()) {
				// 回复
				Long sn = protocol.getSN();
				EscapeProtocol ack = new EscapeProtocol(sn, System.currentTimeMillis(), true, false);
				this.transport(endpoint, ack.toGene());
			}

			// observer回调
			PipelineEvent event = new PipelineEvent(name, protocol, endpoint);
			observer.onEvent(this, event);
		}
		else if (name.equals("PUR")) {
			PursueProtocol protocol = PursueProtocol.parse(gene);
			Long sn = protocol.getSN();
			// A PUR ack only wakes its blocked caller and is not reported. A request gets an ack
			// with the same SN and is then reported.
			if (protocol.isAck()) {
				// 阻塞回应
				Block block = blocks.remove(sn);
				if (null != block) {
					block.response = protocol;
					synchronized (block) {
						block.notifyAll();
					}
				}
			}
			else {
				// 回复
				PursueProtocol ack = new PursueProtocol(sn, true, null);
				this.transport(endpoint, ack.toGene());

				// observer回调
				PipelineEvent event = new PipelineEvent(name, protocol, endpoint);
				observer.onEvent(this, event);
			}
		}
	}

	@Override
	protected void onTick(NucleusAdapter adapter) {
	}

	@Override
	protected void onTransportFailure(Endpoint endpoint, Gene gene) {
		Logger.w(this.getClass(), "Transport failure : " + endpoint.toString());

		// 立即回调阻塞协议
		String strSN = gene.getHeader("SN");
		if (null != strSN) {
			Long sn = Long.valueOf(strSN);
			// The waiter is woken at once and returns a null response rather than waiting out the
			// timeout.
			Block block = blocks.remove(sn);
			if (null != block) {
				synchronized (block) {
					block.notify();
				}

				LinkedList<Long> snList = endpointBlocks.get(endpoint);
				if (null != snList) {
					synchronized (snList) {
						snList.remove(sn);
					}
				}
			}
		}
	}

	@Override
	protected void onConnected(Endpoint endpoint) {
		super.onConnected(endpoint);
		observer.onEndpointConnected(endpoint);
	}

	@Override
	protected void onDisconnected(Endpoint endpoint) {
		super.onDisconnected(endpoint);
		observer.onEndpointDisconnected(endpoint);
	}

	@Override
	protected void onFailureAdded(Endpoint endpoint) {
		super.onFailureAdded(endpoint);

		// 移除所有block
		new Thread() {
			@Override
			public void run() {
				LinkedList<Long> snList = endpointBlocks.remove(endpoint);
				if (null != snList) {
					ArrayList<Long> list = null;
					synchronized (snList) {
						list = new ArrayList<Long>(snList);
						snList.clear();
					}

					for (Long sn : list) {
						Block block = blocks.remove(sn);
						if (null != block) {
							synchronized (block) {
								block.notify();
							}
						}
					}
				}
			}
		}.start();
	}

	@Override
	protected void onFailureRemoved(Endpoint endpoint) {
		super.onFailureRemoved(endpoint);
	}

	/**
	 * 触发自建事件
	 * 
	 * @param name
	 * @param protocol
	 */
	protected void fireEvent(String name, Protocol protocol) {
		// observer回调
		PipelineEvent event = new PipelineEvent(name, protocol, null);
		observer.onEvent(this, event);
	}

	/////////////////////////////////////////////////////////////////////////
	
	public class PipelineEvent {
		// 事件名
		public String name;

		// 协议
		public Protocol protocol;

		// 端点
		public Endpoint endpoint;

		public PipelineEvent(String name, Protocol protocol, Endpoint endpoint) {
			this.name = name;
			this.protocol = protocol;
			this.endpoint = endpoint;
		}
	}

	/////////////////////////////////////////////////////////////////////////

	protected class Block {
		/**
		 * sn is the key in blocks. response is filled by a reply, and notifyOnSend marks broadcast
		 * Blocks that end when sent.
		 */
		protected Long sn;
		protected Protocol response = null;
		protected boolean notifyOnSend = false;
		
		protected Block(long sn) {
			this.sn = sn;
		}
	}
}
