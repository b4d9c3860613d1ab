/*
 * Coordinates locks on memory keys held by other cluster nodes, and acts both as requester and as
 * owner. As requester, apply queues a RemoteLockFuture in a per-key RemoteSlice. The slice's
 * runner task sends Apply over the Pipeline, waits for fireResponse to record the reply and wake
 * it, then waits for the release. If the remote cannot be reached or times out, transplant moves
 * the active and queued requests into the local MORepository. As owner, fireApply queues an
 * incoming request on the local repository as a LocalLockFuture whose acquired callback answers
 * the requester, and fireRelease stores the returned object and frees the local lock.
 */
package cell.adapter.extra.memory;

import cell.adapter.extra.PedestalConnector;
import cell.adapter.extra.exception.LockException;
import cell.adapter.extra.protocol.DeleteProtocol;
import cell.adapter.extra.protocol.LockProtocol;
import cell.core.net.Endpoint;
import org.json.JSONException;
import org.json.JSONObject;
import cell.util.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 提供集群环境下跨节点的内存数据锁控制实现
 *
 * @See LockFuture
 */
public class RemoteLockController {
    private MORepository mor;
    private PedestalConnector pedestalConn;
    private Pipeline pipeline;
    private ExecutorService executor;
    /**
     * One RemoteSlice per key that has requests queued or running against a remote node; the
     * slice's runner removes its entry once its queue is drained.
     */
    private ConcurrentHashMap<String, RemoteSlice> lockedContent;
    /**
     * Requester-side futures by serial number, so fireResponse and the slice operations can find
     * the request a reply or call belongs to; entries leave when a request finishes or is
     * transplanted.
     */
    private ConcurrentHashMap<Long, RemoteLockFuture> remoteLockFutures;
    /**
     * Owner-side futures by serial number for locks this node has queued or granted to remote
     * requesters; fireRelease and breakApply look them up here.
     */
    private ConcurrentHashMap<Long, LocalLockFuture> localLockFutures;
    /**
     * Fixed marker object used as the value of placeholder MemoryObjects created with timestamp 1,
     * and written by RemoteSlice.remove as the value of a removed entry.
     */
    private JSONObject jsonMagic;

