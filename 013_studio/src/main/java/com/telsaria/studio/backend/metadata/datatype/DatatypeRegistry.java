/*
 * Keeps an in-memory list of datatype descriptors read from the global module's datatypes.xml and
 * answers lookups by datatype class FQN or by name. The list is rebuilt by reload under the
 * project app lock once in init, and again whenever the event hub reports a change to that exact
 * file. The constructor registers the registry on the event hub and destroy unregisters it.
 */
package com.telsaria.studio.backend.metadata.datatype;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DatatypeRegistry {

    private final Project project;
    private final EventHub eventHub;
    /**
     * A reload and the lookups hold the list's lock, so a lookup never sees a half-done reload;
     * both initial and file-triggered reloads run under the project app lock.
     */
    private List<DatatypeDescriptor> datatypes = Collections.synchronizedList(new LinkedList<>());

    public DatatypeRegistry(Project project, EventHub eventHub) {
        this.project = project;
        this.eventHub = eventHub;
        eventHub.register(this);
    }

    @PostConstruct
    public void init() {
        project.getAppLock().execute(this::reload);
    }

    @PreDestroy
    public void destroy() {
        eventHub.unregister(this);
    }

    public List<DatatypeDescriptor> getDatatypes() {
        // The returned list wraps the live list rather than a copy, so a later reload shows
        // through it.
        return Collections.unmodifiableList(datatypes);
    }

    @Nullable
    public DatatypeDescriptor findByClassFqn(String classFqn) {
        // Returns the first entry in file order whose class FQN equals the argument, or null when
        // none matches.
        synchronized (datatypes) {
            for (DatatypeDescriptor datatype : datatypes) {
                if (Objects.equals(datatype.getClassFqn(), classFqn)) {
                    return datatype;
                }
            }
        }
        return null;
    }

    @Nullable
    public DatatypeDescriptor findByName(String name) {
        synchronized (datatypes) {
            for (DatatypeDescriptor datatype : datatypes) {
                if (Objects.equals(datatype.getName(), name)) {
                    return datatype;
                }
            }
        }
        return null;
    }

    public void reload() {
        synchronized (datatypes) {
            datatypes.clear();

            // Only direct datatype children of the document element are read below.
            Document document = StudioXml.parseSafe(getDatatypesPath(), "datatypes");

            // The double cast turns the raw list from DomUtil into a list of elements.
            for (Element element : (List<Element>) (List) DomUtil.getChildren(document.getDocumentElement(), "datatype")) {
                String javaType = element.getAttribute("javaType");
                String className = element.getAttribute("class");
                // Entries lacking javaType or class are dropped; DOM getAttribute gives an empty
                // string for a missing attribute, so name and sqlType are kept as empty strings
                // rather than null.
                if (!StringUtils.isBlank(javaType) && !StringUtils.isBlank(className)) {
                    DatatypeDescriptor datatype = new DatatypeDescriptor(className, element.getAttribute("name"),
                            javaType, element.getAttribute("sqlType"));
                    datatypes.add(datatype);
                }
            }
        }
    }

    private Path getDatatypesPath() {
        return project.getModule(GlobalModule.class).getReferencePath("datatypes.xml");
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // The path is recomputed on each event, so it follows the global module's current
        // reference path.
        Path dataypesPath = getDatatypesPath();
        // Only an exact path match triggers a reload; changes to any other file are ignored.
        if (dataypesPath.equals(event.getPath())) {
            project.getAppLock().execute(this::reload);
        }
    }
}
