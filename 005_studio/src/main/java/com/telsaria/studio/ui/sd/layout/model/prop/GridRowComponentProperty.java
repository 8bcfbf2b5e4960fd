/*
 * Lets the designer read and move the top row of a component placed in a GridLayout. Reading takes
 * the row from the component's area in its parent. Writing grows the layout when needed and
 * re-adds the component at the new top row while keeping its columns. If the layout rejects the
 * new area as overlapping or out of bounds, the old area is restored before the exception is
 * rethrown. This property neither writes nor reads the row through XML.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ServiceProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;

import net.sf.practicalxml.internal.StringUtils;

import org.w3c.dom.Element;

public class GridRowComponentProperty extends LayoutComponentProperty implements ServiceProperty {

    public GridRowComponentProperty() {
        super("row", null, GridLayout.class);
    }

    @Override
    public Object getValue(Component component) {
        // A component outside a GridLayout has no row, so null is returned.
        if (component.getParent() instanceof GridLayout) {
            GridLayout layout = (GridLayout) component.getParent();
            // getRow1 is the top row of the area. The bottom row is used by the rowspan property.
            return layout.getComponentArea(component).getRow1();
        } else {
            return null;
        }
    }

    @Override
    public void setInModel(ComponentModel model,
                           Object value) {
        // The value is stored in the model as given, with no parsing.
        model.setProperty(this, value);
    }

    @Override
    public void setValue(Component component,
                         Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (component != null && component.getParent() instanceof GridLayout) {
            GridLayout layout = (GridLayout) component.getParent();
            // An empty string leaves the placement unchanged.
            if (!StringUtils.isEmpty(value.toString())) {
                Integer row = Integer.parseInt(value.toString());

                if (row < 0) throw new IllegalArgumentException("Minimum value for row - 0");
                // Rows count from zero, so row n needs n + 1 rows. For example, with 4 rows,
                // setting row 5 raises the count to 6.
                if (row >= layout.getRows()) {
                    layout.setRows(row + 1);
                }

                // The old coordinates are captured before re-adding so that a failed move can put
                // the component back.
                GridLayout.Area oldArea = layout.getComponentArea(component);
                int oldCol1 = oldArea.getColumn1();
                int oldRow1 = oldArea.getRow1();
                int oldCol2 = oldArea.getColumn2();
                int oldRow2 = oldArea.getRow2();
                try {
                    // Only the top row changes. The columns and the bottom row of the old area are
                    // kept, unless the new top row lies below that bottom row.
                    layout.addComponent(component, oldCol1, row, oldCol2, Math.max(row, oldRow2));
                    // Listeners are notified only after the re-add succeeds.
                    layout.fireChildrenOrderUpdated();
                } catch (GridLayout.OverlapsException e) {
                    // Putting the component back at its old area keeps the layout as it was before
                    // the rejected move. The row count raised above is left as it is.
                    layout.addComponent(component, oldCol1, oldRow1, oldCol2, oldRow2);
                    throw e;
                } catch (GridLayout.OutOfBoundsException e) {
                    layout.addComponent(component, oldCol1, oldRow1, oldCol2, oldRow2);
                    throw e;
                }
            }
        }
    }

    /**
     * Row placement is not written to XML by this property, and fromXml below always yields null.
     */
    @Override
    public void _toXml(Element element,
                       Object value,
                       App app) {
    }

    @Override
    public String fromXml(Element element) {
        return null;
    }

}
