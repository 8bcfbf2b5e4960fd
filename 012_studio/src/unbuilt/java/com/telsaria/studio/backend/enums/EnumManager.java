/*
 * Keeps the project's list of enum models in step with the Java sources under the persistent
 * module's source path, and writes model edits back to disk. Loading walks source trees with
 * EnumFileCollector, and single files are parsed through AstQuery and filled by fillEnum. Work
 * that touches shared project state is mostly handed to the project's app lock as task objects
 * that call back into this manager. The instance listens on the event bus from construction until
 * destroy(): file changes trigger reloads, and model change or removal events write or delete
 * source files.
 */
package com.telsaria.studio.backend.enums;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BaseSourcesLoader;
import com.telsaria.studio.backend.ConfigWriter;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.TemplateLoader;
import com.telsaria.studio.backend.source.AstNode;
import com.telsaria.studio.backend.source.AstWalker;
import com.telsaria.studio.backend.source.ControllerContext;
import com.telsaria.studio.backend.source.TokenType;
import com.telsaria.studio.backend.source.query.AstQuery;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.InternalEventSource;
import com.telsaria.studio.common.event.ChangeParams;
import com.telsaria.studio.common.event.EntityChangedEvent;
import com.telsaria.studio.common.event.EntityRemovedEvent;
import com.telsaria.studio.common.event.EnumChangeSet;
import com.telsaria.studio.common.event.EnumsReloadedEvent;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.model.AbstractMetaData;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.EnumModel;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.MethodModel;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PersistentModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.b.DataStoreEntity;
import com.telsaria.studio.common.model.b.JpaModule;
import com.telsaria.studio.common.model.b.ModuleDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumManager {

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;
    AstQuery sourceParser;
    private ControllerContext sourceFactory;
    private EventBus eventBus;
    private BaseSourcesLoader workspace;
    private TemplateLoader templates;
    private ConfigWriter fileWriter;
    /**
     * Persistent module fetched once in the constructor; its source path bounds both loadEnums and
     * the files accepted by onFileChanged.
     */
    private Module projectDirs;
    EnumSourceEditor lock;

    public EnumManager(Project project, AstQuery sourceParser,
                       ControllerContext sourceFactory, EventBus eventBus,
                       BaseSourcesLoader workspace, TemplateLoader templates,
                       ConfigWriter fileWriter,
                       EnumSourceEditor lock) {
        this.project = project;
        this.sourceParser = sourceParser;
        this.sourceFactory = sourceFactory;
        this.eventBus = eventBus;
        this.workspace = workspace;
        this.templates = templates;
        this.fileWriter = fileWriter;
        this.lock = lock;

        projectDirs = project.getModule(PersistentModule.class);
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * The list is cleared before the walk, so if the walk fails with an IOException the project
     * keeps an empty list and no EnumsReloadedEvent is posted.
     */
    public void loadEnums() {
        project.getEnums().clear();
        EnumFileCollector collector = new EnumFileCollector(this);
        Path srcPath = projectDirs.getSrcPath();
        try {
            Files.walkFileTree(srcPath, collector);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        project.getEnums().addAll(collector.getEnums());
        eventBus.post(new EnumsReloadedEvent());
    }

    public void loadModuleEnums() {
        // The file walk runs on the calling thread; the list is cleared and refilled in one app lock
        // task. An IOException ends the loop, so the failing app project and later ones keep their
        // old lists.
        for (AppProject appProject : project.getAppProjects()) {
            JpaModule jpaModule = appProject.getModule(JpaModule.class);
            EnumFileCollector collector = new EnumFileCollector(this,
                    "JPALexer.java", "JPAParser.java", "JPA2Lexer.java", "JPA2Parser.java");
            Path srcPath = jpaModule.getSrcPath();
            try {
                Files.walkFileTree(srcPath, collector);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            project.getAppLock().submit(() -> {
                appProject.getEnums().clear();
                new ModuleEnumLoadTask(this, appProject, collector).run();
            });
        }
    }

    /**
     * Each matching node becomes its own EnumModel holding the whole entity source, and each is
     * applied through a separate ImportSourceTask; if no node matches, nothing is submitted.
     */
    public void importSource(EntityModel entity) {
        String source = entity.getSource();
        AstNode tree = sourceParser.parse(source, entity.getClassName() + ".java");
        List<AstNode> enums = tree.findAll(TokenType.of(154));
        if (!enums.isEmpty()) {
            for (AstNode node : enums) {
                EnumModel enumModel = new EnumModel();
                enumModel.setSource(source);
                // With setPackage true, fillEnum sets the package name to the entity's fully
                // qualified name rather than the entity's package.
                fillEnum(enumModel, node, true, entity);

                project.getAppLock().submit(new ImportSourceTask(this, entity, enumModel));
            }
        }
    }

    /**
     * The model is returned without being added to project.getEnums(), so two calls made before
     * the first result is stored produce the same name.
     */
    public EnumModel newEnum(String packageName) {
        String enumName = newEnumName();
        if (Strings.isNullOrEmpty(packageName)) {
            // A null or empty package falls back to the root package plus ".entity", e.g. root
            // "com.acme" gives "com.acme.entity".
            packageName = defaultPackage();
        }
        ClassName className = ClassName.of(packageName, enumName);

        EnumModel enumModel = new EnumModel();
        enumModel.setClassName(enumName);
        enumModel.setPackageName(packageName);
        enumModel.setType(EnumType.Integer);
        enumModel.setReference(className.withSuffix(".java"));
        Map<String, Object> vars = new HashMap<>();
        vars.put("enumName", enumName);
        vars.put("packageName", packageName);
        vars.put("enumType", EnumType.Integer.getId());
        vars.put("copyright", templates.format(project.getCopyright(), packageName, project.getName()));
        vars.put("classComment", templates.format(project.getClassComment(), packageName,
                project.getName()));
        String source = templates.render("enumd/newEnum.java", vars);
        enumModel.setSource(source);

        // The fromId and getId methods and the read-only id attribute describe an Integer-typed
        // enum, matching the type and enumType template variable set above.
        MethodModel fromIdMethod = new MethodModel();
        fromIdMethod.setType(enumName);
        fromIdMethod.setName("fromId");
        fromIdMethod.setModifiers("public static");
        fromIdMethod.setParamNames(new String[]{"id"});
        fromIdMethod.setSignature(new String[]{EnumType.Integer.getId()});
        enumModel.getMethods().add(fromIdMethod);

        MethodModel getIdMethod = new MethodModel();
        getIdMethod.setName("getId");
        getIdMethod.setType(EnumType.Integer.getId());
        getIdMethod.setModifiers("public");
        getIdMethod.setParamNames(new String[]{});
        getIdMethod.setSignature(new String[]{});
        enumModel.getMethods().add(getIdMethod);

        AbstractMetaData idField = new AbstractMetaData();
        idField.setType(PropertyType.Integer);
        idField.setName("id");
        idField.setReadOnly(true);
        enumModel.getAttributes().add(idField);

        return enumModel;
    }

    /**
     * Returns null when no module holds the package path or the parsed tree is invalid; otherwise
     * it returns a new EnumModel built from the filled one.
     */
    private EnumModel findEnumSource(String packageName, DataStoreEntity dataStoreEntity) {
        Path path = findModuleFile(packageName, dataStoreEntity);
        if (path != null) {
            String source = FileUtils.readFile(path);
            AstNode node = sourceParser.parse(source, path.getFileName().toString());
            if (sourceParser.isValid(node)) {
                EnumModel enumModel = new EnumModel();
                enumModel.setSource(source);
                fillEnum(enumModel, node, false, null);
                return new EnumModel(enumModel);
            }
        }

        return null;
    }

    /**
     * Search order is app projects in list order, then each project's modules in order, and the
     * first path that exists wins; the loop variable hides the project field.
     */
    private Path findModuleFile(String packageName, DataStoreEntity dataStoreEntity) {
        for (AppProject project : this.project.getAppProjects()) {
            for (ModuleDir moduleDir : project.getModules()) {
                Path path = moduleDir.resolvePath(packageName);
                if (Files.exists(path)) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * The given app project is searched first; if it is null or has no match, every other app
     * project is tried in order, and null is returned when none has the name.
     */
    @Nullable
    private EnumModel findEnum(String fqn, AppProject appProject) {
        EnumModel enumModel = null;
        if (appProject != null) {
            enumModel = appProject.findEnumByFqn(fqn);
        }
        if (enumModel == null) {
            for (AppProject project : project.getAppProjects()) {
                if (project != appProject) {
                    enumModel = project.findEnumByFqn(fqn);
                    if (enumModel != null) {
                        return enumModel;
                    }
                }
            }
        }
        return enumModel;
    }

    /**
     * When setPackage is true, type must be non-null because its fqn becomes the package name. The
     * reference is computed after the walk because it depends on the package and class name the
     * ValueCollector fills in.
     */
    final void fillEnum(EnumModel model, AstNode enumNode, boolean setPackage, AttributeType type) {
        if (setPackage) {
            model.setPackageName(type.getFqn());
        }
        ValueCollector collector = new ValueCollector(model, setPackage, type);
        AstWalker walker = new AstWalker(collector);
        walker.walk(enumNode);
        model.setReference(ClassName.of(model.getPackageName(), model.getClassName()).withSuffix(".java"));
    }

    /**
     * locateSource submits its load task, if any, before EnumSourceTask is submitted; when no
     * source file is found only the warning is logged and EnumSourceTask still runs.
     */
    public void openSource(EnumModel model) {
        locateSource(model);
        project.getAppLock().submit(new EnumSourceTask(this, model));
    }

    /**
     * Only .java files under the persistent module's source path are handled; the reload itself
     * runs on the app lock rather than on the posting thread.
     */
    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        Path path = event.getPath();
        String fileName = path.getFileName().toString();
        if (path.startsWith(projectDirs.getSrcPath()) && fileName.endsWith(".java")) {
            project.getAppLock().submit(new FileChangeTask(this, path, event));
        }
    }

    /**
     * The file is read on the calling thread, and only applying the text to the model happens in
     * the app lock task.
     */
    private void locateSource(EnumModel model) {
        Path path = projectDirs.findSourcePath(Paths.get(model.getReference()).toString());
        if (path != null) {
            String source = FileUtils.readFile(path);
            project.getAppLock().submit(new EnumSourceLoadTask(this, model, source));
        } else {
            log.warn("Cannot find source for {} enum", model.getFqn());
        }
    }

    /**
     * A missing file returns before any change set is created, so nothing is posted.
     */
    private void reloadEnumFile(Path path) {
        if (!Files.exists(path))
            return;

        // The change set is created before the enum list is touched and committed afterwards, and
        // the change is posted only if hasChanges reports a difference.
        EnumChangeSet change = new EnumChangeSet(project, this);
        String source = FileUtils.readFile(path);
        AstNode tree = sourceParser.parse(source, path.getFileName().toString());
        if (sourceParser.isValid(tree)) {
            EnumModel enumModel = new EnumModel();
            enumModel.setSource(source);
            fillEnum(enumModel, tree, false, null);
            // The expected name comes from the file's location, e.g. src/com/acme/Color.java gives
            // com.acme.Color. The parsed enum is added only if it has a type and its declared fqn
            // equals that name.
            ClassName fqn = ClassName.fromPath(projectDirs.getSrcPath().relativize(path));
            if ((enumModel.getType() != null) && (fqn.getFqn().equals(enumModel.getFqn()))) {
                project.getEnums().add(enumModel);
            }
        }
        change.commit();
        if (change.hasChanges()) {
            eventBus.post(change);
        }
    }

    /**
     * Uses the same change-set pattern as reloadEnumFile: the set wraps the removal and is posted
     * only when it reports changes.
     */
    final void removeEnum(EnumModel enumModel) {
        EnumChangeSet change = new EnumChangeSet(project, this);
        project.getEnums().remove(enumModel);
        change.commit();
        if (change.hasChanges()) {
            eventBus.post(change);
        }
    }

    /**
     * Path.endsWith compares whole name elements, so the first enum whose reference matches the
     * trailing elements of the path is returned; null means no enum matched.
     */
    @Nullable
    private EnumModel findEnumByPath(Path path) {
        for (EnumModel enumModel : project.getEnums()) {
            if (path.endsWith(enumModel.getReference())) {
                return enumModel;
            }
        }
        return null;
    }


    /**
     * Events whose source is an InternalEventSource are skipped. Any other entity is cast to
     * EnumModel, so a different entity type would throw ClassCastException.
     */
    @Subscribe
    public void onModelChanged(EntityChangedEvent event) {
        if (event.getSource() instanceof InternalEventSource)
            return;
        EnumModel enumModel = (EnumModel) event.getEntity();
        ChangeParams params = event.getParams();
        Path path = projectDirs.findSourcePath(enumModel.getReference());
        fileWriter.writeFile(path, enumModel.getSource());
        // The current source is written first. If className or packageName is among the params,
        // the fqn is built from those values with the model's own as fallback. For example,
        // className "OldColor" with model package "com.acme" gives com.acme.OldColor, and that
        // file is removed.
        if (params.has("className") || params.has("packageName")) {
            String className = params.has("className") ?
                    (String) params.get("className") : enumModel.getClassName();
            String packageName = params.has("packageName") ?
                    (String) params.get("packageName") : enumModel.getPackageName();
            String fqn = packageName + "." + className;
            Path oldPath = projectDirs.findFile(fqn);
            fileWriter.removeFile(oldPath);
        }
    }

    /**
     * Deletes the file at the model's reference; internal events are skipped as in onModelChanged.
     */
    @Subscribe
    public void onModelRemoved(EntityRemovedEvent event) {
        if (event.getSource() instanceof InternalEventSource)
            return;
        EnumModel enumModel = (EnumModel) event.getEntity();
        Path path = projectDirs.findSourcePath(enumModel.getReference());
        fileWriter.removeFile(path);
    }

    /**
     * Tries "NewEnum", then "NewEnum_1", "NewEnum_2" and so on. For example, if NewEnum and
     * NewEnum_1 exist, the result is NewEnum_2.
     */
    private String newEnumName() {
        int i = 1;
        String enumName = "NewEnum";
        while (enumNameExists(enumName)) {
            enumName = "NewEnum_" + (i++);
        }
        return enumName;
    }

    /**
     * Compares simple class names only, so an enum with the same name in any package counts as
     * taken.
     */
    private boolean enumNameExists(String name) {
        for (EnumModel enumModel : project.getEnums()) {
            if (name.equals(enumModel.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private String defaultPackage() {
        return project.getRootPackage() + ".entity";
    }

}
