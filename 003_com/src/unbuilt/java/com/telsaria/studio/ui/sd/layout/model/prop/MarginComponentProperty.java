/*
 * Reads and writes a layout's margins as one text value: "true" or "false" for all four sides, or
 * four booleans for top, right, bottom and left separated by commas or semicolons. It also hides
 * inner margin properties on components marked MarginNotSupported. When a group box is shown as a
 * panel, it forces the outer margin off and locks it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.MarginNotSupported;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.Layout;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class MarginComponentProperty extends StringComponentProperty {
    /**
     * Property name that stays valid on MarginNotSupported components and reacts to the group box
     * panel switch.
     */
    public static final String OUTER_MARGIN = "outerMargin";

    public MarginComponentProperty(String property, Class<?>... supportedComponents) {
        super(property, "false", supportedComponents);
    }

    @Override
    protected String getStringValue(Component component) {
        if (component instanceof Layout.MarginHandler) {
            Layout.MarginHandler layout = (Layout.MarginHandler) component;
            MarginInfo marginInfo = layout.getMargin();
            // Uniform margins collapse to one word; mixed ones are spelled out, e.g. top and
            // bottom only gives "true,false,true,false".
            if (marginInfo.hasTop() && marginInfo.hasRight() && marginInfo.hasBottom() && marginInfo.hasLeft()) {
                return "true";
            } else if (!marginInfo.hasTop() && !marginInfo.hasRight() && !marginInfo.hasBottom() && !marginInfo.hasLeft()) {
                return "false";
            } else {
                return Boolean.toString(marginInfo.hasTop()) + ","
                        + Boolean.toString(marginInfo.hasRight()) + ","
                        + Boolean.toString(marginInfo.hasBottom()) + ","
                        + Boolean.toString(marginInfo.hasLeft());
            }
        } else {
            // Components without margin support report "false", matching the default.
            return "false";
        }

    }

    @Override
    public void setValue(Component component, Object value) {
        if (component != null && component instanceof Layout.MarginHandler && value != null && !"".equals(value)) {
            String boolValue = value.toString();

            // A single word sets all sides; Boolean.parseBoolean treats anything but "true" (any
            // case) as false, so "yes" clears every margin.
            if (!boolValue.contains(";") && !boolValue.contains(",")) {
                ((Layout.MarginHandler) component).setMargin(new MarginInfo(Boolean.parseBoolean(boolValue)));
            } else {
                // Splits on either separator, so "true;false;true;false" and
                // "true,false,true,false" set the same margins.
                String[] tokens = boolValue.split("[;,]");

                // A list of any length other than four, e.g. "true,false", is ignored and the
                // margins stay as they were.
                if (tokens.length != 4) {
                    return;
                }

                ((Layout.MarginHandler) component).setMargin(new MarginInfo(
                                Boolean.parseBoolean(StringUtils.trimToEmpty(tokens[0])),
                                Boolean.parseBoolean(StringUtils.trimToEmpty(tokens[1])),
                                Boolean.parseBoolean(StringUtils.trimToEmpty(tokens[2])),
                                Boolean.parseBoolean(StringUtils.trimToEmpty(tokens[3]))));
            }
        }
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Inner margin properties are hidden on MarginNotSupported components, while outerMargin
        // is still offered there.
        return super.isValid(componentClass) &&
                (!MarginNotSupported.class.isAssignableFrom(componentClass) || OUTER_MARGIN.equals(getProperty()));
    }

    @Override
    public boolean isSameValues(Object value1, Object value2) {
        if (value1 instanceof String && value2 instanceof String) {
            // Compares the split tokens, so "true,false,true,false" and "true;false;true;false"
            // count as the same value.
            return Arrays.equals(((String) value1).split("[,;]"), ((String) value2).split("[,;]"));
        } else {
            return super.isSameValues(value1, value2);
        }
    }

    @Override
    public void otherPropertyChanged(ComponentProperty otherProperty, Object otherValue, Field valueField, Component component, Screen screen) {
        if (OUTER_MARGIN.equals(getProperty()) && otherProperty == GuiComponentProperties.GROUPBOX_SHOW_AS_PANEL) {
            // Turning panel mode on forces the outer margin to "false" and disables the field;
            // turning it off re-enables the field without restoring the old value.
            boolean disable = Boolean.TRUE.equals(otherValue);
            if (disable)
                valueField.setValue("false");
            valueField.setEnabled(!disable);
        }
    }
}
