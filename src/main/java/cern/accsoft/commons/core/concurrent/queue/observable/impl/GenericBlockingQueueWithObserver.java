package cern.accsoft.commons.core.concurrent.queue.observable.impl;

import cern.accsoft.commons.core.concurrent.queue.observable.BlockingQueueObserver;
import cern.accsoft.commons.core.concurrent.queue.observable.BlockingQueueWithObserver;
import cern.accsoft.commons.core.concurrent.queue.observable.QueueEventType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a BlockingQueue and reports each change to the observers registered for that event type.
 * Notification runs synchronously on the thread that changed the queue, after the target call has
 * returned or thrown.
 */
public class GenericBlockingQueueWithObserver<QueueElementType> implements BlockingQueueWithObserver<QueueElementType> {

	/**
	 * the {@link Iterator} for the {@link GenericBlockingQueueWithObserver} class. It wraps the target's
	 * {@link Iterator} and needs to interact with the queue's observers, so the {@link #remove} call is intercepted and
	 * the observers are notified of the {@link QueueEventType#ELEMENT_REMOVED} event. In addition, the calls are
	 * synchronised.
	 */
	private class GenericBlockingQueueWithObserverIterator implements Iterator<QueueElementType> {

		/** the element last returned by {@link #next}, passed to the observers on {@link #remove} */
		private QueueElementType currentElement = null;

		/** keeps the target {@link Iterator} on which the methods are going to be executed */
		private Iterator<QueueElementType> target;

		/**
		 * Each method is synchronized on this iterator only, not on the queue or on other
		 * iterators.
		 */
		GenericBlockingQueueWithObserverIterator(final Iterator<QueueElementType> targetIterator) {
			this.target = targetIterator;
		}

		@Override
		public synchronized boolean hasNext() {
			return target.hasNext();
		}

		@Override
		public synchronized QueueElementType next() {
			// Kept for remove(). It stays null until next() is first called.
			currentElement = target.next();
			return currentElement;
		}

		@Override
		public synchronized void remove() {
			// The event is sent only after the target removal succeeds. If the target throws,
			// observers hear nothing.
			target.remove();
			notifyObservers(currentElement, QueueEventType.ELEMENT_REMOVED);
		}
	}

	/** max number of the queue elements - default is 20,000 */
	public static final int DEFAULT_MAX_QUEUE_SIZE = 20000;

	/** Logger for this class. */
	private static final Log LOGGER = LogFactory.getLog(GenericBlockingQueueWithObserver.class);

	/** Map of observers */
	private Map<QueueEventType, Set<BlockingQueueObserver<QueueElementType>>> observers;

	/** the task queue holding elements to process */
	private final BlockingQueue<QueueElementType> taskQueue;

	/**
	 * Default constructor - creates a new {@link GenericBlockingQueueWithObserver} using the default max queue size
	 * of 20000
	 */
	public GenericBlockingQueueWithObserver() {
		this(DEFAULT_MAX_QUEUE_SIZE);
	}

	/**
	 * Create a new {@link GenericBlockingQueueWithObserver} with the given size of the internal
	 * {@link BlockingQueue}
	 * 
	 * @param maxQueueSize the max capacity of the queue
	 */
	public GenericBlockingQueueWithObserver(final int maxQueueSize) {
		// ArrayBlockingQueue needs a capacity of at least 1 and throws IllegalArgumentException
		// otherwise. It also rejects null elements.
		this.taskQueue = new ArrayBlockingQueue<QueueElementType>(maxQueueSize);
		observers = new HashMap<QueueEventType, Set<BlockingQueueObserver<QueueElementType>>>();
	}

	/**
	 * Create a {@link GenericBlockingQueueWithObserver} using the targetQueue specified as a parameter
	 * 
	 * @param targetQueue the target {@link BlockingQueue} being wrapped intoo this class
	 */
	public GenericBlockingQueueWithObserver(final BlockingQueue<QueueElementType> targetQueue) {
		// The given queue is used as is, so changes made directly on it bypass the observers.
		this.taskQueue = targetQueue;
		observers = new HashMap<QueueEventType, Set<BlockingQueueObserver<QueueElementType>>>();
	}

	@Override
	public boolean add(QueueElementType e) {
		boolean added = false;

		try {
			// When full, ArrayBlockingQueue.add throws IllegalStateException. added stays false,
			// so the finally sends ELEMENT_REJECTED before the exception propagates.
			added = taskQueue.add(e);

			return added;
		} finally {
			notifyOfAdded(e, added);
		}
	}

