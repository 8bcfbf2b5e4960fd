/*
 * Wraps a text field, a trailing icon button and optional extra icon buttons as one String-valued
 * custom field. Each button validates the text and then runs an Action on it. Validators, the
 * required flag, the data source, listeners and focus are delegated to the inner text field. An
 * invalid value stops the action and shows a "Validation error" notification instead. When
 * disableButtonOnEmptyInput is set through setDisableButtonOnEmptyInput, the text listener and
 * setEnabled keep the main button disabled while the text is empty.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.Validator;
import com.vaadin.data.Validator.EmptyValueException;
import com.vaadin.server.FontIcon;
import com.vaadin.server.Resource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Component;
import com.vaadin.ui.Component.Listener;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public class LocalizableTextField extends CustomField<String> {

    /**
     * When true, the main button is enabled only while the text is non-empty. The value-change
     * listener, setEnabled and setDisableButtonOnEmptyInput all read this flag.
     */
    boolean disableButtonOnEmptyInput = false;

    /**
     * Receives the click event and the raw text of the inner field, after validation has passed.
     */
    public interface Action {
        void actionPerformed(Button.ClickEvent event, String value);
    }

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
        // Shows a null data-source value as an empty box instead of a null placeholder.
        textField.setNullRepresentation("");
        textField.addValueChangeListener(new ValueChangeListener() {
            @Override
            public void valueChange(ValueChangeEvent event) {
                markAsDirty();
                // With the flag off, the listener leaves the button state alone so that setEnabled
                // alone controls it.
                if(!disableButtonOnEmptyInput)
                    return;
                if(Strings.isNullOrEmpty(textField.getValue()))
                    button.setEnabled(false);
                else
                    button.setEnabled(true);
            }
        });
        content.addComponent(textField);
        content.setExpandRatio(textField, 1);

        button = new StudioButton();
        button.setStyleName("localizable-field-button");
        button.setIcon(StudioMoon.LOCAL);

        // A negative tab index keeps the button out of keyboard tab order.
        button.setTabIndex(-2);
        content.addComponent(button);
        if (action != null) {
            addAction(action);
        }
    }

    @Override
    public void setRequired(boolean required) {
        textField.setRequired(required);
    }

    @Override
    public void setRequiredError(String errorMessage) {
        textField.setRequiredError(errorMessage);
    }

    @Override
    public void addValidator(Validator validator) {
        textField.addValidator(validator);
    }

    public Collection<Validator> getValidators() {
        return textField.getValidators();
    }

    public void validate()  {
        textField.validate();
    }

    protected Component initContent() {
        return content;
    }

    /**
     * Inserts one button per map entry, in the map's iteration order, between the text field at
     * index 0 and the main button. With two entries the layout becomes text field, extra 1, extra
     * 2, main button. Each call starts again at index 1, so buttons from a later call appear
     * before earlier ones.
     */
    public void addExtraAction(Map<FontIcon,Action> extraActions)    {
        int index = 1;
        for(Map.Entry actEntry : extraActions.entrySet())   {
            Button extraButton = new StudioButton();
            extraButton.setStyleName("localizable-extra-button");
            extraButton.setIcon((Resource)actEntry.getKey());
            extraButton.setTabIndex(-2);
            content.addComponent(extraButton, index);
            index++;

            // The lambda is cast to an intersection with Serializable so that the listener can be
            // serialized along with the component.
            extraButton.addClickListener((ClickListener & Serializable) event -> {
                try {
                    // validate throws InvalidValueException when a validator or the required check
                    // fails. The action is skipped and only the notification is shown.
                    validate();
                    ((Action)actEntry.getValue()).actionPerformed(event, textField.getValue());
                } catch (Validator.InvalidValueException e) {
                    CubaNotificationsManager.showNotification("Validation error", e.getMessage());
                }
            });
        }
    }

    public void addAction(Action action) {
        button.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                try {
                    validate();
                    // Receives the raw inner value, not getValue, so empty text reaches the action
                    // as "" rather than null.
                    action.actionPerformed(event, textField.getValue());
                } catch (Validator.InvalidValueException e) {
                    CubaNotificationsManager.showNotification("Validation error", e.getMessage());
                }
            }
        });
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public String getValue() {
        // Maps the inner field's "" to null, so callers see null for an empty box.
        return Strings.emptyToNull(textField.getValue());
    }

    @Override
    public void setValue(String newValue) {
        textField.setValue(Strings.nullToEmpty(newValue));
    }

    @Override
    public void addValueChangeListener(ValueChangeListener listener) {
        textField.addValueChangeListener(listener);
    }

    public void setPropertyDataSource(Property property) {
        textField.setPropertyDataSource(property);
    }

    public Property getPropertyDataSource() {

        return textField.getPropertyDataSource();
    }

    @Override
    public void setImmediate(boolean immediate) {
        textField.setImmediate(immediate);
    }

    @Override
    public void setReadOnly(boolean ReadOnly) {
        // Read-only mode locks the main button as well, while setTextInputAllowed locks only the
        // text.
        textField.setReadOnly(ReadOnly);
        button.setReadOnly(ReadOnly);
    }

    @Override
    public boolean isReadOnly() {
        return textField.isReadOnly();
    }

    public boolean isImmediate() {
        return textField.isImmediate();
    }

    public void addListener(Listener listener) {
        textField.addListener(listener);
    }

    /**
     * Commits the inner field first. After that, if this wrapper is marked required and the inner
     * value is null, an EmptyValueException is thrown with the required error message.
     */
    @Override
    public void commit() {
        textField.commit();

        if (isRequired()) {
            if (textField.getValue() == null) {
                throw new EmptyValueException(getRequiredError());
            }
        }
    }

    public void setEnabledTextField(boolean enabled)  {
        textField.setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled)  {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        // Disabling always turns off both parts. Enabling with empty input and the flag set
        // returns early, so the button stays in whatever state the listener left it, usually
        // disabled.
        if(enabled)  {
            if (isEmptyInput() && disableButtonOnEmptyInput) {
                return;
            }
        }
        button.setEnabled(enabled);
    }

    public void setTextInputAllowed(boolean textInputAllowed) {
        // Uses read-only rather than disabled, so the buttons stay clickable while typing is
        // blocked.
        textField.setReadOnly(!textInputAllowed);
    }

    private boolean isEmptyInput()  {
        return Strings.isNullOrEmpty(textField.getValue());
    }

    public void setDisableButtonOnEmptyInput(boolean disableButtonOnEmptyInput) {
        this.disableButtonOnEmptyInput = disableButtonOnEmptyInput;
        // Applies the flag right away to the current text. Turning the flag off does not re-enable
        // the button; the next text change or setEnabled call does that.
        if(disableButtonOnEmptyInput && isEmptyInput())    {
            button.setEnabled(false);
        }
    }

    @Override
    public void focus() {
        textField.focus();
    }

    public void setTabIndex(int tabIndex)   {
        textField.setTabIndex(tabIndex);
    }

}
