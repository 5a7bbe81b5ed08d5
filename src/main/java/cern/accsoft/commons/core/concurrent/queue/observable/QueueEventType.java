package cern.accsoft.commons.core.concurrent.queue.observable;

/**
 * The kinds of change a {@link BlockingQueueWithObserver} reports to its observers.
 */
public enum QueueEventType {

	/** an element was added to the queue */
	ELEMENT_ADDED,

	/** one or more elements were taken out of the queue */
	ELEMENT_REMOVED,

	/** an element could not be added to the queue */
	ELEMENT_REJECTED,

	/** the observers were asked explicitly to process the queue */
	EXPLICIT
}
