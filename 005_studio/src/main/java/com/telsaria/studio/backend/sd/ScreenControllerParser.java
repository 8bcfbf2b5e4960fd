/*
 * Keeps a screen's controller source in step with the screen's controller name and chosen
 * ancestor, and follows controller inheritance chains through the project and its base projects.
 * The Java or Groovy parser for the screen's own controller is held in a mutable field. It starts
 * as Java, and setSourceType must switch it before updateController, getAncestor(Screen),
 * updateScreen or isEmptyCodeBlock run on Groovy text. updateController gets the controller
 * through ScreenDesignHelper.findController. It then rewrites the package, class name, ancestor
 * and, for the login window, one interface in a StringBuilder, and stores the text back on the
 * screen. getAncestor(String, Project) and getAllAncestors walk ancestor names through
 * loadSources, which picks a parser for each file it finds.
 */
package com.telsaria.studio.backend.sd;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.ast.groovy.GroovyParser;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.ClassPathOptions;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.base.BaseModule;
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

public class ScreenControllerParser {

    /**
     * Framework classes where ancestor walks stop. getAncestor(String, Project) stops at the
     * editor, lookup and window names, and addAncestorRecursively also stops at the frame and main
     * window names.
     */
    public static final String FRAME_ANCESTOR = "com.telsaria.cuba.gui.components.AbstractFrame";
    public static final String WINDOW_ANCESTOR = "com.telsaria.cuba.gui.components.AbstractWindow";
    public static final String LOOKUP_ANCESTOR = "com.telsaria.cuba.gui.components.AbstractLookup";
    public static final String EDITOR_ANCESTOR = "com.telsaria.cuba.gui.components.AbstractEditor";
    public static final String MAIN_WINDOW_ANCESTOR = "com.telsaria.cuba.gui.components.AbstractMainWindow";

    /**
     * Used only for the screen whose id is loginWindow. With this ancestor the top-level window
     * interface is removed, and with any other ancestor it is added.
     */
    public static final String APP_LOGIN_WINDOW_ANCESTOR = "com.telsaria.cuba.web.app.loginwindow.AppLoginWindow";

    /**
     * Not final because setSourceType swaps it between javaParser and groovyParser. The
     * constructor starts it as the Java parser.
     */
    private SourceParser sourceParser;

    private final ScreenLoader screenLoader;
    private final JavaParser javaParser;
    private final GroovyParser groovyParser;

    private final Project project;

    public ScreenControllerParser(JavaParser javaParser, ScreenLoader screenLoader,
                                  GroovyParser groovyParser, Project project) {
        this.screenLoader = screenLoader;
        this.sourceParser = javaParser;
        this.groovyParser = groovyParser;
        this.javaParser = javaParser;

        this.project = project;
    }

    public void setSourceType(SourceType sourceType) {
        // Any other value, including null, selects the Java parser.
        if (sourceType == SourceType.GROOVY) {
            this.sourceParser = groovyParser;
        } else {
            this.sourceParser = javaParser;
        }
    }

    /**
     * Does nothing when the controller name is blank. prevControllerEditable is used only when no
     * controller file is found. If it is false, a fresh controller is generated from the name and
     * language. If it is true, the screen's current text is kept and rewritten.
     */
    public void updateController(Screen screen, String ancestorClassName, boolean prevControllerEditable) {
        if (StringUtils.isBlank(screen.getControllerName())) return;

        // Stays true when findController returns null, so the rewrite below then works on either
        // the existing or the newly generated text.
        screen.setControllerEditable(true);

        ScreenDesignHelper.ControllerContent controllerContent = ScreenDesignHelper.findController(screen.getModule(), screen.getControllerName());
        if (controllerContent != null) {
            // An editable controller keeps the in-memory text from the screen. Only a read-only
            // one is replaced by the file content.
            if (!controllerContent.editable) {
                screen.setController(controllerContent.controller);
            }
            screen.setControllerEditable(controllerContent.editable);
        } else if (!prevControllerEditable) { // screen_descriptor foo.bar.baz do not have corresponding controller class
            screen.setController(screenLoader.createNewController(screen.getControllerName(),
                    false, screen.getControllerLang(), Collections.emptyMap()));
        }

        // Controllers that findController marks read-only are never rewritten.
        if (!screen.isControllerEditable()) {
            return;
        }

        StringBuilder sb = new StringBuilder(screen.getController());

        ClassName name = ClassName.from(screen.getControllerName());

        // Update package
        String packageString = name.getPackage();

        // For a class with no package the empty string is kept. Nothing is then inserted, and an
        // existing package declaration is replaced by empty text, which removes it.
        if (!"".equals(packageString)) {
            packageString = sourceParser.generatePackage(packageString) + "\n\n";
        }

        // Parsed from the unmodified text, so node locations line up with sb, which still holds
        // that same text.
        AstNode rootNode = sourceParser.getRootNode(screen.getController(), screen.getControllerName());

        AstNode packageNode = rootNode.find(AstNodePredicates.type(sourceParser.getSourceTokens().packageDef()));
        if (packageNode != AstNode.NOT_FOUND) {
            Location location = packageNode.getLocationIn(sb);
            String controllerPackageValue = sb.substring(location.getStart(), location.getEnd());
            // The generated statement carries two trailing newlines, so the node text is compared
            // with them appended. Only a differing declaration is replaced.
            if (!packageString.equals(controllerPackageValue + "\n\n") && !packageString.equals(controllerPackageValue + "\n\n;")) {
                sb.replace(location.getStart(), location.getEnd(), packageString);
            }
        } else {
            sb.insert(0, packageString);
        }

        // Parsed again because the package edit can shift offsets, and the class name location
        // must come from the current text.
        rootNode = sourceParser.getRootNode(sb.toString(), screen.getControllerName());
        // Update class name
        AstNode classNameNode = sourceParser.getClassNameNode(rootNode);
        if (classNameNode == AstNode.NOT_FOUND) {
            // Nothing has been stored on the screen yet, so a failure here leaves the controller
            // text unchanged.
            throw new IllegalStateException("Unable to parse controller's class name");
        }

        Location location = classNameNode.getLocationIn(sb);
        // Renaming the screen's controller renames the class in place, keeping the rest of the
        // source.
        sb.replace(location.getStart(), location.getEnd(), name.getSimple());

        // Update ancestor
        sourceParser.setAncestor(sb, screen.getControllerName(), ancestorClassName);

        // Update interface
        if ("loginWindow".equals(screen.getId())) {
            if (APP_LOGIN_WINDOW_ANCESTOR.equals(ancestorClassName)) {
                sourceParser.removeInterface(sb, "", "com.telsaria.cuba.gui.components.Window.TopLevelWindow");
            } else {
                sourceParser.addInterface(sb, "", "com.telsaria.cuba.gui.components.Window.TopLevelWindow");
            }
        }

        // Update controller
        screen.setController(sb.toString());
    }

