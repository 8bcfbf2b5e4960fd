/*
 * Picker action that opens the view designer on a new view for the entity supplied by the
 * subclass. The new view extends "_local" and gets a name generated from the entity and a suffix.
 * When the designer page closes after a save, the saved view is passed to setViewActionPerformed.
 */
package com.telsaria.studio.ui.common.vaadin.lookupaction;

import com.telsaria.studio.backend.metadata.view.ViewNameGenerator;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.ui.ActionHandler;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField.Action;
import com.telsaria.studio.ui.viewproperties.ViewDesignPage;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

import javax.annotation.Nullable;

public abstract class AbstractCreateViewAction extends Action {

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
    protected void actionPerformed(Button.ClickEvent event, Object source) {
        // Without an entity the user only gets a notification and no page opens.
        EntityModel entity = getEntity();
        if (entity == null) {
            app.showTrayNotification("Choose entity");
            return;
        }

        View view = new View();
        view.setEntity(entity);
        view.setParentName("_local");
        view.setName(ViewNameGenerator.generateViewName(entity, viewSuffix));

        ViewDesignPage viewPage = app.getBean(ViewDesignPage.class);
        PageNavigator pageNavigator = app.getBean(PageNavigator.class);

        // The page is opened only if loadView reports success. The close listener is set first,
        // and it passes the view back only when the page was saved, so closing without saving
        // changes nothing.
        if (viewPage.loadView(view, true, true)) {
            viewPage.setCloseListener((ActionHandler) () -> {
                if (viewPage.isSaved()) {
                    setViewActionPerformed(viewPage.getView());
                }
            });
            pageNavigator.openPage(viewPage, true);
        }
    }

    /**
     * May return null, which the action treats as no selection.
     */
    @Nullable
    protected abstract EntityModel getEntity();

    protected abstract void setViewActionPerformed(View view);
}
