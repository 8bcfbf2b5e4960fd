/*
 * Keeps the set of registered listeners in step with the core module's source files. When entities
 * are loaded, a core project runs the subclass load and times it, and any failure is posted as an
 * ExceptionEvent. For a file under the core source path, a delete removes a known listener, while
 * any other change to a file with no listener checks isListener and creates one from the path
 * relative to the source root. A ProjectChangeEvent is then posted if it collected changes.
 * ListenerVisitor gathers relative paths of listener files during a directory walk, and subclasses
 * must assign listenerLoader.
 */
package com.telsaria.studio.backend.listener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.EntitiesLoadedEvent;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.AbstractListener;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRegisteredListenersLoader {
    protected Logger log = LoggerFactory.getLogger(getClass());

    protected Project project;

    protected EventEngine eventEngine;

    protected AbstractListenerLoader listenerLoader;

    protected Console console;
    protected Module core;

    public AbstractRegisteredListenersLoader(Project project, EventEngine eventEngine,
                                             Console console) {
        this.project = project;
        this.eventEngine = eventEngine;
        this.console = console;
        // Null when the project has no core module; onFileChange does nothing until a project
        // change supplies one.
        this.core = project.getModuleOrNull(Module.Core.class);

        // Registering in the constructor subscribes the @Subscribe methods of the concrete
        // subclass as well.
        eventEngine.register(this);
    }

    @Subscribe
    public void onEntitiesLoaded(EntitiesLoadedEvent event) {
        // Listeners are loaded only for core projects.
        if (!project.isCore()) return;

        try {
            log.debug("Loading listeners");
            long start = System.currentTimeMillis();

            load();

            log.debug("[perf] Project listeners loaded in " + (System.currentTimeMillis() - start) + " ms");
        } catch (Exception e) {
            // The error is reported through the event engine and not rethrown, so the
            // entities-loaded dispatch carries on.
            eventEngine.post(new ExceptionEvent(this, e));
        }
    }

    protected abstract void load();

    protected abstract void createListener(Path relativePath);

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        if (core == null) return;
        Path path = event.getPath();

        // Changes outside the core source path are ignored.
        if (path.startsWith(core.getSrcPath())) {
            FileChangeEvent.Type type = event.getType();

            project.getAppLock().execute(() -> {
                AbstractListener listener = listenerLoader.getListener(path);
                if (type == FileChangeEvent.Type.DELETE) {
                    if (listener != null)
                        removeListener(listener);
                } else {
                    // A change to a file that is already a listener creates nothing here;
                    // reloading its content is left to AbstractListenerLoader.onFileChange.
                    if (listener == null) {
                        addListener(path);
                    }
                }
            });
        }
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        if (event.getChanges().isChanged("core")) {
            core = project.getModuleOrNull(Module.Core.class);
        }
    }

    private void addListener(Path path) {
        // The event is built before the listener is created, its changes are collected afterwards,
        // and it is posted only if it has changes.
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);

        if (isListener(path)) {
            Path relativePath = core.getSrcPath().relativize(path);
            createListener(relativePath);
        }

        event.collectChanges();
        if (event.hasChanges()) {
            eventEngine.post(event);
        }
    }

    protected abstract void removeListener(AbstractListener listener);

    /**
     * A file qualifies only if it ends with the Java or Groovy extension and the listener class
     * name read from its content matches the file name without its extension, ignoring case and
     * surrounding spaces; for example, a file named OrderListener.java whose content yields
     * orderlistener qualifies.
     */
    protected boolean isListener(Path path) {
        String fileName = path.getFileName().toString();
        if (!(fileName.endsWith(SourceType.JAVA.getExt()) ||
                fileName.endsWith(SourceType.GROOVY.getExt()))) return false;

        String content = StudioFiles.readString(path);
        String listenerClassName = getListenerClassName(content);
        if (StringUtils.isBlank(listenerClassName)) return false;

        String fileNameWithoutExt = fileName.substring(0, fileName.lastIndexOf('.'));
        return listenerClassName.trim().equalsIgnoreCase(fileNameWithoutExt);
    }

    @Nullable
    public abstract String getListenerClassName(String content);

    protected class ListenerVisitor extends SimpleFileVisitor<Path> {

        private List<Path> listeners;
        private Path srcPath;

        public ListenerVisitor(Path srcPath) {
            this.srcPath = srcPath;
            this.listeners = new ArrayList<>();
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
                throws IOException {

            // Only regular files are checked; every entry returns CONTINUE, so the walk never
            // stops early.
            if (attrs.isRegularFile() && !Files.isDirectory(path)) {
                if (isListener(path)) {
                    // Paths are stored relative to the srcPath given to the visitor, in the order
                    // the walk visits them.
                    listeners.add(srcPath.relativize(path));
                }
                return FileVisitResult.CONTINUE;
            }

            return FileVisitResult.CONTINUE;
        }

        public List<Path> getListeners() {
            return listeners;
        }
    }
}
