/*
 * Edits the column count and the per-column width ratios ("flex") of a GridColumnsValue. A text
 * field holds the count, and each valid entry resizes the model's child column list and fires a
 * value change. A popup button rebuilds a panel of per-column flex fields each time it opens.
 * Edits in that panel write into the child models, re-resolve inheritance against the ancestor
 * model and fire a change. setValue must run before any edit, because every handler reads the
 * model it stores.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.screendesigner.ComponentInheritanceUpdater;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.GridColumnsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.server.ErrorMessage;
import com.vaadin.server.UserError;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.HashSet;
import java.util.List;

import org.vaadin.hene.popupbutton.PopupButton;

public class GridLayoutColumnsField extends CustomField<GridColumnsValue> {

    private TextField textField;
    private PopupButton button;
    private StudioPanel panel;
    /**
     * Model being edited; set by setValue and changed in place by the count field, the ratio
     * fields and getValue.
     */
    GridColumnsValue columnsValue;
    private HorizontalLayout content = new HorizontalLayout();

    public GridLayoutColumnsField() {
        setImmediate(true);

        textField = new TextField();
        textField.setImmediate(true);
        textField.addStyleName("margins-field");
        textField.setWidth("130px");
        textField.addValueChangeListener(new ValueChangeListener() {
            @Override
            public void valueChange(com.vaadin.data.Property.ValueChangeEvent event) {
                // Ints.tryParse gives null for text that is not a whole number, so both "abc" and
                // "-2" reach the error branch and leave the model untouched.
                String v = (String) event.getProperty().getValue();

                Integer value = Ints.tryParse(v);
                if (value == null || value < 0) {
                    String msg = "Invalid number '" + v + "'";
                    ((App) UI.getCurrent()).showWrapNotification("Unable to set property 'columns'", msg);
                    setComponentError(new UserError(msg));
                    return;
                }
                // For an inherited value the count cannot drop below the ancestor's: with an
                // ancestor count of 3, entering 2 is rejected while 3 or 5 pass.
                if (columnsValue != null && columnsValue.getInheritanceState() != InheritanceState.NEW) {
                    int alreadyDefinedCount = ((GridColumnsValue) columnsValue.getAncestorModel()).getColumnsCount();
                    if (value < alreadyDefinedCount) {
                        setComponentError(new UserError("Columns count must be greater or equal " + alreadyDefinedCount));
                        return;
                    }
                }
                setComponentError(null);
                updateRatios(value);
                fireValueChange(true);
            }
        });

        content.addComponent(textField);

        button = new PopupButton();
        button.setImmediate(true);
        button.setStyleName("link");
        button.addPopupVisibilityListener(new PopupButton.PopupVisibilityListener() {
            @Override
            public void popupVisibilityChange(PopupButton.PopupVisibilityEvent event) {
                if (event.isPopupVisible()) {
                    updateRatiosGrid();
                }
            }
        });

        content.addComponent(button);

        panel = createPanel();
        button.setContent(panel);
    }

    @Override
    protected Component initContent() {
        return content;
    }

    /**
     * Drops the "count" property so that the children alone describe the columns. Going from 2 to
     * 4 appends two columns with flex 0, and shrinking removes columns from the end. Equal counts
     * change nothing.
     */
    final void updateRatios(Integer count) {
        if (count != columnsValue.getColumnsCount()) {
            columnsValue.getProperties().remove("count");

            int curCount = columnsValue.getColumnsCount();
            if (curCount < count) {
                for (int i = curCount; i < count; i++) {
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

    final void updateRatiosGrid() {
        final VerticalLayout content = (VerticalLayout) panel.getContent();
        content.removeAllComponents();

        // An inherited value whose ancestor lists no columns gets a message instead of fields.
        if (columnsValue.getInheritanceState() != InheritanceState.NEW &&
                columnsValue.getAncestorModel().getChildren().size() == 0) {
            Label label = new Label();
            label.setValue("Columns count already defined in ancestor screen");
            content.addComponent(label);
            return;
        }

        GridLayout grid = new GridLayout(2, columnsValue.getColumnsCount());
        grid.setWidth("100%");

        for (int i = 0; i < columnsValue.getColumnsCount(); i++) {
            final GridColumnValue value;

            // Pads the child list when it holds fewer entries than the column count, so each row
            // has a model to bind to; new columns start at flex 0.
            if (columnsValue.getChildren().size() <= i) {
                value = new GridColumnValue();
                value.setPropertyValue("flex", 0f);
                columnsValue.getChildren().add(value);
            } else {
                value = (GridColumnValue) columnsValue.getChildren().get(i);
            }

            Label label = new Label();
            label.setValue("column " + i);
            grid.addComponent(label, 0, i);

            final TextField field = new TextField();
            field.setImmediate(true);
            field.setWidth("100%");

            field.setValue(String.valueOf((Float) value.getPropertyValue("flex")));
            // Columns not created in this screen show their ratio but cannot be edited.
            field.setReadOnly(value.getInheritanceState() != InheritanceState.NEW);
            field.addValueChangeListener(new ValueChangeListener() {
                @Override
                public void valueChange(com.vaadin.data.Property.ValueChangeEvent event) {
                    // Text that Float.valueOf rejects only marks this field with an error; the
                    // model keeps its previous flex.
                    Float flex;
                    try {
                        flex = Float.valueOf(field.getValue());
                    } catch (NumberFormatException e) {
                        field.setComponentError(new UserError("Invalid number '" + field.getValue() + "'"));
                        return;
                    }
                    field.setComponentError(null);
                    value.setPropertyValue("flex", flex);

                    // Inheritance is resolved again after each flex change, so the value matches
                    // the ancestor model.
                    processInheritance();

                    fireValueChange(true);
                }
            });
            grid.addComponent(field, 1, i);
        }
        // The children now carry the count, so the separate "count" property is removed.
        columnsValue.getProperties().remove("count");
        content.addComponent(grid);
    }

    final void processInheritance() {
        ComponentInheritanceUpdater.resolveValueInheritance(columnsValue, columnsValue.getAncestorModel(), new HashSet());
    }


    private StudioPanel createPanel() {
        final StudioPanel panel = new StudioPanel("column width ratios");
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
     * Walks the columns with prev starting at 0, treating a null flex as 0. Any non-null flex that
     * differs from the one before counts as a custom width: 0,0,0 has none, while 0,2 and 1,1 do
     * (the first 1 differs from the starting 0). With one column or none the check is skipped.
     * Without custom widths the model is rewritten in place to a "count" string such as "3" and
     * its children are cleared.
     */
    @Override
    public GridColumnsValue getValue() {
        boolean customWidths = false;

        if (columnsValue.getColumnsCount() > 1) {
            float prev = 0;
            for (ValueModel model : columnsValue.getChildren()) {
                Float flex = (Float) model.getPropertyValue("flex");
                if (flex != null && flex != prev) {
                    customWidths = true;
                    break;
                }

                prev = flex != null ? flex : 0f;
            }
        }

        if (customWidths) {
            return columnsValue;
        } else {
            columnsValue.setPropertyValue("count", String.valueOf(columnsValue.getColumnsCount()));
            columnsValue.getChildren().clear();
            return columnsValue;
        }
    }

    @Override
    public void setValue(GridColumnsValue columnsValue) {
        this.columnsValue = columnsValue;
        List<ValueModel> children = this.columnsValue.getChildren();
        if (children.isEmpty()) {
            String countStr = (String) this.columnsValue.getPropertyValue("count");
            if (!Strings.isNullOrEmpty(countStr)) {
                textField.setValue(countStr);
            } else {
                textField.setValue("1");
            }
        } else {
            textField.setValue(String.valueOf(children.size()));
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        textField.setReadOnly(readOnly);
        button.setReadOnly(readOnly);
    }

    @Override
    public void setComponentError(ErrorMessage componentError) {
        super.setComponentError(componentError);
        textField.setComponentError(componentError);
    }
}
