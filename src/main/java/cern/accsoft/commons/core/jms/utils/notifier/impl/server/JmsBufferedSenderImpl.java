package cern.accsoft.commons.core.jms.utils.notifier.impl.server;

import cern.accsoft.commons.core.concurrent.DaemonThreadFactory;
import cern.accsoft.commons.core.jms.utils.sender.impl.GenericJmsBufferedSenderImpl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.util.Assert;

/**
 * 
 * This sends the elements to a broker topic using Jms protocol.
 * 
 * The send operation is invoked periodically, so the sender does not wait for the buffer to be full before
 * sending.
 * 
 */
public class JmsBufferedSenderImpl extends GenericJmsBufferedSenderImpl {

	/**
	 * Jms message type.
	 */
	private static final String JMS_MESSAGE_TYPE = "jmsMdpMessage";

	private static final Log LOGGER = LogFactory.getLog(JmsBufferedSenderImpl.class);

	//wait time before the first time (executed only one time)
	private final long delay;

	//wait time between two calls to the periodic send
	private final long period;
	
	private long messageNumber ;

	//Id of the server, sent with each message
	private String serverId = "NONE";
	
	/**
	 * Creates the element before checking if all fields were associated by DI
	 * 
	 * @param queueSize
	 * @param maxMessageSize
	 * @param delayTime
	 * @param periodTime
	 */
	public JmsBufferedSenderImpl(int queueSize, int maxMessageSize, int delayTime, int periodTime) {
		super(queueSize, maxMessageSize,  Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory()));
		Assert.isTrue(delayTime>=0, "Delay time must be grater or equal 0!");
		Assert.isTrue(periodTime>0, "Period time must be grater than 0!");
		this.delay = delayTime;
		this.period = periodTime;
	}

	/**
	 * Creates the element before checking if all fields were associated by DI
	 * 
	 * @param jmsTemplate
	 * @param jmsDestination
	 * @param queueSize
	 * @param maxMessageSize
	 * @param delayTime
	 * @param periodTime
	 */
	public JmsBufferedSenderImpl(JmsTemplate jmsTemplate, Destination jmsDestination, int queueSize, int maxMessageSize, int delayTime, int periodTime) {
		super(jmsTemplate, jmsDestination, queueSize, maxMessageSize,  Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory()));
		Assert.isTrue(delayTime>=0, "Delay time must be grater or equal 0!");
		Assert.isTrue(periodTime>0, "Period time must be grater than 0!");
		this.delay = delayTime;
		this.period = periodTime;
	}
	
	/**
	 * After initialization we can use this object. The periodic task runs on a daemon thread, which does not keep the
	 * JVM from exiting.
	 */
	public void init(){
		Assert.isInstanceOf(ScheduledExecutorService.class, getExecutor());
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug(String.format("Schedule a periodic task with delay [%d] and period [%d] for %s", delay, period, this));
		}
		ScheduledExecutorService scheduledExecutorService=(ScheduledExecutorService) getExecutor();
		//Schedule a periodic task
		scheduledExecutorService.scheduleWithFixedDelay(new Runnable(){
			@Override
			public void run(){
				sendAll();
			}
		}, delay, period, TimeUnit.MILLISECONDS);
	}

	
	
	/**
	 * @return  the serverId
	 */
	public String getServerId() {
		return serverId;
	}
	
	/**
	 * @param serverId the serverId to set
	 */
	public void setServerId(String serverId) {
		Assert.notNull(serverId, "Server id can't be null!");
		this.serverId = serverId;
	}
	
	@Override
	protected ObjectMessage prepareMessage(ObjectMessage message) throws JMSException{
		message.setJMSType(JMS_MESSAGE_TYPE);
		message.setLongProperty("MESSAGE_NUMBER", messageNumber++);
		message.setStringProperty("SERVER_ID", serverId);
		return message;
	}
	
}
