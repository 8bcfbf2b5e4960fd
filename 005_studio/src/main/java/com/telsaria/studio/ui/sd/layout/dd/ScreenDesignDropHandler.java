/*
 * Supports drop handlers in the screen designer by finding the current App from the Vaadin UI and,
 * through its PageContainer bean, the ScreenLayoutDesigner of the open page, storing both in
 * fields so later drops reuse them. Subclasses call setActiveComponent after placing a component,
 * which hands it to the designer's editor tools. They call isAncestor to refuse drops that would
 * put a component inside itself.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import javax.annotation.Nullable;

public abstract class ScreenDesignDropHandler implements DropHandler {

    private App app;
    private ScreenLayoutDesigner screenLayoutDesigner;

    @Nullable
    protected ScreenLayoutDesigner getScreenLayoutDesigner() {
        // Once a designer is found it is kept for the handler's lifetime, so later calls return it
        // without asking the page container again.
        if (screenLayoutDesigner != null) return screenLayoutDesigner;
        // The assignment inside the condition fills the app field as a side effect; without a
        // current App there is no designer to find.
        if (app == null && (app = getApp()) == null) return null;

        PageContainer pageContainer = app.getBean(PageContainer.class);
        Page page = pageContainer.getPage();
        // A null result is stored but not treated as found, so the lookup runs again on the next
        // call until a ScreenDesignPage is open.
        screenLayoutDesigner = page instanceof ScreenDesignPage
                ? ((ScreenDesignPage) page).getLayoutDesigner() : null;
        return screenLayoutDesigner;
    }

    @Nullable
    protected App getApp() {
        if (app != null) return app;
        UI currentUi = UI.getCurrent();
        // Only a UI that is an App is kept; any other UI, or none, makes every call return null.
        if (currentUi != null && currentUi instanceof App) {
            app = (App) currentUi;
            return app;
        }
        return null;
    }

    protected void setActiveComponent(Component component) {
        ScreenLayoutDesigner screenLayoutDesigner = getScreenLayoutDesigner();
        // When no designer can be found, the drop still stands but no component becomes active.
        if (screenLayoutDesigner != null) {
            screenLayoutDesigner.getEditorTools().setActiveComponent(component);
        }
    }

    /**
     * Whether ancestor contains component at any depth. A component is not its own ancestor.
     */
    protected static boolean isAncestor(Component ancestor, Component component) {
        // The walk starts at the component's parent, so passing the same component twice gives
        // false.
        for (Component parent = component.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == ancestor) return true;
        }
        return false;
    }
}
