package cern.accsoft.commons.core.file;

/**
 * How a grep pattern is matched against the lines of a file.
 */
public enum FileGrepMode {

    /** the pattern is a regular expression that must match the whole line */
    REGEXP,

    /** the pattern is plain text contained in the line */
    SIMPLE,

    /** the pattern is a camel case query, as the file browser's search takes it */
    CAMEL
}
