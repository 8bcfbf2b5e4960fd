/*
 * Form panel for one menu screen item. It builds a FieldLayoutBase over a BeanItem of the item,
 * and MenuScreenItemFieldFactory creates the fields from this editor's state: existing ids, the
 * form and the updating flag. The property order depends on which features the project's base
 * project group supports and on whether insert fields are shown. apply commits the form into the
 * item, and focus targets the screen or id field.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.backend.DataService;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuScreenItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.ed.attr.FieldLayoutBase;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class MenuScreenItemEditor extends AbstractMenuItemLayout implements MenuItemPanel {

    App app3;
    Project project;
    Module module;
    LocMessageEditor dialogHelper;
    DataService backendService;
    MenuScreenItem menuScreenItem;

    /**
     * Ids of other items, checked by MenuScreenIdValidator for duplicates.
     */
    Set<String> existingIds;

    EventEngine eventBus;

    /**
     * When true, id changes post no MenuChangedEvent (see ScreenIdChangeListener).
     */
    boolean loading;

    FieldLayoutBase form;

    boolean updating;

    public MenuScreenItemEditor(App app, Project project, Module module, Messages messages,
                                 LocMessageEditor dialogHelper, DataService backendService, MenuScreenItem menuScreenItem,
                                 List<String> knownValues, boolean showInserts,
                                 Set<String> existingIds, EventEngine eventBus, boolean loading, MenuDesignPage designPage) {
        super(messages, knownValues, designPage, menuScreenItem, app, module);

        this.app3 = app;
        this.project = project;
        this.module = module;
        this.dialogHelper = dialogHelper;
        this.backendService = backendService;
        this.menuScreenItem = menuScreenItem;
        this.existingIds = existingIds;
        this.eventBus = eventBus;
        this.loading = loading;

        // Raised before the form is populated, because the factory passes this flag to the
        // insert-field builders; it is cleared once the form is added.
        updating = true;

        MenuScreenItemFieldFactory fieldFactory = new MenuScreenItemFieldFactory(this);

        form = new FieldLayoutBase(fieldFactory);
        form.getLayout().setWidth(100, Sizeable.Unit.PERCENTAGE);
        form.setImmediate(true);
        // Validation errors stay hidden, even on commit.
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);

        BeanItem<MenuScreenItem> item = new BeanItem<>(menuScreenItem);

        List<String> order = new ArrayList<>();

        // For example, a group supporting every feature with inserts shown gives: screen, id,
        // caption, openType, resizable, shortcut, insertBefore, insertAfter, stylename,
        // description, icon, params, permissions.
        if (BaseProjectVersions.supportsScreenAttribute(project.getBaseProjectsGroup())) {
            order.add("screen");
        }

        order.addAll(Arrays.asList("id", "caption", "openType", "resizable", "shortcut"));

        if (showInserts) {
            order.add("insertBefore");
            order.add("insertAfter");
        }

        if (BaseProjectVersions.supportsStyleName(project.getBaseProjectsGroup())) {
            order.add("stylename");
        }

        if (BaseProjectVersions.supportsDescriptionAndIcon(project.getBaseProjectsGroup())) {
            order.add("description");
            order.add("icon");
        }

        order.add("params");
        order.add("permissions");

        form.setItemDataSource(item, order);

        addComponent(form);

        updating = false;
    }

    @Override
    public void apply() {
        form.commit();
    }

    @Override
    public void discardChanges() {
        form.validate();
    }

    @Override
    public void focus() {
        Field<?> field = form.getField("id");
        // With the screen attribute, the screen field, first in the order, takes focus instead of
        // id; if the chosen field is absent the panel itself is focused.
        if (BaseProjectVersions.supportsScreenAttribute(module.getProject().getBaseProjectsGroup())) {
            field = form.getField("screen");
        }
        if (field != null) {
            field.focus();
        } else {
            super.focus();
        }
    }
}
