/*
 * Loads, parses, stores and creates TransactionListener models for the core module. loadSource
 * reads a listener's file and parseListener analyzes it through TransactionListenerEditor; the
 * loader and the file-change handling reuse both, and model updates run under the project's app
 * lock. Save and delete events coming from anywhere but the file system are carried out on disk
 * through FileStorage. createListener builds an unsaved listener from a template, using a class
 * name not yet taken in the project.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.FileStorage;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.common.ClassNameUtils;
import com.telsaria.studio.common.ErrorNotifier;
import com.telsaria.studio.common.FileSystemOrigin;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.event.ChangeType;
import com.telsaria.studio.common.event.FileChangeEvent;
import com.telsaria.studio.common.event.TransactionListenerDeletedEvent;
import com.telsaria.studio.common.event.TransactionListenerSavedEvent;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TransactionListener;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionListenerService
{

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Project project;

    private FileStorage fileManager;
    private TransactionListenerEditor editor;
    private EventBus eventBus;
    private TemplateEngine templateEngine;
    private Module module;
    private ErrorNotifier notifier;

    public TransactionListenerService(Project project, FileStorage fileManager,
            TransactionListenerEditor editor, EventBus eventBus, TemplateEngine templateEngine,
            ErrorNotifier notifier)
    {
        this.project = project;
        this.fileManager = fileManager;
        this.editor = editor;
        this.eventBus = eventBus;
        this.templateEngine = templateEngine;
        this.notifier = notifier;

        this.module = project.getModule(CoreModule.class);
    }

    @PostConstruct
    public void init()
    {
        // Event subscriptions start only once init has run.
        eventBus.register(this);
    }

    public void loadSource(TransactionListener listener)
    {
        Module listenerModule = listener.getModule();
        Path path = listenerModule.getSourceFile(Paths.get(listener.getReference()).toString());
        if (path != null) {
            // The file is read outside the lock, and only the assignment to the model is done
            // under it.
            String content = FileUtils.readFile(path);
            project.getAppLock().execute(() -> listener.setSource(content));
        } else {
            // A missing source file only logs a warning and leaves the listener's previous source
            // in place.
            logger.warn("Cannot find source for {} transaction listener", listener.getFqn());
        }


    }


    public void parseListener(TransactionListener listener)
    {
        try {
            project.getAppLock().execute(() -> {
                editor.analyzeListener(listener);
            });
        } catch (Exception ex) {
            // Parse failures are logged and shown as a warning but not rethrown, so callers carry
            // on with whatever fields the visitor had already set.
            String msg = "Error parsing transaction listener " + listener.getFqn() + ". Some functionality will not be available.";
            logger.error(msg, ex);
            notifier.showWarning(msg);
        }
    }

    @Nullable
    public TransactionListener findListener(Path path)
    {
        if (path.startsWith(module.getSrcPath())) {
            for (TransactionListener l : project.getTransactionListeners()) {
                // Matched by path suffix against the reference, e.g. a reference
                // com/acme/MyListener.java matches any path under the source folder ending in
                // those components; the first match wins.
                if (path.endsWith(l.getReference())) {
                    return l;
                }
            }
        }
        return null;
    }


    public void refreshListener(TransactionListener listener)
    {
        loadSource(listener);
        parseListener(listener);
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event)
    {
        final Path file = event.getPath();
        // Deletions are left to the loader; any other change to a known listener reloads and
        // reparses it.
        if (event.getChangeType() != ChangeType.DELETE) {
            project.getAppLock().execute(() -> {
                TransactionListener listener = findListener(file);
                if (listener != null) {
                    refreshListener(listener);
                }
            });
        }
    }

    @Subscribe
    public void onSourceSave(TransactionListenerSavedEvent event)
    {

        // Saves that originated from the file system are skipped, so only changes made elsewhere
        // are written to disk.
        if (event.getOrigin() instanceof FileSystemOrigin)
            return;

        final TransactionListener srcListener = event.getListener();

        Module listenerModule = srcListener.getModule();

        Path listenerPath = listenerModule.getSourceFile(srcListener.getReference());

        fileManager.writeFile(listenerPath, srcListener.getSource());

        // On a rename the new file is written first, and only then is the file at the old
        // reference deleted.
        if (event.isRenamed()) {
            Path oldPath = listenerModule.resolveFile(event.getOldReference());
            fileManager.deleteFile(oldPath);
        }
    }


    /**
     * Deletes the source file of the listener being deleted
     */
    @Subscribe
    public void onSourceDelete(TransactionListenerDeletedEvent event)
    {

        // Same origin check as for saves: deletions coming from the file system are not repeated.
        if (event.getOrigin() instanceof FileSystemOrigin)
            return;

        final TransactionListener srcListener = event.getListener();

        Path listenerPath = srcListener.getModule().getSourceFile(srcListener.getReference());

        fileManager.deleteFile(listenerPath);

    }

    public TransactionListener createListener(String pkg)
    {
        String className = uniqueClassName();
        if(StringUtils.isBlank(pkg)) {
            pkg = defaultPackage();
        }
        ClassNameUtils nameUtils = ClassNameUtils.of(pkg, className);

        TransactionListener newListener = new TransactionListener();
        newListener.setClassName(className);
        // The bean name is the project namespace, an underscore and the class name, e.g. namespace
        // demo gives demo_NewTransactionListener.
        newListener.setBeanName(project.getNamespace() + "_" + className);
        newListener.setPackageName(pkg);
        newListener.setReference(nameUtils.getPath(".java"));
        newListener.setModule(module);

        Map<String, String> binding = new HashMap<>();
        // Header texts are processed with the package and project name before being bound into the
        // template.
        binding.put("copyright", templateEngine.processHeader(project.getCopyright(), pkg, project.getName()));
        binding.put("classComment", templateEngine.processHeader(project.getClassComment(), pkg, project.getName()));
        String s = templateEngine.processTemplate("transactionlistener/newTransactionListener.java", binding);
        newListener.setSource(s);

        // The new listener is returned without being added to the project's list.
        return newListener;
    }

    private String defaultPackage()
    {
        // Blank packages fall back to the root package plus .listener, e.g. com.acme becomes
        // com.acme.listener.
        return project.getRootPackage() + ".listener";
    }

    private String uniqueClassName()
    {
        String className = "NewTransactionListener";
        int i = 1;
        // Tries NewTransactionListener, then NewTransactionListener_1, _2 and so on; the
        // post-increment makes the first suffix 1.
        while (classNameExists(className)) {
            className = "NewTransactionListener_" + i++;
        }
        return className;
    }

    private boolean classNameExists(String className)
    {
        // Only names of listeners already in the project list count, compared exactly and
        // case-sensitively.
        for (TransactionListener listener : project.getTransactionListeners()) {
            if (className.equals(listener.getClassName()))
                return true;
        }
        return false;
    }

}
