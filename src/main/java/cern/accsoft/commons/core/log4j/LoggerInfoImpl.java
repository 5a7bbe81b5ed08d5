package cern.accsoft.commons.core.log4j;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.springframework.util.Assert;

/**
 * Class used to store loggers' information
 */
public class LoggerInfoImpl implements Serializable, LoggerInfo {
	
	/**
	 * The level is kept as its int value; getLevel rebuilds it with Level.toLevel, which yields
	 * DEBUG when no standard level has that value.
	 */
	private static final long serialVersionUID = -2908010605995978419L;
    private final String name;
    private final int level;
    private final List<AppenderInfo> directAppenders;
    private final List<AppenderInfo> inheritedAppenders;
    private final boolean changed;
    
    /**
     * Unique constructor.
     * 
     * @param loggerName The name of the logger (e.g. <code>cern.accsoft</code>)
     * @param loggerLevel The level of the logger (i.e. the minimal level to be displayed)
     * @param directAppenders Appenders attached directly to this logger
     * @param inheritedAppenders Appenders inherited from higher level loggers
     * @param changed <code>true</code> if the logger is not the default configuration
     */
    public LoggerInfoImpl(
    	final String loggerName, 
    	final Level loggerLevel,
        final List<AppenderInfo> directAppenders, 
        final List<AppenderInfo> inheritedAppenders,
        final boolean changed) {
    	
    	// Only the name is checked; a null level fails on the next line, and both appender lists
    	// are kept as given, not copied.
    	Assert.notNull(loggerName);
    	name = loggerName;
    	level = loggerLevel.toInt();
    	this.directAppenders = directAppenders;
    	this.inheritedAppenders = inheritedAppenders;
        this.changed = changed;
    }

    /**
     * @see cern.accsoft.commons.core.log4j.LoggerInfo#getName()
     */
    public String getName() {
		return name;
	}
    
    /**
     * @see cern.accsoft.commons.core.log4j.LoggerInfo#getLevel()
     */
    public Level getLevel() {
    	return Level.toLevel(level);
    }
    /**
     * @see cern.accsoft.commons.core.log4j.LoggerInfo#getAppenders()
     */
    public List<AppenderInfo> getAppenders() {
    	// A new list on every call, direct appenders first, then inherited ones, returned
    	// read-only.
    	List<AppenderInfo> ret = new LinkedList<AppenderInfo>();
    	ret.addAll(directAppenders);
    	ret.addAll(inheritedAppenders);
    	return Collections.unmodifiableList(ret);
    }

    /**
     * @see cern.accsoft.commons.core.log4j.LoggerInfo#getDirectAppenders()
     */
    public List<AppenderInfo> getDirectAppenders() {
    	// Read-only view over the list passed in: later changes made through that list still show
    	// here.
    	return Collections.unmodifiableList(directAppenders);
    }
    
    /**
     * @see cern.accsoft.commons.core.log4j.LoggerInfo#getInheritedAppenders()
     */
    public List<AppenderInfo> getInheritedAppenders() {
    	return Collections.unmodifiableList(inheritedAppenders);
    }
    
    /**
     * @see cern.accsoft.commons.core.log4j.LoggerInfo#isChanged()
     */
    public boolean isChanged() {
        return changed;
    }
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
	public boolean equals(Object that) {
    	if(this == that) {
    		return true;
    	}else if (! (that instanceof LoggerInfoImpl)) {
    		return false;
    	}
    	LoggerInfoImpl otherLogger = (LoggerInfoImpl) that;
    	// Equality rests on name and level alone; appenders and the changed flag are ignored.
    	// hashCode uses only the name, which stays consistent with this.
    	return otherLogger.getName().equals(name) && otherLogger.getLevel().toInt() == level;
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
	public int hashCode() {
    	return name.hashCode();
    }
    
    /**
     * The toString representation contains only the name of the logger.
     * 
     * @return The name of the logger.
     */
    @Override
	public String toString() {
    	return name;
    }
}
