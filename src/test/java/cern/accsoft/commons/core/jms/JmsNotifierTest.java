/*
 * Checks two JMS notifier APIs from end to end over an in-process test broker. Calls on a Spring
 * proxy of a listener interface are caught by an interceptor and buffered by an executor or
 * sender. They are sent as messages carrying commands, which a client dispatcher replays on
 * registered listeners in the same order. Other tests drive the dispatchers directly with a built
 * message. They cover dropping the oldest element when full, skipping commands no listener can
 * take, and finding listeners through superclasses and superinterfaces.
 */
package cern.accsoft.commons.core.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.accsoft.commons.core.jms.impl.server.GenericJmsBufferedExecutorImpl;
import cern.accsoft.commons.core.jms.impl.server.JmsBufferedExecutorImpl;
import cern.accsoft.commons.core.jms.utils.notifier.impl.server.JmsBufferedSenderImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageListener;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.junit.After;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

public class JmsNotifierTest {

    /** The listener interface the notifier carries. */
    public interface PriceListener {
        void priceChanged(String name, int price);
    }

    /** Records the calls it gets. */
    static class RecordingListener implements PriceListener {
        /**
         * Dispatch happens on a consumer thread, hence the thread-safe list; the latch lets the
         * test wait for the expected number of calls.
         */
        final List<String> calls = new CopyOnWriteArrayList<String>();
        final CountDownLatch latch;

        RecordingListener(int expected) {
            latch = new CountDownLatch(expected);
        }

        @Override
        public void priceChanged(String name, int price) {
            calls.add(name + "=" + price);
            latch.countDown();
        }
    }

    /** A listener interface that extends the carried one. */
    public interface SpecialPriceListener extends PriceListener {
    }

    static class SpecialListener extends RecordingListener implements SpecialPriceListener {
        SpecialListener() {
            super(1);
        }
    }

    /**
     * Set by each test and stopped after it, even when the test fails.
     */
    private JmsTestBroker broker;

    @After
    public void stopBroker() throws Exception {
        if (broker != null) {
            broker.stop();
        }
    }

    /**
     * Each entry is split into a one-letter name and the number after "=".
     */
    private static final List<String> SENT = Arrays.asList("a=1", "b=2", "c=3", "d=4", "e=5");

    private static void callAll(PriceListener proxy) {
        for (String call : SENT) {
            proxy.priceChanged(call.substring(0, 1), Integer.parseInt(call.substring(2)));
        }
    }

    @Test
    public void theFirstApiCarriesCallsToTheListeners() throws Exception {
        broker = new JmsTestBroker("first");
        RecordingListener recorder = new RecordingListener(SENT.size());
        // Both APIs have classes with the same simple names, hence the full names.
        cern.accsoft.commons.core.jms.impl.client.JmsClientDispatcherImpl dispatcher = new cern.accsoft.commons.core.jms.impl.client.JmsClientDispatcherImpl();
        dispatcher.setListeners(Collections.singletonList(recorder));
        broker.consume(dispatcher);

        JmsBufferedExecutorImpl executor = new JmsBufferedExecutorImpl(100, 10, 10, 50);
        executor.setJmsTemplate(broker.template);
        executor.setJmsDestination(broker.topic);
        executor.init();
        cern.accsoft.commons.core.jms.impl.server.JmsListenerInterceptorImpl interceptor = new cern.accsoft.commons.core.jms.impl.server.JmsListenerInterceptorImpl();
        interceptor.setExecutor(executor);
        // The proxy implements PriceListener and sends each call to the interceptor, which hands
        // it to the executor.
        callAll((PriceListener) new ProxyFactory(PriceListener.class, interceptor).getProxy());

        assertTrue(recorder.latch.await(10, TimeUnit.SECONDS));
        // All five calls arrive, in the order they were made.
        assertEquals(SENT, recorder.calls);
    }

