/*
 * Declares the operation that replaces the set of listener objects.
 */
package cern.accsoft.commons.core.jms.utils.notifier;

import java.util.Collection;

public interface JmsClientDispatcher {

	 void setListeners(Collection<? extends Object> listeners);

}
