/*
 * A form field that wraps a TextField and an action button in one horizontal layout. Value access,
 * validation, read-only state and data source calls go to the inner text field. getValue turns
 * empty text into null, and setValue turns null into empty text. Each button click validates the
 * field and then passes the raw text to its action, or shows a notification when validation fails.
 * An optional mode keeps the button disabled while the text is empty; the value listener,
 * setEnabled and setDisableButtonOnEmptyInput each maintain that mode.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Buffered;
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

public class LocalizableTextField extends CustomField<String>
{
    public interface Action {
        void actionPerformed(Button.ClickEvent event, String value);
    }
    private boolean disableButtonOnEmptyInput = false;
    private final HorizontalLayout content = new HorizontalLayout();
    protected TextField textField;
    private Button button;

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
        textField.setNullRepresentation("");
        // markAsDirty makes the wrapper repaint when the inner text changes; when the empty-input
        // option is on, the button also follows whether the text is empty.
        textField.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                markAsDirty();
                if (!disableButtonOnEmptyInput) {
                    return;
                }
                if (Strings.isNullOrEmpty(textField.getValue())) {
                    button.setEnabled(false);
                }
                else {
                    button.setEnabled(true);
                }
            }
        });

        content.addComponent(textField);
        content.setExpandRatio(textField, 1.0f);
        button = new StudioButton();
        button.setStyleName("localizable-field-button");
        button.setIcon(StudioMoon.LOCAL);
        button.setTabIndex(-2);
        content.addComponent(button);

        // The action is optional; addAction can be called later, and each call adds another click
        // listener to the same button.
        if (action != null) {
            addAction(action);
        }
    }

    public void setRequired(boolean required) {
        textField.setRequired(required);
    }

    public void setRequiredError(String requiredMessage) {
        textField.setRequiredError(requiredMessage);
    }

    public void addValidator(Validator validator) {
        textField.addValidator(validator);
    }

    public Collection<Validator> getValidators() {
        return textField.getValidators();
    }

    @Override
    public void validate() throws Validator.InvalidValueException {
        textField.validate();
    }

    @Override
    protected Component initContent() {
        return content;
    }

    /**
     * Extra buttons are inserted from layout index 1, right after the text field and before the
     * main button, in the map's iteration order. For example, two entries land at 1 and 2 and move
     * the main button to 3. A second call inserts again from index 1, ahead of the earlier extras.
     */
    public void addExtraAction(Map<FontIcon, Action> actions) {
        int idxToInsert = 1;
        for (Map.Entry<FontIcon, Action> entry : actions.entrySet()) {
            Button extraBtn = new StudioButton();
            extraBtn.setStyleName("localizable-extra-button");
            extraBtn.setIcon(entry.getKey());
            extraBtn.setTabIndex(-2);
            content.addComponent(extraBtn, idxToInsert);
            idxToInsert++;
            // The intersection cast makes the lambda implement Serializable as well as
            // ClickListener.
            extraBtn.addClickListener((Button.ClickListener & Serializable)
                    event -> {
                try {
                    validate();
                    entry.getValue().actionPerformed(event, textField.getValue());
                } catch (Validator.InvalidValueException e) {
                    App.tryShowNotification("Validation error", e.getMessage());
                }
            });
        }
    }

    public void addAction(final Action action) {
        button.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                try {
                    validate();
                    action.actionPerformed(event, textField.getValue());
                }
                catch (Validator.InvalidValueException e) {
                    App.tryShowNotification("Validation error", e.getMessage());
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
        // Empty text is reported as null, so callers never see an empty string.
        return Strings.emptyToNull(textField.getValue());
    }

    @Override
    public void setValue(String newValue) throws Property.ReadOnlyException {
        // A null value is stored as empty text, matching the null representation set on the inner
        // field.
        textField.setValue(Strings.nullToEmpty(newValue));
    }

    @Override
    public void addValueChangeListener(Property.ValueChangeListener listener) {
        textField.addValueChangeListener(listener);
    }

    public void setPropertyDataSource(Property newDataSource) {
        textField.setPropertyDataSource(newDataSource);
    }

    public Property getPropertyDataSource() {
        return textField.getPropertyDataSource();
    }

    public void setImmediate(boolean immediate) {
        textField.setImmediate(immediate);
    }

    public void setReadOnly(boolean readOnly) {
        // Read-only applies to both the text and the button, while setTextInputAllowed changes
        // only the text field.
        textField.setReadOnly(readOnly);
        button.setReadOnly(readOnly);
    }

    public boolean isReadOnly() {
        return textField.isReadOnly();
    }

    public boolean isImmediate() {
        return textField.isImmediate();
    }

    public void addListener(Component.Listener listener) {
        textField.addListener(listener);
    }

    @Override
    public void commit() throws Buffered.SourceException, Validator.InvalidValueException {
        // The inner field is committed first; the null check runs only after that commit succeeds.
        textField.commit();
        if (isRequired() && textField.getValue() == null) {
            throw new Validator.EmptyValueException(getRequiredError());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        // Disabling always reaches the button. Enabling reaches it only if there is text or the
        // empty-input option is off; for example, enabling an empty field with the option on
        // leaves the button disabled.
        if (enabled && (!isEmptyInput() || !disableButtonOnEmptyInput) || !enabled) {
            button.setEnabled(enabled);
        }
    }

    public void setTextInputAllowed(boolean allowed) {
        textField.setReadOnly(!allowed);
    }

    private boolean isEmptyInput() {
        return Strings.isNullOrEmpty(textField.getValue());
    }

    public void setDisableButtonOnEmptyInput(boolean disableButtonOnEmptyInput) {
        // Switching the option on disables the button right away when the text is empty, while
        // switching it off does not enable the button by itself.
        this.disableButtonOnEmptyInput = disableButtonOnEmptyInput;
        if (disableButtonOnEmptyInput && isEmptyInput()) {
            button.setEnabled(false);
        }
    }

    @Override
    public void focus() {
        textField.focus();
    }

    /**
     * The postfix is used to build the debug ids of both inner components.
     */
    public void setId(String postfix) {
        DebugIdHelper.setDebugId(button, "localizableBtn" + postfix);
        DebugIdHelper.setDebugId(textField, "localizableField" + postfix);
    }

    public void setTabIndex(int tabIndex) {
        textField.setTabIndex(tabIndex);
    }
}
