/*
 * Keeps a project's entity models in step with their Java source files. It creates new entity
 * models from a template, re-reads and re-parses sources, and resolves each entity's parent by
 * class and package name, first in the project and then in its dependencies. Once register has
 * subscribed it to the event bus, file changes are applied to the model, and entity changes or
 * deletions from non-local origins are written to disk or removed from it. Model updates run
 * inside the project's app lock, while file reads and lookups happen before the lock is taken.
 */
package com.telsaria.studio.backend.editor;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BaseSourcesLoader;
import com.telsaria.studio.backend.ConfigWriter;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.TemplateLoader;
import com.telsaria.studio.backend.ed.views.ViewPropertyResolver;
import com.telsaria.studio.backend.enums.EnumManager;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.LocalChange;
import com.telsaria.studio.common.StudioLog;
import com.telsaria.studio.common.events.ChangeParams;
import com.telsaria.studio.common.events.EnumChangeSet;
import com.telsaria.studio.common.events.EntityChangedEvent;
import com.telsaria.studio.common.events.EntityDeletedEvent;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PersistentModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.b.DataStoreEntity;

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

public class EntityWatcher {

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;
    private TemplateLoader templates;
    private ConfigWriter fileStorage;
    private EnumManager entityCache;
    EntitySourceParser entityPersister;
    private EventBus registry;
    private BaseSourcesLoader sourceLocator;
    private StudioLog notifier;
    private ViewPropertyResolver lookupProvider;
    private Module sourceModule;

    /**
     * Seeded with the current time and used only for the serialVersionUID of new entities.
     */
    private Random random = new Random(System.currentTimeMillis());

    public EntityWatcher(Project project, TemplateLoader templates,
                         EventBus registry, ConfigWriter fileStorage,
                         EnumManager entityCache, EntitySourceParser entityPersister,
                         BaseSourcesLoader sourceLocator, StudioLog notifier,
                         ViewPropertyResolver lookupProvider) {
        this.project = project;
        this.templates = templates;
        this.fileStorage  = fileStorage;
        this.entityCache = entityCache;
        this.entityPersister = entityPersister;
        this.registry = registry;
        this.sourceLocator = sourceLocator;
        this.notifier = notifier;
        sourceModule = project.getModule(PersistentModule.class);
        this.lookupProvider = lookupProvider;
    }

    /**
     * Get empty entity model.
     * @param packageName target entity package.
     */
    public EntityModel createEntity(String packageName) {

        // The class name is unique across the whole project, not per package. Example: with
        // NewEntity and NewEntity_1 already taken, this gives NewEntity_2.
        String className = uniqueClassName();
        if (Strings.isNullOrEmpty(packageName)) {
            packageName = defaultPackage();
        }

        ClassName classRef = ClassName.of(packageName, className);

        EntityModel entity  = new EntityModel();

        entity.setClassName(className);
        // With namespace "shop" and class NewEntity, the name becomes shop$NewEntity and the table
        // SHOP_NEW_ENTITY. Without a namespace they are NewEntity and NEW_ENTITY.
        entity.setName(qualifiedName(className));
        entity.setPackageName(packageName);

        entity.setTable(tableName(className));

        entity.setReference(classRef.withExtension(".java"));
        entity.setModule(project.getModule(PersistentModule.class));

        Map values = new HashMap<>();
        values.put("serialVersionUID", random.nextLong());
        values.put("copyright", templates.render(project.getCopyright(), packageName, project.getName()));
        values.put("classComment", templates.render(project.getClassComment(), packageName, project.getName()));
        entity.setSource(templates.render("ed/newEntity.java", values));

        // When no base entity is found, the parent and both parent name fields stay null.
        EntityModel parent = BaseEntityLookup.findBaseEntity(project);

        entity.setParent(parent);
        entity.setParentClassName(parent != null ? parent.getClassName() : null);
        entity.setParentPackage(parent != null ? parent.getPackageName() : null);

        entity.setPersistentEntity(true);

        return entity;
    }

