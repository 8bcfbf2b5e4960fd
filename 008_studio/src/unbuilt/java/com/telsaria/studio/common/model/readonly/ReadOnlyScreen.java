/*
 * Wraps a screen descriptor for read-only access to its id, device, reference, ancestor and
 * controller names. Building a wrapper has a side effect: when the screen's XML is blank, the
 * screen manager initializes the screen before any getter runs. Ancestor wrappers reuse the same
 * manager and run the same check.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.sd.ScreenManager;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.model.DeviceType;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.telsaria.studio.common.model.module.ModuleProject;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ReadOnlyScreen {

    private final ScreenManager screenLoader;
    private final ScreenDescriptor screen;

    public ReadOnlyScreen(ScreenManager screenLoader, ScreenDescriptor screen) {
        this.screenLoader = screenLoader;
        this.screen = screen;

        if (StringUtils.isBlank(screen.getXml())) {
            // This call receives the descriptor that getEditableObject later returns.
            screenLoader.initScreen(screen);
        }
    }

    public String getId() {
        return screen.getId();
    }

    @Nullable
    public DeviceType getAgent() {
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
        // Reduces the controller's fully qualified name to its simple name, e.g.
        // "com.app.OrderBrowse" becomes "OrderBrowse".
        return TypeName.of(screen.getControllerName()).getSimpleName();
    }

    public String getControllerFqn() {
        return screen.getControllerName();
    }

    public ScreenDescriptor getEditableObject() {
        return screen;
    }

    public boolean isBase() {
        // True only when the descriptor is also a module project.
        return screen instanceof ModuleProject;
    }
}
