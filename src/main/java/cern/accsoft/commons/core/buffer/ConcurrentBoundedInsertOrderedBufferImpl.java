package cern.accsoft.commons.core.buffer;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @param <TUpperKey>  The data type for the first key level
 * @param <TMiddleKey> The data type for the second key level
 * @param <TLowerKey>  The data type for the third (last) key level. It must be comparable to be able to search the data
 * @param <TValue>     The type of the stored data
 */
public class ConcurrentBoundedInsertOrderedBufferImpl<TUpperKey, TMiddleKey, TLowerKey, TValue>
        implements BoundedInsertOrderedBuffer<TUpperKey, TMiddleKey, TLowerKey, TValue> {

    private static final Log LOGGER = LogFactory.getLog(ConcurrentBoundedInsertOrderedBufferImpl.class);

    /**
     * The buffer for data with first key of the type TUpperKey
     */
    protected final ConcurrentHashMap<TUpperKey, ConcurrentHashMap<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>>> upperMap = new ConcurrentHashMap<TUpperKey, ConcurrentHashMap<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>>>();

    protected int valueBufferSize;

    /**
     * Constructs a new instance of the buffer with a value buffer size of 10 and without a key comparator
     */
    public ConcurrentBoundedInsertOrderedBufferImpl() {
        // The default capacity is 10.
        this(10, null);
    }

    /**
     * @param capacity the value buffer size
     */
    public ConcurrentBoundedInsertOrderedBufferImpl(int capacity) {
        this(capacity, null);
    }

    /**
     * @param keyComparator The key comparator (not used)
     */
    public ConcurrentBoundedInsertOrderedBufferImpl(final Comparator<TLowerKey> keyComparator) {
        this(10, keyComparator);
    }

    /**
     * @param valueBufferSize The value buffer size
     * @param keyComparator   The key comparator (not used)
     */
    public ConcurrentBoundedInsertOrderedBufferImpl(int valueBufferSize,
                                                    Comparator<TLowerKey> keyComparator) {
        this.valueBufferSize = valueBufferSize;
    }

    public TValue put(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowerKey, TValue value) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Put upperKey=[" + upperKey + "] middleKey=[" + middleKey + "] lowerKey=[" + lowerKey
                         + "] value=[" + value + "]");
        }

        ConcurrentHashMap<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>> middleMap = upperMap.get(upperKey);

        if (middleMap == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Middle map for upperKey=[" + upperKey + "] does not exits. Creating...");
            }
            middleMap = new ConcurrentHashMap<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>>();
            // Two threads may both see null above. putIfAbsent makes sure they both end up with
            // one shared middle map.
            ConcurrentHashMap<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>> oldMiddleMap = upperMap
                    .putIfAbsent(upperKey, middleMap);

            //if we could not insert our own map, since there was already another existing, is will return the old value
            //so, we will continue with this map
            if (oldMiddleMap != null) {
                middleMap = oldMiddleMap;
            }
        }

        LowerLinkedHashMap<TLowerKey, TValue> lowerMap = middleMap.get(middleKey);
        if (lowerMap == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Lower map for middleKey=[" + middleKey + "] does not exits. Creating...");
            }

            lowerMap = new LowerLinkedHashMap<TLowerKey, TValue>();

            lowerMap.getFirstValue();

            // The same race as for the middle map: whichever map is stored first is the one every
            // thread uses.
            LowerLinkedHashMap<TLowerKey, TValue> oldLowerMap = middleMap.putIfAbsent(middleKey, lowerMap);

            //if we could not insert our own map, since there was already another existing, is will return the old value
            //so, we will continue with this map
            if (oldLowerMap != null) {
                lowerMap = oldLowerMap;
            }
        }

        // LinkedHashMap is not thread-safe, so every read and write of a lower map locks that same
        // instance. Mutating it without this lock could corrupt its links or break iteration.
        synchronized (lowerMap) {
            //remove the value, just for the case if we override it, then it goes to the end of the map
            if (lowerMap.containsKey(lowerKey)) {
                lowerMap.remove(lowerKey);
            }

            lowerMap.put(lowerKey, value);

            // After the remove-then-put above, the entry just written is always last in iteration
            // order, so this returns the value just stored.
            return lowerMap.getFirstValue();
        }
    }

    public TValue getFirstValue(TUpperKey upperKey, TMiddleKey middleKey) {
        TValue retValue = null;

        final Map<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>> middleKeyMap = upperMap.get(upperKey);
        if (middleKeyMap != null) {

            LowerLinkedHashMap<TLowerKey, TValue> lowerMap = middleKeyMap.get(middleKey);
            if (lowerMap != null) {

                synchronized (lowerMap) {
                    retValue = lowerMap.getFirstValue();
                }

            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Get first value upperKey=[" + upperKey + "] middleKey=[" + middleKey + "] value=[" + retValue
                         + "]");
        }

        return retValue;
    }

    public Map<TMiddleKey, ? extends LinkedHashMap<TLowerKey, TValue>> get(TUpperKey upperKey) {
        final Map<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>> middleKeyMap = upperMap.get(upperKey);
        if (middleKeyMap == null) {
            return Collections.emptyMap();
        }

        // This is a read-only view of a live map. The lower maps inside it are the stored
        // instances and are guarded by their own monitors.
        return Collections.unmodifiableMap(middleKeyMap);
    }

    /**
     * @return A cloned map for the TLowerKey map
     */
    public LinkedHashMap<TLowerKey, TValue> get(TUpperKey upperKey, TMiddleKey middleKey) {
        final Map<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>> middleKeyMap = upperMap.get(upperKey);
        if (middleKeyMap == null) {
            // An empty map is returned instead of null, so callers can iterate without a null
            // check.
            return new LowerLinkedHashMap<TLowerKey, TValue>();
        }

        final LowerLinkedHashMap<TLowerKey, TValue> lowerMap = middleKeyMap.get(middleKey);
        if (lowerMap == null) {
            return new LowerLinkedHashMap<TLowerKey, TValue>();
        }

        LowerLinkedHashMap<TLowerKey, TValue> map;
        synchronized (lowerMap) {
            // The copy is taken under the lock, so the caller gets a consistent snapshot that
            // later puts do not change.
            map = new LowerLinkedHashMap<TLowerKey, TValue>(lowerMap);
        }

        return map;
    }

    public TValue get(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowerKey) {
        TValue value = null;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Getting  value upperKey=[" + upperKey + "] middleKey=[" + middleKey + "] lowerKey=["
                         + lowerKey + "]...");
        }

        final Map<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>> middleKeyMap = upperMap.get(upperKey);
        if (middleKeyMap != null) {

            LowerLinkedHashMap<TLowerKey, TValue> lowerMap = middleKeyMap.get(middleKey);
            if (lowerMap != null) {
                synchronized (lowerMap) {
                    // A key mapped to null cannot be told apart from a missing key, and both are
                    // logged as not found.
                    value = lowerMap.get(lowerKey);
                }
            }
        }
        if (value != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("... value found [" + value + "]");
            }
        } else {
            LOGGER.debug("... value NOT found");
        }

        return value;
    }

    public TValue getLessOrEqualThen(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey searchKey) {
        // The cast holds because get(upperKey, middleKey) returns a LowerLinkedHashMap in every
        // branch. The map is a private copy, so it can be iterated without locking.
        final LowerLinkedHashMap<TLowerKey, TValue> lowerKeyMap = (LowerLinkedHashMap<TLowerKey, TValue>) this.get(upperKey, middleKey);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Try to find a value for upperKey [" + upperKey + "], middleKey [" + middleKey
                         + "] less then lowerKey [" + searchKey + "]...");
        }

        if (lowerKeyMap.isEmpty()) {
            LOGGER.debug("... value NOT found");
            LOGGER.debug("... values [" + lowerKeyMap + "]");
            return null;
        }

        // Every entry is visited, and the greatest key less than or equal to searchKey wins,
        // wherever it stands in insertion order. For example, with keys inserted 5, 1, 3 and
        // searchKey 4, the value stored under 3 is returned.
        TValue found = null;
        TLowerKey foundKey = null;
        Iterator<Map.Entry<TLowerKey, TValue>> iterator = lowerKeyMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TLowerKey, TValue> entry = iterator.next();
            TLowerKey lowerKey = entry.getKey();
            TValue value = entry.getValue();

            //try to cast to comparable
            if (searchKey instanceof Comparable<?>) {

                //noinspection unchecked
                if (((Comparable<TLowerKey>) searchKey).compareTo(lowerKey) >= 0
                        && (foundKey == null || ((Comparable<TLowerKey>) lowerKey).compareTo(foundKey) > 0)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("... value found [" + value + "]");
                        LOGGER.debug("... lowerKeyMap [" + lowerKeyMap + "]");
                    }
                    found = value;
                    foundKey = lowerKey;
                }

            } else {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Can't compare the non-comparable objects with null comparator => return null");
                }
                return null;
            }
        }

        if (foundKey == null) {
            LOGGER.debug("... value NOT found");
        }
        return found;
    }

    /**
     * @return the value buffer size
     */
    public synchronized int getValueBufferSize() {
        return valueBufferSize;
    }

    /**
     * @param valueBufferSize  the value buffer size
     */
    public synchronized void setValueBufferSize(int valueBufferSize) {
        this.valueBufferSize = valueBufferSize;
    }

    public void clear() {
        upperMap.clear();
    }

    public void clear(TUpperKey upperKey) {
        final Map<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>> middleKeyMap = upperMap.get(upperKey);
        if (middleKeyMap != null) {
            // The empty middle map stays in upperMap, so size(upperKey) then returns 0 instead of
            // -1.
            middleKeyMap.clear();
        }
    }

    public void clear(TUpperKey upperKey, TMiddleKey middleKey) {
        final Map<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>> middleKeyMap = upperMap.get(upperKey);
        if (middleKeyMap != null) {

            LowerLinkedHashMap<TLowerKey, TValue> lowerMap = middleKeyMap.get(middleKey);
            if (lowerMap != null) {
                synchronized (lowerMap) {
                    // The lower map is emptied but kept, so size(upperKey, middleKey) then returns
                    // 0 instead of -1.
                    lowerMap.clear();
                }
            }

        }
    }

    public TValue remove(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowerKey) {
        final Map<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>> middleKeyMap = upperMap.get(upperKey);
        if (middleKeyMap != null) {

            LowerLinkedHashMap<TLowerKey, TValue> lowerMap = middleKeyMap.get(middleKey);
            if (lowerMap != null) {

                synchronized (lowerMap) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Removing all data for upper key [" + upperKey + "] middle key [" + middleKey
                                     + "] lower key [" + lowerKey + "]...");
                    }
                    return lowerMap.remove(lowerKey);
                }
            }
        }

        return null;
    }

    public LinkedHashMap<TLowerKey, TValue> remove(TUpperKey upperKey, TMiddleKey middleKey) {
        final Map<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>> middleKeyMap = upperMap.get(upperKey);
        if (middleKeyMap != null) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Removing all data for upper key [" + upperKey + "] middle key [" + middleKey + "]...");
            }

            // The stored lower map itself is returned, not a copy.
            return middleKeyMap.remove(middleKey);
        }

        return null;
    }

    public Map<TMiddleKey, ? extends LinkedHashMap<TLowerKey, TValue>> remove(TUpperKey upperKey) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Removing all data for upper key [" + upperKey + "]...");
        }

        // The returned middle map is the stored instance, still holding its lower maps.
        return upperMap.remove(upperKey);
    }

    public int size() {
        // Only upper keys are counted, not the middle or lower entries beneath them.
        return upperMap.size();
    }

    public int size(TUpperKey upperKey) {
        Map<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>> middleKeyMap = upperMap.get(upperKey);
        if (middleKeyMap != null) {
            return middleKeyMap.size();
        }

        // -1 marks a missing upper key, as distinct from an existing but empty one (0).
        return -1;
    }

    public int size(TUpperKey upperKey, TMiddleKey middleKey) {

        final Map<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>> middleKeyMap = upperMap.get(upperKey);
        if (middleKeyMap != null) {

            LowerLinkedHashMap<TLowerKey, TValue> lowerMap = middleKeyMap.get(middleKey);
            if (lowerMap != null) {
                synchronized (lowerMap) {
                    return lowerMap.size();
                }
            }

        }

        return -1;
    }

    public boolean contains(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowerKey) {

        final Map<TMiddleKey, LowerLinkedHashMap<TLowerKey, TValue>> middleKeyMap = upperMap.get(upperKey);
        if (middleKeyMap != null) {

            LowerLinkedHashMap<TLowerKey, TValue> lowerMap = middleKeyMap.get(middleKey);
            if (lowerMap != null) {
                synchronized (lowerMap) {
                    return lowerMap.containsKey(lowerKey);
                }
            }

        }

        return false;
    }

    /**
     * Represents the collection (which actually a map) of all the data on the LOWER level of the structure
     */
    private class LowerLinkedHashMap<TLowerKey, TValue> extends LinkedHashMap<TLowerKey, TValue> {

        private static final long serialVersionUID = 0;

        public LowerLinkedHashMap() {
        }

        /**
         * With accessOrder set to true, get calls would reorder entries, and eviction would then
         * drop the least recently accessed entry instead of the earliest inserted.
         */
        public LowerLinkedHashMap(int initialCapacity, float loadFactor, boolean accessOrder) {
            super(initialCapacity, loadFactor, accessOrder);
        }

        public LowerLinkedHashMap(int initialCapacity, float loadFactor) {
            super(initialCapacity, loadFactor);
        }

        public LowerLinkedHashMap(int initialCapacity) {
            super(initialCapacity);
        }

        public LowerLinkedHashMap(Map<? extends TLowerKey, ? extends TValue> m) {
            super(m);
        }

        protected boolean removeEldestEntry(Map.Entry<TLowerKey, TValue> eldest) {
            boolean shouldRemove = size() > getValueBufferSize();
            if (shouldRemove) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER
                            .debug("Size of the lower sorted map has reached the limit [" + getValueBufferSize()
                                   + "]. Removing  the eldest entry...");
                }
            }
            // LinkedHashMap calls this after every put, so each lower map keeps at most the
            // buffer's current valueBufferSize entries. Putting one more distinct key drops the
            // entry inserted earliest.
            return shouldRemove;
        }

        /**
         * @return the most recently inserted value, or null if the map is empty
         */
        protected TValue getFirstValue() {

            final Collection<TValue> values = values();

            TValue lastValue = null;
            for (Iterator<TValue> iterator = values.iterator(); iterator.hasNext();) {
                lastValue = iterator.next();
            }

            // A stored null value and an empty map both give null here.
            return lastValue;
        }
    }
}
