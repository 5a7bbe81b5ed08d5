package cern.accsoft.commons.core.jms.impl.server;

import cern.accsoft.commons.core.jms.impl.JmsCommandImpl;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Intercept the invocation of the publisher's methods and delegate it to the buffer executor.
 * 
 */
public class JmsListenerInterceptorImpl implements MethodInterceptor {
	private static final Log LOGGER = LogFactory.getLog(JmsListenerInterceptorImpl.class);

	protected JmsBufferedExecutorImpl executor;

	public Object invoke(MethodInvocation invocation) throws Throwable {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Intercepting an invocation [" + invocation + "]");
		}

		JmsCommandImpl command = new JmsCommandImpl(invocation.getMethod(), invocation.getArguments());

		executor.execute(command);

		// The invocation is only queued for sending, so no result is returned.
		return null;
	}

	public void setExecutor(JmsBufferedExecutorImpl executor) {
		this.executor = executor;
	}

}
