package cern.accsoft.commons.core.buffer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Same three-level layout and operations as BoundedOrderedBuffer, but the lower level is typed as
 * LinkedHashMap rather than SortedMap, so its entries keep a linked iteration order instead of a
 * key sort. The size methods count only the map at their own level.
 */
public interface BoundedInsertOrderedBuffer<TUpperKey, TMiddleKey, TLowerKey, TValue> {

    /**
     * removes all elements from the buffer.
     */
    void clear();

    /**
     * Removes all middle maps associated with the upperKey
     * 
     * @param upperKey
     */
    void clear(TUpperKey upperKey);

    /**
     * Removes all lower maps associated with the upperKey and middleKey
     * 
     * @param upperKey
     * @param middleKey
     */
    void clear(TUpperKey upperKey, TMiddleKey middleKey);

    /**
     * Returns <code>true</code> if this collection contains the specified element.
     * 
     * @param upperKey
     *            upper level key
     * @param middleKey
     *            middle level key
     * @param lowerKey
     *            lower level key
     * @return <code>true</code> if this collection contains the specified element.
     */
    boolean contains(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowerKey);

    /**
     * The wildcard lets an implementation return maps whose values are a LinkedHashMap subclass.
     * Callers can read the lower maps through this type but cannot put new ones into the returned
     * map.
     */
    Map<TMiddleKey, ? extends LinkedHashMap<TLowerKey, TValue>> get(TUpperKey upperKey);

    /**
     * Returns the lower entries for the pair; this is the level that getValueBufferSize bounds and
     * that getFirstValue reads from.
     */
    LinkedHashMap<TLowerKey, TValue> get(TUpperKey upperKey, TMiddleKey middleKey);

    /**
     * Returns the element at the specified position in this collection.
     * 
     * @param upperKey
     *            upper level key
     * @param middleKey
     *            middle level key
     * @param lowerKey
     *            lower level key
     * @return the element at the specified position in this collection.
     */
    TValue get(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowerKey);

    /**
     * Return the first value of the buffer associated with the given upperKey and middleKey
     * 
     * @param upperKey
     * @param middleKey
     * @return the first value of the buffer associated with the given upperKey and middleKey
     */
    TValue getFirstValue(TUpperKey upperKey, TMiddleKey middleKey);

    /**
     * returns the value from the lower level buffer associated whith upperKey, middleKey and greatest key less or equal
     * then searchKey
     * 
     * @param upperKey
     * @param middleKey
     * @param searchKey
     * 
     * @return the value
     */
    TValue getLessOrEqualThen(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey searchKey);

    /**
     * Returns the size of the lower level maps
     * 
     * @return the size of the lower level maps
     */
    int getValueBufferSize();

    /**
     * 
     * @param upperKey
     *            the global key
     * @param middleKey
     *            the middle key
     * @param lowerKey
     *            the lower key
     * @param value
     *            the value to add in the buffer
     * @return the first value in the lower level buffer
     */
    TValue put(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowerKey, TValue value);

    /**
     * removes and returns a all middle associated with the upperKey
     * 
     * @param upperKey
     * @return the previous map associated with the upperKey
     */
    Map<TMiddleKey, ? extends LinkedHashMap<TLowerKey, TValue>> remove(TUpperKey upperKey);

    /**
     * removes and returns a all lower associated with the upperKey and middleKey
     * 
     * @param upperKey
     * @param middleKey
     * @return the previous map associated with the upperKey and middleKey
     */
    LinkedHashMap<TLowerKey, TValue> remove(TUpperKey upperKey, TMiddleKey middleKey);

    /**
     * 
     * @param upperKey
     * @param middleKey
     * @param lowerKey
     * @return the value associated with the set of keys
     */
    TValue remove(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowerKey);

    /**
     * Returns the size of the buffer i.e. the size of the top level buffer map
     * 
     * @return the size of the buffer
     */
    int size();

    /**
     * Returns the size of the middle level map
     * 
     * @param upperKey
     *            upper level key
     * @return
     */
    int size(TUpperKey upperKey);

    /**
     * Returns the size of the lower level map
     * 
     * @param upperKey
     *            upper level key
     * @param middleKey
     *            middle level key
     * @return
     */
    int size(TUpperKey upperKey, TMiddleKey middleKey);

}
