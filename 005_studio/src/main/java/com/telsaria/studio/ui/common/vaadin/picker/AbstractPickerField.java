/*
 * A custom string field built from a horizontal layout. The layout holds an input field made by
 * the subclass in createTextField, followed by one button per added Action. Value, validation,
 * required state, errors, data source, buffering and focus calls all go to the inner textField,
 * not to the CustomField's own state. Buttons are tracked by action id. A click calls the action
 * with this picker, so the action can find its own button or replace textField. Because textField
 * can be replaced, each delegate reads the field on every call.
 */
package com.telsaria.studio.ui.common.vaadin.picker;

import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Buffered;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.converter.Converter;
import com.vaadin.server.ErrorHandler;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.FontIcon;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.vaadin.hene.popupbutton.PopupButton;

public abstract class AbstractPickerField extends CustomField<String> {

    protected final HorizontalLayout content;
    /**
     * Assigned by createTextField during construction. Subclasses may replace it later, as long as
     * they also swap it in content.
     */
    protected AbstractField<String> textField;

    /**
     * Kept in insertion order, and getAction returns the first match. A repeated id replaces the
     * earlier entry in actionButtons, while both buttons stay in the layout.
     */
    private List<Action> actions = new LinkedList<>();
    private Map<String, Button> actionButtons = new HashMap<>();

    public AbstractPickerField() {
        super();
        setStyleName("picker-field");

        content = new HorizontalLayout();
        content.setWidth("100%");

        // Runs inside the superclass constructor, before a subclass's own field initializers. It
        // must assign textField, because the next line uses it.
        createTextField();
        textField.addStyleName("picker-input");
        textField.setImmediate(true);
        textField.setWidth(100, Unit.PERCENTAGE);

        // Added first, so buttons from addAction always follow the input.
        content.addComponent(textField);
        content.setExpandRatio(textField, 1);
    }

    public abstract void createTextField();

    public void addAction(Action action) {
        actions.add(action);

        Button actionBtn;
        // Popup actions get a PopupButton; all others get a plain StudioButton.
        if (action.isPopup()) {
            actionBtn = new PopupButton();
        } else {
            actionBtn = new StudioButton();
        }
        actionBtn.setStyleName("picker-action-btn");
        // Icon, caption and description are copied once here, so changing the Action afterwards
        // does not update its button.
        if (action.getIcon() != null) {
            actionBtn.setIcon(action.getIcon());
        }
        if (StringUtils.isNotBlank(action.getCaption())) {
            actionBtn.setCaption(action.getCaption());
        }
        if (StringUtils.isNotBlank(action.getDescription())) {
            actionBtn.setDescription(action.getDescription());
        }
        // A negative tab index keeps the buttons out of the keyboard tab order, so tabbing moves
        // between inputs.
        actionBtn.setTabIndex(-2);
        content.addComponent(actionBtn);

        // Marks that at least one button exists; removeAction removes this style once no buttons
        // remain.
        addStyleName("has-children");

        actionBtn.addClickListener(event ->
                action.actionPerformed(event, this));

        actionButtons.put(action.getId(), actionBtn);
    }

    @Nullable
    public Button getActionButton(String id) {
        // Returns null when no button is registered under the id.
        return actionButtons.get(id);
    }

