/*
 * Base for loaders that keep a project's listener models in sync with the core module's source
 * files. The constructor registers the instance with the event hub and looks up the core module. A
 * project-loaded event triggers the subclass's full loadListeners, and file change events under
 * the module's source folder become single loads or removals under the project's application lock.
 * Subclasses supply loading, removal, class name extraction and the manager that onFileChanged
 * uses to look up existing elements.
 */
package com.telsaria.studio.backend.listener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.ProjectLoadedEvent;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceElement;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProjectListenerLoader {

    protected Logger log = LoggerFactory.getLogger(getClass());
    protected Project project;
    protected EventHub eventBus;
    protected AbstractListener manager;
    protected ErrorReporter eventRegistry;
    protected AbstractModule module;

    public ProjectListenerLoader(Project project, EventHub eventBus, ErrorReporter eventRegistry) {
        this.project = project;
        this.eventBus = eventBus;
        this.eventRegistry = eventRegistry;
        this.module = project.findModule(CoreModule.class);
        eventBus.register(this);
    }

    @Subscribe
    public void onProjectLoaded(ProjectLoadedEvent event) {
        // Non-core projects load nothing, and any failure is posted as an ErrorEvent instead of
        // propagating to the event hub.
        if (!project.isCore())
            return;

        try {
            log.debug("Loading listeners");
            long t1 = System.currentTimeMillis();
            loadListeners();
            log.debug("[perf] Project listeners loaded in " + (System.currentTimeMillis() - t1) + " ms");
        } catch (Exception e) {
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    protected abstract void loadListeners();

    protected abstract void loadListener(Path path);

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // module stays null when the project has no core module, and file events are then ignored.
        if (module == null)
            return;

        Path path = event.getPath();
        if (path.startsWith(module.getSrcPath())) {
            FileChangeEvent.Type type = event.getType();

            project.getAppLock().runLocked(() -> {
                SourceElement listener = manager.findElementByPath(path);

                // A deletion removes a known element. Any other change to a path with no element
                // is treated as a new file, and changes to known files are ignored here.
                if (type == FileChangeEvent.Type.DELETE) {
                    if (listener != null)
                        removeListener(listener);
                } else if (listener == null) {
                    processAddedFile(path);
                }
            });
        }
    }

    @Subscribe
    public void onModuleChanged(ModelEntityEvent event) {
        // Refreshes the cached module when the core module changed.
        if (event.getTracker().isChanged("core"))
            module = project.findModule(CoreModule.class);
    }

    private void processAddedFile(Path path) {
        ModelEntityEvent modelEntityEvent = new ModelEntityEvent(project, this);
        if (isListenerFile(path)) {
            // loadListener expects paths relative to the source root, the same form
            // ListenerFileCollector produces.
            loadListener(module.getSrcPath().relativize(path));
        }
        modelEntityEvent.detectChanges();
        if (modelEntityEvent.hasChanges()) {
            eventBus.post(modelEntityEvent);
        }
    }

    protected abstract void removeListener(SourceElement element);

    protected boolean isListenerFile(Path path) {
        String fileName = path.getFileName().toString();
        // Only Java and Groovy file names get their content read and parsed.
        if (!fileName.endsWith(Language.JAVA.getExt()) && !fileName.endsWith(Language.GROOVY.getExt())) {
            return false;
        }

        String className = extractClassName(FileUtils2.readContent(path));
        if (StringUtils.isBlank(className)) return false;

        // the listener class found in the source must match the file name
        int dotPos = fileName.lastIndexOf('.');
        // For OrderListener.groovy the key is OrderListener, so an extracted " orderlistener "
        // still matches after trimming and case-insensitive comparison.
        String fileKey = fileName.substring(0, dotPos);

        return className.trim().equalsIgnoreCase(fileKey);
    }

    @Nullable
    public abstract String extractClassName(String source);
}
