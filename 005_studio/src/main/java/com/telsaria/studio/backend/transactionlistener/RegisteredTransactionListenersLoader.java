/*
 * Rebuilds the project's list of transaction listeners by scanning the core module's source tree
 * and loading each matching file. load() clears the list, walks the sources with a ListenerVisitor
 * and passes each collected path to createListener. createListener builds the model from the file
 * name and lets TransactionListenerLoader read its source and populate it. A ProjectChangeEvent
 * created before the list changes is handed postIfChanged both after a full reload and after a
 * single removal. The regex methods decide from file text, once comments are stripped, whether a
 * class is a transaction listener.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.listener.AbstractRegisteredListenersLoader;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.AbstractListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.TransactionListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class RegisteredTransactionListenersLoader extends AbstractRegisteredListenersLoader {

    public RegisteredTransactionListenersLoader(Project project, EventEngine eventEngine, TransactionListenerLoader listenerLoader,
                                                Console console) {
        super(project, eventEngine, console);

        this.listenerLoader = listenerLoader;
    }

    @PostConstruct
    public void init() {

    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    @Override
    protected void load() {
        log.debug("Transaction listeners");
        // Created before the list is cleared; postIfChanged at the end decides whether anything is
        // announced.
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);
        project.getTransactionListeners().clear();

        Path coreSrcPath = core.getSrcPath();
        ListenerVisitor visitor = new ListenerVisitor(coreSrcPath);

        try {
            // A failed walk aborts the reload with an unchecked exception and leaves the
            // just-cleared list empty.
            Files.walkFileTree(coreSrcPath, visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        List<Path> listeners = visitor.getListeners();

        for (Path path : listeners) {
            createListener(path);
        }

        event.postIfChanged(eventEngine);
    }

    @Override
    protected void createListener(Path path) {
        String fileName = path.getFileName().toString();
        // The extension keeps its dot, so OrderListener.groovy gives ".groovy", which is what
        // getReference and SourceType.fromExt receive.
        String ext = fileName.substring(fileName.lastIndexOf('.'), fileName.length());
        ClassName className = ClassName.fromPath(path);

        TransactionListener listener = new TransactionListener();

        listener.setPackageName(className.getPackage());
        listener.setClassName(className.getSimple());
        listener.setReference(className.getReference(ext));
        listener.setModule(core);
        listener.setLanguage(SourceType.fromExt(ext));

        // A file that fails to load or parse is reported on the console with its root cause and
        // left out of the project, so one broken listener does not stop the others.
        try {
            listenerLoader.loadSource(listener);
            listenerLoader.populate(listener);

            project.getTransactionListeners().add(listener);
        } catch (Exception e) {
            console.printlnHtml("Error loading transaction listener " + className.getFull() + "<br/>" + StudioUtils.getRootCause(e).toString());
        }
    }

    @Override
    protected void removeListener(AbstractListener listener) {
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);

        project.getTransactionListeners().remove(listener);

        event.postIfChanged(eventEngine);
    }

    @Override
    public String getListenerClassName(String content) {
        // Comments are removed first so a commented-out declaration does not count; the first
        // capture group of the first match is returned, or null when nothing matches.
        content = StudioRegex.JAVA_COMMENT.matcher(content).replaceAll("");

        Matcher matcher = StudioRegex.TRANSACTION_LISTENER.matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Same test as getListenerClassName, but it reports only whether there is a match.
     */
    public boolean isListener(String content) {
        content = StudioRegex.JAVA_COMMENT.matcher(content).replaceAll("");

        Matcher matcher = StudioRegex.TRANSACTION_LISTENER.matcher(content);
        return matcher.find();
    }
}
