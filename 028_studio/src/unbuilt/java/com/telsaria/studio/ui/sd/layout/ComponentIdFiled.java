/*
 * Custom Vaadin field for editing a component id: a text field plus a button that suggests an id.
 * Value, validation, required state and listeners all go to the inner text field. generateId
 * tries, in order, a datasource-specific id, then the bound datasource's name plus a class-name
 * ending, then the action name plus that ending, and falls back to the component's simple class
 * name. It passes the result through makeUniqueId before setting it.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.IdComponentProperty;
import com.intellij.psi.util.ClassUtil;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.Validator;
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

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class ComponentIdFiled extends CustomField<String> {

    /**
     * Two-letter endings removed from an entity-less datasource id, for example "ordersDc" becomes
     * "orders".
     */
    private static final String[] SUFFIXES = {"Dc", "Ds", "Dl", "Id"};

    private final HorizontalLayout content;
    private final TextField textField;
    private final Component component;
    private final Button button;
    private ComponentHierarchy componentHierarchy;
    /**
     * normalizeClassName shortens any class name that ends in one of these to just the ending, for
     * example "LookupField" becomes "Field".
     */
    private List<String> commonEnds = Arrays.asList("Button", "Table", "Field");

    public ComponentIdFiled(String caption, Component component, ComponentHierarchy componentHierarchy) {
        this.component = component;
        this.componentHierarchy = componentHierarchy;
        setCaption(caption);
        content = new HorizontalLayout();
        content.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        content.setStyleName("component-id-field");

        textField = new TextField();
        textField.setNullRepresentation("");
        textField.setWidth(100f, Sizeable.Unit.PERCENTAGE);

        content.addComponent(textField);
        content.setExpandRatio(textField, 1f);

        button = new StudioButton();
        button.setIcon(FontAwesome.EXCHANGE);
        // Tab index -1 keeps the button out of keyboard tab order; after generating, focus returns
        // to the text.
        button.setTabIndex(-1);
        button.addClickListener((Serializable & Button.ClickListener) event -> {
            generateId();
            textField.focus();
        });
        content.addComponent(button);
    }

    private void generateId() {
        String simpleClassName = ComponentModelMapper.getComponentSimpleName(component);
        String suggestedId = null;
        // For a datasource, an invalid one, a missing screen or a missing name returns at once and
        // leaves the current value unchanged, with no fallback.
        if (component instanceof AbstractDataDatasource) {
            AbstractDataDatasource ds = (AbstractDataDatasource) component;
            if (!isValid(ds)) {
                return;
            }
            Screen screen = componentHierarchy.getScreen();
            if (screen == null) {
                return;
            }
            String generatedName = generateName(ds);
            if (generatedName == null) {
                return;
            }
            suggestedId = IdComponentProperty.generateDsId(screen.getProject(), ds, generatedName);
        }

        // Example: a component bound to a datasource of entity "com.x.Order", with simple name
        // "TextField", gives "Order" + "Field", which becomes "orderField".
        if (suggestedId == null && component instanceof DataAware) {
            String dataId = ((DataAware) component).getDataId();
            if (StringUtils.isNotBlank(dataId)) {
                AbstractDataDatasource datasource = findDatasource(component, dataId);
                if (datasource != null) {
                    String name = generateName(datasource);
                    if (StringUtils.isNotBlank(name)) {
                        suggestedId = WordUtils.uncapitalize(name + normalizeClassName(simpleClassName));
                    }
                }
            }
        }

        // Uses the text after the last dot, for example action "table.create" with class name
        // ending "Button" gives "createButton"; the action's case is kept as is.
        if (suggestedId == null && component instanceof ActionOwner) {
            String action = ((ActionOwner) component).getAction();
            if (StringUtils.isNotBlank(action)) {
                int dotIndex = action.lastIndexOf('.');
                if (dotIndex == -1) {
                    suggestedId = action + normalizeClassName(simpleClassName);
                } else {
                    suggestedId = action.substring(dotIndex + 1) + normalizeClassName(simpleClassName);
                }
            }
        }

        String filedValue = (suggestedId != null) ? suggestedId : simpleClassName;
        setValue(componentHierarchy.makeUniqueId(component, filedValue));
    }

    /**
     * Returns the first datasource in the component's root window whose id equals dataId, or null
     * when dataId is blank or nothing matches.
     */
    private AbstractDataDatasource findDatasource(Component component, String dataId) {
        if (StringUtils.isNotBlank(dataId)) {
            return StreamEx.of(RootWindow.getInstance(component).getAllDataDatasources())
                    .findFirst(ds -> ObjectUtils.equals(ds.getComponentId(), dataId))
                    .orElse(null);
        } else {
            return null;
        }
    }

    /**
     * Nested datasource without an entity: the parent entity plus the capitalized property, for
     * example "com.x.Order" and "lines" give "OrderLines". An entity-less datasource with an id
     * returns the id minus the first matching suffix, without class-name extraction. Otherwise the
     * method returns the entity's class name, or null.
     */
    private String generateName(AbstractDataDatasource ds) {
        String entityName = ds.getEntity();
        if (entityName == null && ds.isNested()) {
            // Nested datasource without its own entity: name it after the master entity and the property
            String property = ds.getProperty();
            String prop = property.substring(0, 1).toUpperCase() + property.substring(1);
            entityName = ((AbstractData) ds.getParent()).getEntity() + prop;
        } else if (entityName == null && StringUtils.isNotBlank(ds.getComponentId())) {
            StringBuilder id = new StringBuilder(ds.getComponentId());
            // Only a suffix at the very end counts: for "ordersDc", lastIndexOf("Dc") is 6, which
            // equals length 8 minus 2.
            Arrays.stream(SUFFIXES)
                    .map(id::lastIndexOf)
                    .filter(integer -> integer >= 0 && integer == id.length() - 2)
                    .findFirst()
                    .ifPresent(integer -> id.replace(integer, id.length(), ""));
            return id.toString();
        }
        return (entityName != null) ? ClassUtil.extractClassName(entityName) : null;
    }

    /**
     * True for new datasources, or ones with no inheritance state, that either have an entity or
     * are nested with a property whose parent has an entity.
     */
    private boolean isValid(AbstractDataDatasource ds) {
        return (ds.getInheritanceState() == InheritanceState.NEW || ds.getInheritanceState() == null)
                && (ds.getEntity() != null || ds.isNested())
                && (ds.getEntity() != null || !ds.isNested() || ds.getProperty() != null && ((AbstractData) ds.getParent()).getEntity() != null);
    }

    /**
     * Expects a non-empty source; it capitalizes the first letter, for example "label" becomes
     * "Label", unless a common ending matches.
     */
    private String normalizeClassName(String source) {
        String capitalized = source.substring(0, 1).toUpperCase() + source.substring(1);
        for (String end : commonEnds) {
            if (capitalized.endsWith(end)) {
                return end;
            }
        }
        return capitalized;
    }

    @Override
    public void focus() {
        textField.focus();
    }

    @Override
    public String getValue() {
        return (String) textField.getValue();
    }

    @Override
    public void setValue(String newValue) {
        textField.setValue(newValue);
    }

    @Override
    public void addValueChangeListener(ValueChangeListener listener) {
        textField.addValueChangeListener(listener);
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

    /**
     * The button is enabled only while the field is both enabled and not read-only; setEnabled
     * keeps the same rule.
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

    public boolean isImmediate() {
        return textField.isImmediate();
    }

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
    public void setRequiredError(String requiredError) {
        textField.setRequiredError(requiredError);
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
