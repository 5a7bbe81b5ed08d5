package cern.accsoft.commons.core.jms.utils.sender.impl;

import cern.accsoft.commons.core.jms.utils.sender.JmsSender;

import java.io.Serializable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.util.Assert;

/**
 * 
 * Base class for senders that send objects to a Jms destination using a {@link JmsTemplate}.
 */
public abstract class AbstractJmsSender implements JmsSender {

	/**
	 * Used to send objects.
	 */
	private JmsTemplate jmsTemplate;
	
	/**
	 * Target Jms destination of the messages.
	 */
	private Destination jmsDestination;
	
	
	/**
	 * Default constructor which just needs to be parameterized using props setter methods.
	 */
	public AbstractJmsSender() {
	}
	
	/**
	 * This constructor will allow to instantiate de class using a {@link JmsTemplate} and a {@link Destination} objects.
	 * 
	 * @param jmsTemplate where are the Jms receiver
	 * @param jmsDestination type of Jms recipient 
	 */
	public AbstractJmsSender(JmsTemplate jmsTemplate, Destination jmsDestination) {
		Assert.notNull(jmsTemplate, "Jms template can't be null!");
		Assert.notNull(jmsDestination, "Jms destination can't be null!");
		this.jmsTemplate = jmsTemplate;
		this.jmsDestination = jmsDestination;
	}

	/**
	 * Target Jms destination (either Topic or Queue).
	 * 
	 * @return the jmsDestination
	 */
	public Destination getJmsDestination() {
		return jmsDestination;
	}

	/**
	 * @return the jmsTemplate
	 */
	public JmsTemplate getJmsTemplate() {
		return jmsTemplate;
	}
	
	/**
	 * @param jmsDestination
	 *            the jmsDestination to set
	 */
	public void setJmsDestination(Destination jmsDestination) {
		Assert.notNull(jmsDestination, "Jms destination can't be null!");
		this.jmsDestination = jmsDestination;
	}
	
	/**
	 * @param jmsTemplate
	 *            the jmsTemplate to set
	 */
	public void setJmsTemplate(JmsTemplate jmsTemplate) {
		Assert.notNull(jmsTemplate, "Jms template can't be null!");
		this.jmsTemplate = jmsTemplate;
	}
	
	/**
	 * This operation sends the object to register listeners.
	 * 
	 * @param toSend SHALL NOT BE <code>null</code>
	 */
	protected void sendJmsMessage(final Serializable toSend) {
		Assert.notNull(toSend);
		if (jmsTemplate != null && jmsDestination != null) {
			jmsTemplate.send(jmsDestination, new MessageCreator() {
				public Message createMessage(Session session) throws JMSException {
					ObjectMessage message = session.createObjectMessage();
					message=prepareMessage(message);
					message.setObject(toSend);
					return message;
				}
			});
		} else {
			throw new IllegalStateException("JmsTemplate and/or JmsDestination must be not null!");
		}
	}
	
	/**
	 * Allows to do some changes to the Jms message before sending it.
	 * 
	 * @param message to send
	 * @return the new message
	 * @throws JMSException 
	 */
	protected ObjectMessage prepareMessage(ObjectMessage message) throws JMSException{
		return message;
	}

}
