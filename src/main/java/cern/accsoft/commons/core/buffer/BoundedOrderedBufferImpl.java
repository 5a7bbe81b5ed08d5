package cern.accsoft.commons.core.buffer;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The buffer implementation with bounded size (i.e. restricted by the number of elements) and 3-level keys with
 * SortedMap<> as a valueBuffer. The size of the buffer is restricted by the number of elements in this SortedMap<>.
 * Therefore in the case when an element is added to the buffer and makes it oversized, the elements about to be droped
 * are selected by this SortedMap<> natural ordering.
 * <p>
 * The generalized ordering and sorting means that the keys of the lowest level are sorted somehow in sense that there
 * are two key elements which are able to return either <tt>T1 > T2</tt> or <tt>T1 < T2</tt> on <tt>T1.compareTo(T2)</tt> or <tt>comparator.compare(T1, T2)</tt>.
 * </p>
 * <p>
 * From the model point of view it could be imagined as a kind of key-matrix:
 * 
 * <pre>
 * [valueBufferSize]x[globalKeys!=0]x[localKeys!=0]
 * </pre>
 * 
 * or more explicitly
 * </p>
 * 
 * <pre>
 * globalKey1:
 * | _____value1_____ value2 ... valueM
 * | _localKey1_____ localKey2 ... localKeyM
 * globalKey2:
 * | _____value1_____ value2 ... valueM2
 * | _localKey1_____ localKey2 ... localKeyM2
 * ..
 * globalKeyN:
 * | _____value1_____ value2 ... valueMN
 * | _localKey1_____ localKey2 ... localKeyMN
 * </pre>
 * 
 * <i>(Where for each of the keys, the operation compareTo(T1, T2) should return >0 )</i>
 */
