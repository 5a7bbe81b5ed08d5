package cern.accsoft.commons.core.jms.utils.sender.impl;

import cern.accsoft.commons.core.concurrent.queue.observable.BlockingQueueWithObserver;
import cern.accsoft.commons.core.concurrent.queue.observable.QueueEventType;
import cern.accsoft.commons.core.concurrent.queue.observable.impl.AbstractBlockingQueueObserver;
import cern.accsoft.commons.core.concurrent.queue.observable.impl.GenericBlockingQueueWithObserver;

import java.io.Serializable;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;

import javax.jms.Destination;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.util.Assert;

/**
 * 
 * This implementation buffers the elements in a queue and uses an executor to send them in groups as Jms messages.
 * 
 */
public class GenericJmsBufferedSenderImpl extends AbstractJmsSender {

	/**
	 * Logger
	 */
	private static final Log LOGGER = LogFactory.getLog(GenericJmsBufferedSenderImpl.class);

	private BlockingQueueWithObserver<Object> elementQueue;

	private int maxQueueSize;

	private InternalQueueObserver queueObserver;
	
	private Executor executor;
	
	/**
	 * Creates the element before checking if all fields were associated by DI
	 * 
	 * @param queueSize
	 * @param maxMessageSize
	 * @param executor
	 */
	public GenericJmsBufferedSenderImpl(int queueSize, int maxMessageSize, Executor executor) {
		initialize(queueSize, maxMessageSize, executor);
	}

	/**
	 * This constructor will allow to instantiate de class using a {@link JmsTemplate} and a {@link Destination} objects.
	 * 
	 * @param jmsTemplate where are the Jms receiver
	 * @param jmsDestination type of Jms recipient 
	 * @param queueSize
	 * @param maxMessageSize
	 * @param executor
	 */
	public GenericJmsBufferedSenderImpl(JmsTemplate jmsTemplate, Destination jmsDestination, int queueSize, int maxMessageSize, Executor executor) {
		super(jmsTemplate, jmsDestination);
		initialize(queueSize, maxMessageSize, executor);
	}
	
	/**
	 * Initializes all the internal objects used.
	 * @param queueSize  capacity of the element queue
	 * @param maxMessageSize max number of elements per Jms message
	 * @param executor where we will delegate the jms sending
	 */
	private final void initialize(int queueSize, int maxMessageSize, Executor executor) {
		Assert.isTrue(queueSize>0, "Queue size must be grater than 0!");
		Assert.isTrue(maxMessageSize>0, "Max message size must be grater than 0!");
		Assert.notNull(executor, "Executor must not be null!");
		this.executor=executor;
		this.maxQueueSize = queueSize;
		elementQueue = new GenericBlockingQueueWithObserver<Object>(maxQueueSize);
		queueObserver = new InternalQueueObserver(maxMessageSize, executor);
		elementQueue.addQueueObserver(queueObserver, QueueEventType.ELEMENT_ADDED, QueueEventType.EXPLICIT);
	}
	
	
	/**
	 * Adds the element to the buffer. <br>
	 * If the buffer is full, the oldest element is discarded.
	 * 
	 */
	public void send(Object element) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Putting a new element [%s] to element queue", element.toString().length()>200?element.toString().substring(0, 200)+"...":element.toString()));
		}
		if (!elementQueue.offer(element)) {
			Object elm=elementQueue.poll();
			if(LOGGER.isWarnEnabled()){
				LOGGER.warn("Discarding the element from element queue [" + elm + "]. Queue size ["+elementQueue.size()+"]");
			}
			// another sender may take the freed place first; then the next oldest element goes too
			while (!elementQueue.offer(element)) {
				elementQueue.poll();
			}
			elementQueue.notifyQueueObservers();
		}
	}

	public void sendAll() {
		elementQueue.notifyQueueObservers();
	}
	
	/**
	 * @return the {@link Executor} set in construction.
	 */
	public Executor getExecutor() {
		return executor;
	}

	protected Queue<Object> getElementQueue() {
		return elementQueue;
	}

	private class InternalQueueObserver extends AbstractBlockingQueueObserver<Object> {

		/**
		 * Constructor
		 * 
		 * @param maxGroupSize max number of elements per group
		 * @param executor where the groups are processed
		 */
		public InternalQueueObserver(int maxGroupSize, Executor executor) {
			super(maxGroupSize, executor, 1);
		}

		@Override
		protected void processElements(List<Object> elements) {
			sendJmsMessage((Serializable)elements);
		}

	}
}
