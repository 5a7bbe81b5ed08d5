/*
 * Wraps another observable blocking queue and, from a single scheduled thread, keeps sending it an
 * EXPLICIT notification, so an observer that drains on EXPLICIT events, such as
 * AbstractBlockingQueueObserver, processes elements even while the queue stays below its group
 * size. Every queue operation and every observer registration is forwarded unchanged to the
 * target. Element events therefore come only from the target's own notification logic, and the
 * timer only adds the periodic EXPLICIT event. The schedule starts inside the constructor, so no
 * separate start call is needed.
 */
package cern.accsoft.commons.core.concurrent.queue.observable.impl;

import cern.accsoft.commons.core.concurrent.DaemonThreadFactory;
import cern.accsoft.commons.core.concurrent.queue.observable.BlockingQueueObserver;
import cern.accsoft.commons.core.concurrent.queue.observable.BlockingQueueWithObserver;
import cern.accsoft.commons.core.concurrent.queue.observable.QueueEventType;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

public class ScheduledBlockingQueueWithObserver<QueueElementType> implements

      BlockingQueueWithObserver<QueueElementType> {

   /** Logger for this class. */
   private static final Log LOGGER = LogFactory.getLog(ScheduledBlockingQueueWithObserver.class);

   /** the delay */
   private long delay;

   /**
    * delay between consecutive task executions
    */
   private long period;

   /** the target queue. */
   private BlockingQueueWithObserver<QueueElementType> targetQueue;

   /** The executor service */
   private ScheduledExecutorService executor;

   /**
    * Constructor
    * 
    * @param target the target queue.
    * @param delayTime the delay after which the first notification is sent.
    * @param periodTime time between consecutive notifications.
    * @param timeUnit the time unit for the delay and the period.
    */
   public ScheduledBlockingQueueWithObserver(BlockingQueueWithObserver<QueueElementType> target, long delayTime,
         long periodTime, TimeUnit timeUnit) {
      // Preconditions: a target is required and neither the delay nor the period may be negative;
      // Spring's Assert throws IllegalArgumentException on failure.
      Assert.notNull(target);
      Assert.isTrue(delayTime >= 0);
      Assert.isTrue(periodTime >= 0);
      this.targetQueue = target;
      this.delay = delayTime;
      this.period = periodTime;
      // Scheduling starts inside the constructor on a dedicated single daemon thread, which does not
      // keep the JVM from exiting. The first EXPLICIT notification fires delayTime after construction.
      this.executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
      // With a fixed delay, the next run starts one period after the previous run ends, so a slow
      // notification pushes later runs back instead of overlapping them. For example, with a 1000
      // ms delay and period and a 300 ms notification, runs start at 1000, 2300 and 3600 ms.
      this.executor.scheduleWithFixedDelay(new Runnable() {
         @Override
         public void run() {
            // Everything is caught because an exception escaping a periodic task makes the
            // ScheduledExecutorService cancel all of its later runs, which would silently stop the
            // notifications.
            try {
               // Runs on the scheduler thread and goes through this class's notifyQueueObservers,
               // which forwards to the target. Observers registered on the target for EXPLICIT are
               // therefore called on this thread.
               notifyQueueObservers();
            } catch (Throwable ex) {
               if (LOGGER.isErrorEnabled()) {
                  LOGGER.error("An exception occurred while notifying the observers", ex);
               }
            }
         }
      }, this.delay, this.period, timeUnit);
   }

   /**
    * Ctor with the default values for the schedule: a time period of 1000 ms is used with a delay of 1000 ms.
    * 
    * @param target the target queue.
    */
   public ScheduledBlockingQueueWithObserver(BlockingQueueWithObserver<QueueElementType> target) {
      // Default schedule: the first notification comes one second after construction, then one
      // second passes between the end of each run and the start of the next.
      this(target, 1000, 1000, TimeUnit.MILLISECONDS);
   }

   @Override
   public boolean add(QueueElementType e) {
      return this.targetQueue.add(e);
   }

   @Override
   public boolean addAll(Collection<? extends QueueElementType> c) {
      return this.targetQueue.addAll(c);
   }

   /**
    * Passes no event types; a GenericBlockingQueueWithObserver target treats an empty array as
    * every QueueEventType.
    */
   public void addQueueObserver(BlockingQueueObserver<QueueElementType> observer) {
      this.targetQueue.addQueueObserver(observer);
   }

   @Override
   public void clear() {
      this.targetQueue.clear();
   }

   @Override
   public boolean contains(Object o) {
      return this.targetQueue.contains(o);
   }

   @Override
   public boolean containsAll(Collection<?> c) {
      return this.targetQueue.containsAll(c);
   }

   @Override
   public int drainTo(Collection<? super QueueElementType> c) {
      return this.targetQueue.drainTo(c);
   }

   @Override
   public int drainTo(Collection<? super QueueElementType> c, int maxElements) {
      return this.targetQueue.drainTo(c, maxElements);
   }

   @Override
   public QueueElementType element() {
      return this.targetQueue.element();
   }

   @Override
   public boolean equals(Object o) {
      // Equality and the hash code come from the target, so this wrapper compares equal to
      // whatever its target equals and hashes the same way.
      return this == o || this.targetQueue.equals(o);
   }

   public long getDelay() {
      return this.delay;
   }

   public long getPeriod() {
      return this.period;
   }

   @Override
   public int hashCode() {
      return this.targetQueue.hashCode();
   }

   @Override
   public boolean isEmpty() {
      return this.targetQueue.isEmpty();
   }

   @Override
   public Iterator<QueueElementType> iterator() {
      // The target's iterator is returned as is, so any notification on iterator removal depends
      // on the target's iterator.
      return this.targetQueue.iterator();
   }

   @Override
   public void notifyQueueObservers() {
      this.targetQueue.notifyQueueObservers();
   }

   @Override
   public boolean offer(QueueElementType e) {
      return this.targetQueue.offer(e);
   }

   @Override
   public boolean offer(QueueElementType e, long timeout, TimeUnit unit) throws InterruptedException {
      return this.targetQueue.offer(e, timeout, unit);
   }

   @Override
   public QueueElementType peek() {
      return this.targetQueue.peek();
   }

   @Override
   public QueueElementType poll() {
      return this.targetQueue.poll();
   }

   @Override
   public QueueElementType poll(long timeout, TimeUnit unit) throws InterruptedException {
      return this.targetQueue.poll(timeout, unit);
   }

   @Override
   public void put(QueueElementType e) throws InterruptedException {
      this.targetQueue.put(e);
   }

   @Override
   public int remainingCapacity() {
      return this.targetQueue.remainingCapacity();
   }

   @Override
   public QueueElementType remove() {
      return this.targetQueue.remove();
   }

   @Override
   public boolean remove(Object o) {
      return this.targetQueue.remove(o);
   }

   @Override
   public boolean removeAll(Collection<?> c) {
      return this.targetQueue.removeAll(c);
   }

   /**
    * Like the one-argument add, this asks the target to remove the observer for all event types
    * when the target expands an empty array that way.
    */
   public void removeQueueObserver(BlockingQueueObserver<QueueElementType> observer) {
      this.targetQueue.removeQueueObserver(observer);
   }

   @Override
   public boolean retainAll(Collection<?> c) {
      return this.targetQueue.retainAll(c);
   }

   @Override
   public int size() {
      return this.targetQueue.size();
   }

   @Override
   public QueueElementType take() throws InterruptedException {
      return this.targetQueue.take();
   }

   @Override
   public Object[] toArray() {
      return this.targetQueue.toArray();
   }

   @Override
   public <T> T[] toArray(T[] a) {
      return this.targetQueue.toArray(a);
   }

   /**
    * The varargs are passed through unchanged, so handling of a null or empty event list is left
    * to the target.
    */
   @Override
   public void addQueueObserver(BlockingQueueObserver<QueueElementType> observer, QueueEventType... eventTypes) {

      this.targetQueue.addQueueObserver(observer, eventTypes);
   }

   @Override
   public void removeQueueObserver(BlockingQueueObserver<QueueElementType> observer, QueueEventType... eventTypes) {

      // Removes only the given event types from the target's registrations; any other types the
      // observer was registered for stay active.
      this.targetQueue.removeQueueObserver(observer, eventTypes);
   }

}
