/*
 * Stores a time series as an ordered array of fixed-capacity SeriesSegment blocks, each covering a
 * time range. add appends to the last segment, opens a new one when that segment is full, and
 * reports every change to the TimeSeriesDamper. query, free and delete first pick the segments
 * whose ranges overlap the requested span, then filter their items by timestamp. add, query, free,
 * delete, size and lastTimestamp synchronize on the list itself. SyncState tracks whether the
 * index and data are in step after add clears both flags, and lets callers wait until both are set
 * again.
 */
package cell.adapter.extra.timeseries;

import cell.adapter.JSONable;
import cell.adapter.extra.memory.SharedMemory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cell.util.log.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SeriesList implements JSONable {
    protected String tag;
    protected SeriesSegment[] segments;
    /**
     * Index of the first segment; new segments are numbered from it so tags keep rising after old
     * segments are deleted.
     */
    private int startIndex;
    protected SyncState sync;
    /**
     * Both constructors overwrite this value; 100 remains only if reading "cap" from JSON fails.
     */
    private int segmentCapacity = 100;
    protected SharedMemory listMemory;
    protected SharedMemory segmentMemory;
    private TimeSeriesDamper damper;
    private ItemComparator comparator;
    private long createTimestamp;
    /**
     * Time of the most recent add, or creation time until the first add; verify compares it with
     * the shared list memory.
     */
    private long timestamp;

    public SeriesList(String tag, int segmentCapacity, TimeSeriesDamper damper, SharedMemory listMemory, 
        SharedMemory segmentMemory) {
        this.tag = tag;
        this.segmentCapacity = segmentCapacity;
        this.damper = damper;
        this.listMemory = listMemory;
        this.segmentMemory = segmentMemory;
        sync = new SyncState();
        startIndex = 0;
        timestamp = System.currentTimeMillis();
        // The first segment gets index 0, the tag suffix "_0" and begins at creation time.
        segments = new SeriesSegment[] { new SeriesSegment(this.tag+"_0", 0, this.segmentCapacity, timestamp, segmentMemory) };
        comparator = new ItemComparator();
        createTimestamp = timestamp;
    }

    public SeriesList(JSONObject json, TimeSeriesDamper damper, SharedMemory listMemory, SharedMemory segmentMemory) {
        this.damper = damper;
        this.listMemory = listMemory;
        this.segmentMemory = segmentMemory;
        createTimestamp = System.currentTimeMillis();

        try {
            tag = json.getString("tag");
            segmentCapacity = json.getInt("cap");
            timestamp = json.getLong("time");
            JSONArray segmentArray = json.getJSONArray("segments");
            segments = new SeriesSegment[segmentArray.length()];
            SeriesSegment first = new SeriesSegment(segmentArray.getJSONObject(0), segmentMemory);
            // startIndex follows the stored first segment, so numbering carries on after a reload
            // rather than restarting at 0.
            startIndex = first.index;
            segments[0] = first;

            int len = segmentArray.length();
            for (int i = 1; i < len; i++) {
                segments[i] = new SeriesSegment(segmentArray.getJSONObject(i), segmentMemory);
            }
        } catch (JSONException e) {
            // On a JSON error the segment array may be left empty or with null slots, since it is
            // sized before the segments are read.
            Logger.e(getClass(), "SeriesList", e);
        }

        sync = new SyncState();
        comparator = new ItemComparator();
    }

    public long createTimestamp() {
        return createTimestamp;
    }

    public int numSegment() {
        return segments.length;
    }

    public int size() {
        synchronized (this) {
            int size = 0;
            for (SeriesSegment seg : segments) {
                size += seg.size();
            }
            return size;
        }
    }

    public long lastTimestamp() {
        synchronized (this) {
            SeriesSegment last = segments[segments.length - 1];
            return last.endTime;
        }
    }

    public long timestamp() {
        return timestamp;
    }

    /**
     * Returns true only when the timestamp equals the list memory's last timestamp for this tag
     * and this object was built at most 1000 ms ago; for example, an object built 1500 ms ago
     * fails.
     */
    public boolean verify() {
        if (timestamp != listMemory.lastTimestamp(tag))
            return false;
        if ((System.currentTimeMillis() - createTimestamp) > 1000)
            return false;
        return true;
    }

    public long add(long sn, JSONObject value) {
        long time = System.currentTimeMillis();
        SeriesSegment seg = add(sn, value, time);
        // Returns the end time of the segment that received the item.
        return seg.endTime;
    }

    public SeriesSegment add(long sn, JSONObject value, long timestamp) {
        return add(sn, value, timestamp, true);
    }

    public SeriesSegment add(long sn, JSONObject value, long timestamp, boolean synchronous) {
        synchronized (this) {
            int index = segments.length - 1;
            SeriesSegment seriesSegment = segments[index];
            // Both sync flags are cleared before the change so waiters see the list as out of
            // step.
            sync.unsynchronized();
            if (seriesSegment.isFull()) {
                // For example, with startIndex 2 and two segments, index goes from 1 to 2 and the
                // new segment gets index 4 and tag "tag_4". It begins at the full segment's
                // endTime, so the time ranges stay contiguous.
                index++;
                SeriesSegment newSeriesSegment = new SeriesSegment(tag+"_"+(startIndex + index), startIndex + index,
                        segmentCapacity, seriesSegment.endTime, segmentMemory);
                appendSegment(newSeriesSegment);
                seriesSegment = newSeriesSegment;
            }
            this.timestamp = timestamp;
            SeriesItem item = seriesSegment.add(sn, value, timestamp);
            // The damper receives the list, the segment, the new item, its time and the
            // synchronous flag for every add.
            damper.updateSegment(this, seriesSegment, item, timestamp, synchronous);
            return seriesSegment;
        }
    }

    /**
     * Returns null when endTime precedes beginTime; otherwise it returns the items whose timestamp
     * lies within both bounds inclusive, in ascending time order.
     */
    public List<SeriesItem> query(long beginTime, long endTime) {
        if (endTime < beginTime)
            return null;

        ArrayList<SeriesItem> result = new ArrayList<>();
        synchronized (this) {
            List<SeriesSegment> segList = querySegment(beginTime, endTime);
            for (SeriesSegment seriesSegment : segList) {
                List<SeriesItem> list = seriesSegment.get();
                // Segments whose get returns null are skipped.
                if (null == list)
                    continue;

                int nlen = list.size();
                for (int n = 0; n < nlen; n++) {
                    SeriesItem item = list.get(n);
                    if (item.timestamp >= beginTime && item.timestamp <= endTime)
                        result.add(item);
                }
            }
            segList.clear();
            segList = null;
            // Sorting is needed because items are gathered segment by segment and within each
            // segment in stored order.
            result.sort(comparator);
        }

        return result;
    }

    /**
     * Clears each overlapping segment and frees its tag in segmentMemory, but leaves the segment
     * itself in the array.
     */
    public void free(long beginTime, long endTime) {
        synchronized (this) {
            List<SeriesSegment> segList = querySegment(beginTime, endTime);
            int len = segList.size();
            for (int i = 0; i < len; i++) {
                SeriesSegment seg = segList.get(i);
                seg.clear();
                segmentMemory.free(seg.tag, false);
            }
            segList.clear();
            segList = null;
        }
    }

    /**
     * Removes every item with a timestamp up to the given one, including it, and returns how many
     * were removed.
     */
    public int delete(long timestamp) {
        int deletedSize = 0;
        synchronized (this) {
            List<SeriesSegment> segList = querySegment(0, timestamp);
            if (segList.isEmpty())
                return 0;

            ArrayList<SeriesSegment> removed = new ArrayList<>();
            Iterator<SeriesSegment> segiter = segList.iterator();
            while (segiter.hasNext()) {
                SeriesSegment segment = segiter.next();
                // The items are copied first so that removing from the segment does not disturb
                // the iteration.
                ArrayList<SeriesItem> items = new ArrayList<>(segment.get());
                for (SeriesItem item : items) {
                    if (item.timestamp <= timestamp) {
                        segment.remove(item);
                        deletedSize++;
                    }
                }

                // An emptied segment is dropped from the shared memory; a segment with items left
                // is written back with its remaining data.
                if (segment.size() == 0) {
                    segiter.remove();
                    removed.add(segment);
                    segmentMemory.applyRemove(segment.tag);
                } else {
                    segmentMemory.applyPut(segment.tag, segment.serializeData().toJSON());
                }
            }

            // Rebuilds the array from the segments not removed, in their original order.
            List<SeriesSegment> reservedList = new ArrayList<>();
            for (int i = 0; i < segments.length; i++) {
                SeriesSegment seg = segments[i];
                if (!removed.contains(seg))
                    reservedList.add(seg);
            }
            // When every segment is emptied, the last one is kept, empty, to take new items.
            if (reservedList.isEmpty())
                reservedList.add(removed.get(removed.size() - 1));
            segments = new SeriesSegment[reservedList.size()];
            int len = reservedList.size();
            for (int i = 0; i < len; i++) {
                segments[i] = reservedList.get(i);
            }
            // startIndex follows the first kept segment so that later segment indices continue
            // from there.
            startIndex = segments[0].index;

            segList.clear();
            removed.clear();
            reservedList.clear();
            segList = null;
            removed = null;
            reservedList = null;
        }
        
        return deletedSize;
    }

    /**
     * Selects each segment whose range [beginTime, endTime] overlaps the query, with both ends
     * inclusive; for a segment covering 100–200, the queries 150–300, 50–120 and 50–300 match,
     * while 201–300 does not.
     */
    private List<SeriesSegment> querySegment(long beginTime, long endTime) {
        ArrayList<SeriesSegment> result = new ArrayList<>();
        int len = segments.length;
        for (int i = 0; i < len; i++) {
            SeriesSegment seriesSegment = segments[i];
            long b = seriesSegment.beginTime;
            long e = seriesSegment.endTime;
            if (beginTime >= b && beginTime <= e)
                result.add(seriesSegment);
            else if (endTime >= b && endTime <= e)
                result.add(seriesSegment);
            else if (beginTime <= b && endTime >= b)
                result.add(seriesSegment);
            else if (endTime >= e && beginTime <= e)
                result.add(seriesSegment);
            else if (beginTime <= b && endTime >= e)
                result.add(seriesSegment);
        }
        return result;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("tag", tag);
            json.put("cap", segmentCapacity);
            json.put("time", timestamp);
            JSONArray segmentArray = new JSONArray();
            for (int i = 0; i < segments.length; i++) {
                segmentArray.put(segments[i].toJSON());
            }
            json.put("segments", segmentArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Copies into an array one slot longer with the new segment last; callers hold the list's
     * lock.
     */
    private void appendSegment(SeriesSegment seriesSegment) {
        SeriesSegment[] array = segments;
        segments = new SeriesSegment[array.length + 1];
        int len = array.length;
        for (int i = 0; i < len; i++) {
            segments[i] = array[i];
        }
        segments[segments.length - 1] = seriesSegment;
    }

    /**
     * Both flags start true, so a new list counts as synced until the first add.
     */
    protected class SyncState {
        protected AtomicBoolean indexSync = new AtomicBoolean(true);
        protected AtomicBoolean dataSync = new AtomicBoolean(true);

        private SyncState() {
        }

        protected void unsynchronized() {
            indexSync.set(false);
            dataSync.set(false);
        }

        /**
         * Waiters are woken only when the data flag is already set, so a single flag never
         * releases them.
         */
        protected void syncIndex() {
            indexSync.set(true);
            if (dataSync.get()) {
                synchronized (this) {
                    notifyAll();
                }
            }
        }

        /**
         * Mirrors syncIndex: waiters are woken only when the index flag is already set.
         */
        protected void syncData() {
            dataSync.set(true);
            if (indexSync.get()) {
                synchronized (this) {
                    notifyAll();
                }
            }
        }

        protected boolean isSync() {
            return indexSync.get() && dataSync.get();
        }

        /**
         * Waits at most five seconds, and not at all once synced; callers should recheck isSync
         * since a timeout returns silently.
         */
        protected void waitSync() {
            synchronized (this) {
                try {
                    if (!isSync())
                        wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class ItemComparator implements Comparator<SeriesItem> {
        @Override
        public int compare(SeriesItem item1, SeriesItem item2) {
            return Long.compare(item1.timestamp, item2.timestamp);
        }
    }
}
