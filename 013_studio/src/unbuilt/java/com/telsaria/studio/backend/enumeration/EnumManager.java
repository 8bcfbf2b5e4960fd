/*
 * Keeps the project's enum descriptors in step with the Java sources of its global module and of
 * its base projects. Source trees are walked with EnumFileVisitor, and each file is parsed by
 * sourceParser and turned into a descriptor through fillEnum. Several model changes are not made
 * directly but submitted as Runnable tasks to the project's app lock, while file reading and tree
 * walks run on the calling thread. The manager registers itself on the event bus, so file change
 * events, enum updates and enum removals arrive through its subscriber methods, which write or
 * delete source files via sourceWriter. The project's enum list is the state shared by loading,
 * reloading, removal and name generation.
 */
package com.telsaria.studio.backend.enumeration;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ArtifactSourcesLoader;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.ast.NodeSetWalker;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.IdeMarker;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.EnabledTracker;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ModuleTracker;
import com.telsaria.studio.common.events.NoOpEntity;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.ClassIdentity;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.MethodInfo;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Property;
import com.telsaria.studio.common.model.ValueType;
import com.telsaria.studio.common.model.project.BaseModule;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.GlobalBaseModule;
import com.telsaria.studio.common.model.project.NamedItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumManager {

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;
    ReservedWords sourceParser;
    private AstParser sourceCache;
    private EventHub eventBus;
    private ArtifactSourcesLoader executor;
    private TemplateProcessor templateEngine;
    private ProjectFileManager sourceWriter;

    private Module sourceModule;
    EnumPostProcessor enumProcessor;

    public EnumManager(Project project,
                       ReservedWords sourceParser,
                       AstParser sourceCache,
                       EventHub eventBus,
                       ArtifactSourcesLoader executor,
                       TemplateProcessor templateEngine,
                       ProjectFileManager sourceWriter,
                       EnumPostProcessor enumProcessor) {
        this.project = project;
        this.sourceParser = sourceParser;
        this.sourceCache = sourceCache;
        this.eventBus = eventBus;
        this.executor = executor;
        this.templateEngine = templateEngine;
        this.sourceWriter = sourceWriter;
        this.enumProcessor = enumProcessor;

        // The global module's source path bounds everything here: the full scan, the file events
        // that are handled, and the paths that references are resolved against.
        sourceModule = project.getModule(GlobalModule.class);

        // Registration in the constructor means the subscriber methods below receive events from
        // the moment the manager exists.
        eventBus.register(this);
    }

    public void loadEnums() {
        List<ClassDescriptor> enums = project.getEnums();
        // The list is cleared before the walk, so if the walk fails with an IOException the
        // project is left with no enums rather than with the old ones.
        enums.clear();

        EnumFileVisitor visitor = new EnumFileVisitor(this);
        Path srcPath = sourceModule.getSrcPath();
        try {
            Files.walkFileTree(srcPath, visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        enums.addAll(visitor.getEnums());

        // The marker event is posted only after the list has been refilled.
        eventBus.post(new NoOpEntity());
    }

    /**
     * For each base project, scans its global module sources outside the lock, and passes the
     * found enums to the app lock, which replaces its enum list with them.
     */
    public void loadBaseProjectEnums() {
        List<? extends BaseProject> baseProjects = project.getAllBaseProjects();
        for (BaseProject baseProject : baseProjects) {
            GlobalBaseModule globalModule = baseProject.findModule(GlobalBaseModule.class);
            // These names are skipped by bare file name in every directory of each base project's
            // global module.
            EnumFileVisitor visitor = new EnumFileVisitor(this, "JPALexer.java", "JPAParser.java",
                    "JPA2Lexer.java", "JPA2Parser.java");
            Path srcPath = globalModule.getSrcPath();

            try {
                // The walk and every file parse run on the calling thread, outside the app lock.
                Files.walkFileTree(srcPath, visitor);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // Replacing runs as an app lock task, only after the walk for this project has finished.
            project.getAppLock().execute(new ModuleEnumsLoader(this, baseProject, visitor));
        }

    }

    public void loadNestedEnums(ClassMetadata classMetadata) {
        String source = classMetadata.getSource();
        // The parser is given the class name plus .java as the file name, because only the source
        // text is at hand here.
        AstNode ast = sourceParser.parse(source, classMetadata.getClassName() + ".java");

        // nested enum declarations of the class
        List<AstNode> enums = ast.findAll(NodePredicates.ofType(154));
        if (!enums.isEmpty()) {
            for (AstNode enumNode : enums) {
                ClassDescriptor nestedEnum = new ClassDescriptor();
                nestedEnum.setSource(source);
                // Each nested enum keeps the whole source of its owning class, and passing true
                // makes fillEnum set its package to the owner's qualified name.
                fillEnum(nestedEnum, enumNode, true, classMetadata);
                // Each nested enum is added in its own app lock task, one per declaration found.
                project.getAppLock().execute(new NestedEnumAdder(this, classMetadata, nestedEnum));
            }
        }
    }

    /**
     * Creates a new Integer-based enum from the template, in the given package or in the default one.
     */
    public ClassDescriptor createEnum(String packageName) {
        // The name is the first free one in the sequence NewEnum, NewEnum_1, NewEnum_2, and so on.
        String objectName = nextEnumName();
        // A null or empty package falls back to the project's root package plus .entity, so a root
        // of com.acme gives com.acme.entity.
        if (Strings.isNullOrEmpty(packageName))
            packageName = defaultPackage();
        QualifiedName qualifiedName = QualifiedName.of(packageName, objectName);

        ClassDescriptor newEnum = new ClassDescriptor();
        newEnum.setClassName(objectName);
        newEnum.setPackageName(packageName);
        newEnum.setType(ValueType.Integer);

        // The reference is the resource path for the qualified name with a .java suffix, the same
        // form that fillEnum computes for loaded enums.
        newEnum.setReference(qualifiedName.toResourcePath(".java"));

        Map<String, Object> model = new HashMap<>();
        model.put("enumName", objectName);
        model.put("packageName", packageName);
        model.put("enumType", ValueType.Integer.getId());
        model.put("copyright", templateEngine.renderSource(project.getCopyright(), packageName, project.getName()));
        model.put("classComment", templateEngine.renderSource(project.getClassComment(), packageName, project.getName()));
        String source = templateEngine.renderResource("enumd/newEnum.java", model);
        newEnum.setSource(source);

        // The descriptor lists a public static fromId taking an Integer id and returning the enum,
        // next to the rendered source.
        MethodInfo fromIdMethod = new MethodInfo();
        fromIdMethod.setType(objectName);
        fromIdMethod.setName("fromId");
        fromIdMethod.setModifiers("public static");
        fromIdMethod.setParamNames(new String[]{"id"});
        fromIdMethod.setSignature(new String[]{ValueType.Integer.getId()});

        newEnum.getMethods().add(fromIdMethod);

        MethodInfo getIdMethod = new MethodInfo();
        getIdMethod.setName("getId");
        getIdMethod.setType(ValueType.Integer.getId());
        getIdMethod.setModifiers("public");
        getIdMethod.setParamNames(new String[]{});
        getIdMethod.setSignature(new String[]{});

        newEnum.getMethods().add(getIdMethod);

        // A read-only Integer property named id completes the model of an Integer-based enum.
        Property prop = new Property();
        prop.setType(DataType.Integer);
        prop.setName("id");
        prop.setReadOnly(true);

        newEnum.getAttributes().add(prop);

        return newEnum;
    }

    /**
     * Returns null both when no module holds a source file for the name and when the file found
     * does not parse as an enum.
     */
    private ClassDescriptor loadEnumFromModules(String qualifiedName, NamedItem sender) {
        Path sourcePath = findEnumSource(qualifiedName, sender);
        if (sourcePath != null) {
            String source = FileUtils2.readFile(sourcePath);
            AstNode ast = sourceParser.parse(source, sourcePath.getFileName().toString());

            if (sourceParser.isEnum(ast)) {
                ClassDescriptor loadedClass = new ClassDescriptor();
                loadedClass.setSource(source);
                fillEnum(loadedClass, ast, false, null);
                return new ClassDescriptor(loadedClass);
            }
        }

        return null;
    }

    private Path findEnumSource(String qualifiedName, NamedItem sender) {
        List<? extends BaseProject> allBaseProjects = project.getAllBaseProjects();
        for (BaseProject baseProject : allBaseProjects) {
            List<? extends BaseModule> modules = baseProject.getModules();
            for (BaseModule module : modules) {
                Path qPath = module.resolveJavaSourcePath(qualifiedName);
                // The first existing file wins, checked in the order of base projects and then of
                // their modules.
                if (Files.exists(qPath))
                    return qPath;
            }
        }
        return null;
    }

    /**
     * Searches enum by name, first in the given project, then in the other base projects.
     * @param name Enum name
     * @param excludeProject Project searched first and skipped afterwards
     * @return Enum Class descriptor
     */
    @Nullable
    private ClassDescriptor findEnumInModules(String name, BaseProject excludeProject) {
        ClassDescriptor found = null;

        // With a null project the search goes straight to the loop, and the inequality check there
        // then lets every base project be searched.
        if (excludeProject != null) {
            found = excludeProject.findEnum(name);
        }

        if (found == null) {
            List<? extends BaseProject> moduleList = project.getAllBaseProjects();
            for (BaseProject module : moduleList) {
                if (module != excludeProject) {
                    found = module.findEnum(name);
                    if (found != null) {
                        break;
                    }
                }
            }
        }

        return found;
    }

    /**
     * Fills enum with wanted properties from AST.
     */
    final void fillEnum(ClassDescriptor enumToFill, AstNode ast, boolean isChild, ClassIdentity meta) {
        // When isChild is true the owner identity must not be null, because its qualified name
        // becomes the package of the nested enum.
        if (isChild) {
            enumToFill.setPackageName(meta.getFqn());
        }

        EnumSourceVisitor visitor = new EnumSourceVisitor(enumToFill, isChild, meta);
        new NodeSetWalker(visitor).collectNodes(ast);

        // The reference is computed after the visitor has set the package and class name, so a
        // nested enum gets a path under its owner's qualified name.
        enumToFill.setReference(QualifiedName.of(enumToFill.getPackageName(), enumToFill.getClassName()).toResourcePath(".java"));
    }

    /**
     * Reloads the enum source from disk and passes the enum to the enum processor.
     */
    public void saveEnum(ClassDescriptor enumToSave) {
        // The source update task is submitted before the save task, so both reach the app lock in
        // that order.
        updateEnumSource(enumToSave);
        project.getAppLock().execute(new EnumSaveTask(this, enumToSave));
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent e) {
        Path p = e.getPath();
        String fileName = p.getFileName().toString();

        // Only .java files under the global module's source path are handled, and the change
        // itself is applied inside the app lock.
        if (p.startsWith(sourceModule.getSrcPath()) && fileName.endsWith(".java")) {
            project.getAppLock().execute(new FileChangeTask(this, p, e));
        }
    }

    private void updateEnumSource(ClassDescriptor enumModel) {
        // When no source file resolves for the reference, only a warning is logged and the
        // descriptor keeps its current source.
        Path sourceFile = sourceModule.resolveSrcPath(Paths.get(enumModel.getReference()).toString());
        if (sourceFile != null) {
            String source = FileUtils2.readFile(sourceFile);
            project.getAppLock().execute(new EnumSourceUpdateTask(this, enumModel, source));
        } else {
            log.warn("Cannot find source for {} enum", enumModel.getFqn());
        }
    }

    void reloadEnumFile(Path sourcePath) {
        // A file that no longer exists is skipped without posting any event.
        if (!Files.exists(sourcePath)) {
            return;
        }

        // The session event is opened before the change and finished after it, and it is posted
        // only when it records changes.
        SessionEvent event = new SessionEvent(project, this);

        String source = FileUtils2.readFile(sourcePath);
        AstNode ast = sourceParser.parse(source, sourcePath.getFileName().toString());
        if (sourceParser.isEnum(ast)) {
            ClassDescriptor loadedEnum = new ClassDescriptor();
            loadedEnum.setSource(source);
            fillEnum(loadedEnum, ast, false, null);

            Path rootPath = sourceModule.getSrcPath();
            Path relative = rootPath.relativize(sourcePath);

            QualifiedName filePath = QualifiedName.fromPath(relative);
            // The enum is added only when its type is resolved and its qualified name matches the
            // path, so com/acme/Color.java must declare Color in package com.acme.
            if (loadedEnum.getType() != null && filePath.getQualifiedName().equals(loadedEnum.getFqn())) {
                project.getEnums().add(loadedEnum);
            }
        }

        event.finish();
        if (event.hasChanges()) {
            eventBus.post(event);
        }
    }

    final void removeEnum(ClassDescriptor enumToRemove) {
        SessionEvent event = new SessionEvent(project, this);

        // Removal goes by the list's equality check and removes at most one matching entry.
        project.getEnums().remove(enumToRemove);

        event.finish();
        if (event.hasChanges()) {
            eventBus.post(event);
        }
    }

    @Nullable
    ClassDescriptor findEnumByPath(Path sourcePath) {
        List<ClassDescriptor> enums = project.getEnums();
        for (ClassDescriptor e : enums) {
            // Path.endsWith compares whole name elements, so the path must end with all the
            // elements of the reference, and the first enum that matches is returned.
            if (sourcePath.endsWith(e.getReference())) {
                return e;
            }
        }
        return null;
    }

    @Subscribe
    public void onEnumUpdated(EnabledTracker event) {
        // Updates whose source is an IdeMarker are ignored and write nothing to disk.
        if (event.getSource() instanceof IdeMarker) {
            return;
        }

        ClassDescriptor enumModel = event.getObject();
        BeanChangeTracker changes = event.getChanges();

        Path sourceFile = sourceModule.resolveSrcPath(enumModel.getReference());
        // The new source is written under the current reference before any old file is deleted, so
        // a rename leaves the new file in place.
        sourceWriter.writeFile(sourceFile, enumModel.getSource());

        // If class/package name has been changed, have to replace java file name
        if (changes.isChanged("className") || changes.isChanged("packageName")) {
            // Each part of the old name comes from its previous value if it changed and from the
            // current value otherwise, so renaming com.acme.Color to Colour deletes the file for
            // com.acme.Color.
            String oldName = changes.isChanged("className") ? (String) changes.getPrevValue("className") : enumModel.getClassName();
            String oldPackage = changes.isChanged("packageName") ? (String) changes.getPrevValue("packageName") : enumModel.getPackageName();
            String enumFqn = oldPackage + "." + oldName;

            Path enumFile = sourceModule.javaSourcePath(enumFqn);

            sourceWriter.deleteFile(enumFile);
        }
    }

    @Subscribe
    public void onEnumRemoved(ModuleTracker event) {
        if (event.getSource() instanceof IdeMarker) {
            return;
        }

        ClassDescriptor enumModel = event.getObject();
        Path sourceFile = sourceModule.resolveSrcPath(enumModel.getReference());
        // Removal deletes the file at the enum's reference; removals whose source is an IdeMarker
        // are left alone.
        sourceWriter.deleteFile(sourceFile);
    }

    private String nextEnumName() {
        String name = "NewEnum", original = name;
        int i = 1;

        while (enumNameExists(name)) {
            name = original + "_" + i++;
        }

        return name;
    }

    private boolean enumNameExists(String name) {
        List<ClassDescriptor> enums = project.getEnums();
        for (ClassDescriptor e : enums) {
            // Only the simple class name is compared, case-sensitively, so an enum with the same
            // name in another package also counts as taken.
            if (name.equals(e.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private String defaultPackage() {
        return project.getRootPackage() + ".entity";
    }
}