	@Override
	public boolean addAll(Collection<? extends QueueElementType> c) {

		boolean added = false;

		try {
			// One event covers the whole collection and carries a null element, so observers must
			// inspect the queue rather than the element.
			added = taskQueue.addAll(c);
			return added;
		} finally {
			/* notify just once */
			notifyOfAdded(null, added);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addQueueObserver(final BlockingQueueObserver<QueueElementType> observer,
			QueueEventType... eventTypes) {

		/* get all events */
		if (eventTypes == null || eventTypes.length == 0) {
			// An absent or empty type list registers the observer for every event type.
			eventTypes = QueueEventType.values();
		}

		/* synchronise on the observers map */
		synchronized (observers) {

			/* iterate over all events */
			for (QueueEventType type : eventTypes) {

				/* get the set of observers for the given event type */
				Set<BlockingQueueObserver<QueueElementType>> observersSet = getObserversSet(type);

				/* add the observer */
				observersSet.add(observer);
			}
		}
	}

	@Override
	public void clear() {

		// ELEMENT_REMOVED is sent with a null element even when the queue was already empty.
		try {
			taskQueue.clear();
		} finally {
			/* always notify queue observers */
			notifyObservers(null, QueueEventType.ELEMENT_REMOVED);
		}
	}

	@Override
	public boolean contains(Object o) {
		return taskQueue.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return taskQueue.containsAll(c);
	}

	@Override
	public int drainTo(Collection<? super QueueElementType> c) {
		try {
			// Sent with a null element even if nothing was drained, and also when drainTo throws.
			return taskQueue.drainTo(c);
		} finally {
			/* always notify */
			notifyObservers(null, QueueEventType.ELEMENT_REMOVED);
		}
	}

	@Override
	public int drainTo(Collection<? super QueueElementType> c, int maxElements) {
		try {
			return taskQueue.drainTo(c, maxElements);
		} finally {
			/* always notify */
			notifyObservers(null, QueueEventType.ELEMENT_REMOVED);
		}
	}

	@Override
	public QueueElementType element() {
		return taskQueue.element();
	}

	@Override
	public boolean equals(Object o) {
		return this == o || taskQueue.equals(o);
	}

	@Override
	public int hashCode() {
		return taskQueue.hashCode();
	}

	@Override
	public boolean isEmpty() {
		return taskQueue.isEmpty();
	}

	@Override
	public Iterator<QueueElementType> iterator() {

		return new GenericBlockingQueueWithObserverIterator(taskQueue.iterator());
	}

	/** {@inheritDoc} */
	@Override
	public void notifyQueueObservers() {
		// EXPLICIT is the event AbstractBlockingQueueObserver treats as a flush request regardless
		// of queue size.
		notifyObservers(null, QueueEventType.EXPLICIT);
	}

	@Override
	public boolean offer(QueueElementType e) {
		boolean added = false;
		try {
			added = taskQueue.offer(e);
			return added;
		} finally {
			notifyOfAdded(e, added);
		}
	}

	@Override
	public boolean offer(QueueElementType e, long timeout, TimeUnit unit) throws InterruptedException {
		boolean added = false;
		try {
			// If the wait is interrupted, added stays false, so observers get ELEMENT_REJECTED
			// before the InterruptedException propagates.
			added = taskQueue.offer(e, timeout, unit);
			return added;
		} finally {
			notifyOfAdded(e, added);
		}
	}

	@Override
	public QueueElementType peek() {
		return taskQueue.peek();
	}

	@Override
	public QueueElementType poll() {
		QueueElementType element = null;
		try {
			element = taskQueue.poll();
			return element;
		} finally {
			// A null result means the queue was empty, so no event is sent.
			if (element != null) {
				notifyObservers(element, QueueEventType.ELEMENT_REMOVED);
			}
		}
	}

	@Override
	public QueueElementType poll(long timeout, TimeUnit unit) throws InterruptedException {
		QueueElementType element = null;
		try {
			// Both an elapsed timeout and an interruption leave element null, so neither is
			// reported.
			element = taskQueue.poll(timeout, unit);
			return element;
		} finally {
			if (element != null) {
				notifyObservers(element, QueueEventType.ELEMENT_REMOVED);
			}
		}
	}

	@Override
	public void put(QueueElementType e) throws InterruptedException {
		try {
			// Only interruption and ClassCastException are reported as rejected. Other exceptions
			// from the target propagate with no event.
			taskQueue.put(e);
			notifyObservers(e, QueueEventType.ELEMENT_ADDED);
		} catch (InterruptedException ex) {
			notifyObservers(e, QueueEventType.ELEMENT_REJECTED);
			throw ex;
		} catch (ClassCastException ex) {
			notifyObservers(e, QueueEventType.ELEMENT_REJECTED);
			throw ex;
		}
	}

	@Override
	public int remainingCapacity() {
		return taskQueue.remainingCapacity();
	}

	@Override
	public QueueElementType remove() {
		QueueElementType element = null;
		try {
			// On an empty queue remove throws NoSuchElementException, element stays null and no
			// event is sent.
			element = taskQueue.remove();
			return element;
		} finally {
			if (element != null) {
				notifyObservers(element, QueueEventType.ELEMENT_REMOVED);
			}
		}
	}

	@Override
	public boolean remove(Object o) {
		boolean removed = false;
		try {
			removed = taskQueue.remove(o);
			return removed;
		} finally {
			// Observers receive the argument, which is equal to the removed element but not
			// necessarily the same instance.
			if (removed) {
				/* notify observers only if there was something to be removed */
				notifyObservers((QueueElementType) o, QueueEventType.ELEMENT_REMOVED);
			}
		}
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean removed = false;
		try {
			removed = taskQueue.removeAll(c);
			return removed;
		} finally {
			if (removed) {
				/* notify observers only if something was removed */
				notifyObservers(null, QueueEventType.ELEMENT_REMOVED);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeQueueObserver(final BlockingQueueObserver<QueueElementType> observer,
			QueueEventType... eventTypes) {

		/* get all events */
		if (eventTypes == null || eventTypes.length == 0) {
			eventTypes = QueueEventType.values();
		}

		/* synchronise on the observers map */
		synchronized (observers) {

			/* iterate over all events */
			for (QueueEventType type : eventTypes) {

				/* get the set of observers for the given event type */
				Set<BlockingQueueObserver<QueueElementType>> observersSet = getObserversSet(type);

				/* remove the observer */
				observersSet.remove(observer);
			}
		}
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		boolean removed = false;
		try {
			removed = taskQueue.retainAll(c);
			return removed;
		} finally {
			if (removed) {
				/* notify observers only if something was removed */
				notifyObservers(null, QueueEventType.ELEMENT_REMOVED);
			}
		}
	}

	@Override
	public int size() {
		return taskQueue.size();
	}

	@Override
	public QueueElementType take() throws InterruptedException {
		QueueElementType element = null;

		try {
			// If take is interrupted, element stays null and no event is sent.
			element = taskQueue.take();
			return element;
		} finally {
			if (element != null) {
				notifyObservers(element, QueueEventType.ELEMENT_REMOVED);
			}
		}
	}

	@Override
	public Object[] toArray() {
		return taskQueue.toArray();
	}

	@Override
	public <QueueElementType> QueueElementType[] toArray(QueueElementType[] a) {
		return taskQueue.toArray(a);
	}

	/**
	 * Get the Set of {@link BlockingQueueObserver}s for a specific {@link QueueEventType}
	 * 
	 * @param type the {@link QueueEventType} a {@link Set} of {@link BlockingQueueObserver}s is requested for
	 * @return the {@link Set} of {@link BlockingQueueObserver} for the specified event type.
	 */
	private Set<BlockingQueueObserver<QueueElementType>> getObserversSet(QueueEventType type) {

		// Callers must hold the observers lock, since the map is a plain HashMap. Looking up a
		// type with no observers inserts an empty set.
		Set<BlockingQueueObserver<QueueElementType>> observersSet = observers.get(type);

		if (observersSet == null) {
			// A HashSet holds the observers, so registering the same observer twice for a type has
			// no extra effect and it is notified once.
			observersSet = new HashSet<BlockingQueueObserver<QueueElementType>>();
			observers.put(type, observersSet);
		}

		return observersSet;
	}

	/**
	 * notify all the observers installed for the queue that the queue changed in some manner
	 * 
	 * @param element the element that changed the queue state
	 * @param eventType the {@link QueueEventType} of the event that triggered the queue observers notification
	 */
	private void notifyObservers(final QueueElementType element, final QueueEventType eventType) {

		/* synchronise on the observers map */
		synchronized (observers) {

			/* get the set of observers for the given event type */
			Set<BlockingQueueObserver<QueueElementType>> observersSet = getObserversSet(eventType);

			// Observers run while the observers lock is held, so a slow observer delays every
			// other notifying queue operation and all registration. A callback on the same thread
			// may re-enter the queue because the monitor is reentrant. A copy is iterated, so a
			// callback may also register or unregister observers.
			Iterator<BlockingQueueObserver<QueueElementType>> iter = new HashSet<BlockingQueueObserver<QueueElementType>>(
					observersSet).iterator();

			while (iter.hasNext()) {
				BlockingQueueObserver<QueueElementType> observer = iter.next();
				// Only Exception is caught. An Error thrown by an observer propagates out of the
				// queue operation that triggered it.
				try {
					observer.processQueueElements(this, element, eventType);
				} catch (Exception ex) {
					/*
					 * ok, the exception is not rethrown as we do not want to block the execution. However, the
					 * error will be logged so that the implementation of the observer may be corrected if needed
					 */
					if (LOGGER.isErrorEnabled()) {
						LOGGER.error("Exception while notifying an observer [" + observer + "]", ex);
					}
				}
			}
		}
	}

	/**
	 * Notify observers should a new element has been added to the queue or the addition was rejected
	 * 
	 * @param element
	 *            the element that the add operation was attempted for
	 * @param added
	 *            is set to true if the element has been added to the queue, false otherwise
	 */
	private void notifyOfAdded(final QueueElementType element, final boolean added) {
		if (added) {
			notifyObservers(element, QueueEventType.ELEMENT_ADDED);
		} else {
			notifyObservers(element, QueueEventType.ELEMENT_REJECTED);
		}
	}

}
