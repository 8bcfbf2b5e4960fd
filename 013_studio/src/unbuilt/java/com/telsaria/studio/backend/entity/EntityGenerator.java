/*
 * Creates metadata for new persistent entities and keeps entity metadata and Java source files in
 * step. createEntity picks a free class name, a package, a table name and template-rendered
 * source, and attaches the standard base entity as parent. Reloading, parsing and file events all
 * run their work through the project's app lock, and refreshEntity chains them in a fixed order
 * that ends in parent resolution. Once init registers the instance with the event hub, change and
 * removal events rewrite or delete the matching source files.
 */
package com.telsaria.studio.backend.entity;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ArtifactSourcesLoader;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.enumeration.EnumManager;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.OutputSink;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.IdeMarker;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.ClassNameOverride;
import com.telsaria.studio.common.events.EntityTypeTracker;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.NamedItem;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityGenerator {

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project metadata;
    private TemplateProcessor templates;
    private ProjectFileManager sourceWriter;
    private EnumManager sourceParser;
    EntitySourceParser parser;
    private EventHub generator;
    private ArtifactSourcesLoader pathResolver;
    private OutputSink messages;
    private Module module;

    /**
     * Seeded with the current time; each new entity gets a fresh random serialVersionUID from it.
     */
    private Random random = new Random(System.currentTimeMillis());

    public EntityGenerator(Project metadata,
                           TemplateProcessor processor,
                           EventHub eventHub,
                           ProjectFileManager writer,
                           EnumManager sourceParser,
                           EntitySourceParser parser,
                           ArtifactSourcesLoader searchEngine,
                           OutputSink outputSink) {
        this.metadata = metadata;
        this.templates = processor;
        this.sourceWriter = writer;
        this.sourceParser = sourceParser;
        this.parser = parser;
        this.generator = eventHub;
        this.pathResolver = searchEngine;
        this.messages = outputSink;
        this.module = metadata.getModule(GlobalModule.class);
    }

    public ClassMetadata createEntity(String preferredPackage) {
        // if name already used generate new name
        String entityName = nextEntityName();
        // A null or empty preferred package falls back to the root package plus ".entity". For
        // example, root "com.acme" gives "com.acme.entity".
        String packageName = Strings.isNullOrEmpty(preferredPackage) ?
                getEntityPackage() : preferredPackage;
        QualifiedName qualifiedName =
                QualifiedName.of(packageName, entityName);

        ClassMetadata entity = new ClassMetadata();
        entity.setClassName(entityName);
        entity.setName(getQualifiedName(entityName));
        entity.setPackageName(packageName);
        // With namespace "demo" the table name starts with "DEMO_", followed by the class name
        // converted from lower camel to upper underscore case.
        entity.setTable(getTableName(entityName));
        entity.setReference(qualifiedName.toResourcePath(".java"));
        entity.setModule(metadata.getModule(GlobalModule.class));

        // set template attributes

        Map<String, Object> attributes = new HashMap<>();
        attributes.put("serialVersionUID", random.nextLong());
        attributes.put("copyright", templates.renderSource(metadata.getCopyright(),
                packageName, metadata.getName()));
        attributes.put("classComment", templates.renderSource(metadata.getClassComment(),
                packageName, metadata.getName()));

        entity.setSource(
                templates.renderResource("ed/newEntity.java",
                        attributes));


        // set default parent
        ClassMetadata parent = EntityUtils2.findStandardEntity(metadata);
        // When no standard entity is found, the parent, parent class name and parent package all
        // stay null.
        entity.setParent(parent);
        entity.setParentClassName(parent != null ? parent.getClassName() : null);
        entity.setParentPackage(parent != null ? parent.getPackageName() : null);

        // mark as persistent entity
        entity.setPersistentEntity(true);

        return entity;
    }

    @PostConstruct
    public void init() {
        // Registration is what delivers FileChangeEvent, ClassNameOverride and EntityTypeTracker
        // events to the @Subscribe methods below; until it runs, no file syncing happens.
        generator.register(this);
    }

    public void parseEntity(ClassMetadata entity) {
        try {
            // Parsing runs under the app lock. Any exception is logged and reported to the output
            // sink, so callers such as refreshEntity carry on without the parsed attributes.
            this.metadata.getAppLock().runLocked(new EntityParseTask(this, entity));
        } catch (Exception e) {
            String message = "Error parsing entity " + entity.getFqn() + ". Some functionality will not be available.";
            log.error(message, e);
            messages.writeInfo(message);
        }
    }

    public void reloadSource(ClassMetadata entity) {
        Module module = entity.getModule();
        loadSource(entity, module.resolveSrcPath(Paths.get(entity.getReference()).toString()));
    }

    public void reloadEntity(NamedItem namedItem) {
        // Unlike reloadSource, the source file here is located by the path resolver from the
        // item's reference.
        loadSource(namedItem, pathResolver.findSourcePath(namedItem.getReference()));
    }

    private void loadSource(ClassMetadata entity, Path source) {
        if (source != null) {
            // The file is read outside the lock, and only the assignment of the text runs locked.
            // A missing path just logs a warning and leaves the old source in place.
            String text = FileUtils2.readText(source);
            this.metadata.getAppLock().runLocked(new SourceUpdateTask(this, entity, text));
        } else {
            log.warn("Cannot find source for {} entity", entity.getFqn());
        }
    }

    public void refreshEntity(ClassMetadata entity) {
        // Order matters here. The source is reloaded first so that nested enums and attributes
        // come from the new text, and the enum list is cleared before being rebuilt from it. The
        // parent is resolved last.
        reloadSource(entity);
        entity.getNestedEnums().clear();
        this.sourceParser.addNestedEnums(entity);
        parseEntity(entity);
        resolveParent(entity);
    }

    @Subscribe
    public void onFileEvent(FileChangeEvent event) {
        // File events are handled under the same app lock as parsing and source updates.
        this.metadata.getAppLock()
                .runLocked(new FileEventTask(this, event));
    }

    void removeEntity(ClassMetadata entity) {
        // The session event is created before the entity is removed and reset afterwards. It is
        // posted to the hub only when it reports changes.
        SessionEvent batch = new SessionEvent(this.metadata, this);
        this.metadata.getEntities().remove(entity);
        batch.reset();
        if (batch.hasChanges()) {
            this.generator.post(batch);
        }
    }

    @Nullable
    ClassMetadata findEntityByPath(Path path) {
        // Only paths under the global module's source directory qualify. The first entity whose
        // reference matches the path's trailing name elements wins; for example,
        // ".../src/com/acme/Foo.java" matches the reference "com/acme/Foo.java".
        if (path.startsWith(module.getSrcPath())) {
            for (ClassMetadata entity : this.metadata.getEntities()) {
                if (path.endsWith(entity.getReference())) {
                    return entity;
                }
            }
        }
        return null;
    }


    @Subscribe
    public void onEntityChanged(ClassNameOverride event) {
        // Events raised by an IdeMarker source are ignored here.
        if (event.getSource() instanceof IdeMarker) {
            return;
        }
        ClassMetadata entity = event.getObject();
        BeanChangeTracker change = event.getChanges();

        Module module = entity.getModule();
        Path filePath = module.resolveSrcPath(entity.getReference());

        // The current source is always written to the entity's present reference path before any
        // old file is removed.
        this.sourceWriter.writeFile(filePath, entity.getSource());
        // check className or packageName changes
        if (change.isChanged("className") || change.isChanged("packageName")) {

            // The old file name combines the previous value of whichever part changed with the
            // current value of the other part. For example, renaming Foo to Bar in com.acme
            // deletes the source for com.acme.Foo.
            String className = change.isChanged("className") ? (String) change.getPrevValue("className") :
                    entity.getClassName();
            String packageName = change.isChanged("packageName") ? (String) change.getPrevValue("packageName") :
                    entity.getPackageName();

            String fqn = packageName + "." + className;
            Path prevSourcePath = entity.getModule().javaSourcePath(fqn);
            this.sourceWriter.deleteFile(prevSourcePath);
        }
    }

    @Subscribe
    public void onEntityRemoved(EntityTypeTracker event) {
        // Events from an IdeMarker source are skipped the same way; otherwise the entity's source
        // file at its reference path is deleted.
        if (event.getSource() instanceof IdeMarker) {
            return;
        }
        ClassMetadata entity = event.getObject();
        Module module = entity.getModule();
        Path filePath = module.resolveSrcPath(entity.getReference());
        this.sourceWriter.deleteFile(filePath);
    }

    private String getTableName(String entityName) {
        return this.metadata.getNamespace() != null ?
                this.metadata.getNamespace().toUpperCase() + "_" + toConstantCase(entityName) :
                toConstantCase(entityName);
    }

    private String getQualifiedName(String entityName) {
        return this.metadata.getNamespace() + "$" + entityName;
    }

    private String getEntityPackage() {
        return metadata.getRootPackage() + ".entity";
    }

    private String nextEntityName() {
        String prefix = "NewEntity";
        int i = 1;
        String name = prefix;
        // The suffix counts up until a class name is free. For example, with NewEntity and
        // NewEntity_1 taken, the result is NewEntity_2. Only class names are compared, not
        // packages.
        while (isEntityNameTaken(name)) {
            name = prefix + "_" + i++;
        }
        return name;
    }

    private boolean isEntityNameTaken(String name) {
        for (ClassMetadata entity : this.metadata.getEntities()) {
            if (name.equals(entity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static String toConstantCase(String name) {
        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, name);
    }

    public ClassMetadata findEntity(Collection<? extends ClassMetadata> entities,
                                          String name, String packageName) {
        // A null collection yields null. name and packageName are dereferenced, so they must be
        // non-null, and the first entity matching both is returned.
        if (entities == null) {
            return null;
        }
        for (ClassMetadata entity : entities) {
            if (name.equals(entity.getClassName()) &&
                    packageName.equals(entity.getPackageName())) {
                return entity;
            }
        }
        return null;
    }

    public void resolveParent(ClassMetadata entity) {
        String parentName = entity.getParentClassName();
        String parentPackage = entity.getParentPackage();

        // Without both a parent class name and a parent package there is nothing to look up, and
        // the current parent is left unchanged.
        if (Strings.isNullOrEmpty(parentName) || Strings.isNullOrEmpty(parentPackage)) {
            return;
        }

        // The project's own entities are searched before each base project in turn. The first
        // match becomes the parent; if nothing matches, the parent is not touched.
        ClassMetadata parent = findEntity(metadata.getEntities(), parentName, parentPackage);
        if (parent == null) {
            Collection<? extends BaseProject> dependencies = metadata.getAllBaseProjects();
            for (BaseProject project : dependencies) {
                Collection<? extends ClassMetadata> entities = project.getEntities();
                parent = findEntity(entities, parentName, parentPackage);
                if (parent != null) {
                    entity.setParent(parent);
                    return;
                }
            }
        } else {
            entity.setParent(parent);
            return;
        }
    }
}
