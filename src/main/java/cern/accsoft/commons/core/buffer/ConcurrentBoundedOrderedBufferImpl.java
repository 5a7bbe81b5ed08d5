/*
 * Keeps a three-level index of values: an upper key selects a concurrent map, a middle key selects
 * a sorted map of lower keys to values, and each sorted map is held to a capacity by dropping its
 * greatest key after an insert. Writers go through put, which creates missing levels with
 * putIfAbsent so racing threads end up sharing one map, then locks the sorted map itself for the
 * insert and trim. The methods that read or change a lower map's entries lock that same map
 * object.
 */
package cern.accsoft.commons.core.buffer;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Concurrent implementation of {@link BoundedOrderedBuffer}.
 * 
 * This implementation goal is to store an entry for every combination of upperKey, middleKey. An
 * entry is restricted by tail cut so the last entries in key order are removed.
 * 
 * @param <TUpperKey>
 *            The field type to index the buffered objects
 * @param <TMiddleKey>
 *            The object field type to index the buffered objects
 * @param <TLowerKey>
 *            The object field type to order the buffered objects
 * @param <TValue>
 *            value type that is to be buffered
 * 
 */
public class ConcurrentBoundedOrderedBufferImpl<TUpperKey, TMiddleKey, TLowerKey, TValue> implements
        BoundedOrderedBuffer<TUpperKey, TMiddleKey, TLowerKey, TValue> {

    private static final Log LOGGER = LogFactory.getLog(ConcurrentBoundedOrderedBufferImpl.class);

    /**
     * Upper and middle levels are concurrent maps, but the innermost sorted maps are plain
     * TreeMaps, which is why reads and writes of them run inside synchronized on the map instance.
     */
    protected final ConcurrentHashMap<TUpperKey, ConcurrentHashMap<TMiddleKey, SortedMap<TLowerKey, TValue>>> upperMap;

    /**
     * Maximum entries per lower map; put trims back to this after each insert, so a new value only
     * shows in a given map on its next put.
     */
    protected int valueBufferSize;
    /**
     * Ordering given to lower maps that put creates; null means natural ordering of the lower
     * keys.
     */
    protected Comparator<TLowerKey> keyComparator;

    public ConcurrentBoundedOrderedBufferImpl() {
        // Defaults to a capacity of 10 entries per lower map with natural key ordering.
        this(10, null);
    }

    public ConcurrentBoundedOrderedBufferImpl(int capacity) {
        this(capacity, null);
    }

    public ConcurrentBoundedOrderedBufferImpl(Comparator<TLowerKey> keyComparator) {
        this(10, keyComparator);
    }

    public ConcurrentBoundedOrderedBufferImpl(int valueBufferSize, Comparator<TLowerKey> keyComparator) {
        this.upperMap = new ConcurrentHashMap<TUpperKey, ConcurrentHashMap<TMiddleKey, SortedMap<TLowerKey, TValue>>>();
        this.valueBufferSize = valueBufferSize;
        this.keyComparator = keyComparator;
    }

    public TValue put(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowerKey, TValue value) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Put upperKey=[" + upperKey + "] middleKey=[" + middleKey + "] lowerKey=[" + lowerKey
                    + "] value=[" + value + "]");
        }
        ConcurrentHashMap<TMiddleKey, SortedMap<TLowerKey, TValue>> middleMap = this.upperMap.get(upperKey);
        if (middleMap == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Middle map for upperKey=[" + upperKey + "] does not exits. Creating...");
            }
            middleMap = new ConcurrentHashMap<TMiddleKey, SortedMap<TLowerKey, TValue>>();
            // putIfAbsent settles a race between threads creating the same middle map: if another
            // thread won, its map replaces ours so both insert into the same one and no entries
            // are lost.
            ConcurrentHashMap<TMiddleKey, SortedMap<TLowerKey, TValue>> oldMiddleMap = this.upperMap.putIfAbsent(
                    upperKey, middleMap);
            if (oldMiddleMap != null) {
                middleMap = oldMiddleMap;
            }
        }

        SortedMap<TLowerKey, TValue> lowerMap = middleMap.get(middleKey);
        if (lowerMap == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Lower map for middleKey=[" + middleKey + "] does not exits. Creating...");
            }
            if (this.keyComparator != null) {
                lowerMap = new TreeMap<TLowerKey, TValue>(this.keyComparator);
            } else {
                lowerMap = new TreeMap<TLowerKey, TValue>();
            }
            SortedMap<TLowerKey, TValue> oldLowerMap = middleMap.putIfAbsent(middleKey, lowerMap);
            if (oldLowerMap != null) {
                lowerMap = oldLowerMap;
            }
        }
        // Insert, trim and first-value read run as one locked step, so no other thread sees the
        // map above capacity.
        synchronized (lowerMap) {
            lowerMap.put(lowerKey, value);

            // One removal suffices since each put adds at most one key; replacing an existing key
            // leaves the size unchanged and trims nothing.
            if (lowerMap.size() > this.valueBufferSize) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Size of the lower sorted map has reached the limit [" + this.valueBufferSize
                            + "]. Removing [" + lowerMap.lastKey() + "].");
                }
                // The greatest key goes, which can be the one just inserted. With capacity 3
                // holding keys 1, 2, 3, putting 0 evicts 3, while putting 4 evicts 4 itself.
                lowerMap.remove(lowerMap.lastKey());
            }

            // Returns the value under the smallest key after insert and trim, not the value
            // previously stored under lowerKey; in the example above, putting 0 returns the value
            // of 0 and putting 4 returns the value of 1.
            return lowerMap.get(lowerMap.firstKey());
        }
    }

    /**
     * Looks up both levels without creating them and returns null when either is missing; the
     * emptiness check matters because firstKey throws on an empty map.
     */
    public TValue getFirstValue(TUpperKey upperKey, TMiddleKey middleKey) {
        TValue retValue = null;
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleKeyMap = this.upperMap.get(upperKey);
        if (middleKeyMap != null) {
            SortedMap<TLowerKey, TValue> lowerMap = middleKeyMap.get(middleKey);
            if (lowerMap != null) {
                synchronized (lowerMap) {
                    if (!lowerMap.isEmpty()) {
                        retValue = lowerMap.get(lowerMap.firstKey());
                    }
                }
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Get first value upperKey=[" + upperKey + "] middleKey=[" + middleKey + "] value=[" + retValue
                    + "]");
        }
        return retValue;
    }

    /**
     * The returned view cannot change the middle level but reflects later puts and removals, and
     * its values are the live lower maps, so callers reading them must lock each one as this class
     * does.
     */
    public Map<TMiddleKey, SortedMap<TLowerKey, TValue>> get(TUpperKey upperKey) {
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleKeyMap = this.upperMap.get(upperKey);
        if (middleKeyMap == null) {
            return Collections.emptyMap();
        } else {
            return Collections.unmodifiableMap(middleKeyMap);
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate it without locking and changes to it do not
     * reach the buffer.
     */
    public SortedMap<TLowerKey, TValue> get(TUpperKey upperKey, TMiddleKey middleKey) {
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleKeyMap = this.upperMap.get(upperKey);
        if (middleKeyMap == null) {
            return new TreeMap<TLowerKey, TValue>();
        } else {
            SortedMap<TLowerKey, TValue> lowerMap = middleKeyMap.get(middleKey);
            if (lowerMap == null) {
                return new TreeMap<TLowerKey, TValue>();
            } else {
                synchronized (lowerMap) {
                    // The TreeMap constructor taking a SortedMap keeps the source's ordering; the
                    // empty results above use natural ordering instead.
                    return new TreeMap<TLowerKey, TValue>(lowerMap);
                }
            }
        }
    }

    public TValue get(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowerKey) {
        TValue value = null;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Getting  value upperKey=[" + upperKey + "] middleKey=[" + middleKey + "] lowerKey=["
                    + lowerKey + "]...");
        }
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleKeyMap = this.upperMap.get(upperKey);
        if (middleKeyMap != null) {
            SortedMap<TLowerKey, TValue> lowerMap = middleKeyMap.get(middleKey);
            if (lowerMap != null) {
                synchronized (lowerMap) {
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

    /**
     * Works on the snapshot from get(upperKey, middleKey), so the scan runs without holding the
     * lower map's lock.
     */
    public TValue getLessOrEqualThen(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey searchKey) {
        SortedMap<TLowerKey, TValue> lowerKeyMap = get(upperKey, middleKey);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Try to find a value for upperKey [" + upperKey + "], middleKey [" + middleKey
                    + "] less then lowerKey [" + searchKey + "]...");
        }
        if (lowerKeyMap.isEmpty()) {
            LOGGER.debug("... value NOT found");
            LOGGER.debug("... values [" + lowerKeyMap + "]");
            return null;
        }
        // Entries come in ascending order, so the last match is the greatest key not above
        // searchKey. This holds when the map was built with the comparator used here.
        TValue found = null;
        // No break is taken; each key not greater than searchKey overwrites found. With keys 10,
        // 20, 30 and searchKey 25, found holds the value of 10, then of 20, and 30 is skipped,
        // giving the value of 20.
        Iterator<Map.Entry<TLowerKey, TValue>> iterator = lowerKeyMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TLowerKey, TValue> entry = iterator.next();
            TLowerKey lowerKey = entry.getKey();
            TValue value = entry.getValue();
            if (this.keyComparator == null) {
                // Without a comparator the search key itself must be Comparable; compareTo >= 0
                // means the stored key is at or below searchKey.
                if (searchKey instanceof Comparable) {
                    if (((Comparable) searchKey).compareTo(lowerKey) >= 0) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("... value found [" + value + "]");
                            LOGGER.debug("... lowerKeyMap [" + lowerKeyMap + "]");
                        }
                        found = value;
                    }
                } else {
                    // A non-Comparable search key ends the scan at the first entry with null,
                    // whatever the map holds.
                    if (LOGGER.isErrorEnabled()) {
                        LOGGER.error("Can't compare the non-comparable objects with null comparator => return null");
                    }
                    return null;
                }
            } else {
                // Arguments are ordered (searchKey, lowerKey), so a result of 0 or more selects
                // keys equal to or below the search key.
                if (this.keyComparator.compare(searchKey, lowerKey) >= 0) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("... value found [" + value + "]");
                    }
                    found = value;
                }
            }
        }

        if (found == null) {
            LOGGER.debug("... value NOT found");
        }
        return found;
    }

    public synchronized int getValueBufferSize() {
        return this.valueBufferSize;
    }

    public synchronized void setValueBufferSize(int valueBufferSize) {
        this.valueBufferSize = valueBufferSize;
    }

    /**
     * Removes every upper key at once; maps already handed out by get(upperKey) keep their
     * contents.
     */
    public void clear() {
        this.upperMap.clear();
    }

    /**
     * Empties the middle map but leaves it registered, so size() still counts this upper key and
     * size(upperKey) then returns 0 rather than -1.
     */
    public void clear(TUpperKey upperKey) {
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleKeyMap = this.upperMap.get(upperKey);
        if (middleKeyMap != null) {
            middleKeyMap.clear();
        }
    }

    /**
     * Keeps the emptied lower map, so size(upperKey, middleKey) returns 0 afterwards and later
     * puts reuse it.
     */
    public void clear(TUpperKey upperKey, TMiddleKey middleKey) {
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleKeyMap = this.upperMap.get(upperKey);
        if (middleKeyMap != null) {
            SortedMap<TLowerKey, TValue> lowerMap = middleKeyMap.get(middleKey);
            if (lowerMap != null) {
                synchronized (lowerMap) {
                    lowerMap.clear();
                }
            }
        }
    }

    public TValue remove(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowerKey) {
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleKeyMap = this.upperMap.get(upperKey);
        if (middleKeyMap != null) {
            SortedMap<TLowerKey, TValue> lowerMap = middleKeyMap.get(middleKey);
            if (lowerMap != null) {
                synchronized (lowerMap) {
                    return lowerMap.remove(lowerKey);
                }
            }
        }
        return null;
    }

    /**
     * Returns the detached lower map itself, not a copy, or null when either level is missing.
     */
    public SortedMap<TLowerKey, TValue> remove(TUpperKey upperKey, TMiddleKey middleKey) {
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleKeyMap = this.upperMap.get(upperKey);
        if (middleKeyMap != null) {
            return middleKeyMap.remove(middleKey);
        }
        return null;
    }

    public Map<TMiddleKey, SortedMap<TLowerKey, TValue>> remove(TUpperKey upperKey) {
        return this.upperMap.remove(upperKey);
    }

    /**
     * Counts upper keys only, not middle keys or stored values.
     */
    public int size() {
        return this.upperMap.size();
    }

    /**
     * Returns -1 for an absent upper key, which tells it apart from an existing but empty middle
     * map (0).
     */
    public int size(TUpperKey upperKey) {
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleKeyMap = this.upperMap.get(upperKey);
        if (middleKeyMap != null) {
            return middleKeyMap.size();
        }
        return -1;
    }

    /**
     * Same convention: -1 when either level is missing, 0 for a lower map that exists but was
     * cleared.
     */
    public int size(TUpperKey upperKey, TMiddleKey middleKey) {
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleKeyMap = this.upperMap.get(upperKey);
        if (middleKeyMap != null) {
            SortedMap<TLowerKey, TValue> lowerMap = middleKeyMap.get(middleKey);
            if (lowerMap != null) {
                synchronized (lowerMap) {
                    return lowerMap.size();
                }
            }
        }
        return -1;
    }

    public boolean contains(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowerKey) {
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleKeyMap = this.upperMap.get(upperKey);
        if (middleKeyMap != null) {
            SortedMap<TLowerKey, TValue> lowerMap = middleKeyMap.get(middleKey);
            if (lowerMap != null) {
                synchronized (lowerMap) {
                    return lowerMap.containsKey(lowerKey);
                }
            }
        }
        return false;
    }

    /**
     * Affects lower maps created by later puts and the comparisons in getLessOrEqualThen; maps
     * already built keep their original ordering.
     */
    public synchronized void setKeyComparator(Comparator<TLowerKey> lowestKeyComparator) {
        this.keyComparator = lowestKeyComparator;
    }
}
