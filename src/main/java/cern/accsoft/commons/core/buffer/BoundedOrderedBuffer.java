package cern.accsoft.commons.core.buffer;

import java.util.Map;
import java.util.SortedMap;

/**
 * The generic interface for the buffers with bounded size (i.e. restricted by the number of elements) and 3-level keys
 * with SortedMap<> as a valueBuffer. The size of the buffer is restricted by the number of elements in this
 * SortedMap<>. Therefore in the case when an element is added to the buffer and makes it oversized, the elements about
 * to be droped are selected by this SortedMap<> natural ordering.
 * <p>
 * The generalized ordering and sorting means that the keys of the lowest level are sorted somehow in sense that there
 * are two key elements which are able to return either <tt>T1 > T2</tt> or <tt>T1 < T2</tt> on <tt>T1.compareTo(T2)</tt> or <tt>comparator.compare(T1, T2)</tt>.
 * </p>
 */
public interface BoundedOrderedBuffer<TUpperKey, TMiddleKey, TLowerKey, TValue> {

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
     * Returns all the medium maps associated with the given upper key.
     * 
     * @param upperKey
     *            upper level key
     * @return the medium map associated with the given upper key.
     */
    Map<TMiddleKey, SortedMap<TLowerKey, TValue>> get(TUpperKey upperKey);

    /**
     * Returns all elements in this collection associated with the upper level and medium level keys.
     * 
     * @param upperKey
     *            upper level key
     * @param middleKey
     *            middle level key
     * @return
     */
    SortedMap<TLowerKey, TValue> get(TUpperKey upperKey, TMiddleKey middleKey);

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
     * returns the value from the buffer associated whith upperKey, middleKey and greatest key less or equal then
     * searchKey
     * 
     * @param upperKey
     * @param middleKey
     * @param searchKey
     * 
     * @return
     */
    TValue getLessOrEqualThen(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey searchKey);

    /**
     * Returns the size of the value buffer
     * 
     * @return the size of the value buffer
     */
    int getValueBufferSize();

    /**
     * adds an element for an upper level key
     * 
     * @param upperKey
     * @param middleKey
     * @param lowestKey
     * @param value
     * @return the first value in the lower level buffer
     */
    TValue put(TUpperKey upperKey, TMiddleKey middleKey, TLowerKey lowestKey, TValue value);

    /**
     * removes and returns a all middle associated with the upperKey
     * 
     * @param upperKey
     * @return the previous map associated with the upperKey
     */
    Map<TMiddleKey, SortedMap<TLowerKey, TValue>> remove(TUpperKey upperKey);

    /**
     * removes and returns a all lower associated with the upperKey and middleKey
     * 
     * @param upperKey
     * @param middleKey
     * @return the previous map associated with the upperKey and middleKey
     */
    SortedMap<TLowerKey, TValue> remove(TUpperKey upperKey, TMiddleKey middleKey);

    /**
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
     * Returns the size of the medium level map
     * 
     * @param upperKey
     *            upper level key
     * @return
     */
    int size(TUpperKey upperKey);

    /**
     * Returns the size of the low level map
     * 
     * @param upperKey
     *            upper level key
     * @param middleKey
     *            middle level key
     * @return
     */
    int size(TUpperKey upperKey, TMiddleKey middleKey);

}
