package com.telsaria.studio.ui.sd.ds;

import com.telsaria.studio.common.model.Module;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;

import java.util.Arrays;
import java.util.List;

/**
 * Properties of the datasource selected in the DatasourcesPanel tree. The fields write straight
 * into the selected tree item; commit only validates them. Every edit is reported to the
 * PropertiesChangeListener, and a new tag name also through changeTagName.
 */
public class DatasourcePropertiesPanel extends Panel {

    /**
     * Informed of edits made in this panel.
     */
    public interface PropertiesChangeListener {
        void propertiesChanged();

        void changeTagName(String tagName);
    }

    private static final List<String> TAG_NAMES = Arrays.asList("datasource", "collectionDatasource",
            "groupDatasource", "hierarchicalDatasource", "runtimePropsDatasource",
            "valueCollectionDatasource", "valueGroupDatasource", "valueHierarchicalDatasource");

    /**
     * Edited item properties, in form order. A property the item does not have gets no field.
     */
    private static final List<String> PROPERTY_NAMES = Arrays.asList("tagName", "id", "entityClassName",
            "viewName", "property", "query");

    private final FormLayout form = new FormLayout();

    private FieldGroup fieldGroup;
    private Item item;
    private PropertiesChangeListener valueChangeListener;
    private boolean loading;

    public DatasourcePropertiesPanel() {
        form.setMargin(true);
        form.setWidth(100, Sizeable.Unit.PERCENTAGE);
        setContent(form);
        setSizeFull();
        setStyleName("light-bg");
    }

    public void setValueChangeListener(PropertiesChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    /**
     * Shows the properties of the given tree item; a null item empties the panel. The fields are
     * plain text fields, so the tree and the screen's module are not consulted.
     */
    public void setItem(Item item, Tree tree, Module module) {
        this.item = item;

        loading = true;
        try {
            form.removeAllComponents();
            fieldGroup = null;
            if (item == null) {
                return;
            }
            fieldGroup = new FieldGroup(item);
            fieldGroup.setBuffered(false);
            for (String name : PROPERTY_NAMES) {
                if (item.getItemProperty(name) == null) {
                    continue;
                }
                Field<?> field = createField(name);
                fieldGroup.bind(field, name);
                form.addComponent(field);
            }
            updateVisibility();
        } finally {
            loading = false;
        }
    }

    public void focusField(String name) {
        if (fieldGroup == null) {
            return;
        }
        Field<?> field = fieldGroup.getField(name);
        if (field != null) {
            field.focus();
        }
    }

    /**
     * The values are already in the item; this only checks them.
     *
     * @throws Validator.InvalidValueException when a field holds an invalid value
     */
    public void commit() throws Validator.InvalidValueException {
        if (fieldGroup == null) {
            return;
        }
        for (Field<?> field : fieldGroup.getFields()) {
            if (field.isVisible()) {
                field.validate();
            }
        }
    }

    private Field<?> createField(final String name) {
        Field<?> field;
        if ("tagName".equals(name)) {
            ComboBox tagNameField = new ComboBox();
            for (String tagName : TAG_NAMES) {
                tagNameField.addItem(tagName);
            }
            tagNameField.setNullSelectionAllowed(false);
            tagNameField.setTextInputAllowed(false);
            field = tagNameField;
        } else if ("query".equals(name)) {
            TextArea queryField = new TextArea();
            queryField.setRows(5);
            queryField.setNullRepresentation("");
            field = queryField;
        } else {
            TextField textField = new TextField();
            textField.setNullRepresentation("");
            field = textField;
        }
        field.setCaption(name);
        field.setWidth(100, Sizeable.Unit.PERCENTAGE);
        if ("id".equals(name) || "tagName".equals(name)) {
            field.setRequired(true);
        }
        if (field instanceof AbstractTextField) {
            ((AbstractTextField) field).setImmediate(true);
        } else if (field instanceof ComboBox) {
            ((ComboBox) field).setImmediate(true);
        }
        field.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                if (loading) {
                    return;
                }
                if ("tagName".equals(name)) {
                    updateVisibility();
                    if (valueChangeListener != null) {
                        valueChangeListener.changeTagName((String) event.getProperty().getValue());
                    }
                }
                if (valueChangeListener != null) {
                    valueChangeListener.propertiesChanged();
                }
            }
        });
        return field;
    }

    /**
     * Nested datasources name their property of the parent entity; top-level ones have an entity,
     * a view and, for collections, a query.
     */
    private void updateVisibility() {
        boolean nested = isTrue("nested");
        boolean collection = isTrue("collection");
        setFieldVisible("property", nested);
        setFieldVisible("entityClassName", !nested);
        setFieldVisible("viewName", !nested);
        setFieldVisible("query", !nested && collection);
    }

    private boolean isTrue(String propertyName) {
        Property<?> property = item.getItemProperty(propertyName);
        return property != null && Boolean.TRUE.equals(property.getValue());
    }

    private void setFieldVisible(String name, boolean visible) {
        Field<?> field = fieldGroup.getField(name);
        if (field != null) {
            field.setVisible(visible);
        }
    }
}
