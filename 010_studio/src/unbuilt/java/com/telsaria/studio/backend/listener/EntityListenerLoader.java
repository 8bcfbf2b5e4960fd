/*
 * Loads entity listener models from the core module's sources and keeps the project's listener
 * list in step with files on disk. loadListeners walks the source tree with ListenerFileCollector
 * and turns each matching file into an EntityListener through loadListener. It posts a
 * ModelEntityEvent when the list changed, and removeListener does the same for single deletions.
 * Whether a file counts as a listener rests on extractClassName, which the base class calls for
 * each Java or Groovy file it checks.
 */
package com.telsaria.studio.backend.listener;

import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.Patterns;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceElement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class EntityListenerLoader extends ProjectListenerLoader {

    public EntityListenerLoader(Project project, EventHub eventBus, EntityListenerManager manager, ErrorReporter eventRegistry) {
        super(project, eventBus, eventRegistry);
        this.manager = manager;
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void dispose() {
        // Undoes the event hub registration made in the base constructor.
        eventBus.unregister(this);
    }

    @Override
    protected void loadListeners() {
        log.debug("Entity listeners");
        // The tracker is built before the list is cleared and is queried afterwards; the event is
        // posted only when hasChanges reports a difference.
        ModelEntityEvent tracker = new ModelEntityEvent(project, this);
        project.getEntityListeners().clear();

        Path rootPath = module.getSrcPath();
        ListenerFileCollector collector = new ListenerFileCollector(this, rootPath);
        try {
            Files.walkFileTree(rootPath, collector);
        } catch (IOException e) {
            // A failed walk aborts the whole load; onProjectLoaded in the base class turns the
            // exception into an ErrorEvent.
            throw new RuntimeException(e);
        }

        List<Path> paths = collector.getMatchedFiles();
        for (Path path : paths) {
            loadListener(path);
        }

        tracker.detectChanges();
        if (tracker.hasChanges()) {
            eventBus.post(tracker);
        }
    }

    @Override
    protected void loadListener(Path path) {
        String filename = path.getFileName().toString();
        // The extension keeps its leading dot, so OrderListener.groovy gives .groovy for both the
        // reference and the language lookup.
        String extension = filename.substring(filename.lastIndexOf('.'), filename.length());
        ClassNames classNames = ClassNames.fromPath(path);

        EntityListener listener = new EntityListener();
        listener.setPackageName(classNames.getPackageName());
        listener.setClassName(classNames.getClassName());
        listener.setReference(classNames.getReference(extension));
        listener.setModule(module);
        listener.setLanguage(Language.fromExt(extension));

        // A listener joins the project only when both loading and parsing succeed. Any failure is
        // reported with the class FQN and the root cause joined by a line break tag, and the
        // remaining files still load.
        try {
            manager.loadSource(listener);
            manager.parseListener(listener);
            project.getEntityListeners().add(listener);
        } catch (Exception e) {
            eventRegistry.report("Error loading entity listener " + classNames.getFqn() + "<br/>" +
                    StudioUtils.getRootCause(e).toString());
        }
    }

    @Override
    protected void removeListener(SourceElement element) {
        ModelEntityEvent event = new ModelEntityEvent(project, this);
        project.getEntityListeners().remove(element);
        event.detectChanges();
        if (event.hasChanges()) {
            eventBus.post(event);
        }
    }

    @Override
    public String extractClassName(String code) {
        // Comments are stripped first so a commented-out declaration cannot be taken as the class.
        // The result is the first capture group of the first match, or null when nothing matches.
        code = Patterns.commentPattern.matcher(code).replaceAll("");
        Matcher matcher = Patterns.entityListenerPattern.matcher(code);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    public boolean matchesListenerName(String classname) {
        classname = Patterns.commentPattern.matcher(classname).replaceAll("");
        Matcher matcher = Patterns.entityListenerPattern.matcher(classname);
        return matcher.find();
    }
}
