/*
 * Picker action that opens the view designer on an existing, named view of the subclass's entity.
 * It quietly does nothing for a missing entity, a blank name or the built-in "_minimal" and
 * "_local" views, and it notifies the user when the name is not found.
 */
package com.telsaria.studio.ui.common.vaadin.lookupaction;

import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField.Action;
import com.telsaria.studio.ui.viewproperties.ViewDesignPage;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractEditViewAction extends Action {

    private App app;

    public AbstractEditViewAction(App app) {
        super("editView");
        this.app = app;

        setIcon(FontAwesome.PENCIL);
        setDescription("Edit view");
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, Object source) {
        EntityModel entity = getEntity();
        if (entity == null) {
            return;
        }

        String viewName = getViewName();
        // Built-in view names are never opened for editing, and a blank name means nothing is
        // chosen.
        if (StringUtils.isBlank(viewName)
                || "_minimal".equals(viewName)
                || "_local".equals(viewName)) {
            return;
        }

        // The view is looked up by name on the entity; if it is missing, the message shows the
        // entity's fully qualified name.
        View view = entity.findView(viewName);
        if (view == null) {
            app.showTrayNotification("View '" + viewName + "' not found in entity " + entity.getFqn());
            return;
        }

        ViewDesignPage viewDesignPage = app.getBean(ViewDesignPage.class);
        // The designer page is opened only when loadView succeeds.
        if (viewDesignPage.loadView(view, false, true)) {
            app.getBean(PageNavigator.class).openPage(viewDesignPage, true);
        }
    }

    @Nullable
    protected abstract EntityModel getEntity();

    /**
     * May return a blank value, which makes the action do nothing.
     */
    protected abstract String getViewName();

}
