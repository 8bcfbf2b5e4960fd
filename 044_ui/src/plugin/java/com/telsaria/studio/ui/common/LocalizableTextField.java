/*
 * A Vaadin custom field that lays out a text input and a trailing button, plus optional extra icon
 * buttons, in one horizontal row. Most field methods (validation, data source, read-only,
 * listeners, focus) pass straight to the inner TextField, so these act on the text input rather
 * than on the wrapper. The value is reported with empty text as null. The main button can be kept
 * disabled while the text is empty; the flag for this is checked by the value change listener,
 * setEnabled and setDisableButtonOnEmptyInput.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.FontIcon;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public class LocalizableTextField extends CustomField<String> {

    /**
     * Callback for the buttons, given the click event and the field's text at the moment of the
     * click.
     */
    public interface Action {
        void actionPerformed(Button.ClickEvent event, String value);
    }

    /**
     * When true, the main button is disabled whenever the text is null or empty.
     */
    boolean disableButtonOnEmptyInput = false;

    private final HorizontalLayout content = new HorizontalLayout();
    protected TextField textField;
    Button button;

    public LocalizableTextField(String caption) {
        this(caption, null);
    }

    public LocalizableTextField(Action action) {
        this(null, action);
    }
    public LocalizableTextField(String caption, Action action) {
        content.setWidth("100%");
        content.setStyleName("localizable-field");

        setCaption(caption);

        textField = new TextField();
        textField.setStyleName("localizable-field-input");
        textField.setImmediate(true);
        textField.setWidth("100%");
        // A null value shows as blank text instead of Vaadin's default null representation.
        textField.setNullRepresentation("");
        // On each text change the main button is disabled only when the text is empty and the flag
        // is set, and enabled otherwise. The cast to an intersection with Serializable keeps the
        // lambda serializable along with the component.
        textField.addValueChangeListener(
                (Property.ValueChangeListener & Serializable) event -> {
                    if (isEmptyInput() && disableButtonOnEmptyInput)
                        button.setEnabled(false);
                    else button.setEnabled(true);
                }
        );
        content.addComponent(textField);
        // Expand ratio 1 gives all spare width to the text field and leaves the buttons at their
        // natural size.
        content.setExpandRatio(textField, 1);

        button = new StudioButton();
        button.setStyleName("localizable-field-button");
        button.setIcon(StudioMoon.LOCAL);
        // A negative tab index takes the button out of the keyboard tab sequence, so Tab moves
        // between inputs only.
        button.setTabIndex(-2);

        content.addComponent(button);

        if (action != null) {
            this.addAction(action);
        }

    }

    //Validators
    @Override
    public void setRequired(boolean required) {
        // The validation overrides go to the inner TextField, so required flags and validators are
        // checked against the text input.
        textField.setRequired(required);
    }

    @Override
    public void setRequiredError(String requiredError) {
        textField.setRequiredError(requiredError);
    }

    @Override
    public void addValidator(Validator validator) {
        textField.addValidator(validator);
    }

    @Override
    public Collection<Validator> getValidators() {
        return textField.getValidators();
    }

    @Override
    public void validate() {
        textField.validate();
    }

    @Override
    protected Component initContent() {
        return content;
    }

    //Adding extra buttons
    public void addExtraAction(Map<FontIcon, Action> actions) {
        // Extra buttons are inserted from position 1, right after the text field at 0, which
        // pushes the main button right. With two map entries they land at 1 and 2 and the main
        // button ends at 3, in the map's iteration order.
        int index = 1;
        for (Map.Entry<FontIcon, Action> entry : actions.entrySet()) {
            Button button = new StudioButton();
            button.setStyleName("localizable-extra-button");
            button.setIcon(entry.getKey());
            button.setTabIndex(-2);

            this.content.addComponent(button, index);
            index++;
            // Each click validates first, and on failure shows the message as a notification
            // without calling the action. The action receives the raw text, which may be an empty
            // string, unlike addAction.
            button.addClickListener((Button.ClickListener & Serializable) event -> {
                try {
                    this.validate();
                    entry.getValue().actionPerformed(event, textField.getValue());
                } catch (Validator.InvalidValueException e) {
                    CubaNotificationsManager.showNotification("Validation error", e.getMessage());
                }
            });
        }
    }


    //Adding click listener
    public void addAction(Action action) {
        // Each call attaches one more listener. The value passed comes from getValue(), so empty
        // text arrives as null.
        button.addClickListener(event -> action.actionPerformed(event, this.getValue()));
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public String getValue() {
        // Empty text is reported as null, e.g. "" gives null and "abc" gives "abc".
        return Strings.emptyToNull(textField.getValue());
    }

    @Override
    public void setValue(String newFieldValue) {
        // Null is written as "", so setValue(null) followed by getValue() returns null.
        textField.setValue(Strings.nullToEmpty(newFieldValue));
    }

    @Override
    public void addValueChangeListener(Property.ValueChangeListener listener) {
        textField.addValueChangeListener(listener);
    }

    @Override
    public void setPropertyDataSource(Property newDataSource) {
        textField.setPropertyDataSource(newDataSource);
    }

    @Override
    public Property getPropertyDataSource() {
        return textField.getPropertyDataSource();
    }

    @Override
    public void setImmediate(boolean immediate) {
        textField.setImmediate(immediate);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        textField.setReadOnly(readOnly);
        // Read-only covers the input and the main button; extra buttons keep their state.
        button.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() {
        return textField.isReadOnly();
    }

    @Override
    public boolean isImmediate() {
        return textField.isImmediate();
    }

    @Override
    public void addListener(Listener listener) {
        textField.addListener(listener);
    }

    @Override
    public void commit() {
        textField.commit();
        if (this.isRequired() && textField.getValue() == null) {
            throw new Validator.EmptyValueException(this.getRequiredError());
        }
    }

    public void setEnabledTextField(boolean enabled) {
        textField.setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);

        // The button follows the enabled state, except when enabling while the text is empty with
        // the flag set. For example, setEnabled(true) on an empty field with the flag on leaves
        // the button disabled.
        if (!enabled || !isEmptyInput() || !disableButtonOnEmptyInput) {
            button.setEnabled(enabled);
        }
    }

    public void setTextInputAllowed(boolean textInputAllowed) {
        // Only the input becomes read-only; the buttons stay clickable.
        textField.setReadOnly(!textInputAllowed);
    }

    private boolean isEmptyInput() {
        return Strings.isNullOrEmpty(textField.getValue());
    }

    /**
     * Disables the button if text field is empty.
     * Disabled by default.
     *
     * @param disableButtonOnEmptyInput disable button if true
     */
    public void setDisableButtonOnEmptyInput(boolean disableButtonOnEmptyInput) {
        this.disableButtonOnEmptyInput = disableButtonOnEmptyInput;

        // This only ever disables. Turning the flag off does not re-enable the button; that waits
        // for the next text change or setEnabled(true).
        if (disableButtonOnEmptyInput && isEmptyInput()) {
            button.setEnabled(false);
        }
    }

    @Override
    public void focus() {
        textField.focus();
    }

    @Override
    public void setTabIndex(int tabIndex) {
        // Only the input gets the tab index; the buttons keep their negative one.
        textField.setTabIndex(tabIndex);
    }
}
