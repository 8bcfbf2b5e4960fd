/*
 * Lists the base controller classes a screen can extend, each holding a fully qualified class
 * name. A static set collects the frame, window, lookup and editor names. Two static helpers build
 * ordered candidate lists for login and main windows. Each helper loads the project's matching
 * screens and then appends the framework defaults after them.
 */
package com.telsaria.studio.ui.sd.listeners;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.backend.sd.ScreenLookup;
import com.telsaria.studio.common.model.ProjectModel;
import com.telsaria.studio.common.model.ScreenDescriptor;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Types of ancestors for screens
 */
public enum AncestorType {

    FRAME_ANCESTOR("com.telsaria.cuba.gui.components.AbstractFrame"),
    WINDOW_ANCESTOR("com.telsaria.cuba.gui.components.AbstractWindow"),
    LOOKUP_ANCESTOR("com.telsaria.cuba.gui.components.AbstractLookup"),
    EDITOR_ANCESTOR("com.telsaria.cuba.gui.components.AbstractEditor"),
    APP_MAIN_WINDOW_ANCESTOR("com.telsaria.cuba.web.app.mainwindow.AppMainWindow"),
    ABSTRACT_MAIN_WINDOW_ANCESTOR("com.telsaria.cuba.gui.components.AbstractMainWindow"),
    APP_LOGIN_WINDOW_ANCESTOR("com.telsaria.cuba.web.app.loginwindow.AppLoginWindow");

    /**
     * Fully qualified name of the base controller class for this constant.
     */
    private String className;

    private static final Set<String> ancestorClassNames;

    static {
        // Built once from four of the seven constants; the main-window and login-window classes
        // are not in this set.
        ancestorClassNames = Sets.newHashSet(FRAME_ANCESTOR.className,
                WINDOW_ANCESTOR.className, LOOKUP_ANCESTOR.className, EDITOR_ANCESTOR.className);
    }

    private AncestorType(String className) {
        this.className = className;
    }

    /**
     * Loads each screen found for "loginWindow" through the loader before reading its controller
     * name, so project controllers come first, followed by the framework login class and then the
     * plain window class. LinkedHashSet keeps that order and ignores a name already present, so a
     * project screen whose controller is the window class keeps its earlier position.
     */
    public static Set<String> loadLoginWindowAncestors(ProjectModel project, ScreenLoader loader) {
        Set<String> ancestors = new LinkedHashSet<>();

        List<ScreenDescriptor> mws = ScreenLookup.findScreens(project, "loginWindow");
        for (ScreenDescriptor mw : mws) {
            loader.load(mw);
            ancestors.add(mw.getControllerName());
        }

        ancestors.add(APP_LOGIN_WINDOW_ANCESTOR.className);
        ancestors.add(WINDOW_ANCESTOR.className);

        return ancestors;
    }

    /**
     * Same pattern for screens found for "mainWindow", followed by the framework main window class
     * and then the abstract main window class.
     */
    public static Set<String> loadMainWindowAncestors(ProjectModel project, ScreenLoader loader) {
        Set<String> ancestors = new LinkedHashSet<>();

        List<ScreenDescriptor> mws = ScreenLookup.findScreens(project, "mainWindow");
        for (ScreenDescriptor mw : mws) {
            loader.load(mw);
            ancestors.add(mw.getControllerName());
        }

        ancestors.add(APP_MAIN_WINDOW_ANCESTOR.className);
        ancestors.add(ABSTRACT_MAIN_WINDOW_ANCESTOR.className);

        return ancestors;
    }

    public static Set<String> getAncestorClassNames() {
        return ancestorClassNames;
    }

    public String getClassName() {
        return className;
    }

}
