/*
 * Keeps the project's list of transaction listeners in step with the core module's source folder.
 * On project load it clears the list and walks the folder with ListenerFileVisitor. It builds a
 * listener for each file that passes isListenerFile, loading and parsing its source through
 * TransactionListenerService. On file changes under that folder, it adds listeners for new files
 * and drops those whose file was deleted, working under the project's app lock. Each change to the
 * list is bracketed by a ProjectSettingsChangedEvent, which is posted on the event bus only when
 * it reports changes.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.ClassNameUtils;
import com.telsaria.studio.common.ErrorNotifier;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.Inflector;
import com.telsaria.studio.common.JavaPatterns;
import com.telsaria.studio.common.event.ChangeType;
import com.telsaria.studio.common.event.ErrorEvent;
import com.telsaria.studio.common.event.FileChangeEvent;
import com.telsaria.studio.common.event.ProjectLoadedEvent;
import com.telsaria.studio.common.event.ProjectSettingsChangedEvent;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.FileType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TransactionListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionListenerLoader
{

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Project project;
    private EventBus eventBus;
    private TransactionListenerService listenerService;
    private ErrorNotifier notifier;

    Module module;

    public TransactionListenerLoader(Project project, EventBus eventBus, TransactionListenerService listenerService,
            ErrorNotifier notifier)
    {
        this.project = project;
        this.eventBus = eventBus;
        this.listenerService = listenerService;
        this.notifier = notifier;
        this.module = project.getModule(CoreModule.class);

        // Registration here is what lets the Subscribe methods below receive project-load and
        // file-change events.
        eventBus.register(this);
    }

    @PostConstruct
    public void init()
    {

    }

    @Subscribe
    public void onLoad(ProjectLoadedEvent event)
    {
        // Project groups that do not support transaction listeners are left untouched.
        if (!ProjectGroupUtils.supportsTransactionListeners(project.getBaseProjectsGroup()))
            return;

        try {
            logger.debug("Loading transaction listeners");
            long t = System.currentTimeMillis();

            loadListeners();

            logger.debug("[perf] Project transaction listeners loaded in " + (System.currentTimeMillis() - t) + " ms");

        } catch (Exception ex) {
            // Any failure, including the IOException wrapped during the walk, is posted as an
            // ErrorEvent instead of propagating.
            eventBus.post(new ErrorEvent(this, ex));
        }
    }

    private void loadListeners()
    {
        // The event is created before the list is cleared and completed after all registrations,
        // so it spans the whole reload.
        ProjectSettingsChangedEvent ev = new ProjectSettingsChangedEvent(project, this);

        project.getTransactionListeners().clear();

        Path path = module.getSrcPath();
        ListenerFileVisitor visitor = new ListenerFileVisitor(this, path);
        try {
            Files.walkFileTree(path, visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // registerListener catches its own failures, so one unreadable listener does not stop the
        // others from being added.
        for (ClassNameUtils nameUtils : visitor.getListeners()) {
            registerListener(nameUtils);
        }

        ev.complete();
        if (ev.hasChanges()) {
            eventBus.post(ev);
        }
    }

    private void registerListener(ClassNameUtils nameUtils)
    {
        TransactionListener listener = new TransactionListener();
        listener.setPackageName(nameUtils.getPackageName());
        listener.setClassName(nameUtils.getClassName());
        listener.setReference(nameUtils.getPath(".java"));
        listener.setModule(module);
        try {
            //fill down 'beanName', 'afterComplete', 'beforeCommit' fields
            listenerService.loadSource(listener);
            listenerService.parseListener(listener);
            // Reached only if loadSource did not throw; parseListener reports its own errors, so a
            // listener that fails to parse is still added.
            project.getTransactionListeners().add(listener);
        } catch (Exception ex) {
            // The listener is left out of the project list, and the error with its stack trace is
            // shown to the user.
            notifier.showError("Error loading transaction listener " + nameUtils.getFqn() + "<br/>" + Inflector.formatStackTrace(ex).toString());
        }

    }

    @Subscribe
    public void onFileChange(FileChangeEvent event)
    {
        final Path file = event.getPath();
        // Only paths inside the core module's source folder concern listeners.
        if (file.startsWith(module.getSrcPath())) {
            ChangeType changeType = event.getChangeType();
            project.getAppLock().execute(() -> {
                TransactionListener listener = listenerService.findListener(file);

                if (changeType == ChangeType.DELETE) {
                    // Deleting a file that was never a listener is ignored.
                    if (listener != null) {
                        removeListener(listener);
                    }
                } else {
                    // A change to a known listener needs nothing here; TransactionListenerService
                    // refreshes it on the same event.
                    if (listener == null) {
                        addFile(file);
                    }
                }
            });
        }
    }

    private void addFile(Path path)
    {
        ProjectSettingsChangedEvent ev = new ProjectSettingsChangedEvent(project, this);
        if (isListenerFile(path)) {
            registerListener(ClassNameUtils.fromPath(module.getSrcPath().relativize(path)));
        }
        ev.complete();
        if (ev.hasChanges()) {
            eventBus.post(ev);
        }

    }

    private void removeListener(TransactionListener listener)
    {
        ProjectSettingsChangedEvent ev = new ProjectSettingsChangedEvent(project, this);
        project.getTransactionListeners().remove(listener);
        ev.complete();
        if (ev.hasChanges()) {
            eventBus.post(ev);
        }
    }

    /**
     * A file counts as a listener when it is a .java file and its first public class implementing
     * AfterCompleteTransactionListener or BeforeCommitTransactionListener, with comments stripped,
     * matches the file name ignoring case. For example, MyListener.java declaring "public class
     * mylistener implements BeforeCommitTransactionListener" matches.
     */
    boolean isListenerFile(Path path)
    {
        String fileName = path.getFileName().toString();
        if (fileName.endsWith(FileType.JAVA.getExt())) {
            String className = extractClassName(FileUtils.readFile(path));
            if (StringUtils.isBlank(className))
                return false;
            fileName = fileName.substring(0, fileName.length() - FileType.JAVA.getExt().length());
            return className.trim().equalsIgnoreCase(fileName);
        }
        return false;
    }

    @Nullable
    public String extractClassName(String content)
    {
        // Comments are stripped first so a declaration inside a comment cannot match; group 1 of
        // the first match is the class name, and null means no match.
        String s = JavaPatterns.COMMENTS.matcher(content).replaceAll("");

        Matcher matcher = JavaPatterns.TRANSACTION_LISTENER.matcher(s);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    public boolean containsClassDeclaration(String content)
    {
        // Same comment stripping, but it only reports whether any match of the class declaration
        // pattern exists.
        String s = JavaPatterns.COMMENTS.matcher(content).replaceAll("");

        Matcher matcher = JavaPatterns.CLASS_DECLARATION.matcher(s);
        return matcher.find();
    }
}
