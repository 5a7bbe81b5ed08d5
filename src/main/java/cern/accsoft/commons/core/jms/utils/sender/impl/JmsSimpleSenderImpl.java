package cern.accsoft.commons.core.jms.utils.sender.impl;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.util.Assert;

/**
 * This implementation sends each element (capsuled in a Jms message) on its own. The sending is delegated to an
 * executor which sends a message to a Jms topic.
 * 
 * This class uses a {@link Semaphore} which is locked while a message is sent.
 * 
 */
public class JmsSimpleSenderImpl extends AbstractJmsSender {

	/**
	 * The time waited in Milliseconds for the lock before sending an element. If the lock could not be acquired during
	 * this time, the element is not delivered.
	 * 
	 */
	private final static int WAIT_TIMEOUT = 5000;

	private final static Log LOGGER = LogFactory.getLog(JmsSimpleSenderImpl.class);

	private final Semaphore lock = new Semaphore(1);

	private final Executor executor;

	/**
	 * Constructor to be used when the {@link JmsTemplate} and the {@link Destination} are set through the setter methods.
	 * 
	 * @param executor
	 */
	public JmsSimpleSenderImpl(Executor executor) {
		Assert.notNull(executor);
		this.executor = executor;
	}

	/**
	 * This constructor will allow to instantiate de class without resorting to an XML configuration file.
	 * 
	 * @param jmsTemplate
	 *            where are the Jms receiver
	 * @param jmsDestination type of Jms recipient 
	 * @param executor
	 */
	public JmsSimpleSenderImpl(JmsTemplate jmsTemplate, Destination jmsDestination, Executor executor) {
		super(jmsTemplate, jmsDestination);
		Assert.notNull(executor);
		this.executor = executor;

	}

	/**
	 * Sends the element asynchronously using the executor.
	 */
	public void send(final Object element) {
		Assert.notNull(element, "Can't send null!");
		try {
			executor.execute(new Runnable() {
				public void run() {
					sendElement(element);
				}
			});
		} catch (RejectedExecutionException e) {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error("Exception while adding a task to the jmsSender queue", e);
			}
		}

	}

	private void sendElement(Object element) {
		try {
			if (lock.tryAcquire(JmsSimpleSenderImpl.WAIT_TIMEOUT, TimeUnit.MILLISECONDS)) {
				try {
					ArrayList<Object> toSend = new ArrayList<Object>();
					toSend.add(element);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Sending jms message with one element...");
					}
					sendJmsMessage(toSend);
				} finally {
					lock.release();
				}
			} else {
				if (LOGGER.isWarnEnabled()) {
					LOGGER.warn(String.format("Could not send element [%s] after waiting [%d] ms. The value won't be delivered", element, JmsSimpleSenderImpl.WAIT_TIMEOUT));
				}
			}
		} catch (Exception e) {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error(String.format("Exception while sending element [%s]", element), e);
			}
		}
	}

	@Override
	public void sendAll() {
		throw new UnsupportedOperationException("Operation not supported");
	}
}
