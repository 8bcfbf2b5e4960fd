/*
 * Vertical panel that builds shared editing fields for a single MenuItem: a style name box, an
 * icon picker, and an insert-after and insert-before pair that exclude each other. The two insert
 * combos offer the shared menuItemNames list as choices. On every change, each asks the controller
 * to reposition the edited item, then enables or disables the opposite field, which it finds
 * through the FieldContainer. app and project are package-visible so that IconPickerAction and the
 * message editing classes can reach them.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.ui.md.MenuDesignPage;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.attribute.FieldContainer;
import com.telsaria.studio.ui.common.vaadin.PickerField;
import com.vaadin.data.Item;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

public class MenuItemLayout extends VerticalLayout {

    protected final Messages messages;

    /**
     * This is a shared, mutable list; the insert field builders append missing values to it, and
     * every other holder of the same list sees those additions.
     */
    protected final List<String> menuItemNames;

    private MenuDesignPage controller;

    private MenuItem menuItem;

    App app;
    Module project;

    public MenuItemLayout(Messages messages,
                              List<String> menuItemNames,
                              MenuDesignPage controller,
                              MenuItem menuItem,
                              App parentApp,
                              Module project) {
        this.messages = messages;
        this.menuItemNames = menuItemNames;
        this.controller = controller;
        this.menuItem = menuItem;
        this.app = parentApp;
        this.project = project;

        setStyleName("light");
        setWidth(100, Unit.PERCENTAGE);
        setMargin(true);
    }

    protected TextField createStyleField() {
        TextField styleField = new TextField();
        // A null style shows as an empty box instead of the text "null".
        styleField.setNullRepresentation("");
        styleField.setCaption(messages.getMessage("MenuItemPropertiesPanel.MenuItem.stylename"));
        return styleField;
    }

    /**
     * The value under insertAfterItemProperty is only added to the choices, and the combo's own
     * value is not set here. The opposite side is checked through the fixed "insertBefore"
     * property of newItem. skipReposition set to true suppresses the controller call on changes.
     */
    protected ComboBox createInsertAfterField(final FieldContainer insertBeforeResolver,
                                              Item newItem,
                                              Object insertAfterItemProperty,
                                              boolean skipReposition) {
        String insertAfterValue = (String) newItem.getItemProperty(insertAfterItemProperty).getValue();

        // A current value missing from the choices is appended, and an existing one is skipped;
        // for example, "reports" added to ["home", "admin"] becomes the third choice.
        if (!Strings.isNullOrEmpty(insertAfterValue) && !menuItemNames.contains(insertAfterValue)) {
            menuItemNames.add(insertAfterValue);
        }

        ComboBox insertAfterField =
                new ComboBox(messages.getMessage("MenuItemPropertiesPanel.MenuItem.insertAfter"),
                        menuItemNames);
        insertAfterField.setFilteringMode(FilteringMode.CONTAINS);
        @SuppressWarnings("unchecked")
        String after = (String) newItem.getItemProperty("insertBefore").getValue();
        if (!Strings.isNullOrEmpty(after)) {
            // create is disabled if theres is insertBefore
            insertAfterField.setEnabled(false);
        }

        // The opposite field is looked up through the resolver when the value changes, not when
        // this combo is built, so it may be added to the container later.
        insertAfterField.addValueChangeListener(event -> {
            if (!skipReposition) {
                // The boolean is false for insert-after changes and true for insert-before
                // changes.
                controller.repositionItem(menuItem, false);
            }

            Field insertBefore = insertBeforeResolver.getField("insertBefore");
            if (insertBefore == null) {
                // this is a case when there are no insertBefore field
                return;
            }

            String newValue = (String) event.getProperty().getValue();
            if (!Strings.isNullOrEmpty(newValue)) {
                // create is disabled if theres is insertBefore
                insertBefore.setEnabled(false);
            } else {
                // Clearing the after value re-enables insert-before, so switching sides means
                // emptying the current side first.
                insertBefore.setEnabled(true);
            }
        });

        return insertAfterField;
    }

    /**
     * Mirror of createInsertAfterField with the roles swapped: it disables itself when newItem has
     * an insertAfter value, passes true to repositionItem, and toggles the "insertAfter" field on
     * change.
     */
    protected ComboBox createInsertBeforeField(final FieldContainer insertBeforeResolver,
                                               Item newItem,
                                               Object insertBeforeItemProperty,
                                               boolean skipReposition) {

        String insertBeforeValue = (String) newItem.getItemProperty(insertBeforeItemProperty).getValue();

        if (!Strings.isNullOrEmpty(insertBeforeValue) && !menuItemNames.contains(insertBeforeValue)) {
            menuItemNames.add(insertBeforeValue);
        }

        ComboBox insertBeforeField = new ComboBox(
                messages.getMessage("MenuItemPropertiesPanel.MenuItem.insertBefore"),
                menuItemNames);
        insertBeforeField.setFilteringMode(FilteringMode.CONTAINS);
        @SuppressWarnings("unchecked")
        String before = (String) newItem.getItemProperty("insertAfter").getValue();
        if (!Strings.isNullOrEmpty(before)) {
            // create is disabled if theres is insertAfter
            insertBeforeField.setEnabled(false);
        }

        insertBeforeField.addValueChangeListener(event -> {
            if (!skipReposition) {
                controller.repositionItem(menuItem, true);
            }

            Field insertAfter = insertBeforeResolver.getField("insertAfter");
            if (insertAfter == null) {
                // this is a case when there are no insertAfter field
                return;
            }
            String newValue = (String) event.getProperty().getValue();
            if (!Strings.isNullOrEmpty(newValue)) {
                // create is disabled if theres is insertBefore
                insertAfter.setEnabled(false);
            } else {
                insertAfter.setEnabled(true);
            }
        });
        return insertBeforeField;
    }

    /**
     * Icon picker whose one action opens the icon editor; immediate mode sends a picked value to
     * the server at once.
     */
    protected Field createIconField() {
        PickerField iconContainerField = new PickerField(messages.getMessage("MenuItemPropertiesPanel.MenuItem.icon"));
        iconContainerField.setImmediate(true);

        // The action keeps this layout so it can reach app and project when clicked.
        PickerField.Action iconAction = new IconPickerAction(this, "iconAction", iconContainerField);
        iconAction.setIcon(FontAwesome.ELLIPSIS_H);
        iconContainerField.addAction(iconAction);

        return iconContainerField;
    }
}
