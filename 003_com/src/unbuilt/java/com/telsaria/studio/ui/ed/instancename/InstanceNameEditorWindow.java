/*
 * Dialog that hosts the instance name panel for one entity and applies its edits on commit. The
 * panel is fetched in initContentLayout and filled in the constructor. On commit the panel
 * validates the pattern and stores it into the entity; outside inline mode the window then
 * publishes an entity change event.
 */
package com.telsaria.studio.ui.ed.instancename;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang.StringUtils;

public class InstanceNameEditorWindow extends AbstractEditor {

    private InstanceNamePanel panel;
    private Entity entity;
    private EventEngine service;
    private boolean committed = false;
    private boolean inline = false;

    public InstanceNameEditorWindow(App app, Messages messages, Entity entity, boolean inline) {
        super(app, messages.getMessage("ViewPropertiesPanel.instanceNameEditor"));
        this.entity = entity;
        this.service = app.getBean(EventEngine.class);
        this.inline = inline;
        setWidth("550px");
        setHeight("600px");
        setResizable(false);

        // In inline mode with a blank pattern, a default pattern is generated first. The flag
        // records whether that happened, so the attribute list can be refreshed after loading.
        boolean generate = false;
        if (inline && StringUtils.isBlank(entity.getNamePatternEx())){
            generate = EntityDesignHelper.initDefaultNamePattern(entity);
        }

        // Relies on initContentLayout having already assigned panel.
        panel.loadEntity(entity);
        panel.setButtonEnabled(false);

        if (generate) {
            panel.refreshAttributeList();
        }
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        panel = app.getBean(InstanceNamePanel.class);
        contentLayout.addComponent(panel);
        contentLayout.setExpandRatio(panel, 1);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    @Override
    protected void commit() {
        EntityChangeEvent event = new EntityChangeEvent(entity, this, false);
        // An invalid entity keeps the window open. A valid one closes it, and only the non-inline
        // path publishes the event and sets committed.
        if (this.panel.isEntityValid(entity)) {
            if (!inline) {
                event.publish(service);
                committed = true;
                app.showNotification(msg.get(Messages.Common.DONE));
            }
            close();
        }
    }

    public boolean isCommitted() {
        return committed;
    }
}
