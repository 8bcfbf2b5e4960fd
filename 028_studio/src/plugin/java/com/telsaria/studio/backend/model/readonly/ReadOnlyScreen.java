/*
 * Read-only view of a screen within a StudioProject. It passes through the id, the reference and
 * the controller names, wraps the ancestor screen in another ReadOnlyScreen, and derives flags and
 * the descriptor file name from the underlying Screen. getEditableObject returns that Screen
 * itself for callers that need to change it.
 */
package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseScreen;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.util.NamingUtil;
import com.intellij.psi.PsiFile;

public class ReadOnlyScreen {
    private final StudioProject studioProject;
    private final Screen screen;

    public ReadOnlyScreen(StudioProject studioProject, Screen screen) {
        this.studioProject = studioProject;
        this.screen = screen;
    }

    public String getId() {
        return screen.getId();
    }

    public String getReference() {
        return screen.getReference();
    }

    public ReadOnlyScreen getAncestorScreen() {
        return screen.getAncestorScreen() == null ? null : new ReadOnlyScreen(studioProject, screen.getAncestorScreen());
    }

    public String getAncestorRef() {
        // Null when the screen has no ancestor; otherwise the ancestor's reference is read through
        // a fresh wrapper.
        ReadOnlyScreen ancestorScreen = getAncestorScreen();
        if (ancestorScreen == null) {
            return null;
        }
	    return ancestorScreen.getReference();
    }

    public String getControllerClassName() {
        String controllerClassName = screen.getControllerClassName();
        // Shortened with NamingUtil.getShortClassName; a missing controller class name stays null.
        return (controllerClassName != null) ? NamingUtil.getShortClassName(controllerClassName) : null;
    }

    public String getControllerFqn() {
        return screen.getControllerFqn();
    }

    public Screen getEditableObject() {
        return screen;
    }

    public boolean isBase() {
        return screen instanceof BaseScreen;
    }

    public boolean isLegacy() {
        // A screen counts as legacy when it has no single UI controller class.
        return screen.getSingleUiControllerClass() == null;
    }

    public String getDescriptorName() {
        // Takes the name of the XML file that holds the screen item and drops a trailing ".xml",
        // so "order-edit.xml" yields "order-edit"; the result is null when there is no screen item
        // or no containing file.
        ScreenItem screenItem = screen.getScreenItem();
        if (screenItem == null) {
            return null;
        }
        PsiFile containingFile = screenItem.getXmlTag().getContainingFile();
        return containingFile != null ? containingFile.getName().replaceAll("\\.xml$", "") : null;
    }
}
