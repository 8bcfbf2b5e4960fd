/*
 * Exposes a child's left column in the studio GridLayout as the "column" property. getValue reads
 * column1 from the child's area. setValue moves the left edge and puts the child back in its old
 * area when the grid rejects the new one. Nothing is read from or written to XML, so the column
 * lives only in the component model and the live layout.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout.Area;
import com.vaadin.ui.GridLayout.OutOfBoundsException;
import com.vaadin.ui.GridLayout.OverlapsException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class GridColumnComponentProperty extends LayoutComponentProperty {

    public GridColumnComponentProperty() {
        super("column", null, GridLayout.class);
    }

    @Override
    public Object getValue(Component component) {
        if (component.getParent() instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) component.getParent();
            return gridLayout.getComponentArea(component).getColumn1();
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
                Integer column = Integer.parseInt(value.toString());

                // Non-numeric text throws NumberFormatException, and negative columns are
                // rejected.
                if (column < 0) {
                    throw new IllegalArgumentException("Minimum value for column - 0");
                }

                Area area = gridLayout.getComponentArea(component);

                // The old corners are captured before the move so that either exception below can
                // restore them.
                int oldColumn1 = area.getColumn1();
                int oldRow1 = area.getRow1();
                int oldColumn2 = area.getColumn2();
                int oldRow2 = area.getRow2();

                // Example: an area over columns 1..3 moved to column 2 becomes 2..3, and moved to
                // column 5 it becomes 5..5.
                try {
                    // Only the left edge moves; the rows stay, and the right edge stays unless the
                    // new left column lies past it, so the span changes with it.
                    gridLayout.addComponent(component, column, oldRow1, Math.max(column, oldColumn2), oldRow2);
                    // Reached only when addComponent accepted the new area.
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
        // Returns null and _toXml below writes nothing, so this property never persists the column
        // itself.
        return null;
    }

    @Override
    public void _toXml(Element element, Object value, App app) {

    }
}
