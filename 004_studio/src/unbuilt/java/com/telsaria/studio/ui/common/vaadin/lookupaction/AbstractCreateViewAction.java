/*
 * Lookup picker action that creates a new view for the entity a subclass supplies and opens it in
 * the view designer. The view gets parent "_local" and a name generated from the entity and the
 * suffix given at construction. When the designer page closes after a save, the saved view is
 * handed back through setViewActionPerformed.
 */
package com.telsaria.studio.ui.common.vaadin.lookupaction;

import com.telsaria.studio.backend.entity.view.ViewNameUtils;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.vaadin.LookupPickerField;
import com.telsaria.studio.ui.view.design.ViewDesignPage;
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
        // Without an entity there is nothing to build the view on, so the click does nothing.
        if (entity == null) {
            return;
        }
        ViewDescriptor view = new ViewDescriptor();
        view.setEntity(entity);
        view.setParentName("_local");
        view.setName(ViewNameUtils.generateViewName(entity, viewSuffix));

        ViewDesignPage designPage = app.getRequiredBean(ViewDesignPage.class);
        PageNavigator navigator = app.getRequiredBean(PageNavigator.class);
        designPage.startEditing(view, true);
        designPage.setReadOnly(true);
        // The listener runs on every close of the designer; only a saved page reports its view,
        // taken from getOriginalView.
        designPage.setCloseListener(() -> {
            if(designPage.isSaved()) {
                setViewActionPerformed(designPage.getOriginalView());
            }
        });
        navigator.openPage(designPage, true);
    }

    /**
     * May return null, in which case the action does nothing.
     */
    @Nullable
    protected abstract Entity getEntity();

    /**
     * Receives the saved view once the designer has closed.
     */
    protected abstract void setViewActionPerformed(ViewDescriptor view);
}
