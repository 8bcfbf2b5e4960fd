/*
 * Edits a plain menu item in a PropertiesTable over a BeanItem that wraps the item. The
 * constructor picks which properties appear, based on the insertableInBase flag and the platform
 * version. FormFieldFactory builds or replaces the field for each property. Editing the id renames
 * the item's localized caption message in the module's main message pack and, for existing items
 * only, posts MenuItemIdChangeEvent through the EventEngine. The id validator rejects ids already
 * in the tree unless they equal the item's own id; commit and validate delegate to the table.
 */
package com.telsaria.studio.ui.md;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.telsaria.studio.ui.ed.attr.PropertiesTable;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class MenuItemPropertiesPanel extends AbstractMenuItemLayout implements ItemPropertiesPanel {
    private App app;
    private Project project;
    private Module module;
    private LocMessageEditor messageEditor;
    private LocMessageLoader messageLoader;
    private MenuItem item;
    private Set<String> treeElements;
    private EventEngine eventEngine;
    private boolean createNewItem;

    private PropertiesTable props;

    /**
     * True only while the constructor fills the table; createField passes it when building the
     * insertAfter and insertBefore fields.
     */
    private boolean activating;

    public MenuItemPropertiesPanel(App app, Project project, Module module, Messages msg,
                                   LocMessageEditor messageEditor, LocMessageLoader messageLoader, MenuItem item,
                                   List<String> itemIds, boolean insertableInBase, Set<String> treeElements,
                                   EventEngine eventEngine, boolean createNewItem, MenuDesignPage menuDesignPage) {
        super(msg, itemIds, menuDesignPage, item, app, module);
        this.app = app;
        this.project = project;
        this.module = module;
        this.messageEditor = messageEditor;
        this.messageLoader = messageLoader;
        this.item = item;
        this.treeElements = treeElements;
        this.eventEngine = eventEngine;
        this.createNewItem = createNewItem;


        activating = true;

        FormFieldFactory formFieldFactory = new FormFieldFactory();
        props = new PropertiesTable(formFieldFactory);
        props.getLayout().setWidth(100, Sizeable.Unit.PERCENTAGE);
        props.setImmediate(true);
        props.setValidationVisible(false);
        props.setValidationVisibleOnCommit(false);

        BeanItem<MenuItem> menuItem = new BeanItem<MenuItem>(item);

        List<String> propertyIds = new ArrayList<String>();
        // Id and caption always come first. For example, on a 6.3-or-later base with
        // insertableInBase set, the order is id, caption, insertBefore, insertAfter, stylename,
        // description, icon.
        propertyIds.addAll(Arrays.asList("id", "caption"));

        if (insertableInBase) {
            propertyIds.add("insertBefore");
            propertyIds.add("insertAfter");
        }
        if (BaseProjectVersions.platform_6_2_plus(project.getBaseProjectsGroup())) {
            propertyIds.add("stylename");
        }
        if (BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            propertyIds.add("description");
            propertyIds.add("icon");
        }

        // The fields are created while activating is still true; it is reset only after the table
        // is added.
        props.setItemDataSource(menuItem, propertyIds);
        addComponent(props);

        activating = false;
    }

   @Override
    public void commit() {
        // Delegates to the table; a failed field validation surfaces as the exception thrown from
        // here.
        props.commit();
    }

    @Override
    public void validate() {
        props.validate();
    }

    /**
     * Starts from Vaadin's default field for each property, then replaces it for properties that
     * need a custom editor.
     */
    class FormFieldFactory extends DefaultFieldFactory {

        public static final String FIELD_WIDTH = "100%";

        @Override
        public Field createField(Item item, Object propertyId, Component uiContext) {
            Field f = super.createField(item, propertyId, uiContext);

            // Clears any required flag the default field may carry, so only id ends up required.
            f.setRequired(false);

            if ("id".equals(propertyId)) {
                f.setRequired(true);
                // The listener is seeded with the item's id at the time the field is built, so the
                // first edit is compared against it.
                f.addValueChangeListener(new MenuIdChangeListener(MenuItemPropertiesPanel.this.item.getId()));
                f.addValidator(new ExistingAttributeIdValidator(msg.get("MenuItemPropertiesPanel.MenuItem.existsId")));
            } else if ("caption".equals(propertyId)) {
                f = new CaptionField(item, messageEditor);
            } else if ("stylename".equals(propertyId)) {
                f = (Field) createStyleNameField();
            } else if ("insertAfter".equals(propertyId)) {
                f = (Field) createInsertAfterField(props, item, propertyId, activating);
            } else if ("insertBefore".equals(propertyId)) {
                f = (Field) createInsertBeforeField(props, item, propertyId, activating);
            } else if ("icon".equals(propertyId)) {
                f = createIconField();
            } else if (BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup()) &&
                    "description".equals(propertyId)) {
                final LocalizableTextField locField = new LocalizableTextField(f.getCaption());
                locField.addAction((event, currentValue) -> {
                    LocMessageEditor messageEditor = app.getBean(LocMessageEditor.class);
                    // The editor window opens only if editMainMessage returns true; CommitToField
                    // writes the edited message key back into locField.
                    if (messageEditor.editMainMessage(module, Strings.nullToEmpty(currentValue), new LocMessageEditor.CommitToField(locField))){
                        app.showWindow(messageEditor);
                    }
                });
                f = locField;
            }

            // Runs after the branches, so replacement fields get the message too; for example, the
            // id field reports "Field id is required".
            f.setRequiredError(String.format("Field %s is required\n", propertyId));

            if (f instanceof AbstractTextField) {
                ((AbstractTextField) f).setNullRepresentation("");
            }

            f.setWidth(FIELD_WIDTH);

            return f;
        }
    }

    /**
     * Keeps the caption message key "menu-config.<id>" in step with the item's id as it is edited.
     */
    private class MenuIdChangeListener implements Property.ValueChangeListener {

        private String prevId;

        private static final String KEY_PREFIX = "menu-config.";

        public MenuIdChangeListener(String menuId) {
            this.prevId = menuId;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // In read-only mode no message is touched and prevId is not updated.
            if (app.isReadOnlyMode()) {
                return;
            }
            String value = (String) event.getProperty().getValue();
            // For example, changing "reports" to "sales" loads "menu-config.sales". If that key
            // has no default value, "menu-config.reports" is copied to it, with a natural message
            // made from "sales", and the old key is removed. If the key already has a default
            // value, both messages are left as they are.
            if (!Objects.equals(prevId, value)) {
                String messagePack = messageLoader.getMainMessagePack(module);
                LocMessage msg = messageLoader.loadMessage(module, messagePack, KEY_PREFIX + value);
                if (msg.getValues().get("default") == null) {
                    // An empty new id skips the copy, but the old key is still removed.
                    if (!Strings.isNullOrEmpty(value)) {
                        messageLoader.copyMessage(
                                module,
                                messagePack,
                                KEY_PREFIX + prevId,
                                KEY_PREFIX + value,
                                StudioUtils.makeNaturalMessage(value));
                    }
                    messageLoader.removeMessage(module, messagePack, KEY_PREFIX + prevId);
                }
                // Updated whether or not messages were changed, so the next edit is compared with
                // the latest value.
                prevId = value;

                // Only items that already exist in the tree post the event; items being created in
                // CreateItemWindow pass createNewItem as true.
                if (!createNewItem) {
                    MenuItemIdChangeEvent idChangeEvent = new MenuItemIdChangeEvent();
                    eventEngine.post(idChangeEvent);
                }
            }
        }
    }

    /**
     * Rejects an id that matches any tree element other than the item's own current id.
     */
    private class ExistingAttributeIdValidator extends AbstractStringValidatorExt {
        public ExistingAttributeIdValidator(String errorMessage) {
            super(errorMessage);
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            // For example, with tree elements {"a","b"} and an item whose id is "a", the value "a"
            // passes, "b" fails and "c" passes.
            for (String currItem : treeElements) {
                if (currItem.equals(value)) {
                    if (!currItem.equals(item.getId())) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    @Override
    public void focus() {
        // Id is always among the shown properties, so this normally focuses it; the base focus is
        // used if the table has no id field.
        Field idField = props.getField("id");
        if (idField != null) {
            idField.focus();
        } else {
            super.focus();
        }
    }
}
