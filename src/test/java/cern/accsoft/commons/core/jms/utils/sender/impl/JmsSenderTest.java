/*
 * Tests the JMS senders against an in-JVM broker from JmsTestBroker. One test pushes ten integers
 * through the buffered sender and checks that all arrive in order, in lists of at most three.
 * Another sends three strings through the simple sender and expects one message for each. A third
 * checks which calls are refused, and with which exception. Each sending test builds its own
 * broker under a distinct name and hands the senders the single-thread executor, which the @After
 * method shuts down before closing the broker's connection.
 */
package cern.accsoft.commons.core.jms.utils.sender.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.accsoft.commons.core.jms.JmsTestBroker;
import cern.accsoft.commons.core.jms.utils.notifier.impl.server.JmsBufferedSenderImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

public class JmsSenderTest {

    private JmsTestBroker broker;
    /**
     * JUnit 4 makes a new instance for every test method, so each test gets its own executor and
     * its own broker field.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Runs after every test; the argument test never creates a broker, so the field stays null
     * there and the null check skips the close.
     */
    @After
    public void stop() throws Exception {
        executor.shutdownNow();
        if (broker != null) {
            broker.stop();
        }
    }

    @Test
    public void theBufferedSenderDeliversEveryElementInBoundedLists() throws Exception {
        broker = new JmsTestBroker("buffered");
        // The 3 is the bound that the final loop checks against the size of each received list.
        final GenericJmsBufferedSenderImpl sender = new GenericJmsBufferedSenderImpl(broker.template, broker.topic,
                100, 3, executor);
        List<Integer> sent = new ArrayList<Integer>();
        for (int i = 0; i < 10; i++) {
            sender.send(i);
            sent.add(i);
        }
        // awaitElements runs sendAll every 20 ms until the flattened received elements equal the
        // sent ones or ten seconds pass, which pushes out elements still held in the buffer; with
        // ten elements and at most three per list, at least four messages (10 / 3 rounded up) have
        // to arrive.
        broker.awaitElements(sent, new Runnable() {
            @Override
            public void run() {
                sender.sendAll();
            }
        });
        // awaitElements returns quietly on a timeout, so this assertion is what fails a slow or
        // incomplete delivery.
        assertEquals(sent, broker.elements());
        for (List<?> list : broker.lists) {
            assertTrue(list.size() <= 3);
        }
    }

    @Test
    public void theSimpleSenderSendsOneElementPerMessage() throws Exception {
        broker = new JmsTestBroker("simple");
        JmsSimpleSenderImpl sender = new JmsSimpleSenderImpl(broker.template, broker.topic, executor);
        sender.send("a");
        sender.send("b");
        sender.send("c");
        List<String> sent = Arrays.asList("a", "b", "c");
        // The simple sender needs no flushing, so the loop only waits.
        broker.awaitElements(sent, new Runnable() {
            @Override
            public void run() {
            }
        });
        assertEquals(sent, broker.elements());
        // elements() flattens the lists, so it would also match if all three strings came in one
        // list; the count of lists is what shows one element per message.
        assertEquals(3, broker.lists.size());
    }

    /**
     * The class must match exactly, so a subclass of the expected exception fails; fail throws an
     * AssertionError, which is not an Exception, so it passes through the catch and fails the
     * test.
     */
    private static void assertRefused(Class<? extends Exception> expected, Runnable call) {
        try {
            call.run();
            fail("refused with " + expected.getSimpleName());
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void sendersCheckTheirArgumentsAndState() {
        // Neither sender here is given a JmsTemplate: simple gets only the executor, and unset is
        // a bare AbstractJmsSender.
        final JmsSimpleSenderImpl simple = new JmsSimpleSenderImpl(executor);
        final AbstractJmsSender unset = new AbstractJmsSender() {
            public void send(Object element) {
            }

            public void sendAll() {
            }
        };
        // Each call must throw IllegalArgumentException: a null element, template, executor,
        // message or server id, a zero in either of the first two buffered-sender arguments, or a
        // negative third or zero fourth argument to JmsBufferedSenderImpl.
        List<Runnable> refusedArguments = Arrays.<Runnable> asList(new Runnable() {
            public void run() {
                simple.send(null);
            }
        }, new Runnable() {
            public void run() {
                simple.setJmsTemplate(null);
            }
        }, new Runnable() {
            public void run() {
                new JmsSimpleSenderImpl(null);
            }
        }, new Runnable() {
            public void run() {
                unset.sendJmsMessage(null);
            }
        }, new Runnable() {
            public void run() {
                new GenericJmsBufferedSenderImpl(0, 1, executor);
            }
        }, new Runnable() {
            public void run() {
                new GenericJmsBufferedSenderImpl(1, 0, executor);
            }
        }, new Runnable() {
            public void run() {
                new GenericJmsBufferedSenderImpl(1, 1, null);
            }
        }, new Runnable() {
            public void run() {
                new JmsBufferedSenderImpl(1, 1, -1, 1);
            }
        }, new Runnable() {
            public void run() {
                new JmsBufferedSenderImpl(1, 1, 0, 0);
            }
        }, new Runnable() {
            public void run() {
                new JmsBufferedSenderImpl(1, 1, 0, 1).setServerId(null);
            }
        });
        for (Runnable call : refusedArguments) {
            assertRefused(IllegalArgumentException.class, call);
        }
        assertRefused(UnsupportedOperationException.class, new Runnable() {
            public void run() {
                simple.sendAll();
            }
        });
        // The same method threw IllegalArgumentException for null above; with a non-null list it
        // gets past that check and fails on the missing template instead, so the argument is
        // checked before the state.
        assertRefused(IllegalStateException.class, new Runnable() {
            public void run() {
                unset.sendJmsMessage(new ArrayList<Object>());
            }
        });
    }
}
