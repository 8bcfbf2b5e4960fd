package com.telsaria.studio.ui.common.vaadin;

import com.telsaria.studio.ui.app.theme.StudioTheme;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;

/**
 * Two-column form grid: a field's caption goes to a label in column 0 and the field to column 1,
 * one field per row. Rows are added as fields come in. It carries the theme's "form-grid-layout"
 * style, which callers remove for a plain grid.
 */
public class FormGridLayout extends GridLayout {

    protected static final int CAPTION_COLUMN = 0;
    protected static final int FIELD_COLUMN = 1;

    protected final Map<Component, Label> captionLabels = new HashMap<>();

    public FormGridLayout() {
        super(2, 1);
        addStyleName(StudioTheme.FORM_GRID_LAYOUT);
        setSpacing(true);
        setWidth(100, Unit.PERCENTAGE);
        setColumnExpandRatio(FIELD_COLUMN, 1);
    }

    public void addField(Component field) {
        addField(field, Alignment.MIDDLE_LEFT);
    }

    /**
     * Adds the field in a new row, its caption moved to a label in the caption column.
     */
    public void addField(Component field, Alignment alignment) {
        int row = nextFreeRow();

        Label captionLabel = new Label(field.getCaption());
        captionLabel.setWidthUndefined();
        field.setCaption(null);
        captionLabels.put(field, captionLabel);

        addComponent(captionLabel, CAPTION_COLUMN, row);
        addComponent(field, FIELD_COLUMN, row);
        setComponentAlignment(captionLabel, alignment);
        setComponentAlignment(field, alignment);
        captionLabel.setVisible(field.isVisible());
    }

    /**
     * Adds a component over the whole row, without a caption label.
     */
    public void addComponentInRow(Component component) {
        addComponentInRow(component, CAPTION_COLUMN, getColumns() - 1);
    }

    /**
     * Adds a component in a new row, spanning the columns from column1 to column2.
     */
    public void addComponentInRow(Component component, int column1, int column2) {
        int row = nextFreeRow();
        addComponent(component, column1, row, column2, row);
    }

    /**
     * Shows or hides the field together with its caption label.
     */
    public void setVisibleField(Component field, boolean visible) {
        field.setVisible(visible);
        Label captionLabel = captionLabels.get(field);
        if (captionLabel != null) {
            captionLabel.setVisible(visible);
        }
    }

    /**
     * Removes the field and its caption label.
     */
    public void removeField(Component field) {
        Label captionLabel = captionLabels.remove(field);
        if (captionLabel != null) {
            removeComponent(captionLabel);
        }
        removeComponent(field);
    }

    @Override
    public void removeAllComponents() {
        super.removeAllComponents();
        captionLabels.clear();
    }

    /**
     * The first row below everything placed so far; the grid grows by one row when it is full.
     */
    protected int nextFreeRow() {
        int row = 0;
        for (int r = getRows() - 1; r >= 0; r--) {
            boolean used = false;
            for (int c = 0; c < getColumns(); c++) {
                if (getComponent(c, r) != null) {
                    used = true;
                    break;
                }
            }
            if (used) {
                row = r + 1;
                break;
            }
        }
        if (row >= getRows()) {
            setRows(row + 1);
        }
        return row;
    }

    /**
     * Sets the text of the field's caption label; a field not added yet gets it as its own caption,
     * which addField moves to the label.
     */
    public void setCaption(Component field, String caption) {
        Label captionLabel = captionLabels.get(field);
        if (captionLabel != null) {
            captionLabel.setValue(caption);
        } else {
            field.setCaption(caption);
        }
    }
}
