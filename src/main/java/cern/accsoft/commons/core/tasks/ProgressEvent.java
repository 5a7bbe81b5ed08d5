package cern.accsoft.commons.core.tasks;

import java.util.EventObject;

/**
 * <p>
 * 		The progress event is intendedly fired by some source according to it events
 * 		'life-cycle'. This class defines all relevant information adjoining the event
 * 		fired, so receiver may cope with all significant facts about the source.
 * </p>
 */
public class ProgressEvent extends EventObject {

	private static final long serialVersionUID = 3546923601858278712L;

	/** progress value*/
	private double progress = 0;
	/** indeterminate flag*/
	private boolean indeterminate;
	/** exceptional stuff*/
	private Throwable throwable;

	/**
	 * Initializes an indeterminate progress event
	 * @param source the progress source
	 */
	public ProgressEvent(ProgressSource source) {
		super(source);
		// An indeterminate event leaves progress at 0, which carries no meaning.
		this.indeterminate = true;
	}

	/**
	 * Initializes this event with the given progress
	 * @param source the progress source
	 * @param progress the progress, range of value is <0, 1>
	 */
	public ProgressEvent(ProgressSource source, double progress) {
		super(source);
		// Both bounds are inclusive: 0.0 and 1.0 are accepted, -0.1 and 1.1 throw.
		if(progress < 0 || progress > 1) {
			throw new IllegalArgumentException("The specified progress value [" + progress + "]" + " is not from the range <0.0, 1.0>");
		}		
		this.progress = progress;
		this.indeterminate = false;
	}
	
	/**
	 * Initializes this event with exception given
	 * @param source the progress source
	 * @param t the exception to be yielded
	 */
	public ProgressEvent(ProgressSource source, Throwable t) {
		// An exception event keeps progress at 0 and indeterminate false, so isIndeterminate()
		// cannot tell it apart from a 0% progress event. Use getThrowable() to check.
		super(source);
		this.throwable = t;
	}
	
	/**
	 * Returns self typed source
	 * @return the self generic source
	 */
	public ProgressSource getProgressSource() {
		// The cast always holds, because every constructor takes a ProgressSource.
		return (ProgressSource) super.getSource();
	}
	
	/**
	 * definition of indeterminate progress run
	 * @return true if indeterminate
	 */
	public boolean isIndeterminate() {
		return indeterminate;
	}
	/**
	 * Returns current progress, meaningful only if indeterminate flag is not set
	 * @return the current progress
	 */
	public double getProgress() {
		return progress;
	}
	/**
	 * Returns exceptional information
	 * @return the exceptional object
	 */
	public Throwable getThrowable() {
		return throwable;
	}
	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("ProgressEvent [");
		sb.append("source="); sb.append(super.getSource());
		sb.append(", indeterminate="); sb.append(indeterminate);
		sb.append(", progress="); sb.append(progress);
		sb.append(", throwable="); sb.append(throwable);
		sb.append("]");
		return sb.toString();
	}
}
