/*
 * Lookup-picker action that opens an existing view of the subclass's entity in the view designer
 * for editing. The view name is also supplied by the subclass. Blank names and the names
 * "_minimal" and "_local" are ignored.
 */
package com.telsaria.studio.ui.common.vaadin.lookupaction;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.view.properties.ViewDesignPage;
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
        // A missing entity ends the action silently, with no notification.
        if (entity == null)
            return;

        String viewName = getViewName();
        // For these names nothing opens and no message is shown.
        if (StringUtils.isBlank(viewName) || "_minimal".equals(viewName) || "_local".equals(viewName)) {
            return;
        }

        View view = entity.findView(viewName);
        // Only a name that the entity cannot resolve produces a notification, and it includes the
        // view name and the entity's fqn.
        if (view == null) {
            app.showNotification("View '" + viewName + "' not found in entity " + entity.getFqn());
            return;
        }

        ViewDesignPage page = app.getBean(ViewDesignPage.class);
        // Unlike the create action, loadView gets false as its first flag here. The page opens
        // only when loadView returns true.
        if (page.loadView(view, false, true)) {
            app.getBean(AppNavigator.class).openPage(page, true);
        }
    }

    @Nullable
    protected abstract Entity getEntity();

    protected abstract String getViewName();
}
