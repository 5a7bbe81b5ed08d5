package cern.accsoft.commons.core.tasks;

import cern.accsoft.commons.core.StatusLine;

import java.awt.Container;

import org.apache.commons.logging.Log;

/**
 * <p>
 * 		Task display responsibility is to provide service providers with
 * 		<ul>
 * 			<li>logger</li>
 * 			<li>status line</li>
 * 			<li>progress listener</li>
 * 		</ul>
 * 		with regard to any kind of <i>look and feel</i>.
 * 		The <code>{@link Container}</code> in parameter can be null (taken as global) or
 * 		can somehow reflect particular container. Then specific <code>{@link Log}</code> is returned. 
 * 	</p>
 */
public interface TaskDisplay {
	
	/**
	 * Returns logger for specified container
	 * @param c the container where logger is available
	 * @return the specific or global log depending on container specifying
	 */
	public Log getLogger(Container c);
	
	/**
	 * Returns status line for specified container
	 * @param c the container where statusline is available
	 * @return the specific or global statusline depending on container specifying
	 */
	public StatusLine getStatusLine(Container c);
	
	/**
	 * Returns progress listener to display task progress
	 * @return the progress listener to be delivered
	 */
	public ProgressListener getProgressListener();

}
