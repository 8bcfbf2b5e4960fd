/*
 * Builds a form for one menu item: a FieldLayoutBase gets its fields from MenuItemFieldFactory and
 * binds them to a BeanItem around the item. Which properties appear depends on whether the item is
 * a root entry and on the project's base platform version. apply commits the fields into the item,
 * and focus prefers the id field.
 */
package com.telsaria.studio.ui.md;

import com.telsaria.studio.backend.DataService;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuItem2;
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

public class MenuItemPage extends AbstractMenuItemLayout implements MenuItemPanel {

    /**
     * Fields are package-visible so the field factory and UniqueIdValidator, which are handed this
     * page, can read them.
     */
    App app4;
    Project project;
    Module context;
    LocMessageEditor dataSource;
    DataService itemsProvider;
    MenuItem2 item;
    Set<String> usedNames;
    EventEngine sourceProvider;
    boolean readOnly;
    FieldLayoutBase editor;
    /**
     * True only while the constructor builds and fills the editor.
     */
    boolean initializing;

    public MenuItemPage(App app4, Project project, Module context, Messages messages, LocMessageEditor dataSource, DataService itemsProvider, MenuItem2 entity, List<String> availableProperties, boolean isRoot, Set<String> usedNames, EventEngine sourceProvider, boolean readOnly, MenuDesignPage menuDesignPage) {
        super(messages, availableProperties, menuDesignPage, entity, app4, context);

        this.app4 = app4;
        this.project = project;
        this.context = context;
        this.dataSource = dataSource;
        this.itemsProvider = itemsProvider;
        this.item = entity;
        this.usedNames = usedNames;
        this.sourceProvider = sourceProvider;
        this.readOnly = readOnly;

        // Set before the factory and data source are created, so anything they trigger during
        // setup sees the page as initializing.
        initializing = true;

        MenuItemFieldFactory fieldFactory = new MenuItemFieldFactory(this);
        editor = new FieldLayoutBase(fieldFactory);
        editor.getLayout().setWidth(100, Sizeable.Unit.PERCENTAGE);
        editor.setImmediate(true);
        // Validation messages stay hidden both while editing and on commit.
        editor.setValidationVisible(false);
        editor.setValidationVisibleOnCommit(false);

        BeanItem content = new BeanItem(entity);
        // id and caption are always listed; root items add insertBefore and insertAfter, then
        // stylename when the platform supports it, then description and icon on new platform
        // versions. Example: a non-root item on a new platform with style names gives id, caption,
        // stylename, description, icon.
        List propertyNames = new ArrayList();
        propertyNames.addAll(Arrays.asList("id", "caption"));
        if (isRoot) {
            propertyNames.add("insertBefore");
            propertyNames.add("insertAfter");
        }
        if (BaseProjectVersions.isStyleNameSupported(project.getBaseProjectsGroup())) {
            propertyNames.add("stylename");
        }
        if (BaseProjectVersions.isNewPlatformVersion(project.getBaseProjectsGroup())) {
            propertyNames.add("description");
            propertyNames.add("icon");
        }
        editor.setItemDataSource(content, propertyNames);

        addComponent(editor);

        // Cleared only after the editor is filled and attached.
        initializing = false;
    }

    @Override
    public void apply() {
        // Writes the edited field values into the item wrapped by the BeanItem.
        editor.commit();
    }

    @Override
    public void discardChanges() {
        editor.validate();
    }

    @Override
    public void focus() {
        Field field = editor.getField("id");
        // Falls back to the page's own focus when no id field is bound.
        if (field != null) {
            field.focus();
        } else {
            super.focus();
        }
    }
}
