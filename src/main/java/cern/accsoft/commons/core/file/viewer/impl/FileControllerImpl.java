/*
 * Serves files under a base directory to clients by integer id. openFile and openFiles check the
 * path, create a self-closing descriptor and store it under its id; the other calls look the id up
 * through getFileDescriptor and delegate reading and grepping to it. A background task drops
 * descriptors whose own timers have closed them. The public methods and that cleanup task all
 * synchronize on the instance, so filesOpened is only touched under one lock.
 */
package cern.accsoft.commons.core.file.viewer.impl;

import cern.accsoft.commons.core.concurrent.DaemonThreadFactory;
import cern.accsoft.commons.core.file.FileGrepMode;
import cern.accsoft.commons.core.file.viewer.FileController;
import cern.accsoft.commons.core.file.viewer.FileInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Note: This class is <code>thread-safe</code>.
 */
public class FileControllerImpl implements FileController {

    /**
     * Directory every opened file must resolve inside; the constructor rejects it unless it exists
     * and is a directory.
     */
    private File basePath;

    /** Opened files mapped by their id */
    private Map<Integer, AutoCloseBufferedRandomAccessFile> filesOpened;

    private ScheduledExecutorService timer;

    public FileControllerImpl(String path) {
	this.basePath = new File(path);
	checkFile(basePath, true);
	this.filesOpened = new HashMap<Integer, AutoCloseBufferedRandomAccessFile>();
	this.timer = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
	// Every second, after a first delay of 100 ms, drops the descriptors closed by their own
	// timer. The daemon thread does not keep the JVM from exiting.
	this.timer.scheduleAtFixedRate(new Runnable() {
	    @Override
	    public void run() {
		cleanupClosedFiles();
	    }
	}, 100, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Removes all entries of the filesOpened map whose files have been closed.
     */
    synchronized private void cleanupClosedFiles() {
	// Runs on the timer thread; the instance lock keeps it from interleaving with the public
	// methods that read and change filesOpened.
	Iterator<Entry<Integer, AutoCloseBufferedRandomAccessFile>> iter = filesOpened
		.entrySet().iterator();
	while (iter.hasNext()) {
	    Entry<Integer, AutoCloseBufferedRandomAccessFile> entry = iter
		    .next();
	    if (!entry.getValue().isOpen()) {
		iter.remove();
	    }
	}
    }

    @Override
    synchronized public void closeFiles(int... fileIds) {
	for (int fileId : fileIds) {
	    AutoCloseBufferedRandomAccessFile fDesc = filesOpened.get(fileId);
	    if (fDesc != null) {
		// Removed before closing so the id can no longer be looked up; ids not in the map are
		// ignored.
		filesOpened.remove(fileId);
		fDesc.close();
	    }
	}
    }

    @Override
    synchronized public SortedSet<FileInfo> getFileList() {
	SortedSet<FileInfo> ret = new TreeSet<FileInfo>();
	// Only regular, non-hidden files directly in basePath are listed, sorted by name through
	// FileInfoImpl.compareTo.
	for (String file : basePath.list()) {
	    File f = new File(basePath, file);
	    if (f.isFile() && !f.isHidden()) {
		ret.add(new FileInfoImpl(f.getName(), f.length(), f
			.lastModified()));
	    }
	}
	return ret;
    }

    @Override
    synchronized public SortedMap<Long, String> getNextLines(int fileId,
	    int nbOfLines) {
	AutoCloseBufferedRandomAccessFile fDesc = getFileDescriptor(fileId);
	return fDesc.getNextLines(nbOfLines);
    }

    private AutoCloseBufferedRandomAccessFile getFileDescriptor(int fileId) {
	AutoCloseBufferedRandomAccessFile fDesc = filesOpened.get(fileId);
	// A descriptor closed by its timer can still sit in the map until the next cleanup, so it is
	// checked and dropped here; both an unknown and a closed id throw.
	if (fDesc != null && fDesc.isOpen()) {
	    return fDesc;
	} else {
	    filesOpened.remove(fileId);
	    throw new IllegalArgumentException("File id [" + fileId
		    + "] is not opened.");
	}
    }

    @Override
    synchronized public SortedMap<Long, String> grep(int fileId, String regexp,
	    FileGrepMode mode) {
	AutoCloseBufferedRandomAccessFile fDesc = getFileDescriptor(fileId);
	return fDesc.grep(regexp, mode);
    }

    @Override
    synchronized public Map<Integer, SortedMap<Long, String>> grepFiles(
	    String patternRegexp, FileGrepMode mode, int... fileIds) {
	Map<Integer, SortedMap<Long, String>> ret = new HashMap<Integer, SortedMap<Long, String>>();
	for (int id : fileIds) {
	    // An id that is not open makes the whole call throw, so no partial result is returned.
	    ret.put(id, grep(id, patternRegexp, mode));
	}
	return ret;
    }

    @Override
    synchronized public int openFile(final String fileName,
	    final long timeToClose, final TimeUnit unit) {
	File file = new File(basePath, fileName);
	checkInsideBasePath(file);
	checkFile(file, false);
	AutoCloseBufferedRandomAccessFile fDesc = new AutoCloseBufferedRandomAccessFile(
		file, timeToClose, unit);
	// The id handed back to the client is the descriptor's hashCode, which is also its key in
	// filesOpened.
	filesOpened.put(fDesc.hashCode(), fDesc);
	return fDesc.hashCode();
    }

    private void checkInsideBasePath(File file) {
	String base;
	String path;
	try {
	    base = basePath.getCanonicalPath();
	    path = file.getCanonicalPath();
	} catch (IOException e) {
	    throw new IllegalArgumentException("Path [" + file.getPath()
		    + "] cannot be resolved.", e);
	}
	// Canonical paths resolve ".." and links first. The trailing separator keeps a sibling such as
	// /data/logs2/a from passing as inside /data/logs, and the base directory itself fails the
	// check.
	if (!base.endsWith(File.separator)) {
	    base = base + File.separator;
	}
	if (!path.startsWith(base)) {
	    throw new IllegalArgumentException("Path [" + file.getPath()
		    + "] is not inside [" + basePath.getPath() + "].");
	}
    }

    /**
     * For files only existence is checked; mustBeDir also demands a directory.
     */
    private void checkFile(File file, boolean mustBeDir) {
	if (!file.exists()) {
	    throw new IllegalArgumentException("Path ["
		    + file.getPath() + "] does not exist.");
	}
	if (mustBeDir && !file.isDirectory()) {
	    throw new IllegalArgumentException("Path ["
		    + file.getPath() + "] is not a directory.");
	}
    }

    @Override
    synchronized public Map<String, Integer> openFiles(
	    final String regexpFileFilter, final long timeToClose,
	    final TimeUnit unit) {
	Map<String, Integer> ret = new HashMap<String, Integer>();
	Pattern pattern = Pattern.compile(regexpFileFilter);
	// The whole name must match; each match is opened as openFile does.
	for (FileInfo file : getFileList()) {
	    if (pattern.matcher(file.getName()).matches()) {
		ret.put(file.getName(), openFile(file.getName(), timeToClose, unit));
	    }
	}
	return ret;
    }

    @Override
    synchronized public SortedMap<Long, String> getLines(int fileId,
	    long startLineNumber, long howMany) {
	AutoCloseBufferedRandomAccessFile fDesc = getFileDescriptor(fileId);
	return fDesc.getLines(startLineNumber, howMany);
    }

    @Override
    synchronized public SortedMap<Long, String> getAdjacentLines(int fileId,
	    long lineNr, long howMany) {
	AutoCloseBufferedRandomAccessFile fDesc = getFileDescriptor(fileId);
	return fDesc.getAdjacentLines(lineNr, howMany);
    }

    @Override
    public synchronized long getLineCount(int fileId) {
	AutoCloseBufferedRandomAccessFile fDesc = getFileDescriptor(fileId);
	return fDesc.getLineCount();
    }

}
