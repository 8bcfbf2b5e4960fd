/*
 * Picker action that builds a new view for the entity a subclass supplies and opens it in the view
 * design page. When that page closes after a save, the saved view is handed back to the subclass
 * through setViewActionPerformed. The subclass supplies the entity, which may be null, and
 * receives the result.
 */
package com.telsaria.studio.ui.common.vaadin.lookupaction;

import com.telsaria.studio.backend.ed.view.ViewNaming;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.PageCloseListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

import javax.annotation.Nullable;

public abstract class AbstractCreateViewAction extends LookupPickerField.Action {
    private final App app;
    private String viewSuffix;

    public AbstractCreateViewAction(App app, String viewSuffix) {
        super("createView");
        this.app = app;
        this.viewSuffix = viewSuffix;
        setIcon(FontAwesome.PLUS);
        setDescription("Create new view");
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, Object o) {
        Entity entity = getEntity();
        // With no entity chosen, the action only shows a notice and builds nothing.
        if (entity == null) {
            app.showNotification("Choose entity");
            return;
        }
        View view = new View();
        view.setEntity(entity);
        // The new view starts from the _local parent and is named from the entity and the suffix
        // given at construction.
        view.setParentName("_local");
        view.setName(ViewNaming.generateViewName(entity, viewSuffix));

        ViewDesignPage viewDesignPage = app.getBean(ViewDesignPage.class);
        PageNavigator pageNavigator = app.getBean(PageNavigator.class);
        // The page opens only if setView accepts the view, and the close listener is attached only
        // in that case.
        if (viewDesignPage.setView(view, true, true)) {
            viewDesignPage.setCloseListener((PageCloseListener) () -> {
                // Only a saved page hands its original view to the subclass; closing without
                // saving does nothing.
                if (viewDesignPage.isSaved()) {
                    setViewActionPerformed(viewDesignPage.getOriginalView());
                }
            });
            pageNavigator.openPage(viewDesignPage, true);
        }
    }

    protected abstract void setViewActionPerformed(View view);

    @Nullable
    protected abstract Entity getEntity();
}
