package cern.accsoft.commons.core.jmx.metrics;

import javax.management.MXBean;

/**
 * The JMX face of the application's metrics monitoring.
 */
@MXBean
public interface AppMonitoring {

	/**
	 * @return the monitoring period, in seconds
	 */
	int getMonitoringPeriod();

	/**
	 * @param monitoringPeriod the monitoring period, in seconds
	 */
	void setMonitoringPeriod(int monitoringPeriod);

	/**
	 * @return the time the monitoring started
	 */
	String getStartupTimestamp();

}
