package cern.accsoft.commons.core.jms.server;

/**
 * This interface should be used by those classes that want to use a buffer to send some elements
 * using Jms protocol. All elements to be sent should be put to a buffer.
 * 
 * Please take a look at implementations of this interface to have an overview of the several ways you can choose to send
 * messages with Jms.
 * 
 * @param <QueueElementType> type of the elements put to the buffer
 */
public interface JmsBufferedExecutor<QueueElementType> {

    /**
     * This method should be called to keep track this new element.
     * 
     * @param queueElement the element to keep track of
     */
	void execute(QueueElementType queueElement) ;

}
