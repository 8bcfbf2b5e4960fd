/*
 * Edits a grid layout's column count and per-column flex ratios, working directly on the
 * GridColumnsValue passed to setValue. A valid count typed into the text field resizes the value's
 * child column list and fires a change. Opening the popup rebuilds one flex field per column, and
 * each edit runs inheritance processing against the ancestor model before firing. getValue also
 * rewrites the model, collapsing the children into a "count" property when no column carries a
 * non-zero flex. setValue must run before any count edit, because the listeners read columnsValue.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.common.vaadin.StudioPopupButton;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Property;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.UserError;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PopupView;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

public class GridLayoutColumnsField
        extends CustomField<GridColumnsValue>

{

    private TextField textField;
    private StudioPopupButton button;
    private StudioPanel panel;
    private GridColumnsValue columnsValue;

    private HorizontalLayout content = new HorizontalLayout();

    public GridLayoutColumnsField() {
        setImmediate(true);
        textField = new TextField();
        textField.setImmediate(true);
        textField.addStyleName("margins-field");
        textField.setWidth("130px");
        textField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            String strValue = (String) event.getProperty().getValue();
            // Ints.tryParse yields null for text that is not a number, such as "3a", and that case
            // is reported here instead of thrown.
            Integer count = Ints.tryParse(strValue);
            if (count == null) {
                String message = "Invalid number '" + strValue + "'";
                CubaNotificationsManager.showNotification("Unable to set property 'columns'", message);
                setComponentError(new UserError(message));
            } else if (count < 1) {
                String message= "The number of columns and rows in the grid must be at least 1";
                CubaNotificationsManager.error("Unable to set property 'columns'", message, null, null);
                setComponentError(new UserError(message));
            } else {
                // For an inherited value the count may not drop below the ancestor's: with 3
                // ancestor columns, entering 2 only sets an error and changes nothing.
                if (columnsValue != null && columnsValue.getInheritanceState() != InheritanceState.NEW) {
                    int countAnc = ((GridColumnsValue) columnsValue.getAncestorModel()).getColumnsCount();
                    if (count < countAnc) {
                        setComponentError(new UserError("Columns count must be greater or equal " + countAnc));
                        return;
                    }
                }
                setComponentError(null);
                updateRatios(count);
                fireValueChange(true);
            }
        });
        content.addComponent(textField);

        panel = createPanel();
        button = new StudioPopupButton(panel);
        button.setImmediate(true);
        button.addStyleName("link");
        // The ratio grid is rebuilt each time the popup opens, so it shows any count changes made
        // in the text field in the meantime.
        button.addPopupVisibilityListener((PopupView.PopupVisibilityListener & Serializable) event -> {
            if (event.isPopupVisible()) {
                updateRatiosGrid();
            }
        });
        content.addComponent(button);
    }

    @Override
    protected Component initContent() {
        return content;
    }

    /**
     * Drops the "count" property and grows or shrinks the child list to match. For example, going
     * from 2 to 4 appends two columns with flex 0, and going down removes children from the end.
     * Nothing happens when the count already matches.
     */
    private void updateRatios(Integer count) {
        if (count != columnsValue.getColumnsCount()) {
            columnsValue.getProperties().remove("count");

            int len = columnsValue.getColumnsCount();
            if (len < count) {
                for (int i = len; i < count; i++) {
                    GridColumnValue columnValue = new GridColumnValue();
                    columnValue.setPropertyValue("flex", 0f);
                    columnsValue.getChildren().add(columnValue);
                }
            } else {
                while (columnsValue.getColumnsCount() != count) {
                    columnsValue.getChildren().remove(columnsValue.getColumnsCount() - 1);
                }
            }
        }
    }

    /**
     * Replaces the popup panel's content on every call. When the value is inherited and the
     * ancestor has no child columns, only a notice is shown, because the count comes from the
     * ancestor.
     */
    private void updateRatiosGrid() {
        VerticalLayout content = (VerticalLayout) panel.getContent();
        content.removeAllComponents();

        if (columnsValue.getInheritanceState() != InheritanceState.NEW &&
                columnsValue.getAncestorModel().getChildren().size() == 0) {
            Label label = new Label();
            label.setValue("Columns count already defined in ancestor screen");
            content.addComponent(label);
        } else {

            GridLayout gridContent = new GridLayout(2, columnsValue.getColumnsCount());
            gridContent.setWidth("100%");

            for (int i = 0; i < columnsValue.getColumnsCount(); i++) {
                GridColumnValue value;

                // Missing children are padded with flex-0 columns so that each row has a model to
                // bind to.
                if (columnsValue.getChildren().size() <= i) {
                    value = new GridColumnValue();
                    value.setPropertyValue("flex", 0f);
                    columnsValue.getChildren().add(value);
                } else {
                    value = (GridColumnValue) columnsValue.getChildren().get(i);
                }

                Label label = new Label();
                label.setValue("column " + i);
                gridContent.addComponent(label, 0, i);

                final TextField field = new TextField();
                field.setImmediate(true);
                field.setWidth("100%");
                field.setValue(String.valueOf((Float) value.getPropertyValue("flex")));
                // Columns that are not NEW in this screen are shown but cannot be edited.
                field.setReadOnly(value.getInheritanceState() != InheritanceState.NEW);
                field.addValueChangeListener(new Property.ValueChangeListener() {
                    @Override
                    public void valueChange(Property.ValueChangeEvent event) {
                        Float flex;
                        try {
                            flex = Float.valueOf(field.getValue());
                        } catch (NumberFormatException e) {
                            field.setComponentError(new UserError("Invalid number '" + field.getValue() + "'"));
                            return;
                        }
                        field.setComponentError(null);
                        value.setPropertyValue("flex", flex);
                        // The flex is stored first so that inheritance processing sees the new
                        // ratio before listeners are told.
                        processInheritance();
                        fireValueChange(true);
                    }
                });
                gridContent.addComponent(field, 1, i);
            }
            // Once the grid exists, the per-column children are the only form, so the compact
            // "count" property is removed.
            columnsValue.getProperties().remove("count");
            content.addComponent(gridContent);
        }
    }

    /**
     * Passes a new empty set on each call, so nothing is carried over between edits.
     */
    final void processInheritance() {
        InheritanceManager.processValueInheritance(columnsValue,
                columnsValue.getAncestorModel(), new HashSet<>());
    }

    private StudioPanel createPanel() {
        StudioPanel panel = new StudioPanel("column width ratios");
        panel.setStyleName("light");
        panel.setWidth("160px");
        panel.setHeight("160px");
        return panel;
    }

    @Override
    public Class<GridColumnsValue> getType() {
        return GridColumnsValue.class;
    }

    /**
     * Changes the model before returning it. The scan compares each flex with the previous one,
     * starting from 0 and treating null as 0, and stops at the first non-null flex that differs.
     * So [0, 0, 0] collapses into count "3" with no children, while [0, 2] or [1, 1] keep their
     * children. A single column always collapses.
     */
    @Override
    public GridColumnsValue getValue() {
        boolean isFlexNotDefined = false;
        if (columnsValue.getColumnsCount() > 1) {
            float first = 0;
            for (ValueModel v : columnsValue.getChildren()) {
                Float b = (Float) v.getPropertyValue("flex");
                if (b != null && b != first) {
                    isFlexNotDefined = true;
                    break;
                } else {
                    first = b != null ? b : 0;
                }
            }
        }
        if (isFlexNotDefined) {
            return columnsValue;
        } else {
            // The count is read before the children are cleared.
            columnsValue.setPropertyValue("count", String.valueOf(columnsValue.getColumnsCount()));
            columnsValue.getChildren().clear();
            return columnsValue;
        }
    }

    @Override
    public void setValue(GridColumnsValue columnsValue) {
        this.columnsValue = columnsValue;

        // The text field shows the child count, else the stored "count" property, else 1. Setting
        // it can trigger the count listener, which is why columnsValue is assigned first.
        List<ValueModel> children = this.columnsValue.getChildren();
        if (children.isEmpty()) {
            String count = (String) this.columnsValue.getPropertyValue("count");
            if (!Strings.isNullOrEmpty(count)) {
                textField.setValue(count);
            } else {
                textField.setValue("1");
            }
        } else {
            textField.setValue(String.valueOf(children.size()));
        }
    }

    /**
     * Also locks the inner text field and the popup button.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        textField.setReadOnly(readOnly);
        button.setReadOnly(readOnly);
    }

    /**
     * Errors are mirrored onto the text field so they show next to the count input.
     */
    public void setComponentError(ErrorMessage componentError) {
        super.setComponentError(componentError);
        textField.setComponentError(componentError);
    }
}
