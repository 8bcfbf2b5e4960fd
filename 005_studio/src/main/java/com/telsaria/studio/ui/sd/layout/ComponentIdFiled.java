/*
 * Form field for editing a component id, made of a text box and a button that fills in a generated
 * id. Value, listeners, validators, read-only, required and enabled state are forwarded to the
 * inner text field, so the CustomField's own state is not used for them. generateId builds a
 * candidate from the component's datasource, else from its action, else from its simple name. It
 * then hands the candidate to the component hierarchy to be made unique before setting it.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.converter.Converter;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ComponentIdFiled extends CustomField<String> {
    private final HorizontalLayout content;
    private final TextField textField;
    private final Component component;
    private final Button button;

    private ComponentHierarchy componentHierarchy;

    /**
     * Suffixes that replace the whole capitalized component name when that name ends with one of
     * them; they are checked in list order.
     */
    private List<String> commonEnds = Arrays.asList("Button", "Table", "Field");

    public ComponentIdFiled(String caption, Component component, ComponentHierarchy componentHierarchy) {
        this.component = component;
        this.componentHierarchy = componentHierarchy;
        setCaption(caption);

        content = new HorizontalLayout();
        content.setWidth(100, Sizeable.Unit.PERCENTAGE);
        content.setStyleName("component-id-field");

        textField = new TextField();
        textField.setNullRepresentation("");
        textField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        content.addComponent(textField);
        content.setExpandRatio(textField, 1);

        button = new StudioButton();
        button.setIcon(FontAwesome.EXCHANGE);
        // Tab index -1 takes the button out of keyboard tab order, so tabbing skips it.
        button.setTabIndex(-1);
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // along with the component.
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            generateId();
            // Focus goes back to the text box so the generated id can be edited at once.
            textField.focus();
        });
        content.addComponent(button);
    }

    private void generateId() {
        String componentName = ComponentModelMapper.getComponentSimpleName(component);
        String id = null;
        if (component instanceof DataAware) {
            String datasource = ((DataAware) component).getDatasource();
            if (StringUtils.isNotBlank(datasource)) {
                // The "ds" suffix is matched case-insensitively, so "ordersDs" and "ordersDS" both
                // give the prefix "orders". A datasource of just "ds" leaves an empty prefix, and
                // the id is then only the normalized name.
                String prefix = datasource.toLowerCase().endsWith("ds") ? datasource.substring(0, datasource.length() - 2) : datasource;
                id = prefix + normalizeClassName(componentName);
            }
        }

        // The action is used only when no datasource-based id was made, and only its part after
        // the last dot is kept. For example, action "order.save" with component name "button"
        // gives "save" + "Button" = "saveButton".
        if (id==null && component instanceof GuiComponent.ActionOwner) {
            String action = ((GuiComponent.ActionOwner) component).getAction();
            if (StringUtils.isNotBlank(action)) {
                int idxLastPoint = action.lastIndexOf('.');
                if (idxLastPoint == -1) {
                    id = action + normalizeClassName(componentName);
                } else {
                    id = action.substring(idxLastPoint + 1, action.length()) + normalizeClassName(componentName);
                }
            }
        }
        // With neither a datasource nor an action, the plain simple name is the candidate.
        // makeUniqueId has the final say, so the value set may differ from the candidate.
        id = id != null ? id : componentName;
        setValue(componentHierarchy.makeUniqueId(component, id));
    }

    /**
     * Capitalizes the first letter, then returns just the matching common suffix if there is one.
     * So "lookupField" becomes "Field", while "label" becomes "Label". The name must be non-empty,
     * because its first character is taken.
     */
    private String normalizeClassName(String componentName) {
        String postfix = componentName.substring(0, 1).toUpperCase() + componentName.substring(1);
        for (String commonEnd : commonEnds) {
            if (postfix.endsWith(commonEnd)) {
                return commonEnd;
            }
        }
        return postfix;
    }

    @Override
    public void focus() {
        textField.focus();
    }

    @Override
    public String getValue() {
        return textField.getValue();
    }

    @Override
    public void setValue(String newFieldValue) throws ReadOnlyException, Converter.ConversionException {
        textField.setValue(newFieldValue);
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
        textField.setReadOnly(readOnly);
        // The button is enabled only when the field is both editable and enabled. setEnabled
        // applies the same rule from the other side, so either order of calls leaves the button in
        // the same state.
        this.button.setEnabled(!readOnly && textField.isEnabled());
    }

    public boolean isReadOnly() {
        return textField.isReadOnly();
    }

    public boolean isImmediate() {
        return textField.isImmediate();
    }

    public void addListener(Listener listener) {
        textField.addListener(listener);
    }

    public void setEnabled(boolean enabled) {
        textField.setEnabled(enabled);
        button.setEnabled(enabled && !textField.isReadOnly());
    }

    public boolean isEnabled() {
        return textField.isEnabled();
    }

    /**
     * Returns the same layout that was built in the constructor.
     */
    protected Component initContent() {
        return content;
    }

    public void addValidator(Validator validator) {
        textField.addValidator(validator);
    }

    @Override
    public Class<? extends String> getType() {
        return String.class;
    }


    @Override
    public void setRequired(boolean required) {
        textField.setRequired(required);
    }

    @Override
    public void setRequiredError(String requiredMessage) {
        textField.setRequiredError(requiredMessage);
    }

    @Override
    public boolean isRequired() {
        return textField.isRequired();
    }

    public String getRequiredError() {
        return textField.getRequiredError();
    }
}
