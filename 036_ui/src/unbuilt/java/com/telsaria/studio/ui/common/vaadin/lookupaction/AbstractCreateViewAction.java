/*
 * Lookup-picker action that creates a new view for the entity given by the subclass and opens it
 * in the view designer. The new view has "_local" as its parent, and ViewNames.generateName builds
 * its name from the entity and the suffix passed to the constructor. When the designer later
 * reports the view as saved, the saved view is handed to setViewActionPerformed.
 */
package com.telsaria.studio.ui.common.vaadin.lookupaction;

import com.telsaria.studio.backend.domain.view.ViewNames;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.view.properties.ViewDesignPage;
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
    protected void actionPerformed(Button.ClickEvent event, Object target) {
        Entity entity = getEntity();
        // With no entity chosen, the user only gets a notification and no view or page is created.
        if (null == entity) {
            app.showNotification("Choose entity");
            return;
        }

        View view = new View();
        view.setEntity(entity);
        view.setParentName("_local");
        view.setName(ViewNames.generateName(entity, viewSuffix));

        ViewDesignPage viewPage = app.getBean(ViewDesignPage.class);
        AppNavigator navigator = app.getBean(AppNavigator.class);
        // The page is opened, and the save listener attached, only when loadView returns true.
        if (viewPage.loadView(view, true, true)) {
            viewPage.setListener(() -> {
                // The listener can fire without a save, so the callback runs only when isSaved is
                // true, and it receives getOriginal.
                if (viewPage.isSaved()) {
                    setViewActionPerformed(viewPage.getOriginal());
                }
            });
            navigator.openPage(viewPage, true);
        }
    }

    /**
     * May return null, and the action then asks the user to choose an entity.
     */
    @Nullable
    protected abstract Entity getEntity();

    protected abstract void setViewActionPerformed(View view);
}
