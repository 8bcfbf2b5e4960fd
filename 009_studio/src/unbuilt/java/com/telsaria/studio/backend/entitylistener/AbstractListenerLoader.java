/*
 * Keeps a project's listener model in step with source files, reacting to events on the bus that
 * the constructor registers it with. A load request runs the subclass's full scan. Each file
 * change under the module's source root is handled under the project's application lock: deleted
 * listeners are unloaded, and new files that pass the listener-file check are loaded. A validation
 * report is then posted if it has errors.
 */
package com.telsaria.studio.backend.entitylistener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.events.ListenerLoadFailedEvent;
import com.telsaria.studio.common.events.ListenerValidation;
import com.telsaria.studio.common.events.FileChangeType;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.events.LoadListenersEvent;
import com.telsaria.studio.common.model.FtsConfigHolder;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.SourceLanguage;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractListenerLoader {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected Project project;
    protected EventBus eventBus;

    protected ListenerLoader sourceEditor;

    protected Notifier context;

    protected Module module;

    public AbstractListenerLoader(Project project, EventBus eventBus, Notifier context) {
        this.project = project;
        this.eventBus = eventBus;
        this.context = context;

        // The module is looked up once here. Its source path decides which changed files this
        // loader reacts to, and changed paths are made relative to it.
        module = project.getModule(FtsConfigHolder.class);

        eventBus.register(this);
    }

    /**
     * Any exception from the subclass scan is posted as a ListenerLoadFailedEvent instead of
     * escaping to the bus. The elapsed time is only logged at debug level.
     */
    @Subscribe
    public void onLoadRequest(LoadListenersEvent event) {
        try {
            logger.debug("Loading listeners");

            long t = System.currentTimeMillis();
            loadListeners();
            logger.debug("[perf] Project listeners loaded in " + (System.currentTimeMillis() - t) + " ms");
        } catch (Exception e) {
            eventBus.post(new ListenerLoadFailedEvent(this, e));
        }
    }

    protected abstract void loadListeners();

    protected abstract void loadFile(Path path);

    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        Path path = event.getPath();
        if (path.startsWith(module.getSrcPath())) {
            FileChangeType changeType = event.getChangeType();
            // runs under the application lock
            project.getAppLock().execute(() -> {
                SourceFile listener = sourceEditor.toSourceFile(path);

                // A delete matters only for a path already mapped to a listener. Any other change
                // is processed only when no listener maps to the path yet, so edits to known
                // listeners do nothing here.
                if (changeType == FileChangeType.DELETE) {
                    if (listener != null)
                        unloadFile(listener);
                }
                else if (listener == null) {
                    processChangedFile(path);
                }
            });
        }
    }

    /**
     * Validation runs after the optional load, even when the path is not a listener file. The
     * report goes on the bus only if it has errors.
     */
    private void processChangedFile(Path path) {
        ListenerValidation report = new ListenerValidation(project, this);
        if (isListenerFile(path)) {
            // removing module prefix by relativizing path
            loadFile(module.getSrcPath().relativize(path));
        }
        report.validate();
        if (report.hasErrors())
            eventBus.post(report);
    }

    protected abstract void unloadFile(SourceFile listener);

    /**
     * Example: OrderListener.groovy whose source declares class orderListener passes. The
     * extension is checked first, the text after the last dot is dropped, and the names are
     * compared ignoring case. A blank or missing class name fails.
     */
    protected boolean isListenerFile(Path path) {
        String fileName = path.getFileName().toString();
        if (!(fileName.endsWith(SourceLanguage.JAVA.getExt()) || fileName.endsWith(SourceLanguage.GROOVY.getExt())))
             return false;
        String className = extractClassName(FileUtils.readText(path));
        if (StringUtils.isBlank(className))
            return false;
        String fileClassName = fileName.substring(0, fileName.lastIndexOf('.'));
        return className.trim().equalsIgnoreCase(fileClassName);
    }

    /**
     * Extracts class name from the given source
     *
     * @return found name or null if we can't find class declaration
     */
    @Nullable
    public abstract String extractClassName(String source);

}
