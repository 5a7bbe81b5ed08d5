package cern.accsoft.commons.core.jms.utils.sender;

/**
 * Sends elements to a Jms destination.
 */
public interface JmsSender {

	/**
	 * Sends the element, at once or buffered, depending on the implementation.
	 * 
	 * @param element the element to send
	 */
	void send(Object element);

	/**
	 * Sends all the elements still buffered.
	 */
	void sendAll();

}
