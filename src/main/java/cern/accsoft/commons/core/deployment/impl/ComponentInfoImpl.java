/*
 * Holds a component's name, version and jar name, all fixed at construction, and prints them on
 * one line; only the name is exposed through ComponentInfo.
 */
package cern.accsoft.commons.core.deployment.impl;

import cern.accsoft.commons.core.deployment.ComponentInfo;

import java.io.Serializable;

/**
 * Name, version and jar name of one component.
 */
public class ComponentInfoImpl implements ComponentInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String version;

    private final String libraryName;

    public ComponentInfoImpl(String name, String version, String libraryName) {
        this.name = name;
        this.version = version;
        this.libraryName = libraryName;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Name, version and jar name on one line.
     */
    @Override
    public String toString() {
        // A null part prints as "null", so name core with no version and jar core.jar gives "core
        // null (core.jar)".
        return this.name + " " + this.version + " (" + this.libraryName + ")";
    }

}
