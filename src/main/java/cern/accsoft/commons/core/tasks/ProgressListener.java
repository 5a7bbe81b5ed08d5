package cern.accsoft.commons.core.tasks;

import java.util.EventListener;

/**
 * This listener receives {@link ProgressEvent} jobs when self one is used 
 * as a service provider. Such services are usually long running tasks.
 *
 */
public interface ProgressListener extends EventListener {

	/**
	 * Start-off occuring event which is invoked at the very early phase of
	 * event source life-cycle.
	 * @param evt the progress event object
	 */
	void progressStarted(ProgressEvent evt);

	/**
	 * End occuring event which is invoked at the event source's ending stop
	 * @param evt the progress event object
	 */
	void progressEnded(ProgressEvent evt);

	/**
	 * Invoked if source fires any addressed increment
	 * @param evt the event to be handled
	 */
	void progressIncremented(ProgressEvent evt);

	/**
	 * Invoked if source cancels its work explicitly. It is suggested
	 * that after event is invoked the source goes to its ending phase, so
	 * progressEnded(ProgressEvent) will be occurred. Anyway event source doesn't 
	 * guarantee it.
	 * @param evt the event to be handled
	 */
	void progressCancelled(ProgressEvent evt);

	/**
	 * Invoked if exception is raised by event source. Event must 
	 * contain exception (not <code>null</code>) and it can be fired 
	 * anytime.
	 * @param evt the event to be handled
	 */
	void exceptionOccured(ProgressEvent evt);
}
