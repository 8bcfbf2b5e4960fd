/*
 * A picker field whose input starts as a masked password box, with one eye-icon action that
 * switches between masked and plain text. The switch builds a new inner field instead of changing
 * the old one. It saves the current value, data source and buffering, removes the old field from
 * the shared layout, creates the other kind and restores those settings. It then puts the new
 * field back at the front, before the action buttons. The button's icon records which mode is
 * showing, and its tooltip is flipped by comparing it with the show text.
 */
package com.telsaria.studio.ui.common.vaadin;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;

public class StudioPasswordField extends AbstractPickerField {

    /**
     * Tooltip texts for the toggle button. The click handler picks the next text by testing
     * equality with showDescription, so any other current text becomes showDescription.
     */
    protected String showDescription = "Show password";
    protected String hideDescription = "Hide password";

    public static final String TOGGLE_PASSWORD_ACTION_ID = "togglePasswordAction";

    public StudioPasswordField() {
        super();

        Action togglePasswordAction = new Action(TOGGLE_PASSWORD_ACTION_ID) {
            @Override
            protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
                Button actionBtn = pickerField.getActionButton(TOGGLE_PASSWORD_ACTION_ID);
                // Returns without any change if no button is registered under this id, for example
                // after removeAction.
                if (actionBtn == null) {
                    return;
                }

                Resource icon = actionBtn.getIcon();
                // Read through the wrapper's getValue, which reads the old inner field, so this
                // must happen before the field is replaced.
                String currValue = getValue();
                Property currProperty = textField.getPropertyDataSource();
                boolean buffered = textField.isBuffered();

                content.removeComponent(textField);

                // EYE means the input is masked now, so a plain TextField is made to reveal it;
                // any other icon switches back to a PasswordField.
                textField = icon == FontAwesome.EYE ? new TextField() : new PasswordField();
                // A fresh instance has none of the styling the base constructor applied, so it is
                // repeated here.
                textField.addStyleName("picker-input");
                textField.setImmediate(true);
                textField.setWidth(100, Unit.PERCENTAGE);

                // The value is set last, after the old data source and buffering are reattached,
                // so the typed text wins over what the data source supplies.
                textField.setPropertyDataSource(currProperty);
                textField.setBuffered(buffered);

                textField.setValue(currValue);

                // Index 0 keeps the input left of the action buttons, and expand ratio 1 lets it
                // take the remaining width.
                content.addComponent(textField, 0);
                content.setExpandRatio(textField, 1);

                actionBtn.setIcon(icon == FontAwesome.EYE ? FontAwesome.EYE_SLASH : FontAwesome.EYE);
                String description = actionBtn.getDescription();
                actionBtn.setDescription(showDescription.equals(description) ? hideDescription : showDescription);
            }
        };
        togglePasswordAction.setIcon(FontAwesome.EYE);
        togglePasswordAction.setDescription(showDescription);

        addAction(togglePasswordAction);
    }

    @Override
    public void createTextField() {
        // Called from the base constructor. The empty null representation makes a null value show
        // as an empty box instead of the default text.
        textField = new PasswordField();
        setNullRepresentation("");
    }

    /**
     * The cast holds for both field kinds the toggle creates, since PasswordField and TextField
     * are both AbstractTextField.
     */
    public void setNullRepresentation(String nullRepresentation) {
        ((AbstractTextField) textField).setNullRepresentation(nullRepresentation);
    }

    public String getNullRepresentation() {
        return ((AbstractTextField) textField).getNullRepresentation();
    }
}
