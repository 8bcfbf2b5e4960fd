/*
 * Rebuilds the project's list of entity listeners from the core module's source tree and keeps
 * that list in step when a single listener is removed. load walks the core source path with a
 * ListenerVisitor. It turns each path the visitor yields into an EntityListener through
 * createListener, then posts a ProjectChangeEvent if the rebuild changed anything. Both the reload
 * and removeListener create the event before changing the list and check it for changes
 * afterwards. getListenerClassName and isListener test source text against the entity listener
 * pattern after stripping comments.
 */
package com.telsaria.studio.backend.listener;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.AbstractListener;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class RegisteredEntityListenersLoader extends AbstractRegisteredListenersLoader {

    public RegisteredEntityListenersLoader(Project project,
                                           EventEngine eventEngine,
                                           EntityListenerLoader listenerLoader,
                                           Console console) {
        super(project, eventEngine, console);
        this.listenerLoader = listenerLoader;
    }

    @PostConstruct
    public void init() {
    }

    /**
     * Removes this loader from the event engine when the container destroys the bean, so it stops
     * receiving events.
     */
    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    @Override
    protected void load() {
        log.debug("Entity listeners");
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);

        // The list is emptied before the walk. If the walk fails, the I/O error is rethrown
        // unchecked, the list stays empty and no event is posted.
        project.getEntityListeners().clear();

        Path coreSrcPath = core.getSrcPath();
        ListenerVisitor visitor = new ListenerVisitor(coreSrcPath);
        try {
            Files.walkFileTree(coreSrcPath, visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        List<Path> listeners = visitor.getListeners();
        // Each file is handled on its own, so a file that fails to load is reported and skipped
        // without stopping the rest.
        for (Path path : listeners) {
            createListener(path);
        }

        event.collectChanges();
        if (event.hasChanges()) {
            eventEngine.post(event);
        }
    }

    @Override
    protected void createListener(Path path) {
        String fileName = path.getFileName().toString();
        // The extension keeps its leading dot, so Customer.java gives .java, which feeds both the
        // reference and the source language. A file name with no dot makes this substring call
        // throw, and that happens outside the try below.
        final String ext = fileName.substring(fileName.lastIndexOf('.'), fileName.length());
        ClassName className = ClassName.fromPath(path);
        EntityListener listener = new EntityListener();

        listener.setPackageName(className.getPackage());
        listener.setClassName(className.getSimple());
        listener.setReference(className.getReference(ext));
        listener.setModule(core);
        listener.setLanguage(SourceType.fromExt(ext));

        // The listener is added only after its source has loaded and been populated. Any exception
        // leaves it out and prints the full class name and the root cause, separated by an HTML
        // line break because the console prints HTML.
        try {
            listenerLoader.loadSource(listener);
            listenerLoader.populate(listener);
            project.getEntityListeners().add(listener);
        } catch (Exception e) {
            console.printlnHtml("Error loading entity listener " + className.getFull() + "<br/>" +
                    StudioUtils.getRootCause(e).toString());
        }
    }

    @Override
    protected void removeListener(AbstractListener listener) {
        // The event is created before the removal and checked after it, so it is posted only when
        // collectChanges reports a difference.
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);

        project.getEntityListeners().remove(listener);

        event.collectChanges();
        if (event.hasChanges()) {
            eventEngine.post(event);
        }
    }

    @Override
    public String getListenerClassName(String content) {
        // Comments are stripped first so a declaration inside a comment is not matched. The method
        // returns the first group of the first remaining match, or null when there is no match.
        content = StudioRegex.JAVA_COMMENT.matcher(content).replaceAll("");
        Matcher matcher = StudioRegex.ENTITY_LISTENER.matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    public boolean isListener(String content) {
        // Runs the same comment-stripped test as getListenerClassName but returns only whether a
        // match exists.
        content = StudioRegex.JAVA_COMMENT.matcher(content).replaceAll("");
        Matcher matcher = StudioRegex.ENTITY_LISTENER.matcher(content);
        return matcher.find();
    }
}
