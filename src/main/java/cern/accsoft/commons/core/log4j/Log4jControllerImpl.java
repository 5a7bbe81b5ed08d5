/*
 * Lets a caller inspect and change log4j logger levels, appender thresholds and logger-to-appender
 * attachments at runtime, and later revert them. Before a logger or appender is first changed,
 * markAsChanged stores a snapshot of its state keyed by name, and later changes leave that
 * snapshot alone. undoAllChanges replays the snapshots and recreates direct appenders from the
 * log4j properties file found by loadProperties. Thresholds set through setAppenderLevel are also
 * kept by name, so appenders created later and the reported infos carry them. The listing methods
 * build LoggerInfo and AppenderInfo views by walking each logger and, while additivity holds, its
 * parents.
 */
package cern.accsoft.commons.core.log4j;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.config.PropertySetter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.OptionHandler;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Implemetation of {@link Log4jController}. Works by caching all original loggers and their appenders and then applying
 * modifications. All changes can then be rolled back by calling {@link #undoAllChanges()}.
 * 
 */
public class Log4jControllerImpl implements Log4jController {
    private static final Log LOGGER = LogFactory.getLog(Log4jControllerImpl.class);

    /**
     * Reported as the layout name when an appender needs no layout or has none set.
     */
    protected static final String NO_LAYOUT = "";

    /**
     * Reported as the pattern when the layout is not a PatternLayout.
     */
    private static final String NO_PATTERN = "(none)";

    /**
     * A snapshot of each logger taken at its first change, keyed by name. A key being present is
     * what marks the logger as changed and queues it for undo.
     */
    private Map<String, LoggerInfo> loggerOriginals = new HashMap<>();
    /**
     * The threshold snapshot of each appender, keyed by name, so appenders sharing a name share
     * one entry.
     */
    private Map<String, AppenderInfo> appenderOriginals = new HashMap<>();
    /**
     * The logger's own level when it was first changed, null when it had none: the LoggerInfo reports that as OFF.
     */
    private Map<String, Level> loggerOriginalLevels = new HashMap<>();

    /**
     * Keeps track of the latest appender levels
     */
    private Map<String, Level> appenderNewLevels = new HashMap<>();
    /**
     * True only while undoAllChanges runs, so that the level and appender calls it makes do not
     * record fresh snapshots of the state being restored.
     */
    private boolean undoingChanges;

    /**
     * Orders LoggerInfo objects by name only, so in a sorted set two loggers whose names match
     * ignoring case count as one.
     */
    static class LoggerInfoLoggerComparator implements Comparator<LoggerInfo> {
        private static final long serialVersionUID = 4615907529992500590L;

        /**
         * Pelase see {@link java.lang.Comparator#compare(T, T)}. Will use {@link StringLoggerComparator} to compare
         * logger names.
         */
        @Override
        public int compare(LoggerInfo first, LoggerInfo second) {
            return stringComparator.compare(first.getName(), second.getName());
        }

        private StringLoggerComparator stringComparator = new StringLoggerComparator();
    }

    static class StringLoggerComparator implements Comparator<String> {
        private static final long serialVersionUID = -4134859812516421251L;

        /**
         * Imitating the behaviour as documented in {@link java.lang.Comparator#compare(T, T)}, with special handling of
         * the "root" logger.
         * <p>
         * The root logger is the smallest of all. Comparison is case insensitive.
         */
        @Override
        public int compare(String first, String second) {
            // "root" in any case sorts first, e.g. ("ROOT", "a.b") gives -1, ("root", "Root")
            // gives 0 and ("a", "root") gives 1.
            if ("root".equalsIgnoreCase(first)) {
                if (first.equalsIgnoreCase(second)) {
                    return 0;
                }
                return -1;
            }

            if ("root".equalsIgnoreCase(second)) {
                return 1;
            }

            // Otherwise the order is plain case-insensitive, e.g. "com.a" sorts before "com.B".
            return first.compareToIgnoreCase(second);
        }
    }

    /**
     * Creates appender configured in given {@code props}.
     * 
     * @param props
     *            configuration properties
     * @param appenderName
     *            name of the appender to be configured
     * @return created appender
     */
    private Appender createAppender(Properties props, String appenderName) {
        Appender appender = null;
        // For an appender named FILE this gives the keys log4j.appender.FILE and
        // log4j.appender.FILE.layout.
        String prefix = "log4j.appender." + appenderName;
        String layoutPrefix = prefix + ".layout";

        // The class name is read from the property at the prefix key. With no usable class the
        // default of null is returned, which leads to the check below.
        appender = (Appender) OptionConverter.instantiateByKey(props, prefix, org.apache.log4j.Appender.class, null);

        if (appender == null) {
            LogLog.error("Could not instantiate appender named \"" + appenderName + "\".");
            throw new Log4jControllerRuntimeException("Could not instantiate appender named \"" + appenderName + "\".");
        }
        appender.setName(appenderName);

        // Only OptionHandler appenders get a layout and bean properties from the file; any other
        // appender is returned with just its name set.
        if (appender instanceof OptionHandler) {
            if (appender.requiresLayout()) {
                Layout layout = (Layout) OptionConverter.instantiateByKey(props, layoutPrefix, Layout.class, null);
                if (layout != null) {
                    appender.setLayout(layout);
                    LogLog.debug("Parsing layout options for \"" + appenderName + "\".");
                    // Properties under the layout prefix, e.g.
                    // log4j.appender.FILE.layout.ConversionPattern, are set on the layout bean.
                    PropertySetter.setProperties(layout, props, layoutPrefix + ".");
                    LogLog.debug("End of parsing for \"" + appenderName + "\".");
                }
            }
            PropertySetter.setProperties(appender, props, prefix + ".");
            LogLog.debug("Parsed \"" + appenderName + "\" options.");
        }
        return appender;
    }

    /**
     * @see cern.accsoft.commons.core.log4j.Log4jController#setLogLevel(java.lang.String, int)
     */
    @Override
    public synchronized void setLogLevel(String loggerName, int level) {
        // Level.toLevel falls back to DEBUG when the value names no level, e.g. "VERBOSE" or an
        // unknown int.
        setLogLevel(loggerName, Level.toLevel(level));
    }

    /**
     * @see cern.accsoft.commons.core.log4j.Log4jController#setLogLevel(java.lang.String, java.lang.String)
     */
    @Override
    public synchronized void setLogLevel(String loggerName, String level) {
        setLogLevel(loggerName, Level.toLevel(level));
    }

    @Override
    public synchronized void setAppenderLevel(String appenderName, int levelAsInt) {
        setAppenderLevel(appenderName, Level.toLevel(levelAsInt));
    }

    @Override
    public synchronized void setAppenderLevel(String appenderName, String levelAsString) {
        setAppenderLevel(appenderName, Level.toLevel(levelAsString));
    }

    /**
     * The snapshot is taken before setLevel; done afterwards, it would record the new level as the
     * original.
     */
    private void setLogLevel(String loggerName, Level level) {
        Logger log = getLogger(loggerName);
        markAsChanged(log);
        log.setLevel(level);
    }

    /**
     * Searches every appender attached anywhere in the hierarchy by exact name. Only the first
     * match in the set's unspecified order is changed. The new level is also stored in
     * appenderNewLevels, so later same-name appenders and reported infos carry it.
     */
    private void setAppenderLevel(String appenderName, Level level) throws IllegalArgumentException {
        Set<Appender> appenders = getAllRegisteredAppenders();
        for (Appender appender : appenders) {
            if (appender.getName().equals(appenderName)) {
                if (appender instanceof AppenderSkeleton) {
                    // The old threshold is recorded before it is overwritten.
                    markAsChanged(appender);
                    ((AppenderSkeleton) appender).setThreshold(level);
                    this.appenderNewLevels.put(appender.getName(), level);
                    return;
                } else {
                    throw new IllegalArgumentException("The appender " + appenderName + " does not support levels.");
                }
            }
        }
        throw new IllegalArgumentException("The appender " + appenderName + " is not registered.");
    }

    /**
     * Only the first change records anything, so the oldest state is what undo restores.
     */
    private void markAsChanged(Logger log) {
        if (!undoingChanges && !loggerOriginals.containsKey(log.getName())) {
            LoggerInfo info = createLoggerInfo(log);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Marking log as changed: " + log.getName());
            }

            loggerOriginals.put(log.getName(), info);
            loggerOriginalLevels.put(log.getName(), log.getLevel());
        }
    }

    private void markAsChanged(Appender appender) {
        if (!undoingChanges && !appenderOriginals.containsKey(appender.getName())) {
            AppenderInfo appenderInfo =
                    new AppenderInfoImpl(appender.getName(), getAppenderLevel(appender), appender.getClass()
                            .getSimpleName(), getAppenderLayout(appender), getAppenderPattern(appender), true);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Marking appender as changed: " + appender.getName());
            }

            appenderOriginals.put(appender.getName(), appenderInfo);
        }
    }

    private Logger getLogger(String loggerName) {
        // Only the exact name "root" maps to the root logger; "ROOT" would give an ordinary logger
        // of that name.
        if ("root".equals(loggerName)) {
            return Logger.getRootLogger();
        }
        return Logger.getLogger(loggerName);
    }

    /**
     * @see cern.accsoft.commons.core.log4j.Log4jController#addAppender(java.lang.String, java.lang.String)
     */
    @Override
    public synchronized void addAppender(String loggerName, String appenderKey) {
        Logger log = getLogger(loggerName);

        // If the logger already reaches an appender of that name, directly or through additive
        // parents, nothing is changed and no snapshot is taken. For example, CONSOLE on root
        // already covers an additive logger a.b.
        for (AppenderInfo appenderInfo : listAllAppenders(log)) {
            if (appenderInfo.getName().equals(appenderKey)) {
                return;
            }
        }

        Properties props;
        try {
            // The configuration is reread on every call, so the appender reflects the file's
            // current content.
            props = loadProperties();
        } catch (IOException e) {
            throw new Log4jControllerRuntimeException(e);
        }

        Appender appender = createAppender(props, appenderKey);

        // if we have a stored threshold for this appender, we use it overriding the one from the original config
        Level modifiedLevel = this.appenderNewLevels.get(appender.getName());
        // The stored threshold is applied before the appender is attached, so the first event it
        // sees is already filtered by it.
        if (modifiedLevel != null) {
            ((AppenderSkeleton) appender).setThreshold(modifiedLevel);
        }

        // The snapshot is taken before the appender is attached, so undo rebuilds the logger
        // without it.
        markAsChanged(log);
        log.addAppender(appender);
    }

    /**
     * @return the properties used for log4j initialization (usually found by log4j
     * @throws IOException
     *             in case the properties cannot be loaded.
     */
    Properties loadProperties() throws IOException {
        // The resource name is the log4j.configuration system property, else log4j.properties.
        // DefaultResourceLoader treats a plain name as a classpath resource and honours classpath:
        // and URL prefixes.
        String resourceName = System.getProperty(LogManager.DEFAULT_CONFIGURATION_KEY,
                LogManager.DEFAULT_CONFIGURATION_FILE);
        Resource resource = new DefaultResourceLoader().getResource(resourceName);
        return PropertiesLoaderUtils.loadProperties(resource);
    }

    /**
     * @see cern.accsoft.commons.core.log4j.Log4jController#removeAppender(java.lang.String, java.lang.String)
     */
    @Override
    public synchronized void removeAppender(String loggerName, String appenderKey) {
        Logger log = getLogger(loggerName);
        // Only a direct appender of that name is detached, and inherited ones are untouched. A
        // snapshot is taken even when no such appender is attached.
        markAsChanged(log);
        log.removeAppender(appenderKey);
    }

    /**
     * @see cern.accsoft.commons.core.log4j.Log4jController#listAppenders(java.lang.String)
     */
    @Override
    public synchronized List<String> listAppenders(String loggerName) {
        // Direct appenders come first, then inherited ones, so a name attached at two levels
        // appears twice.
        List<AppenderInfo> allAppenders = listAllAppenders(getLogger(loggerName));
        List<String> allAppenderNames = new LinkedList<>();
        for (AppenderInfo appenderInfo : allAppenders) {
            allAppenderNames.add(appenderInfo.getName());
        }
        return allAppenderNames;
    }

    /**
     * Recurses up the hierarchy. If additive logger a.b has FILE and root has CONSOLE, the result
     * is [FILE, CONSOLE]; with additivity off it is [FILE].
     */
    private List<AppenderInfo> listAllAppenders(Category log) {
        List<AppenderInfo> names = listDirectAppenders(log);
        names.addAll(listInheritedAppenders(log));
        return names;
    }

    private List<AppenderInfo> listDirectAppenders(Category log) {
        List<AppenderInfo> appenderInfoList = new LinkedList<>();
        Enumeration<Appender> appenders = log.getAllAppenders();
        while (appenders.hasMoreElements()) {
            Appender appender = appenders.nextElement();
            // An appender counts as changed when a threshold snapshot exists under its name.
            boolean isChanged = appenderOriginals.containsKey(appender.getName());
            AppenderInfo appenderInfo =
                    new AppenderInfoImpl(appender.getName(), getAppenderLevel(appender), appender.getClass()
                            .getSimpleName(), getAppenderLayout(appender), getAppenderPattern(appender), isChanged);
            appenderInfoList.add(appenderInfo);
        }
        return appenderInfoList;
    }

    protected final Level getAppenderLevel(Appender appender) {
        Level level;
        if (appender instanceof AppenderSkeleton) {
            Priority threshold = ((AppenderSkeleton) appender).getThreshold();
            // The threshold is converted by name with ALL as the fallback, and a missing threshold
            // also counts as ALL, as does any appender that is not an AppenderSkeleton.
            level = threshold == null ? Level.ALL : Level.toLevel(threshold.toString(), Level.ALL);
        } else {
            level = Level.ALL;
        }
        return level;
    }

    private final String getAppenderLayout(Appender appender) {
        if (appender.requiresLayout()) {
            return appender.getLayout() == null ? NO_LAYOUT : appender.getLayout().getClass().getSimpleName();
        } else {
            return NO_LAYOUT;
        }
    }

    private String getAppenderPattern(Appender appender) {
        Layout layout = appender.getLayout();
        String pattern;
        if (layout instanceof PatternLayout) {
            pattern = ((PatternLayout) layout).getConversionPattern();
        } else {
            pattern = NO_PATTERN;
        }
        return pattern;
    }

    /**
     * Root has no parent, which ends the recursion; a non-additive logger stops it early.
     */
    private List<AppenderInfo> listInheritedAppenders(Category log) {
        List<AppenderInfo> names = new LinkedList<>();
        if (log.getAdditivity() && log.getParent() != null) {
            names.addAll(listAllAppenders(log.getParent()));
        }
        return names;
    }

    /**
     * @see cern.accsoft.commons.core.log4j.Log4jController#listLoggers()
     */
    @Override
    public synchronized List<LoggerInfo> listLoggers() {
        // Copies the sorted set, so the list starts with root and then follows the comparator's
        // order.
        return new ArrayList<>(listLoggersSorted());
    }

    /**
     * @see cern.accsoft.commons.core.log4j.Log4jController#listLoggersAsStrings()
     */
    @Override
    public synchronized List<String> listLoggersAsStrings() {
        SortedSet<LoggerInfo> loggerInfos = listLoggersSorted();
        assert loggerInfos != null;
        List<String> loggerNames = new ArrayList<>();
        for (LoggerInfo loggerInfo : loggerInfos) {
            loggerNames.add(loggerInfo.getName());
        }
        return loggerNames;
    }

    /**
     * @return list of all loggers sorted alphabetically
     */
    private SortedSet<LoggerInfo> listLoggersSorted() {
        SortedSet<LoggerInfo> ret = new TreeSet<>(new LoggerInfoLoggerComparator());
        // Root is added explicitly because LogManager.getCurrentLoggers does not include it.
        ret.add(createLoggerInfo(Logger.getRootLogger()));
        Enumeration<Logger> loggers = LogManager.getCurrentLoggers();
        while (loggers.hasMoreElements()) {
            Logger log = loggers.nextElement();

            LoggerInfo info = createLoggerInfo(log);

            ret.add(info);
        }
        return ret;
    }

    private LoggerInfo createLoggerInfo(Logger log) {
        List<AppenderInfo> directAppenders = listDirectAppenders(log);
        List<AppenderInfo> inheritedAppenders = listInheritedAppenders(log);
        Level level = log.getLevel();
        if (level == null) {
            level = Level.OFF;
        }
        // A logger counts as changed when a snapshot of it exists.
        boolean isChanged = loggerOriginals.containsKey(log.getName());

        LoggerInfoImpl info =
                new LoggerInfoImpl(log.getName(), level, directAppenders, inheritedAppenders, isChanged);
        return info;
    }

    /**
     * @see cern.accsoft.commons.core.log4j.Log4jController#findAppenderInfos()
     */
    @Override
    public synchronized Set<AppenderInfo> findAppenderInfos() {
        HashSet<AppenderInfo> appenders = new HashSet<>();
        // The infos are rebuilt on every call from the live appenders, so the latest threshold
        // recorded by setAppenderLevel is laid over each before they are collected.
        for (LoggerInfo info : listLoggers()) {
            List<AppenderInfo> appenderInfoList = info.getAppenders();

            // we need to set the latest level. this is a bit nasty!
            for (AppenderInfo appenderInfo : appenderInfoList) {
                Level modifiedLevel = this.appenderNewLevels.get(appenderInfo.getName());
                if (modifiedLevel != null) {
                    ((AppenderInfoImpl) appenderInfo).setLevel(modifiedLevel);
                }
            }

            appenders.addAll(appenderInfoList);
        }
        return appenders;
    }

    /**
     * @see cern.accsoft.commons.core.log4j.Log4jController#findAppenders()
     */
    @Deprecated
    @Override
    public synchronized Set<String> findAppenders() {
        HashSet<String> appenderNames = new HashSet<>();
        // A set is used because an appender reached from several loggers should be listed once.
        for (LoggerInfo loggerInfo : listLoggers()) {
            for (AppenderInfo appenderInfo : loggerInfo.getAppenders()) {
                appenderNames.add(appenderInfo.getName());
            }
        }
        return appenderNames;
    }

    /**
     * @see cern.accsoft.commons.core.log4j.Log4jController#undoAllChanges()
     */
    @Override
    public synchronized void undoAllChanges() {
        // The flag is set before any restoring call, and the finally block clears it even when an
        // appender cannot be recreated.
        undoingChanges = true;

        try {
            // Each entry is removed only after its logger is rebuilt. If an exception stops the
            // loop, restored loggers are gone from the map and the rest stay queued for the next
            // call.
            Iterator<Map.Entry<String, LoggerInfo>> iter = loggerOriginals.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<String, LoggerInfo> entry = iter.next();
                String loggerName = entry.getKey();
                LoggerInfo loggerInfo = entry.getValue();

                // Each logger gets its own original level back (none if it had none) and is then
                // rebuilt from scratch. Its direct appenders are recreated by name from the
                // configuration file; a name not found there throws Log4jControllerRuntimeException.
                setLogLevel(loggerName, loggerOriginalLevels.get(loggerName));

                // The appenders are detached without closing them, as other loggers may share them.
                Logger log = getLogger(loggerName);
                // Collections.list copies the enumeration first, so detaching does not disturb the
                // iteration.
                for (Object appender : Collections.list(log.getAllAppenders())) {
                    log.removeAppender((Appender) appender);
                }

                // Recreated appenders still get the overridden thresholds from appenderNewLevels,
                // which is cleared only after this loop. The threshold reset below then overwrites
                // them. A name the logger still reaches through its parents is skipped.
                for (AppenderInfo appender : loggerInfo.getDirectAppenders()) {
                    addAppender(loggerName, appender.getName());
                }

                iter.remove();
                loggerOriginalLevels.remove(loggerName);
            }

            // Thresholds are reset after the loggers are rebuilt, and only for appenders still
            // registered, every instance of a name included. Entries for any others stay in
            // appenderOriginals. The cast holds because originals are only recorded for
            // AppenderSkeleton appenders.
            Set<Appender> registeredAppenders = getAllRegisteredAppenders();
            Set<String> restoredNames = new HashSet<>();
            for (Appender appender : registeredAppenders) {
                AppenderInfo appenderInfo = appenderOriginals.get(appender.getName());
                if (appenderInfo == null) {
                    continue;
                }
                ((AppenderSkeleton) appender).setThreshold(appenderInfo.getLevel());
                restoredNames.add(appender.getName());
            }
            // Names are removed after the loop, not inside it, so every same-name instance finds
            // the snapshot.
            appenderOriginals.keySet().removeAll(restoredNames);

            // Cleared so that later addAppender calls use the file's threshold again.
            appenderNewLevels.clear();

        } finally {
            undoingChanges = false;
        }
    }

    /**
     * @see cern.accsoft.commons.core.log4j.Log4jController#getLoggerInfo(java.lang.String)
     */
    @Override
    public synchronized LoggerInfo getLoggerInfo(String loggerName) {
        // Null is rejected here, before it reaches Logger.getLogger.
        if (loggerName == null) {
            throw new IllegalArgumentException("Logger name cannot be null");
        }
        return createLoggerInfo(getLogger(loggerName));
    }

    /**
     * getCurrentLoggers omits root, so root's appenders are added separately. The set keeps an
     * appender attached to several loggers only once.
     */
    private synchronized Set<Appender> getAllRegisteredAppenders() {
        Enumeration<Logger> loggers = LogManager.getCurrentLoggers();
        Set<Appender> appenders = new HashSet<>();
        while (loggers.hasMoreElements()) {
            Enumeration<Appender> someAppenders = loggers.nextElement().getAllAppenders();
            while (someAppenders.hasMoreElements()) {
                appenders.add(someAppenders.nextElement());
            }
        }
        Enumeration<Appender> rootAppenders = LogManager.getRootLogger().getAllAppenders();
        while (rootAppenders.hasMoreElements()) {
            appenders.add(rootAppenders.nextElement());
        }
        return appenders;
    }

    /*
     * (non-Javadoc)
     * @see cern.accsoft.commons.core.log4j.Log4jController#getLogLevel(java.lang.String)
     */
    @Override
    public String getLogLevel(String loggerName) {
        // A logger without its own level reports OFF, e.g. an untouched logger a.b that only
        // inherits its level gives "OFF".
        return getLoggerInfo(loggerName).getLevel().toString();
    }

}
