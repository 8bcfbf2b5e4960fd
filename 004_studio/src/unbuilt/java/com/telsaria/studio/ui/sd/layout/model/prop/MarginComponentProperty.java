/*
 * Represents a container's margin as a string. The string is "true" or "false" when all four sides
 * agree, and otherwise four comma-separated booleans in top, right, bottom, left order.
 * getStringValue builds that text from Vaadin's MarginInfo, and setValue parses it back.
 * isSameValues compares the split parts, so comma and semicolon separators count as equal.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.MarginNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout.MarginHandler;

import java.util.Arrays;

public class MarginComponentProperty extends StringComponentProperty {

    public MarginComponentProperty() {
        super("margin", "false", Container.class, Filter.class);
    }

    @Override
    protected String getStringValue(Component component) {
        if (component instanceof MarginHandler) {
            MarginInfo marginInfo = ((MarginHandler) component).getMargin();
            if (marginInfo.hasTop() && marginInfo.hasRight() && marginInfo.hasBottom() && marginInfo.hasLeft()) {
                return "true";
            } else if (!marginInfo.hasTop() && !marginInfo.hasRight() && !marginInfo.hasBottom() && !marginInfo.hasLeft()) {
                return "false";
            } else {
                // Mixed sides give four tokens; for example, top and bottom only give
                // "true,false,true,false".
                return Boolean.toString(marginInfo.hasTop()) + "," +
                        Boolean.toString(marginInfo.hasRight()) + "," +
                        Boolean.toString(marginInfo.hasBottom()) + "," +
                        Boolean.toString(marginInfo.hasLeft());
            }
        }
        return "false";
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component == null || !(component instanceof MarginHandler) || value == null || "".equals(value))
            return;
        // Commas and semicolons both split the text, so "true;false;true;false" sets the same
        // margins as the comma form.
        String[] values = value.toString().split("[,;]");

        // A single token sets all four sides, and any other count than one or four is ignored
        // without error. Boolean.valueOf treats any text other than "true" (case ignored) as
        // false.
        if (values.length == 1) {
            ((MarginHandler) component).setMargin(new MarginInfo(Boolean.valueOf(values[0])));
        } else if (values.length == 4) {
            ((MarginHandler) component).setMargin(
                    new MarginInfo(
                            Boolean.valueOf(values[0]),
                            Boolean.valueOf(values[1]),
                            Boolean.valueOf(values[2]),
                            Boolean.valueOf(values[3]))
            );
        }
    }

    @Override
    public boolean isValid(Class componentClass) {
        // GroupBox and MarginNotSupported types are excluded even when the base class would accept
        // them.
        return super.isValid(componentClass) && !GroupBox.class.isAssignableFrom(componentClass) &&
                !MarginNotSupported.class.isAssignableFrom(componentClass);
    }

    @Override
    public boolean isSameValues(Object fvalue, Object mvalue) {
        if (fvalue instanceof String && mvalue instanceof String) {
            // Comparing the split tokens ignores which separator was used, but "true" and
            // "true,true,true,true" still differ.
            return Arrays.equals(((String) fvalue).split("[,;]"), ((String) mvalue).split("[,;]"));
        } else {
            return super.isSameValues(fvalue, mvalue);
        }
    }
}
