/*
 * Picker action that finds the view a subclass names on the entity it supplies and opens it in the
 * view design page for editing. Unlike the create action, it passes false as the first setView
 * flag and sets no close listener, so nothing is reported back after closing.
 */
package com.telsaria.studio.ui.common.vaadin.lookupaction;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;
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
    protected void actionPerformed(Button.ClickEvent event, Object o) {
        Entity entity = getEntity();
        // A null entity ends the action silently, with no notice.
        if (entity == null) {
            return;
        }
        String viewName = getViewName();
        // Blank names and the three names _minimal, _local and _base are skipped silently, so no
        // page opens for them.
        if (StringUtils.isBlank(viewName) || "_minimal".equals(viewName) || "_local".equals(viewName) || "_base".equals(viewName)) {
            return;
        }
        View view = entity.findView(viewName);
        // A name the entity does not have produces a notice naming the view and the entity's fully
        // qualified name.
        if (view == null) {
            app.showNotification("View '" + viewName + "' not found in entity " + entity.getFqn());
            return;
        }
        ViewDesignPage viewDesignPage = app.getBean(ViewDesignPage.class);
        if (viewDesignPage.setView(view, false, true)) {
            app.getBean(PageNavigator.class).openPage(viewDesignPage, true);
        }
    }

    @Nullable
    protected abstract Entity getEntity();

    protected abstract String getViewName();
}