    /**
     * Reads the declared ancestor from the screen's current controller text using the selected
     * parser.
     */
    public String getAncestor(Screen screen) {
        return sourceParser.getAncestor(screen.getController(), screen.getControllerName());
    }

    /**
     * Reverse of updateController: copies the class name parsed from the controller text back into
     * the screen's controller name.
     */
    public void updateScreen(Screen screen) {
        AstNode rootNode = sourceParser.getRootNode(screen.getController(), screen.getControllerName());
        screen.setControllerName(sourceParser.getClassName(rootNode));
    }

    /**
     * Follows the chain until the editor, lookup or window class name is reached, and returns that
     * name. For example, MyEdit extends BaseEdit extends AbstractEditor returns EDITOR_ANCESTOR.
     * It returns null when a class in the chain has no source in project or base modules.
     */
    public String getAncestor(String className, Project project) {
        // In case of recursion
        if (Strings.emptyToNull(className) == null) return null;

        if (EDITOR_ANCESTOR.equals(className) || LOOKUP_ANCESTOR.equals(className) || WINDOW_ANCESTOR.equals(className))
            return className;

        Pair<SourceParser, String> sourceInfo = loadSources(className, project);
        if (sourceInfo == null) return null;
        SourceParser ancestorParser = sourceInfo.first;
        String ancestorName = ancestorParser.getAncestor(sourceInfo.second, className);
        return getAncestor(ancestorName, project);
    }

    /**
     * Project modules are searched first, and the parser is chosen by whether the found file is
     * Java or Groovy. Base project modules come next and are always read with the Java parser. The
     * first existing file wins, and the result is null when none exists.
     */
    private Pair<SourceParser, String> loadSources(String className, Project project) {
        //first looking in project modules
        for (Module module : project.getModules()) {
            ClassPathOptions pathOptions = module.getJavaOrGroovyClassPath(className);
            if (Files.exists(pathOptions.getClassPath())) {
                SourceParser sourceParser = pathOptions.isJava() ? javaParser : groovyParser;
                String source = StudioFiles.readString(pathOptions.getClassPath());
                return new Pair<>(sourceParser, source);
            }
        }
        // if not found - looking in base projects
        for (BaseProject baseProject : project.allBaseProjects()) {
            for (BaseModule baseModule : baseProject.getModules()) {
                Path path = baseModule.getClassPath(className);
                if (Files.exists(path)) {
                    return new Pair<>(javaParser, StudioFiles.readString(path));
                }
            }
        }
        return null;
    }

    /**
     * The parent's controller name comes first, then each ancestor in order, ending with the
     * framework class or the last class whose source was found. A null parent gives an empty list.
     */
    public List<String> getAllAncestors(@Nullable Screen parentScreen) {
        List<String> result = new ArrayList<>();
        if (parentScreen != null) {
            addAncestorRecursively(parentScreen.getControllerName(), project, result);
        }
        return result;
    }

    private void addAncestorRecursively(String className, Project project, Collection<String> ancestors) {
        // Added before the stop checks, so the terminating class is also part of the result.
        ancestors.add(className);

        if (Arrays.asList(EDITOR_ANCESTOR, LOOKUP_ANCESTOR, WINDOW_ANCESTOR, FRAME_ANCESTOR, MAIN_WINDOW_ANCESTOR).contains(className))
            return;

        Pair<SourceParser, String> sourceInfo = loadSources(className, project);
        if (sourceInfo == null) return;

        SourceParser ancestorParser = sourceInfo.first;
        String ancestorName = ancestorParser.getAncestor(sourceInfo.second, className);

        addAncestorRecursively(ancestorName, project, ancestors);
    }

    public boolean isEmptyCodeBlock(@Nullable String source) {
        // Null source gives false; anything else is judged by the currently selected parser.
        return (source != null) && sourceParser.isEmptyCodeBlock(source);
    }
}
