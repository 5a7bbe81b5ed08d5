package cern.accsoft.commons.core.tasks;

/**
 * This interface defines and marks all <b>services</b> which are hinted
 * that can be handled by application in background thread mode.
 * Adding ProgressListener enables to obtain the service <i>evaluation
 * ends</i> or intermediate progress information.
 * 
 * 
 */
public interface ProgressSource {

	/**
	 * Adds progress listeners and activates related services which it provides
	 * @param l progress listener to be notified across pointing to this object
	 * @see #removeProgressListener(ProgressListener)
	 */
	void addProgressListener(ProgressListener l);

	/**
	 * Removes progress listener from the class list by withdrawing 
	 * all its services it provides
	 * @param l the listener object to be removed
	 * @see #addProgressListener(ProgressListener)
	 */
	public void removeProgressListener(ProgressListener l);

	/**
	 * Returns all registered listeners of this event source.
	 * @return array of registered listeners
	 */
	public ProgressListener[] getProgressListeners();

	/**
	 * Returns name of the running <i>service</i>
	 * @return the name identifying this service
	 */
	public String getName();

	/**
	 * Indicates whether service can be interrupted by cancellability
	 * @return  if true, service is cancellable for its life scope,
	 * if false completely non-cancellable
	 */
	boolean isCancellable();

	/**
	 * If service is cancellable, this directive cancels all relevant 
	 * resources which are assumed to be returned. 
	 */
	public void cancel();
}
