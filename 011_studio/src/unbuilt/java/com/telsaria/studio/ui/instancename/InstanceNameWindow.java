/*
 * A fixed-size dialog that hosts the instance-name panel for one entity, binds the entity when it
 * opens and, on commit, applies the panel's changes and closes. The panel is assigned only in
 * initContentLayout, so the constructor depends on the superclass constructor having called that
 * method before this.panel is used. In read-only mode with no extended name pattern, attributes
 * may be preselected as a suggestion, and committing closes without publishing changes.
 */
package com.telsaria.studio.ui.instancename;

import com.telsaria.studio.ui.ed.name.InstanceNamePanel;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.metadata.DbMetadataService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.tracking.EntityChangeTracker;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditWindow;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import org.apache.commons.lang.StringUtils;

public class InstanceNameWindow
        extends AbstractEditWindow
{
    /**
     * Must have no initializer: an initializer would run after the superclass constructor and
     * overwrite the panel assigned in initContentLayout.
     */
    private InstanceNamePanel panel;

    private EntityModel entity;

    private EventEngine service;

    private boolean saved = false;

    private boolean readOnly = false;

    public InstanceNameWindow(App app, Messages messages, EntityModel entity, boolean readOnly) {
        super(app, messages.getMessage("ViewPropertiesPanel.instanceNameEditor"));
        this.entity = entity;
        service = app.getBean(EventEngine.class);
        this.readOnly = readOnly;
        setWidth("550px");
        setHeight("600px");
        setResizable(false);
        boolean needSuggestAttributesPattern = false;
        if (readOnly && StringUtils.isBlank(entity.getNamePatternEx())) {
            needSuggestAttributesPattern = DbMetadataService.canSuggestNamePattern(entity);
        }
        this.panel.bindEntity(entity);
        this.panel.setButtonEnabled(false);
        if (needSuggestAttributesPattern) {
            this.panel.refreshAttributes();
        }
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsPanel) {
        panel = app.getBean(InstanceNamePanel.class);
        contentLayout.addComponent(panel);
        contentLayout.setExpandRatio(panel, 1);
        super.initContentLayout(contentLayout, buttonsPanel);
    }

    /**
     * The tracker is built before apply changes the entity. When apply fails the window stays
     * open; in read-only mode it closes without publishing or setting saved.
     */
    @Override
    protected void commit() {
        EntityChangeTracker tracker = new EntityChangeTracker(entity, this, false);
        if (this.panel.apply(entity)) {
            if (!readOnly) {
                tracker.publish(service);
                saved = true;
                app.showTrayNotification(msg.getMessage(MessageKeys.CHANGES_SAVED));
            }
            close();
        }
    }

    public boolean isSaved() {
        return saved;
    }
}