    public RemoteLockController(MORepository mor, PedestalConnector pedestalConn, Pipeline pipeline, ExecutorService executor) {
        this.mor = mor;
        this.pedestalConn = pedestalConn;
        this.pipeline = pipeline;
        this.executor = executor;
        lockedContent = new ConcurrentHashMap<>();
        remoteLockFutures = new ConcurrentHashMap<>();
        localLockFutures = new ConcurrentHashMap<>();
        try {
            jsonMagic = new JSONObject("{\"__JSONMagic__\":20200227}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the controller so that creating or finding the slice and allocating into it
     * cannot interleave with a runner that is removing the same key's slice at the end of run.
     */
    public synchronized void apply(Endpoint endpoint, RemoteLockFuture future) {
        RemoteSlice slice = lockedContent.get(future.getKey());
        if (null != slice) {
            slice.alloc(endpoint, future);
        } else {
            slice = new RemoteSlice(future.getKey());
            lockedContent.put(future.getKey(), slice);
            slice.alloc(endpoint, future);
        }
    }

    /**
     * True while a slice exists for the key, that is while remote requests for it are queued or
     * running.
     */
    public boolean isLockedKey(String key) {
        return lockedContent.containsKey(key);
    }

    /**
     * Called from a slice's runner when Apply could not be sent or answered in time. It hands the
     * active request and every queued one over to the local repository, after first bringing the
     * local copy of the key up to date.
     */
    public synchronized void transplant(RemoteLockFuture activeRLF, Queue<RemoteLockFuture> queue) {
        String key = activeRLF.getKey();
        if (null != activeRLF.memoryObject) {
            MemoryObject mo = mor.getIgnoreLock(key);
            if (null != mo) {
                // The newer timestamp wins: the object carried by the failed request replaces the
                // local one only if strictly newer, so with local 100 and carried 100 the local
                // copy stays.
                if (activeRLF.memoryObject.timestamp > mo.timestamp) {
                    mor.putIgnoreLock(key, activeRLF.memoryObject, false);
                }
            } else {
                mor.putIgnoreLock(key, activeRLF.memoryObject, false);
            }
        }

        // The pedestal copy, when present, is compared the same way; a missing local copy is
        // filled from it outright.
        if (null != pedestalConn && pedestalConn.isReady()) {
            JSONObject moJson = pedestalConn.syncGet(key);
            MemoryObject newMO = null;
            MemoryObject oldMO = mor.getIgnoreLock(key);

            if (null != moJson) {
                newMO = MemoryObject.convJSONToMO(moJson);
            }

            if (null != newMO && null != oldMO) {
                if (newMO.timestamp > oldMO.timestamp) {
                    mor.putIgnoreLock(key, newMO, false);
                }
            } else if (null == oldMO && null != newMO) {
                mor.putIgnoreLock(key, newMO, false);
            }
        }

        // With no copy anywhere, a placeholder with timestamp 1 is stored so that jump has an
        // entry to lock.
        if (!mor.containsKey(key)) {
            MemoryObject mo = new MemoryObject(jsonMagic, 1L);
            mor.putIgnoreLock(key, mo, false);
        }

        // The active request goes first, then queued ones in arrival order; each is dropped from
        // remoteLockFutures so late remote replies no longer find it. Draining the queue also ends
        // the runner's loop.
        ArrayList<LockFuture> futureList = new ArrayList<>(queue.size() + 1);
        futureList.add(activeRLF.future);
        remoteLockFutures.remove(activeRLF.getSN());

        while (!queue.isEmpty()) {
            RemoteLockFuture rlf = queue.poll();
            futureList.add(rlf.future);
            remoteLockFutures.remove(rlf.getSN());
        }

        if (Logger.isDebugLevel()) {
            Logger.d(getClass(), "Transplant '" + key + "' - " + futureList.size());
        }

        // jump hands the collected futures to the local repository; a failure is only logged.
        if (!mor.jump(key, futureList)) {
            Logger.e(getClass(), "Transplant failed: " + key);
        }
    }

    /**
     * Aligns the local copy of a key with the result of a remote lock that was refused or faulted.
     * An object carried back with a valid value is stored, one without a valid value deletes the
     * key, and with no object the key is fetched from the pedestal only if it is absent locally.
     */
    protected void calibrate(RemoteLockFuture rlf) {
        String key = rlf.getKey();

        if (Logger.isDebugLevel()) {
            Logger.d(getClass(), "Calibrate key: " + key);
        }

        MemoryObject mo = rlf.memoryObject;
        if (null != mo) {
            if (null != mo.getValidValue()) {
                mor.putIgnoreLock(key, mo, true);
            } else {
                mor.removeIgnoreLock(key, true);
            }
        } else if (!mor.containsKey(key)) {
            // try to fetch from pedestal by remote call
            if (null != pedestalConn && pedestalConn.isReady()) {
                JSONObject moJson = pedestalConn.syncGet(key);
                if (null != moJson) {
                    rlf.memoryObject = MemoryObject.convJSONToMO(moJson);
                    mor.putIgnoreLock(key, rlf.memoryObject, false);
                }
            }
        }
    }

    /**
     * 断开对应Endpoint的所有消息应答和处理阻塞
     *
     * @param endpoint 断开连接的RUN端点
     */
    public void breakApply(Endpoint endpoint) {
        // 下线分机上的所有LocalLockFuture，以防下线分机上的请求已经
        // 进入ConcurrentLinkedQueue但是一直wait没有机会继续
        Iterator<Map.Entry<Long, LocalLockFuture>> llfiter = localLockFutures.entrySet().iterator();
        // Removing through release while iterating is allowed here because ConcurrentHashMap
        // iterators are weakly consistent.
        while (llfiter.hasNext()) {
            Map.Entry<Long, LocalLockFuture> entry = llfiter.next();
            LocalLockFuture llf = entry.getValue();

            if (llf.endpoint.equals(endpoint)) {
                // release also removes the entry from localLockFutures, so the next local waiter
                // on that key can proceed.
                llf.release();
            }
        }

        // 设置所有RemoteLockFuture的活动的请求者为下线分机的，
        // 以便Fault的请求者RemoteSlice能够通过RemoteLockFuture
        // 继续激活队列中排队的请求
        Iterator<Map.Entry<String, RemoteSlice>> rsiter = lockedContent.entrySet().iterator();
        while (rsiter.hasNext()) {
            Map.Entry<String, RemoteSlice> entry = rsiter.next();
            RemoteSlice rs = entry.getValue();
            RemoteLockFuture activeRLF = rs.activeRLF;
            if (null != activeRLF && activeRLF.getEndpoint().equals(endpoint)) {
                // The failed flag is set before the notify, so a runner woken from applyAndWait or
                // waitRelease sees it and takes the transplant or fault path.
                activeRLF.failed = true;
                synchronized (activeRLF) {
                    activeRLF.notifyAll();
                }
            }
        }
    }

    /**
     * 清除所有与锁相关的Future和数据
     */
    public void close() {
        // Each of the three waits below lasts at most 1000 rounds of 10 ms, about 10 seconds,
        // giving in-flight requests time to finish before they are forced.
        int count = 1000;
        while (!remoteLockFutures.isEmpty() && count > 0) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            --count;
        }

        Iterator<RemoteLockFuture> iter = remoteLockFutures.values().iterator();
        while (iter.hasNext()) {
            RemoteLockFuture rlf = iter.next();
            // Each leftover request is removed and then woken, so a thread blocked in
            // applyAndWait, waitRelease or release returns.
            iter.remove();
            synchronized (rlf) {
                rlf.notifyAll();
            }
        }

        count = 1000;
        while (!localLockFutures.isEmpty() && count > 0) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            --count;
        }

        // Releasing a leftover local lock also removes it from localLockFutures.
        Iterator<LocalLockFuture> lfiter = localLockFutures.values().iterator();
        while (lfiter.hasNext()) {
            LocalLockFuture llf = lfiter.next();
            llf.release();
        }

        count = 1000;
        while (!lockedContent.isEmpty() && count > 0) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            --count;
        }

        Iterator<RemoteSlice> rsiter = lockedContent.values().iterator();
        while (rsiter.hasNext()) {
            RemoteSlice slice = rsiter.next();
            // Clearing the queues stops runners from picking up further requests before the maps
            // are emptied.
            slice.queue.clear();
        }

        lockedContent.clear();
        remoteLockFutures.clear();
        localLockFutures.clear();
    }

