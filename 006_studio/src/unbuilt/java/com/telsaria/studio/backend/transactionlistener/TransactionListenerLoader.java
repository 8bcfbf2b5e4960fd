/*
 * Builds the project's transaction listener list from the module source tree. loadAll clears the
 * list, walks the source path with a SourceFileCollector that is given this loader, and passes
 * each collected file to loadListener. loadListener derives the names, reference and language from
 * the path, has the factory read and then analyze the source, and adds the listener only if both
 * steps succeed. A TransactionListenersReloadedEvent is posted on the event bus after a full
 * reload and after each removal. Class names and listener sources are recognized by pattern
 * matching once comments are stripped.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.ProjectProperties;
import com.telsaria.studio.backend.source.AbstractSourceLoader;
import com.telsaria.studio.backend.source.SourceFileCollector;
import com.telsaria.studio.common.ErrorMessages;
import com.telsaria.studio.common.ProjectModule;
import com.telsaria.studio.common.SourcePatterns;
import com.telsaria.studio.common.TypeResolver;
import com.telsaria.studio.common.event.TransactionListenersReloadedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceElement;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.TransactionListener;

import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class TransactionListenerLoader extends AbstractSourceLoader {

    public TransactionListenerLoader(Project project,
                                     ProjectProperties projectProperties,
                                     TransactionListenerFactory factory,
                                     ProjectModule group) {
        super(project, projectProperties, group);

        this.factory = factory;
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        // Detaches this loader from the event bus when the container destroys it.
        eventBus.unregister(this);
    }

    @Override
    protected void loadAll() {
        log.debug("Transaction listeners");

        TransactionListenersReloadedEvent saver = new TransactionListenersReloadedEvent(project, this);
        project.getTransactionListeners().clear();

        Path src = module.getSrcPath();
        SourceFileCollector visitor = new SourceFileCollector(this, src);
        try {
            // An IOException is rethrown unchecked, so loadAll stops before any listener is loaded
            // and no event is posted.
            java.nio.file.Files.walkFileTree(src, visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        for (Path listener : visitor.getFiles()) {
            // Each file is loaded on its own: a file that fails is reported and skipped, and the
            // rest still load.
            loadListener(listener);
        }
        saver.post(eventBus);
    }

    @Override
    protected void loadListener(Path path) {
        String fn = path.getFileName().toString();
        // The extension keeps its dot, so "OrderListener.java" gives ".java", which serves both
        // for the reference and for the language.
        String ext = fn.substring(fn.lastIndexOf('.'), fn.length());

        TypeResolver types = TypeResolver.fromPath(path);
        TransactionListener transactionListener = new TransactionListener();
        transactionListener.setPackageName(types.getPackageName());
        transactionListener.setClassName(types.getClassName());
        transactionListener.setReference(types.getReference(ext));
        transactionListener.setModule(module);
        transactionListener.setLanguage(SourceType.fromExt(ext));

        try {
            factory.readSource(transactionListener);
            factory.analyzeSource(transactionListener);

            project.getTransactionListeners().add(transactionListener);

        } catch (Exception e) {
            // The failed listener is not added, and an HTML line break separates the name from the
            // error description.
            notifications.showError("Error loading transaction listener " + types.getFullName() + "<br/>" + ErrorMessages.describe(e).toString());
        }
    }

    @Override
    protected void removeListener(SourceElement listener) {
        TransactionListenersReloadedEvent saver = new TransactionListenersReloadedEvent(project, this);
        project.getTransactionListeners().remove(listener);
        saver.post(eventBus);
    }

    @Override
    public String extractClassName(String fileName) {
        // Comments are removed first so that a match inside a comment is not taken. The first
        // group of the first match is the class name, and null means there was no match.
        fileName = SourcePatterns.COMMENT_PATTERN.matcher(fileName).replaceAll("");

        Matcher m = SourcePatterns.TRANSACTION_LISTENER_PATTERN.matcher(fileName);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    public boolean isListenerSource(String fileName) {
        // Uses the same matching as extractClassName but returns only whether a match exists.
        fileName = SourcePatterns.COMMENT_PATTERN.matcher(fileName).replaceAll("");
        Matcher m = SourcePatterns.TRANSACTION_LISTENER_PATTERN.matcher(fileName);
        return m.find();
    }
}
