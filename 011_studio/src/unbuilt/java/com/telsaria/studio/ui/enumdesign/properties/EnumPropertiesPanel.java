/*
 * Properties tab of the enum editor: a form bound to the model's class name, package name and
 * type, above an editor for its values. setModel binds both to the model, and validateModel
 * commits the form, then the values, and only then saves the descriptor through EnumStore. Row
 * bindings for the values live in the values editor's row list and are rebuilt by refreshRows.
 */
package com.telsaria.studio.ui.enumdesign.properties;

import com.telsaria.studio.ui.enumd.prop.ValuesEditor;
import com.telsaria.studio.backend.enums.EnumStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ValueBinding;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.EnumValue;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.enumdesign.DesignPanel;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class EnumPropertiesPanel extends StudioPanel implements DesignPanel {

    protected App app;
    protected Project project;
    Messages messages;
    /**
     * Model from the last setModel call; refreshRows attaches it to each new binding.
     */
    private Enum model;
    protected PropertiesForm form;
    protected ValuesEditor valuesEditor;
    private EnumStore enumStore;
    /**
     * Set by the first setModel call, so setModel builds the rows from the values only once.
     */
    private boolean initialized;

    public EnumPropertiesPanel(App app, Project project, Messages messages, EnumStore enumStore,
                               LocMessageEditor context) {
        this.app = app;
        this.project = project;
        this.messages = messages;
        this.enumStore = enumStore;

        setSizeFull();
        setStyleName("light-bg");
        VerticalLayout rootLayout = new VerticalLayout();
        rootLayout.setMargin(true);
        rootLayout.setHeight("100%");
        setContent(rootLayout);

        VerticalLayout propertiesLayout = new VerticalLayout();
        propertiesLayout.setSpacing(true);

        form = new PropertiesForm(this, null);
        // Field errors are not shown inline; validateModel reports a failed commit as a tray
        // notification instead.
        form.setValidationVisible(false);
        form.setValidationVisibleOnCommit(false);
        propertiesLayout.addComponent(form);


        // Starts as INTEGER; setModel switches it to the model's own type.
        valuesEditor = new ValuesEditor(messages, EnumType.INTEGER, app, project, context);

        addComponent(propertiesLayout);
        addComponent(valuesEditor);
        rootLayout.setExpandRatio(valuesEditor, 1f);
    }


    @Override
    public void setModel(Enum model) {
        this.model = model;
        BeanItem<Enum> item = new BeanItem<>(model);
        // Only these three properties get fields, in this order.
        form.setItemDataSource(item, Arrays.asList("className", "packageName", "type"));
        form.setImmediate(true);
        valuesEditor.setType(model.getType());
        valuesEditor.setModel(model);
        if (!initialized) {
            refreshRows();
            initialized = true;
        }

        if (model.getClassName().startsWith("NewEnum")) {
            form.getField("className").focus();
        }
    }

    @Override
    public boolean validateModel(Enum descriptor) {
        try {
            // The form is committed before the values, and the store is written only when both
            // succeed; EmptyValueException is a subclass of InvalidValueException, so both are
            // caught below.
            form.commit();
            valuesEditor.commit();
            enumStore.save(descriptor);
            return true;
        } catch (InvalidValueException e) {
            app.showTrayNotificationWithDescription("Validation error", e.getMessage());
            return false;
        }
    }


    @Override
    public void discardChanges() {
    }

    public List<ValueBinding> getRows() {
        return valuesEditor.getRows();
    }

    public void refreshRows() {
        // Rebuilds the row bindings from the editor's current values, each bound to this panel and
        // the model, with the last flag false.
        getRows().clear();
        for (EnumValue value : valuesEditor.collectValues()) {
            getRows().add(new ValueBinding(value, this, model, false));
        }
    }

    public void addValue() {
        valuesEditor.addRow();
    }


    @Nullable
    final Label findFieldLabel(GridLayout gridLayout, Field field) {
        GridLayout.Area area = gridLayout.getComponentArea(field);
        if (area == null) {
            return null;
        }
        if (area.getColumn1() != 1) {
            return null;
        }

        Component component = gridLayout.getComponent(0, area.getRow1());
        return component instanceof Label ? (Label) component : null;
    }
}
