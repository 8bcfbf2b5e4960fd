/*
 * Base layout for menu-item property editors, with factory methods for the fields a subclass puts
 * into its PropertiesTable. It builds the style-name text field, the icon picker, and the linked
 * insert-before/insert-after combo boxes. Both combo boxes draw choices from the shared itemIds
 * list. Filling either one disables the other, which is looked up in the table when the value
 * changes. CaptionField is a button that opens a localized-message editor for the item's menu
 * caption key.
 */
package com.telsaria.studio.ui.md;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.ed.attr.PropertiesTable;
import com.telsaria.studio.ui.sd.layout.IconEditor;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AbstractMenuItemLayout extends VerticalLayout {

    protected final Messages msg;
    protected final List<String> itemIds; //for filtering
    private MenuDesignPage menuDesignPage;
    private MenuItem item;
    App app;
    protected Module module;

    /**
     * Only stores its collaborators and sets a light style at full width; the fields are built
     * later, on demand, through the create methods.
     */
    public AbstractMenuItemLayout(Messages msg, List<String> itemIds, MenuDesignPage menuDesignPage, MenuItem item, App app, Module module) {
        this.msg = msg;
        this.itemIds = itemIds;
        this.menuDesignPage = menuDesignPage;
        this.item = item;
        this.app = app;
        this.module = module;
        setStyleName("light");
        setWidth(100, Sizeable.Unit.PERCENTAGE);
    }

    protected TextField createStyleNameField() {
        TextField styleNameField = new TextField();
        // The empty null representation lets a missing style name show as an empty box.
        styleNameField.setNullRepresentation("");
        styleNameField.setCaption(msg.get("MenuItemPropertiesPanel.MenuItem.stylename"));
        return styleNameField;
    }

    /**
     * Reads the current value from fieldItem under propertyId and adds it to itemIds if it is
     * missing, so it remains selectable. The insert-before value is always read from the fixed
     * "insertBefore" property.
     */
    protected ComboBox createInsertAfterField(PropertiesTable props, Item fieldItem, Object propertyId, boolean activating) {
        String value = (String) fieldItem.getItemProperty(propertyId).getValue();
        if (!Strings.isNullOrEmpty(value) && !itemIds.contains(value)) {
            itemIds.add(value);
        }

        ComboBox insertAfterField = new ComboBox(msg.get("MenuItemPropertiesPanel.MenuItem.insertAfter"), itemIds);
        insertAfterField.setFilteringMode(FilteringMode.CONTAINS);

        if (!Strings.isNullOrEmpty((String) fieldItem.getItemProperty("insertBefore").getValue())) {
            insertAfterField.setEnabled(false);
        }

        // When activating is true, changes are not passed to the design page. The sibling field is
        // looked up in props when each event fires, and the listener returns early if that field
        // is not in the table yet.
        insertAfterField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            if (!activating) {
                menuDesignPage.handleInsertAttributeChange(item, false);
            }

            Field insertBefore = props.getField("insertBefore");
            if (insertBefore == null) {
                return;
            }

            if (!Strings.isNullOrEmpty((String) event.getProperty().getValue())) {
                insertBefore.setEnabled(false);
            } else {
                insertBefore.setEnabled(true);
            }
        });

        return insertAfterField;
    }

    /**
     * Same as createInsertAfterField with the roles swapped. The design page is told true for an
     * insert-before change, and a non-empty value disables the "insertAfter" field in props.
     */
    protected ComboBox createInsertBeforeField(PropertiesTable props, Item fieldItem, Object propertyId, boolean activating) {
        String value = (String) fieldItem.getItemProperty(propertyId).getValue();
        if (!Strings.isNullOrEmpty(value) && !itemIds.contains(value)) {
            itemIds.add(value);
        }
        ComboBox insertBeforeField = new ComboBox(msg.get("MenuItemPropertiesPanel.MenuItem.insertBefore"), itemIds);
        insertBeforeField.setFilteringMode(FilteringMode.CONTAINS);

        if (!Strings.isNullOrEmpty((String) fieldItem.getItemProperty("insertAfter").getValue())) {
            insertBeforeField.setEnabled(false);
        }

        insertBeforeField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            if (!activating) {
                menuDesignPage.handleInsertAttributeChange(item, true);
            }

            Field insertAfter = props.getField("insertAfter");
            if (insertAfter == null) {
                return;
            }

            if (!Strings.isNullOrEmpty((String) event.getProperty().getValue())) {
                insertAfter.setEnabled(false);
            } else {
                insertAfter.setEnabled(true);
            }
        });

        return insertBeforeField;
    }

    /**
     * The field is immediate, so a picked icon is sent to the server at once; the ellipsis action
     * holds this layout and the field.
     */
    protected Field createIconField() {
        PickerField iconField = new PickerField();
        iconField.setCaption(msg.get("MenuItemPropertiesPanel.MenuItem.icon"));
        iconField.setImmediate(true);
        AbstractPickerField.Action iconAction = new MenuLayoutIconAction(this, "iconAction", iconField);

        iconAction.setIcon(FontAwesome.ELLIPSIS_H);
        iconField.addAction(iconAction);

        return iconField;
    }

    protected class CaptionField extends CustomField {
        private final Button button;
        private LocMessageEditor messageEditor;

        public CaptionField(Item item, LocMessageEditor messageEditor) {
            this.messageEditor = messageEditor;
            setCaption("Caption");
            button = new StudioButton("edit", new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    String screenId = (String) item.getItemProperty("id").getValue();
                    if (StringUtils.isBlank(screenId)) {
                        Property screenProperty = item.getItemProperty("screen");
                        screenId = screenProperty == null ? "null" : (String) screenProperty.getValue();
                    }

                    if (CaptionField.this.messageEditor.editMainMessage(module, "msg://menu-config." + screenId)) {
                        app.showWindow(CaptionField.this.messageEditor);
                    }
                }
            });

            button.setStyleName("small");
        }

        /**
         * The declared type is Object.class, and initContent returns the button built in the
         * constructor.
         */
        @Override
        public Class<?> getType() {
            return Object.class;
        }

        protected Component initContent() {
            return button;
        }
    }
}
