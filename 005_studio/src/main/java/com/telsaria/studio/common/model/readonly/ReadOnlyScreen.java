/*
 * A read-only wrapper over a screen that makes sure the screen is loaded: the constructor calls
 * the loader whenever the screen's XML is blank, and the getters then delegate to the screen.
 * Ancestor screens are wrapped the same way, so getAncestorScreen can also trigger a load.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.sd.ScreenLoader;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseScreen;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ReadOnlyScreen {
    private final ScreenLoader screenLoader;
    private final Screen screen;

    public ReadOnlyScreen(ScreenLoader screenLoader, Screen screen) {
        this.screenLoader = screenLoader;
        this.screen = screen;

        // The loader runs only when the XML is missing, so a screen that is already loaded is not
        // loaded again.
        if (StringUtils.isBlank(screen.getXml())) {
            screenLoader.load(screen);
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

    public ReadOnlyScreen getAncestorScreen() {
        return screen.getAncestorScreen() == null ? null : new ReadOnlyScreen(screenLoader, screen.getAncestorScreen());
    }

    public String getAncestorRef() {
        return screen.getAncestorRef();
    }

    public String getControllerClassName() {
        // Returns the simple-name part of the controller's fully qualified name, as ClassName
        // splits it.
        return ClassName.from(screen.getControllerName()).getSimple();
    }

    public String getControllerFqn() {
        return screen.getControllerName();
    }

    public Screen getEditableObject() {
        return screen;
    }

    public boolean isBase(){
        return screen instanceof BaseScreen;
    }
}
