/*
 * Points at one project XML source: its real file system path, a path string, the XML text, an
 * include-base-projects flag and a list of FtsItem entries. Each field is volatile, so a newly
 * swapped-in list or value is seen by other threads. copyFrom takes the other source's values but
 * builds its own item list.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.common.IgnoreChanges;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ProjectSource {

    public static final String XML = "xml";
    public static final String INCLUDE_BASE_PROJECTS = "includeBaseProjects";

    private volatile Path realPath;
    private volatile String path;
    private volatile String xml;
    private volatile boolean includeBaseProjects;

    private volatile List<FtsItem> items = new ArrayList<>();

    public ProjectSource() {
    }

    /**
     * Runs the empty constructor first, which leaves the item list empty.
     */
    public ProjectSource(Path realPath, String path, String xml, boolean includeBaseProjects) {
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

    /**
     * Copies the scalar fields and adds each of other's items to a new list, so later additions or
     * removals do not reach other, though the FtsItem objects are shared; returns this.
     */
    public ProjectSource copyFrom(ProjectSource other) {
        this.realPath = other.realPath;
        this.path = other.path;
        this.xml = other.xml;
        this.includeBaseProjects = other.includeBaseProjects;
        this.items = new ArrayList<>();
        for (FtsItem item : other.getItems()) {
            items.add(item);
        }
        return this;
    }
}
