/*
 * Reports on the JVM's threads, read through the platform ThreadMXBean: stack dumps with locks,
 * deadlocked threads, and threads that have used CPU time. dump runs one stack dump and one
 * deadlock scan, then samples busy threads once a second.
 */
package cern.accsoft.commons.core.jstack;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadDumper {

	private final ThreadMXBean threadBean;

	private final PrintStream printStream;

	void enableCpuMonitoring() {
		if (threadBean.isThreadCpuTimeSupported()) {
			threadBean.setThreadCpuTimeEnabled(true);
		}
		if (threadBean.isThreadContentionMonitoringSupported()) {
			threadBean.setThreadContentionMonitoringEnabled(true);
		}
	}

	public ThreadDumper() {
		this(null, false);
	}

	public ThreadDumper(OutputStream os, boolean enableCpuMonitoring) {
		// A given stream is wrapped with auto-flush on println; null sends output to System.out.
		printStream = os != null ? new PrintStream(os, true) : System.out;
		threadBean = ManagementFactory.getThreadMXBean();
		if (enableCpuMonitoring) {
			enableCpuMonitoring();
		}
	}

	public void dump(int repeat) {
		dumpThreads();
		findDeadlocks();
		// A repeat of 0 prints no busy-thread samples; a repeat of 3 prints three samples, one
		// second apart.
		for (int i = 0; i < repeat; i++) {
			showBusyThreads();
			try {
				Thread.sleep(1000);
			} catch (final InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		printStream.flush();
	}

	public void showBusyThreads() {
		final long[] ids = threadBean.getAllThreadIds();
		printStream.println("Busy threads");
		for (final long id : ids) {
			// Times come in nanoseconds and are scaled to milliseconds, e.g. 2,500,000 ns gives
			// 2.5; disabled measurement gives -1, so the thread is skipped.
			final double userTime = threadBean.getThreadUserTime(id) / 1E06;
			final double cpuTime = threadBean.getThreadCpuTime(id) / 1E06;
			if (cpuTime > 0) {
				printStream.println("\t" + threadBean.getThreadInfo(id).getThreadName() + ": cpuTime = " + cpuTime + ", userTime = " + userTime
						+ " [ms]");
			}
		}
		printStream.flush();
	}

	public void dumpThreads() {
		final ThreadInfo[] info = threadBean.dumpAllThreads(true, true);
		for (final ThreadInfo ti : info) {
			if (Thread.State.BLOCKED == ti.getThreadState()) {
				// getBlockedTime is -1 unless contention monitoring is enabled.
				printStream.println("blocked since: " + ti.getBlockedTime());
			}
			printStream.println(ti.toString());
		}
		printStream.flush();
	}

	public void findDeadlocks() {
		showBlockedThreads(threadBean.findDeadlockedThreads());
	}

	private void showBlockedThreads(long[] deadlockedThreadIds) {
		// findDeadlockedThreads returns null when no thread is deadlocked, so nothing is printed.
		if (deadlockedThreadIds != null) {
			printStream.println("deadlock found:");
			for (final long id : deadlockedThreadIds) {
				printStream.println("\t" + threadBean.getThreadInfo(id).toString());
			}
		}
	}
}
