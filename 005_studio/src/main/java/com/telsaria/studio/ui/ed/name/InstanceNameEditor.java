/*
 * Opens a fixed-size dialog for editing an entity's instance name, built around an
 * InstanceNamePanel. When opened from the entity designer with a blank name pattern, it first
 * fills a default instance name and preselects its attributes. On commit, the panel writes the
 * pattern into the entity. Only when opened elsewhere does the editor also post an entity change
 * event, record that it committed, and show a confirmation.
 */
package com.telsaria.studio.ui.ed.name;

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

public class InstanceNameEditor extends AbstractEditor {

    private InstanceNamePanel instanceNamePanel;
    private Entity entity;
    private EventEngine eventEngine;
    /**
     * Set to true only by a successful commit outside the entity designer; callers read it through
     * isCommitted.
     */
    private boolean isCommitted = false;
    private boolean openedFromEntityDesigner = false;

    public InstanceNameEditor(App app, Messages msg, Entity entity, boolean openedFromEntityDesigner) {
        super(app, msg.get("ViewPropertiesPanel.instanceNameEditor"));
        this.entity = entity;
        this.eventEngine = app.getBean(EventEngine.class);
        this.openedFromEntityDesigner = openedFromEntityDesigner;
        setWidth("550px");
        setHeight("600px");
        setResizable(false);
        boolean setDefaultInstanceName = false;
        if (openedFromEntityDesigner) {
            //set default instance name to entity and select it when instance name is blank
            if (StringUtils.isBlank(entity.getNamePatternEx())) {
                // Applied only to a blank pattern, so an existing pattern is never overwritten;
                // the returned flag decides whether the attributes are preselected below.
                setDefaultInstanceName = EntityDesignHelper.setDefaultInstanceName(entity);
            }
        }
        // instanceNamePanel is assigned only in initContentLayout, so that override must have run
        // before this line.
        instanceNamePanel.activate(entity);
        // The name pattern field's navigate button is disabled inside this dialog.
        instanceNamePanel.setEnabledNamePatternButton(false);

        if (setDefaultInstanceName)
            instanceNamePanel.selectNamePatternAttributes();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        instanceNamePanel = app.getBean(InstanceNamePanel.class);
        contentLayout.addComponent(instanceNamePanel);
        contentLayout.setExpandRatio(instanceNamePanel, 1);
        super.initContentLayout(contentLayout, bottomLayout);
    }

    @Override
    protected void commit() {
        // The event is built before the panel writes the name pattern into the entity, so it
        // exists ahead of the change that postIfChanged checks later.
        EntityChangeEvent entityChangeEvent = new EntityChangeEvent(entity, this, false);
        // A failed panel commit (a validation error) keeps the dialog open. In designer mode a
        // success only closes it, without an event, flag or notification.
        if (instanceNamePanel.commit(entity)) {
            if (!openedFromEntityDesigner) {
                entityChangeEvent.postIfChanged(eventEngine);
                isCommitted = true;
                app.showWrapNotification(msg.get(Messages.Common.DONE));
            }
            close();
        }
    }

    public boolean isCommitted() {
        return isCommitted;
    }

}
