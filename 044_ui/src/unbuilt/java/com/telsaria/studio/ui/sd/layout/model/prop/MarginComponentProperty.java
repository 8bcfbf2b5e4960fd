/*
 * Maps a layout component's margins to and from a string value in the designer. Reading gives
 * "true" when all four sides have margins, "false" when none do or the component is not a
 * MarginHandler, and otherwise four comma-joined booleans in top, right, bottom, left order.
 * Writing accepts one boolean or four booleans split on commas or semicolons. isSameValues treats
 * the two separators as equal. When a group box is shown as a panel, the outer-margin instance is
 * forced to "false" and disabled.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.MarginNotSupported;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.Layout.MarginHandler;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class MarginComponentProperty extends StringComponentProperty {
    public static final String OUTER_MARGIN = "outerMargin";

    public MarginComponentProperty(String property, Class<?>... availableClasses) {
        // The default "false" is the same string getStringValue returns for a component with no
        // margins or no MarginHandler support.
        super(property, "false", availableClasses);
    }

    @Override
    protected String getStringValue(Component component) {
        if (component instanceof MarginHandler) {
            MarginInfo info = ((MarginHandler) component).getMargin();
            if (info.hasTop() && info.hasRight()
                    && info.hasBottom() && info.hasLeft()) {
                return "true";
            } else if (!info.hasTop() && !info.hasRight()
                    && !info.hasBottom() && !info.hasLeft()) {
                return "false";
            } else {
                // Mixed margins are spelled out per side; for example, margins on top and bottom
                // only give "true,false,true,false".
                return Boolean.toString(info.hasTop()) + "," + Boolean.toString(info.hasRight())
                        + "," + Boolean.toString(info.hasBottom()) + "," + Boolean.toString(info.hasLeft());
            }
        }
        return "false";
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component != null && component instanceof MarginHandler
                && value != null && !"".equals(value)) {
            String strVal = value.toString();

            // With no separator, one boolean applies to all four sides. Boolean.parseBoolean is
            // false for anything but a case-insensitive "true", so "yes" clears every margin.
            if (!strVal.contains(";") && !strVal.contains(",")) {
                boolean val = Boolean.parseBoolean(strVal);
                ((MarginHandler) component).setMargin(new MarginInfo(val));
            } else {
                String[] values = strVal.split("[;,]");
                // Any other count is ignored and the component keeps its current margin. For
                // example, "true,false,true" gives three parts, and so does "true,false,true,"
                // because split drops trailing empty strings.
                if (values.length != 4) {
                    return;
                }
                // Trimming lets input such as "true, false, true, false" parse as intended;
                // without it, " false" would parse as false but " true" would too.
                boolean hasTop = Boolean.parseBoolean(StringUtils.trimToEmpty(values[0]));
                boolean hasRight = Boolean.parseBoolean(StringUtils.trimToEmpty(values[1]));
                boolean hasBottom = Boolean.parseBoolean(StringUtils.trimToEmpty(values[2]));
                boolean hasLeft = Boolean.parseBoolean(StringUtils.trimToEmpty(values[3]));
                ((MarginHandler) component).setMargin(new MarginInfo(hasTop, hasRight, hasBottom, hasLeft));
            }
        }
    }

    @Override
    public boolean isValid(Class component) {
        // The property applies only when the parent check passes and the class does not implement
        // MarginNotSupported. The one exception is the outer-margin instance, which stays valid
        // even on such classes.
        return super.isValid(component)
                && (!MarginNotSupported.class.isAssignableFrom(component) || OUTER_MARGIN.equals(getProperty()));
    }

    @Override
    public boolean isSameValues(Object savedValue, Object newValue) {
        // For example, "true;false;true;false" and "true,false,true,false" split into equal arrays
        // and compare equal. Spaces are not trimmed here, so "true, false" differs from
        // "true,false".
        if (savedValue instanceof String && newValue instanceof String) {
            // one of values can be like "false;true" and other value "false,true"
            return Arrays.equals(((String) savedValue).split("[,;]"), ((String) newValue).split("[,;]"));
        }
        return super.isSameValues(savedValue, newValue);
    }

    @Override
    public void otherPropertyChanged(ComponentProperty componentProperty, Object propertyValue, Field field, Component component, Screen screen) {
        if (OUTER_MARGIN.equals(getProperty())
                && componentProperty == GuiComponentProperties.GROUPBOX_SHOW_AS_PANEL) {
            // A null or non-Boolean value counts as not a panel, so the field is re-enabled.
            boolean isPanel = Boolean.TRUE.equals(propertyValue);
            if (isPanel) {
                // The field is set to "false" before it is disabled, so the locked editor shows no
                // outer margin.
                field.setValue("false");
            }
            field.setEnabled(!isPanel);
        }
    }
}
