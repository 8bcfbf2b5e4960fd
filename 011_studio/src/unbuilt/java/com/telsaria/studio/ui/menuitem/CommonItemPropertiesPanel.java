/*
 * Builds the property form for a plain menu item by binding the MenuItem bean to a PropertyForm
 * whose fields come from CommonItemFieldFactory, which is handed this panel. The form always shows
 * id and caption. It adds the insert position fields when a new item is being created, and
 * stylename, description and icon when the base project group supports them. commitForm and
 * validateForm pass straight to the form, and focus prefers the id field.
 */
package com.telsaria.studio.ui.menuitem;

import com.telsaria.studio.ui.md.AbstractMenuItemLayout;
import com.telsaria.studio.backend.EnumService;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.attribute.PropertyForm;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class CommonItemPropertiesPanel
        extends AbstractMenuItemLayout
        implements ItemPropertiesPanel {

    /**
     * The constructor keeps its own references to the app and menu item, next to those given to
     * the superclass, so the field factory can read them.
     */
    App app2;
    Project baseProject;
    Module module;
    LocMessageEditor uiContext;
    EnumService dataSource;
    MenuItem menuItem2;
    /**
     * Filled from possibleUses, not from the ids constructor argument, which goes only to the
     * superclass.
     */
    Set<String> ids;
    EventEngine screenRegistry;
    boolean readOnly;
    PropertyForm form;

    /**
     * True only while the constructor builds the form, so field creation during setItemDataSource
     * can tell the first build from later edits.
     */
    boolean initializing;

    public CommonItemPropertiesPanel(App app,
                                      Project baseProject,
                                      Module module,
                                      Messages messages,
                                      LocMessageEditor uiContext,
                                      EnumService dataSource,
                                      MenuItem menuItem,
                                      List<String> ids,
                                      boolean createNew,
                                      Set<String> possibleUses,
                                      EventEngine screenRegistry,
                                      boolean readOnly,
                                      MenuEditor menuHelpers) {

        super(messages, ids, menuHelpers, menuItem, app, module);

        this.app2 = app;
        this.baseProject = baseProject;
        this.module = module;
        this.uiContext = uiContext;
        this.dataSource = dataSource;
        this.menuItem2 = menuItem;
        this.ids = possibleUses;
        this.screenRegistry = screenRegistry;
        this.readOnly = readOnly;

        // Must be set before the factory and form exist, because setItemDataSource below creates
        // the fields.
        initializing = true;

        CommonItemFieldFactory fieldFactory = new CommonItemFieldFactory(this);
        form = new PropertyForm(fieldFactory);

        form.getLayout().setWidth(100F, Sizeable.Unit.PERCENTAGE);
        form.setImmediate(true);
        // Validation messages stay hidden both while editing and on commit; errors surface as
        // exceptions from commit and validate.
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);

        BeanItem<MenuItem> fi = new BeanItem<>(menuItem);

        // The order of this list is the order of fields in the form. Example: a new item in a
        // group that supports only stylename yields id, caption, insertBefore, insertAfter,
        // stylename.
        List<String> visible = new ArrayList<>();
        visible.addAll(Arrays.asList("id", "caption"));
        if (createNew) {
            visible.add("insertBefore");
            visible.add("insertAfter");
        }

        if (ProjectGroups.supportsStylename(baseProject.getBaseProjectsGroup())) {
            visible.add("stylename");
        }

        if (ProjectGroups.supportsDescriptionAndIcon(baseProject.getBaseProjectsGroup())) {
            visible.add("description");
            visible.add("icon");
        }

        // Binding the bean here creates every listed field through the factory.
        form.setItemDataSource(fi, visible);

        addComponent(form);

        // Cleared once all fields exist, so later field events count as user edits.
        initializing = false;
    }

    @Override
    public void commitForm() {
        form.commit();
    }

    @Override
    public void validateForm() {
        form.validate();
    }

    @Override
    public void focus() {
        Field idField = form.getField("id");
        // getField returns null when id is not among the visible properties; the panel itself then
        // takes focus.
        if (idField != null) {
            idField.focus();
        } else {
            super.focus();
        }
    }
}
