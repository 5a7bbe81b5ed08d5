package cern.accsoft.commons.core.tasks;

import cern.accsoft.commons.core.LogSource;
import cern.accsoft.commons.core.StatusLine;
import cern.accsoft.commons.core.StatusLineLogAdapter;

import java.awt.Container;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 		Enhances <code>{@link AbstractTask}</code> behavior by adding locality support.
 * </p>
 * <p>
 * 		This task logs message into preconfigured <code>{@link Log}</code>, or 
 * 		optionally into new one set by <code>{@link #setLogger(Log)}</code> (thread safe wrapper is always used).
 * 		Thread safe <code>{@link StatusLine}</code> can be used for status line messages as well by setting
 * 		new one via <code>{@link #setStatusLine(StatusLine)}</code>. For those benefits, 
 * 		<code>{@link AbstractGUITask}</code> implements <code>{@link LogSource}</code> interface.
 * </p>
 * <p>
 * 		Messages of a logger or status line set this way, as well as the finishing of the task, are delivered in 
 * 		consistent asynchronous manner. That means every call is wrapped by <it>SwingUtilities</it>
 * 		<code>{@link SwingUtilities#invokeLater(Runnable)}</code> which puts messages to the system 
 * 		<code>{@link java.awt.EventQueue}</code> and dispatch them
 * 		in order of occurrence.
 * </p>
 * <p>
 * 		Another important functionality is <it>dual logger</it>, which messages
 * 		are also delivered to the <it>status line</it> with proper severity level. 
 *      You can use them as well by calling <code>{@link #getDualLogger()}</code> in execution chain.
 * </p>
 * <p>
 * 		<code>{@link #getBoundedContainer()}</code>
 * 		which can provide possible locality constraint.
 * </p>
 */
public abstract class AbstractGUITask extends AbstractTask implements LogSource {

	/** logger to be used */
	private Log logger;
	/** statusline to be used*/
	private StatusLine statusLine;
	/** container to be bounded constrained*/
	private Container container;
	/** common dual logger */
	private Log commonLogger;
	
	/**
	 * creates task bounded by non container
	 */
	public AbstractGUITask() {
		// A null container is what the task display receives, which it treats as the global one.
		this(null);
	}
	/**
	 * Initializes container
	 * @param c the container (eventually null)
	 */
	public AbstractGUITask(Container c) {
		// The default logger is not wrapped, so until setLogger is called, messages are written on
		// the calling thread.
		this.logger = LogFactory.getLog(AbstractGUITask.class); // default logger
		// This adapter is bound to the default logger now. A later setLogger does not redirect the
		// status line.
		this.statusLine = new StatusLineLogAdapter(logger);
		this.container = c;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLogger(Log newLogger) {
		// Every message sent to this logger is queued on the Swing event thread, in the order the
		// calls were made.
		this.logger = new ThreadSafeLogger(newLogger); // set thread safe logger
	}
	/**
	 * {@inheritDoc}
	 */
	public void setStatusLine(StatusLine newStatusLine) {
		// Like the logger, every status line message is queued on the Swing event thread.
		this.statusLine = new ThreadSafeStatusLine(newStatusLine); // set thread safe statusline
	}
	/**
	 * Returns the console logger
	 * @return the logger
	 */
	protected final Log getConsoleLogger() {
		return logger;
	}
	/**
	 * Returns the status line
	 * @return the statusline
	 */
	protected final StatusLine getStatusLine() {
		return statusLine;
	}
	/**
	 * Returns the common logger 
	 * @return the dual logger
	 */
	protected final Log getDualLogger() {
		// Built once, from the logger and status line current at the first call. Calls to
		// setLogger or setStatusLine made after that are not reflected. Executor sets both before
		// starting the thread, so calls from construct() get the display-backed pair.
		if(commonLogger == null) {
			commonLogger = new DualLogger(getConsoleLogger(), getStatusLine());
		}
		return commonLogger;
	}
	/**
	 * {@inheritDoc}. Runs on the Swing event dispatch thread.
	 */
	void doFinished() {
		// Finishing is queued behind any log and status messages already posted, so finished() and
		// the end event run on the event thread after them. run() returns before finished()
		// executes.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The base method does nothing if the task is no longer running, for example after
				// cancel or a failed construct().
				AbstractGUITask.super.doFinished();
			}
		});
	}

	/**
	 * Returns the container this task is bounded to
	 * @return the container (eventually null)
	 */
	Container getBoundedContainer() {
		return container;
	}

	/**
	 * <p>
	 * 		thread safe logger which enveloped another one to ensure it does its
	 * 		job always in AWT thread.
	 * </p>
	 * <p>
	 * 		It assumes that all messages and issues must be finally handled by {@link java.awt.EventQueue},
	 * 		which enables correct behavior in methods like {@link #isDebugEnabled()} etc.  
	 * </p>
	 */
	private final class ThreadSafeLogger implements Log {

		/** logger delegate*/
		private Log logger;

		/**
		 * Initializes internal states
		 * @param logger the delegated logger
		 */
		public ThreadSafeLogger(Log logger) {
			this.logger = logger;
		}
		/**
		 * {@inheritDoc}
		 */
		public void trace(final Object msg, final Throwable t) {
			// The message object is captured and only turned into text later on the event thread.
			// A mutable message shows its state at dispatch time, not at the call.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logger.trace(msg, t);
				}
			});
		}
		/**
		 * {@inheritDoc}
		 */
		public void trace(final Object msg) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logger.trace(msg);
				}
			});
		}
		/**
		 * {@inheritDoc}
		 */
		public void debug(final Object msg, final Throwable t) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logger.debug(msg, t);
				}
			});
		}
		/**
		 * {@inheritDoc}
		 */
		public void debug(final Object msg) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logger.debug(msg);
				}
			});
		}
		/**
		 * {@inheritDoc}
		 */
		public void info(final Object msg, final Throwable t) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logger.info(msg, t);
				}
			});
		}
		/**
		 * {@inheritDoc}
		 */
		public void info(final Object msg) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logger.info(msg);
				}
			});
		}
		/**
		 * {@inheritDoc}
		 */
		public void warn(final Object msg, final Throwable t) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logger.warn(msg, t);
				}
			});
		}
		/**
		 * {@inheritDoc}
		 */
		public void warn(final Object msg) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logger.warn(msg);
				}
			});
		}
		/**
		 * {@inheritDoc}
		 */
		public void error(final Object msg, final Throwable t) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logger.error(msg, t);
				}
			});
		}
		/**
		 * {@inheritDoc}
		 */
		public void error(final Object msg) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logger.error(msg);
				}
			});
		}
		/**
		 * {@inheritDoc}
		 */
		public void fatal(final Object msg, final Throwable t) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logger.fatal(msg, t);
				}
			});
		}
		/**
		 * {@inheritDoc}
		 */
		public void fatal(final Object msg) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logger.fatal(msg);
				}
			});
		}
		/**
		 * {@inheritDoc}
		 */
		public boolean isDebugEnabled() {
			// Level checks are answered at once on the caller's thread and are not queued.
			return logger.isDebugEnabled();
		}
		/**
		 * {@inheritDoc}
		 */
		public boolean isErrorEnabled() {
			return logger.isErrorEnabled();
		}
		/**
		 * {@inheritDoc}
		 */
		public boolean isFatalEnabled() {
			return logger.isFatalEnabled();
		}
		/**
		 * {@inheritDoc}
		 */
		public boolean isInfoEnabled() {
			return logger.isInfoEnabled();
		}
		/**
		 * {@inheritDoc}
		 */
		public boolean isTraceEnabled() {
			return logger.isTraceEnabled();
		}
		/**
		 * {@inheritDoc}
		 */
		public boolean isWarnEnabled() {
			return logger.isWarnEnabled();
		}
	}

	/**
	 * <p>
	 * 		thread safe status line which enveloped another one to ensure it does its
	 * 		job always in AWT thread.
	 * </p>
	 */
	private final class ThreadSafeStatusLine implements StatusLine {

		/** statusline delegate */
		private StatusLine statusLine;

		/**
		 * Initializes internal states
		 * @param statusLine the delegated statusline
		 */
		public ThreadSafeStatusLine(StatusLine statusLine) {
			this.statusLine = statusLine;
		}
		/**
		 * {@inheritDoc}
		 */
		public void error(final Object msg) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					statusLine.error(msg);
				}
			});
		}
		/**
		 * {@inheritDoc}
		 */
		public void info(final Object msg) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					statusLine.info(msg);
				}
			});
		}
		/**
		 * {@inheritDoc}
		 */
		public void warn(final Object msg) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					statusLine.warn(msg);
				}
			});
		}
	}

	/**
	 * <p>
	 * 		Dual logger is logger decorator logging simultaneously
	 * 		in specifided <i>console logger</i> and in the <i>status line</i>, so all
	 * 		levels of log messages are displayed twofold.
	 * </p>
	 */
	private final class DualLogger implements Log, StatusLine {

		/** the background logger */
		private Log logger;
		/** the forground status line */
		private StatusLine statusLine;

		/**
		 * Initializes internal state
		 * @param logger the background logger
		 * @param statusLine the foreground status line
		 */
		public DualLogger(Log logger, StatusLine statusLine) {
			this.logger = logger;
			this.statusLine = statusLine;
		}

		/**
		 * {@inheritDoc}
		 */
		public void trace(Object msg, Throwable t) {
			// The status line has no trace or debug level, so trace and debug messages appear
			// there as info. The throwable goes only to the console logger.
			logger.trace(msg, t); statusLine.info(msg);
		}
		/**
		 * {@inheritDoc}
		 */
		public void trace(Object msg) {
			logger.trace(msg); statusLine.info(msg);
		}
		/**
		 * {@inheritDoc}
		 */
		public void debug(Object msg, Throwable t) {
			logger.debug(msg, t); statusLine.info(msg);
		}
		/**
		 * {@inheritDoc}
		 */
		public void debug(Object msg) {
			logger.debug(msg); statusLine.info(msg);
		}
		/**
		 * {@inheritDoc}
		 */
		public void info(Object msg, Throwable t) {
			logger.info(msg, t); statusLine.info(msg);
		}
		/**
		 * {@inheritDoc}
		 */
		public void info(Object msg) {
			logger.info(msg); statusLine.info(msg);
		}
		/**
		 * {@inheritDoc}
		 */
		public void warn(Object msg, Throwable t) {
			logger.warn(msg, t); statusLine.warn(msg);
		}
		/**
		 * {@inheritDoc}
		 */
		public void warn(Object msg) {
			logger.warn(msg); statusLine.warn(msg);
		}
		/**
		 * {@inheritDoc}
		 */
		public void error(Object msg, Throwable t) {
			logger.error(msg, t); statusLine.error(msg);
		}
		/**
		 * {@inheritDoc}
		 */
		public void error(Object msg) {
			logger.error(msg); statusLine.error(msg);
		}
		/**
		 * {@inheritDoc}
		 */
		public void fatal(Object msg, Throwable t) {
			// Fatal messages appear on the status line as errors.
			logger.fatal(msg, t); statusLine.error(msg);
		}
		/**
		 * {@inheritDoc}
		 */
		public void fatal(Object msg) {
			logger.fatal(msg); statusLine.error(msg);
		}
		/**
		 * {@inheritDoc}
		 */
		public boolean isDebugEnabled() {
			// Enabled checks reflect only the console logger. The status line receives every
			// message regardless of level.
			return logger.isDebugEnabled();
		}
		/**
		 * {@inheritDoc}
		 */
		public boolean isErrorEnabled() {
			return logger.isErrorEnabled();
		}
		/**
		 * {@inheritDoc}
		 */
		public boolean isFatalEnabled() {
			return logger.isFatalEnabled();
		}
		/**
		 * {@inheritDoc}
		 */
		public boolean isInfoEnabled() {
			return logger.isInfoEnabled();
		}
		/**
		 * {@inheritDoc}
		 */
		public boolean isTraceEnabled() {
			return logger.isTraceEnabled();
		}
		/**
		 * {@inheritDoc}
		 */
		public boolean isWarnEnabled() {
			return logger.isWarnEnabled();
		}
	}

}
