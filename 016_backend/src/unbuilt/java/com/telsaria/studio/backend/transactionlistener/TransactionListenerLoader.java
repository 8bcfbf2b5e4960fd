/*
 * Finds transaction listener sources under the module's source path, builds a TransactionListener
 * model for each one and hands it to the listener manager to load and register before adding it to
 * the project's list. loadAll rebuilds the whole list from disk, while unloadListener removes a
 * single item. Both create a ServiceConfigBinder before changing the list and bind it to the event
 * bus afterwards. Source text is recognised by stripping comments and then matching
 * SourcePatterns.TRANSACTION_LISTENER.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.listener.AbstractListenerLoader;
import com.telsaria.studio.backend.listener.ListenerFileVisitor;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.ProgressLog;
import com.telsaria.studio.common.SourcePatterns;
import com.telsaria.studio.common.event.ServiceConfigBinder;
import com.telsaria.studio.common.model.ModuleItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.TransactionListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class TransactionListenerLoader extends AbstractListenerLoader {

    public TransactionListenerLoader(Project project, EventBus eventBus, TransactionListenerManager listenerManager, ProgressLog progressLog) {
        super(project, eventBus, progressLog);
        this.listenerManager = listenerManager;
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        // Detaches this loader from the event bus when the container disposes of the bean, so it
        // stops receiving events.
        eventBus.unregister(this);
    }

    @Override
    protected void loadAll() {
        log.debug("Transaction listeners");
        ServiceConfigBinder serviceConfigBinder = new ServiceConfigBinder(project, this);

        // Clearing first makes a reload start from an empty list, so listeners whose files are
        // gone drop out and existing ones are not added twice.
        project.getTransactionListeners().clear();

        Path srcPath = module.getSrcPath();
        ListenerFileVisitor visitor = new ListenerFileVisitor(this, srcPath);
        try {
            Files.walkFileTree(srcPath, visitor);
        } catch (IOException e) {
            // A failed walk is rethrown unchecked, so the loading loop and the binding below are
            // skipped.
            throw new RuntimeException(e);
        }

        for (Path path : visitor.getPaths()) {
            loadListener(path);
        }

        // Bound only after the loop, once every found path has been processed.
        serviceConfigBinder.bind(eventBus);
    }

    @Override
    protected void loadListener(Path path) {
        String filename = path.getFileName().toString();

        // The extension keeps its dot, so "OrderListener.groovy" gives ".groovy", which sets both
        // the reference name and the source language.
        String ext = filename.substring(filename.lastIndexOf('.'), filename.length());

        ClassName cn = ClassName.fromPath(path);

        TransactionListener listener = new TransactionListener();
        listener.setPackageName(cn.getPackageName());
        listener.setClassName(cn.getSimpleName());
        listener.setReference(cn.withExtension(ext));
        listener.setModule(module);
        listener.setLanguage(SourceLanguage.fromExtension(ext));
        try {
            // The steps run in the order load, register, add. If either manager call throws, the
            // listener is never added to the project, the error goes to the progress log, and the
            // caller's loop moves on to the next path.
            listenerManager.load(listener);
            listenerManager.register(listener);
            project.getTransactionListeners().add(listener);
        } catch (Exception e) {
            progressLog.error("Error loading transaction listener " + cn.getFullName() + "<br/>" + ExceptionFormatter.format(e).toString());
        }
    }

    @Override
    protected void unloadListener(ModuleItem item) {
        ServiceConfigBinder serviceConfigBinder = new ServiceConfigBinder(project, this);
        project.getTransactionListeners().remove(item);

        serviceConfigBinder.bind(eventBus);
    }

    @Override
    public String extractClassName(String src) {
        // Comments are removed first so that a commented-out declaration is not taken as a match.
        // Returns the first group of the first match, or null when there is none.
        src = SourcePatterns.COMMENTS.matcher(src).replaceAll("");
        Matcher m = SourcePatterns.TRANSACTION_LISTENER.matcher(src);
        if (m.find()) {
            return m.group(1);
        } else {
            return null;
        }
    }

    /**
     * Uses the same comment stripping and pattern as extractClassName, but only reports whether
     * any match exists.
     */
    public boolean isTransactionListener(String src) {
        src = SourcePatterns.COMMENTS.matcher(src).replaceAll("");
        return SourcePatterns.TRANSACTION_LISTENER.matcher(src).find();
    }
}
