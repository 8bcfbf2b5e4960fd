/*
 * Creates, looks up and persists entity listener sources for the project's module. A new listener
 * gets a unique class name and source rendered from a language-specific template. Listener file
 * and removal events from the bus are turned into writes and deletes through the source loader,
 * except events whose origin is a SyncOrigin. Paths are mapped back to known listeners by matching
 * them against each listener's reference.
 */
package com.telsaria.studio.backend.entitylistener;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.FtsConfigFileStorage;
import com.telsaria.studio.backend.SourceFileLoader;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.events.ListenerFileEvent;
import com.telsaria.studio.common.events.ListenerRemovedEvent;
import com.telsaria.studio.common.ClassRef;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.EntityListenerSource;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.SyncOrigin;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;

public class EntityListenerLoader extends ListenerLoader {
    
    public EntityListenerLoader(Project project, FtsConfigFileStorage fileStorage,
                                EntityListenerSourceEditor sourceEditor, EventBus eventBus,
                                SourceFileLoader sourceLoader, TemplateEngine templateEngine,
                                Notifier context) {
        super(project, fileStorage, eventBus, sourceLoader, templateEngine, context);
        this.sourceEditor = sourceEditor;
    }
    
    /**
     * Subscribes this loader's handlers on the bus after construction; unregister is the matching
     * step before disposal.
     */
    @PostConstruct
    public void register() {
        this.eventBus.register(this);
    }
    
    @PreDestroy
    public void unregister() {
        this.eventBus.unregister(this);
    }
    
    /**
     * Returns the first known listener whose reference is a suffix of the given path. It returns
     * null if none matches or if the path does not start with the module's source path.
     * Path.endsWith compares whole name elements, so a reference pkg/Foo.java matches
     * src/pkg/Foo.java but not src/xpkg/Foo.java.
     */
    public EntityListenerSource findEntityListener(Path relativePath) {
        if (relativePath.startsWith(module.getSrcPath())) {
            for (EntityListenerSource listener : project.getEntityListeners()) {
                if (relativePath.endsWith(listener.getReference()))
                    return listener;
            }
        }
        return null;
    }
    
    @Subscribe
    public void onListenerFileEvent(ListenerFileEvent event) {
        // Events coming from a sync are skipped, so their changes are not written back to disk.
        if (event.getOrigin() instanceof SyncOrigin)
            return;
        EntityListenerSource source = event.getListener();
        Module listenerModule = source.getModule();
        Path relativePath = listenerModule.resolve(source.getReference());
        this.sourceLoader.write(relativePath, source.getSource());
        // On rename the new file is written first. Then the file with the old name and the current
        // language's extension is deleted.
        if (event.isRenamed()) {
            Path oldFilePath = listenerModule.resolveFile(event.getOldName(), source.getLanguage().getExt());
            this.sourceLoader.delete(oldFilePath);
        }
    }
    
    @Subscribe
    public void onListenerRemoved(ListenerRemovedEvent event) {
        if (event.getOrigin() instanceof SyncOrigin)
            return;
        EntityListenerSource source = event.getListener();
        Path resourcePath = source.getModule().resolve(source.getReference());
        this.sourceLoader.delete(resourcePath);
    }
    
    public EntityListenerSource createListener(String uniquePackage) {
        String name = newListenerName();
        if (StringUtils.isBlank(uniquePackage))
            uniquePackage = hasListenerNamedDefault();
        ClassRef classRef = ClassRef.of(uniquePackage, name);
        SourceLanguage language = this.project.getDefaultSourceType();
        EntityListenerSource source = new EntityListenerSource();
        source.setClassName(name);
        source.setBeanName(this.project.getNamespace() + "_" + name);
        source.setPackageName(uniquePackage);
        source.setReference(classRef.toReference(language.getExt()));
        source.setModule(this.module);
        source.setLanguage(language);
        Map<String, String> bindings = new HashMap<>();
        bindings.put("copyright", this.templateEngine.fillPlaceholders(this.project.getCopyright(), uniquePackage, this.project.getName()));
        bindings.put("classComment", this.templateEngine.fillPlaceholders(this.project.getClassComment(), uniquePackage, this.project.getName()));
        String template = getTemplatePath(language);
        source.setSource(this.templateEngine.render(template, bindings));
        return source;
    }
    
    /**
     * Tries NewEntityListener, then NewEntityListener_1, _2 and so on. If the first two names are
     * taken, the result is NewEntityListener_2.
     */
    private String newListenerName() {
        String name = "NewEntityListener";
        int sequence = 1;
        while (hasListenerNamed(name)) {
            name = "NewEntityListener_" + sequence++;
        } 
        return name;
    }
    
    /**
     * Compares class names exactly and case-sensitively against every listener in the project.
     */
    private boolean hasListenerNamed(String name) {
        for (EntityListenerSource listener : this.project.getEntityListeners()) {
            if (name.equals(listener.getClassName()))
                return true;
        } 
        return false;
    }
    
    @Override
    protected String getTemplatePath(SourceLanguage language) {
        return "listener/newEntityListener" + language.getExt();
    }
    
    /**
     * Lets the base class map a changed file to its listener; null means the path belongs to no
     * known listener.
     */
    @Override
    public SourceFile toSourceFile(Path file) {
        return findEntityListener(file);
    }
}
