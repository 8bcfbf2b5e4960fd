/*
 * Maps a layout's four-sided margin to and from one string. The string is "true" or "false" when
 * all sides agree, and otherwise four booleans in top, right, bottom, left order. getStringValue
 * builds the string from the component's MarginInfo and setValue parses it back. isSameValues
 * compares the split parts, so comma and semicolon separators count as equal. The outerMargin
 * property stays valid on MarginNotSupported classes, and it is forced to "false" and disabled
 * while the group-box show-as-panel property is on.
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

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class MarginComponentProperty extends StringComponentProperty {

    /**
     * This property name gets the special handling in isValid and otherPropertyChanged.
     */
    public static final String OUTER_MARGIN = "outerMargin";

    public MarginComponentProperty(String property, Class<?> ...validBaseClass) {
        super(property, "false", validBaseClass);
    }


    @Override
    protected String getStringValue(Component component) {
        // A component without margin support reports "false", which matches the default passed to
        // the constructor.
        if (component instanceof Layout.MarginHandler) {
            Layout.MarginHandler marginHandler = (Layout.MarginHandler) component;
            MarginInfo mi = marginHandler.getMargin();
            if (mi.hasTop() && mi.hasRight() && mi.hasBottom() && mi.hasLeft()) {
                return "true";
            } else if (!mi.hasTop() && !mi.hasRight() && !mi.hasBottom() && !mi.hasLeft()) {
                return "false";
            } else {
                // Mixed sides are written comma-separated. For example, top and left only gives
                // "true,false,false,true".
                return Boolean.toString(mi.hasTop()) +
                        "," + Boolean.toString(mi.hasRight()) +
                        "," + Boolean.toString(mi.hasBottom()) +
                        "," + Boolean.toString(mi.hasLeft());
            }

        }
        return "false";
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A null or empty value leaves the current margin untouched.
        if (component != null && component instanceof Layout.MarginHandler && (value != null && !"".equals(value))) {
            String margin = value.toString();
            // A single token sets all four sides at once. Boolean.parseBoolean treats anything but
            // "true" (in any case) as false, so "yes" clears every margin.
            if (!margin.contains(";") && !margin.contains(",")) {
                ((Layout.MarginHandler) component).setMargin(new MarginInfo(Boolean.parseBoolean(margin)));
            } else {
                String[] margins = margin.split("[;,]");
                // A list with other than four parts, such as "true,false", is ignored and leaves
                // the margin unchanged.
                if (margins.length != 4){
                    return;
                }
                ((Layout.MarginHandler) component).setMargin(new MarginInfo(Boolean.parseBoolean(StringUtils.trimToEmpty(margins[0])),
                        Boolean.parseBoolean(StringUtils.trimToEmpty(margins[1])),
                        Boolean.parseBoolean(StringUtils.trimToEmpty(margins[2])),
                        Boolean.parseBoolean(StringUtils.trimToEmpty(margins[3]))
                        ));

            }
        }
    }

    @Override
    public boolean isValid(Class componentClass) {
        return super.isValid(componentClass) &&
                (!MarginNotSupported.class.isAssignableFrom(componentClass) || OUTER_MARGIN.equals(getProperty()));
    }

    @Override
    public boolean isSameValues(Object value1, Object value2) {
        if (value1 instanceof String && value2 instanceof String) {
            // Only the separators are dropped and spacing is kept. So "true, false,true,true" does
            // not equal "true,false,true,true" here, even though setValue trims each part.
            String[] splitValue1 = ((String) value1).split("[,;]");
            String[] splitValue2 = ((String) value2).split("[,;]");
            return Arrays.equals(splitValue1, splitValue2);
        }
        return super.isSameValues(value1, value2);
    }

    @Override
    public void otherPropertyChanged(ComponentProperty otherProperty, Object value, Field field, Component component, Screen screen) {
        if (OUTER_MARGIN.equals(getProperty()) && otherProperty == GuiComponentProperties.GROUPBOX_SHOW_AS_PANEL) {
            boolean showAsPanel = Boolean.TRUE.equals(value);
            // Turning show-as-panel on resets the field to "false" before disabling it. Turning it
            // off only re-enables the field.
            if (showAsPanel)
                field.setValue("false");
            field.setEnabled(!showAsPanel);
        }
    }
}
