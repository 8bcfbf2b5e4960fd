/*
 * A custom field that pairs a filtering ComboBox with action buttons. It keeps its actions in a
 * list and its buttons in a map by id, as the string picker does, but its value can be any object.
 * Every button is a plain StudioButton, and a click passes the combo box's current selection to
 * the action. Item, caption, filtering, page-length, value, validation and data-source calls all
 * go straight to the combo box, which is the only input and is never replaced.
 */
package com.telsaria.studio.ui.common.vaadin.picker;

import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Buffered;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.FontIcon;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class LookupPickerField extends CustomField<Object> {

    private final HorizontalLayout content;
    /**
     * Holds the real value and items; the CustomField's own value is bypassed by the overridden
     * getters and setters.
     */
    protected ComboBox comboBox;

    /**
     * Insertion order decides which action getAction returns for a repeated id. The map keeps only
     * the latest button per id.
     */
    private List<Action> actions = new LinkedList<>();
    private Map<String, Button> actionButtons = new HashMap<>();

    public LookupPickerField() {
        super();
        setStyleName("lookup-picker-field");

        content = new HorizontalLayout();
        content.setWidth("100%");

        // Immediate mode sends each selection change to the server straight away.
        comboBox = new ComboBox();
        comboBox.setStyleName("picker-combo-box");
        comboBox.setImmediate(true);
        comboBox.setWidth(100, Unit.PERCENTAGE);

        content.addComponent(comboBox);
        content.setExpandRatio(comboBox, 1);
    }

    /**
     * Chains to the no-argument constructor first, so the layout exists before the caption is set.
     */
    public LookupPickerField(String caption) {
        this();
        setCaption(caption);
    }

    /**
     * Icon, caption and description are copied once when the button is built, so later changes to
     * the Action do not reach the button.
     */
    public void addAction(Action action) {
        actions.add(action);

        Button actionBtn = new StudioButton();
        actionBtn.setStyleName("lookup-picker-action-btn");
        if (action.getIcon() != null) {
            actionBtn.setIcon(action.getIcon());
        }
        if (StringUtils.isNotBlank(action.getCaption())) {
            actionBtn.setCaption(action.getCaption());
        }
        if (StringUtils.isNotBlank(action.getDescription())) {
            actionBtn.setDescription(action.getDescription());
        }
        // A negative tab index keeps the buttons out of the keyboard tab order.
        actionBtn.setTabIndex(-2);
        content.addComponent(actionBtn);

        addStyleName("has-children");

        // The selection is read at click time, so the action sees the current choice, or null when
        // nothing is selected.
        actionBtn.addClickListener(event ->
                action.actionPerformed(event, comboBox.getValue()));

        actionButtons.put(action.getId(), actionBtn);
    }

    @Nullable
    public Button getActionButton(String id) {
        // Returns null if no button was added under the id.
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
     * Returns false for an unknown id. Otherwise it removes the button and clears the has-children
     * style once the map is empty, then returns whether the action was removed from the list.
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

    public void setNullSelectionAllowed(boolean nullSelectionAllowed) {
        comboBox.setNullSelectionAllowed(nullSelectionAllowed);
    }

    @Override
    protected Component initContent() {
        return content;
    }

    @Override
    public Class<?> getType() {
        // The value is an untyped item id from the combo box, so the declared type is Object.
        return Object.class;
    }

    @Override
    public void setId(String id) {
        // The id is set on the combo box so it marks the real input; getId reads it back from
        // there.
        comboBox.setId(id);
    }

    public void setFilteringMode(FilteringMode filteringMode) {
        comboBox.setFilteringMode(filteringMode);
    }

    @Override
    public Object getValue() {
        return comboBox.getValue();
    }

    /**
     * The item methods below change the combo box's own item list; they do not change the actions.
     */
    public boolean removeAllItems() {
        return comboBox.removeAllItems();
    }

    public Item addItem(Object itemId) {
        return comboBox.addItem(itemId);
    }

    public boolean containsId(Object itemId) {
        return comboBox.containsId(itemId);
    }

    public boolean removeItem(Object itemId) {
        return comboBox.removeItem(itemId);
    }

    @Override
    public void setValue(Object newValue) {
        comboBox.setValue(newValue);
    }

    @Override
    public void addValueChangeListener(Property.ValueChangeListener listener) {
        comboBox.addValueChangeListener(listener);
    }

    @Override
    public void setRequired(boolean required) {
        comboBox.setRequired(required);
    }

    @Override
    public void setRequiredError(String requiredMessage) {
        comboBox.setRequiredError(requiredMessage);
    }

    @Override
    public void addValidator(Validator validator) {
        comboBox.addValidator(validator);
    }

    public Collection<Validator> getValidators() {
        return comboBox.getValidators();
    }

    @Override
    public void validate() throws Validator.InvalidValueException {
        comboBox.validate();
    }

    public void setPropertyDataSource(Property newDataSource) {
        comboBox.setPropertyDataSource(newDataSource);
    }

    public Property getPropertyDataSource() {
        return comboBox.getPropertyDataSource();
    }

    @Override
    public void setImmediate(boolean immediate) {
        comboBox.setImmediate(immediate);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Read-only applies to each action button too, while isReadOnly reports only the combo
        // box.
        comboBox.setReadOnly(readOnly);
        for (Component actionBtn : actionButtons.values()) {
            actionBtn.setReadOnly(readOnly);
        }
    }

    @Override
    public boolean isReadOnly() {
        return comboBox.isReadOnly();
    }

    public boolean isImmediate() {
        return comboBox.isImmediate();
    }

    @Override
    public void commit() throws Buffered.SourceException, Validator.InvalidValueException {
        comboBox.commit();
    }

    @Override
    public void focus() {
        comboBox.focus();
    }

    @Override
    public String getId() {
        return comboBox.getId();
    }

    public Collection<?> getItemIds() {
        return comboBox.getItemIds();
    }

    public void setItemCaptionMode(AbstractSelect.ItemCaptionMode mode) {
        comboBox.setItemCaptionMode(mode);
    }

    public void setItemCaption(Object itemId, String caption) {
        comboBox.setItemCaption(itemId, caption);
    }

    public void setPageLength(int pageLength) {
        comboBox.setPageLength(pageLength);
    }

    /**
     * Description of one lookup button: an id for lookup, plus an optional icon, caption and
     * tooltip, read when the action is added. Unlike the string picker's Action, it has no popup
     * flag.
     */
    public static abstract class Action {

        private final String id;
        private FontIcon icon;
        private String caption;
        private String description;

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

        /**
         * Receives the combo box value current at the click, not the picker itself.
         */
        protected abstract void actionPerformed(Button.ClickEvent event, Object currentValue);
    }
}