    @PostConstruct
    public void register() {
        // Until this runs, none of the @Subscribe methods here receives events.
        registry.register(this); // listen events on entities changes.
    }

    @PreDestroy
    public void unregister() {
        registry.unregister(this);
    }

    /**
     * Re-parse entity source into model.
     * @param entity entity metadata.
     */
    public void parseEntity(EntityModel entity) {

        // Any failure during parsing is logged and shown to the user, then swallowed, so callers
        // such as refreshEntity carry on with a partly parsed model.
        try {

            project.getAppLock().runLocked(new ParseEntityTask(this, entity));

        } catch (Exception e1) {

            String errorMessage = "Error parsing entity " + entity.getFqn() + ". Some functionality will not be available.";
            log.error(errorMessage, e1);

            notifier.showError(errorMessage);
        }
    }

    /**
     * Reload entity source from file.
     */
    public void reloadFromFile(EntityModel entity) {
        parseSource(entity, entity.getModule().resolvePath(Paths.get(entity.getReference()).toString()));
    }

    public void reloadFromSource(DataStoreEntity entity) {
        parseSource(entity, sourceLocator.findSourcePath(entity.getReference()));
    }

    /**
     * The file is read before the lock is taken, and only the source assignment runs under it. A
     * null path only logs a warning and leaves the current source unchanged.
     */
    private void parseSource(EntityModel entity, Path path) {
        if (path != null) {
            String source = FileUtils.readString(path);
            project.getAppLock().runLocked(new SetSourceTask(this, entity, source));
        } else {
            log.warn("Cannot find source for {} entity", entity.getFqn());
        }
    }

    /**
     * Reload entity source from file and re-parse it.
     */
    public void refreshEntity(EntityModel entity) {
        // The source is reloaded first so the later steps work on the file's text. Nested enums
        // are cleared before entityCache.importSource runs on that source, then the entity is
        // parsed. resolveParent runs last, using whatever parent names the entity then holds.
        reloadFromFile(entity);

        entity.getNestedEnums().clear();

        entityCache.importSource(entity);

        parseEntity(entity);

        resolveParent(entity);
    }

    @Subscribe
    public void onFileChange(FileChangedEvent event) {
        project.getAppLock().runLocked(new FileChangeTask(this, event));
    }

    /**
     * Entities without a "_base" property are skipped. Resolution runs outside the lock, and the
     * property is assigned in place only when it differs, so an equal value is left untouched.
     */
    public void syncBase(EntityModel entity) {

        ModelProperty base = entity.getProperty("_base");
        if (base == null)
            return;

        ModelProperty resolved = lookupProvider.resolveBase(entity);
        project.getAppLock().runLocked(() -> {
            if (!base.equals(resolved)) {
                base.assign(resolved);
            }
        });
    }

    /**
     * Works like syncBase, for the "_local" property and resolveLocal.
     */
    public void syncLocal(EntityModel entity) {

        ModelProperty local = entity.getProperty("_local");
        if (local == null)
            return;

        ModelProperty resolved = lookupProvider.resolveLocal(entity);
        project.getAppLock().runLocked(() -> {
            if (!local.equals(resolved)) {
                local.assign(resolved);
            }
        });
    }

    /**
     * The change set is created before the entity is removed from the project list and applied
     * afterwards. It is posted on the event bus only when applying it produced changes.
     */
    final void removeEntity(EntityModel entity) {
        EnumChangeSet changeSet = new EnumChangeSet(project, this);
        project.getEntities().remove(entity);
        changeSet.apply();

        if (changeSet.hasChanges()) {
            registry.post(changeSet);
        }
    }

    @Nullable
    EntityModel findEntityByPath(Path path) {
        if (path.startsWith(sourceModule.getSrcPath())) {
            for (EntityModel entity : project.getEntities()) {
                if(path.endsWith(entity.getReference())) {
                    return entity;
                }
            }
        }
        return null;
    }

