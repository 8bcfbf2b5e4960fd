package com.telsaria.studio.backend.listener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.FileWatcher;
import com.telsaria.studio.common.events.EntityListenerChangeEvent;
import com.telsaria.studio.common.events.EntityListenerRemoveEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.EntityListener;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

/**
 * Writes and removes entity listener source files in response to model events, and creates new
 * entity listener models from templates (the entity listener counterpart of
 * TransactionListenerLoader).
 */
public class EntityListenerLoader extends AbstractListenerLoader {

    public EntityListenerLoader(
            Project project,
            FileProc fileProc,
            EntityListenerParser entityListenerParser,
            EventEngine eventEngine,
            BaseSources baseSources,
            TemplateEngine templateEngine,
            Console console) {
        super(project, fileProc, eventEngine, baseSources, templateEngine, console);

        this.listenerParser = entityListenerParser;
    }

    @PostConstruct
    public void start() {
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    @Override
    public EntityListener getListener(Path path) {
        // Only paths under the core source folder are considered. A listener matches when the path
        // ends with its reference.
        if (path.startsWith(core.getSrcPath())) {
            for (EntityListener e : project.getEntityListeners()) {
                if (path.endsWith(e.getReference())) {
                    return e;
                }
            }
        }
        return null;
    }

    @Subscribe
    public void onEntityListenerChange(EntityListenerChangeEvent event) {
        // Events raised by the file watcher already reflect the disk. Writing them back would only
        // repeat the change.
        if (event.getSource() instanceof FileWatcher) {
            // if the file was changed in the file system
            return;
        }

        EntityListener listener = event.getObject();
        Module module = listener.getModule();
        Path classPath = module.getReferencePath(listener.getReference());
        // The new file is written before the old one is removed, so a rename never leaves the
        // class without a source file.
        fileProc.writeString(classPath, listener.getSource());

        if (event.isFqnChanged()) {
            // The old path is built from the previous FQN but with the current language's
            // extension.
            Path oldClassPath = module.getClassPath(event.getPrevFqn(), listener.getLanguage().getExt());
            fileProc.removeFile(oldClassPath);
        }
    }

    @Subscribe
    public void onEntityListenerRemove(EntityListenerRemoveEvent event) {
        if (event.getSource() instanceof FileWatcher) {
            // if the file was changed in the file system
            return;
        }

        EntityListener listener = event.getObject();
        Path classPath = listener.getModule().getReferencePath(listener.getReference());
        fileProc.removeFile(classPath);
    }

    /**
     * Builds the listener in memory only; nothing is written to disk here. A blank package is
     * replaced by a generated one. The bean name is namespace + "_" + class name, e.g.
     * "demo_NewEntityListener".
     */
    public EntityListener create(String packageName) {
        String className = generateClassName();
        if (StringUtils.isBlank(packageName)) {
            packageName = generatePackageName();
        }

        ClassName name = ClassName.from(packageName, className);
        SourceType sourceType = project.getDefaultSourceType();

        EntityListener listener = new EntityListener();
        listener.setClassName(className);
        listener.setBeanName(project.getNamespace() + "_" + className);
        listener.setPackageName(packageName);
        listener.setReference(name.getReference(sourceType.getExt()));
        listener.setModule(core);
        listener.setLanguage(sourceType);

        Map<String, Object> binding = new HashMap<>();
        binding.put("copyright", templateEngine.processCommentString(project.getCopyright(), packageName, project.getName()));
        binding.put("classComment", templateEngine.processCommentString(project.getClassComment(), packageName, project.getName()));

        String source = templateEngine.processFile(getTemplateName(sourceType), binding);
        listener.setSource(source);
        return listener;
    }

    private String generateClassName() {
        String name = "NewEntityListener";
        int i = 1;
        // Tries NewEntityListener, then NewEntityListener_1, _2, and so on. Only class
        // names are compared, regardless of package.
        while (nameIsUsed(name)) {
            name = "NewEntityListener_" + i++;
        }

        return name;
    }

    private boolean nameIsUsed(String name) {
        for (EntityListener listener : project.getEntityListeners()) {
            if (name.equals(listener.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getTemplateName(SourceType sourceType) {
        // The extension is appended as is, so each source language has its own template.
        return "entitylistener/newEntityListener" + sourceType.getExt();
    }
}
