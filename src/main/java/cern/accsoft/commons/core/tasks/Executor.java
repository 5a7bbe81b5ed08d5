package cern.accsoft.commons.core.tasks;

import java.awt.Container;

/**
 * <p>
 * 		Driver class which runs tasks in a separate thread. {@link AbstractGUITask}
 * 		tasks are bound to the configured {@link TaskDisplay}, so they get informed
 * 		by events through progress run.
 * </p>
 */
public class Executor {
	
	/** instance singleton*/
	private static final Executor INSTANCE = new Executor();
	/** task display to take work over*/
	private TaskDisplay taskDisplay;
	
	/**
	 * Ensures singleton
	 */
	private Executor() {}
	
	/**
	 * Returns instance
	 * @return the only available instance 
	 */
	public static Executor getExecutor() {
		return INSTANCE;
	}
	
	/**
	 * <p>
	 * 		Applies the task display settings to the task and runs it
	 * 		in a new thread.
	 * </p>
	 * @param task the task intended to be executed.
	 */
	public void execute(Runnable task) {
		// Holding the lock keeps the display wiring and thread start of concurrent execute calls
		// from interleaving.
		synchronized (this ) {
			applyGUIStuff(task);
			TaskThread thread = new TaskThread(task);
			// Each call starts a new thread, so tasks run in parallel without any pooling.
			thread.start();
		}
	}

	/**
	 * assigns task display
	 * @param newTaskDisplay the display
	 */
	public void setTaskDisplay(TaskDisplay newTaskDisplay) {
		this.taskDisplay = newTaskDisplay;
	}

	/**
	 * Apply GUI specific stuff depending on task and runnable
	 * @param task the task
	 */
	private void applyGUIStuff(Runnable task) {
		
		// Only GUI tasks are wired, and only once a display is set. Any other Runnable simply runs
		// on the new thread.
		if (taskDisplay != null && task instanceof AbstractGUITask) {
			AbstractGUITask guiTask = (AbstractGUITask) task;
			Container c = guiTask.getBoundedContainer();
			// Wiring happens before the thread starts, so construct() already sees the display's
			// logger and status line for the task's container.
			guiTask.setLogger(taskDisplay.getLogger(c));
			guiTask.setStatusLine(taskDisplay.getStatusLine(c));
			guiTask.addProgressListener(taskDisplay.getProgressListener());
		}
		
	}
	
	/**
	 * <p>
	 * 		Thread internal defined thread, which is designed for running
	 * 		tasks. 
	 * </p>
	 */
	private class TaskThread extends Thread {
		public TaskThread(Runnable runnable) {
			super(runnable);
		}
	}
}