public class BoundedOrderedBufferImpl<TUpperKey, TMiddleKey, TLowerKey, TValue> implements
                                                                                BoundedOrderedBuffer<TUpperKey, TMiddleKey, TLowerKey, TValue> {

    /**
     * Class logger
     */
    private static final Log LOGGER = LogFactory.getLog(BoundedOrderedBufferImpl.class);

    /**
     * Global map with key-collections of local values and keys
     */
    protected Map<TUpperKey, Map<TMiddleKey, SortedMap<TLowerKey, TValue>>> upperMap;

    /**
     * size of the valueBuffer
     */
    protected int valueBufferSize;

    /**
     * comparator of local keys: local keys must be sortable (and buffer could consist only these keys which are
     * Comparable) and valueBuffer contains an ordered collection of values for each lowestKey
     */
    protected Comparator<TLowerKey> keyComparator;

    /**
     * Constructs a bounded buffer. By default the size of the buffer is 10.
     */
    public BoundedOrderedBufferImpl() {
        // Capacity bounds each lower map separately, not the buffer as a whole: by default 10
        // entries per (upperKey, middleKey) pair.
        this(10, (Comparator<TLowerKey>) null);
    }

    /**
     * @param capacity
     *            the capacity (i.e. the maximal number of elements the buffer can contain) of this buffer.
     */
    public BoundedOrderedBufferImpl(int capacity) {
        this(capacity, (Comparator<TLowerKey>) null);
    }

    /**
     * Constructs an Buffer with the specified keyComparator
     * 
     * @param keyComparator
     *            the comparator that will be used to sort this buffer. A null value indicates that the elements'
     *            natural ordering should be used.
     */
    public BoundedOrderedBufferImpl(Comparator<TLowerKey> keyComparator) {
        this(10, keyComparator);
    }

    /**
     * @param valueBufferSize
     *            the capacity (i.e. the maximal number of elements the buffer can contain) of this buffer.
     * @param keyComparator
     *            the comparator that will be used to sort this buffer. A null value indicates that the elements'
     *            natural ordering should be used.
     */
    public BoundedOrderedBufferImpl(int valueBufferSize, Comparator<TLowerKey> keyComparator) {
        super();
        // The top map is a plain HashMap, so every access goes through the synchronized methods; a
        // null upperKey is accepted.
        this.upperMap = new HashMap<TUpperKey, Map<TMiddleKey, SortedMap<TLowerKey, TValue>>>();
        this.valueBufferSize = valueBufferSize;
        this.keyComparator = keyComparator;
    }

    /**
     * Puts a new element to the valueBuffer
     * 
     * @param upperKey
     *            the global key
     * @param middleKey
     *            the middle key
     * @param lowerKey
     *            the lowest key
     * @param value
     *            the value to add in to the buffer
     * @return the first value in the lower level buffer
     */
    @Override
    public synchronized TValue put(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowerKey, TValue value) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Put upperKey=[" + upperKey + "] middleKey=[" + middleKey + "] lowerKey=[" + lowerKey
                            + "] value=[" + value + "]");
        }

        // get the medium map from the upper map
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleMap = this.upperMap.get(upperKey);
        if (middleMap == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Middle map for upperKey=[" + upperKey + "] does not exits. Creating...");
            }
            // Middle maps are ConcurrentHashMaps, so a null middleKey makes put throw
            // NullPointerException, and so do lookups with a null middleKey once the upperKey
            // exists. They also let the read-only view from get(upperKey) be iterated outside the
            // lock while puts add middle keys.
            middleMap = new ConcurrentHashMap<TMiddleKey, SortedMap<TLowerKey, TValue>>();
            this.upperMap.put(upperKey, middleMap);
        }

        // get the sorted map from the medium map
        SortedMap<TLowerKey, TValue> lowerMap = middleMap.get(middleKey);
        if (lowerMap == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Lower map for middleKey=[" + middleKey + "] does not exits. Creating...");
            }
            if (this.keyComparator != null) {
                // The comparator is fixed into each lower map when it is created; a later
                // setKeyComparator does not reorder maps that already exist.
                lowerMap = new TreeMap<TLowerKey, TValue>(this.keyComparator);
            }
            else {
                lowerMap = new TreeMap<TLowerKey, TValue>();
            }
            middleMap.put(middleKey, lowerMap);
        }

        // A key comparing equal to an existing one replaces its value and leaves the size
        // unchanged, so nothing is dropped. With natural ordering, a null or non-Comparable
        // lowerKey throws.
        lowerMap.put(lowerKey, value);

        // Each put adds at most one entry, so removing one restores the bound. The largest key is
        // dropped, which can be the key just added: with size 3 and keys 1, 2, 3, putting 4 leaves
        // 1, 2, 3, and putting 0 leaves 0, 1, 2. valueBufferSize must be at least 1, otherwise the
        // map is emptied and firstKey throws NoSuchElementException.
        if (lowerMap.size() > this.valueBufferSize) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Size of the lower sorted map has reached the limit [" + this.valueBufferSize
                                + "]. Removing [" + lowerMap.lastKey() + "].");
            }
            // remove the last element
            lowerMap.remove(lowerMap.lastKey());
        }

        // return the first element in the sorted map
        return lowerMap.get(lowerMap.firstKey());
    }

    @Override
    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#getFirstValue(java.lang.Object, java.lang.Object)
     */
    public synchronized TValue getFirstValue(TUpperKey upperKey, TMiddleKey middleKey) {
        TValue retValue = null;

        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleMap = this.upperMap.get(upperKey);
        if (middleMap != null) {
            SortedMap<TLowerKey, TValue> lowerMap = middleMap.get(middleKey);
            if (lowerMap != null && !lowerMap.isEmpty()) {
                // The isEmpty check is needed because firstKey throws on an empty map. A null
                // result means either no entry or a stored null value.
                retValue = lowerMap.get(lowerMap.firstKey());
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Get first value upperKey=[" + upperKey + "] middleKey=[" + middleKey + "] value=[" + retValue
                            + "]");
        }

        return retValue;
    }

    @Override
    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#get(java.lang.Object)
     */
    public synchronized Map<TMiddleKey, SortedMap<TLowerKey, TValue>> get(TUpperKey upperKey) {

        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleMap = this.upperMap.get(upperKey);

        if (middleMap == null) {
            return Collections.emptyMap();
        }
        else {
            // Only the middle level is read-only: the SortedMaps inside are the live lower maps,
            // and later puts show through.
            return Collections.unmodifiableMap(middleMap);
        }

    }

    @Override
    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#get(java.lang.Object, java.lang.Object)
     */
    public synchronized SortedMap<TLowerKey, TValue> get(TUpperKey upperKey, TMiddleKey middleKey) {
        // get the medium map from the upper map
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleMap = this.upperMap.get(upperKey);

        if (middleMap == null) {
            // These empty results are detached TreeMaps with natural ordering, not keyComparator;
            // writing to them never reaches the buffer.
            return new TreeMap<TLowerKey, TValue>();
        }
        else {
            SortedMap<TLowerKey, TValue> lowerMap = middleMap.get(middleKey);
            if (lowerMap == null) {
                return new TreeMap<TLowerKey, TValue>();
            }
            else {
                // Copying through the SortedMap constructor keeps the lower map's comparator;
                // later puts do not change the caller's snapshot.
                return new TreeMap<TLowerKey, TValue>(lowerMap);
            }
        }
    }

    @Override
    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#get(java.lang.Object, java.lang.Object,
     *      java.lang.Object)
     */
    public synchronized TValue get(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowerKey) {
        TValue value = null;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Getting  value upperKey=[" + upperKey + "] middleKey=[" + middleKey + "] lowerKey=["
                            + lowerKey + "]...");
        }

        // get the medium map from the upper map
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleMap = this.upperMap.get(upperKey);
        if (middleMap != null) {
            SortedMap<TLowerKey, TValue> lowerMap = middleMap.get(middleKey);
            if (lowerMap != null) {
                // A null result cannot tell a missing key from a stored null value; contains
                // distinguishes them.
                value = lowerMap.get(lowerKey);
            }
        }

        if (value != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("... value found [" + value + "]");
            }
        }
        else {
            LOGGER.debug("... value NOT found");
        }

        return value;
    }

    @Override
    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#getLessOrEqualThen(java.lang.Object,
     *      java.lang.Object, java.lang.Object)
     */
    public synchronized TValue getLessOrEqualThen(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey searchKey) {

        // Works on a copy, so an absent or empty lower map skips the loop and the method returns
        // null.
        SortedMap<TLowerKey, TValue> lowerKeyMap = get(upperKey, middleKey);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Try to find a value for upperKey [" + upperKey + "], middleKey [" + middleKey
                            + "] less then lowerKey [" + searchKey + "]...");
        }

        // Entries come in ascending order, so the last match is the greatest key not above
        // searchKey.
        TValue found = null;
        Iterator<Map.Entry<TLowerKey, TValue>> iterator = lowerKeyMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<TLowerKey, TValue> entry = iterator.next();
            TLowerKey lowerKey = entry.getKey();
            TValue value = entry.getValue();

            if (this.keyComparator == null) {
                // Without a comparator the searchKey must be Comparable; the raw cast makes a
                // lowerKey of an incompatible type throw ClassCastException.
                if (searchKey instanceof Comparable) {
                    // if the search key is comparable use the keys natural ordering
                    if (((Comparable) searchKey).compareTo(lowerKey) >= 0) {

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("... value found [" + value + "]");
                        }

                        found = value;
                    }
                }
                else {
                    // no natural ordering, no comparator => do not compare
                    if (LOGGER.isErrorEnabled()) {
                        // This branch returns on the first entry without comparing anything, so a
                        // non-Comparable searchKey always gives null when the map has entries.
                        LOGGER.error("Can't compare the non-comparable objects with null comparator => return null");
                    }
                    return null;
                }
            }
            else {
                // Comparisons use the current keyComparator, which can differ from the one the
                // lower map was built with after setKeyComparator.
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

    @Override
    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#getValueBufferSize()
     */
    public synchronized int getValueBufferSize() {
        return valueBufferSize;
    }

    /**
     * @param valueBufferSize
     *            the valueBufferSize to set
     */
    public synchronized void setValueBufferSize(int valueBufferSize) {
        // Changing the size does not trim existing lower maps. Each later put drops only one
        // entry, so a map already over the new size keeps its size instead of shrinking.
        this.valueBufferSize = valueBufferSize;
    }

    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#clear()
     */
    @Override
    public synchronized void clear() {
        this.upperMap.clear();
    }

    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#clear(java.lang.Object)
     */
    @Override
    public synchronized void clear(TUpperKey upperKey) {

        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleMap = this.upperMap.get(upperKey);

        if (middleMap != null) {
            // The emptied middle map stays in place, so size(upperKey) then returns 0 and size()
            // still counts the upperKey; remove(upperKey) drops it entirely.
            middleMap.clear();
        }
    }

    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#clear(java.lang.Object, java.lang.Object)
     */
    @Override
    public synchronized void clear(TUpperKey upperKey, TMiddleKey middleKey) {

        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleMap = this.upperMap.get(upperKey);

        if (middleMap != null) {
            SortedMap<TLowerKey, TValue> lowerMap = middleMap.get(middleKey);
            if (lowerMap != null) {
                // The emptied lower map stays, so size(upperKey, middleKey) returns 0 and
                // getFirstValue returns null.
                lowerMap.clear();
            }
        }
    }

    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#remove(java.lang.Object, java.lang.Object,
     *      java.lang.Object)
     */
    @Override
    public synchronized TValue remove(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowestKey) {
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleMap = this.upperMap.get(upperKey);

        if (middleMap != null) {
            SortedMap<TLowerKey, TValue> lowerMap = middleMap.get(middleKey);
            if (lowerMap != null) {
                return lowerMap.remove(lowestKey);
            }
        }
        return null;
    }

    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#remove(java.lang.Object, java.lang.Object)
     */
    @Override
    public synchronized SortedMap<TLowerKey, TValue> remove(TUpperKey upperKey, TMiddleKey middleKey) {
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleMap = this.upperMap.get(upperKey);

        if (middleMap != null) {
            // Returns the live lower map that was removed, or null when no such pair exists.
            return middleMap.remove(middleKey);
        }
        return null;
    }

    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#remove(java.lang.Object)
     */
    @Override
    public synchronized Map<TMiddleKey, SortedMap<TLowerKey, TValue>> remove(TUpperKey upperKey) {
        return this.upperMap.remove(upperKey);
    }

    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#size()
     */
    @Override
    public synchronized int size() {
        return upperMap.size();
    }

    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#size(java.lang.Object)
     */
    @Override
    public synchronized int size(TUpperKey upperKey) {
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleMap = this.upperMap.get(upperKey);

        if (middleMap != null) {
            return middleMap.size();
        }
        else {
            // -1 marks an unknown upperKey, distinguishing it from one emptied by clear(upperKey),
            // which reports 0.
            return -1;
        }
    }

    /**
     * @see cern.accsoft.commons.core.buffer.BoundedOrderedBuffer#size(java.lang.Object, java.lang.Object)
     */
    @Override
    public synchronized int size(TUpperKey upperKey, TMiddleKey middleKey) {
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleMap = this.upperMap.get(upperKey);

        if (middleMap != null) {
            SortedMap<TLowerKey, TValue> sortedMap = middleMap.get(middleKey);
            if (sortedMap != null) {
                return sortedMap.size();
            }
        }
        // -1 likewise marks an absent pair; a pair emptied by clear(upperKey, middleKey) reports
        // 0.
        return -1;
    }

    /**
     * @param upperKey
     *            upper level key
     * @param middleKey
     *            middle level key
     * @param lowestKey
     *            lower level key
     * @return <code>true</code> if this collection contains the specified element.
     */
    @Override
    public synchronized boolean contains(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowestKey) {
        Map<TMiddleKey, SortedMap<TLowerKey, TValue>> middleMap = this.upperMap.get(upperKey);
        if (middleMap != null) {
            SortedMap<TLowerKey, TValue> lowerMap = middleMap.get(middleKey);
            if (lowerMap != null) {
                return lowerMap.containsKey(lowestKey);
            }
        }
        return false;
    }

    /**
     * Affects only lower maps created afterwards and the comparisons in getLessOrEqualThen;
     * existing maps keep their order.
     */
    public synchronized void setKeyComparator(Comparator<TLowerKey> lowestKeyComparator) {
        this.keyComparator = lowestKeyComparator;
    }

}
