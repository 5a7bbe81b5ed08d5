package cern.accsoft.commons.core.jmx.metrics;

/**
 * Collects metrics over monitoring periods.
 */
public interface MetricsCollector {

	/**
	 * Starts the monitoring.
	 */
	void launchMonitoring();

	/**
	 * Marks the end of a monitoring period.
	 */
	void markMonitoringPeriod();

}
