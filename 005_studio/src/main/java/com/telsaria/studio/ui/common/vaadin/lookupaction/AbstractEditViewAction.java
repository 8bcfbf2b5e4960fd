/*
 * An action for the lookup picker that opens an existing named view of a subclass-supplied entity
 * in the view designer page. It skips blank names and "_minimal", "_local" and "_base", and
 * reports a name that the entity does not contain.
 */
package com.telsaria.studio.ui.common.vaadin.lookupaction;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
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
    protected void actionPerformed(Button.ClickEvent event, Object currentValue) {
        Entity entity = getEntity();
        // A missing entity ends the action silently, unlike a missing view, which is reported.
        if (entity == null) {
            return;
        }

        String viewName = getViewName();
        // These names are never opened for editing from here; clicking does nothing for them.
        if (StringUtils.isBlank(viewName)
                || "_minimal".equals(viewName)
                || "_local".equals(viewName)
                || "_base".equals(viewName)) {
            return;
        }

        View editedView = entity.getView(viewName);
        if (editedView == null) {
            app.showWrapNotification("View '" + viewName + "' not found in entity " + entity.getFqn());
            return;
        }
        ViewDesignPage viewPage = app.getBean(ViewDesignPage.class);
        // The page opens only if setView accepts the view. No close listener is set, because
        // editing does not change the picker's value.
        if (viewPage.setView(editedView, false, true)) {
            PageContainer pageContainer = app.getBean(PageContainer.class);
            pageContainer.openPage(viewPage, true);
        }
    }

    @Nullable
    protected abstract Entity getEntity();

    protected abstract String getViewName();
}
