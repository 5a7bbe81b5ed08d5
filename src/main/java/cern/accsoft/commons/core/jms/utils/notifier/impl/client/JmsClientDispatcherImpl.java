/*
 * Replays method-call commands, received as Jms object messages, on local listener objects.
 * setListeners must run first: it files each listener under every interface it implements,
 * super-interfaces included, and records those interfaces' methods by their full declaration.
 * Until then onMessage drops every message. onMessage looks up listeners by each command's
 * declaring class name, and updateListeners invokes the matching method on each of them. Both
 * public entry points are synchronized, so no message is dispatched while listeners are being
 * replaced.
 */
package cern.accsoft.commons.core.jms.utils.notifier.impl.client;

import cern.accsoft.commons.core.jms.utils.notifier.JmsClientDispatcher;
import cern.accsoft.commons.core.jms.JmsCommand;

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
 * Handles a return message from a Jms topic.
 */
public class JmsClientDispatcherImpl implements MessageListener, JmsClientDispatcher {

	private static final Log LOGGER = LogFactory.getLog(JmsClientDispatcherImpl.class);

	/**
	 * -1 means no message has been seen yet, so the first message never triggers the ordering
	 * error.
	 */
	private long lastMessageNumber = -1;

	private final Map<String, List<Object>> listeners = new HashMap<String, List<Object>>();

	/**
	 * Keyed by Method.toString(). It is never cleared, so it only grows across setListeners calls.
	 */
	private final Map<String, Method> methods = new HashMap<String, Method>();

	private boolean fullyInitialized = false;

	public synchronized void onMessage(Message m) {
		if (!fullyInitialized) {
			return;
		}
		// Assumes an ObjectMessage whose payload is an ArrayList of commands.
		ObjectMessage message = (ObjectMessage) m;
		try {
			long messageNumber = message.getLongProperty("MESSAGE_NUMBER");
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Message received nr [" + messageNumber + "]");
			}
			// With the last number at 4, a message numbered 5 passes silently, while 7 (gap) or 3
			// (out of order) logs the error. Either way the message is still dispatched and
			// becomes the new reference.
			if (lastMessageNumber != -1 && lastMessageNumber != (messageNumber - 1) && LOGGER.isErrorEnabled()) {
				LOGGER.error("Messages are not comming in order or are lost!");
			}
			lastMessageNumber = messageNumber;
			ArrayList<?> elements = (ArrayList<?>) message.getObject();
			String className = null;
			ArrayList<?> impls = null;
			int size = elements.size();
			JmsCommand command;
			for (int i = 0; i < size; i++) {
				command = (JmsCommand) elements.get(i);
				className = command.getDeclaringClassName();
				impls = (ArrayList<?>) listeners.get(className);
				if (impls != null) {
					updateListeners(command, impls);
				}
				else {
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
	 * Dispatches the commands received
	 * 
	 * @param command the command to dispatch
	 * @param impls the listeners to invoke the command on
	 */
	protected void updateListeners(JmsCommand command, ArrayList<?> impls) {
		// The method comes from the registry, not from the listener's class, so each listener must
		// implement the declaring interface.
		Method method = methods.get(command.getFullMethodDeclaration());
		if (method != null) {
			int size = impls.size();
			Object listener;
			for (int i = 0; i < size; i++) {
				listener = impls.get(i);
				try {
					// A failure in one listener is logged and the remaining listeners still run.
					method.invoke(listener, command.getMethodParams());
				} catch (Exception ex) {
					if (LOGGER.isErrorEnabled()) {
						LOGGER.error(ex);
					}
				}
			}
		}
		else {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error("Wrong method declaration [" + command.getFullMethodDeclaration() + "]");
			}
		}
	}

	public synchronized void setListeners(Collection<? extends Object> listeners) {
		Iterator<? extends Object> iter = listeners.iterator();
		// Only the listener index is rebuilt; registered methods stay.
		this.listeners.clear();
		while (iter.hasNext()) {
			Object element = iter.next();
			List<Class<?>> interfaces = new ArrayList<Class<?>>(ClassUtils.getAllInterfacesForClassAsSet(element.getClass()));
			String className = null;
			// The list grows while it is iterated, so the whole interface hierarchy gets walked.
			// For example, a listener implementing B, where B extends A, is filed under both B and
			// A.
			for (int i = 0; i < interfaces.size(); i++) {
				Class<?> element0 = interfaces.get(i);
				for (Class<?> superInterface : element0.getInterfaces()) {
					if (!interfaces.contains(superInterface)) {
						interfaces.add(superInterface);
					}
				}
				className = element0.getName();
				List<Object> impls = this.listeners.get(className);
				if (impls == null) {
					impls = new ArrayList<Object>();
					this.listeners.put(className, impls);
				}
				// A listener passed twice is added twice and gets each call twice.
				impls.add(element);
				prepareMethods(element0);
			}
		}
		// Even an empty collection enables dispatching, leaving every command unmatched.
		fullyInitialized = true;
	}

	/**
	 * Prepares the methods that can be invoked if the server sends a method to update.
	 * 
	 * @param clazz the interface whose methods are registered
	 */
	protected void prepareMethods(Class<?> clazz) {
		// getMethods includes inherited methods. Because the key names the declaring class, a
		// repeated put only overwrites the same method.
		Method[] methods = clazz.getMethods();
		Method element;
		for (int i = 0; i < methods.length; i++) {
			element = methods[i];
			String fullMethodDeclaration = element.toString();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Adding method [" + fullMethodDeclaration + "]");
			}
			this.methods.put(fullMethodDeclaration, element);
		}

	}

}
