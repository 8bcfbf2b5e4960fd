/*
 * Exposes a component's column span inside a Vaadin GridLayout as the "colspan" property, default
 * 1. The span is derived from the component's area in its parent grid. It is changed by re-adding
 * the component over a wider or narrower area that starts at the same column and covers the same
 * rows. Outside a GridLayout parent it reads null and ignores writes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;

import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Element;

public class GridColSpanComponentProperty extends LayoutComponentProperty {

    public GridColSpanComponentProperty() {
        super("colspan", 1, GridLayout.class);
    }

    /**
     * Valid for every component class; whether it applies is decided at runtime by the component's
     * parent.
     */
    @Override
    public boolean isValid(Class componentClass) {
        return true;
    }

    /**
     * The span is inclusive: an area from column 2 to 4 gives 4 - 2 + 1 = 3.
     */
    @Override
    public Object getValue(Component component) {
        if (component.getParent() != null && component.getParent() instanceof GridLayout) {
            GridLayout layout = (GridLayout)component.getParent();
            GridLayout.Area area = layout.getComponentArea(component);

            return area.getColumn2() - area.getColumn1() + 1;
        }

        return null;
    }

    /**
     * The value is parsed from its string form and must be at least 1. Setting span 2 on an area
     * at column 3 re-adds the component over columns 3 to 4 with its rows unchanged; exceptions
     * from addComponent propagate to the caller.
     */
    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if ( (component != null) && (component.getParent() instanceof GridLayout) ) {
            int colspan = Integer.parseInt(value.toString());
            if (colspan < 1) {
                throw new IllegalArgumentException("Minimum value for colspan - 1");
            }

            GridLayout layout = (GridLayout)component.getParent();
            GridLayout.Area oldArea = layout.getComponentArea(component);
            int oldCol = oldArea.getColumn1();
            int oldRow1 = oldArea.getRow1();
            int oldRow2 = oldArea.getRow2();

            layout.addComponent(component, oldCol, oldRow1, oldCol + colspan - 1, oldRow2);
        }
    }

    /**
     * The base class reads the value as text; it is converted to Integer here, so non-numeric text
     * throws NumberFormatException.
     */
    @Override
    public Integer fromXml(Element element) {
        String text = (String) super.fromXml(element);
        if (text == null) {
            return null;
        }

        return Integer.valueOf(text);
    }
}
