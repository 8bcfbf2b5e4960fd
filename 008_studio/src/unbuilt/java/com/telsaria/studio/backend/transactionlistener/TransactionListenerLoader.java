/*
 * Rebuilds the project's list of transaction listeners from the source files under the module's
 * source path. loadAll clears that list, walks the source tree with a ListenerFileVisitor and
 * hands each collected file to loadListener. loadListener builds a descriptor from the file path,
 * has the manager read and analyze the source, and keeps the descriptor only if both steps
 * succeed. Changes are announced on the project event bus through an AnnotatedTracked posted after
 * each load or unload.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.listeners.AbstractListenerLoader;
import com.telsaria.studio.backend.listeners.ListenerFileVisitor;
import com.telsaria.studio.common.EntityPatterns;
import com.telsaria.studio.common.ErrorNotifier;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.events.AnnotatedTracked;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.TransactionListenerDescriptor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public class TransactionListenerLoader extends AbstractListenerLoader {

    public TransactionListenerLoader(Project project,
                                     ProjectEventBus eventBus,
                                     TransactionListenerManager manager,
                                     ErrorNotifier errorNotifier) {
        super(project, eventBus, errorNotifier);
        this.manager = manager;
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        // Stops the project event bus from delivering events to this loader once it is destroyed.
        eventBus.unregister(this);
    }

    @Override
    protected void loadAll() {
        log.debug("Transaction listeners");
        // The tracker is created before the list is cleared and posted once at the end, so a whole
        // reload produces a single post.
        AnnotatedTracked tracked = new AnnotatedTracked(project, this);
        project.getTransactionListeners().clear();
        Path srcDir = module.getSrcPath();
        ListenerFileVisitor visitor = new ListenerFileVisitor(this, srcDir);
        try {
            // An IOException during the walk is rethrown unchecked. By then the list is already
            // cleared, and no event is posted.
            Files.walkFileTree(srcDir, visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (Path path : visitor.getFiles()) {
            loadListener(path);
        }
        tracked.post(eventBus);
    }

    @Override
    protected void loadListener(Path path) {
        String fileName = path.getFileName().toString();
        // The extension keeps its dot, for example "OrderListener.groovy" gives ".groovy". A name
        // with no dot makes substring(-1) throw, and this line is outside the try below.
        String ext = fileName.substring(fileName.lastIndexOf('.'), fileName.length());
        TypeName typeName = TypeName.fromPath(path);
        TransactionListenerDescriptor listener = new TransactionListenerDescriptor();
        listener.setPackageName(typeName.getPackageName());
        listener.setClassName(typeName.getClassName());
        listener.setReference(typeName.getReference(ext));
        listener.setModule(module);
        listener.setLanguage(SourceLanguage.fromExtension(ext));
        try {
            // readSource must run before analyzeSource. The descriptor is added only after both
            // succeed, so a failing file is reported and left out of the project.
            manager.readSource(listener);
            manager.analyzeSource(listener);
            project.getTransactionListeners().add(listener);
        } catch (Exception e) {
            ExceptionFormatter formatter = ExceptionFormatter.of(e);
            errorNotifier.showError("Error loading transaction listener " + typeName.getQualifiedName() + "<br/>" + formatter.toString());
        }
    }

    @Override
    protected void unloadListener(ClassDescriptor model) {
        AnnotatedTracked tracked = new AnnotatedTracked(project, this);
        project.getTransactionListeners().remove(model);
        tracked.post(eventBus);
    }

    @Override
    public String extractName(String fileName) {
        // Strips the name, then returns the first group of the first NAME_PATTERN match, or null
        // when nothing matches.
        fileName = EntityPatterns.STRIP_PATTERN.matcher(fileName).replaceAll("");
        Matcher matcher = EntityPatterns.NAME_PATTERN.matcher(fileName);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    public boolean isValidName(String fileName) {
        String className = EntityPatterns.STRIP_PATTERN.matcher(fileName).replaceAll("");

        Matcher matcher = EntityPatterns.NAME_PATTERN.matcher(className);
        // Uses the same stripping and matching as extractName but reports only whether a match
        // exists.
        return matcher.find();
    }

}
