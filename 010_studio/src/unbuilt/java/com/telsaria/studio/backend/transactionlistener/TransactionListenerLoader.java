/*
 * Rebuilds the project's transaction listener list from source files. loadListeners clears the
 * list, walks the module source tree with a ListenerFileCollector, and loads each matched file
 * into a TransactionListener. It publishes a ModelEntityEvent once the list is complete. The regex
 * checks at the end decide whether some source text declares a listener, after comments are
 * stripped.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.listener.ListenerFileCollector;
import com.telsaria.studio.backend.listener.ProjectListenerLoader;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.Patterns;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceElement;
import com.telsaria.studio.common.model.TransactionListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class TransactionListenerLoader extends ProjectListenerLoader {
    public TransactionListenerLoader(Project project,
                                     EventHub eventBus,
                                     TransactionListenerFactory manager,
                                     ErrorReporter errorReporter) {
        super(project, eventBus, errorReporter);
        this.manager = manager;
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    @Override
    protected void loadListeners() {
        log.debug("Transaction listeners");
        ModelEntityEvent modelEvent = new ModelEntityEvent(project, this);
        project.getTransactionListeners().clear();
        Path srcPath = module.getSrcPath();
        ListenerFileCollector collector = new ListenerFileCollector(this, srcPath);
        // An I/O failure during the walk aborts the reload as a RuntimeException, after the list
        // has been cleared and before the event is published.
        try {
            Files.walkFileTree(srcPath, collector);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (Path path : collector.getMatchedFiles()) {
            loadListener(path);
        }
        modelEvent.publish(eventBus);
    }

    @Override
    protected void loadListener(Path path) {
        String fileName = path.getFileName().toString();
        // The extension keeps its dot, so 'OrderListener.groovy' gives '.groovy'. That value
        // serves both as the reference suffix and as the key for picking the Language.
        String extension = fileName.substring(fileName.lastIndexOf('.'), fileName.length());
        ClassNames classNames = ClassNames.of(path);
        TransactionListener listener = new TransactionListener();
        listener.setPackageName(classNames.getPackageName());
        listener.setClassName(classNames.getClassName());
        listener.setReference(classNames.getReference(extension));
        listener.setModule(module);
        listener.setLanguage(Language.fromExt(extension));

        // Any failure while loading or parsing skips only this file: its root cause is reported,
        // and the listener is never added.
        try {
            manager.loadSource(listener);
            manager.parseListener(listener);
            project.getTransactionListeners().add(listener);
        } catch (Exception e) {
            eventRegistry.reportError("Error loading transaction listener "
                    + classNames.getDisplayName() + "<br/>" + StudioUtils.getRootCause(e).toString());
        }
    }

    @Override
    protected void removeListener(SourceElement listener) {
        // Removal publishes the same kind of model event as a full reload.
        ModelEntityEvent modelEvent = new ModelEntityEvent(project, this);
        project.getTransactionListeners().remove(listener);
        modelEvent.publish(eventBus);
    }

    @Override
    public String extractClassName(String s) {
        // Comments are stripped first, so a commented-out declaration does not match. Group 1 of
        // the first match is returned, or null when nothing matches.
        String uncommented = Patterns.commentPattern.matcher(s).replaceAll("");
        Matcher matcher = Patterns.transactionListenerPattern.matcher(uncommented);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Applies the same comment-stripped pattern as extractClassName, but only reports whether a
     * match exists.
     */
    public boolean matchesListener(String s) {
        String uncommented = Patterns.commentPattern.matcher(s).replaceAll("");
        return Patterns.transactionListenerPattern.matcher(uncommented).find();
    }
}
