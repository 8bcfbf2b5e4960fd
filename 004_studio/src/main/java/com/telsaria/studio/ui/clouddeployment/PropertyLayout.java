/*
 * One editable property row: a key field, a value field and a minus button that removes the row
 * from its owning AppPropertiesLayout. Both fields are required and show the same error message,
 * taken from the owner's messages. getKey and getValue return the raw field text for the owner to
 * collect.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import java.util.Map;

class PropertyLayout extends HorizontalLayout {
    private final TextField nameField;
    private final TextField valueField;

    final AppPropertiesLayout owner;

    public PropertyLayout(AppPropertiesLayout owner, Map.Entry<String, Object> entry) {
        super();
        this.owner = owner;
        setWidth("100%");
        setSpacing(true);

        nameField = new TextField();
        nameField.setWidth("100%");
        nameField.setRequired(true);
        nameField.setRequiredError(owner.messages.getMessage("CloudDeploymentPropertiesPage.appPropertyRequiredError"));
        nameField.setImmediate(true);
        addComponent(nameField);
        // Expand ratios 3 and 1 split the spare width so that the key field gets three times as
        // much extra space as the value field.
        setExpandRatio(nameField, 3);

        valueField = new TextField();
        valueField.setWidth("100%");
        valueField.setRequired(true);
        valueField.setRequiredError(owner.messages.getMessage("CloudDeploymentPropertiesPage.appPropertyRequiredError"));
        valueField.setImmediate(true);
        addComponent(valueField);
        setExpandRatio(valueField, 1);

        Button removeButton = new StudioButton();
        removeButton.setIcon(FontAwesome.MINUS);
        removeButton.addClickListener(e -> this.owner.removeComponent(this));
        addComponent(removeButton);

        // A null entry gives an empty row. Otherwise the value is shown through toString, so the
        // entry's value must not be null.
        if (entry != null) {
            nameField.setValue(entry.getKey());
            valueField.setValue(entry.getValue().toString());
        }
    }

    public String getKey() {
        return nameField.getValue();
    }

    public String getValue() {
        return valueField.getValue();
    }

    /**
     * The key is checked first, so an empty key throws before the value is checked.
     */
    public void validate() {
        nameField.validate();
        valueField.validate();
    }
}
