/*
 * Carries one project source: a filesystem path, a path string, its XML text, a flag for including
 * base projects and a list of FtsItem entries. Every field is volatile, so a write in one thread
 * is seen by later reads in others, but the list's contents get no such guarantee. copyFrom
 * overwrites this object from another and returns it for chaining.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.b.MethodAnnotation;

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
    /**
     * Starts empty, so getItems is non-null until setItems is given null; setItems keeps the
     * caller's list without copying.
     */
    private volatile List<FtsItem> items = new ArrayList<>();

    public ProjectSource() {
    }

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

    @MethodAnnotation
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

    public ProjectSource copyFrom(ProjectSource source) {
        this.realPath = source.realPath;
        this.path = source.path;
        this.xml = source.xml;
        this.includeBaseProjects = source.includeBaseProjects;
        // A new list holding the same FtsItem objects, so list changes stay separate while items
        // are shared; source.getItems() must not be null here.
        this.items = new ArrayList<>();
        for (FtsItem item : source.getItems()) {
            this.items.add(item);
        }
        return this;
    }
}
