/*
 * Builds the property form for a menu item that opens a screen by binding the MenuLink bean to a
 * PropertyForm. Its fields come from MenuItemFieldFactory, which reads this panel's fields
 * directly. The visible properties depend on the base project group and on whether a new item is
 * being created. commitForm and validateForm forward to the form, and focus goes to the screen or
 * id field.
 */
package com.telsaria.studio.ui.menuitem;

import com.telsaria.studio.ui.md.AbstractMenuItemLayout;
import com.telsaria.studio.backend.EnumService;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuLink;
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

public class MenuScreenItemPropertiesPanel
        extends AbstractMenuItemLayout
        implements ItemPropertiesPanel {

    /**
     * These package-visible fields are read by MenuItemFieldFactory and its listeners; for
     * example, the resizable visibility listener reads form.
     */
    App app3;
    Project baseProject;
    Module module;
    LocMessageEditor uiContext;
    EnumService dataSource;
    MenuLink menuScreenItem;
    /**
     * Filled from possibleUses; the ids argument goes only to the superclass.
     */
    Set<String> ids;
    EventEngine screenRegistry;
    boolean readOnly;
    PropertyForm form;

    /**
     * True while setItemDataSource builds the fields; the factory passes it on when it creates the
     * insert position fields.
     */
    boolean initializing;

    public MenuScreenItemPropertiesPanel(App app,
                                       Project baseProject,
                                       Module module,
                                       Messages messages,
                                       LocMessageEditor uiContext,
                                       EnumService dataSource,
                                       MenuLink menuScreenItem,
                                       List<String> ids,
                                       boolean createNew,
                                       Set<String> possibleUses,
                                       EventEngine screenRegistry,
                                       boolean readOnly,
                                       MenuEditor menuHelpers) {

        super(messages, ids, menuHelpers, menuScreenItem, app, module);

        this.app3 = app;
        this.baseProject = baseProject;
        this.module = module;
        this.uiContext = uiContext;
        this.dataSource = dataSource;
        this.menuScreenItem = menuScreenItem;
        this.ids = possibleUses;
        this.screenRegistry = screenRegistry;
        this.readOnly = readOnly;

        // Set before the factory runs, because binding the bean below creates the fields.
        initializing = true;

        MenuItemFieldFactory fieldFactory = new MenuItemFieldFactory(this);
        form = new PropertyForm(fieldFactory);

        form.getLayout().setWidth(100F, Sizeable.Unit.PERCENTAGE);
        form.setImmediate(true);
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);

        BeanItem<MenuLink> fi = new BeanItem<>(menuScreenItem);

        List<String> visible = new ArrayList<>();

        // screen is added first when the group supports a screen attribute, so it heads the form.
        if (ProjectGroups.supportsScreenAttribute(baseProject.getBaseProjectsGroup())) {
            visible.add("screen");
        }

        // These five are always listed, though resizable starts hidden unless the open type is
        // DIALOG.
        visible.addAll(Arrays.asList("id", "caption", "openType", "resizable", "shortcut"));

        // Example: a new item in a group with screen support but no stylename, description or icon
        // gives screen, id, caption, openType, resizable, shortcut, insertBefore, insertAfter,
        // params, permissions.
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

        // params and permissions always end the list and are edited through table dialogs.
        visible.add("params");
        visible.add("permissions");

        form.setItemDataSource(fi, visible);

        addComponent(form);

        // Cleared after the fields exist, so later events count as user edits.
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
        // With screen support the screen combo takes focus instead of id; this check reads the
        // group through the module's project rather than baseProject.
        if (ProjectGroups.supportsScreenAttribute(module.getProject().getBaseProjectsGroup())) {
            idField = form.getField("screen");
        }

        // A missing field falls back to focusing the panel.
        if (idField != null) {
            idField.focus();
        } else {
            super.focus();
        }
    }
}
