/*
 * Finds Java enum sources under the project's global module and its base projects, parses them
 * into Enum model objects, and keeps the project's enum list and the files on disk in step. Bulk
 * loading walks a source tree with EnumVisitor, which screens each file with a regex before
 * parsing. Each enum it finds goes to loadEnum, where a pre-order AST traversal fills the model
 * and the reference is built from package and class name. File changes, enum edits and removals
 * arrive as event-bus events; edits write the source back and delete the old file after a rename,
 * while model updates go through the project's app lock as tasks. The instance registers on the
 * event engine when built, and stop unregisters it.
 */
package com.telsaria.studio.backend.enumd;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.PreOrderTraversal;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.enumeration.EnumSaveTask;
import com.telsaria.studio.backend.enumeration.EnumSourceUpdateTask;
import com.telsaria.studio.backend.enumeration.FileChangeTask;
import com.telsaria.studio.backend.enumeration.ModuleEnumsLoader;
import com.telsaria.studio.backend.enumeration.NestedEnumAdder;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.FileWatcher;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioRegex;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.EnumChangeEvent;
import com.telsaria.studio.common.events.EnumRemoveEvent;
import com.telsaria.studio.common.events.EnumsLoadedEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumLoader  {

    private Logger log = LoggerFactory.getLogger(getClass());

    private Project project;
    private JavaParser javaParser;
    private AstGenerator astGenerator;
    private EventEngine eventEngine;
    private BaseSources baseSources;
    private TemplateEngine templateEngine;
    private FileProc fileProc;

    /**
     * The project's Global module, looked up once in the constructor; its source path is the root
     * for loading, file-change filtering and resolving references.
     */
    private Module global;

    public EnumSourceParser enumSourceParser;

    public EnumLoader(Project project,
                      JavaParser javaParser,
                      AstGenerator astGenerator,
                      EventEngine eventEngine,
                      BaseSources baseSources,
                      TemplateEngine templateEngine,
                      FileProc fileProc, EnumSourceParser enumSourceParser
    ) {
        this.project = project;
        this.javaParser = javaParser;
        this.astGenerator = astGenerator;
        this.eventEngine = eventEngine;
        this.baseSources = baseSources;
        this.templateEngine = templateEngine;
        this.fileProc = fileProc;
        this.enumSourceParser = enumSourceParser;
        this.global = project.getModule(Module.Global.class);

        // Registration comes last so that handlers, callable once the object is on the bus, find
        // every field already set.
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    /**
     * The list is cleared before the walk, so a reload replaces rather than appends; on an
     * IOException the list stays empty, the cause is wrapped in a RuntimeException and no
     * EnumsLoadedEvent is posted.
     */
    public void load() {
        project.getEnums().clear();
        EnumVisitor visitor = new EnumVisitor();
        Path path = global.getSrcPath();
        try {
            Files.walkFileTree(path, visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        project.getEnums().addAll(visitor.getEnums());
        eventEngine.post(new EnumsLoadedEvent());
    }

    /**
     * Walks each base project's Global source tree, skipping the four named files by file name
     * wherever they sit, and queues a ModuleEnumsLoader with that walk's results; an IOException
     * stops the loop, leaving tasks already queued for earlier projects.
     */
    public void loadBase() {
        for (BaseProject baseProject : project.allBaseProjects()) {
            BaseModule.Global global = baseProject.getModule(BaseModule.Global.class);
            EnumVisitor visitor = new EnumVisitor("JPALexer.java", "JPAParser.java", "JPA2Lexer.java", "JPA2Parser.java");
            Path path = global.getSrcPath();
            try {
                Files.walkFileTree(path, visitor);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            project.getAppLock().execute(new ModuleEnumsLoader(this, baseProject, visitor));
        }
    }

    /**
     * Each AST node matching type predicate 154 becomes its own Enum carrying the entity's whole
     * source, loaded with the entity as parent so its package name becomes the entity's FQN, and
     * is added through a separate NestedEnumAdder task.
     */
    public void loadNested(Entity entity) {
        String source = entity.getSource();

        AstNode root = javaParser.getRootNode(source, entity.getClassName() + ".java");

        List<AstNode> enumsDef = root.findAll(AstNodePredicates.type(154));
        if (!enumsDef.isEmpty()) {
            for (AstNode enumDef : enumsDef) {
                Enum e = new Enum();
                e.setSource(source);

                loadEnum(e, enumDef, true, entity);

                project.getAppLock().execute(new NestedEnumAdder(this, entity, e));
            }
        }
    }

    /**
     * Builds a new integer-typed enum in memory only; nothing is written to disk and the result is
     * not added to the project's enum list. The source comes from the enumd/newEnum.java template,
     * while the fromId and getId methods and the read-only id attribute are added to the model
     * here rather than parsed from that source.
     */
    public Enum create(String packageName) {

        String enumName = generateEnumName();
        // A null or empty package falls back to the default entity package.
        if (Strings.isNullOrEmpty(packageName)) {
            packageName = generatePackageName();
        }

        ClassName name = ClassName.from(packageName, enumName);

        Enum anEnum = new Enum();
        anEnum.setClassName(enumName);
        anEnum.setPackageName(packageName);
        anEnum.setType(Enum.Type.Integer);
        anEnum.setReference(name.getReference(".java"));

        Map<String, Object> binding = new HashMap<>();
        binding.put("enumName", enumName);
        binding.put("packageName", packageName);
        binding.put("enumType", Enum.Type.Integer.getId());
        binding.put("copyright", templateEngine.processCommentString(project.getCopyright(), packageName, project.getName()));
        binding.put("classComment", templateEngine.processCommentString(project.getClassComment(), packageName, project.getName()));

        anEnum.setSource(templateEngine.processFile("enumd/newEnum.java", binding));

        // Describes a public static fromId taking one parameter named id of the integer type id
        // and returning the enum itself.
        Method fromId = new Method();
        fromId.setType(enumName);
        fromId.setName("fromId");
        fromId.setModifiers("public static");
        fromId.setParamNames(new String[]{"id"});
        fromId.setSignature(new String[]{Enum.Type.Integer.getId()});

        anEnum.getMethods().add(fromId);

        Method getId = new Method();
        getId.setName("getId");
        getId.setType(Enum.Type.Integer.getId());
        getId.setModifiers("public");
        getId.setParamNames(new String[0]);
        getId.setSignature(new String[0]);

        anEnum.getMethods().add(getId);

        Attribute attr = new Attribute();
        attr.setType(Datatypes.BasicDatatype.Integer);
        attr.setName("id");
        attr.setReadOnly(true);

        anEnum.getAttributes().add(attr);

        return anEnum;
    }

    /**
     * Returns null when no base module holds a file for fqn or the file is not an enum; otherwise
     * the parsed enum, loaded without a parent, is returned as a new Enum built from it by the
     * copy constructor.
     */
    private Enum loadBaseEnum(String fqn, BaseEntity entity) {
        Path file = findEnumClass(fqn, entity);
        if (file != null) {
            String source = StudioFiles.readString(file);
            AstNode root = javaParser.getRootNode(source, file.getFileName().toString());
            if (javaParser.isEnum(root)) {
                Enum anEnum = new Enum();
                anEnum.setSource(source);

                loadEnum(anEnum, root, false, null);

                return new Enum(anEnum);
            }
        }

        return null;
    }

    /**
     * Base projects are searched in allBaseProjects order and their modules in getModules order;
     * the first existing path wins, and null means none exists.
     */
    private Path findEnumClass(String fqn, BaseEntity entity) {
        for (BaseProject baseProject : project.allBaseProjects()) {
            for (BaseModule baseModule : baseProject.getModules()) {
                Path path = baseModule.getClassPath(fqn);
                if (Files.exists(path)) {
                    return path;
                }
            }
        }

        return null;
    }

    /**
     * Asks defaultProject first when one is given; on a miss or without it, the other base
     * projects are asked in order, defaultProject being skipped so it is not queried twice.
     * Returns null when none has the enum.
     */
    @Nullable
    private Enum findBaseEnum(String fqn, BaseProject defaultProject) {
        Enum e = null;

        if (defaultProject != null) {
            e = defaultProject.getEnum(fqn);
        }

        if (e == null) {
            for (BaseProject baseProject : project.allBaseProjects()) {
                if (baseProject == defaultProject) {
                    continue;
                }
                e = baseProject.getEnum(fqn);
                if (e != null) {
                    return e;
                }
            }
        }

        return e;
    }

    /**
     * Collects the enums found during a walk; ignore holds bare file names, so a matching name is
     * skipped in any directory.
     */
    public class EnumVisitor extends SimpleFileVisitor<Path> {

        private List<Enum> enums = new ArrayList<>();
        private List<String> ignore = new ArrayList<>();

        public EnumVisitor() {
        }

        public EnumVisitor(String... ignore) {
            Collections.addAll(this.ignore, ignore);
        }

        public List<Enum> getEnums() {
            return enums;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            if (attrs.isRegularFile() && file.toString().endsWith(".java") && !ignore.contains(file.getFileName().toString())) {
                String source = StudioFiles.readString(file);
                // A regex check on the raw text runs before the costly parse; a file failing it is
                // never parsed, so it cannot be loaded as an enum.
                if (!preview(source)) {
                    return FileVisitResult.CONTINUE;
                }
                AstNode root = javaParser.getRootNode(source, file.getFileName().toString());
                if (javaParser.isEnum(root)) {
                    Enum anEnum = new Enum();
                    anEnum.setSource(source);

                    loadEnum(anEnum, root, false, null);
                    // When the AST traversal leaves no type, the source parser gets a second try;
                    // enums still without a type are dropped.
                    if (anEnum.getType() == null) {
                        enumSourceParser.loadType(anEnum);
                    }
                    if (anEnum.getType() != null) {
                        enums.add(anEnum);
                    }
                }
            }

            return FileVisitResult.CONTINUE;
        }

        public boolean preview(String source) {
            return StudioRegex.ENUM_CLASS_LISTENER.matcher(source).find();
        }
    }

    /**
     * For a nested enum the package name is set to the parent's FQN before traversal, so parent
     * must be non-null then. The reference is built after traversal from whatever package and
     * class name it left on the enum.
     */
    private void loadEnum(Enum anEnum, AstNode root, boolean nested, Datatype parent) {
        if (nested) {
            anEnum.setPackageName(parent.getFqn());
        }

        EnumLoadVisitor visitor = new EnumLoadVisitor(anEnum, nested, parent);
        PreOrderTraversal traversal = new PreOrderTraversal(visitor);
        traversal.process(root);

        ClassName name = ClassName.from(anEnum.getPackageName(), anEnum.getClassName());
        anEnum.setReference(name.getReference(".java"));
    }

    /**
     * Rereads the enum's file through loadSource, then queues a save task; if the file cannot be
     * found only a warning is logged and the save task is still queued.
     */
    public void load(Enum anEnum) {
        loadSource(anEnum);
        project.getAppLock().execute(new EnumSaveTask(this, anEnum));
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {

        Path path = event.getPath();
        String fileName = path.getFileName().toString();
        // Only .java files under the global source path are handled; others, including base
        // project files, are ignored here.
        if (path.startsWith(global.getSrcPath()) && fileName.endsWith(".java")) {
            project.getAppLock().execute(new FileChangeTask(this, path, event));
        }
    }

    private void loadSource(Enum anEnum) {

        // A null path means the reference does not resolve in the global module.
        Path path = global.getReferencePath(Paths.get(anEnum.getReference()).toString());

        if (path != null) {
            String content = StudioFiles.readString(path);
            project.getAppLock().execute(new EnumSourceUpdateTask(this, anEnum, content));

        } else {
            log.warn("Cannot find source for {} enum", anEnum.getFqn());
        }
    }

    public void addEnum(Path path) {
        // A file already deleted by the time this runs is silently skipped.
        if (!Files.exists(path)) {
            return;
        }

        // The event is created before the list changes and collects its changes afterwards; it is
        // posted only when it reports some.
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);

        String source = StudioFiles.readString(path);

        AstNode root = javaParser.getRootNode(source, path.getFileName().toString());
        if (javaParser.isEnum(root)) {
            Enum anEnum = new Enum();
            anEnum.setSource(source);

            loadEnum(anEnum, root, false, null);
            if (anEnum.getType() == null) {
                enumSourceParser.loadType(anEnum);
            }

            // The enum is added only when it has a type and its FQN equals the class name derived
            // from its path under the source root, so a file whose declared package or name does
            // not match its location is left out.
            ClassName relativizeClassName = ClassName.fromPath(global.getSrcPath().relativize(path));
            if (anEnum.getType() != null && relativizeClassName.getFull().equals(anEnum.getFqn())) {
                project.getEnums().add(anEnum);
            }
        }
        event.collectChanges();
        if (event.hasChanges()) {
            eventEngine.post(event);
        }
    }

    /**
     * Same change-event pattern as addEnum; removing an enum not in the list yields no changes and
     * no post.
     */
    public void removeEnum(Enum changeEnum) {
        ProjectChangeEvent event = new ProjectChangeEvent(project, this);

        project.getEnums().remove(changeEnum);

        event.collectChanges();
        if (event.hasChanges()) {
            eventEngine.post(event);
        }
    }

    /**
     * Path.endsWith compares whole name elements, not a string suffix; with several matches the
     * first in list order wins, and null means none.
     */
    @Nullable
    public Enum getEnum(Path path) {
        for (Enum e : project.getEnums()) {
            if (path.endsWith(e.getReference())) {
                return e;
            }
        }
        return null;
    }

    @Subscribe
    public void onEnumChange(EnumChangeEvent event) {
        // Events from the file watcher are ignored, so changes read from disk are not written
        // straight back.
        if (event.getSource() instanceof FileWatcher) {
            return;
        }

        Enum anEnum = event.getObject();
        Changes changes = event.getChanges();

        Path classPath = global.getReferencePath(anEnum.getReference());
        fileProc.writeString(classPath, anEnum.getSource());

        // After a rename the old file is removed, its name rebuilt from the previous value of
        // whichever part changed. Example: class Color renamed to Hue in package p gives old name
        // p.Color, whose file is deleted, while the new source was already written above.
        if (changes.isChanged("className") || changes.isChanged("packageName")) {
            String prevClassName = changes.isChanged("className") ? (String) changes.getPrev("className") : anEnum.getClassName();
            String prevPackageName = changes.isChanged("packageName") ? (String) changes.getPrev("packageName") : anEnum.getPackageName();

            String oldRef = prevPackageName + "." + prevClassName;
            Path p = global.getClassPath(oldRef);
            fileProc.removeFile(p);
        }
    }

    @Subscribe
    public void onEnumRemove(EnumRemoveEvent event) {
        // As in onEnumChange, watcher-originated removals are skipped because the file is already
        // gone from disk.
        if (event.getSource() instanceof FileWatcher) {
            return;
        }

        Enum anEnum = event.getObject();

        Path classPath = global.getReferencePath(anEnum.getReference());
        fileProc.removeFile(classPath);
    }

    /**
     * Tries NewEnum, then NewEnum_1, NewEnum_2 and so on; with NewEnum and NewEnum_1 taken, the
     * loop sets NewEnum_1, then NewEnum_2, which is returned.
     */
    private String generateEnumName() {
        String name = "NewEnum";
        int i = 1;
        while(nameIsUsed(name)) {
            name = "NewEnum_" + i++;
        }
        return name;
    }

    /**
     * Compares class names only, so a name used in any package counts as taken.
     */
    private boolean nameIsUsed(String name) {
        for (Enum anEnum : project.getEnums()) {
            if (name.equals(anEnum.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With root package org.example this gives org.example.entity.
     */
    private String generatePackageName() {
        return project.getRootPackage() + ".entity";
    }
}