    @Nullable
    public Action getAction(String id) {
        return actions.stream()
                .filter(action -> Objects.equals(id, action.getId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Removes the button from the layout and the map, then removes the action from the list. It
     * returns false for an unknown id, otherwise the result of removing the action from the list.
     */
    public boolean removeAction(String id) {
        Action action = getAction(id);
        if (action != null) {
            Button actionBtn = actionButtons.get(action.getId());
            if (actionBtn != null) {
                content.removeComponent(actionBtn);
                actionButtons.remove(action.getId());

                if (actionButtons.isEmpty()) {
                    removeStyleName("has-children");
                }
            }
            return actions.remove(action);
        }
        return false;
    }

    @Override
    protected Component initContent() {
        return content;
    }

    @Override
    public Class<? extends String> getType() {
        return String.class;
    }

    @Override
    public void setId(String id) {
        // The id goes onto the inner input so it identifies the actual input, and getId reads it
        // back from there.
        textField.setId(id);
    }

    @Override
    public String getValue() {
        // Reads the inner field directly, so the value reflects what is typed, not any value
        // cached by CustomField.
        return textField.getValue();
    }

    @Override
    public void setValue(String newFieldValue) throws Property.ReadOnlyException, Converter.ConversionException {
        textField.setValue(newFieldValue);
    }

    @Override
    public void setComponentError(ErrorMessage componentError) {
        textField.setComponentError(componentError);
    }

    public ErrorMessage getComponentError() {
        return textField.getComponentError();
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        textField.setErrorHandler(errorHandler);
    }

    public ErrorHandler getErrorHandler() {
        return textField.getErrorHandler();
    }

    public ErrorMessage getErrorMessage() {
        return textField.getErrorMessage();
    }

    @Override
    public void addValueChangeListener(Property.ValueChangeListener listener) {
        textField.addValueChangeListener(listener);
    }

    @Override
    public void setRequired(boolean required) {
        textField.setRequired(required);
    }

    @Override
    public boolean isRequired() {
        return textField.isRequired();
    }

    @Override
    public void setRequiredError(String requiredMessage) {
        textField.setRequiredError(requiredMessage);
    }

    @Override
    public String getRequiredError() {
        return textField.getRequiredError();
    }

    @Override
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

    public void setPropertyDataSource(Property newDataSource) {
        textField.setPropertyDataSource(newDataSource);
    }

    public Property getPropertyDataSource() {
        return textField.getPropertyDataSource();
    }

    @Override
    public void setImmediate(boolean immediate) {
        textField.setImmediate(immediate);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Read-only applies to every action button as well. isReadOnly reports only the input's
        // state.
        textField.setReadOnly(readOnly);
        for (Component actionBtn : actionButtons.values()) {
            actionBtn.setReadOnly(readOnly);
        }
    }

    @Override
    public boolean isReadOnly() {
        return textField.isReadOnly();
    }

    public boolean isImmediate() {
        return textField.isImmediate();
    }

    @Override
    public void commit() throws Buffered.SourceException, Validator.InvalidValueException {
        textField.commit();
    }

    @Override
    public void focus() {
        textField.focus();
    }

    @Override
    public String getId() {
        return textField.getId();
    }

    public void setEnabledTextField(boolean enabled) {
        textField.setEnabled(enabled);
    }

    public boolean isBuffered() {
        return textField.isBuffered();
    }

    public void setBuffered(boolean buffered) {
        textField.setBuffered(buffered);
    }

    public void setInputPrompt(String inputPrompt) {
        // Only TextField instances get a prompt; any other field type is left unchanged.
        if (textField instanceof TextField) {
            ((TextField) textField).setInputPrompt(inputPrompt);
        }
    }

    /**
     * Description of one picker button: an id for lookup, plus an optional icon, caption, tooltip
     * and popup flag, all read when the action is added.
     */
    public static abstract class Action {

        private final String id;
        private FontIcon icon;
        private String caption;
        private String description;

        private boolean isPopup;

        public Action(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Nullable
        public FontIcon getIcon() {
            return icon;
        }

        public void setIcon(@Nullable FontIcon icon) {
            this.icon = icon;
        }

        @Nullable
        public String getCaption() {
            return caption;
        }

        public void setCaption(@Nullable String caption) {
            this.caption = caption;
        }

        @Nullable
        public String getDescription() {
            return description;
        }

        public void setDescription(@Nullable String description) {
            this.description = description;
        }

        public boolean isPopup() {
            return isPopup;
        }

        public void setPopup(boolean popup) {
            isPopup = popup;
        }

        /**
         * Receives the owning picker so it can reach its button or inner field.
         */
        protected abstract void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField);
    }
}
