package cern.accsoft.commons.core.concurrent.queue.observable;

import java.util.concurrent.BlockingQueue;

/**
 * A {@link BlockingQueue} that reports its changes to registered {@link BlockingQueueObserver}s.
 */
public interface BlockingQueueWithObserver<QueueElementType> extends BlockingQueue<QueueElementType> {

	/**
	 * Registers the observer for the given event types, or for all of them when none is given.
	 * 
	 * @param observer the observer to register
	 * @param eventTypes the event types the observer is notified of
	 */
	void addQueueObserver(BlockingQueueObserver<QueueElementType> observer, QueueEventType... eventTypes);

	/**
	 * Unregisters the observer from the given event types, or from all of them when none is given.
	 * 
	 * @param observer the observer to unregister
	 * @param eventTypes the event types the observer is no longer notified of
	 */
	void removeQueueObserver(BlockingQueueObserver<QueueElementType> observer, QueueEventType... eventTypes);

	/**
	 * Notifies the observers with an {@link QueueEventType#EXPLICIT} event.
	 */
	void notifyQueueObservers();
}
