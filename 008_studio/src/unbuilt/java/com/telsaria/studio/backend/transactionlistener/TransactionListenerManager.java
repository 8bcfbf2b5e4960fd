/*
 * Keeps transaction-listener descriptors and their source files in step. It creates new listener
 * descriptors from a per-language template, maps file paths back to descriptors, and writes or
 * deletes files when a model is saved or deleted. The save and delete handlers receive events
 * through an event-bus registration made after construction and dropped before destruction. Events
 * whose source is an ExternalChangeSource are skipped by both handlers. New class names are chosen
 * by probing the project's existing listeners for a free NewTransactionListener name.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ProjectEventBus;
import com.telsaria.studio.backend.ProjectSourcesManager;
import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.resources.AbstractModelManager;
import com.telsaria.studio.common.events.BeanModelTracked;
import com.telsaria.studio.common.events.NamedFlaggedModelTracked;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.ErrorNotifier;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.AppModule;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.TransactionListenerDescriptor;
import com.telsaria.studio.common.ExternalChangeSource;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class TransactionListenerManager extends AbstractModelManager {

    public TransactionListenerManager(Project project,
                                      ManagedFileOperations fileOperations,
                                      TransactionListenerCodeGenerator codeGenerator,
                                      ProjectEventBus eventBus,
                                      ProjectSourcesManager sourcesManager,
                                      TemplateEngine templateEngine,
                                      ErrorNotifier errorNotifier) {
        super(project, fileOperations, eventBus, sourcesManager, templateEngine, errorNotifier);
        this.codeGenerator = codeGenerator;
    }

    @PostConstruct
    public void register() {
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    /**
     * Returns the first project listener whose reference forms the tail of the path. It returns
     * null when the path lies outside the module source root or no reference matches.
     * Path.endsWith compares whole name elements, so a reference a/L.java matches src/a/L.java but
     * not src/xa/L.java.
     */
    public TransactionListenerDescriptor findListener(Path path) {
        if (path.startsWith(module.getSrcPath())) {
            for (TransactionListenerDescriptor listener : project.getTransactionListeners()) {
                if (path.endsWith(listener.getReference())) {
                    return listener;
                }
            }
        }
        return null;
    }

    @Subscribe
    public void onSourceSaved(NamedFlaggedModelTracked tracked) {
        // Changes that came from outside are not written back to disk.
        if (tracked.getSource() instanceof ExternalChangeSource) return;

        TransactionListenerDescriptor listener = tracked.getModel();
        AppModule module = listener.getModule();
        Path dest = module.resolveSrcPath(listener.getReference());

        fileOperations.writeFile(dest, listener.getSource());

        // When the event carries a name override, the file at the event's qualified name, with the
        // listener's language extension, is deleted as well. This happens after the source has
        // already been written at the reference path.
        if (tracked.hasNameOverride()) {
            dest = module.resolvePath(tracked.getQualifiedName(), listener.getLanguage().getExt());
            fileOperations.deleteFile(dest);
        }
    }

    @Subscribe
    public void onSourceDeleted(BeanModelTracked tracked) {
        // A deletion that came from outside is not repeated on disk.
        if (tracked.getSource() instanceof ExternalChangeSource) return;

        TransactionListenerDescriptor listener = tracked.getModel();
        final Path path = listener.getModule().resolveSrcPath(listener.getReference());
        fileOperations.deleteFile(path);
    }

    @Override
    protected String getTemplatePath(SourceLanguage language) {
        return "transactionlistener/newTransactionListener" + language.getExt();
    }

    public TransactionListenerDescriptor createListener(String packageName) {
        String className = generateUniqueClassName();
        if (StringUtils.isBlank(packageName)) {
            packageName = getDefaultPackage();
        }
        TypeName typeName = TypeName.of(packageName, className);
        SourceLanguage lang = project.getDefaultSourceType();
        TransactionListenerDescriptor descriptor = new TransactionListenerDescriptor();
        descriptor.setClassName(className);
        descriptor.setBeanName(project.getNamespace() + "_" + className);
        descriptor.setPackageName(packageName);
        descriptor.setReference(typeName.getReference(lang.getExt()));
        descriptor.setModule(module);
        descriptor.setLanguage(lang);

        Map<String, Object> variables = new HashMap<>();
        variables.put("copyright", templateEngine.renderText(project.getCopyright(), packageName, project.getName()));
        variables.put("classComment", templateEngine.renderText(project.getClassComment(), packageName, project.getName()));

        String source = templateEngine.render(getTemplatePath(lang), variables);
        descriptor.setSource(source);
        return descriptor;
    }

    /**
     * Tries NewTransactionListener, then NewTransactionListener_1, _2 and so on. With
     * NewTransactionListener and NewTransactionListener_1 already taken, the result is
     * NewTransactionListener_2.
     */
    private String generateUniqueClassName() {
        String className = "NewTransactionListener";
        int i = 1;
        while (isClassNameTaken(className)) {
            className =  "NewTransactionListener" + "_" + i++;
        }
        return className;
    }

    /**
     * Compares only class names of the project's transaction listeners, ignoring their packages.
     */
    private boolean isClassNameTaken(String className) {
        for (TransactionListenerDescriptor listener : project.getTransactionListeners()) {
            if (className.equals(listener.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same lookup as findListener, so it returns null for paths outside the source root
     * as well.
     */
    @Override
    public ClassDescriptor findModel(Path path) {
        return findListener(path);
    }

}
