/*
 * Holds what is known of one log4j appender and tells appenders apart by name alone: equals and
 * hashCode read only the name, so a set of these keeps one entry per appender name whatever its
 * level, class or layout. The level is the only field that can change after construction.
 */
package cern.accsoft.commons.core.log4j;

import java.io.Serializable;

import org.apache.log4j.Level;

/**
 * Class used to store appenders' information. Appenders are told apart by name alone.
 */
public class AppenderInfoImpl implements Serializable, AppenderInfo {

    private static final long serialVersionUID = 1L;
    private final String name;
    /**
     * Not final, so setLevel can change it; since equality ignores it, changing it does not move
     * the object within a hash set.
     */
    private Level level;
    private final String className;
    private final String layout;
    private final String pattern;
    private final boolean changed;

    public AppenderInfoImpl(final String name, final Level level, final String className, final String layout,
            final String pattern, final boolean changed) {
        this.name = name;
        this.level = level;
        this.className = className;
        this.layout = layout;
        this.pattern = pattern;
        this.changed = changed;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getLayout() {
        return layout;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public boolean equals(Object that) {
        // instanceof is false for null, so equals(null) gives false.
        return that instanceof AppenderInfoImpl && ((AppenderInfoImpl) that).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * The name alone: it is the key the controller takes for the appender.
     */
    @Override
    public String toString() {
        return name;
    }
}
