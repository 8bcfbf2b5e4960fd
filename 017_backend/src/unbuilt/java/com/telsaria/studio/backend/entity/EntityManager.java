/*
 * Creates new entity models with generated names and rendered source, and keeps entity source
 * files in step with model changes. Parsing, reloading, model-event handling and the local-flag
 * update run as tasks through the project's app lock. The instance must be registered on the event
 * bus to receive change and delete events. Those events write or delete files unless their source
 * is a ChangeSource. Parent entities are resolved by class name and package, first in the entity's
 * own data store and then across all data stores.
 */
package com.telsaria.studio.backend.entity;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.SourceFileWriter;
import com.telsaria.studio.backend.SourceLocator;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.view.config.ViewBuilder;
import com.telsaria.studio.backend.update.EntityUpdater;
import com.telsaria.studio.common.ChangeSource;
import com.telsaria.studio.common.EntityLocator;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.TemplateUtils;
import com.telsaria.studio.common.event.EntityChangedEvent;
import com.telsaria.studio.common.event.EntityChanges;
import com.telsaria.studio.common.event.EntityDeletedEvent;
import com.telsaria.studio.common.event.EntityRemoval;
import com.telsaria.studio.common.event.ModelEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.LocalFlag;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.ModuleInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.DataStore;
import com.telsaria.studio.common.model.base.SourceFile;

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

public class EntityManager {

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project metadata;
    private TemplateEngine templates;
    private SourceFileWriter fileWriter;
    private EntityUpdater entityUpdater;
    EntityContext context;
    private EventBus eventBus;
    private SourceLocator sourceLocator;
    private TemplateUtils notifier;
    private ViewBuilder localEntityResolver;

    /**
     * Module info captured once in the constructor; findEntityByPath uses its source path as the
     * root that a path must lie under.
     */
    private ModuleInfo projectInfo;

    /**
     * Seeded from the clock at construction and used only to fill serialVersionUID in new entity
     * source.
     */
    private Random random = new Random(System.currentTimeMillis());

    public EntityManager(Project metadata, TemplateEngine templates, EventBus eventBus,
                         SourceFileWriter fileWriter, EntityUpdater entityUpdater, EntityContext context,
                         SourceLocator sourceLocator, TemplateUtils notifier, ViewBuilder localEntityResolver) {
        this.metadata = metadata;
        this.templates = templates;
        this.fileWriter = fileWriter;
        this.entityUpdater = entityUpdater;
        this.context = context;
        this.eventBus = eventBus;
        this.sourceLocator = sourceLocator;
        this.notifier = notifier;
        this.projectInfo = metadata.getModule(Module.class);
        this.localEntityResolver = localEntityResolver;
    }

