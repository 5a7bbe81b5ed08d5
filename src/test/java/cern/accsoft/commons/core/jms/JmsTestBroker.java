package cern.accsoft.commons.core.jms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.springframework.jms.core.JmsTemplate;

/**
 * An ActiveMQ broker inside the test JVM, with one topic. It runs while the connection of its consumers is open.
 */
public class JmsTestBroker {

    public final ActiveMQConnectionFactory factory;
    public final Topic topic = new ActiveMQTopic("notifications");
    public final JmsTemplate template;
    private final Connection connection;

    /** Lists sent to the topic, and the properties of their messages. */
    public final List<List<?>> lists = new CopyOnWriteArrayList<List<?>>();
    public final List<String> properties = new CopyOnWriteArrayList<String>();

    public JmsTestBroker(String name) throws JMSException {
        factory = new ActiveMQConnectionFactory("vm://" + name + "?broker.persistent=false&broker.useJmx=false");
        factory.setTrustedPackages(Arrays.asList("cern.accsoft.commons.core", "java.util", "java.lang"));
        template = new JmsTemplate(factory);
        connection = factory.createConnection();
        connection.start();
        consume(new MessageListener() {
            @Override
            public void onMessage(Message message) {
                try {
                    lists.add((List<?>) ((ObjectMessage) message).getObject());
                    properties.add(message.getObjectProperty("MESSAGE_NUMBER") + " "
                            + message.getObjectProperty("SERVER_ID"));
                } catch (JMSException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Subscribes the listener to the topic. */
    public void consume(MessageListener listener) throws JMSException {
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createConsumer(topic).setMessageListener(listener);
    }

    /** All elements of the lists received so far, in order. */
    public List<Object> elements() {
        List<Object> all = new ArrayList<Object>();
        for (List<?> list : lists) {
            all.addAll(list);
        }
        return all;
    }

    /** Waits up to ten seconds for the elements to arrive. */
    public void awaitElements(List<? extends Serializable> expected, Runnable meanwhile) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!elements().equals(expected) && System.currentTimeMillis() < end) {
            meanwhile.run();
            Thread.sleep(20);
        }
    }

    /** Closes the connection, which stops the broker. */
    public void stop() throws JMSException {
        connection.close();
    }
}
