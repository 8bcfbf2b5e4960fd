/*
 * Manages a project's entities: it creates new ones from a template, loads and parses their Java
 * source, keeps their base and local views in step, and mirrors entity edits onto source files.
 * Changes to entity state from loading, parsing, file events and view syncing are submitted to the
 * project's app lock as Runnable tasks or lambdas, while file reads, view building and file writes
 * happen outside it. The three @Subscribe handlers receive bus events only between
 * registerListeners and unregisterListeners. Names, table names and packages for new entities come
 * from the project's namespace, root package and existing entities.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.SourcesLoader;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.ed.view.ViewBuilder;
import com.telsaria.studio.backend.enumeditor.ModuleConfigEvent;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ListenerSource;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.EntityEvent;
import com.telsaria.studio.common.events.EntityPlainEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectEntity;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityService {
    /**
     * Base of generated class names; newClassName appends _1, _2 and so on while the name is
     * taken.
     */
    private static final String NEW_ENTITY_CLASS_PREFIX = "NewEntity";

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;
    private TemplateProcessor templates;
    private ProjectFileService fileStore;
    private ModuleConfigEvent entityFixer;
    EntitySourceParser parser;
    private EventHub eventBus;
    private SourcesLoader pathResolver;
    private ErrorReporter messages;
    private ViewBuilder viewBuilder;
    private AbstractModule module;

    /**
     * Seeded from the clock at construction; it supplies the serialVersionUID written into each
     * new entity's source.
     */
    private Random random = new Random(System.currentTimeMillis());
    
    public EntityService(Project project, TemplateProcessor templates, EventHub eventBus,
                         ProjectFileService fileStore, ModuleConfigEvent entityFixer, EntitySourceParser parser,
                         SourcesLoader pathResolver, ErrorReporter messages, ViewBuilder viewBuilder) {
        this.project = project;
        this.templates = templates;
        this.fileStore = fileStore;
        this.entityFixer = entityFixer;
        this.parser = parser;
        this.eventBus = eventBus;
        this.pathResolver = pathResolver;
        this.messages = messages;

        // The global module is fetched once here; findEntityByPath limits its search to this
        // module's source path.
        this.module = project.getModule(GlobalModule.class);

        this.viewBuilder = viewBuilder;
    }

    /**
     * Builds an entity in the given package, or in the root package's entity subpackage when
     * packageName is null or empty. It is not added to project.getEntities(), so the caller must
     * add it before the next call, or newClassName will offer the same name again.
     */
    public Entity createEntity(String packageName) {
        String className = newClassName();
        if (Strings.isNullOrEmpty(packageName)) {
            packageName = defaultPackage();
        }

        ClassNames names = ClassNames.of(packageName, className);

        Entity e = new Entity();
        e.setClassName(className);
        e.setName(namespacedName(className));
        e.setPackageName(packageName);
        e.setTable(tableName(className));
        e.setReference(names.withSuffix(".java"));
        e.setModule(project.getModule(GlobalModule.class));

        Map<String, Object> data = new HashMap<>();
        data.put("serialVersionUID", random.nextLong());
        data.put("copyright", templates.renderOrKeep(project.getCopyright(), packageName, project.getName()));
        data.put("classComment", templates.renderOrKeep(project.getClassComment(), packageName, project.getName()));
        String source = templates.renderResource("ed/newEntity.java", data);
        e.setSource(source);

        // The standard entity may be null; the parent class and package names then stay null, and
        // resolveParent returns false for this entity.
        Entity standardEntity = StandardEntities.findStandardEntity(project);
        e.setParent(standardEntity);
        e.setParentClassName(standardEntity != null ? standardEntity.getClassName() : null);
        e.setParentPackage(standardEntity != null ? standardEntity.getPackageName() : null);
        e.setPersistentEntity(true);
        
        return e;
    }

    /**
     * Registration makes onFileChange, onEntityChanged and onEntityRemoved receive bus events;
     * unregisterListeners detaches them on shutdown.
     */
    @PostConstruct
    public void registerListeners() {
        eventBus.register(this);
    }

    @PreDestroy
    public void unregisterListeners() {
        eventBus.unregister(this);
    }

    /**
     * Parsing runs under the app lock; any exception is logged with its stack trace and reported
     * to the user through ErrorReporter instead of reaching the caller.
     */
    public void parseEntity(Entity entity) {
        try {
            project.getAppLock().runExclusive(new ParseEntityTask(this, entity));
        } catch (Exception e) {
            String msg = "Error parsing entity " + entity.getFqn() + ". Some functionality will not be available.";
            log.error(msg, e);
            messages.report(msg);
        }
    }

    /**
     * Resolves the entity's reference against its own module's source root, while
     * parseEntityFromReference has the SourcesLoader find the file.
     */
    public void reloadEntity(Entity entity) {
        Path entityPath = entity.getModule().resolveSrcPath(Paths.get(entity.getReference()).toString());
        parseSource(entity, entityPath);
    }

    public void parseEntityFromReference(BaseProjectEntity entity) {
        Path entityPath = pathResolver.findSourceFile(entity.getReference());
        parseSource(entity, entityPath);
    }

    /**
     * The file is read outside the lock and only the assignment of the text runs under it; a null
     * path only logs a warning and leaves the entity's source unchanged.
     */
    private void parseSource(Entity entity, Path entityPath) {
        if (entityPath != null) {
            String source = FileUtils2.readText(entityPath);
            project.getAppLock().runExclusive(new EntitySourceTask(this, entity, source));
        } else {
            log.warn("Cannot find source for {} entity", entity.getFqn());
        }
    }


    /**
     * Steps run in this order: reload the source text, clear nested enums, apply the fixer, parse
     * the source into attributes, and resolve the parent from the names the entity then holds.
     * Only the reload and parse steps take the app lock.
     */
    public void refreshEntity(Entity entity) {
        reloadEntity(entity);
        entity.getNestedEnums().clear();
        entityFixer.fix(entity);
        parseEntity(entity);
        resolveParent(entity);
    }

    /**
     * Each file change event from the bus goes to a FileChangeTask under the app lock, which
     * ignores paths with no matching entity.
     */
    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        project.getAppLock().runExclusive(new FileChangeTask(this, event));
    }

    /**
     * Does nothing when the entity has no _base view. A fresh base view is built outside the lock;
     * inside it, the existing View is overwritten in place only when the two differ, so the entity
     * keeps the same View object.
     */
    public void syncBaseView(Entity entity) {
        View oldView = entity.getLastView("_base");
        if (oldView == null)
            return;

        View newView = viewBuilder.createBaseView(entity);
        project.getAppLock().runExclusive(() -> {
            if (!oldView.equals(newView))
                oldView.copyFrom(newView);
        });
    }

    /**
     * Works like syncBaseView, for the _local view built by createLocalView.
     */
    public void syncLocalView(Entity entity) {
        View oldView = entity.getLastView("_local");
        if (oldView == null)
            return;

        View newView = viewBuilder.createLocalView(entity);
        project.getAppLock().runExclusive(() -> {
            if (!oldView.equals(newView))
                oldView.copyFrom(newView);
        });
    }
    
    /**
     * The event is built before the entity leaves the project's list, and detectChanges runs after
     * the removal; the event is posted only when hasChanges is true.
     */
    final void deleteEntity(Entity entity) {
        ModelEntityEvent event = new ModelEntityEvent(project, this);
        project.getEntities().remove(entity);
        event.detectChanges();
        
        if (event.hasChanges())
            eventBus.post(event);
    }


    /**
     * Returns null unless the path lies under the global module's source path; otherwise the first
     * entity whose reference matches the path's trailing elements wins, for example a path ending
     * in com/acme/Foo.java with reference com/acme/Foo.java.
     */
    @Nullable
    Entity findEntityByPath(Path path) {
        if (path.startsWith(module.getSrcPath())) {
            for (Entity e : project.getEntities()) {
                if (path.endsWith(e.getReference())) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Writes the entity's current source to the path of its current reference, then deletes the
     * file under the old name when the class or package was renamed.
     */
    @Subscribe
    public void onEntityChanged(EntityEvent event) {
        // Events raised with a ListenerSource as their source are skipped and cause no file writes
        // or deletions.
        if (event.getSource() instanceof ListenerSource) {
            return;
        }

        Entity entity = event.getEntity();
        ChangeTracker tracker = event.getTracker();

        Path newPath = entity.getModule().resolveSrcPath(entity.getReference());
        fileStore.writeFile(newPath, entity.getSource());

        // The old name combines previous values for the changed parts with current values for the
        // rest: renaming class Foo to Bar in com.acme gives the old FQN com.acme.Foo. When neither
        // name changed, nothing is deleted.
        if (tracker.hasChange("className") || tracker.hasChange("packageName")) {
            String oldCls = tracker.hasChange("className") ? (String) tracker.getPrevious("className") : entity.getClassName();
            String oldPck = tracker.hasChange("packageName") ? (String) tracker.getPrevious("packageName") : entity.getPackageName();
            String oldFqn = oldPck + "." + oldCls;
            Path oldPath = entity.getModule().getJavaSourcePath(oldFqn);
            fileStore.deleteFile(oldPath);
        }
    }

    /**
     * Deletes the removed entity's source file unless the event came from a ListenerSource.
     */
    @Subscribe
    public void onEntityRemoved(EntityPlainEvent event) {
        if (event.getSource() instanceof ListenerSource) {
            return;
        }
        removeEntityFile(event.getEntity());
    }

    public void removeEntityFile(Entity entity) {
        Path path = entity.getModule().resolveSrcPath(entity.getReference());
        fileStore.deleteFile(path);
    }

    /**
     * The namespace, upper-cased, is joined with "_" to the class name converted from upper camel
     * to upper underscore. With no namespace, only the converted name is used.
     */
    private String tableName(String className) {
        // With namespace crm and class OrderLine this gives CRM_ORDER_LINE; with no namespace it
        // gives ORDER_LINE.
        return project.getNamespace() != null ?
                project.getNamespace().toUpperCase() + "_" +  toConstantCase(className) : toConstantCase(className);
    }

    /**
     * Namespace crm with OrderLine gives crm$OrderLine; a null namespace returns the class name
     * alone.
     */
    private String namespacedName(String className) {
        return project.getNamespace() != null ? project.getNamespace() + "$" + className : className;
    }

    /**
     * A root package com.acme gives com.acme.entity.
     */
    private String defaultPackage() {
        return project.getRootPackage() + ".entity";
    }

    /**
     * Tries NewEntity, then NewEntity_1, NewEntity_2 and so on: if NewEntity and NewEntity_1
     * exist, NewEntity_2 is returned. Only class names are compared, across all packages.
     */
    private String newClassName() {
        String className = NEW_ENTITY_CLASS_PREFIX;
        int num = 1;
        while (classNameExists(className)) {
            className = NEW_ENTITY_CLASS_PREFIX + "_" + num++;
        }
        return className;
    }
    
    private boolean classNameExists(String className)  {
        for (Entity e : project.getEntities()) {
            if (className.equals(e.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses Guava's CaseFormat to turn upper camel into upper underscore, for example OrderLine
     * into ORDER_LINE.
     */
    private static String toConstantCase(String s) {
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, s);
    }

    /**
     * Returns the first entity whose class and package names both equal the given ones, or null
     * for a null collection or no match; clName and pkg must not be null.
     */
    public Entity findEntity(Collection<? extends Entity> entities, String clName, String pkg) {
        if (entities == null)
            return null;
        for (Entity ent : entities) {
            if (clName.equals(ent.getClassName()) && pkg.equals(ent.getPackageName()) ) {
                return ent;
            }
        }
        return null;
    }

    /**
     * Returns false without searching when either parent name is null or empty. It looks first
     * among this project's entities for the same data store, then in each project from
     * getAllProjects in order, and the first match becomes the parent; with no match the current
     * parent is left as it was.
     */
    public boolean resolveParent(Entity entity) {
        String className = entity.getParentClassName();
        String packageName = entity.getParentPackage();
        if (Strings.isNullOrEmpty(className) || Strings.isNullOrEmpty(packageName)) {
            return false;
        }
        Entity res = findEntity(project.getEntitiesByDataStore(entity.getDataStore()), className, packageName);
        if (res != null) {
            entity.setParent(res);
            return true;
        } else {
            for (BaseProject baseProject : project.getAllProjects()) {
                res = findEntity(baseProject.getEntitiesByDataStore(entity.getDataStoreName()), className, packageName);
                if (res != null) {
                    entity.setParent(res);
                    return true;
                }
            }
        }
        return false;
    }
}
