/*
 * Keeps the project's list of entity listener descriptors in line with Java sources under the core
 * module's source path. When a NoOpSubscriber event arrives, it clears the list and walks the
 * source tree with a SourceFileCollector. It then loads every file that isEntityFile accepts. On a
 * file change under that path it hands a ReloadTask to the project's app lock, which either
 * removes a known listener or loads one new file. Each load builds a descriptor from the qualified
 * name and lets the listener service read and update it before it is added to the project. Each
 * batch of changes is bracketed by a SessionEvent that is posted only when it reports changes.
 */
package com.telsaria.studio.backend.listener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.OutputSink;
import com.telsaria.studio.common.StudioPatterns;
import com.telsaria.studio.common.TextUtils;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.FileChangeType;
import com.telsaria.studio.common.events.NoOpSubscriber;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityListenerLoader {

    private Logger log = LoggerFactory.getLogger(getClass());
    private Project project;
    private EventHub eventBus;
    /**
     * Package-private so ReloadTask can look up an already loaded descriptor by path.
     */
    EntityListenerService listenerStore;
    private OutputSink notifier;
    /**
     * Core module whose source path serves as both the scan root and the filter for file-change
     * events; it is fixed once in the constructor.
     */
    Module srcPathSource;

    public EntityListenerLoader(Project project, EventHub eventBus, EntityListenerService listenerStore,
                                OutputSink notifier) {
        this.project = project;
        this.eventBus = eventBus;
        this.listenerStore = listenerStore;
        this.notifier = notifier;
        srcPathSource = project.getModule(CoreModule.class);
        // Registration happens here, so both @Subscribe methods can receive events as soon as the
        // constructor returns.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
    }

    @Subscribe
    public void onProjectLoaded(NoOpSubscriber event) {

        // Any failure, including the RuntimeException that wraps an IOException from the walk, is
        // posted as an ErrorEvent instead of being thrown back to the event bus.
        try {
            log.debug("Loading entity listeners");
            long start = System.currentTimeMillis();
            reloadAllListeners();
            log.debug("[perf] Project entity listeners loaded in " + (System.currentTimeMillis() - start) + " ms");
        } catch (Exception e) {
            eventBus.post(new ErrorEvent(this, e));
        }
    }

    private void reloadAllListeners() {
        // Created before the list is cleared and finished after all loads, so the clear and every
        // reload fall between its creation and finish().
        SessionEvent sessionEvent = new SessionEvent(project, this);
        // Clearing first means a file that no longer qualifies, or one that now fails to load,
        // drops out of the list.
        project.getEntityListeners().clear();

        Path rootPath = srcPathSource.getSrcPath();
        SourceFileCollector collector = new SourceFileCollector(this, rootPath);
        try {
            Files.walkFileTree(rootPath, collector);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Files load in the order the walk collected them; a failing file only writes an error,
        // and the loop goes on.
        for (QualifiedName qn : collector.getCollectedFiles()) {
            loadListener(qn);
        }

        sessionEvent.finish();
        if (sessionEvent.hasChanges()) {
            eventBus.post(sessionEvent);
        }
    }


    /**
     * Fills a new descriptor from the qualified name, the reference from toResourcePath(".java")
     * and the core module. Either service call may throw; the error is then sent to the notifier
     * with its root cause and the descriptor is not added.
     */
    private void loadListener(QualifiedName qn) {
        EntityDescriptor entityListenerDescriptor = new EntityDescriptor();
        entityListenerDescriptor.setPackageName(qn.getPackageName());
        entityListenerDescriptor.setClassName(qn.getSimpleName());
        entityListenerDescriptor.setReference(qn.toResourcePath(".java"));
        entityListenerDescriptor.setModule(srcPathSource);

        try {
            listenerStore.readListener(entityListenerDescriptor);

            listenerStore.updateSource(entityListenerDescriptor);

            project.getEntityListeners().add(entityListenerDescriptor);

        } catch (Exception e) {
            notifier.writeError("Error loading entity listener " + qn.getQualifiedName() + "<br/>" + TextUtils.getRootCause(e).toString());
        }
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        Path path = event.getPath();

        // Changes outside the core source path are ignored; matching ones are handed to the
        // project's app lock as a ReloadTask rather than handled inline here.
        if (path.startsWith(srcPathSource.getSrcPath())) {
            FileChangeType type = event.getType();
            project.getAppLock().execute(new ReloadTask(this, path, type));
        }
    }

    /**
     * Loads a single file inside its own session event; a file that fails isEntityFile is simply
     * skipped and nothing is removed.
     */
    void reloadFile(Path path) {

        SessionEvent sessionEvent = new SessionEvent(project, this);

        if (isEntityFile(path)) {
            // The path is made relative to the source root before QualifiedName.fromPath, the same
            // way SourceFileCollector derives names during a full scan.
            QualifiedName qn = QualifiedName.fromPath(srcPathSource.getSrcPath().relativize(path));
            loadListener(qn);
        }

        sessionEvent.finish();

        if (sessionEvent.hasChanges()) {
            eventBus.post(sessionEvent);
        }
    }

    void removeListener(EntityDescriptor listener) {
        SessionEvent sessionEvent = new SessionEvent(project, this);
        project.getEntityListeners().remove(listener);
        sessionEvent.finish();
        if (sessionEvent.hasChanges()) {
            eventBus.post(sessionEvent);
        }
    }

    /**
     * A file qualifies only when its name ends with the Java extension, its content yields a
     * listener name, and that name, trimmed, equals the file name minus the extension, ignoring
     * case. For example, with extension .java, Foo.java whose matched name is foo qualifies, while
     * Bar.java whose matched name is Foo does not. The whole file is read for every file with the
     * extension.
     */
    boolean isEntityFile(Path path) {
        String fileName = path.getFileName().toString();

        String ext = Language.JAVA.getExt();
        if (fileName.endsWith(ext)) {
            String source = extractEntityName(FileUtils2.readToString(path));
            if (StringUtils.isBlank(source)) return false;
            String sourcePart = fileName.substring(0, fileName.length() - ext.length());
            return source.trim().equalsIgnoreCase(sourcePart);
        } else {
            return false;
        }
    }

    /**
     * Removes everything SERVICE_COMMENT_PATTERN matches, then returns group 1 of the first
     * PUBLIC_LISTENER_PATTERN match, or null when nothing matches.
     */
    @Nullable
    public  String extractEntityName(String content) {
        content = StudioPatterns.SERVICE_COMMENT_PATTERN.matcher(content).replaceAll(""); // ignore all commented code

        Matcher classNameMatcher = StudioPatterns.PUBLIC_LISTENER_PATTERN.matcher(content);
        if (classNameMatcher.find()) {
            return classNameMatcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Uses the same comment stripping as extractEntityName but only reports whether
     * PUBLIC_LISTENER_PATTERN finds a match.
     */
    public boolean hasEntityAnnotation(String content) {

        content = StudioPatterns.SERVICE_COMMENT_PATTERN.matcher(content).replaceAll(""); // ignore all commented code

        Matcher classNameMatcher = StudioPatterns.PUBLIC_LISTENER_PATTERN.matcher(content);
        return classNameMatcher.find();
    }
}
