package cern.accsoft.commons.core.tasks;

/**
 * <p>
 * 		This class provides nuclear functionality of asynchronous and synchronous task execution which 
 * 		is unified for Swing application, too. Every task encapsulates some data or logic which is understood
 * 		only in its scope so it can be well executed in background thread. 
 * </p>
 * <p>
 * 		It assumes that background tasks can yield some typed <it>result</it>, which should be executed
 * 		in <i>worker thread</i> by <i>construct()</i> method. It also defined optional <i>finished()</i> method, 
 * 		which addresses code executed right after <i>constructing</i>. This enables several various execution
 * 		scenarios for threads behind. At this point there is no notion of thread execution, that means possible
 * 		thread refreshes etc.
 * </p>
 * <p>
 * 		<code>ProgressSource</code> is also envolved due to cancellation and progress features. 
 * 		{@link ProgressSourceSupport} delegate provides appropriate progress events delivery which is checked by 
 * 		running thread. All events life cycle must follow those rules:
 * 		<ul>
 * 			<li>{@link ProgressListener#progressStarted(ProgressEvent)} - start</li>
 * 			<li>{@link ProgressListener#exceptionOccured(ProgressEvent)} - possible, if error ocurred</li>
 * 			<li>{@link ProgressListener#progressIncremented(ProgressEvent)} - possible, if task does progress indicating</li>
 * 			<li>{@link ProgressListener#progressCancelled(ProgressEvent)} - possible, if task was intentionally cancelled</li>
 * 			<li>{@link ProgressListener#progressEnded(ProgressEvent)} - end</li>
 * 		</ul>
 * 		That means it is possible to listen all appropriate progress events from running thread, if there exists defined
 * 		<code>ProgressListeners</code> for this task.
 * </p>
 * <p>
 * 		Exceptions thrown by the task are reported to the listeners as well, so they can handle those exceptional events.
 * </p>
 * <p>
 * 		Some important methods called from task contract are exposed for subclasses to be invoked so they reflect
 * 		task life cycle:
 * 	<ul> 
 * 		<li>{@link AbstractTask#setProgressValue(double)} / {@link ProgressListener#progressIncremented(ProgressEvent)}</li>
 * 		<li>{@link AbstractTask#isCancelled()} / {@link AbstractTask#cancel()}</li>
 * 		<li>{@link AbstractTask#getResult()}</li>
 * 		<li>{@link AbstractTask#construct()} / {@link AbstractTask#finished()}</li>
 * 		<li>Exception propagation:
 * 			<ul>
 * 				<li>{@link AbstractTask#construct()}</li>
 * 				<li>{@link AbstractTask#finished()}</li>
 * 			</ul>
 * 		</li>
 * 	</ul>
 * 
 * </p>
 */
public abstract class AbstractTask implements Runnable, ProgressSource {

	/** progress event delivery delegate */
	private ProgressSourceSupport support;
	/** the task name */
	private String name;
	/** cancellable constraint*/
	private boolean cancellable = false;
	/** if was cancelled once; volatile, as cancel() is called from other threads than the running one*/
	private volatile boolean cancelled = false;
	/** if task is running*/
	private volatile boolean running = false;
	/**the result of the task to be set*/
	private Object result;

	/**
	 * Creates the task
	 */
	public AbstractTask() {
		// The support delegate reports this task as the source of every event it fires.
		super();
		this.support = new ProgressSourceSupport(this);
	}
	/**
	 * Sets name of the task if the task is not running
	 * @param taskName the task name
	 */
	public final void setName(String taskName) {
		// While the task is running, the new name is silently ignored.
		if(!isRunning()) {
			this.name = taskName;
		}
	}
	/**
	 * Sets if the task is cancellable (if it is not running) 
	 * @param cancellable true if cancellable, false otherwise
	 */
	public final void setCancellable(boolean cancellable) {
		if(!isRunning()) {
			this.cancellable = cancellable;
		}
	}
	/**
	 * {@inheritDoc}
	 */
	public final void addProgressListener(ProgressListener l) {
		support.addProgressListener(l);
	}
	/**
	 * {@inheritDoc}
	 */
	public final ProgressListener[] getProgressListeners() {
		return support.getProgressListeners();
	}
	/**
	 * {@inheritDoc}
	 */
	public final void removeProgressListener(ProgressListener l) {
		support.removeProgressListener(l);
	}
	/**
	 * {@inheritDoc}
	 */
	public final String getName() {
		return name;
	}
	/**
	 * {@inheritDoc}
	 */
	public final void cancel() {
		// Cancelling is refused with an exception unless setCancellable(true) was called before
		// the run.
		if(!isCancellable()) {
			throw new UnsupportedOperationException("cancel operation is not supported by this task!");
		}
		this.cancelled = true;
		// Clearing the running flag makes later progress values be dropped. It also makes
		// doFinished skip finished() and the end event, so a cancelled task reports cancelled
		// instead of ended. construct() itself keeps going unless it polls isCancelled().
		setRunning(false);
		support.fireProgressCancelled();
	}
	/**
	 * {@inheritDoc}
	 */
	public final boolean isCancellable() {
		return cancellable;
	}

