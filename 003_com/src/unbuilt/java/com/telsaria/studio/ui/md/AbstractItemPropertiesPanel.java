/*
 * A base properties panel that binds a MenuItem2 to a StudioForm. Fields are added in a fixed
 * order: id, the subclass fields, insertBefore, insertAfter, icon picker, stylename and shortcut.
 * The two placement combos exclude each other: a non-empty value in one disables the other, and
 * every change reports the item's placement to the design page. apply commits the form and folds
 * all field validation errors into one InvalidValueException.
 */
package com.telsaria.studio.ui.md;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuItem2;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.Property;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;

public abstract class AbstractItemPropertiesPanel extends VerticalLayout implements MenuItemPanel {

    protected App app;

    protected final MenuItem2 menuItem;
    protected Messages messages;
    protected final List<String> knownValues;
    protected final MenuDesignPage designPage;
    protected final StudioForm form;

    public AbstractItemPropertiesPanel(App app, MenuItem2 menuItem, Messages messages, Module iconSet, List<String> knownValues, MenuDesignPage designPage) {

        this.app = app;
        this.menuItem = menuItem;
        this.messages = messages;
        this.knownValues = knownValues;
        this.designPage = designPage;

        // Fields are bound to menuItem's bean properties by name, such as "id" or "icon", through
        // this BeanItem.
        BeanItem<MenuItem2> item = new BeanItem<>(menuItem);
        form = new StudioForm(item);
        form.getContainer().setMargin(false);

        TextField idField = form.buildAndBind(messages.getMessage("MenuItemPropertiesPanel.MenuItem.id"), "id", TextField.class);
        form.addField(idField);

        // This subclass hook runs inside this constructor, after the id field and before the
        // placement combos. At that point the subclass's own instance fields and constructor body
        // have not run yet.
        buildFields(form);

        ComboBox insertBefore = form.buildAndBind(messages.getMessage("MenuItemPropertiesPanel.MenuItem.insertBefore"),
                "insertBefore", ComboBox.class);
        form.addField(insertBefore);

        ComboBox insertAfter = form.buildAndBind(messages.getMessage("MenuItemPropertiesPanel.MenuItem.insertAfter"),
                "insertAfter", ComboBox.class);
        form.addField(insertAfter);

        // Order matters because each init may append its own current value to the shared
        // knownValues before taking options. With knownValues [a,b], insertAfter "c" and
        // insertBefore "d", insertAfter offers a,b,c and insertBefore offers a,b,c,d.
        initInsertAfterField(insertAfter, insertBefore);
        initInsertBeforeField(insertBefore, insertAfter);


        PickerField iconField = form.buildAndBind(messages.getMessage("MenuBeanItemPropertiesPanel.icon"),
                "icon", PickerField.class);
        // The icon set is handed only to the action; the panel keeps no field for it.
        AbstractPickerField.Action action = new PropertiesIconAction(this, "iconAction", app, iconSet, iconField);
        action.setIcon(FontAwesome.ELLIPSIS_H);
        iconField.addAction(action);
        form.addField(iconField);

        TextField stylenameField = form.buildAndBind(messages.getMessage("MenuItemPropertiesPanel.MenuItem.stylename"),
                "stylename", TextField.class);
        form.addField(stylenameField);

        TextField shortcutField = form.buildAndBind(messages.getMessage("MenuScreenItemPropertiesPanel.MenuScreenItem.shortcut"),
                "shortcut", TextField.class);
        form.addField(shortcutField);

        addComponent(form);
    }

    private void initInsertBeforeField(ComboBox insertBefore, ComboBox insertAfter) {

        String value = (String) insertBefore.getValue();
        // This mutates the caller's knownValues list in place so the item's current target stays
        // selectable. A null or empty value, or one already present, adds nothing.
        if (!Strings.isNullOrEmpty(value) && !knownValues.contains(value)) {
            knownValues.add(value);
        }

        insertBefore.addItems(knownValues);
        insertBefore.setFilteringMode(FilteringMode.CONTAINS);

        // A loaded item that already has insertAfter starts with this combo disabled.
        if (!Strings.isNullOrEmpty((String) insertAfter.getValue())) {
            insertBefore.setEnabled(false);
        }

        insertBefore.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {

            // This runs on every change, including clearing, before the sibling is toggled.
            // Passing true marks the change as coming from insertBefore.
            designPage.updateItemPlacement(menuItem, true);

            String property = (String) e.getProperty().getValue();
            // Null or empty re-enables the sibling. For example, choosing "x" disables
            // insertAfter, and clearing back to empty enables it again.
            if (!Strings.isNullOrEmpty(property)) {
                insertAfter.setEnabled(false);
            } else {
                insertAfter.setEnabled(true);
            }
        });
    }

    private void initInsertAfterField(ComboBox insertAfter, ComboBox insertBefore) {

        String value = (String) insertAfter.getValue();
        if (!Strings.isNullOrEmpty(value) && !knownValues.contains(value)) {
            knownValues.add(value);
        }

        insertAfter.addItems(knownValues);
        insertAfter.setFilteringMode(FilteringMode.CONTAINS);

        if (!Strings.isNullOrEmpty((String) insertBefore.getValue())) {
            insertAfter.setEnabled(false);
        }

        insertAfter.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {

            // Passing false marks the change as coming from insertAfter; otherwise this mirrors
            // the insertBefore listener.
            designPage.updateItemPlacement(menuItem, false);

            String property = (String) e.getProperty().getValue();
            if (!Strings.isNullOrEmpty(property)) {
                insertBefore.setEnabled(false);
            } else {
                insertBefore.setEnabled(true);
            }
        });
    }

    protected abstract void buildFields(StudioForm form);

    @Override
    public void apply() {
        try {
            form.commit();
        } catch (FieldGroup.CommitException e) {
            // join all field validation messages into a single exception
            StringBuilder sb = new StringBuilder(e.getMessage() + ":");
            // Each invalid field adds a "</br>" and its message, giving "msg:</br>m1</br>m2" for
            // two failing fields.
            for (InvalidValueException exception : e.getInvalidFields().values()) {
                sb.append("</br>").append(exception.getMessage());
            }
            throw new InvalidValueException(sb.toString());
        }
    }

    @Override
    public void discardChanges() {
        // This runs the same commit as apply, so it writes field values into menuItem and can
        // throw the combined InvalidValueException.
        apply();
    }

    @Override
    public void focus() {

    }
}
