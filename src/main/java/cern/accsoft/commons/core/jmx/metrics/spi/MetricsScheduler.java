package cern.accsoft.commons.core.jmx.metrics.spi;

import cern.accsoft.commons.core.jmx.metrics.AppMonitoring;
import cern.accsoft.commons.core.jmx.metrics.MetricsCollector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs all collectors on one background thread. After initialDelayPeriod seconds each collector's
 * monitoring is launched once. After that a period is marked every monitoringPeriod seconds.
 */
public class MetricsScheduler implements AppMonitoring {

	private static final Logger logger = Logger.getLogger(MetricsScheduler.class);

	/**
	 * default monitoring period, in seconds
	 */
	public static final int INITIAL_MONITORING_PERIOD = 300;

	/**
	 * The monitoring period, in seconds. Once the start up initial delay period has passed, a monitoring period marker
	 * is added every x'th second
	 */
	protected int monitoringPeriod;

	public static final int INITIAL_DELAY_PERIOD = 12;

	/**
	 * The number of seconds, after which the first monitoring period marker should be added, after creating the monitor
	 * class instance
	 */
	protected int initialDelayPeriod;

	/**
	 * Startup time stamp, in milliseconds
	 */
	protected long startupTimestamp;

	/**
	 * Metrics collectors
	 */
	protected final List<MetricsCollector> collectors;

	private ScheduledExecutorService executor;

	/**
	 * Creates a {@link MetricsScheduler} instance, and the thread(s) for the scheduling task. When deleting your
	 * instance, make sure to call {@link #finishMonitoring} to clean up the threads
	 */
	public MetricsScheduler(List<MetricsCollector> collectors, int monitoringPeriod, int initialDelayPeriod) {
		// A null list becomes an empty list, so the loops and getCollectors never see null.
		this.collectors = (collectors != null) ? collectors : new ArrayList<MetricsCollector>();
		this.monitoringPeriod = monitoringPeriod;
		this.initialDelayPeriod = initialDelayPeriod;

		startupTimestamp = System.currentTimeMillis();
		initScheduling();
	}

	public MetricsScheduler(List<MetricsCollector> collectors, int monitoringPeriod) {
		this(collectors, monitoringPeriod, INITIAL_DELAY_PERIOD);
	}

	public MetricsScheduler(List<MetricsCollector> collectors) {
		this(collectors, INITIAL_MONITORING_PERIOD, INITIAL_DELAY_PERIOD);
	}

	private synchronized void initScheduling() {
		executor = Executors.newSingleThreadScheduledExecutor();
		scheduleMonitoringPeriodMarkerAfterDelay();
	}

	/**
	 * The fixed-rate marker is only scheduled from inside this delayed task. The first mark
	 * therefore comes initialDelayPeriod + monitoringPeriod seconds after start; with the defaults
	 * that is 12 + 300 = 312 seconds.
	 */
	private synchronized void scheduleMonitoringPeriodMarkerAfterDelay() {
		// The marker goes on the executor of this task: one replaced meanwhile refuses it.
		final ScheduledExecutorService taskExecutor = executor;
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				launchMonitoring();
				scheduleMonitoringPeriodMarker(taskExecutor);
			}
		}, initialDelayPeriod, TimeUnit.SECONDS);
	}

	private synchronized void scheduleMonitoringPeriodMarker(ScheduledExecutorService executor) {
		// Both tasks share the single executor thread, so a slow collector delays later marks and
		// never overlaps them. If a run throws, ScheduledExecutorService cancels all later runs of
		// this task. A period of zero or less makes this call throw inside the delayed task, and
		// then no marks follow.
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				markMonitoringPeriod();
			}
		}, monitoringPeriod, monitoringPeriod, TimeUnit.SECONDS);
	}

	/**
	 * shutdownNow interrupts a running task and drops pending ones. This method never creates a
	 * new executor.
	 */
	protected void finishMonitoring() {
		executor.shutdownNow();
	}

	protected void launchMonitoring() {
		for (MetricsCollector c : collectors) {
			c.launchMonitoring();
		}
	}

	protected void markMonitoringPeriod() {
		for (MetricsCollector c : collectors) {
			c.markMonitoringPeriod();
		}
	}

	/**
	 * @return the monitoringPeriod
	 */
	@Override
	public int getMonitoringPeriod() {
		return monitoringPeriod;
	}

	/**
	 * @param monitoringPeriod
	 *            the monitoringPeriod to set
	 */
	@Override
	public synchronized void setMonitoringPeriod(int monitoringPeriod) {
		// Setting the same value does nothing. A different value replaces the executor, so the
		// initial delay and launchMonitoring run again before the first new mark.
		if (this.monitoringPeriod != monitoringPeriod) {
			finishMonitoring();
			this.monitoringPeriod = monitoringPeriod;
			initScheduling();
			logger.warn("Monitoring period changed to " + this.monitoringPeriod);
		}
	}

	@Override
	public String getStartupTimestamp() {
		return new Date(startupTimestamp).toString();
	}

	/**
	 * @return the initialDelayPeriod
	 */
	public int getInitialDelayPeriod() {
		return initialDelayPeriod;
	}

	/**
	 * @return the collectors
	 */
	public List<MetricsCollector> getCollectors() {
		return collectors;
	}
}