	/**
	 * This is <code>Runnable</code> execution interface 
	 */
	public final void run() {
		// The result is stored before finishing, so finished() can read getResult(). It is null if
		// construct() threw.
		this.setResult(doConstruct());
		doFinished();
	}
	
	/**
	 * Constructing method, that yields <code>result</code> to be set
	 * @return the result object to be set
	 */
	protected abstract Object construct();

	/**
	 * Method called right after <code>constructing</code>. 
	 * General <i>post-constructing</i> work to be called lies here. An exception thrown here is reported
	 * to the listeners instead of the end event, and {@link #getResult()} might not be valid after exception is thrown
	 */
	protected void finished() {}
	
	/**
	 * Returns <code>result</code> computed/constructed by execution threads (from <code>construct()
	 * </code> method)
	 * @return the result object to be returned 
	 */
	protected final Object getResult() {
		return result;
	}
	
	/**
	 * Instructs executor how progress value has grown. It is propagated via {@link ProgressListener#progressIncremented(ProgressEvent)}.
	 * Meaningful only if {@link ProgressEvent#isIndeterminate()} is false.
	 * @param currentProgress the current progress to be reported, range of value is <0, 1>
	 * @throws IllegalArgumentException if currentProgress is out of allowed range
	 */
	protected final void setProgressValue(double currentProgress) {
		// Both bounds are inclusive: 0.0 and 1.0 pass, 1.01 throws. The check runs even when the
		// task is not running.
		if(currentProgress < 0 || currentProgress > 1) {
			throw new IllegalArgumentException("The specified progress value [" + currentProgress + "]" + " is not from range <0.0, 1.0>");
		}		
		// Values reported after a cancel, a failure or the end are dropped without an event.
		if(isRunning()) {
			support.fireProgressIncremented(currentProgress);
		}		
	}
	/**
	 * Instructs executor whether its cancelled
	 * @return true if cancelled
	 */
	protected final boolean isCancelled() {
		return cancelled;
	}
	/**
	 * Sets precomputed/constructed result which will be returned by {@link #getResult()} method
	 * @param result the result to be set
	 */
	void setResult(Object result) {
		this.result = result;
	}
	/**
	 * This method constructs the real work to be done in common synchronous or asynchronous
	 * way. It sets up all resources used by task and fires appropriate events. It catches
	 * possible exceptions and restores state to initial one (so errors do not cripple properly
	 * written subclasses).
	 * @return the temporal result to be computed and stored in {@link #result}
	 */
	Object doConstruct() {
		try {
			// The flag is set before the start event so that setProgressValue works from inside
			// construct().
			setRunning(true);
			support.fireProgressStarted();
			return construct();
		} catch (Exception e) {
			support.fireExceptionOccured(e);
			// With running cleared, doFinished skips finished() and the end event, so listeners
			// see start, then exception, with no end.
			setRunning(false);
			return null;
		}
	}

	/**
	 * This methods makes finishing work uniformly. It has to perform the code returned by
	 * the subclass overriding {@link #finished()}. Exceptions thrown by it are reported to the listeners.
	 */
	void doFinished() {
		// Finishing is skipped when the task was cancelled or construct() failed.
		if(isRunning()) {
			try {
				finished();
				// The end event is fired only if finished() completes normally. Otherwise the
				// exception event takes its place.
				support.fireProgressEnded();
			} catch (Exception e) {
				support.fireExceptionOccured(e);
			} finally {
				// The flag is reset in every case, so the task can be configured again afterwards.
				setRunning(false);
			}
		}
	}

	/**
	 * Sets flag for this dependent task execution
	 * @param running true if running
	 */
	private void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Returns running state
	 * @return true if running
	 */
	private boolean isRunning() {
		return running;
	}
	/**
	 * <p>
	 * 		Task exception which imposes some temporal problem with dependent task.
	 * </p>
	 */
	protected final class TaskException extends RuntimeException {
		
		private static final long serialVersionUID = 3257847696936022069L;

		/**
		 * {@inheritDoc}
		 */
		public TaskException() {
			// As a non-static inner class, it can only be created with an enclosing task instance,
			// for example from within construct().
			super();
		}
		/**
		 * {@inheritDoc}
		 */
		public TaskException(String msg) {
			super(msg);
		}
		/**
		 * {@inheritDoc}
		 */
		public TaskException(Throwable t) {
			super(t);
		}
		/**
		 * {@inheritDoc}
		 */
		public TaskException(String msg, Throwable t) {
			super(msg, t);
		}
	}
}
