/*
 * Wraps a screen menu reference for read-only use, exposing ids, agent, controller and ancestor.
 * Building a wrapper loads the screen through ScreenLoader when its XML is blank, so construction
 * can trigger loading.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.model.ModuleMenuRef;
import com.telsaria.studio.common.model.ScreenAgent;
import com.telsaria.studio.common.model.screen.BaseScreen;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ReadOnlyScreen {

    private final ScreenLoader screenLoader;
    private final ModuleMenuRef screen;

    public ReadOnlyScreen(ScreenLoader screenLoader, ModuleMenuRef screen) {
        this.screenLoader = screenLoader;
        this.screen = screen;

        if (StringUtils.isBlank(screen.getXml())) {
            screenLoader.load(screen);
        }
    }

    public String getId() {
        return screen.getId();
    }

    @Nullable
    @SuppressWarnings("unused")
    public ScreenAgent getAgent() {
        return screen.getAgent();
    }

    @SuppressWarnings("unused")
    public String getReference() {
        return screen.getReference();
    }

    /**
     * Each call builds a new wrapper for the ancestor, which again loads it if its XML is blank;
     * null when there is no ancestor.
     */
    public ReadOnlyScreen getAncestorScreen() {
        return screen.getAncestorScreen() == null ? null : new ReadOnlyScreen(screenLoader, screen.getAncestorScreen());
    }

    @SuppressWarnings("unused")
    public String getAncestorRef() {
        return screen.getAncestorRef();
    }

    public String getControllerClassName() {
        return ClassNames.parse(screen.getControllerName()).getSimpleName();
    }

    @SuppressWarnings("unused")
    public String getControllerFqn() {
        return screen.getControllerName();
    }

    @SuppressWarnings("unused")
    public ModuleMenuRef getEditableObject() {
        return screen;
    }

    /**
     * Decided by the runtime type of the wrapped reference, not by any flag.
     */
    public boolean isBase() {
        return screen instanceof BaseScreen;
    }
}
