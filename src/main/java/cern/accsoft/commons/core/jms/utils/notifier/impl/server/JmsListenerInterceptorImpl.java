package cern.accsoft.commons.core.jms.utils.notifier.impl.server;

import cern.accsoft.commons.core.jms.utils.notifier.impl.JmsCommandImpl;
import cern.accsoft.commons.core.jms.utils.sender.JmsSender;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Intercepts listener invocations and sends each of them as a Jms command through the {@link JmsSender}.
 */
public class JmsListenerInterceptorImpl implements MethodInterceptor {

	private static final Log LOGGER = LogFactory.getLog(JmsListenerInterceptorImpl.class);

	protected JmsSender jmsSender;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
	 */

	public Object invoke(MethodInvocation invocation) throws Throwable {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Intercepting an invocation [" + invocation + "]");
		}
		JmsCommandImpl command = new JmsCommandImpl(invocation.getMethod(), invocation.getArguments());
		jmsSender.send(command);
		return null;
	}

	/**
	 * @param jmsSender
	 *            the jmsSender to set
	 */
	public void setJmsSender(JmsSender jmsSender) {
		this.jmsSender = jmsSender;
	}

}
