package cern.accsoft.commons.core.tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>
 * 		Keeps the listeners of a {@link ProgressSource} and fires its progress events to them.
 * 		Listeners may be added on one thread while events are fired on another.
 * </p>
 */
public class ProgressSourceSupport {

	/** the source of the events fired */
	private final ProgressSource source;
	/** the registered listeners */
	private final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();

	/**
	 * Creates the support
	 * @param source the source of the events fired
	 */
	public ProgressSourceSupport(ProgressSource source) {
		this.source = source;
	}
	/**
	 * Adds a listener
	 * @param l the listener
	 */
	public void addProgressListener(ProgressListener l) {
		listeners.add(l);
	}
	/**
	 * Removes a listener
	 * @param l the listener
	 */
	public void removeProgressListener(ProgressListener l) {
		listeners.remove(l);
	}
	/**
	 * Returns the registered listeners
	 * @return the listeners
	 */
	public ProgressListener[] getProgressListeners() {
		return listeners.toArray(new ProgressListener[0]);
	}
	/**
	 * Fires an indeterminate started event
	 */
	public void fireProgressStarted() {
		ProgressEvent evt = new ProgressEvent(source);
		for (ProgressListener l : listeners) {
			l.progressStarted(evt);
		}
	}
	/**
	 * Fires an indeterminate ended event
	 */
	public void fireProgressEnded() {
		ProgressEvent evt = new ProgressEvent(source);
		for (ProgressListener l : listeners) {
			l.progressEnded(evt);
		}
	}
	/**
	 * Fires an indeterminate cancelled event
	 */
	public void fireProgressCancelled() {
		ProgressEvent evt = new ProgressEvent(source);
		for (ProgressListener l : listeners) {
			l.progressCancelled(evt);
		}
	}
	/**
	 * Fires an incremented event
	 * @param progress the progress, range of value is <0, 1>
	 */
	public void fireProgressIncremented(double progress) {
		ProgressEvent evt = new ProgressEvent(source, progress);
		for (ProgressListener l : listeners) {
			l.progressIncremented(evt);
		}
	}
	/**
	 * Fires an exception event
	 * @param throwable the exception
	 */
	public void fireExceptionOccured(Exception throwable) {
		ProgressEvent evt = new ProgressEvent(source, throwable);
		for (ProgressListener l : listeners) {
			l.exceptionOccured(evt);
		}
	}
}
