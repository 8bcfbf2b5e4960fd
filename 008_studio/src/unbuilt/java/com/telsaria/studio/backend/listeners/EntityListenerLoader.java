/*
 * Rebuilds the project's list of entity listener configurations from the module's source tree and
 * keeps that list in step when a listener is removed. loadEntityListeners empties the list, walks
 * the source directory with a visitor that collects files, and passes each file to loadListener,
 * which builds a config, saves and reloads it through the store and adds it to the project. Each
 * change is wrapped in an AnnotatedTracked that is reset afterwards and posted on the event bus
 * depending on its isUnchanged result. parseEntityName and isListenerFile apply the same two
 * patterns to a file name.
 */
package com.telsaria.studio.backend.listeners;

import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.common.EntityPatterns;
import com.telsaria.studio.common.ErrorNotifier;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.events.AnnotatedTracked;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.EntityListenerConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceLanguage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class EntityListenerLoader extends AbstractListenerLoader {

    public EntityListenerLoader(Project project, ProjectEventBus bus,
                                ListenerStore store,
                                ErrorNotifier errorNotifier) {
        super(project, bus, errorNotifier);
        this.store = store;
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        // Unregisters this loader from the event bus when the container destroys the bean.
        bus.unregister(this);
    }

    @Override
    protected void loadEntityListeners() {
        log.debug("Entity listeners");
        AnnotatedTracked tracked = new AnnotatedTracked(project, this);

        // The list is emptied before the walk, so a listener whose file is gone does not survive a
        // reload.
        project.getEntityListeners().clear();
        Path rootDir = module.getSrcPath();

        ListenerFileVisitor visitor = new ListenerFileVisitor(this, rootDir);
        try {
            Files.walkFileTree(rootDir, visitor);
        } catch (IOException e) {
            // A walk failure escapes unchecked, after the list has already been cleared.
            throw new RuntimeException(e);
        }

        for (Path file : visitor.getPaths()) {
            loadListener(file);
        }

        tracked.resetChanges();

        if (tracked.isUnchanged())
            bus.post(tracked);
    }

    @Override
    protected void loadListener(Path file) {
        String fileName = file.getFileName().toString();
        // The extension keeps its dot, e.g. "Audit.java" gives ".java"; a name with no dot makes
        // lastIndexOf return -1, and substring then throws.
        String extension = fileName.substring(fileName.lastIndexOf('.'), fileName.length());
        TypeName listener = TypeName.fromPath(file);

        EntityListenerConfig config = new EntityListenerConfig();
        config.setPackageName(listener.getPackageName());
        config.setClassName(listener.getClassName());
        config.setReference(listener.getReference(extension));
        config.setModule(module);
        SourceLanguage language = SourceLanguage.fromExtension(extension);
        config.setLanguage(language);
        // A failed save or load is reported through the notifier, that listener stays out of the
        // project list, and the remaining files still load.
        try {
            store.save(config);
            store.load(config);
            project.getEntityListeners().add(config);
        } catch (Exception e) {
            errorNotifier.notifyError("Error loading entity listener " + listener.getFqn() + "<br/>"
                    + ExceptionFormatter.format(e).toString());
        }
    }

    @Override
    protected void removeListener(ClassDescriptor descriptor) {
        AnnotatedTracked tracked = new AnnotatedTracked(project, this);
        project.getEntityListeners().remove(descriptor);
        tracked.resetChanges();

        if (tracked.isUnchanged())
            bus.post(tracked);
    }

    @Override
    public String parseEntityName(String fileName) {
        // Ignored fragments are stripped first so they cannot affect the name match; the result is
        // capture group 1 of the first match, or null when nothing matches.
        Matcher matcher = EntityPatterns.IGNORED_PATTERN.matcher(fileName);
        fileName = matcher.replaceAll("");

        matcher = EntityPatterns.ENTITY_NAME_PATTERN.matcher(fileName);
        if (matcher.find())
            return matcher.group(1);
        else
            return null;
    }

    /**
     * Runs the same test as parseEntityName but only answers whether a name is found.
     */
    public boolean isListenerFile(String fileName) {
        Matcher matcher = EntityPatterns.IGNORED_PATTERN.matcher(fileName);
        fileName = matcher.replaceAll("");

        matcher = EntityPatterns.ENTITY_NAME_PATTERN.matcher(fileName);

        return matcher.find();
    }
}
