/*
 * Holds one package read from the remote list, plus a size that is set afterwards from the
 * server's Content-Length, as fetchFileSize does.
 */
package com.qualcomm.logkit.settings.load;

/**
 * One profile package of the remote list.xml: each package element holds version, name,
 * description and path elements, whose value attribute carries the text.
 */
public class RemotePackageInfo {
    /**
     * These are the element and attribute names used when reading list.xml. For example, a version
     * element whose value attribute is 2 gives the version "2".
     */
    public static final String QNAME_PACKAGE = "package";
    public static final String QNAME_VERSION = "version";
    public static final String QNAME_NAME = "name";
    public static final String QNAME_DESCRIPTION = "description";
    public static final String QNAME_PATH = "path";
    public static final String QNAME_VALUE = "value";

    private String version;
    private String name;
    private String description;
    private String path;
    /**
     * Stays 0 until it is set; fetchFileSize may set it to -1 when the server sends no length.
     */
    private long size;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
