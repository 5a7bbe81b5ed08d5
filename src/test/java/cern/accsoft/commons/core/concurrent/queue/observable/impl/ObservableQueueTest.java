/*
 * Checks the observable queues from the point of view of their observers, driving each queue
 * directly from the test thread. An observer is registered for chosen event types and is told of
 * each add, rejection, removal and explicit notification. It may also unregister itself while
 * being told. A grouping observer hands elements on in groups of a fixed size, or in a smaller
 * group when an explicit notification asks for a flush. A scheduled wrapper sends those explicit
 * notifications by itself from a daemon thread.
 */
package cern.accsoft.commons.core.concurrent.queue.observable.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.accsoft.commons.core.concurrent.queue.observable.BlockingQueueObserver;
import cern.accsoft.commons.core.concurrent.queue.observable.BlockingQueueWithObserver;
import cern.accsoft.commons.core.concurrent.queue.observable.QueueEventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ObservableQueueTest {

    /** Records "TYPE element" for each event. */
    static class RecordingObserver implements BlockingQueueObserver<String> {
        /**
         * A plain list is enough here because the tests read it right after calling the queue, so
         * they rely on events arriving on the calling thread.
         */
        final List<String> events = new ArrayList<String>();

        @Override
        public void processQueueElements(BlockingQueueWithObserver<String> queue, String affectedElement,
                QueueEventType type) {
            // String concatenation turns a null element into "null", so an explicit notification
            // is recorded as "EXPLICIT null".
            events.add(type + " " + affectedElement);
        }
    }

    /** Collects the groups it is handed; fails on a group holding "boom". */
    static class GroupCollector extends AbstractBlockingQueueObserver<String> {
        /**
         * The list is synchronized because groups can be added from a worker thread while the test
         * thread reads them in elements().
         */
        final List<List<String>> groups = Collections.synchronizedList(new ArrayList<List<String>>());

        GroupCollector(int maxGroupSize) {
            super(maxGroupSize);
        }

        @Override
        protected void processElements(List<String> targetElements) {
            // The record keeps its own copy, so it does not depend on what the caller does with
            // the list afterwards.
            groups.add(new ArrayList<String>(targetElements));
            // The group is recorded before the exception, so the test can see the failing group
            // and then check that later drains still happen.
            if (targetElements.contains("boom")) {
                throw new IllegalStateException("boom");
            }
        }

        List<String> elements() {
            List<String> all = new ArrayList<String>();
            // Iterating a Collections.synchronizedList needs its lock held by hand; only the
            // single calls are synchronized.
            synchronized (groups) {
                for (List<String> group : groups) {
                    all.addAll(group);
                }
            }
            return all;
        }
    }

    /** Waits up to ten seconds for the collector to hold the elements, asking for a flush meanwhile. */
    private static void awaitElements(GroupCollector collector, BlockingQueueWithObserver<String> queue,
            List<String> expected) throws InterruptedException {
        // Polls until the elements match or ten seconds pass, then asserts once, so a slow drain
        // still fails with a readable diff.
        long end = System.currentTimeMillis() + 10000;
        while (!collector.elements().equals(expected) && System.currentTimeMillis() < end) {
            // Each pass sends an EXPLICIT event, which lets a group smaller than the group size be
            // flushed.
            queue.notifyQueueObservers();
            Thread.sleep(20);
        }
        assertEquals(expected, collector.elements());
    }

    @Test
    public void observersGetTheEventsTheyRegisteredFor() throws Exception {
        // Capacity 2: "a" and "b" fill the queue, so "c" and "d" are both rejected.
        GenericBlockingQueueWithObserver<String> queue = new GenericBlockingQueueWithObserver<String>(2);
        RecordingObserver all = new RecordingObserver();
        RecordingObserver rejected = new RecordingObserver();
        queue.addQueueObserver(all);
        queue.addQueueObserver(rejected, QueueEventType.ELEMENT_REJECTED);

        assertTrue(queue.offer("a"));
        queue.put("b");
        // offer answers false and add throws, yet each of them raises ELEMENT_REJECTED.
        assertFalse(queue.offer("c"));
        try {
            queue.add("d");
            fail("a full queue refuses add");
        } catch (IllegalStateException expected) {
        }
        assertEquals("a", queue.poll());
        assertTrue(queue.remove("b"));
        // The expected events hold no entry for "x", so removing an absent element tells nobody.
        assertFalse(queue.remove("x"));
        queue.notifyQueueObservers();

        assertEquals(Arrays.asList("ELEMENT_ADDED a", "ELEMENT_ADDED b", "ELEMENT_REJECTED c", "ELEMENT_REJECTED d",
                "ELEMENT_REMOVED a", "ELEMENT_REMOVED b", "EXPLICIT null"), all.events);
        // The second observer registered only for ELEMENT_REJECTED, so it sees two of the seven
        // events.
        assertEquals(Arrays.asList("ELEMENT_REJECTED c", "ELEMENT_REJECTED d"), rejected.events);

        queue.removeQueueObserver(all);
        queue.offer("e");
        // "e" is not recorded, so the count stays at the seven events from before.
        assertEquals(7, all.events.size());
    }

    @Test
    public void observersMayUnregisterThemselvesWhenNotified() {
        final GenericBlockingQueueWithObserver<String> queue = new GenericBlockingQueueWithObserver<String>(10);
        final List<String> events = new ArrayList<String>();
        // Two observers each remove themselves on their first event; "a" reaches both and "b"
        // reaches none, which also shows that removal during notification neither skips the other
        // observer nor throws.
        for (int i = 0; i < 2; i++) {
            queue.addQueueObserver(new BlockingQueueObserver<String>() {
                @Override
                public void processQueueElements(BlockingQueueWithObserver<String> q, String element,
                        QueueEventType type) {
                    events.add(element);
                    queue.removeQueueObserver(this);
                }
            }, QueueEventType.ELEMENT_ADDED);
        }
        assertTrue(queue.offer("a"));
        assertTrue(queue.offer("b"));
        assertEquals(Arrays.asList("a", "a"), events);
    }

    @Test
    public void groupsDrainAtTheGroupSizeOrOnAFlush() throws Exception {
        GenericBlockingQueueWithObserver<String> queue = new GenericBlockingQueueWithObserver<String>(100);
        GroupCollector collector = new GroupCollector(3);
        // Group size 3, listening to adds and to explicit flushes.
        queue.addQueueObserver(collector, QueueEventType.ELEMENT_ADDED, QueueEventType.EXPLICIT);

        queue.offer("a");
        queue.offer("b");
        // With two elements, below the group size of three, the wait gives a drain every chance to
        // happen, and none should.
        Thread.sleep(200);
        assertTrue("below the group size nothing drains", collector.groups.isEmpty());
        queue.offer("c");
        awaitElements(collector, queue, Arrays.asList("a", "b", "c"));

        // a failing group does not stop later drains
        queue.offer("boom");
        // "boom" alone is below the group size, so it drains only through the flushes in
        // awaitElements, and its group throws.
        awaitElements(collector, queue, Arrays.asList("a", "b", "c", "boom"));
        List<String> expected = new ArrayList<String>(collector.elements());
        // Eight further elements cannot fit one group of three, so the loop below checks that the
        // grouping holds across several drains after the failure.
        for (int i = 0; i < 8; i++) {
            queue.offer("e" + i);
            expected.add("e" + i);
        }
        awaitElements(collector, queue, expected);
        for (List<String> group : collector.groups) {
            assertTrue(group.size() <= 3);
        }
    }

    private static void assertRefused(int maxGroupSize, Executor service, int numberOfPermits) {
        try {
            // An anonymous subclass is enough to reach the checking constructor.
            new AbstractBlockingQueueObserver<String>(maxGroupSize, service, numberOfPermits) {
                @Override
                protected void processElements(List<String> targetElements) {
                }
            };
            fail("refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void observerArgumentsAreChecked() {
        Executor service = Executors.newSingleThreadExecutor();
        // Each call has exactly one bad argument: a group size of zero, a null executor, zero
        // permits.
        assertRefused(0, service, 1);
        assertRefused(1, null, 1);
        assertRefused(1, service, 0);
    }

    @Test
    public void aScheduledQueueDrainsASmallBacklogByItself() throws Exception {
        GenericBlockingQueueWithObserver<String> target = new GenericBlockingQueueWithObserver<String>(100);
        // Only two things are relied on here: the schedule sends EXPLICIT events on its own, and a
        // negative first number is refused.
        ScheduledBlockingQueueWithObserver<String> queue = new ScheduledBlockingQueueWithObserver<String>(target, 10,
                50, TimeUnit.MILLISECONDS);
        GroupCollector collector = new GroupCollector(10);
        // Group size 10 against two elements, and the test never calls notifyQueueObservers, so
        // only the scheduled flush can drain them.
        queue.addQueueObserver(collector, QueueEventType.ELEMENT_ADDED, QueueEventType.EXPLICIT);
        // The notifying thread writes while the test thread reads, hence a copy-on-write list.
        final List<Thread> notifiers = new CopyOnWriteArrayList<Thread>();
        queue.addQueueObserver(new BlockingQueueObserver<String>() {
            @Override
            public void processQueueElements(BlockingQueueWithObserver<String> q, String element, QueueEventType type) {
                notifiers.add(Thread.currentThread());
            }
        }, QueueEventType.EXPLICIT);
        queue.offer("a");
        queue.offer("b");
        long end = System.currentTimeMillis() + 10000;
        while (collector.elements().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("a", "b"), collector.elements());
        // the schedule does not keep the JVM alive
        assertTrue(notifiers.get(0).isDaemon());

        try {
            new ScheduledBlockingQueueWithObserver<String>(target, -1, 50, TimeUnit.MILLISECONDS);
            fail("a negative delay is refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
