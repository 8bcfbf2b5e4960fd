/*
 * Edits and inspects screen controller source code through a swappable parser backend, and walks
 * controller superclass chains across the project and its base projects. The Java backend is the
 * default, and setLanguage chooses the backend used by updateController, resolveControllerClass,
 * refreshControllerName and isKnownClass. updateController rewrites a screen's controller text in
 * several steps: it fixes the import header, renames the class to the controller's simple name,
 * sets the superclass and, for the login window, adds the top-level window marker. findScreenClass
 * looks up class sources by name, first in project modules and then in base project modules, and
 * resolveScreenClass and collectAncestors call it once per level while climbing the hierarchy.
 */
package com.telsaria.studio.backend.screens;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.source.AstNode;
import com.telsaria.studio.backend.source.NodeLocator;
import com.telsaria.studio.backend.source.TokenType;
import com.telsaria.studio.backend.source.groovy.ComponentFactory;
import com.telsaria.studio.backend.source.java.AstQuery;
import com.telsaria.studio.common.ClassLocation;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.ModuleResource;
import com.telsaria.studio.common.SourceRange;
import com.telsaria.studio.common.model.GroovyLanguage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.b.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScreenControllerResolver {

    public static final String FRAME_CLASS_NAME = "com.telsaria.cuba.gui.components.AbstractFrame";
    public static final String WINDOW_CLASS_NAME = "com.telsaria.cuba.gui.components.AbstractWindow";
    public static final String LOOKUP_CLASS_NAME = "com.telsaria.cuba.gui.components.AbstractLookup";
    public static final String EDITOR_CLASS_NAME = "com.telsaria.cuba.gui.components.AbstractEditor";
    public static final String MAIN_WINDOW_CLASS_NAME = "com.telsaria.cuba.gui.components.AbstractMainWindow";
    public static final String APP_LOGIN_WINDOW_CLASS_NAME = "com.telsaria.cuba.web.app.loginwindow.AppLoginWindow";

    /**
     * Starts as the Java backend and is replaced by setLanguage, so calls made before setLanguage
     * parse as Java.
     */
    private NodeLocator controllerBackend;
    private final ScreenProcessor controllerFactory;
    private final AstQuery javaBackend;
    private final ComponentFactory groovyBackend;
    private final Project project;

    public ScreenControllerResolver(AstQuery backend, ScreenProcessor controllerFactory, ComponentFactory groovyBackend, Project project) {
        this.controllerFactory = controllerFactory;
        this.controllerBackend = backend;
        this.groovyBackend = groovyBackend;
        this.javaBackend = backend;
        this.project = project;
    }

    public void setLanguage(GroovyLanguage language) {
        if (language == GroovyLanguage.GROOVY) {
            this.controllerBackend = groovyBackend;
        } else {
            this.controllerBackend = javaBackend;
        }
    }

    /**
     * The edits below run only when the controller is editable, and each edit works on the text
     * left by the previous one.
     */
    public void updateController(Screen screen, String className, boolean forceEcho) {
        if (StringUtils.isBlank(screen.getControllerName())) {
            return;
        }
        // Editable is the default; it stays true when ControllerFinder finds nothing, even when
        // forceEcho leaves the current controller text in place.
        screen.setControllerEditable(true);
        ControllerInfo info = ControllerFinder.find(screen.getModule(), screen.getControllerName());
        if (info != null) {
            if (!info.editable) {
                screen.setController(info.controller);
            }
            screen.setControllerEditable(info.editable);
        } else if (!forceEcho) {
            screen.setController(controllerFactory.createController(screen.getControllerName(), false,
                    screen.getControllerLang(), Collections.emptyMap()));
        }
        if (!screen.isControllerEditable()) {
            return;
        }
        StringBuilder sb = new StringBuilder(screen.getController());
        ClassName cn = ClassName.of(screen.getControllerName());
        String importDef = cn.getImports();
        // An empty import list leaves importDef empty, so a missing header gets nothing inserted
        // and an existing header is replaced by nothing.
        if (!"".equals(importDef)) {
            importDef = controllerBackend.formatHeader(importDef) + "\n\n";
        }
        AstNode ast = controllerBackend.locate(screen.getController(), screen.getControllerName())
                .findChild(TokenType.of(controllerBackend.getLanguage().getHeaderType()));
        if (ast == AstNode.NONE) {
            sb.insert(0, importDef);
        } else {
            SourceRange range = ast.rangeIn(sb);
            String importsToRemove = sb.substring(range.getStart(), range.getEnd());
            // The header range may exclude the trailing newlines or the terminating semicolon, so
            // both forms count as unchanged and the text is left alone.
            if (!importDef.equals(importsToRemove + "\n\n") &&
                    !importDef.equals(importsToRemove + ";\n\n")) {
                sb.replace(range.getStart(), range.getEnd(), importDef);
            }
        }
        // The source is parsed again because the header edit above may have shifted every offset
        // taken from the first parse.
        AstNode ast2 = controllerBackend.locate(sb.toString(), screen.getControllerName());
        AstNode classNameNode = controllerBackend.findClassNameNode(ast2);
        if (classNameNode == AstNode.NONE) {
            throw new IllegalStateException("Unable to parse controller's class name");
        }
        SourceRange range = classNameNode.rangeIn(sb);

        sb.replace(range.getStart(), range.getEnd(), cn.getSimpleName());

        controllerBackend.setSuperclass(sb, screen.getControllerName(), className);
        // Only the screen whose id is loginWindow gets the top-level window marker: a type when it
        // extends the app login window class, otherwise an annotation.
        if ("loginWindow".equals(screen.getId())) {
            if (APP_LOGIN_WINDOW_CLASS_NAME.equals(className)) {
                controllerBackend.addTopLevelWindowType(
                        sb , "", "com.telsaria.cuba.gui.components.Window.TopLevelWindow");
            } else {
                controllerBackend.addTopLevelWindowAnnotation(
                        sb , "", "com.telsaria.cuba.gui.components.Window.TopLevelWindow");
            }
        }

        screen.setController(sb.toString());
    }

    public String resolveControllerClass(Screen tab) {
        return controllerBackend.resolveClassName(tab.getController(), tab.getControllerName());
    }

    public void refreshControllerName(Screen screen) {
        AstNode ast = controllerBackend.locate(screen.getController(), screen.getControllerName());
        String newControllerName = controllerBackend.getClassName(ast);
        screen.setControllerName(newControllerName);
    }

    /**
     * Climbs the superclass chain one level per recursive call until it reaches the editor, lookup
     * or window base class. It returns null when the name is empty or when any class on the way
     * has no source. The frame and main window names are not stop points here, so they are looked
     * up like other classes.
     */
    public String resolveScreenClass(String className, Project project) {
        if (Strings.emptyToNull(className) == null) {
            return null;
        }
        if (EDITOR_CLASS_NAME.equals(className) ||
                LOOKUP_CLASS_NAME.equals(className) ||
                WINDOW_CLASS_NAME.equals(className)) {
            return className;
        }

        ClassLocation<NodeLocator, String> cl = findScreenClass(className, project);
        if (cl == null) {
            return null;
        }

        // cl.name holds the file contents read by findScreenClass, and the locator resolves the
        // next name from that source.
        String resolved = cl.locator.resolveClassName(cl.name, className);
        return resolveScreenClass(resolved, project);
    }

    /**
     * Project modules are searched before base projects, and the first existing file wins. A
     * project module picks its parser from the resource type, while base project sources are
     * always parsed with the Java backend.
     */
    private ClassLocation<NodeLocator, String> findScreenClass(String className, Project project) {
        for (Module module : project.getModules()) {
            ModuleResource mr = module.getResource(className);
            if (Files.exists(mr.getPath())) {
                NodeLocator backend = mr.isJava() ? javaBackend : groovyBackend;
                return new ClassLocation<>(backend, FileUtils.read(mr.getPath()));
            }
        }
        for (BaseProject baseProject : project.getBaseProjects()) {
            for (BaseModule module : baseProject.getModules()) {
                Path path = module.resolveSource(className);
                if (Files.exists(path)) {
                    return new ClassLocation<>(javaBackend, FileUtils.read(path));
                }
            }
        }
        return null;
    }

    /**
     * The list starts with the controller's own name and then adds each resolved ancestor in
     * order; a null tab gives an empty list.
     */
    public List<String> getControllerHierarchy(@Nullable Screen tab) {
        ArrayList<String> hierarchy = new ArrayList<>();
        if (tab != null) {
            collectAncestors(tab.getControllerName(), project, hierarchy);
        }
        return hierarchy;
    }

    /**
     * Adds the name before checking it, so a base class such as the frame class still ends up as
     * the last entry. The walk stops quietly at the first class whose source cannot be found.
     */
    private void collectAncestors(String className, Project project, Collection<String> collector) {
        collector.add(className);

        if (!Arrays.asList(
                EDITOR_CLASS_NAME,
                LOOKUP_CLASS_NAME,
                WINDOW_CLASS_NAME,
                FRAME_CLASS_NAME,
                MAIN_WINDOW_CLASS_NAME).contains(className)) {

            ClassLocation<NodeLocator, String> cl = findScreenClass(className, project);
            if (cl != null) {
                String resolved = cl.locator.resolveClassName(cl.name, className);
                collectAncestors(resolved, project, collector);
            }
        }
    }

    /**
     * A null name is unknown without asking the backend.
     */
    public boolean isKnownClass(@Nullable String className) {
        return className != null && controllerBackend.isKnownType(className);
    }
}
