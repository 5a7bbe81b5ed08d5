/*
 * Reads a text file by 1-based line number. getNextLines streams forward through one long-lived
 * reader whose position is currentLineNumber, and setLineNumber reopens that reader to move it.
 * getLine, getLines, grep and getLineCount each open a fresh reader, read from the first line and
 * close it again, so they never disturb the stream. The timed constructor schedules close(), which
 * ends the stream and stops the timer, and isOpen reports that state to the controller. Almost
 * every method synchronizes on the instance, and getAdjacentLines works only through getLines.
 */
package cern.accsoft.commons.core.file.viewer.impl;

import cern.accsoft.commons.core.file.FileGrepMode;
import cern.accsoft.commons.core.file.LineNumberRandomAccessFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class AutoCloseBufferedRandomAccessFile implements LineNumberRandomAccessFile {

    private static final Log LOGGER = LogFactory
	    .getLog(AutoCloseBufferedRandomAccessFile.class);

    /**
     * Number the next line read by getNextLines will carry; it starts at 1 and advances once per
     * line read.
     */
    private long currentLineNumber = 1;

    private final File file;

    private boolean isOpen;

    private BufferedReader reader;

    private ScheduledExecutorService timer;

    private int maxBufferSize;

    /**
     * Schedules close() on a single-thread executor after starttime in timeUnit, so (file, 30,
     * SECONDS) closes the descriptor thirty seconds after construction whatever the caller is
     * doing; isOpen becomes true only in this constructor.
     */
    public AutoCloseBufferedRandomAccessFile(final File file,
	    final long starttime, final TimeUnit timeUnit) {
	this(file);
	this.timer = Executors.newSingleThreadScheduledExecutor();
	this.timer.schedule(new Runnable() {
	    @Override
	    public void run() {
		close();
	    }
	}, starttime, timeUnit);
	isOpen = true;
    }

    public AutoCloseBufferedRandomAccessFile(File file) {
	this.file = file;
	try {
	    // This reader is the one getNextLines streams from; a missing file surfaces as an
	    // IllegalArgumentException instead of a checked exception.
	    reader = new BufferedReader(new FileReader(this.file));
	} catch (FileNotFoundException e) {
	    throw new IllegalArgumentException("File [" + file.getPath()
		    + "] not found", e);
	}
	currentLineNumber = 1;
    }

    @Override
    public synchronized void close() {
	isOpen = false;
	closeQuietly(reader);
	// A closed file is never reopened, so its timer and the timer's thread end here.
	if (timer != null) {
	    timer.shutdownNow();
	}
    }

    @Override
    public synchronized String getLine(long lineNbr) {
	checkLineNumber(lineNbr);
	BufferedReader tmpReader = null;
	try {
	    // Each call rescans from the first line, so cost grows with lineNbr; if the file has fewer
	    // lines the loop runs off the end and null is returned.
	    tmpReader = new BufferedReader(new FileReader(file));
	    String line = null;
	    long currentLineNr = 1;
	    while ((line = tmpReader.readLine()) != null) {
		if (lineNbr == currentLineNr++) {
		    break;
		}
	    }
	    return line;
	} catch (IOException e) {
	    throw new IllegalStateException(e);
	} finally {
	    closeQuietly(tmpReader);
	}
    }

    private void closeQuietly(BufferedReader bufferedReader) {
	try {
	    if (bufferedReader != null) {
		bufferedReader.close();
	    }
	} catch (IOException e) {
	    if (LOGGER.isErrorEnabled()) {
		LOGGER.error("Exception while closing reader", e);
	    }
	}
    }

    @Override
    public synchronized long getLineNumber() {
	return currentLineNumber;
    }

    @Override
    public synchronized SortedMap<Long, String> getLines(
	    final long startLineNumber, final long howMany) {
	checkLineNumber(startLineNumber);
	long beginLine = startLineNumber;
	long stopLine;
	long howManyMore = howMany;
	if (howManyMore < 0) {
	    beginLine = startLineNumber + howManyMore + 1;
	    howManyMore = -howManyMore;
	    if (beginLine <= 0) {
		howManyMore += beginLine - 1;
		beginLine = 1;
	    }
	}
	stopLine = beginLine + howManyMore;
	SortedMap<Long, String> ret = new TreeMap<Long, String>();
	BufferedReader tmpReader = null;
	try {
	    tmpReader = new BufferedReader(new FileReader(file));
	    setToLine(beginLine, tmpReader);
	    String line = null;
	    // stopLine is exclusive and end of file also stops the loop, so the map can hold fewer
	    // than howMany entries.
	    while ((line = tmpReader.readLine()) != null
		    && beginLine != stopLine) {
		ret.put(beginLine++, line);
	    }
	    return ret;
	} catch (Exception e) {
	    throw new IllegalStateException(e);
	} finally {
	    closeQuietly(tmpReader);
	}
    }

    /**
     * @param beginLine
     * @param tmpReader
     * @return the current line number after advancing the reader
     */
    private long setToLine(long beginLine, BufferedReader tmpReader)
	    throws IOException {
	// Skips beginLine-1 lines and returns the number of the next line to read; at end of file it
	// stops early, so beginLine 5 on a two-line file returns 3.
	long current = 1;
	while (current < beginLine) {
	    if (tmpReader.readLine() == null) {
		// end of file reached. Nothing left to do.
		break;
	    }
	    current++;
	}
	return current;
    }

    @Override
    public SortedMap<Long, String> getAdjacentLines(long lineNr, long howMany) {
	checkLineNumber(lineNr);
	howMany = Math.abs(howMany);
	long beginLine = lineNr - howMany;
	if (beginLine <= 0) {
	    // the window is cut off at the first line
	    howMany += howMany + beginLine;
	    beginLine = 1;
	} else {
	    // lines on both sides plus the line itself
	    howMany = (2 * howMany) + 1;
	}
	return getLines(beginLine, howMany);
    }

    @Override
    public synchronized SortedMap<Long, String> getNextLines(long nbOfLines) {
	try {
	    SortedMap<Long, String> lines = new TreeMap<Long, String>();
	    String line = null;
	    for (int i = 0; i < nbOfLines; i++) {
		line = reader.readLine();
		// End of file ends the batch early, returning only the lines read so far.
		if (line == null) {
		    return lines;
		}
		lines.put(this.currentLineNumber, line);
		this.currentLineNumber++;
	    }
	    return lines;
	} catch (IOException e) {
	    throw new IllegalStateException(e);
	}
    }

    @Override
    public synchronized SortedMap<Long, String> grep(final String regexp,
	    final FileGrepMode mode) {
	SortedMap<Long, String> matchingLines = new TreeMap<Long, String>();
	// the regular expression and camel case modes need a compiled pattern
	Pattern pattern = mode == FileGrepMode.REGEXP ? Pattern.compile(regexp)
		: mode == FileGrepMode.CAMEL ? camelPattern(regexp) : null;
	Matcher matcher = null;
	long lineNbr = 1;
	String line = null;
	BufferedReader tmpReader = null;
	try {
	    tmpReader = new BufferedReader(new FileReader(file));
	    while ((line = tmpReader.readLine()) != null) {
		switch (mode) {
		// CAMEL, like REGEXP, must match the whole line with its compiled pattern.
		case CAMEL:
		case REGEXP:
		    matcher = pattern.matcher(line);
		    if (matcher.matches()) {
			matchingLines.put(lineNbr, line);
		    }
		    break;
		case SIMPLE:
		    // A plain substring test, so regular expression characters in regexp have no special
		    // meaning here.
		    if (line.indexOf(regexp) >= 0) {
			matchingLines.put(lineNbr, line);
		    }
		    break;
		}
		lineNbr++;
	    }
	    return matchingLines;
	} catch (Exception e) {
	    throw new IllegalStateException(e);
	} finally {
	    closeQuietly(tmpReader);
	}
    }

    /**
     * The camel case query of the file browser as a pattern: '*' matches any text, every upper
     * case letter after the first may be preceded by any text, and the whole is wrapped in ".*" on
     * both sides. Every other character stands for itself.
     */
    static Pattern camelPattern(final String query) {
	StringBuilder sb = new StringBuilder(".*");
	boolean incamel = false;
	for (char c : query.toCharArray()) {
	    if (c == '*') {
		sb.append(".*");
	    } else {
		// Every character is quoted, so "aBC" becomes ".*\Qa\E\QB\E.*\QC\E.*": text may appear
		// before C but not between a and B.
		sb.append(incamel && Character.isUpperCase(c) ? ".*" : "").append(Pattern.quote(String.valueOf(c)));
		incamel |= Character.isUpperCase(c);
	    }
	}
	return Pattern.compile(sb.append(".*").toString());
    }

    @Override
    public synchronized boolean isOpen() {
	return isOpen;
    }

    @Override
    public synchronized void setLineNumber(long lineNumber) {
	checkLineNumber(lineNumber);
	// The streaming reader is replaced by a fresh one; currentLineNumber takes what setToLine
	// returns, so a target past the end leaves it at the last line plus one.
	closeQuietly(reader);
	try {
	    reader = new BufferedReader(new FileReader(file));
	    currentLineNumber = setToLine(lineNumber, reader);
	} catch (IOException e) {
	    throw new IllegalStateException(e);
	}
    }

    @Override
    public synchronized long getLineCount() {
	BufferedReader tmpReader = null;
	try {
	    tmpReader = new BufferedReader(new FileReader(file));
	    String line = null;
	    // Counting starts at zero, so an empty file yields 0.
	    long currentLineNr = 0;
	    while ((line = tmpReader.readLine()) != null) {
		currentLineNr++;
	    }
	    return currentLineNr;
	} catch (IOException ex) {
	    throw new IllegalStateException(ex);
	} finally {
	    closeQuietly(tmpReader);
	}
    }

    private void checkLineNumber(long lineNr) {
	// Line numbers are 1-based; zero and negative values are rejected.
	if (!(lineNr > 0)) {
	    throw new IllegalArgumentException(
		    "Line number must be greater or equal 0. Given: "
			    + lineNr);
	}
    }

}
