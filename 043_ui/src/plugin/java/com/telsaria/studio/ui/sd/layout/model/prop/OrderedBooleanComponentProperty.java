/*
 * A boolean component property that sorts by an explicit order number before it falls back to the
 * base ordering.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.openapi.util.Comparing;

public class OrderedBooleanComponentProperty extends BooleanComponentProperty {
    private int order;

    public OrderedBooleanComponentProperty(String property, Object defaultValue, int order, Class<?>... managedClasses) {
        super(property, defaultValue, managedClasses);
        this.order = order;
    }

    @Override
    public int compareTo(ComponentProperty property) {
        // The order field decides only when both properties are of this class. For example, orders
        // 1 and 3 give a negative delta, so this property sorts first. Equal orders, or any other
        // property type, go to the base compareTo.
        if (property instanceof OrderedBooleanComponentProperty) {
            int delta = Comparing.compare(order, ((OrderedBooleanComponentProperty) property).order);
            if (delta != 0)
                return delta;
        }
        return super.compareTo(property);
    }
}
