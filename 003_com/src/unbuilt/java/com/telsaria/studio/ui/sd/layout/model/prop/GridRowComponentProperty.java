/*
 * Exposes a child's top row in the studio GridLayout as the "row" property and marks it as a
 * ServiceProperty. getValue reads row1 from the child's area. setValue first grows the grid so
 * that the target row exists, then moves the top edge, and restores the old area if the grid
 * rejects the new one. Nothing is read from or written to XML, so the row lives only in the model
 * and the live layout.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ServiceProperty;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout.Area;
import com.vaadin.ui.GridLayout.OutOfBoundsException;
import com.vaadin.ui.GridLayout.OverlapsException;

import net.sf.practicalxml.internal.StringUtils;

import org.w3c.dom.Element;

public class GridRowComponentProperty extends LayoutComponentProperty implements ServiceProperty {

    public GridRowComponentProperty() {
        super("row", null, GridLayout.class);
    }

    @Override
    public Object getValue(Component component) {
        if (component.getParent() instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) component.getParent();
            return gridLayout.getComponentArea(component).getRow1();
        } else {
            return null;
        }
    }

    @Override
    public void setInModel(ComponentModel componentModel, Object value) {
        // The value is stored straight into the model through setProperty.
        componentModel.setProperty(this, value);
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component != null && component.getParent() instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) component.getParent();
            // An empty value leaves the placement unchanged.
            if (!StringUtils.isEmpty(value.toString())) {
                Integer row = Integer.parseInt(value.toString());

                // Non-numeric text throws NumberFormatException, and negative rows are rejected.
                if (row < 0) {
                    throw new IllegalArgumentException("Minimum value for row - 0");
                }

                // Example: with 3 rows and target row 5, setRows(6) makes row index 5 exist before
                // the move. The added rows stay even if the move later fails.
                if (row >= gridLayout.getRows()) {
                    gridLayout.setRows(row + 1);
                }

                // The old corners are captured before the move so that either exception below can
                // restore them.
                Area area = gridLayout.getComponentArea(component);

                int oldColumn1 = area.getColumn1();
                int oldRow1 = area.getRow1();
                int oldColumn2 = area.getColumn2();
                int oldRow2 = area.getRow2();

                // Example: an area over rows 1..2 moved to row 4 becomes 4..4, because max(4, 2) =
                // 4.
                try {
                    // Only the top edge moves; the columns stay, and the bottom edge stays unless
                    // the new top row lies below it, so the span changes.
                    gridLayout.addComponent(component, oldColumn1, row, oldColumn2, Math.max(row, oldRow2));
                    gridLayout.fireChildrenOrderUpdated();
                } catch (OverlapsException e) {
                    gridLayout.addComponent(component, oldColumn1, oldRow1, oldColumn2, oldRow2);
                    throw e;
                } catch (OutOfBoundsException e) {
                    gridLayout.addComponent(component, oldColumn1, oldRow1, oldColumn2, oldRow2);
                    throw e;
                }
            }
        }
    }

    @Override
    public String fromXml(Element element) {
        // Returns null and _toXml below writes nothing, so the row is not persisted by this
        // property.
        return null;
    }

    @Override
    public void _toXml(Element element, Object value, App app) {

    }
}