    public Entity createEntity(String packageName) {
        String className = generateClassName();
        if (Strings.isNullOrEmpty(packageName)) {
            packageName = defaultPackageName();
        }

        EntityLocator locator = EntityLocator.of(packageName, className);

        final Entity entity = new Entity();
        entity.setClassName(className);
        entity.setName(buildNamespacedName(className));
        entity.setPackageName(packageName);
        entity.setTable(buildTableName(className));
        entity.setReference(locator.toReference(".java"));
        entity.setModule(metadata.getModule(Module.class));

        final Map<String, Object> model = new HashMap<>();
        model.put("serialVersionUID", random.nextLong());
        model.put("copyright", templates.render(metadata.getCopyright(), packageName, metadata.getName()));
        model.put("classComment", templates.render(metadata.getClassComment(), packageName, metadata.getName()));
        entity.setSource(templates.render("ed/newEntity.java", model));

        // The project's base entity becomes the parent. If none is found, the parent and its class
        // and package names are all left null.
        Entity parent = LegacyProjectUtil.findBaseEntity(metadata);
        entity.setParent(parent);
        entity.setParentClassName(parent != null ? parent.getClassName() : null);
        entity.setParentPackage(parent != null ? parent.getPackageName() : null);
        entity.setPersistentEntity(true);
        return entity;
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
     * Failures are logged and shown through the notifier rather than rethrown, so callers carry on
     * with an entity that may be only partly parsed.
     */
    public void parseEntity(Entity entity) {
        try {
            metadata.getAppLock().execute(new EntityParseTask(this, entity));
        } catch (Exception e) {
            String message = "Error parsing entity " + entity.getFqn() + ". Some functionality will not be available.";
            log.error(message, e);
            notifier.showError(message);
        }
    }

    public void reloadEntity(Entity entity) {
        // Resolves the path through the entity's own module, while reloadSourceFile finds the file
        // through the source locator instead.
        Path entitySource = entity.getModule().resolveSource(Paths.get(entity.getReference()).toString());
        parseEntityFile(entity, entitySource);
    }

    public void reloadSourceFile(SourceFile sourceFile) {
        parseEntityFile(sourceFile, sourceLocator.find(sourceFile.getReference()));
    }

    /**
     * A missing path only logs a warning. The file is read outside the app lock, and only the
     * parse task runs under it.
     */
    private void parseEntityFile(Entity entity, Path sourcePath) {
        if (sourcePath != null) {
            final String source = FileUtils.readFile(sourcePath);
            metadata.getAppLock().execute(new SourceParseTask(this, entity, source));
        } else {
            log.warn("Cannot find source for {} entity", entity.getFqn());
        }
    }

    /**
     * Steps run in order: re-read the source, clear the nested enums so earlier ones do not
     * remain, apply the updater, parse again, and finally resolve the parent from the class and
     * package names present after the parse.
     */
    public void regenerateEntity(Entity entity) {
        reloadEntity(entity);
        entity.getNestedEnums().clear(); //reset enums
        entityUpdater.update(entity);
        parseEntity(entity);
        resolveParent(entity);
    }

    /**
     * Subscribed handler; all work for the event runs under the app lock as a ModelEventTask.
     */
    @Subscribe
    public void onModelEvent(ModelEvent event) {
        metadata.getAppLock().execute(new ModelEventTask(this, event));
    }

    /**
     * Returns when the entity has no "_local" attribute. The resolved flag is computed outside the
     * lock, and the comparison and assignment happen inside it, so the value is set only when it
     * differs.
     */
    public void syncLocalFlag(Entity entity) {
        LocalFlag _local = entity.getAttribute("_local");
        if (_local == null) {
            return;
        }
        LocalFlag resolved = localEntityResolver.resolve(entity);
        metadata.getAppLock().execute(() -> {
            if (!_local.equals(resolved)) {
                _local.setValue(resolved);
            }
        });
    }

    /**
     * The removal object is created before the entity leaves the list and prepared after it. Its
     * event is posted only when needsPost reports there is something to announce.
     */
    final void removeEntity(Entity entity) {
        EntityRemoval removal = new EntityRemoval(metadata, this);
        metadata.getEntities().remove(entity);
        removal.prepare();
        if (removal.needsPost()) {
            eventBus.post(removal);
        }
    }

    /**
     * Only paths under the project source path are considered, and the first entity whose
     * reference matches the end of the path wins. Path.endsWith compares whole name elements:
     * ".../src/com/a/Foo.java" matches "com/a/Foo.java" but not "a/oo.java". Returns null when
     * nothing matches.
     */
    @Nullable
    private Entity findEntityByPath(Path path) {
        Entity result = null;
        if (path.startsWith(projectInfo.getSrcPath())) {
            for (Entity entity : metadata.getEntities()) {
                if (path.endsWith(entity.getReference())) {
                    result = entity;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Events whose source is a ChangeSource are ignored. Otherwise the current source is written
     * to the entity's file. When the class name or package changed, the fqn is built from the
     * recorded change value for each changed part and the current value for the other part. For
     * example, a recorded className "Foo" with an unchanged package "com.a" deletes the class file
     * resolved for com.a.Foo.
     */
    @Subscribe
    public void onEntityChanged(EntityChangedEvent event) {
        if (event.getSource() instanceof ChangeSource) {
            return;
        }
        Entity entity = event.getEntity();
        EntityChanges changes = event.getChanges();
        Path path = entity.getModule().resolveSource(entity.getReference());
        fileWriter.write(path, entity.getSource());

        if (changes.hasChange("className") || changes.hasChange("packageName")) {
            // class name or package is changed, remove old class
            String className = changes.hasChange("className") ? (String) changes.getChange("className") :
                    entity.getClassName();
            String packageName = changes.hasChange("packageName") ? (String) changes.getChange("packageName") :
                    entity.getPackageName();
            String fqn = packageName + "." + className;
            Path classPath = entity.getModule().resolveClass(fqn);
            fileWriter.delete(classPath);
        }
    }

    /**
     * Same ChangeSource rule as onEntityChanged; the entity's source file is deleted.
     */
    @Subscribe
    public void onEntityDeleted(EntityDeletedEvent event) {
        if (event.getSource() instanceof ChangeSource) {
            return;
        }
        Entity entity = event.getEntity();
        Path sourcePath = entity.getModule().resolveSource(entity.getReference());
        fileWriter.delete(sourcePath);
    }

    private String buildTableName(String className) {
        return metadata.getNamespace() != null ?
                metadata.getNamespace().toUpperCase() + "_" + toConstantName(className) :
                toConstantName(className);
    }

    /**
     * With namespace "demo" and class "Order" this gives "demo$Order"; without a namespace it is
     * just the class name.
     */
    private String buildNamespacedName(String className) {
        return metadata.getNamespace() != null ? metadata.getNamespace() + "$" + className : className;
    }

    private String defaultPackageName() {
        return metadata.getRootPackage() + ".entity";
    }

    /**
     * Tries "NewEntity" first, then "NewEntity_1", "NewEntity_2" and so on, and returns the first
     * free name. If NewEntity and NewEntity_1 exist, the result is NewEntity_2. Only class names
     * are compared, across all packages.
     */
    private String generateClassName() {
        String className = "NewEntity";
        int suffix = 1;
        while (classNameExists(className)) {
            className = "NewEntity_" + (suffix++);
        }
        return className;
    }

    private boolean classNameExists(String className) {
        boolean exists = false;
        for (Entity e : metadata.getEntities()) {
            if (className.equals(e.getClassName())) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    private static String toConstantName(String name) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, name);
    }

    /**
     * A null collection gives null. Both the class name and the package must match; className and
     * classPackage must be non-null, since equals is called on them.
     */
    public Entity findEntity(Collection<? extends Entity> entities, String className, String classPackage) {
        if (entities == null) {
            return null;
        }
        for (Entity entity : entities) {
            if (className.equals(entity.getClassName()) && classPackage.equals(entity.getPackageName()))
                return entity;
        }
        return null;
    }

    /**
     * Returns false when either parent name is null or empty. It first searches the entities of
     * the entity's own data store. It then searches each data store's entities filtered by the
     * entity's data store name. It returns true only when a parent was found and set.
     */
    public boolean resolveParent(Entity entity) {
        String parentClassName = entity.getParentClassName();
        String parentPackage = entity.getParentPackage();
        if (Strings.isNullOrEmpty(parentClassName) || Strings.isNullOrEmpty(parentPackage)) {
            // no parent
            return false;
        }
        Entity parent = findEntity(metadata.getEntities(entity.getDataStore()), parentClassName, parentPackage);
        if (parent != null) {
            entity.setParent(parent);
            return true;
        }
        for (DataStore dataStore : metadata.getDataStores()) {
            parent = findEntity(
                    dataStore.getEntities(entity.getDataStoreName()),
                    parentClassName,
                    parentPackage);
            if (parent != null) {
                entity.setParent(parent);
                return true;
            }
        }
        return false;
    }
}
