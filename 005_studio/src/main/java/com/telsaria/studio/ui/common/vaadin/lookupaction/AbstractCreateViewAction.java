/*
 * An action for the lookup picker that creates a new view for an entity supplied by a subclass and
 * opens it in the view designer page. If the user applies the design and then closes the page, the
 * resulting view is handed to setViewActionPerformed.
 */
package com.telsaria.studio.ui.common.vaadin.lookupaction;

import com.telsaria.studio.backend.ed.view.ViewHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.ed.view.ViewDesignPage;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

import javax.annotation.Nullable;

public abstract class AbstractCreateViewAction extends LookupPickerField.Action {

    private final App app;

    /**
     * Passed with the entity to ViewHelper to generate the new view's name.
     */
    private String viewSuffix;

    public AbstractCreateViewAction(App app, String viewSuffix) {
        super("createView");

        this.app = app;
        this.viewSuffix = viewSuffix;

        setIcon(FontAwesome.PLUS);
        setDescription("Create new view");
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, Object currentValue) {
        Entity entity = getEntity();
        // Without an entity there is nothing to attach the view to, so the user is shown a prompt
        // and nothing opens.
        if (entity == null) {
            app.showWrapNotification("Choose entity");
            return;
        }

        View view = new View();
        view.setEntity(entity);
        // Every new view created here starts from "_local" as its parent.
        view.setParentName("_local");

        String viewName = ViewHelper.generateNewViewName(entity, viewSuffix);
        view.setName(viewName);

        ViewDesignPage viewPage = app.getBean(ViewDesignPage.class);
        PageContainer pageContainer = app.getBean(PageContainer.class);

        // The page opens only if setView accepts the view. The close listener is registered before
        // opening.
        if (viewPage.setView(view, true, true)) {
            viewPage.setCloseListener(() -> {
                // Closing without applying leaves the picker untouched.
                if (viewPage.isApplied()) {
                    View newView = viewPage.getView();
                    setViewActionPerformed(newView);
                }
            });
            pageContainer.openPage(viewPage, true);
        }
    }

    @Nullable
    protected abstract Entity getEntity();

    protected abstract void setViewActionPerformed(View view);
}
