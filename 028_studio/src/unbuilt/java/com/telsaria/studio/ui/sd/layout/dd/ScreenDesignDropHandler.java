/*
 * Base for the designer's drop handlers. It finds the current ScreenLayoutDesigner and MainUi and
 * lets subclasses select the component they just dropped.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import javax.annotation.Nullable;

public abstract class ScreenDesignDropHandler implements DropHandler {

    private MainUi app;
    private ScreenLayoutDesigner screenLayoutDesigner;

    @Nullable
    protected ScreenLayoutDesigner getScreenLayoutDesigner() {
        if (screenLayoutDesigner != null) {
            return screenLayoutDesigner;
        }

        return ScreenLayoutDesigner.getCurrent();
    }

    @Nullable
    protected MainUi getApp() {
        if (app != null) {
            return app;
        }

        UI current = UI.getCurrent();
        if (current != null && current instanceof MainUi) {
            app = (MainUi) current;
            return app;
        }

        return null;
    }

    /**
     * Does nothing when no designer is available, so a drop still finishes without selecting
     * anything.
     */
    protected void setActiveComponent(Component component) {
        ScreenLayoutDesigner screenLayoutDesigner = getScreenLayoutDesigner();
        if (screenLayoutDesigner != null) {
            screenLayoutDesigner.getEditorTools().setActiveComponent(component);
        }
    }
}
