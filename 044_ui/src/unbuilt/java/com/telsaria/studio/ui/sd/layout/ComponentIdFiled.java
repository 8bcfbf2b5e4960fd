/*
 * A Vaadin field for editing a component id, made of a text field and a button that writes a
 * generated id into it. Value, data source, listeners, validators and the required, read-only and
 * enabled flags are all forwarded to the inner text field, so it holds the real state. A click
 * runs generateId, which builds a name from a new datasource's entity, else from the data id, else
 * from the action, else from the component's simple name, and asks the hierarchy to make it
 * unique. For a datasource that is inherited, lacks an entity or has no screen, the click leaves
 * the value unchanged.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.IdComponentProperty;
import com.intellij.psi.util.ClassUtil;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A field to enter the id of a component, with a button that generates one.
 */
public class ComponentIdFiled extends CustomField<String> {
    private final HorizontalLayout content;
    private final TextField textField;
    private final com.vaadin.ui.Component component;
    private final Button button;
    private ComponentHierarchy componentHierarchy;

    /**
     * Suffixes that normalizeClassName reduces a simple name to; the first one in this order that
     * matches wins.
     */
    private List<String> commonEnds = Arrays.asList("Button", "Table", "Field");

    public ComponentIdFiled(String caption, com.vaadin.ui.Component component,
                            ComponentHierarchy componentHierarchy) {
        this.component = component;
        this.componentHierarchy = componentHierarchy;

        setCaption(caption);
        content = new HorizontalLayout();
        content.setWidth(100, Unit.PERCENTAGE);
        content.setStyleName("component-id-field");

        textField = new TextField();
        textField.setNullRepresentation("");
        textField.setWidth(100, Unit.PERCENTAGE);
        content.addComponent(textField);
        content.setExpandRatio(textField, 1f);

        button = new StudioButton();
        button.setIcon(FontAwesome.EXCHANGE);
        // A negative tab index keeps the button out of keyboard tab order, so Tab moves between
        // text inputs.
        button.setTabIndex(-1);
        // The intersection cast makes the lambda serializable, as the listener is stored with the
        // Vaadin component.
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            generateId();
            // Focus goes back to the text so the generated id can be edited at once.
            textField.focus();
        });
        content.addComponent(button);
    }

    private void generateId() {
        String componentSimpleName = ComponentModelMapper.getComponentSimpleName(component);
        String id = null;

        if (component instanceof AbstractDataDatasource) {
            AbstractDataDatasource datasource = (AbstractDataDatasource) component;
            // only new (or non-inherited) datasources with an entity get a generated id
            if (datasource.getInheritanceState() != InheritanceState.NEW && datasource.getInheritanceState() != null || datasource.getEntity() == null) {
                // Returning here skips every other source, including the simple-name fallback, so
                // the current value stays as it is.
                return;
            }
            String entityClassName = ClassUtil.extractClassName(datasource.getEntity());
            Screen screen = componentHierarchy.getScreen();
            if (screen == null) {
                // Without a screen there is no project to pass to generateDsId, so the click does
                // nothing.
                return;
            }
            id = IdComponentProperty.generateDsId(screen.getProject(), datasource, entityClassName);
        }
        if (id == null && component instanceof DataAware) {
            String dataId = ((DataAware) component).getDataId();
            if (StringUtils.isNotBlank(dataId)) {
                // A trailing "ds" of any case is cut off; for example "customersDs" with simple
                // name "table" gives "customers" + "Table" = "customersTable".
                String dataIdPrefix = dataId.toLowerCase().endsWith("ds") ? dataId.substring(0, dataId.length() - 2) : dataId;
                id = dataIdPrefix + normalizeClassName(componentSimpleName);
            }
        }
        if (id == null && component instanceof GuiComponent.ActionOwner) {
            String action = ((GuiComponent.ActionOwner) component).getAction();
            if (StringUtils.isNotBlank(action)) {
                // Only the text after the last dot is kept; for example "customer.edit" with
                // simple name "button" gives "editButton", and "save" with no dot gives
                // "saveButton".
                int lastIndexOf = action.lastIndexOf('.');
                if (lastIndexOf == -1) {
                    id = action + normalizeClassName(componentSimpleName);
                } else {
                    id = action.substring(lastIndexOf + 1, action.length()) + normalizeClassName(componentSimpleName);
                }
            }
        }

        String name = id != null ? id : componentSimpleName;
        // Whatever name was chosen goes through makeUniqueId together with the component, and the
        // result replaces the text field's value.
        setValue(componentHierarchy.makeUniqueId(component, name));
    }

    /**
     * Capitalizes the first letter, then returns just the matching suffix if there is one, for
     * example "lookupField" to "Field". The name must not be empty, as substring(0, 1) needs at
     * least one character.
     */
    private String normalizeClassName(String name) {
        name = name.substring(0, 1).toUpperCase() + name.substring(1);
        for (String end : commonEnds) {
            if (name.endsWith(end)) {
                return end;
            }
        }
        return name;
    }

    @Override
    public void focus() {
        textField.focus();
    }

    @Override
    public String getValue() {
        // The value is always read from the inner text field, not from any state kept by
        // CustomField itself.
        return textField.getValue();
    }

    @Override
    public void setValue(String newFieldValue) {
        textField.setValue(newFieldValue);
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
        // The button is enabled only while the text field is both enabled and editable, and each
        // of the two setters checks the other flag to keep this true.
        button.setEnabled(!readOnly && textField.isEnabled());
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
    public void addListener(Component.Listener listener) {
        textField.addListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        textField.setEnabled(enabled);
        button.setEnabled(enabled && !textField.isReadOnly());
    }

    @Override
    public boolean isEnabled() {
        return textField.isEnabled();
    }

    @Override
    protected Component initContent() {
        // CustomField calls this when it first needs its content, and gets back the layout already
        // built in the constructor.
        return content;
    }

    @Override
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

    @Override
    public String getRequiredError() {
        return textField.getRequiredError();
    }
}
