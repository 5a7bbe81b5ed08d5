package cern.accsoft.commons.core.jms.impl.server;

import cern.accsoft.commons.core.jms.JmsCommand;

import java.util.concurrent.Executors;

/**
 * Buffer tasks in the queue before to execute them.
 * 
 */
public class JmsBufferedExecutorImpl extends GenericTimeBasedJmsBufferedExecutorImpl<JmsCommand> {

	public JmsBufferedExecutorImpl() {
	}

	public JmsBufferedExecutorImpl(int queueSize, int maxMessageSize, int delayTime, int periodTime) {
		super(queueSize, maxMessageSize, delayTime, periodTime);
	}

	@Override
	public void init() {
		// set before the observer is created in super.init(), which hands it this service
		service = Executors.newSingleThreadExecutor();
		super.init();
	}
}
