/*
 * Edits a component's id in a form, using a text field with a button beside it in a horizontal
 * layout. Clicking the button builds an id from the component's datasource or action plus a
 * shortened form of its simple name. It then asks the component hierarchy to make that id unique,
 * writes it into the text field and returns focus there. Almost every field operation (value,
 * listeners, data source, validators, required and immediate state) is forwarded to the inner text
 * field, so the value lives there rather than in this wrapper. The read-only and enabled setters
 * keep the button usable only while the text field is both enabled and editable.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionOwner;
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

public class ComponentIdFiled extends CustomField<String> {

    private final HorizontalLayout content;

    private final TextField textField;

    private final Component component;

    private final Button button;

    private ComponentHierarchy componentHierarchy;

    /**
     * Suffixes checked in list order; a capitalized simple name ending in one of them is reduced
     * to that suffix alone.
     */
    private List<String> commonEnds =
            Arrays.asList("Button", "Table", "Field");

    /**
     * The given component is the one whose id is edited, and the hierarchy is consulted to keep
     * generated ids unique.
     */
    public ComponentIdFiled(String caption, Component component, ComponentHierarchy componentHierarchy) {
        this.component = component;
        this.componentHierarchy = componentHierarchy;

        setCaption(caption);

        content = new HorizontalLayout();
        content.setWidth(100, Unit.PERCENTAGE);
        content.setStyleName("component-id-field");

        textField = new TextField();
        // A null value is shown as empty text instead of the word "null".
        textField.setNullRepresentation("");
        textField.setWidth(100, Unit.PERCENTAGE);
        content.addComponent(textField);
        // Ratio 1 gives the text field all spare width, so the button keeps its natural size.
        content.setExpandRatio(textField, 1);

        button = new StudioButton();
        button.setIcon(FontAwesome.EXCHANGE);
        // A tab index of -1 takes the button out of keyboard tab order, so tabbing moves straight
        // past the id field.
        button.setTabIndex(-1);
        button.addClickListener(
                (Button.ClickListener & Serializable) event -> {
                    generateId();
                    textField.focus();
                });
        content.addComponent(button);
    }

    /**
     * The id base comes from the datasource first, then the action, then the raw simple name. For
     * example, datasource "ordersDs" with simple name "table" gives "orders" + "Table" =
     * "ordersTable". The "ds" check is case-insensitive, so "ordersDS" is trimmed the same way.
     */
    private void generateId() {
        String componentSimpleName = ComponentModelMapper.getComponentSimpleName(component);

        String baseId = null;
        if (component instanceof DataAware) {
            String datasource = ((DataAware)component).getDatasource();
            if (StringUtils.isNotBlank(datasource)) {
                String substring = datasource.toLowerCase().endsWith("ds")
                        ? datasource.substring(0, datasource.length() - 2)
                        : datasource;
                baseId = substring + normalizeClassName(componentSimpleName);
            }
        }

        // The action is consulted only when no datasource produced a base. Only the part after the
        // last dot is kept, so action "screen.create" with simple name "button" gives "create" +
        // "Button" = "createButton".
        if (baseId == null && component instanceof ActionOwner) {
            String action = ((ActionOwner)component).getAction();
            if (StringUtils.isNotBlank(action)) {
                int lastIndexOf = action.lastIndexOf('.');
                if (lastIndexOf == -1) {
                    baseId = action + normalizeClassName(componentSimpleName);
                } else {
                    baseId = action.substring(lastIndexOf + 1, action.length()) +
                            normalizeClassName(componentSimpleName);
                }
            }
        }

        // The fallback uses the simple name exactly as returned, without capitalizing or
        // shortening it.
        String candidate = baseId != null ? baseId : componentSimpleName;
        String id = componentHierarchy.makeUniqueId(component, candidate);

        setValue(id);
    }

    /**
     * Capitalizes the first character and then collapses known suffixes, so "lookupField" becomes
     * "Field" and "label" becomes "Label". An empty name makes substring(0, 1) throw.
     */
    private String normalizeClassName(String componentSimpleName) {
        String capitalizeSimpleName = componentSimpleName.substring(0, 1).toUpperCase() +
                componentSimpleName.substring(1);
        for (String commonEnd : commonEnds) {
            if (capitalizeSimpleName.endsWith(commonEnd)) {
                return commonEnd;
            }
        }
        return capitalizeSimpleName;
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
    public void setValue(String value) {
        textField.setValue(value);
    }

    @Override
    public void addValueChangeListener(Property.ValueChangeListener listener) {
        textField.addValueChangeListener(listener);
    }

    @Override
    public void setPropertyDataSource(Property dataSource) {
        textField.setPropertyDataSource(dataSource);
    }

    @Override
    public Property getPropertyDataSource() {
        return textField.getPropertyDataSource();
    }

    @Override
    public void setImmediate(boolean immediate) {
        textField.setImmediate(immediate);
    }

    /**
     * Enabling the button also depends on the text field's enabled state, mirroring setEnabled
     * below, so neither setter can re-enable the button against the other.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        textField.setReadOnly(readOnly);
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

    /**
     * Returns the layout already built in the constructor; nothing new is created here.
     */
    @Override
    protected Component initContent() {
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
