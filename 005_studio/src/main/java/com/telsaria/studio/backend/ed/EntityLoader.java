/*
 * Creates new entity models with generated names and template source, loads entity sources from
 * module or base-source paths, and keeps entity source files on disk in step with model events. A
 * full load runs source reading, nested enum reload, parsing and parent resolution in that order,
 * with source assignment and parsing run as tasks through the project's app lock. Handlers
 * registered in start write or delete files when entities change or are removed, skipping events
 * raised by a FileWatcher, and pass file change events on to a FileChangeTask. Parent lookup
 * searches the project's entities of the same data store first, then each base project.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.entitydesigner.EntitySourceTask;
import com.telsaria.studio.backend.entitydesigner.FileChangeTask;
import com.telsaria.studio.backend.entitydesigner.ParseEntityTask;
import com.telsaria.studio.backend.enumd.EnumLoader;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.FileWatcher;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.EntityRemoveEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;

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

public class EntityLoader {
    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;
    private TemplateEngine templateEngine;
    private FileProc fileProc;
    private EnumLoader enumLoader;
    public EntitySourceParser entitySourceParser;
    private EventEngine eventEngine;
    private BaseSources baseSources;
    private Console console;
    private ViewController viewController;
    /**
     * Cached at construction; getEntity only resolves paths under this module's source path.
     */
    private Module global;

    /**
     * Seeded with the current time; create draws one long per call for the serialVersionUID of the
     * generated class.
     */
    private Random random = new Random(System.currentTimeMillis());

    public EntityLoader(Project project, TemplateEngine templateEngine, EventEngine eventEngine, FileProc fileProc,
                        EnumLoader enumLoader, EntitySourceParser entitySourceParser, BaseSources baseSources,
                        Console console, ViewController viewController) {
        this.project = project;
        this.templateEngine = templateEngine;
        this.fileProc = fileProc;
        this.enumLoader = enumLoader;
        this.entitySourceParser = entitySourceParser;
        this.eventEngine = eventEngine;
        this.baseSources = baseSources;
        this.console = console;

        this.global = project.getModule(Module.Global.class);

        this.viewController = viewController;
    }

    /**
     * Builds an unsaved entity with the first free class name and a source produced from the
     * "ed/newEntity.java" template. A null or empty package falls back to the root package plus
     * ".entity". Example with namespace "sales" and no entities yet: class NewEntity, name
     * "sales$NewEntity", table "SALES_NEW_ENTITY". The parent is the project's default superclass
     * entity, and when there is none the parent name fields are set to null instead of failing.
     */
    public Entity create(String packageName) {
        String className = generateClassName();
        if (Strings.isNullOrEmpty(packageName)) {
            packageName = generatePackageName();
        }
        ClassName name = ClassName.from(packageName, className);

        Entity entity = new Entity();
        entity.setClassName(className);
        entity.setName(generateEntityName(className));
        entity.setPackageName(packageName);
        entity.setTable(generateTableName(className));
        entity.setReference(name.getReference(".java"));
        entity.setModule(project.getModule(Module.Global.class));

        Map<String, Object> binding = new HashMap<>();
        binding.put("serialVersionUID", random.nextLong());
        binding.put("copyright", templateEngine.processCommentString(project.getCopyright(), packageName, project.getName()));
        binding.put("classComment", templateEngine.processCommentString(project.getClassComment(), packageName, project.getName()));

        String source = templateEngine.processFile("ed/newEntity.java", binding);
        entity.setSource(source);

        Entity defaultSuperclass = EntityDesignHelper.getDefaultSuperclassEntity(project);
        entity.setParent(defaultSuperclass);
        entity.setParentClassName(defaultSuperclass != null ? defaultSuperclass.getClassName() : null);
        entity.setParentPackage(defaultSuperclass != null ? defaultSuperclass.getPackageName() : null);

        entity.setPersistentEntity(true);

        return entity;
    }

    @PostConstruct
    public void start() {
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    /**
     * Parsing runs under the app lock; any failure is logged and printed to the console instead of
     * thrown, so the caller keeps going with an entity that is only partly filled.
     */
    public void populate(Entity entity) {
        try {
            project.getAppLock().execute(new ParseEntityTask(this, entity));
        } catch (Exception e) {
            String errorMsg = "Error parsing entity " + entity.getFqn() + ". Some functionality will not be available.";
            log.error(errorMsg, e);
            console.println(errorMsg);
        }
    }

    public void loadSource(Entity entity) {
        Module module = entity.getModule();
        Path source = module.getReferencePath(Paths.get(entity.getReference()).toString());
        setSource(entity, source);
    }

    public void loadBaseSource(BaseEntity entity) {
        Path source = baseSources.getAbsolutePath(entity.getReference());
        setSource(entity, source);
    }

    /**
     * Reads the whole file and applies it through an EntitySourceTask under the app lock. A null
     * path only logs a warning and leaves the current source as it was.
     */
    private void setSource(Entity entity, Path source) {
        if (source != null) {
            String content = StudioFiles.readString(source);
            project.getAppLock().execute(new EntitySourceTask(this, entity, content));

        } else {
            log.warn("Cannot find source for {} entity", entity.getFqn());
        }
    }

    /**
     * Source is read before parsing so the parse and nested enum load see the current text.
     * Clearing nested enums first means the list afterwards holds only what loadNested finds now,
     * and the parent is resolved last from the parent names set during parsing.
     */
    public void load(Entity entity) {
        loadSource(entity);

        entity.getNestedEnums().clear();
        enumLoader.loadNested(entity);
        populate(entity);
        findAndSetParentEntity(entity);
    }

    @Subscribe
    public void onFileChange(final FileChangeEvent event) {
        project.getAppLock().execute(new FileChangeTask(this, event));
    }

    /**
     * Does nothing unless the entity already has a "_base" view. The fresh view is computed
     * outside the lock, then copied into the existing view object under the lock, so holders of
     * the old object see the new content; equal views are left untouched.
     */
    public void reloadBaseView(Entity entity) {
        View oldBase = entity.getView("_base");
        if (oldBase == null) {
            return;
        }
        View newBase = viewController.getBase(entity);
        project.getAppLock().execute(() -> {
            if (!oldBase.equals(newBase)) {
                oldBase.copyFrom(newBase);
            }
        });
    }

    /**
     * Same pattern as reloadBaseView, for the "_local" view.
     */
    public void reloadLocalView(Entity entity) {
        View oldLocal = entity.getView("_local");
        if (oldLocal == null) {
            return;
        }
        View newLocal = viewController.getLocal(entity);
        project.getAppLock().execute(() -> {
            if (!oldLocal.equals(newLocal)) {
                oldLocal.copyFrom(newLocal);
            }
        });
    }

    public void removeEntityFromProject(Entity entity) {
        // The event is made before the removal and collects changes after it; it is posted only
        // when changes were found.
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);
        project.getEntities().remove(entity);
        event.collectChanges();
        if (event.hasChanges()) {
            eventEngine.post(event);
        }
    }

    /**
     * Only paths under the global module's source path are matched; the first entity whose
     * reference forms the trailing path elements of the path wins. Paths anywhere else give null.
     */
    @Nullable
    public Entity getEntity(Path path) {
        if (path.startsWith(global.getSrcPath())) {
            for (Entity e : project.getEntities()) {
                if (path.endsWith(e.getReference())) {
                    return e;
                }
            }
        }
        return null;
    }

    @Subscribe
    public void onEntityChange(EntityChangeEvent event) {
        // Events raised by the file watcher come from disk, so their content is not written back.
        if (event.getSource() instanceof FileWatcher)
            return;

        Entity entity = event.getObject();
        Changes changes = event.getChanges();

        Path classPath = entity.getModule().getReferencePath(entity.getReference());
        // The full source is written on every change, not only when the source itself changed.
        fileProc.writeString(classPath, entity.getSource());

        if (changes.isChanged("className") || changes.isChanged("packageName")) {
            // Each part of the old name is taken from the previous value if it changed, otherwise
            // from the current one. Example: class Foo renamed to Bar in package a.b gives old
            // reference "a.b.Foo", whose class file is deleted.
            String prevClassName = changes.isChanged("className") ? (String) changes.getPrev("className") : entity.getClassName();
            String prevPackageName = changes.isChanged("packageName") ? (String) changes.getPrev("packageName") : entity.getPackageName();

            // the class was renamed or moved, so the file under the old name is removed
            String oldRef = prevPackageName + "." + prevClassName;
            Module module = entity.getModule();
            Path p = module.getClassPath(oldRef);
            fileProc.removeFile(p);
        }
    }

    @Subscribe
    public void onEntityRemove(EntityRemoveEvent event) {
        // Removals that the file watcher reported already happened on disk, so nothing is deleted
        // here.
        if (event.getSource() instanceof FileWatcher)
            return;

        removeEntity(event.getObject());
    }

    public void removeEntity(Entity entity) {
        Path classPath = entity.getModule().getReferencePath(entity.getReference());
        fileProc.removeFile(classPath);
    }

    /**
     * Example: namespace "sales" and class "NewEntity" give "SALES_NEW_ENTITY"; without a
     * namespace, "NEW_ENTITY".
     */
    private String generateTableName(String className) {
        return project.getNamespace() != null
                ? project.getNamespace().toUpperCase() + "_" +  toUnderscore(className)
                : toUnderscore(className);
    }

    /**
     * Example: namespace "sales" and class "NewEntity" give "sales$NewEntity"; without a
     * namespace, the class name alone.
     */
    private String generateEntityName(String className) {
        return project.getNamespace() != null
                ? project.getNamespace() + "$" + className
                : className;
    }

    private String generatePackageName() {
        return project.getRootPackage() + ".entity";
    }

    /**
     * Tries NewEntity, then NewEntity_1, NewEntity_2 and so on. If NewEntity and NewEntity_1 are
     * taken, the result is NewEntity_2. Only class names are compared, across all packages.
     */
    private String generateClassName() {
        String name = "NewEntity";
        int i = 1;
        while (nameIsUsed(name)) {
            name = "NewEntity_" + i++;
        }
        return name;
    }

    private boolean nameIsUsed(String name) {
        for (Entity entity : project.getEntities()) {
            if (name.equals(entity.getClassName()))
                return true;
        }
        return false;
    }

    private static String toUnderscore(String str) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, str);
    }

    /**
     * A null collection gives null. className and packageName must be non-null, since equals is
     * called on them; the first entity matching both exactly is returned.
     */
    public Entity find(Collection<? extends Entity> entities, String className, String packageName) {
        if (entities == null)
            return null;
        for (Entity entity : entities) {
            if (className.equals(entity.getClassName()) && packageName.equals(entity.getPackageName()))
                return entity;
        }
        return null;
    }

    /**
     * Returns false and leaves the parent unchanged when either part of the parent name is null or
     * empty, or when no match is found. Project entities are searched by data store, base projects
     * by data store name, in the order allBaseProjects returns them; the first match is set as the
     * parent.
     */
    public boolean findAndSetParentEntity(Entity entity) {
        String parentClassName = entity.getParentClassName();
        String parentPackage = entity.getParentPackage();

        if (Strings.isNullOrEmpty(parentClassName) || Strings.isNullOrEmpty(parentPackage)) {
            return false;
        }

        Entity parent = find(project.getEntitiesOf(entity.getDataStore()), parentClassName, parentPackage);
        if (parent != null) {
            entity.setParent(parent);
            return true;
        }
        for (BaseProject baseProject : project.allBaseProjects()) {
            parent = find(baseProject.getEntitiesOf(entity.getDataStoreName()), parentClassName, parentPackage);
            if (parent != null) {
                entity.setParent(parent);
                return true;
            }
        }
        return false;
    }
}
