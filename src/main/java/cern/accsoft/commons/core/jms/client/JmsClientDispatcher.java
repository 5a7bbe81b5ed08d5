/*
 * Hands a dispatcher the listener objects that incoming commands should be invoked on.
 */
package cern.accsoft.commons.core.jms.client;

import java.util.Collection;

public interface JmsClientDispatcher {
	/**
	 * Set the listeners.
	 */
	@SuppressWarnings("unchecked")
	void setListeners(Collection<? extends Object> listeners);
}
