/*
 * Describes a model source: a filesystem path, a path string, its XML text, a flag for including
 * base projects, and a list of entity filters. Every field is volatile, so a single read sees the
 * latest single write from another thread. A group of setter calls, however, is not seen by other
 * threads as one step.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.annotations.MethodMarker;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ModelSource {
    public static final String XML_KEY = "xml";

    public static final String INCLUDE_BASE_PROJECTS_KEY = "includeBaseProjects";

    private volatile Path realPath;
    private volatile String path;
    private volatile String xml;
    private volatile boolean includeBaseProjects;
    private volatile List<EntityFilter> items = new ArrayList<>();

    public ModelSource() {
    }

    public ModelSource(Path realPath, String path, String xml, boolean includeBaseProjects) {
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

    @MethodMarker
    public List<EntityFilter> getItems() {
        return items;
    }

    public void setItems(List<EntityFilter> items) {
        this.items = items;
    }

    public boolean isIncludeBaseProjects() {
        return includeBaseProjects;
    }

    public void setIncludeBaseProjects(boolean includeBaseProjects) {
        this.includeBaseProjects = includeBaseProjects;
    }

    /**
     * Builds a new items list but adds the source's EntityFilter objects themselves. Adding,
     * removing or reordering entries in the copy's list is independent of the source, while
     * changing a filter affects both.
     */
    public ModelSource copyFrom(ModelSource source) {
        this.realPath = source.realPath;
        this.path = source.path;
        this.xml = source.xml;
        this.includeBaseProjects = source.includeBaseProjects;
        this.items = new ArrayList<>();
        for (EntityFilter entityFilter : source.getItems()) {
            this.items.add(entityFilter);
        }
        return this;
    }
}
