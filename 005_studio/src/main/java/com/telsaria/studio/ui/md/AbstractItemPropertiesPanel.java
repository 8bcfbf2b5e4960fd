/*
 * Builds a bean-bound property form for one menu item, with subclasses adding their own fields
 * through initCustomFieldsForm. The form edits the item's id, insert-before and insert-after
 * targets, icon, style name and shortcut. The two insert combo boxes are linked: filling one
 * disables the other, and any change is passed to the menu design page. commit pushes field values
 * into the item and merges all validation failures into one InvalidValueException; validate does
 * the same through commit.
 */
package com.telsaria.studio.ui.md;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.sd.layout.IconEditor;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;

public abstract class AbstractItemPropertiesPanel extends VerticalLayout implements ItemPropertiesPanel {

    protected App app;
    protected final MenuItem item;
    protected Messages msg;
    protected final List<String> itemIds;
    protected final MenuDesignPage menuDesignPage;
    protected final StudioForm form;

    /**
     * Field order in the form follows the call order here: id, the subclass fields, insert-before,
     * insert-after, icon, style name, then shortcut.
     */
    public AbstractItemPropertiesPanel(App app, MenuItem item, Messages msg, Module module, List<String> menuItemsIds, MenuDesignPage menuDesignPage) {
        this.app = app;
        this.item = item;
        this.msg = msg;
        this.itemIds = menuItemsIds;
        this.menuDesignPage = menuDesignPage;

        // The BeanItem wraps the given item, so a successful commit writes into the MenuItem
        // object the caller passed in.
        BeanItem<? extends MenuItem> menuItem = new BeanItem<>(item);
        form = new StudioForm(menuItem);
        form.getContainer().setMargin(false);

        TextField idField = form.buildAndBind(msg.get("MenuItemPropertiesPanel.MenuItem.id"), "id", TextField.class);
        form.addField(idField);

        // Called while the superclass constructor is still running, so subclass fields assigned in
        // their own constructors or field initializers are not yet set here.
        initCustomFieldsForm(form);

        ComboBox insertBeforeField = form.buildAndBind(msg.get("MenuItemPropertiesPanel.MenuItem.insertBefore"), "insertBefore", ComboBox.class);
        form.addField(insertBeforeField);

        ComboBox insertAfterField = form.buildAndBind(msg.get("MenuItemPropertiesPanel.MenuItem.insertAfter"), "insertAfter", ComboBox.class);
        form.addField(insertAfterField);

        // Insert-after is set up first, so its current value is added to the shared id list before
        // the insert-before box copies that list.
        initInsertAfterField(insertAfterField, insertBeforeField);
        initInsertBeforeField(insertBeforeField, insertAfterField);

        PickerField iconField = form.buildAndBind(msg.get("MenuBeanItemPropertiesPanel.icon"), "icon", PickerField.class);
        // The icon editor bean is fetched anew on each click, and its window is shown only when
        // editIcons returns true for this module and field.
        AbstractPickerField.Action iconAction = new AbstractPickerField.Action("iconAction") {
            @Override
            protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
                IconEditor iconEditor = app.getBean(IconEditor.class);
                if (iconEditor.editIcons(module, iconField)) {
                    app.showWindow(iconEditor);
                }
            }
        };

        iconAction.setIcon(FontAwesome.ELLIPSIS_H);
        iconField.addAction(iconAction);
        form.addField(iconField);

        TextField styleNameField = form.buildAndBind(msg.get("MenuItemPropertiesPanel.MenuItem.stylename"), "stylename", TextField.class);
        form.addField(styleNameField);

        TextField shortcutField = form.buildAndBind(msg.get("MenuScreenItemPropertiesPanel.MenuScreenItem.shortcut"), "shortcut", TextField.class);
        form.addField(shortcutField);

        addComponent(form);
    }

    /**
     * itemIds is the caller's list and is changed in place. A current value missing from it is
     * appended so the combo box can still show it as a choice.
     */
    private void initInsertBeforeField(ComboBox insertBeforeField, ComboBox insertAfterField) {
        String insertBeforeValue = (String) insertBeforeField.getValue();
        if (!Strings.isNullOrEmpty(insertBeforeValue) && !itemIds.contains(insertBeforeValue)) {
            itemIds.add(insertBeforeValue);
        }
        insertBeforeField.addItems(itemIds);
        insertBeforeField.setFilteringMode(FilteringMode.CONTAINS);

        // At setup the box starts disabled if insert-after already has a value, because the
        // listener below handles only later changes.
        if (!Strings.isNullOrEmpty((String) insertAfterField.getValue())) {
            insertBeforeField.setEnabled(false);
        }

        // handleInsertAttributeChange gets true for insert-before and false for insert-after. A
        // non-empty value disables insert-after, and clearing it re-enables insert-after.
        insertBeforeField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            menuDesignPage.handleInsertAttributeChange(item, true);
            if (!Strings.isNullOrEmpty((String) event.getProperty().getValue())) {
                insertAfterField.setEnabled(false);
            } else {
                insertAfterField.setEnabled(true);
            }
        });
    }

    /**
     * Mirrors initInsertBeforeField with the roles swapped: it fills the combo box from the shared
     * id list and is disabled while insert-before holds a value.
     */
    private void initInsertAfterField(ComboBox insertAfterField, ComboBox insertBeforeField) {
        String insertAfterValue = (String) insertAfterField.getValue();
        if (!Strings.isNullOrEmpty(insertAfterValue) && !itemIds.contains(insertAfterValue)) {
            itemIds.add(insertAfterValue);
        }

        insertAfterField.addItems(itemIds);
        insertAfterField.setFilteringMode(FilteringMode.CONTAINS);

        if (!Strings.isNullOrEmpty((String) insertBeforeField.getValue())) {
            insertAfterField.setEnabled(false);
        }

        // handleInsertAttributeChange is told false here, marking an insert-after change. A value
        // disables insert-before and an empty one enables it again.
        insertAfterField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            menuDesignPage.handleInsertAttributeChange(item, false);
            if (!Strings.isNullOrEmpty((String) event.getProperty().getValue())) {
                insertBeforeField.setEnabled(false);
            } else {
                insertBeforeField.setEnabled(true);
            }
        });
    }

    protected abstract void initCustomFieldsForm(StudioForm form);

    @Override
    public void focus() {

    }

    /**
     * Any commit failure becomes one InvalidValueException. For a failure with message "Commit
     * failed" and two field errors "A" and "B", the text is "Commit failed:</br>A</br>B".
     */
    @Override
    public void commit() {
        try {
            form._commit();
        } catch (FieldGroup.CommitException e) {
            StringBuilder msgError = new StringBuilder(e.getMessage() + ":");
            for (Validator.InvalidValueException invalidValueException : e.getInvalidFields().values()) {
                msgError.append("</br>").append(invalidValueException.getMessage());
            }
            throw new Validator.InvalidValueException(msgError.toString());
        }
    }

    /**
     * Validation commits the form, so a passing validate has already written the field values into
     * the item.
     */
    @Override
    public void validate() {
        commit();
    }
}
