/*
 * Lists base controller class names that can serve as a screen's ancestor. The static helpers
 * build ordered sets of candidates for login windows and main windows. Each one puts the
 * controllers of the module's screens with that id ahead of the fixed framework classes.
 * getCommonAncestors returns the four general classes instead.
 */
package com.telsaria.studio.ui.sd.screenprops;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.screen.ControllerLoader;
import com.telsaria.studio.backend.screen.ControllerUtils;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public enum AncestorType {
    FRAME_ANCESTOR("com.telsaria.cuba.gui.components.AbstractFrame"),
    WINDOW_ANCESTOR("com.telsaria.cuba.gui.components.AbstractWindow"),
    LOOKUP_ANCESTOR("com.telsaria.cuba.gui.components.AbstractLookup"),
    EDITOR_ANCESTOR("com.telsaria.cuba.gui.components.AbstractEditor"),
    APP_MAIN_WINDOW_ANCESTOR("com.telsaria.cuba.web.app.mainwindow.AppMainWindow"),
    ABSTRACT_MAIN_WINDOW_ANCESTOR("com.telsaria.cuba.gui.components.AbstractMainWindow"),
    APP_LOGIN_WINDOW_ANCESTOR("com.telsaria.cuba.web.app.loginwindow.AppLoginWindow");

    private String className;

    /**
     * A HashSet, so it has no order. getCommonAncestors hands out this same instance and not a
     * copy.
     */
    private static final Set<String> COMMON_ANCESTORS = Sets.newHashSet(
            FRAME_ANCESTOR.className,
            WINDOW_ANCESTOR.className,
            LOOKUP_ANCESTOR.className,
            EDITOR_ANCESTOR.className);

    AncestorType(String className) {
        this.className = className;
    }

    public static Set<String> getLoginAncestors(Project module, ControllerLoader controllerLoader) {
        // The LinkedHashSet keeps the module's login controllers first, followed by AppLoginWindow
        // and then AbstractWindow. A controller name that is already present keeps its first
        // position and is not added twice.
        Set<String> ancestors = new LinkedHashSet<>();
        List<Screen> screens = ControllerUtils.findScreensById(module, "loginWindow");
        for (Screen screen : screens) {
            // Each matching screen is passed through controllerLoader before its controller name
            // is read.
            controllerLoader.load(screen);
            ancestors.add(screen.getControllerName());
        }
        ancestors.add(APP_LOGIN_WINDOW_ANCESTOR.className);
        ancestors.add(WINDOW_ANCESTOR.className);
        return ancestors;
    }

    public static Set<String> getMainAncestors(Project module, ControllerLoader controllerLoader) {
        // Builds the same kind of set as getLoginAncestors, but for screens with the id
        // "mainWindow", followed by AppMainWindow and AbstractMainWindow.
        Set<String> ancestors = new LinkedHashSet<>();
        List<Screen> screens = ControllerUtils.findScreensById(module, "mainWindow");
        for (Screen screen : screens) {
            controllerLoader.load(screen);
            ancestors.add(screen.getControllerName());
        }
        ancestors.add(APP_MAIN_WINDOW_ANCESTOR.className);
        ancestors.add(ABSTRACT_MAIN_WINDOW_ANCESTOR.className);
        return ancestors;
    }

    public static Set<String> getCommonAncestors(){
        return COMMON_ANCESTORS;
    }

    public String getClassName() {
        return className;
    }
}
