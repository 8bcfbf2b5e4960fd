/*
 * Picker action that switches a StudioPasswordField between masked and plain text. It swaps the
 * inner field for a PasswordField or a TextField, carries over the value, data source and
 * buffering, and then flips the button's icon and tooltip. The EYE icon marks the masked state.
 */
package com.telsaria.studio.ui.common.vaadin;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;

class TogglePasswordAction extends AbstractPickerField.Action {
    final StudioPasswordField owner;

    TogglePasswordAction(StudioPasswordField studioPasswordField, String caption) {
        super(caption);
        owner = studioPasswordField;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField source) {
        // Does nothing if the owner has no button registered under this id.
        AbstractComponent btn = source.getActionButton("togglePasswordAction");
        if (btn == null) {
            return;
        }

        // The state is read before the old field is removed and discarded.
        Resource icon = btn.getIcon();
        String value = owner.getValue();
        Property dataSource = owner.textField.getPropertyDataSource();
        boolean buffered = owner.textField.isBuffered();

        // replace field
        owner.content.removeComponent(owner.textField);
        // The icon is compared by identity. EYE gives plain text, and any other icon gives a
        // masked field.
        owner.textField = (icon == FontAwesome.EYE) ? new TextField() : new PasswordField();
        owner.textField.addStyleName("picker-input");
        owner.textField.setImmediate(true);
        owner.textField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        owner.textField.setPropertyDataSource(dataSource);
        owner.textField.setBuffered(buffered);
        owner.textField.setValue(value);
        // put the new field back in place
        owner.content.addComponent(owner.textField, 0);
        owner.content.setExpandRatio(owner.textField, 1);

        btn.setIcon((icon == FontAwesome.EYE) ? FontAwesome.EYE_SLASH : FontAwesome.EYE);
        String desc = btn.getDescription();
        // The description flips between the two texts. Any other text becomes showDescription.
        btn.setDescription(owner.showDescription.equals(desc) ? owner.hideDescription : owner.showDescription);
    }
}
