/*
 * Adds timed delivery to the buffered JMS executor. After the base init() creates the task queue,
 * that queue is wrapped in a ScheduledBlockingQueueWithObserver using delay and period in
 * milliseconds. Both default to 1000 ms.
 */
package cern.accsoft.commons.core.jms.impl.server;

import cern.accsoft.commons.core.concurrent.queue.observable.impl.AbstractBlockingQueueObserver;
import cern.accsoft.commons.core.concurrent.queue.observable.impl.GenericBlockingQueueWithObserver;
import cern.accsoft.commons.core.concurrent.queue.observable.impl.ScheduledBlockingQueueWithObserver;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Buffer tasks in the queue before to execute them.
 * 
 */
public class GenericTimeBasedJmsBufferedExecutorImpl<QueueElementType> extends
		GenericJmsBufferedExecutorImpl<QueueElementType> {

	private static final Log LOGGER = LogFactory.getLog(GenericTimeBasedJmsBufferedExecutorImpl.class);

	protected ScheduledBlockingQueueWithObserver<QueueElementType> scheduledBlockingQueue;

	protected long delay;

	protected long period;

	public GenericTimeBasedJmsBufferedExecutorImpl(int queueSize, int maxMessageSize, int delayTime, int periodTime) {
		super(queueSize, maxMessageSize);
		// The int arguments are widened to long and read as milliseconds in init().
		this.delay = delayTime;
		this.period = periodTime;
	}

	public GenericTimeBasedJmsBufferedExecutorImpl() {
		this(GenericBlockingQueueWithObserver.DEFAULT_MAX_QUEUE_SIZE, AbstractBlockingQueueObserver.DEFAULT_MAX_GROUP_SIZE, 1000, 1000);
	}

	@Override
	public void init() {
		super.init();
		// getTaskQueue() is null until super.init() has run, so the base call must come first.
		scheduledBlockingQueue = new ScheduledBlockingQueueWithObserver<QueueElementType>(getTaskQueue(), delay,
				period, TimeUnit.MILLISECONDS);
	}

	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		// A new delay applies only at the next init().
		this.delay = delay;
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

}
