/*
 * Buffers time-series list and segment updates in a shared queue and merges each one into a
 * shared-memory copy under a key lock, then notifies a listener. offerList and offerSegment
 * snapshot the data into an Entry, enqueue it, and start a DamperTask on the executor while fewer
 * than maxTaskNum tasks are counted. Every task drains the same queue. updateList and
 * updateSegment skip the queue and write directly. start() must run before any method that uses
 * the executor, because the executor is created there. stop() refuses new offers and waits for the
 * queue to drain.
 */
package cell.adapter.extra.timeseries;

import cell.adapter.extra.memory.LockFuture;
import cell.adapter.extra.memory.SharedMemory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cell.util.log.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TimeSeriesDamper
{
    private TimeSeriesDamperListener listener ;
    /**
     * FIFO of pending entries. poll and remove run under mutex, so a task never takes an entry
     * while remove is iterating.
     */
    private ConcurrentLinkedQueue<Entry> seriesEntryList ;
    private ExecutorService executor = null ;
    /**
     * Cap on counted DamperTasks. With 32 tasks running, a new offer only enqueues and relies on
     * the running tasks to drain the queue.
     */
    private int maxTaskNum = 32 ;
    /**
     * Tasks launched but not yet finished. The offer methods increment it before execute, and each
     * task decrements it when its loop exits.
     */
    private AtomicInteger taskCount ;
    private Object mutex ;
    /**
     * Milliseconds a waiting caller or task blocks on a lock callback before it moves on.
     */
    private long syncTimeout ;
    /**
     * Timeout handed to every LockFuture created in this class.
     */
    private long lockFutureTimeout ;
    
    /**
     * False before start() and after stop(). While false, offerList and offerSegment drop their
     * input silently.
     */
    private boolean working = false ;

    public TimeSeriesDamper(TimeSeriesDamperListener listener, long syncTimeout, long lockFutureTimeout)
    {
        this.listener = listener ;
        this.maxTaskNum = 32 ;
        this.seriesEntryList = new ConcurrentLinkedQueue<Entry>() ;
        this.taskCount = new AtomicInteger(0) ;
        this.mutex = new Object() ;
        this.syncTimeout = syncTimeout ;
        this.lockFutureTimeout = lockFutureTimeout ;
    }
    
    public void start()
    {
        working = true ;
        // A cached pool creates threads on demand, so each DamperTask and listener callback gets a
        // thread without queueing behind the others.
        executor = Executors.newCachedThreadPool() ;
    }
    
    public void stop()
    {
        working = false ;
        
        // Waits at most 50 rounds of 100 ms, about 5 s, for the tasks to empty the queue. Entries
        // still queued after that stay there.
        int count = 50 ;
        while(!seriesEntryList.isEmpty())
        {
            try
            {
                Thread.sleep(100) ;
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            if (--count <= 0) break ;
        }
        
        // shutdown lets submitted tasks and callbacks finish but accepts nothing new. After this,
        // execute in updateList or updateSegment throws RejectedExecutionException.
        executor.shutdown() ;
    }
    
    /**
     * 设置数据操作超时
     * @param syncTimeout 每次SeriesList或者SeriesSegment在集群同步的超时时间。（毫秒）
     * @param lockFutureTimeout 同步get值超时时间（毫秒）
     */
    public void setTimeout(long syncTimeout, long lockFutureTimeout)
    {
        this.syncTimeout = syncTimeout ;
        this.lockFutureTimeout = lockFutureTimeout ;
    }
    
    /**
     * Writes the whole list JSON through a LockFuture the caller already holds. It then reports to
     * the listener on the executor under the future's key, so the caller never runs listener code.
     */
    public void updateList(LockFuture future, final SeriesList seriesList, long timestamp)
    {   
        future.put(seriesList.toJSON(), timestamp) ;
        
        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                listener.onUpdated(future.getKey(), seriesList) ;
            }});
    }
    
    /**
     * Appends one item to the segment's stored "data" array under the segment's lock. With
     * synchronous true, the caller blocks until the callback finishes or syncTimeout passes.
     * Otherwise it returns at once, and the append happens whenever the lock is granted.
     */
    public void updateSegment(final SeriesList seriesList, final SeriesSegment seriesSegment, final SeriesItem item, final long timestamp, final boolean synchronous)
    {
        // A one-element array lets the anonymous callback set a flag the outer method reads. It
        // records that notify has already happened.
        final boolean[] done = new boolean[] { false } ;
        LockFuture future = seriesList.segmentMemory.apply(seriesSegment.tag, new LockFuture(lockFutureTimeout) {

            @Override
            public void acquired(String key)
            {
                JSONObject segJson = get() ;
                try
                {
                    // A segment with no stored value starts as {"data": []}, so the first item
                    // yields a one-element array.
                    if (null == segJson)
                    {
                        JSONArray data = new JSONArray() ;
                        segJson = new JSONObject() ;
                        segJson.put("data", data) ;
                    }
                    
                    JSONArray array = segJson.getJSONArray("data") ;
                    // The item is appended as is; no check on "sn" is made here, unlike
                    // mergeSegment.
                    array.put(item.toJSON()) ;
                    
                    put(segJson, timestamp) ;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                
                // Only synchronous callers wait, so the flag and notify are set only then. item is
                // the monitor shared with the wait below.
                if (synchronous)
                {
                    synchronized(item)
                    {
                        done[0] = true ;
                        item.notify() ;
                    }
                }
            }

            @Override
            public void failed(String key)
            {
                // A failed lock must still wake a synchronous caller, or that caller would sit out
                // the full syncTimeout.
                if (synchronous)
                {
                    synchronized(item)
                    {
                        done[0] = true ;
                        item.notify() ;
                    }
                }
            }});
        
        // A null future from apply leaves no pending callback, so there is nothing to wait for.
        if (null != future && synchronous)
        {
            synchronized(item)
            {
                try
                {
                    // The callback may have notified already, before this wait
                    if (!done[0])
                        item.wait(syncTimeout) ;
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        // The listener is scheduled after the wait, or at once for asynchronous calls, so it can
        // run before the append is stored.
        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                listener.onUpdated(seriesSegment.tag, seriesList, seriesSegment) ;
            }});
    }
    
    /**
     * 添加列表更新到压制队列
     * @param key
     * @param list
     * @param timestamp
     * 
     */
    public void offerList(String key, SeriesList list, long timestamp)
    {
        // Offers made before start() or after stop() are discarded without notice.
        if (!working) return ;
        
        synchronized(mutex)
        {
            // The Entry takes list.toJSON() now, so later changes to the list are not part of this
            // update.
            seriesEntryList.offer(new Entry(key, timestamp, list)) ;
        }
        
        // Starts a task only while under maxTaskNum. Otherwise the running tasks pick the entry
        // up, since each one loops until the queue is empty.
        if (taskCount.get() < maxTaskNum)
        {
            taskCount.incrementAndGet() ;
            executor.execute(new DamperTask()) ;
        }
    }
    
    /**
     * 添加片段更新到压制队列
     * @param key
     * @param list
     * @param segment
     * @param timestamp
     */
    public void offerSegment(String key, SeriesList list, SeriesSegment segment, long timestamp)
    {
        // Same gate and launch rule as offerList; the entry snapshots the segment's serialized
        // data.
        if (!working) return ;
        
        synchronized(mutex)
        {
            seriesEntryList.offer(new Entry(key, timestamp, list, segment)) ;
        }
        
        if (taskCount.get() < maxTaskNum)
        {
            taskCount.incrementAndGet() ;
            executor.execute(new DamperTask()) ;
        }
    }
    
    /**
     * 移除任务
     * @param key
     */
    public void remove(String key)
    {
        // Removes every queued entry with this key, not just the first. Entries a task has already
        // polled are not affected.
        synchronized(mutex)
        {
            Iterator<Entry> iter = seriesEntryList.iterator() ;
            while(iter.hasNext())
            {
                Entry entry = iter.next() ;
                if (entry.key.equals(key))
                {
                    iter.remove() ;
                }
            }
        }
    }
    
    /**
     * A worker that polls entries one at a time and merges each with the stored value under that
     * key's lock. It waits for the merge, then calls the listener, and ends when the queue is
     * empty.
     */
    protected class DamperTask implements Runnable
    {
        /**
         * Each task has its own monitor, so its waits are woken only by callbacks that this task
         * created.
         */
        private Object taskMutex = new Object() ;
        
        @Override
        public void run()
        {
            
            // isEmpty is read without mutex. Another task may take the last entry before poll, and
            // the null check below covers that case.
            while(!seriesEntryList.isEmpty())
            {
                Entry currentEntry = null ;
                
                synchronized(TimeSeriesDamper.this.mutex)
                {
                    currentEntry = seriesEntryList.poll() ;
                    if (null == currentEntry)
                    {
                        break ;
                    }
                }
                
                final Entry entry = currentEntry ;
                final JSONObject newJson = entry.data ;
                final boolean[] done = new boolean[] { false } ;
                
                // A list entry is locked in the list's listMemory and a segment entry in its
                // segmentMemory, both under entry.key.
                SharedMemory memory = entry.isSeriesList() ? entry.list.listMemory: entry.list.segmentMemory ;
                LockFuture future = memory.apply(entry.key, new LockFuture(lockFutureTimeout) {

                    @Override
                    public void acquired(String key)
                    {
                        JSONObject curJson = get() ;
                        
                        if (null == curJson)
                        {
                            // With nothing stored yet, the snapshot is written unchanged, without
                            // a timestamp argument, and no merge runs.
                            put(newJson) ;
                            
                            synchronized(DamperTask.this.taskMutex)
                            {
                                done[0] = true ;
                                DamperTask.this.taskMutex.notify() ;
                            }
                            
                            return ;
                        }
                        
                        // 合并列表或片段
                        if (entry.isSeriesList())
                        {
                            try
                            {
                                if (Logger.isDebugLevel())
                                {
                                    Logger.d(getClass(), "[Time] " + curJson.getLong("time") + " - " + entry.time) ;
                                }
                                
                                // Lists merge only when the offered time differs from the stored
                                // "time". For example, stored 100 with entry time 100 writes
                                // nothing.
                                long curTimestamp = curJson.getLong("time") ;
                                if (entry.time != curTimestamp)
                                {
                                    JSONObject mergedJson = mergeList(curJson, newJson) ;
                                    put(mergedJson, entry.time) ;
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            try
                            {
                                JSONArray curArray = curJson.getJSONArray("data") ;
                                JSONArray newArray = newJson.getJSONArray("data") ;
                                
                                // The result is written back only if the merge added at least one
                                // item. If every new "sn" already exists, the stored value stays
                                // as it was.
                                JSONArray resultArray = mergeSegment(curArray, newArray) ;
                                if (curArray.length() < resultArray.length())
                                {
                                    JSONObject resultJson = new JSONObject() ;
                                    resultJson.put("data", resultArray) ;
                                    put(resultJson, entry.time) ;
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        
                        synchronized(DamperTask.this.taskMutex)
                        {
                            done[0] = true ;
                            DamperTask.this.taskMutex.notify() ;
                        }
                    }});
                
                if (null != future)
                {
                    synchronized(taskMutex)
                    {
                        try
                        {
                            // Waits up to syncTimeout for the callback's notify, so one slow key
                            // delays the rest of this task's queue by at most that long. The
                            // callback may have notified already, before this wait.
                            if (!done[0])
                                taskMutex.wait(syncTimeout) ;
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt ends the wait early, and this entry continues to the
                            // listener.
                            Logger.e(getClass(), "DataTask timeout, key: " + entry.key, e);
                        }
                    }
                }
                
                // 触发监听事件
                if (entry.isSeriesList())
                {
                    // The listener runs on this task's thread after the merge or after
                    // syncTimeout, whichever comes first, and also when apply returned null.
                    listener.onUpdated(entry.key, entry.list) ;
                }
                else
                {
                    listener.onUpdated(entry.key, entry.list, entry.segment) ;
                }
            }
            
            // Counted down only when this task exits, which lets the offer methods launch a new
            // task again.
            taskCount.decrementAndGet() ;
        }
        
        /**
         * Picks the list JSON with more "segments" outright. With equal counts, it builds each
         * position from the segment with the larger "size" (a tie takes the new one), with tag,
         * index and cap from the new segment and "time" as the larger of the two. For example, 3
         * stored segments against 2 offered returns the stored object unchanged.
         */
        private JSONObject mergeList(JSONObject curList, JSONObject newList) throws JSONException
        {
            JSONObject result = null ;
            
            JSONArray curSegmentArray = curList.getJSONArray("segments") ;
            JSONArray newSegmentArray = newList.getJSONArray("segments") ;
            
            if (curSegmentArray.length() > newSegmentArray.length())
            {
                result = curList ;
            }
            else if (curSegmentArray.length() < newSegmentArray.length())
            {
                result = newList ;
            }
            else
            {
                int segmentCapacity = curList.getInt("cap") ;
                
                long timestamp = curList.getLong("time") ;
                if (newList.getLong("time") > timestamp)
                {
                    timestamp = newList.getLong("time") ;
                }
                
                JSONArray segmentArray = new JSONArray() ;
                
                int len = newSegmentArray.length() ;
                for(int i = 0; i < len; i++)
                {
                    JSONObject segment = newSegmentArray.getJSONObject(i) ;
                    String tag = segment.getString("tag") ;
                    int index = segment.getInt("index") ;
                    int capacity = segment.getInt("cap") ;
                    long beginTime = segment.getLong("bt") ;
                    long endTime = segment.getLong("et") ;
                    int size = segment.getInt("size") ;
                    
                    // Segments are paired by position; the equal-length branch guarantees index i
                    // exists in both arrays.
                    JSONObject curSegment = curSegmentArray.getJSONObject(i) ;
                    
                    long curBeginTime = curSegment.getLong("bt") ;
                    long curEndTime = curSegment.getLong("et") ;
                    int curSize = curSegment.getInt("size") ;

                    if (size < curSize)
                    {
                        beginTime = curBeginTime ;
                        endTime = curEndTime ;
                        size = curSize ;
                    }
                    
                    JSONObject merged = new JSONObject() ;
                    merged.put("tag", tag) ;
                    merged.put("index", index) ;
                    merged.put("cap", capacity) ;
                    merged.put("bt", beginTime) ;
                    merged.put("et", endTime) ;
                    merged.put("size", size) ;
                    
                    segmentArray.put(merged) ;
                }
                
                result = new JSONObject() ;
                
                // The list-level tag and cap are taken from the stored list.
                result.put("tag", curList.getString("tag")) ;
                result.put("cap", segmentCapacity) ;
                result.put("time", timestamp) ;
                result.put("segments", segmentArray) ;
            }
            
            return result ;
        }
        
        /**
         * Union of two item arrays keyed by "sn": all current items in order, then each new item
         * whose "sn" is not yet present. For example, current 1,2 and new 2,3 give 1,2,3, and
         * length 3 > 2 makes the caller write it back. Repeats inside newArray itself are all
         * kept, since the set holds only the current values.
         */
        private JSONArray mergeSegment(JSONArray curArray, JSONArray newArray) throws JSONException
        {
            JSONArray result = new JSONArray() ;
            HashSet<Long> curDataSet = new HashSet<Long>() ;
            
            int len = curArray.length() ;
            for(int i = 0; i < len; i++)
            {
                JSONObject data = curArray.getJSONObject(i) ;
                result.put(data) ;
                
                Long sn = data.getLong("sn") ;
                curDataSet.add(sn) ;
            }
            
            int len1 = newArray.length() ;
            for(int i = 0; i < len1; i++)
            {
                JSONObject data = newArray.getJSONObject(i) ;
                Long sn = data.getLong("sn") ;
                if (!curDataSet.contains(sn))
                {
                    result.put(data) ;
                }
            }
            
            if (Logger.isDebugLevel())
            {
                Logger.d(getClass(), "[MergeSegment] result size: " + result.length()) ;
            }
            
            curDataSet.clear() ;
            curDataSet = null ;
            
            return result ;
        }
    }
    
    /**
     * A queued update holding the key, the offer time, the list, an optional segment and a JSON
     * snapshot taken at construction.
     */
    protected class Entry
    {
        protected String key ;
        protected long time = 0 ;
        protected JSONObject data = null ;
        
        protected SeriesList list = null ;
        protected SeriesSegment segment = null ;
        
        protected Entry(String key, long time, SeriesList list)
        {
            this.key = key ;
            this.time = time ;
            
            this.list = list ;
            
            this.data = list.toJSON() ;
        }
        
        protected Entry(String key, long time, SeriesList list, SeriesSegment segment)
        {
            this.key = key ;
            this.time = time ;
            
            this.list = list ;
            this.segment = segment ;
            
            // A segment entry keeps only the serialized data, whose "data" array is what
            // mergeSegment combines.
            this.data = segment.serializeData().toJSON() ;
        }
        
        /**
         * A null segment marks a list entry. This choice selects the memory, the merge path and
         * the listener overload.
         */
        protected boolean isSeriesList()
        {
            return null == segment ;
        }

        /**
         * Equality and hash use only key, so two entries for one key compare equal whatever their
         * data. Offering to the queue does not deduplicate them.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (null != obj && obj instanceof Entry)
            {
                Entry other = (Entry) obj ;
                return other.key.equals(key) ;
            }
            
            return false ;
        }
        
        @Override
        public int hashCode()
        {
            return key.hashCode() ;
        }
    }
}