    @Test
    public void aFullExecutorQueueDropsTheOldestElement() throws Exception {
        broker = new JmsTestBroker("full");
        GenericJmsBufferedExecutorImpl<String> executor = new GenericJmsBufferedExecutorImpl<String>(2, 10);
        final List<Runnable> drains = new ArrayList<Runnable>();
        // The executor only records the drain tasks, so nothing is sent until the test runs them
        // after all three elements are queued.
        executor.setService(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                drains.add(command);
            }
        });
        executor.setJmsTemplate(broker.template);
        executor.setJmsDestination(broker.topic);
        executor.init();
        executor.execute("a");
        executor.execute("b");
        // The test expects this third element to push out the oldest, "a".
        executor.execute("c");
        for (Runnable drain : drains) {
            drain.run();
        }
        // A no-op runnable is passed, since nothing more is needed to move the drain along.
        broker.awaitElements(Arrays.asList("b", "c"), new Runnable() {
            @Override
            public void run() {
            }
        });
        assertEquals(Arrays.asList("b", "c"), broker.elements());
    }

    @Test
    public void theSecondApiCarriesNumberedCallsToTheListeners() throws Exception {
        broker = new JmsTestBroker("second");
        RecordingListener recorder = new RecordingListener(SENT.size());
        cern.accsoft.commons.core.jms.utils.notifier.impl.client.JmsClientDispatcherImpl dispatcher = new cern.accsoft.commons.core.jms.utils.notifier.impl.client.JmsClientDispatcherImpl();
        dispatcher.setListeners(Collections.singletonList(recorder));
        broker.consume(dispatcher);

        JmsBufferedSenderImpl sender = new JmsBufferedSenderImpl(broker.template, broker.topic, 100, 2, 10, 50);
        sender.setServerId("server-1");
        sender.init();
        try {
            cern.accsoft.commons.core.jms.utils.notifier.impl.server.JmsListenerInterceptorImpl interceptor = new cern.accsoft.commons.core.jms.utils.notifier.impl.server.JmsListenerInterceptorImpl();
            interceptor.setJmsSender(sender);
            callAll((PriceListener) new ProxyFactory(PriceListener.class, interceptor).getProxy());

            assertTrue(recorder.latch.await(10, TimeUnit.SECONDS));
            assertEquals(SENT, recorder.calls);
            // Each message's recorded properties read as its number, counted from 0, then the
            // server id set above.
            for (int i = 0; i < broker.properties.size(); i++) {
                assertEquals(i + " server-1", broker.properties.get(i));
            }
            for (List<?> list : broker.lists) {
                // No message carries more than two commands.
                assertTrue(list.size() <= 2);
            }
        } finally {
            ((ExecutorService) sender.getExecutor()).shutdownNow();
        }
    }

    @Test
    public void dispatchersDropWhatTheyCannotDeliver() throws Exception {
        // The method and arguments are used to build commands by hand, without a proxy.
        Method method = PriceListener.class.getMethod("priceChanged", String.class, int.class);
        ActiveMQObjectMessage message = new ActiveMQObjectMessage();
        message.setLongProperty("MESSAGE_NUMBER", 0);
        // One message holds a command of each API, so each dispatcher also meets the other API's
        // command type.
        message.setObject(new ArrayList<Object>(Arrays.asList(
                new cern.accsoft.commons.core.jms.impl.JmsCommandImpl(method, new Object[] { "a", 1 }),
                new cern.accsoft.commons.core.jms.utils.notifier.impl.JmsCommandImpl(method, new Object[] { "a",
                        1 }))));
        Runnable other = new Runnable() {
            @Override
            public void run() {
            }
        };
        cern.accsoft.commons.core.jms.impl.client.JmsClientDispatcherImpl first = new cern.accsoft.commons.core.jms.impl.client.JmsClientDispatcherImpl();
        cern.accsoft.commons.core.jms.utils.notifier.impl.client.JmsClientDispatcherImpl second = new cern.accsoft.commons.core.jms.utils.notifier.impl.client.JmsClientDispatcherImpl();
        // The test passes if no call throws, whether there are no listeners yet or only a listener
        // of another interface.
        for (MessageListener dispatcher : new MessageListener[] { first, second }) {
            // before setListeners, then with a listener of another interface only
            dispatcher.onMessage(message);
        }
        first.setListeners(Collections.singletonList(other));
        second.setListeners(Collections.singletonList(other));
        first.onMessage(message);
        second.onMessage(message);
    }

    @Test
    public void listenersAreFoundThroughTheirSuperclassesAndSuperinterfaces() throws Exception {
        Method method = PriceListener.class.getMethod("priceChanged", String.class, int.class);
        ActiveMQObjectMessage message = new ActiveMQObjectMessage();
        message.setLongProperty("MESSAGE_NUMBER", 0);
        message.setObject(new ArrayList<Object>(Arrays.asList(new cern.accsoft.commons.core.jms.impl.JmsCommandImpl(
                method, new Object[] { "a", 1 }))));
        // An anonymous subclass has its own class, so it can be matched only through its
        // superclass.
        RecordingListener subclass = new RecordingListener(1) {
        };
        SpecialListener special = new SpecialListener();
        List<? extends PriceListener> listeners = Arrays.asList(subclass, special);
        cern.accsoft.commons.core.jms.impl.client.JmsClientDispatcherImpl first = new cern.accsoft.commons.core.jms.impl.client.JmsClientDispatcherImpl();
        cern.accsoft.commons.core.jms.utils.notifier.impl.client.JmsClientDispatcherImpl second = new cern.accsoft.commons.core.jms.utils.notifier.impl.client.JmsClientDispatcherImpl();
        first.setListeners(listeners);
        second.setListeners(listeners);
        first.onMessage(message);
        second.onMessage(message);
        // Each listener gets the call twice, once from each dispatcher.
        assertEquals(Arrays.asList("a=1", "a=1"), subclass.calls);
        assertEquals(Arrays.asList("a=1", "a=1"), special.calls);
    }
}