    @Subscribe
    public void onEntityChanged(EntityChangedEvent event) {

        // Changes marked as local are skipped, so only changes from other origins are written back
        // to disk.
        if (event.getOrigin() instanceof LocalChange)
            return;

        EntityModel entity = event.getEntity();

        ChangeParams params = event.getChangeParams();

        Path path = entity.getModule().resolvePath(entity.getReference());
        // The whole source is written over the entity's file, resolved from its current reference.
        fileStorage.writeFile(path, entity.getSource());

        if (params.has("className") || params.has("packageName")) {
            String className = params.has("className") ? (String) params.get("className") : entity.getClassName();
            String packageName = params.has("packageName") ? (String) params.get("packageName") : entity.getPackageName();
            String fqn = packageName + "." + className;
            Path newPath = entity.getModule().resolvePackagePath(fqn);

            fileStorage.deleteFile(newPath);
        }
    }

    @Subscribe
    public void onEntityDeleted(EntityDeletedEvent event) {

        // As in onEntityChanged, local deletions are skipped; otherwise the entity's file is
        // deleted.
        if (event.getOrigin() instanceof LocalChange)
            return;

        EntityModel entity = event.getEntity();
        Path path = entity.getModule().resolvePath(entity.getReference());

        fileStorage.deleteFile(path);
    }

    private String tableName(String className) {
        return project.getNamespace() != null ?
                project.getNamespace().toUpperCase() + "_" + toConstantCase(className) :
                toConstantCase(className);
    }

    private String qualifiedName(String className) {
        return project.getNamespace() != null ?
                project.getNamespace() + "$" + className :
                className;
    }

    private String defaultPackage() {
        return project.getRootPackage() + ".entity";
    }

    /**
     * Tries NewEntity, then NewEntity_1, NewEntity_2 and so on, scanning every project entity for
     * each candidate.
     */
    private String uniqueClassName() {

        String className = "NewEntity";
        int i = 1;

        while (classNameTaken(className)) {
            className = "NewEntity_" + (i++);
        }

        return className;
    }

    private boolean classNameTaken(String className) {

        for (EntityModel entity : project.getEntities()) {
            if (className.equals(entity.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Treats the name as lower camel case, so each upper-case letter after the first starts a new
     * word: NewEntity_3 becomes NEW_ENTITY_3.
     */
    private static String toConstantCase(String className) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, className);
    }

    /**
     * A null collection gives null. Otherwise this returns the first entity whose class and
     * package names both equal the given ones, or null if none does.
     */
    public EntityModel findEntityByNames(Collection<? extends EntityModel> collection, String className, String packageName) {
        if (collection == null) {
            return null;
        }
        for (EntityModel entity : collection) {

            if (className.equals(entity.getClassName()) && packageName.equals(entity.getPackageName())) {
                return entity;
            }
        }

        return null;
    }

    /**
     * Returns false at once if either parent name is null or empty. The entity's own data store in
     * this project is searched first, then each dependency in order, and the first match becomes
     * the parent. When nothing matches, the current parent is left as it was.
     */
    public boolean resolveParent(EntityModel entity) {

        String parentClassName = entity.getParentClassName();
        String parentPackage = entity.getParentPackage();

        if (Strings.isNullOrEmpty(parentClassName) || Strings.isNullOrEmpty(parentPackage)) {
            return false;
        }

        EntityModel parent = findEntityByNames(project.getEntitiesByDataStore(entity.getDataStore()), parentClassName, parentPackage);
        if (parent != null) {
            entity.setParent(parent);
            return true;
        }

        for (AppProject dependency : project.getDependencies()) {
            EntityModel dependencyParent = findEntityByNames(dependency.getEntitiesByDataStore(entity.getDataStoreName()),
                    parentClassName, parentPackage);
            if (dependencyParent != null) {
                entity.setParent(dependencyParent);
                return true;
            }
        }

        return false;
    }
}
