package cern.accsoft.commons.core.concurrent.queue.observable.impl;

import cern.accsoft.commons.core.concurrent.queue.observable.BlockingQueueObserver;
import cern.accsoft.commons.core.concurrent.queue.observable.BlockingQueueWithObserver;
import cern.accsoft.commons.core.concurrent.queue.observable.QueueEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

/**
 * The abstract class for all blocking queue observers that forwards the execution to a separate executor.
 */
public abstract class AbstractBlockingQueueObserver<QueueElementType> implements
		BlockingQueueObserver<QueueElementType> {

	/** the Logger for this class. */
	private static final Log LOGGER = LogFactory.getLog(AbstractBlockingQueueObserver.class);

	/**
	 * The default max group size of the elements being passed to the processing
	 */
	public static final int DEFAULT_MAX_GROUP_SIZE = 10000;

	/** the executor for the queue drain */
	private final Executor service;

	/** semaphore controlling the number of threads */
	private final Semaphore lock;

	/** the max number of elements in one group for the processing */
	private final int maxGroupSize;

	/**
	 * Constructor: create a new AbstractBlockingQueueObserver with the given max group size and an internally
	 * created single thread Executor. Only one thread is used
	 * 
	 * @param maxGroupSize the max number of elements processed in one group
	 */
	public AbstractBlockingQueueObserver(int maxGroupSize) {
		// A single thread with one permit means at most one drain runs at a time, and groups reach
		// processElements in the order they were drained.
		this(maxGroupSize, Executors.newSingleThreadExecutor(), 1);
	}

	/**
	 * Constructor: create a new AbstractBlockingQueueObserver with the given max group size, executor and number of
	 * permits
	 * 
	 * @param maxGroupSize the max number of elements processed in one group - must be greater than zero
	 * @param service the Executor - must not be null
	 * @param numberOfPermits the number of permitted threads - must be greater than zero
	 */
	public AbstractBlockingQueueObserver(int maxGroupSize, Executor service, int numberOfPermits) {
		// maxGroupSize and numberOfPermits must be at least 1 and the executor non-null. Spring
		// Assert throws IllegalArgumentException otherwise.
		Assert.isTrue(maxGroupSize > 0);
		Assert.notNull(service);
		Assert.isTrue(numberOfPermits > 0);
		this.maxGroupSize = maxGroupSize;
		// The permit count caps how many drains run at once, however many threads the executor
		// owns.
		this.lock = new Semaphore(numberOfPermits);
		this.service = service;
	}

	/** @return the max group size - passed to the processing at one single shot */
	public int getMaxGroupSize() {
		return this.maxGroupSize;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void processQueueElements(final BlockingQueueWithObserver<QueueElementType> queue,
			QueueElementType affectedElement, QueueEventType type) {

		// A null type throws NullPointerException below. Events other than EXPLICIT drain only
		// once the backlog reaches the group size: with 10000, the 9999th element does nothing and
		// the 10000th submits a drain.
		Assert.notNull(queue);

		/*
		 * if the explicit flush was requested or the size of the queue is bigger or equal to the max element available,
		 * try to execute queue drain
		 */
		if (type.equals(QueueEventType.EXPLICIT) || queue.size() >= this.maxGroupSize) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Max size [%s] of the element queue is reached or explicit call to notify. "
								+ "Element queue size [%s] - observer notified", this.maxGroupSize, queue.size()));
			}
			/* execute the queue drain */
			executeQueueDrain(queue);
		}
	}

	/**
	 * Abstract method for actual processing of the elements in the group. Once the group of elements is extracted from
	 * the queue, it is passed to this method for the processing in a single shot
	 * 
	 * @param targetElements the List of elements to process
	 */
	protected abstract void processElements(List<QueueElementType> targetElements);

	/**
	 * Execute the queue drain using the executor given as a ctor argument. The {@link #drainQueue(BlockingQueue)}
	 * method is called from within the {@link Runnable#run()} method
	 * 
	 * @param queue the BlockingQueue used for the drain
	 */
	private void executeQueueDrain(final BlockingQueue<QueueElementType> queue) {

		/* execute only if there is a free permit */
		if (lock.availablePermits() > 0) {

			/* wrap the drain within the Runnable */
			try {
				// The permit check above is only a hint. The permit is actually taken in
				// drainQueue, so a task submitted here may still find none free and return without
				// draining.
				service.execute(new Runnable() {

					@Override
					public void run() {
						drainQueue(queue);
					}
				});
			} catch (RejectedExecutionException e) {
				// On rejection the elements stay queued until the next event or explicit flush
				// triggers another attempt.
				if (LOGGER.isErrorEnabled()) {
					LOGGER.error("Exception while adding a task to the executor queue", e);
				}
			}
		} else {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Queue is already being executed by another thread. Not executing.");
			}
		}
	}

	/**
	 * Perform a drain of the {@link BlockingQueue} into a temporar {@link List} and call the {@link #processElements}
	 * method afterwards.
	 * 
	 * @param queue the BlockingQueue to drain
	 */
	private void drainQueue(final BlockingQueue<QueueElementType> queue) {

		/* aquire the lock */
		if (lock.tryAcquire()) {

			// drainTo takes at most maxGroupSize elements. With 25000 queued and a group size of
			// 10000, one drain removes 10000 and the other 15000 wait for the next trigger.
			try {

				/* create a list for all the published elements */
				List<QueueElementType> toSend = new ArrayList<QueueElementType>(maxGroupSize);

				/* add all the elements from the current queue */
				queue.drainTo(toSend, maxGroupSize);

				/* process only if not empty */
				if (toSend.size() > 0) {

					/* delegate to the processElements() method */
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Processing [" + toSend.size() + "] elements");
					}
					// The elements are already out of the queue here. If processElements throws,
					// the group is logged below and not put back.
					processElements(toSend);
				}
			} catch (Throwable ex) {

				/* we do not want to dump exceptions to the thread - we just log them */
				if (LOGGER.isErrorEnabled()) {
					// Throwable is caught so nothing escapes into the executor thread. The finally
					// must still return the permit, or each failure would permanently remove one
					// drain slot.
					LOGGER.error("Exception during queue draining", ex);
				}
			} finally {

				/* release the lock */
				lock.release();
			}
		} else {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Max number of threads for queue draining is already being executed. Not executing.");
			}
		}
	}
}
