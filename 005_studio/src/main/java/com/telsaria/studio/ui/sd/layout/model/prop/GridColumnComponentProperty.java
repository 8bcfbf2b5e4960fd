/*
 * Exposes the first grid column of a component inside the project's GridLayout as the "column"
 * property. Reading takes column1 of the component's area. Writing moves the component to the new
 * column with its span and rows kept, and restores the old area if the grid rejects the move. The
 * value is kept in the component model but not serialized: _toXml writes nothing and fromXml
 * always returns null.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class GridColumnComponentProperty extends LayoutComponentProperty {

    public GridColumnComponentProperty() {
        super("column", null, GridLayout.class);
    }

    /**
     * Null when the parent is not a GridLayout; otherwise the zero-based left column of the
     * component's area.
     */
    @Override
    public Object getValue(Component component) {
        if (component.getParent() instanceof GridLayout) {
            GridLayout layout = (GridLayout)component.getParent();
            return layout.getComponentArea(component).getColumn1();
        }

        return null;
    }

    /**
     * Stores the value on the model through setProperty, keyed by this property.
     */
    @Override
    public void setInModel(ComponentModel model, Object value) {
        model.setProperty(this, value);
    }

    /**
     * An empty string leaves the position unchanged; any other value must parse as an integer of
     * at least 0.
     */
    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if ( (component != null) && (component.getParent() instanceof GridLayout) ) {
            GridLayout layout = (GridLayout)component.getParent();
            if (!StringUtils.isEmpty(value.toString())) {
                Integer col = Integer.parseInt(value.toString());
                if (col < 0) {
                    throw new IllegalArgumentException("Minimum value for column - 0");
                }

                com.vaadin.ui.GridLayout.Area oldArea = layout.getComponentArea(component);
                int oldCol1 = oldArea.getColumn1();
                int oldRow1 = oldArea.getRow1();
                int oldCol2 = oldArea.getColumn2();
                int oldRow2 = oldArea.getRow2();

                // on failure, put the component back into its previous area
                try {
                    // The span and rows are kept, so the component moves: columns 1 to 3 moved
                    // to column 2 become 2 to 4.
                    layout.addComponent(component, col, oldRow1, col + (oldCol2 - oldCol1), oldRow2);
                    // After a successful move the layout is told that its child order changed.
                    layout.fireChildrenOrderUpdated();
                } catch (com.vaadin.ui.GridLayout.OverlapsException e) {
                    // The old area is restored and the exception rethrown, so the caller still
                    // sees the overlap.
                    layout.addComponent(component, oldCol1, oldRow1, oldCol2, oldRow2);
                    throw e;
                } catch (com.vaadin.ui.GridLayout.OutOfBoundsException e) {
                    // Same restore-and-rethrow when the new area falls outside the grid.
                    layout.addComponent(component, oldCol1, oldRow1, oldCol2, oldRow2);
                    throw e;
                }
            }
        }
    }

    /**
     * Writes nothing for this property.
     */
    @Override
    public void _toXml(Element element, Object value, App app) {

    }

    /**
     * Always null, so no column is read from XML through this property.
     */
    @Override
    public String fromXml(Element parent) {
        return null;
    }
}
