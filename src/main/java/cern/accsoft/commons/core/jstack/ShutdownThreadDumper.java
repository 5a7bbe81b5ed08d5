/*
 * Registers the instance as a JVM shutdown hook, at most once for all instances, because the
 * static flag is checked and set under the class lock. At shutdown the hook prints a timestamp
 * banner, a thread dump, any deadlocks and per-thread CPU times to standard output.
 */
package cern.accsoft.commons.core.jstack;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShutdownThreadDumper implements Runnable {

	private static boolean alreadyRegistered = false;

	private static final Log LOG = LogFactory.getLog(ShutdownThreadDumper.class);

	public ShutdownThreadDumper() {
		synchronized (ShutdownThreadDumper.class) {
			if (!alreadyRegistered) {
				alreadyRegistered = true;
				LOG.info("Adding ThreadDumper as shutdown hook");
				Runtime.getRuntime().addShutdownHook(new Thread(this, "ThreadDumper"));
			} else {
				LOG.warn(
						"A ThreadDumper was already registered as shutdown hook - ignoring further attempts to register one",
						new IllegalStateException());
			}
		}
	}

	@Override
	public void run() {
		System.out.println("====================== " + new Date(System.currentTimeMillis()) + " ================================");
		// CPU monitoring is not switched on here, so busy threads are listed only if CPU time
		// measurement was already enabled.
		ThreadDumper td = new ThreadDumper(null, false);
		td.dumpThreads();
		td.findDeadlocks();
		td.showBusyThreads();
	}
}
