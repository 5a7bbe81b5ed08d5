/*
 * Holds a file's name, size and last-modified time as read when the controller lists its
 * directory. It is Serializable and orders by name alone, so a sorted set keeps one entry per
 * name.
 */
package cern.accsoft.commons.core.file.viewer.impl;

import cern.accsoft.commons.core.file.viewer.FileInfo;

import java.io.Serializable;

public class FileInfoImpl implements FileInfo, Comparable<FileInfo>,
	Serializable {

    private static final long serialVersionUID = 1L;

    private long size;

    private long lastModified;

    private String name;

    FileInfoImpl(final String name, final long size, final long lastModified) {
	this.size = size;
	this.lastModified = lastModified;
	this.name = name;
    }

    @Override
    public long getLastModified() {
	return this.lastModified;
    }

    @Override
    public String getName() {
	return name;
    }

    @Override
    public long getSize() {
	return size;
    }

    @Override
    public int compareTo(final FileInfo other) {
	return this.name.compareTo(other.getName());
    }

}
