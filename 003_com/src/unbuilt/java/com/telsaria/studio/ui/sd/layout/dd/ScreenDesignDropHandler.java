/*
 * Base for the screen designer's drop handlers. It gives subclasses lazy, cached access to the
 * current App UI and to the layout designer of the page being shown, plus a way to mark a dropped
 * component as active.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.screendesigner.ScreenDesignPage;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.PageView;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import javax.annotation.Nullable;

public abstract class ScreenDesignDropHandler implements DropHandler {
    private App app;
    private ScreenLayoutDesigner screenLayoutDesigner;

    @Nullable
    protected ScreenLayoutDesigner getScreenLayoutDesigner() {
        if (screenLayoutDesigner != null) {
            // A found designer is cached for the handler's lifetime. A null result is not cached,
            // so later calls look again.
            return screenLayoutDesigner;
        }

        App app = getApp();
        if (app == null) {
            return null;
        }

        // getApp has just stored the field, so this.app is the same App as the local.
        PageNavigator pageNavigator = this.app.getService(PageNavigator.class);

        PageView pageView = pageNavigator.getCurrentPage();
        screenLayoutDesigner = (pageView instanceof ScreenDesignPage) ?
                ((ScreenDesignPage) pageView).getLayoutDesigner() : null;
        return screenLayoutDesigner;
    }

    @Nullable
    protected App getApp() {
        if (app != null) {
            return app;
        }

        // Taken from the UI bound to the current thread; it is null outside a request, or when
        // that UI is not an App.
        UI ui = UI.getCurrent();
        if (ui == null || !(ui instanceof App)) {
            return null;
        }

        app = (App) ui;
        return app;
    }

    protected void setActiveComponent(Component component) {
        ScreenLayoutDesigner screenLayoutDesigner = getScreenLayoutDesigner();
        if (screenLayoutDesigner != null)
            screenLayoutDesigner.getEditorTools().setActiveComponent(component);
    }
}