    /**
     * Requester side: applies a remote node's reply to the waiting RemoteLockFuture found by
     * serial number and wakes it. A reply with no matching future or no data is logged and
     * dropped.
     */
    public void fireResponse(Endpoint endpoint, LockProtocol protocol) {
        Long sn = protocol.getSN();
        RemoteLockFuture rlf = remoteLockFutures.get(sn);
        if (null == rlf) {
            Logger.e(getClass(), "Can NOT find RLF '" + protocol.getKey() + "' : " + sn);
            return;
        }

        JSONObject data = protocol.getData();
        if (null == data) {
            Logger.e(getClass(), "LockProtocol data format error");
            return;
        }

        String action = null;
        int state = 0;
        MemoryObject mo = null;

        // If parsing throws, action stays null, so neither branch below updates the future, but it
        // is still woken.
        try {
            action = data.getString("action");
            state = data.getInt("state");

            if (data.has("mo")) {
                mo = MemoryObject.convJSONToMO(data.getJSONObject("mo"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ("Apply".equals(action)) {
            rlf.lastState = state;
            rlf.memoryObject = mo;

            // States below STATE_FAULT grant the lock: 200 sets lock to true, 400 or higher sets
            // it to false.
            if (state >= RemoteLockFuture.STATE_FAULT) {
                rlf.lock = false;
            } else {
                rlf.lock = true;
            }
        } else if ("Release".equals(action)) {
            rlf.lastState = state;
            rlf.releaseResponse = true;
        }

        synchronized (rlf) {
            // 此处直接进行notify，而不关心状态变量，是因为
            // 无论何种情况进入此次notify，状态一定是与最后
            // 一次完整递进状态相关的，如果前面有事务未处理完
            // 的时候，这里的情况一定不会发生，如果前面完整，
            // 此次notify则代表新的状态
            rlf.notifyAll();
        }
    }

    /**
     * Owner side: queues a remote node's lock request on the local repository. When the key is
     * missing locally, it is loaded from the pedestal or given a placeholder with timestamp 1, so
     * the reply always has an object to send.
     */
    public void fireApply(Endpoint endpoint, LockProtocol protocol) {
        String key = protocol.getKey();
        Long sn = protocol.getSN();
        MemoryObject mo = mor.getIgnoreLock(key);

        if (null == mo) {
            if (null != pedestalConn && pedestalConn.isReady()) {
                JSONObject moJSON = pedestalConn.syncGet(key);
                if (null != moJSON) {
                    mo = MemoryObject.convJSONToMO(moJSON);
                    mor.putIgnoreLock(key, mo, false);
                } else {
                    mo = new MemoryObject(jsonMagic, 1L);
                    mor.putIgnoreLock(key, mo, false);
                }
            } else {
                mo = new MemoryObject(jsonMagic, 1L);
                mor.putIgnoreLock(key, mo, false);
            }
        }

        // Covers a null result from the conversion, so the LocalLockFuture never carries a null
        // object.
        if (null == mo) {
            mo = new MemoryObject(jsonMagic, 1L);
            mor.putIgnoreLock(key, mo, false);
        }

        LocalLockFuture llf = new LocalLockFuture(this, endpoint, sn, mo);
        // Registered before mor.apply, because the local lock may be granted during that call and
        // acquired then sends the reply using this serial number.
        localLockFutures.put(sn, llf);

        // 由于本地锁的实现比是同步的，这里需要考虑到本地的
        // 锁申请可能是失败的，需要做出响应
        if (!mor.apply(key, llf)) {
            LockProtocol response = new LockProtocol("Response", sn, key);
            JSONObject data = new JSONObject();

            try {
                data.put("action", "Apply");
                data.put("state", RemoteLockFuture.STATE_FAULT);
                data.put("timestamp", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            response.setData(data);
            pipeline.sendProtocol(endpoint, response);

            // On refusal the requester gets STATE_FAULT at once and the future is unregistered,
            // since no release will follow.
            localLockFutures.remove(sn);
        }
    }

    /**
     * Owner side: applies the object a remote lock holder sends back with its Release and answers
     * with STATE_OK, or STATE_FAULT when no lock is registered under the serial number. A missing
     * "mo" field throws JSONException before any response is sent.
     */
    public void fireRelease(Endpoint endpoint, LockProtocol protocol) throws JSONException {
        Long sn = protocol.getSN();
        String key = protocol.getKey();
        JSONObject remoteData = protocol.getData();
        MemoryObject newMO = MemoryObject.convJSONToMO(remoteData.getJSONObject("mo"));

        LockProtocol response = new LockProtocol("Response", sn, key);
        JSONObject data = new JSONObject();
        data.put("action", "Release");

        LocalLockFuture llf = localLockFutures.remove(sn);
        if (null == llf) {
            Logger.e(getClass(), "Release failed, can NOT find LLF : " + sn);
            data.put("state", RemoteLockFuture.STATE_FAULT);
        } else {
            data.put("state", RemoteLockFuture.STATE_OK);

            // An object without a valid value means the holder removed the key: it is deleted
            // locally and the delete is broadcast with the holder's timestamp; otherwise the
            // object is stored.
            if (null == newMO.getValidValue()) {
                mor.removeIgnoreLock(key, true);
                DeleteProtocol deleteProtocol = new DeleteProtocol(key, newMO.timestamp);
                pipeline.broadcastProtocol(deleteProtocol);
            } else {
                mor.putIgnoreLock(key, newMO, true);
            }

            try {
                // Releasing lets the next local waiter on the key proceed; exceptions are logged
                // so the response below still goes out.
                llf.release();
            } catch (Exception e) {
                Logger.e(getClass(), "fireRelease", e);
            }
        }

        response.setData(data);
        pipeline.sendProtocol(endpoint, response);
    }

    /**
     * A local lock held on behalf of a remote requester. Its result is delivered as a Response
     * protocol message instead of to a caller in this process.
     */
    protected class LocalLockFuture extends LockFuture {
        private RemoteLockController rlc;
        private Endpoint endpoint;
        private Long sn;
        private MemoryObject mo;

        public LocalLockFuture(RemoteLockController rlc, Endpoint endpoint, Long sn, MemoryObject mo) {
            super(false);
            this.rlc = rlc;
            this.endpoint = endpoint;
            this.sn = sn;
            this.mo = mo;
        }

        @Override
        public Long getSN() {
            return sn;
        }

        @Override
        public void acquired(String key) {
            LockProtocol protocol = new LockProtocol("Response", sn, key);
            JSONObject data = new JSONObject();
            try {
                data.put("action", "Apply");
                data.put("state", RemoteLockFuture.STATE_OK);
                data.put("timestamp", System.currentTimeMillis());
                // Sends the object captured when the request arrived in fireApply, so the
                // requester starts from the owner's copy.
                data.put("mo", MemoryObject.convMOToJSON(mo));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            protocol.setData(data);

            // If the requester has disconnected, the lock is released at once instead of being
            // held for a node that cannot release it.
            if (rlc.pipeline.hasConnected(endpoint)) {
                rlc.pipeline.sendProtocol(endpoint, protocol);
            } else {
                release();
            }
        }

        @Override
        public void release() {
            super.release();
            // Every release path removes the entry, so localLockFutures only holds locks still in
            // progress.
            localLockFutures.remove(sn);
        }
    }

    /**
     * Requester-side slice for one key. It serialises remote lock requests through a queue handled
     * by a single runner task, and the data operations act on the currently active request's
     * object.
     */
    protected class RemoteSlice implements FutureSlice, Runnable {
        protected String key;
        protected MemoryObject value;
        protected ConcurrentLinkedQueue<RemoteLockFuture> queue;
        protected AtomicBoolean running = new AtomicBoolean(false);
        private RemoteLockFuture activeRLF;

        protected RemoteSlice(String key) {
            this.key = key;
            this.value = null;
            this.queue = new ConcurrentLinkedQueue<RemoteLockFuture>();
        }

        protected RemoteLockFuture getActiveRLF() {
            return activeRLF;
        }

        /**
         * Registers the future, queues it, and starts a runner only when none is running for this
         * slice; the running flag is checked and set under the slice lock, which run also takes
         * when it clears the flag.
         */
        protected synchronized void alloc(Endpoint endpoint, RemoteLockFuture future) {
            future.setSlice(this);
            future.setEndpoint(endpoint);
            remoteLockFutures.put(future.getSN(), future);
            queue.offer(future);
            synchronized (this) {
                if (!running.get()) {
                    running.set(true);
                    executor.execute(this);
                }
            }
        }

        @Override
        public long put(LockFuture future, JSONObject value) throws LockException {
            return put(future, value, System.currentTimeMillis());
        }

        @Override
        public long put(LockFuture future, JSONObject value, long timestamp) throws LockException {
            RemoteLockFuture rlf = remoteLockFutures.get(future.getSN());
            if (null == rlf) {
                Logger.e(getClass(), "Can NOT find RemoteLockFuture : " + future.getSN());
                throw new LockException(future.key, "Can NOT find RemoteSlice 'PUT' instance");
            }

            if (activeRLF != rlf) {
                Logger.e(getClass(), "Invalid lock on key '" + key + "'");
                throw new LockException(future.key, "RemoteSlice 'PUT' instance invalid");
            }

            rlf.memoryObject = new MemoryObject(value, timestamp);
            return rlf.memoryObject.timestamp;
        }

        @Override
        public JSONObject get(LockFuture future) throws LockException {
            RemoteLockFuture rlf = remoteLockFutures.get(future.getSN());
            if (null == rlf) {
                Logger.e(getClass(), "Can NOT find RemoteLockFuture: " + future.getSN());
                throw new LockException(future.key, "Can NOT find RemoteSlice 'GET' instance");
            }

            if (activeRLF != rlf) {
                Logger.e(getClass(), "Invalid lock on key '" + key + "'");
                throw new LockException(future.key, "RemoteSlice 'GET' instance invalid");
            }

            // A request that came back without an object falls back to the pedestal copy on first
            // read.
            if (null == rlf.memoryObject && null != pedestalConn && pedestalConn.isReady()) {
                JSONObject moJson = pedestalConn.syncGet(key);
                if (null != moJson) {
                    rlf.memoryObject = MemoryObject.convJSONToMO(moJson);
                }
            }

            return rlf.memoryObject.getValidValue();
        }

        @Override
        public long timestamp(LockFuture future) throws LockException {
            RemoteLockFuture rlf = remoteLockFutures.get(future.getSN());
            if (null == rlf) {
                Logger.e(getClass(), "Can NOT find RemoteLockFuture: " + future.getSN());
                throw new LockException(future.key, "Can NOT find RemoteSlice 'TIMESTAMP' instance");
            }

            if (activeRLF != rlf) {
                Logger.e(getClass(), "Invalid lock on key '" + key + "'");
                throw new LockException(future.key, "RemoteSlice 'TIMESTAMP' instance invalid");
            }

            if (null == rlf.memoryObject && null != pedestalConn && pedestalConn.isReady()) {
                JSONObject moJson = pedestalConn.syncGet(key);
                if (null != moJson) {
                    rlf.memoryObject = MemoryObject.convJSONToMO(moJson);
                }
            }

            return rlf.memoryObject.timestamp;
        }

        @Override
        public void remove(LockFuture future) throws LockException {
            RemoteLockFuture rlf = remoteLockFutures.get(future.getSN());
            if (null == rlf) {
                Logger.e(getClass(), "Can NOT find RemoteLockFuture : " + future.getSN());
                throw new LockException(future.key, "Can NOT find RemoteSlice 'REMOVE' instance");
            }

            if (activeRLF != rlf) {
                Logger.e(getClass(), "Invalid lock on key '" + key + "'");
                throw new LockException(future.key, "RemoteSlice 'REMOVE' instance invalid");
            }

            // Removal is recorded as the marker value; fireRelease on the owner deletes the key
            // when the returned object has no valid value.
            rlf.memoryObject.value = jsonMagic;
        }

        @Override
        public void release(LockFuture future) {
            RemoteLockFuture rlf = remoteLockFutures.get(future.getSN());
            if (null == rlf) {
                Logger.e(getClass(), "Can NOT find RemoteLockFuture : " + future.getSN());
                return;
            }

            if (activeRLF != rlf) {
                Logger.e(getClass(), "Invalid lock on key '" + key + "'");
                return;
            }

            // A refused lock has nothing to release on the owner, so no message is sent.
            if (!activeRLF.lock) {
                Logger.d(getClass(), "No lock on '" + key + "'");
                return;
            }

            LockProtocol protocol = new LockProtocol("Release", rlf.getSN(), rlf.getKey());
            JSONObject data = new JSONObject();
            try {
                data.put("mo", MemoryObject.convMOToJSON(rlf.memoryObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            protocol.setData(data);

            if (pipeline.hasConnected(rlf.getEndpoint())) {
                long start = System.currentTimeMillis();
                synchronized (rlf) {
                    // Sent under this lock, so the response cannot notify before the wait starts
                    pipeline.sendProtocol(rlf.getEndpoint(), protocol);
                    try {
                        rlf.wait(future.timeout);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only elapsed time tells a timeout apart; with timeout 3000, a reply after 40 ms
                // leaves timeoutFailed unset.
                if ((System.currentTimeMillis() - start) >= future.timeout) {
                    rlf.timeoutFailed = true;
                }
            } else {
                // A lost connection marks the request failed, so the runner fires the fault path
                // after waitRelease returns.
                rlf.failed = true;
            }
        }

        @Override
        public boolean isLocal() {
            return false;
        }

        @Override
        public void run() {
            while (!queue.isEmpty()) {
                activeRLF = queue.poll();
                if (null != activeRLF) {
                    boolean successful = activeRLF.applyAndWait(pipeline);
                    if (successful && !activeRLF.failed) {
                        if (activeRLF.lock) {
                            try {
                                activeRLF.acquired();
                            } catch (Exception e) {
                            }
                            activeRLF.waitRelease(pipeline);

                            if (activeRLF.failed || activeRLF.timeoutFailed) {
                                activeRLF.fireFault();
                            }
                        } else {
                            activeRLF.future.released.set(true);
                            try {
                                activeRLF.acquired();
                            } catch (Exception e) {
                            }

                            calibrate(activeRLF);
                        }

                        remoteLockFutures.remove(activeRLF.getSN());
                        activeRLF = null;
                    } else {
                        if (Logger.isDebugLevel()) {
                            Logger.d(getClass(), "Transplant key \"" + key + "\" @ Apply & Wait");
                        }
                        transplant(activeRLF, queue);
                        activeRLF = null;
                    }
                }
            }

            synchronized (this) {
                // A future offered after the loop ended saw running still set, so it runs now
                if (!queue.isEmpty()) {
                    executor.execute(this);
                    return;
                }
                running.set(false);
            }

            // The entry is removed only when no request arrived after the loop ended; otherwise
            // the slice stays for the task started by alloc. Checked under the lock apply allocs
            // under, so a new request cannot slip in between the check and the removal.
            synchronized (RemoteLockController.this) {
                if (queue.isEmpty() && !running.get()) {
                    lockedContent.remove(key);
                }
            }
        }

    }
}
