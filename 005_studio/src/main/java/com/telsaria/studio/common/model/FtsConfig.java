/*
 * Holds a full-text search configuration: a real file path plus a string path, the raw xml text, a
 * flag for including base projects, and a list of per-entity items. Fields come from the
 * constructor or setters. copyFrom refreshes an existing instance from another while giving it its
 * own items list.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.common.IgnoreChanges;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class FtsConfig {

    /**
     * Property keys; XML matches the xml field and INCLUDE_BASE_PROJECT the includeBaseProjects
     * field.
     */
    public static final String XML = "xml";
    public static final String INCLUDE_BASE_PROJECT = "includeBaseProjects";

    /**
     * realPath and path are stored independently; nothing here keeps them consistent.
     */
    private volatile Path realPath;
    private volatile String path;
    private volatile String xml;
    private volatile boolean includeBaseProjects;

    private volatile List<FtsItem> items = new ArrayList<>();

    public FtsConfig() {
    }

    public FtsConfig(Path realPath, String path, String xml, boolean includeBaseProjects) {
        this();
        this.realPath = realPath;
        this.path = path;
        this.xml = xml;
        this.includeBaseProjects = includeBaseProjects;
    }

    public Path getRealPath() {
        return realPath;
    }

    public void setRealPath(Path realPath) {
        this.realPath = realPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    /**
     * Returns the live list, so adding to it changes this config directly.
     */
    @IgnoreChanges
    public List<FtsItem> getItems() {
        return items;
    }

    public void setItems(List<FtsItem> items) {
        this.items = items;
    }

    public boolean isIncludeBaseProjects() {
        return includeBaseProjects;
    }

    public void setIncludeBaseProjects(boolean includeBaseProjects) {
        this.includeBaseProjects = includeBaseProjects;
    }

    public FtsConfig copyFrom(FtsConfig other) {
        this.realPath = other.realPath;
        this.path = other.path;
        this.xml = other.xml;
        this.includeBaseProjects = other.includeBaseProjects;

        // Builds a fresh list, so later adds or removes on either config leave the other alone.
        // The FtsItem objects themselves are shared, and edits to an item show in both. If other's
        // items were set to null, the loop throws NullPointerException.
        this.items = new ArrayList<>();
        for (FtsItem ftsItem : other.getItems()) {
            items.add(ftsItem);
        }
        return this;
    }
}
