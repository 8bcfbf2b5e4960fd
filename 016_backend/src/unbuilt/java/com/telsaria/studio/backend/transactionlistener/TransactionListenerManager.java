/*
 * Keeps transaction listener source files on disk in step with the project model and creates new
 * listeners. Once init registers it on the event bus, save events write the listener's source to
 * its module-resolved path and delete the old file on a class rename, and remove events delete the
 * file. Events whose source is an IgnoredEvent are skipped. createListener builds a listener with
 * a class name unused by existing listeners, a namespaced bean name and source rendered from a
 * per-language template, while findListenerByPath maps a file path back to a project listener.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.FileStore;
import com.telsaria.studio.backend.ProjectStore;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.listener.AbstractListenerManager;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.IgnoredEvent;
import com.telsaria.studio.common.ProgressLog;
import com.telsaria.studio.common.event.ListenerRemovedEvent;
import com.telsaria.studio.common.event.ListenerSavedEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ModuleItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.TransactionListener;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class TransactionListenerManager extends AbstractListenerManager {

    public TransactionListenerManager(Project project, FileStore fileStore,
                                      TransactionListenerCodeGenerator codeGenerator,
                                      EventBus eventBus,
                                      ProjectStore projectStore, TemplateEngine templateEngine,
                                      ProgressLog progressLog) {
        super(project, fileStore, eventBus, projectStore, templateEngine, progressLog);
        // The generator goes into a field inherited from the base class, not through the super
        // call.
        this.codeGenerator = codeGenerator;
    }

    @PostConstruct
    public void init() {
        // The @Subscribe handlers receive no events until this runs; destroy must unregister the
        // same instance.
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    @Override
    public ModuleItem findByPath(Path path) {
        return findListenerByPath(path);
    }

    public TransactionListener findListenerByPath(Path path) {
        // Paths outside the module's source root return null without scanning. Inside it, the
        // first listener whose reference matches the trailing elements of the path wins; e.g. a
        // reference com/x/A.java matches .../src/com/x/A.java.
        if (path.startsWith(module.getSrcPath())) {
            List<TransactionListener> listeners = project.getTransactionListeners();

            for (TransactionListener listener : listeners) {
                if (path.endsWith(listener.getReference())) {
                    return listener;
                }
            }

        }
        return null;
    }

    @Subscribe
    public void onListenerSaved(ListenerSavedEvent event) {
        // Events raised with an IgnoredEvent source are skipped, so the file is left as it is.
        if (event.getSource() instanceof IgnoredEvent) return;

        TransactionListener listener = event.getListener();

        Module module = listener.getModule();
        Path path = module.resolve(listener.getReference());
        fileStore.write(path, listener.getSource());
        // The new file is written first, then the file under the old class name with the
        // listener's extension is deleted, so a failed write leaves the old file in place.
        if (event.isClassRenamed()) {
            Path oldPath = module.resolve(event.getOldName(), listener.getLanguage().getExt());
            fileStore.delete(oldPath);
        }
    }

    @Subscribe
    public void onListenerRemoved(ListenerRemovedEvent event) {
        if (event.getSource() instanceof IgnoredEvent) return;

        TransactionListener listener = event.getListener();
        Path path = listener.getModule().resolve(listener.getReference());
        fileStore.delete(path);
    }

    public TransactionListener createListener(String packageName) {
        // The class name is only checked against other listeners' simple class names, so the
        // package chosen below does not affect it.
        String className = uniqueClassName();

        if (StringUtils.isBlank(packageName)) {
            packageName = defaultPackage();
        }
        ClassName cn = ClassName.of(packageName, className);

        SourceLanguage lang = project.getDefaultSourceType();
        TransactionListener listener = new TransactionListener();
        listener.setClassName(className);
        // E.g. namespace demo and class NewTransactionListener give the bean name
        // demo_NewTransactionListener.
        String beanName = project.getNamespace() + "_" + className;
        listener.setBeanName(beanName);
        listener.setPackageName(packageName);
        // The reference carries the project's default language extension; the save and remove
        // handlers resolve it against the listener's module.
        listener.setReference(cn.withExtension(lang.getExt()));
        listener.setModule(module);
        listener.setLanguage(lang);

        Map<String, Object> model = new HashMap<>();
        String copyright = templateEngine.render(project.getCopyright(), packageName, project.getName());
        model.put("copyright", copyright);
        String classComment = templateEngine.render(project.getClassComment(), packageName, project.getName());
        model.put("classComment", classComment);
        String source = templateEngine.render(templateFor(lang), model);
        listener.setSource(source);
        return listener;
    }

    private String uniqueClassName() {
        String name = "NewTransactionListener";
        int v = 1;
        // The bare name is tried first, then suffixes 1, 2 and so on; e.g. with
        // NewTransactionListener and NewTransactionListener_1 taken, the result is
        // NewTransactionListener_2.
        while (isClassNameTaken(name)) {
            name = "NewTransactionListener_" + v++;
        }
        return name;
    }

    private boolean isClassNameTaken(String name) {
        for (TransactionListener listener : project.getTransactionListeners()) {
            // A linear scan over all project listeners, matched by simple class name regardless of
            // package.
            if (name.equals(listener.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String templateFor(SourceLanguage lang) {
        // The language extension is appended directly to the fixed template base path, so there is
        // one template per source language.
        return "transactionlistener/newTransactionListener" + lang.getExt();
    }
}
