/*
 * Edits and inspects screen controller source code through a SourceEditor chosen per language.
 * currentParser is set by setLanguage and read by updateController, getControllerSource,
 * updateControllerName and isScreenClassName, so the language must be set before those calls.
 * updateController rewrites a screen's controller text so that its package, class name, base class
 * and, for the login window, its implements clause match the screen's settings. resolveScreenClass
 * and getControllerHierarchy instead read controller files from disk through findControllerSource,
 * which picks a parser per file, and follow resolveName results up toward the framework base
 * classes.
 */
package com.telsaria.studio.backend.screen;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.ast.SourceEditor;
import com.telsaria.studio.backend.ast.groovy.GroovyTypeResolver;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.PathFlag;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.project.BaseModule;
import com.telsaria.studio.common.model.project.BaseProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScreenControllerEditor {

    /**
     * Framework base class names, compared as plain strings; they end the walks in
     * resolveScreenClass and collectControllerHierarchy.
     */
    public static final String ABSTRACT_FRAME_CLASS = "com.telsaria.cuba.gui.components.AbstractFrame";
    public static final String ABSTRACT_WINDOW_CLASS = "com.telsaria.cuba.gui.components.AbstractWindow";
    public static final String ABSTRACT_LOOKUP_CLASS = "com.telsaria.cuba.gui.components.AbstractLookup";
    public static final String ABSTRACT_EDITOR_CLASS = "com.telsaria.cuba.gui.components.AbstractEditor";
    public static final String ABSTRACT_MAIN_WINDOW_CLASS = "com.telsaria.cuba.gui.components.AbstractMainWindow";
    public static final String APP_LOGIN_WINDOW_CLASS = "com.telsaria.cuba.web.app.loginwindow.AppLoginWindow";

    /**
     * Starts as the Java editor; setLanguage switches it to Groovy for GROOVY and back to Java for
     * any other value, null included.
     */
    private SourceEditor currentParser;

    private final ScreenManager screenManager;
    private final ReservedWords javaParser;
    private final GroovyTypeResolver groovyParser;
    private final Project project;

    public ScreenControllerEditor(ReservedWords javaParser, ScreenManager screenManager,
                                  GroovyTypeResolver groovyParser, Project project) {
        this.screenManager = screenManager;
        this.currentParser = javaParser;
        this.javaParser = javaParser;
        this.groovyParser = groovyParser;
        this.project = project;
    }

    public void setLanguage(Language language) {
        if (language == Language.GROOVY) {
            currentParser = groovyParser;
        } else {
            currentParser = javaParser;
        }
    }

    /**
     * select matters only when no descriptor file exists: when false a fresh controller is
     * generated, when true the screen's existing controller text is kept.
     */
    public void updateController(Screen screen, String controllerClass, boolean select) {
        if (StringUtils.isBlank(screen.getControllerName()))
            return;

        screen.setControllerEditable(true);

        // A descriptor found outside the project supplies read-only content, so the method stops
        // after copying it.
        ScreenFile descriptorFile = ScreenLookup.findDescriptorFile(screen.getModule(), screen.getControllerName());
        if (descriptorFile != null) {
            if (!descriptorFile.inProject) {
                screen.setController(descriptorFile.content);
            }

            screen.setControllerEditable(descriptorFile.inProject);
        } else if (!select) {
            String declaration = screenManager.generateController(
                screen.getControllerName(), false, screen.getControllerLang(), Collections.emptyMap());

            screen.setController(declaration);
        }

        // Only an editable controller is rewritten; from here on the text is changed in scr and
        // stored once at the end.
        if (!screen.isControllerEditable())
            return;

        StringBuilder scr = new StringBuilder(screen.getController());

        // Example: com.example.web.FooScreen gives package com.example.web and simple name
        // FooScreen.
        QualifiedName controllerName = QualifiedName.ofQualified(screen.getControllerName());

        // resolve package declaration
        String packageName = controllerName.getPackageName();
        String packageStatement = "";
        // An empty package leaves packageStatement empty, so an existing package declaration is
        // then replaced by nothing and removed.
        if (!"".equals(packageName)) {
            packageStatement = currentParser.packageStatement(packageName) + "\n\n";
        }

        // This first parse runs on the unchanged controller text, so its spans are valid offsets
        // into scr.
        AstNode typeNode = currentParser.parseClass(screen.getController(), screen.getControllerName());
        AstNode packageDecl = typeNode.findFirst(NodePredicates.ofType(currentParser.getTypes().packageDeclaration()));

        if (packageDecl == AstNode.notFound) {
            scr.insert(0, packageStatement);
        } else {
            TextRange span = packageDecl.getSpan(scr);
            String oldPackageStatement = scr.substring(span.getStart(), span.getEnd());
            // packageStatement carries two trailing newlines, so they are appended to the span
            // text before comparing; the declaration is rewritten only when neither form matches.
            if (!packageStatement.equals(oldPackageStatement + "\n\n")
                     && !packageStatement.equals(oldPackageStatement + "\n\n;")) {
                scr.replace(span.getStart(), span.getEnd(), packageStatement);
            }
        }

        // parse again after package edits
        typeNode = currentParser.parseClass(scr.toString(), screen.getControllerName());

        // Spans from the first parse are stale once the package text changes length, so the class
        // name is located in the second parse; a missing class name aborts with
        // IllegalStateException.
        AstNode classNameNode = currentParser.findTypeNode(typeNode);
        if (classNameNode != AstNode.notFound) {
            TextRange typeIdSpan = classNameNode.getSpan(scr);
            scr.replace(typeIdSpan.getStart(), typeIdSpan.getEnd(), controllerName.getSimpleName());
        } else {
            throw new IllegalStateException("Unable to parse controller's class name");
        }

        // addExtends and the implements helpers edit scr in place, so their changes land in the
        // text stored below.
        currentParser.addExtends(scr, screen.getControllerName(), controllerClass);

        // Only the screen with id loginWindow gets the TopLevelWindow treatment: removed when the
        // base is AppLoginWindow, added for any other controllerClass.
        if ("loginWindow".equals(screen.getId())) {
            if (APP_LOGIN_WINDOW_CLASS.equals(controllerClass)) {
                currentParser.removeImplements(scr, "", "com.telsaria.cuba.gui.components.Window.TopLevelWindow");
            } else {
                currentParser.addImplements(scr, "", "com.telsaria.cuba.gui.components.Window.TopLevelWindow");
            }
        }

        screen.setController(scr.toString());

    }

    /**
     * Uses currentParser, so the result follows the last setLanguage call, not the screen's own
     * language.
     */
    public String getControllerSource(Screen screen) {
        return currentParser.resolveName(screen.getController(), screen.getControllerName());
    }

    /**
     * Parses the controller under its current name and replaces that name with the full name
     * resolveFullName reads from the parsed class.
     */
    public void updateControllerName(Screen screen) {
        AstNode classNode = currentParser.parseClass(screen.getController(), screen.getControllerName());

        screen.setControllerName(currentParser.resolveFullName(classNode));
    }

    /**
     * Returns className at once for the editor, lookup or window base class; otherwise it reads
     * the class source, takes parser.resolveName of it and recurses on that name. A blank name, or
     * a class along the chain with no source file, yields null. Frame and main window classes are
     * not stop points here.
     */
    public String resolveScreenClass(String className, Project project) {
        if (Strings.emptyToNull(className) == null) {
            return null;
        }

        if (ABSTRACT_EDITOR_CLASS.equals(className)
                || ABSTRACT_LOOKUP_CLASS.equals(className)
                || ABSTRACT_WINDOW_CLASS.equals(className)) {
            return className;
        }

        Pair<SourceEditor, String> controllerSourceData = findControllerSource(className, project);
        if (controllerSourceData == null) {
            return null;
        }

        SourceEditor parser = controllerSourceData.first;
        String source = controllerSourceData.second;
        String resolvedName = parser.resolveName(source, className);

        return resolveScreenClass(resolvedName, project);
    }

    private Pair<SourceEditor, String> findControllerSource(String className, Project project) {
        for (Module module : project.getModules()) {
            // Project modules are searched first, and the first existing file wins; isRecursive on
            // the flag selects the Java editor, otherwise Groovy.
            PathFlag pathFlag = module.findSourceFile(className);
            if (Files.exists(pathFlag.getPath())) {
                SourceEditor parser = pathFlag.isRecursive() ? javaParser : groovyParser;
                String source = FileUtils2.readFile(pathFlag.getPath());
                return new Pair<>(parser, source);
            }
        }

        // Base project modules are searched only for Java sources, so these are always parsed with
        // the Java editor.
        for (BaseProject baseProject : project.getAllBaseProjects()) {
            for (BaseModule baseModule : baseProject.getModules()) {
                Path javaSourcePath = baseModule.resolveJavaSourcePath(className);
                if (Files.exists(javaSourcePath)) {
                    SourceEditor parser = javaParser;
                    String source = FileUtils2.readFile(javaSourcePath);
                    return new Pair<>(parser, source);
                }
            }
        }

        return null;
    }

    /**
     * Uses the editor's own project field; a null screen yields an empty list.
     */
    public List<String> getControllerHierarchy(@Nullable Screen screen) {
        List<String> hierarchy = new ArrayList<>();
        if (screen != null) {
            collectControllerHierarchy(screen.getControllerName(), project, hierarchy);
        }

        return hierarchy;
    }

    /**
     * Adds className before checking it, so the list starts with the controller and ends with the
     * first stop class or the last class whose source was found. Unlike resolveScreenClass, frame
     * and main window classes also stop the walk.
     */
    private void collectControllerHierarchy(String className, Project project, Collection<String> hierarchy) {
        hierarchy.add(className);
        if (!Arrays.asList(
                ABSTRACT_EDITOR_CLASS,
                ABSTRACT_LOOKUP_CLASS,
                ABSTRACT_WINDOW_CLASS,
                ABSTRACT_FRAME_CLASS,
                ABSTRACT_MAIN_WINDOW_CLASS
        ).contains(className)) {
            Pair<SourceEditor, String> controllerSourceData = findControllerSource(className, project);
            if (controllerSourceData != null) {
                SourceEditor parser = controllerSourceData.first;
                String source = controllerSourceData.second;

                String superClass = parser.resolveName(source, className);
                collectControllerHierarchy(superClass, project, hierarchy);
            }
        }
    }

    /**
     * Null gives false without consulting the parser.
     */
    public boolean isScreenClassName(@Nullable String screenClass) {
        return screenClass != null && currentParser.hasOnlyAbstractMembers(screenClass);
    }
}
