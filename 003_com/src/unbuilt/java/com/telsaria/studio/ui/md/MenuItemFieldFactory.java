/*
 * Builds the form fields for a menu item page. For known property ids it replaces the default
 * field with a custom editor that the owning page supplies or configures. Every field starts
 * optional and only "id" is made required. Each returned field gets a required-error text,
 * empty-string null display for text fields and full width.
 */
package com.telsaria.studio.ui.md;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.ui.common.ChooseCallback;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.data.Item;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;

class MenuItemFieldFactory extends DefaultFieldFactory {

    public static final String FULL_WIDTH = "100%";

    final MenuItemPage owner;

    MenuItemFieldFactory(MenuItemPage owner) {
        this.owner = owner;
    }

    @Override
    public Field createField(Item item, Object propertyId, Component uiContext) {
        Field field = super.createField(item, propertyId, uiContext);
        field.setRequired(false);

        if ("id".equals(propertyId)) {
            field.setRequired(true);
            // The listener is seeded with the item's current id so later edits rename the
            // localized key from that id; the validator gets the page's already-exists message.
            field.addValueChangeListener(new MenuItemIdChangeListener(owner, owner.item.getId()));
            field.addValidator(new UniqueIdValidator(owner, owner.messages.getMessage("MenuItemPropertiesPanel.MenuItem.existsId")));
        } else if ("caption".equals(propertyId)) {
            // Caption, stylename, insert and icon properties drop the default field for page-built
            // ones; the insert builders also get the editor and the initializing flag.
            field = new ItemEditField(owner, item, owner.dataSource);
        } else if ("stylename".equals(propertyId)) {
            field = (Field) owner.createStyleNameField();
        } else if ("insertAfter".equals(propertyId)) {
            field = (Field) owner.createInsertAfterField(owner.editor, item, propertyId, owner.initializing);
        } else if ("insertBefore".equals(propertyId)) {
            field = (Field) owner.createInsertBeforeField(owner.editor, item, propertyId, owner.initializing);
        } else if ("icon".equals(propertyId)) {
            field = owner.createIconField();
        } else if (BaseProjectVersions.supportsScreenAttribute(owner.project
                .getBaseProjectsGroup())) {
            if ("description".equals(propertyId)) {
                LocalizableTextField textField = new LocalizableTextField(field.getCaption());
                // Editing opens a message editor on the current text, with null treated as empty,
                // and a callback bound to this field; the window opens only when
                // showMessageWithCallback returns true.
                textField.setEditListener((event, s) -> {
                    LocMessageEditor messageEditor = owner.app4.getBean(LocMessageEditor.class);
                    boolean chosen = messageEditor.showMessageWithCallback(owner.context, Strings.nullToEmpty(s),
                            new ChooseCallback(textField));
                    if (chosen) {
                        owner.app4.openWindow(messageEditor);
                    }
                });
                field = textField;
            }
        }

        // Set after the branches so custom fields get it too; for example, for id the text is
        // "Field id is required" followed by a newline.
        field.setRequiredError(String.format("Field %s is required\n", propertyId));
        if (field instanceof AbstractTextField) {
            ((AbstractTextField) field).setNullRepresentation("");
        }
        field.setWidth(FULL_WIDTH);

        return field;
    }
}
