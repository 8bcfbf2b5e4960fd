/*
 * Wraps a screen for read-only use, exposing its id, agent, references, controller names and
 * ancestor. When the screen's XML is blank, the constructor has the screen manager initialize the
 * screen before any getter runs. Ancestor wrappers go through the same step.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.sd.ScreenManager;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseModuleScreen;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ReadOnlyScreen {

    private final ScreenManager screenManager;
    private final Screen screen;

    public ReadOnlyScreen(ScreenManager manager, Screen screen) {
        this.screenManager = manager;
        this.screen = screen;
        if (StringUtils.isBlank(screen.getXml())) {
            manager.initializeScreen(screen);
        }
    }

    public String getId() {
        return screen.getId();
    }

    @Nullable
    public Screen.Agent getAgent() {
        return screen.getAgent();
    }

    public String getReference() {
        return screen.getReference();
    }

    /**
     * Wrapping the ancestor runs the constructor again, so an ancestor with blank XML is
     * initialized too.
     */
    public ReadOnlyScreen getAncestorScreen() {
        return screen.getAncestorScreen() == null
                ? null
                : new ReadOnlyScreen(screenManager, screen.getAncestorScreen());
    }

    public String getAncestorRef() {
        return screen.getAncestorRef();
    }

    public String getControllerClassName() {
        // Keeps only the simple class name from the controller's full name.
        return ClassNames.parse(screen.getControllerName()).getSimpleName();
    }

    public String getControllerFqn() {
        return screen.getControllerName();
    }

    public Screen getEditableObject() {
        return screen;
    }

    public boolean isBase() {
        // True when the screen object is a base module screen.
        return screen instanceof BaseModuleScreen;
    }

}
