package cern.accsoft.commons.core.jms.impl.client;

import cern.accsoft.commons.core.jms.JmsCommand;
import cern.accsoft.commons.core.jms.client.JmsClientDispatcher;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.ClassUtils;

/**
 * 
 * <p>
 * Listeners receive updates from the publisher at the server side.
 * </p>
 * 
 * <p>
 * Listeners are registered through {@link #setListeners(Collection)}.
 * </p>
 * 
 * 
 */
public class JmsClientDispatcherImpl implements MessageListener, JmsClientDispatcher {
	private static final Log LOGGER = LogFactory.getLog(JmsClientDispatcherImpl.class);

	// Used to detect messages that are lost or arrive out of order.
	private long lastMessageNumber = -1;

	/** Map all the listeners to their interfaces' names */
	private final Map<String, List<Object>> listeners = new HashMap<String, List<Object>>();

	/** Map all the interfaces' methods to their String declaration */
	private final Map<String, Method> methods = new HashMap<String, Method>();

	private Boolean fullyInitialized = false;

	/**
	 * Method to process listeners updates. Sends each update contained in the message to the respective listeners.
	 */
	@SuppressWarnings({ "unchecked" })
	public synchronized void onMessage(Message m) {

		if (!fullyInitialized) {
			return;
		}

		ObjectMessage message = (ObjectMessage) m;
		try {
			long messageNumber = message.getLongProperty("MESSAGE_NUMBER");
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Message received nr [" + messageNumber + "]");
			}

			if (lastMessageNumber != -1) {
				if (lastMessageNumber != messageNumber - 1) {
					if (LOGGER.isErrorEnabled()) {
						LOGGER.error("Messages are not comming in order or are lost!");
					}
				}
			}

			lastMessageNumber = messageNumber;

			ArrayList elements = (ArrayList) message.getObject();

			String className = null;
			ArrayList impls = null;
			JmsCommand command = null;

			int size = elements.size();

			// Send for each command to the listeners
			for (int i = 0; i < size; i++) {
				command = (JmsCommand) elements.get(i);

				className = command.getDeclaringClassName();
				impls = (ArrayList) this.listeners.get(className);

				if (impls != null) {
					updateListeners(command, impls);
				} else {
					if (LOGGER.isErrorEnabled()) {
						LOGGER.error("No listener registered with interface [" + className + "]");
					}
				}
			}
		} catch (JMSException e) {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error(e);
			}
		}
	}

	/**
	 * Process an update invoke the update of the listeners' variables via reflection.
	 * 
	 * @param command
	 * @param impls
	 */
	@SuppressWarnings("unchecked")
	protected void updateListeners(JmsCommand command, ArrayList impls) {
		Method method = methods.get(command.getFullMethodDeclaration());
		if (method != null) {
			int size = impls.size();
			Object listener = null;
			// Invoke the method for each listener using the JDK's reflection
			for (int i = 0; i < size; i++) {
				listener = impls.get(i);
				try {
					method.invoke(listener, command.getMethodParams());
				} catch (Exception e) {
					if (LOGGER.isErrorEnabled()) {
						LOGGER.error(e);
					}
				}
			}
		} else {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error("Wrong method declaration [" + command.getFullMethodDeclaration() + "]");
			}
		}
	}

	/**
	 * Set the listeners.
	 * 
	 * @param listeners
	 *            the listeners, registered under each interface they implement, also through a superclass or another
	 *            interface; they replace those set before
	 */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized void setListeners(Collection<? extends Object> listeners) {
		Iterator iter = listeners.iterator();
		Object element = null;
		List<Class> interfaces = null;
		Class iface = null;
		String className = null;
		List<Object> impls = null;
		this.listeners.clear();

		while (iter.hasNext()) {
			element = iter.next();

			interfaces = new ArrayList<Class>(ClassUtils.getAllInterfacesForClassAsSet(element.getClass()));

			// Add the listener to the map.
			for (int i = 0; i < interfaces.size(); i++) {
				iface = interfaces.get(i);
				// the interfaces this one extends are added to the list, once each
				for (Class superInterface : iface.getInterfaces()) {
					if (!interfaces.contains(superInterface)) {
						interfaces.add(superInterface);
					}
				}
				className = iface.getName();
				impls = this.listeners.get(className);
				if (impls == null) {
					impls = new ArrayList<Object>();
					this.listeners.put(className, impls);
				}
				impls.add(element);

				// Process the interfaces methods and register them
				prepareMethods(iface);
			}
		}

		fullyInitialized = true;
	}

	/**
	 * Process the methods of the interfaces and store references to them for quick invokation later
	 * 
	 * @param clazz
	 */
	protected void prepareMethods(Class clazz) {
		Method[] methods = clazz.getMethods();
		Method element = null;
		String fullMethodDeclaration = null;
		for (int i = 0; i < methods.length; i++) {
			element = methods[i];
			fullMethodDeclaration = element.toString();

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Adding method [" + fullMethodDeclaration + "]");
			}

			this.methods.put(fullMethodDeclaration, element);
		}
	}
}
