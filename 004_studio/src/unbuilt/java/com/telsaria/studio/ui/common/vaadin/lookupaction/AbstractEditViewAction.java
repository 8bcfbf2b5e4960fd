/*
 * Lookup picker action that opens, in the view designer, the view that a subclass names, looked up
 * in the entity from getEntity. A null entity, a blank name and the names "_minimal" and "_local"
 * end the click silently. A name the entity doesn't have shows a tray message. No close listener
 * is set, so nothing is reported back after editing.
 */
package com.telsaria.studio.ui.common.vaadin.lookupaction;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.vaadin.LookupPickerField;
import com.telsaria.studio.ui.view.design.ViewDesignPage;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractEditViewAction extends LookupPickerField.Action {

    private App app;

    public AbstractEditViewAction(App app) {
        super("editView");
        this.app = app;
        setIcon(FontAwesome.PENCIL);
        setDescription("Edit view");
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, Object target) {
        Entity entity = getEntity();
        if (entity == null) {
            return;
        }
        String viewName = getViewName();
        if (StringUtils.isBlank(viewName) || "_minimal".equals(viewName) || "_local".equals(viewName)) {
            return;
        }
        // Looked up by name on the entity itself; null means the entity has no such view.
        ViewDescriptor view = entity.getView(viewName);
        if (view == null) {
            app.showTrayMessage("View '" + viewName + "' not found in entity " + entity.getFqn());
            return;
        }

        ViewDesignPage page = app.getRequiredBean(ViewDesignPage.class);
        page.setReadOnly(true);
        page.startEditing(view, false);
        app.getRequiredBean(PageNavigator.class).openPage(page, true);
    }

    @Nullable
    protected abstract Entity getEntity();

    /**
     * May return a blank name; actionPerformed treats that as nothing to edit.
     */
    protected abstract String getViewName();
}
