/*
 * Buffers elements in a bounded, observed queue and publishes them in groups as JMS object
 * messages. execute() offers each element. When the queue is full, it drops the oldest element,
 * notifies observers and retries until the new element fits. The inner observer receives groups of
 * at most maxMessageSize elements and sends each group through JmsTemplate to jmsDestination. Each
 * message carries a running number and serverId. Setters must be called before init(), and init()
 * before execute().
 */
package cern.accsoft.commons.core.jms.impl.server;

import cern.accsoft.commons.core.concurrent.queue.observable.BlockingQueueWithObserver;
import cern.accsoft.commons.core.concurrent.queue.observable.QueueEventType;
import cern.accsoft.commons.core.concurrent.queue.observable.impl.AbstractBlockingQueueObserver;
import cern.accsoft.commons.core.concurrent.queue.observable.impl.GenericBlockingQueueWithObserver;
import cern.accsoft.commons.core.jms.server.JmsBufferedExecutor;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Executor;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

/**
 * Buffer tasks in the queue before to execute them.
 * 
 */
public class GenericJmsBufferedExecutorImpl<QueueElementType> implements JmsBufferedExecutor<QueueElementType> {
	private static final Log LOGGER = LogFactory.getLog(GenericJmsBufferedExecutorImpl.class);

	protected JmsTemplate jmsTemplate;

	protected Destination jmsDestination;

	protected int maxQueueSize;

	/**
	 * Starts at zero and advances once per created message, so receivers can spot gaps or
	 * reordering.
	 */
	protected long messageNumber;

	protected String serverId = "NONE";

	protected Executor service;

	private BlockingQueueWithObserver<QueueElementType> taskQueue;

	private InternalBlockingQueueObserver queueObserver;

	/**
	 * Largest number of elements grouped into one message; handed to the observer only in init().
	 */
	private int maxMessageSize;

	/**
	 * 
	 * Observe the task queue and send its elements as JMS messages.
	 * 
	 * 
	 */
	private class InternalBlockingQueueObserver extends AbstractBlockingQueueObserver<QueueElementType> {

		public InternalBlockingQueueObserver(int maxGroupSize, Executor service) {
			super(maxGroupSize, service, 1);
		}

		public InternalBlockingQueueObserver(int maxGroupSize) {
			super(maxGroupSize);
		}

		@Override
		protected void processElements(List<QueueElementType> elements) {
			// The grouped list must be Serializable at runtime, as must each element, for the
			// object message.
			sendJmsMessage((Serializable) elements);
		}
	}

	public GenericJmsBufferedExecutorImpl(int queueSize, int maxMessageSize) {
		this.maxQueueSize = queueSize;
		this.maxMessageSize = maxMessageSize;
	}

	public GenericJmsBufferedExecutorImpl() {
		this(GenericBlockingQueueWithObserver.DEFAULT_MAX_QUEUE_SIZE, AbstractBlockingQueueObserver.DEFAULT_MAX_GROUP_SIZE);
	}

	public void init() {

		if (service != null) {
			queueObserver = new InternalBlockingQueueObserver(maxMessageSize, service);
		} else {
			queueObserver = new InternalBlockingQueueObserver(maxMessageSize);
		}

		taskQueue = new GenericBlockingQueueWithObserver<QueueElementType>(maxQueueSize);
		// The observer reacts to both element additions and the explicit notifications raised by
		// execute() after dropping an element.
		taskQueue.addQueueObserver(queueObserver, QueueEventType.ELEMENT_ADDED,
				QueueEventType.EXPLICIT);
	}

	@Override
	public void execute(QueueElementType element) {
		// The offer returns immediately.
		boolean submited = this.taskQueue.offer(element);
		// With maxQueueSize 3 and the queue holding a, b, c, execute(d) polls a, notifies, then
		// offers d, leaving b, c, d.
		if (!submited) {
			QueueElementType elm = this.taskQueue.poll();
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("Discarding the element from execution queue [" + elm + "]. Queue size ["
						+ this.taskQueue.size() + "]");
			}
			// Drop the oldest element, notify the observers, then add the new one.
			this.taskQueue.notifyQueueObservers();
			// another caller may take the freed place first; then the next oldest element goes too
			while (!this.taskQueue.offer(element)) {
				this.taskQueue.poll();
			}
		}

	}

	protected void sendJmsMessage(final Serializable toSend) {
		this.jmsTemplate.send(jmsDestination, new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				ObjectMessage message = session.createObjectMessage();
				message.setJMSType("jmsMdpMessage");
				// The counter is read and advanced inside createMessage, so successive sends carry
				// 0, 1, 2 and so on.
				message.setLongProperty("MESSAGE_NUMBER", messageNumber++);
				message.setStringProperty("SERVER_ID", serverId);
				message.setObject(toSend);

				return message;
			}
		});
	}

	protected BlockingQueueWithObserver<QueueElementType> getTaskQueue() {
		return taskQueue;
	}

	public Destination getJmsDestination() {
		return jmsDestination;
	}

	public void setJmsDestination(Destination jmsDestination) {
		this.jmsDestination = jmsDestination;
	}

	public JmsTemplate getJmsTemplate() {
		return jmsTemplate;
	}

	public void setJmsTemplate(JmsTemplate jmsTemplate) {
		this.jmsTemplate = jmsTemplate;
	}

	public int getMaxMessageSize() {
		// Reads the group size from the observer built in init(), not the field written by
		// setMaxMessageSize.
		return queueObserver.getMaxGroupSize();
	}

	public void setMaxMessageSize(int maxMessageSize) {
		// Takes effect only when init() next builds the observer.
		this.maxMessageSize = maxMessageSize;
	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	public void setMaxQueueSize(int maxSize) {
		// Takes effect only when init() next builds the queue.
		this.maxQueueSize = maxSize;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public void setService(Executor service) {
		this.service = service;
	}

	public Executor getService() {
		return service;
	}

}
