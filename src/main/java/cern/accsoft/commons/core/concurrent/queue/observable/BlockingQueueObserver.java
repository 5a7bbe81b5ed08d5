package cern.accsoft.commons.core.concurrent.queue.observable;

/**
 * Observer of a {@link BlockingQueueWithObserver}, told of each change of the queue it registered for.
 */
public interface BlockingQueueObserver<QueueElementType> {

	/**
	 * Called when the observed queue changed.
	 * 
	 * @param queue the queue that changed
	 * @param affectedElement the element the change concerns, or null when it concerns no single element
	 * @param type the kind of change
	 */
	void processQueueElements(BlockingQueueWithObserver<QueueElementType> queue, QueueElementType affectedElement,
			QueueEventType type);
}
