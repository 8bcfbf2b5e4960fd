/*
 * A horizontal layout that holds at most two caption-and-field rows side by side. Each field's
 * caption is moved into a separate label on its left. Rows are found by the component they
 * contain, which lets callers remove a field's row or toggle its visibility. The whole layout
 * hides itself once no row is visible and shows again as soon as any row is made visible.
 */
package com.telsaria.studio.ui.ed.attr;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import javax.annotation.Nullable;

class TwinFieldRow extends HorizontalLayout {

    private HorizontalLayout firstRow;
    private HorizontalLayout secondRow;
    private final String layoutId;

    final AttributePropertiesPanel editor;

    public TwinFieldRow(AttributePropertiesPanel editor, String layoutId) {
        this.editor = editor;
        this.layoutId = layoutId;
        setSpacing(true);
        setWidth("100%");
    }

    public void addField(Field field) {
        // Only two row slots exist, and a third call throws. removeField does not clear a slot, so
        // removing a row does not make room for another field.
        if (firstRow != null && secondRow != null) {
            throw new IllegalStateException("Cannot add a field to twin property layout");
        }

        HorizontalLayout rowLayout = new HorizontalLayout();
        rowLayout.setSpacing(true);
        rowLayout.setWidth("100%");
        addComponent(rowLayout);

        // The label copies the field's caption and visibility before the field's own caption is
        // cleared, so the text is shown once, beside the field.
        Label label = new Label(field.getCaption());
        label.setWidthUndefined();
        rowLayout.addComponent(label);
        rowLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        label.setVisible(field.isVisible());

        field.setCaption(null);
        field.setWidth("100%");
        rowLayout.addComponent(field);
        // With expand ratio 1 the field takes all width left over after the undefined-width label.
        rowLayout.setExpandRatio(field, 1);
        rowLayout.setComponentAlignment(field, Alignment.MIDDLE_LEFT);

        if (firstRow == null) {
            firstRow = rowLayout;
        } else {
            secondRow = rowLayout;
        }
    }

    public void removeField(Field field) {
        HorizontalLayout rowLayout = findRowLayout(field);
        if (rowLayout != null) {
            removeComponent(rowLayout);
        }
    }

    public void setComponentVisible(Component component, boolean visible) {
        HorizontalLayout rowLayout = findRowLayout(component);
        if (rowLayout == null) {
            return;
        }

        rowLayout.setVisible(visible);
        if (visible) {
            setVisible(true);
        } else {
            boolean anyRowVisible = false;
            // components is the inherited child list of this layout, which holds the row layouts,
            // so the scan checks row visibility.
            for (Component c : components) {
                if (c.isVisible()) {
                    anyRowVisible = true;
                }
            }
            if (!anyRowVisible) {
                setVisible(false);
            }
        }
    }

    @Nullable
    public HorizontalLayout findRowLayout(Component component) {
        // getComponentIndex returns -1 when the component is not a direct child of that row, so
        // only the field or label placed in the row matches.
        if (firstRow != null && firstRow.getComponentIndex(component) >= 0) {
            return firstRow;
        }
        if (secondRow != null && secondRow.getComponentIndex(component) >= 0) {
            return secondRow;
        }
        return null;
    }

    /**
     * Overridden so getId always reports the constructor id, whatever setId is later called with.
     */
    @Override
    public String getId() {
        return layoutId;
    }
}
