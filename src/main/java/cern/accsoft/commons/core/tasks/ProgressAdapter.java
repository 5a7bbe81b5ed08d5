package cern.accsoft.commons.core.tasks;

/**
 * <p>
 * 		This class doesn't do anything and may be used as the space holder class
 * 		for some inherited object or to extend multiple listeners implementation.
 * </p>
 */
public class ProgressAdapter implements ProgressListener {
	/**
	 * Every callback is a no-op, so a subclass overrides only the events it needs.
	 */
	public void progressStarted(ProgressEvent evt) {}
	public void progressEnded(ProgressEvent evt) {}
	public void progressIncremented(ProgressEvent evt) {}
	public void progressCancelled(ProgressEvent evt) {}
	public void exceptionOccured(ProgressEvent evt) {}
}
