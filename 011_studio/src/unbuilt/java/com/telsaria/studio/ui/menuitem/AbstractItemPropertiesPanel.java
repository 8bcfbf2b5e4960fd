/*
 * Base form panel for editing one menu item. It wraps the item in a BeanItem, then adds fields to
 * a StudioForm in this order: id, the subclass fields from buildFields, insert-before,
 * insert-after, icon, stylename and shortcut. buildFields runs inside this constructor, before any
 * subclass constructor body, so an override can use only state set here, not fields of its own
 * class. The insert-before and insert-after combo boxes draw their options from the shared
 * itemNames list, and while one of them holds a value the other is disabled. commit and save write
 * the field values into the item and turn validation failures into a single message.
 */
package com.telsaria.studio.ui.menuitem;

import com.telsaria.studio.ui.md.MenuScreenItemPropertiesPanel;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;

public abstract class AbstractItemPropertiesPanel extends VerticalLayout implements ItemEditor {

    protected App app;
    protected final MenuItem menuItem;
    protected Messages messages;
    /**
     * This is the caller's list, not a copy, so names appended by the init methods are visible to
     * the caller.
     */
    protected final List<String> itemNames;
    protected final MenuEditor menuHelper;
    protected final StudioForm form;

    public AbstractItemPropertiesPanel(App app, MenuItem menuItem,
                                       Messages messages, Module context,
                                       List<String> names, MenuEditor menuHelper) {
        this.app = app;
        this.menuItem = menuItem;
        this.messages = messages;
        this.itemNames = names;
        this.menuHelper = menuHelper;
        // BeanItem exposes the item's bean properties by name, so every property id bound below,
        // such as "insertBefore", must match a MenuItem property.
        BeanItem<MenuItem> menuItemBeanItem = new BeanItem<>(menuItem);

        form = new StudioForm(menuItemBeanItem);
        form.getContainer().setMargin(false);

        TextField idField = form.buildAndBind(
                messages.getMessage("MenuItemPropertiesPanel.MenuItem.id"), "id", TextField.class);
        form.addField(idField);

        // Subclass fields go here so they appear between the id field and the insert-position
        // fields.
        buildFields(form);

        ComboBox insertBeforeField = form.buildAndBind(
                messages.getMessage("MenuItemPropertiesPanel.MenuItem.insertBefore"), "insertBefore", ComboBox.class);
        form.addField(insertBeforeField);

        ComboBox insertAfterField = form.buildAndBind(
                messages.getMessage("MenuItemPropertiesPanel.MenuItem.insertAfter"), "insertAfter", ComboBox.class);
        form.addField(insertAfterField);

        // Both combo boxes are already bound at this point, so each init reads its stored value
        // from the item and can check the other field's current value.
        initInsertAfterField(insertAfterField, insertBeforeField);
        initInsertBeforeField(insertBeforeField, insertAfterField);

        PickerField iconField = form.buildAndBind(
                messages.getMessage("MenuBeanItemPropertiesPanel.icon"), "icon", PickerField.class);
        // The action gets the module context and this icon field so the editor it opens knows what
        // it is editing.
        IconPickerAction iconPickerAction = new IconPickerAction(this, "iconAction", app, context, iconField);
        iconPickerAction.setIcon(FontAwesome.ELLIPSIS_H);
        iconField.addAction(iconPickerAction);
        form.addField(iconField);

        TextField stylenameField = form.buildAndBind(
                messages.getMessage("MenuItemPropertiesPanel.MenuItem.stylename"), "stylename", TextField.class);
        form.addField(stylenameField);

        TextField shortcutField = form.buildAndBind(
                messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.shortcut"), "shortcut", TextField.class);
        form.addField(shortcutField);

        addComponent(form);
    }

    private void initInsertBeforeField(ComboBox insertBeforeField, ComboBox insertAfterField) {
        String insertBeforeValue = (String) insertBeforeField.getValue();
        // A stored value that is not among the offered names is appended so the combo box can
        // still show and select it; empty or null values are skipped.
        if (!Strings.isNullOrEmpty(insertBeforeValue) && !itemNames.contains(insertBeforeValue)) {
            itemNames.add(insertBeforeValue);
        }
        insertBeforeField.addItems(itemNames);
        insertBeforeField.setFilteringMode(FilteringMode.CONTAINS);
        // The field starts disabled when the item already has an insertAfter value, which keeps
        // the two fields exclusive from the first render.
        if (!Strings.isNullOrEmpty((String) insertAfterField.getValue())) {
            insertBeforeField.setEnabled(false);
        }
        // The listener is added after binding, so loading the initial value does not fire it.
        // Every later change, including clearing the field, calls setInsertPosition with true.
        insertBeforeField.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            menuHelper.setInsertPosition(menuItem, true);
            if (!Strings.isNullOrEmpty((String) e.getProperty().getValue())) {
                insertAfterField.setEnabled(false);
            } else {
                insertAfterField.setEnabled(true);
            }
        });
    }

    /**
     * Mirrors initInsertBeforeField with the roles swapped and passes false to setInsertPosition;
     * see that method for the details.
     */
    private void initInsertAfterField(ComboBox insertAfterField, ComboBox insertBeforeField) {
        String insertAfterValue = (String) insertAfterField.getValue();
        if (!Strings.isNullOrEmpty(insertAfterValue) && !itemNames.contains(insertAfterValue)) {
            itemNames.add(insertAfterValue);
        }
        insertAfterField.addItems(itemNames);
        insertAfterField.setFilteringMode(FilteringMode.CONTAINS);
        if (!Strings.isNullOrEmpty((String) insertBeforeField.getValue())) {
            insertAfterField.setEnabled(false);
        }
        insertAfterField.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            menuHelper.setInsertPosition(menuItem, false);
            if (!Strings.isNullOrEmpty((String) e.getProperty().getValue())) {
                insertBeforeField.setEnabled(false);
            } else {
                insertBeforeField.setEnabled(true);
            }
        });
    }

    protected abstract void buildFields(StudioForm form);

    /**
     * Does nothing by default; subclasses override it to focus their first own field.
     */
    @Override
    public void focus() {

    }

    @Override
    public void commit() {
        try {
            form.commit();
        } catch (FieldGroup.CommitException e) {
            // The result is the exception message, a colon, then each invalid field's message
            // preceded by "</br>". With two invalid fields it looks like "msg:</br>a</br>b".
            StringBuilder stringBuilder = new StringBuilder(e.getMessage() + ":");
            for (Validator.InvalidValueException fieldException : e.getInvalidFields().values()) {
                stringBuilder.append("</br>").append(fieldException.getMessage());
            }
            // Rethrown as an unchecked InvalidValueException, so callers of commit or save do not
            // have to handle the checked CommitException.
            throw new Validator.InvalidValueException(stringBuilder.toString());
        }
    }

    @Override
    public void save() {
        commit();
    }
}
