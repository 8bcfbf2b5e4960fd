/*
 * Builds the property form for one screen menu item. The constructor stores its collaborators in
 * package fields that MenuItemFieldFactory, the id listener and the validator read, then binds the
 * item model to a FieldContainer whose fields come from that factory. Which properties are shown
 * depends on the insert controls flag and on what the project's base group supports. commit writes
 * field values back to the model, refresh runs validation, and focus goes to the id field when it
 * exists.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.ui.md.MenuDesignPage;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.MessagesService;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScreenMenuItem;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.attribute.FieldContainer;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class MenuItemEditor extends MenuItemLayout implements ItemEditor {

    App app2;
    Project project2;
    Module menuItem2;
    LocMessageEditor formFactory;
    MessagesService screenRepository;
    ScreenMenuItem itemModel;
    Set<String> existingIds;
    EventEngine eventBus;
    /**
     * Read by the id change listener, which posts an item change event only while this is false.
     */
    boolean notifyChanges;
    FieldContainer itemForm;
    private MenuDesignPage owner;
    /**
     * True only while the constructor binds the form; the flag is passed to the insert before and
     * after field builders.
     */
    boolean initializing;

    public MenuItemEditor(final App app, final Project project, final Module Module,
                          final Messages messages, LocMessageEditor formFactory,
                          MessagesService messageService, ScreenMenuItem itemModel,
                          final List<String> menuItems, boolean addEditController,
                          Set<String> existingIds, EventEngine eventBus, boolean notifyChanges, MenuDesignPage owner) {
        super(messages, menuItems, owner, itemModel, app, Module);
        this.app2 = app;
        this.project2 = project;
        this.menuItem2 = Module;
        this.formFactory = formFactory;
        this.screenRepository = messageService;
        this.itemModel = itemModel;
        this.existingIds = existingIds;
        this.eventBus = eventBus;
        this.notifyChanges = notifyChanges;
        this.owner = owner;

        initializing = true;

        final MenuItemFieldFactory fieldFactory = new MenuItemFieldFactory(this);
        itemForm = new FieldContainer(fieldFactory);
        itemForm.getLayout().setWidth(100f, Unit.PERCENTAGE);
        itemForm.setImmediate(true);
        itemForm.setValidationVisible(false);
        itemForm.setValidationVisibleOnCommit(false);

        BeanItem<ScreenMenuItem> item = new BeanItem<>(itemModel);

        // Properties are collected in a fixed order: id, caption, openType, resizable and
        // shortcut, then the optional insert, style and icon entries, with params and permissions
        // always last.
        List<Object> asist = new ArrayList<>();
        asist.addAll(Arrays.asList("id", "caption", "openType", "resizable", "shortcut"));
        if (addEditController) {
            asist.add("insertBefore");
            asist.add("insertAfter");
        }

        if (ProjectGroups.supportsStyleName(project.getBaseProjectsGroup())) {
            asist.add("stylename");
        }

        if (ProjectGroups.supportsIcons(project.getBaseProjectsGroup())) {
            asist.add("description");
            asist.add("icon");
        }

        asist.add("params");
        asist.add("permissions");

        // The factory built above reads itemModel, project2, formFactory and existingIds from this
        // editor when it creates fields, so those are assigned before the form is bound here.
        itemForm.setItemDataSource(item, asist);
        addComponent(itemForm);

        initializing = false;
    }

    @Override
    public void commit() {
        itemForm.commit();
    }

    @Override
    public void refresh() {
        itemForm.validate();
    }

    @Override
    public void focus() {
        Field field = itemForm.getField("id");
        if (field != null) {
            field.focus();
        } else {
            super.focus();
        }
    }
}
