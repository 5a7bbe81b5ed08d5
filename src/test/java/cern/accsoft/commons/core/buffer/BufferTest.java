/*
 * Tests the bounded buffers that map two outer keys to a size-bounded map of lower keys and
 * values. The two sorted implementations go through the same checks, once in natural order with
 * capacity 3 and once reversed with capacity 2. A concurrent run checks that the bound holds under
 * four writers. The insert-ordered buffer is checked for eviction by age, re-put and resizing.
 */
package cern.accsoft.commons.core.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BufferTest {

    /** The rules both sorted buffers share. */
    private void checkSortedBuffer(BoundedOrderedBuffer<String, String, Integer, String> buffer) {
        // put returns the value of the first key after the insertion: v3 alone, then v1 once key 1
        // is in, and still v1 after key 2.
        assertEquals("v3", buffer.put("u", "m", 3, "v3"));
        assertEquals("v1", buffer.put("u", "m", 1, "v1"));
        assertEquals("v1", buffer.put("u", "m", 2, "v2"));
        // beyond capacity 3 the largest key goes: the new one when it is the largest
        assertEquals("v1", buffer.put("u", "m", 4, "v4"));
        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<Integer>(buffer.get("u", "m").keySet()));
        // Key 0 is added and 3, now the largest of 0 to 3, is dropped, so put returns the new
        // first value v0.
        assertEquals("v0", buffer.put("u", "m", 0, "v0"));
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<Integer>(buffer.get("u", "m").keySet()));
        assertEquals("v0", buffer.getFirstValue("u", "m"));
        assertEquals("v2", buffer.get("u", "m", 2));
        assertTrue(buffer.contains("u", "m", 1));
        assertFalse(buffer.contains("u", "m", 3));

        // the greatest key not above the search key
        assertEquals("v1", buffer.getLessOrEqualThen("u", "m", 1));
        assertEquals("v2", buffer.getLessOrEqualThen("u", "m", 5));
        // Nothing is at or below -1, and the pair (u, x) has no map, so both give null.
        assertNull(buffer.getLessOrEqualThen("u", "m", -1));
        assertNull(buffer.getLessOrEqualThen("u", "x", 5));

        // get gives a copy, and empty maps for absent keys
        SortedMap<Integer, String> copy = buffer.get("u", "m");
        copy.clear();
        assertEquals(3, buffer.size("u", "m"));
        assertTrue(buffer.get("u", "x").isEmpty());
        assertTrue(buffer.get("x").isEmpty());
        assertNull(buffer.getFirstValue("x", "m"));
        assertNull(buffer.get("u", "m", 9));

        // remove gives the value taken out, and null when the key is already gone.
        assertEquals("v1", buffer.remove("u", "m", 1));
        assertNull(buffer.remove("u", "m", 1));
        assertEquals(2, buffer.size("u", "m"));
        // clear empties the map but keeps the pair, so size is 0; size gives -1 only for an absent
        // key, as after remove(u, n).
        buffer.clear("u", "m");
        assertEquals(0, buffer.size("u", "m"));
        assertNull(buffer.getFirstValue("u", "m"));
        buffer.put("u", "n", 1, "n1");
        // size(u) counts the second keys under u: the emptied m and the new n make 2.
        assertEquals(2, buffer.size("u"));
        assertEquals(1, buffer.remove("u", "n").size());
        assertEquals(-1, buffer.size("u", "n"));
        buffer.clear("u");
        assertEquals(0, buffer.size("u"));
        // clear(u) keeps u, so one first key is still counted; clear() below removes it, and
        // size(u) turns -1.
        assertEquals(1, buffer.size());
        buffer.put("w", "m", 1, "w1");
        assertEquals(1, buffer.remove("w").size());
        assertEquals(-1, buffer.size("w"));
        buffer.clear();
        assertEquals(0, buffer.size());
        assertEquals(-1, buffer.size("u"));
    }

    /** With a reversing comparator the largest key comes first and the smallest is dropped. */
    private void checkReversed(BoundedOrderedBuffer<String, String, Integer, String> buffer) {
        buffer.put("u", "m", 1, "v1");
        buffer.put("u", "m", 3, "v3");
        // Reversed, the order is 3, 2, 1 and capacity 2 drops 1, the last; put returns v3, the
        // first.
        assertEquals("v3", buffer.put("u", "m", 2, "v2"));
        assertEquals(Arrays.asList(3, 2), new ArrayList<Integer>(buffer.get("u", "m").keySet()));
        // Less or equal follows the comparator: 3 and 2 both come before 1, and 2 is the later; 4
        // comes before every key, so it gives null.
        assertEquals("v2", buffer.getLessOrEqualThen("u", "m", 1));
        assertNull(buffer.getLessOrEqualThen("u", "m", 4));
    }

    @Test
    public void sortedBuffersKeepTheSmallestKeys() {
        checkSortedBuffer(new BoundedOrderedBufferImpl<String, String, Integer, String>(3));
        checkSortedBuffer(new ConcurrentBoundedOrderedBufferImpl<String, String, Integer, String>(3));
        checkReversed(new BoundedOrderedBufferImpl<String, String, Integer, String>(2,
                Collections.<Integer> reverseOrder()));
        checkReversed(new ConcurrentBoundedOrderedBufferImpl<String, String, Integer, String>(2,
                Collections.<Integer> reverseOrder()));
    }

    @Test
    public void concurrentPutsStayBounded() throws Exception {
        final ConcurrentBoundedOrderedBufferImpl<Integer, Integer, Integer, Integer> buffer = new ConcurrentBoundedOrderedBufferImpl<Integer, Integer, Integer, Integer>(
                5);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        final CountDownLatch start = new CountDownLatch(1);
        for (int t = 0; t < 4; t++) {
            final int offset = t;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The latch holds all four threads until countDown, so their puts overlap.
                        start.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (int i = 0; i < 2000; i++) {
                        // Each thread spreads i over six key pairs with lower keys i*4+offset,
                        // distinct across threads and rising, so each pair gets far more than
                        // five.
                        buffer.put(i % 3, i % 2, i * 4 + offset, i);
                    }
                }
            });
        }
        start.countDown();
        pool.shutdown();
        // awaitTermination gives false if the 30 seconds pass first, failing the test.
        assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
        for (int u = 0; u < 3; u++) {
            for (int m = 0; m < 2; m++) {
                assertEquals(5, buffer.size(u, m));
            }
        }
        // every key pair keeps the five smallest lower keys it ever got
        assertEquals(Arrays.asList(0, 1, 2, 3, 24), new ArrayList<Integer>(buffer.get(0, 0).keySet()));
    }

    @Test
    public void insertOrderedBufferKeepsTheNewestEntriesUpToItsSize() {
        ConcurrentBoundedInsertOrderedBufferImpl<String, String, Integer, String> buffer = new ConcurrentBoundedInsertOrderedBufferImpl<String, String, Integer, String>(
                3);
        // Here put returns the value just stored, and getFirstValue gives the newest entry, not
        // the smallest key.
        assertEquals("a", buffer.put("u", "m", 5, "a"));
        assertEquals("b", buffer.put("u", "m", 1, "b"));
        assertEquals("c", buffer.put("u", "m", 3, "c"));
        assertEquals(Arrays.asList(5, 1, 3), new ArrayList<Integer>(buffer.get("u", "m").keySet()));
        assertEquals("c", buffer.getFirstValue("u", "m"));
        // the nearest key not above the search key
        assertEquals("c", buffer.getLessOrEqualThen("u", "m", 4));

        // re-putting a key moves it last
        assertEquals("a2", buffer.put("u", "m", 5, "a2"));
        assertEquals(Arrays.asList(1, 3, 5), new ArrayList<Integer>(buffer.get("u", "m").keySet()));
        // one more drops the eldest
        buffer.put("u", "m", 7, "d");
        assertEquals(Arrays.asList(3, 5, 7), new ArrayList<Integer>(buffer.get("u", "m").keySet()));

        // the setter changes the bound of the maps that exist
        buffer.setValueBufferSize(4);
        // With bound 4, key 8 fits beside 3, 5 and 7, and key 9 then drops 3.
        buffer.put("u", "m", 8, "e");
        buffer.put("u", "m", 9, "f");
        assertEquals(Arrays.asList(5, 7, 8, 9), new ArrayList<Integer>(buffer.get("u", "m").keySet()));

        ConcurrentBoundedInsertOrderedBufferImpl<String, String, Integer, String> large = new ConcurrentBoundedInsertOrderedBufferImpl<String, String, Integer, String>(
                10);
        List<Integer> keys = new ArrayList<Integer>();
        for (int i = 0; i < 12; i++) {
            large.put("u", "m", i, "v" + i);
            keys.add(i);
        }
        // Twelve puts into a bound of 10 drop keys 0 and 1, leaving 2 to 11.
        assertEquals(keys.subList(2, 12), new ArrayList<Integer>(large.get("u", "m").keySet()));
        assertEquals("v11", large.getFirstValue("u", "m"));
        assertEquals("v7", large.getLessOrEqualThen("u", "m", 7));
    }
}
