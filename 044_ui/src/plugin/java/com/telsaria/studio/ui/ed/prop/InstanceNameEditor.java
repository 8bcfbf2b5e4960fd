/*
 * Wraps an InstanceNamePanel in a fixed-size editor dialog for one entity's instance name pattern.
 * The panel is built in initContentLayout, then the constructor fills it through activate. On
 * commit the panel writes the pattern into the entity. The dialog closes only after a successful
 * commit, so isCommitted tells a caller afterwards whether the entity was changed.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;

public class InstanceNameEditor extends AbstractEditor {

    private InstanceNamePanel instanceNamePanel;

    private EntityModel entity;

    private boolean isCommitted = false;

    public InstanceNameEditor(Project project, EntityModel entity, Collection<EntityAttribute> newAttrs) {
        super(project, EntityResourceBundle.message("ViewPropertiesPanel.instanceNameEditor"));
        this.entity = entity;
        setSizeUndefined();
        setResizable(false);
        // instanceNamePanel is only assigned in initContentLayout, so this call relies on the
        // superclass constructor having already run that method.
        instanceNamePanel.activate(entity, newAttrs);
    }

    @Override
    protected void initContentLayout(VerticalLayout vl, HorizontalLayout footerLayout) {
        instanceNamePanel = new InstanceNamePanel();
        vl.addComponent(instanceNamePanel);
        vl.setExpandRatio(instanceNamePanel, 1.0f);
        instanceNamePanel.setSizeFull();
        vl.setSizeUndefined();
        super.initContentLayout(vl, footerLayout);
    }

    @Override
    protected void commit() {
        if (instanceNamePanel.commit(entity)) {
            isCommitted = true;
            close();
        }
    }

    public boolean isCommitted() {
        return isCommitted;
    }
}
