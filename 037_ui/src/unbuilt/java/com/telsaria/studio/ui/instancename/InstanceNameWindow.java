/*
 * A fixed-size dialog that hosts an InstanceNamePanel for one entity; on commit it applies the
 * panel's changes and saves the entity unless the dialog was opened read-only.
 */
package com.telsaria.studio.ui.instancename;

import com.telsaria.studio.backend.ModelService;
import com.telsaria.studio.common.command.SaveEntityCommand;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.EditorWindow;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

public class InstanceNameWindow extends EditorWindow {

    private InstanceNamePanel panel;
    private Entity entity;
    private ModelService service;

    private boolean committed = false;
    private boolean readOnly = false;

    public InstanceNameWindow(App app, Messages messages, Entity entity, boolean readOnly) {
        super(app, messages.getMessage("ViewPropertiesPanel.instanceNameEditor"));

        this.entity = entity;
        service = app.getBean(ModelService.class);
        this.readOnly = readOnly;

        setWidth("550px");
        setHeight("600px");

        //init panel
        panel.setEntity(this.entity);
        panel.setButtonEnabled(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonLayout) {
        // The panel comes from the application's bean lookup rather than being built here, and it
        // is expanded to fill the content area.
        panel = app.getBean(InstanceNamePanel.class);
        contentLayout.addComponent(panel);
        contentLayout.setExpandRatio(panel, 1f);

        super.initContentLayout(contentLayout, buttonLayout);
    }

    @Override
    protected void commit() {
        SaveEntityCommand commit = new SaveEntityCommand(entity, this, false);
        // A rejected apply keeps the window open. Read-only mode skips the save but still closes,
        // leaving committed false, so isCommitted reports whether a save happened.
        if (panel.applyChanges(entity)) {
            if (!readOnly) {
                commit.execute(service);
                committed = true;
                app.showNotification(msg.getMessage(MessageKeys.SAVED));
            }
            close();
        }
    }

    public boolean isCommitted() {
        return committed;
    }
}
