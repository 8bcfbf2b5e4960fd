/*
 * Defines a layout margin string property with default "false". Strings map to Vaadin MarginInfo
 * and back: "true" means all sides, "false" means none, and four booleans split by commas or
 * semicolons give top, right, bottom and left. The "outerMargin" instance also resets itself to
 * "false" when a group box is switched to show as a panel.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.MarginNotSupported;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class MarginComponentProperty extends StringComponentProperty {
    /**
     * The only property name still allowed on MarginNotSupported components, and the only one that
     * reacts in otherPropertyChanged.
     */
    public static final String OUTER_MARGIN = "outerMargin";

    public MarginComponentProperty(String property, Class<?>... widgets) {
        super(property, "false", widgets);
    }

    @Override
    protected String getStringValue(Component component) {
        // Components that can't hold a margin report "false".
        if (component instanceof Layout.MarginHandler) {
            return getStringValue(((Layout.MarginHandler) component).getMargin());
        }
        return "false";
    }

    @Override
    public void setValue(Component component, Object value) {
        // Null and empty values are ignored, and so is any string that getMarginInfo rejects.
        if (component instanceof Layout.MarginHandler && value != null && !"".equals(value)) {
            MarginInfo marginInfo = getMarginInfo(value.toString());
            if (marginInfo != null) {
                ((Layout.MarginHandler) component).setMargin(marginInfo);
            }
        }
    }

    @Override
    public boolean isValid(Class componentClass) {
        // MarginNotSupported classes can still take the outerMargin property but no other margin
        // property.
        return super.isValid(componentClass)
                && (!MarginNotSupported.class.isAssignableFrom(componentClass)
                || OUTER_MARGIN.equals(getProperty()));
    }

    @Override
    public boolean isSameValues(Object value1, Object value2) {
        if (value1 instanceof String && value2 instanceof String) {
            // Splits both values on either separator, so "true,false;true,false" equals
            // "true;false,true,false". Spaces are not trimmed, so "true, false" differs from
            // "true,false".
            return Arrays.equals(((String) value1).split("[,;]"), ((String) value2).split("[,;]"));
        } else {
            return super.isSameValues(value1, value2);
        }
    }

    @Override
    public void otherPropertyChanged(ComponentProperty otherProperty, Object otherNewValue, Object otherValue,
                                     ComponentProperty.ValueHolder holder, Component component, Screen screen) {
        if (!OUTER_MARGIN.equals(getProperty())) {
            return;
        }
        // Compares by identity with the shared GROUPBOX_SHOW_AS_PANEL constant, and resets only
        // when the new value is Boolean TRUE.
        if (otherProperty == GuiComponentProperties.GROUPBOX_SHOW_AS_PANEL && Boolean.TRUE.equals(otherNewValue)) {
            holder.setValue("false");
        }
    }

    public static MarginInfo getMarginInfo(String string) {
        // A single value sets all sides at once: "true" (case-insensitive) turns them all on, and
        // any other text turns them all off.
        if (!string.contains(";") && !string.contains(",")) {
            return new MarginInfo(Boolean.parseBoolean(string));
        }

        String[] values = string.split("[;,]");
        // Exactly four parts are needed: "true,false" gives two and returns null. split also drops
        // trailing empties, so "true,false,true," gives three and returns null.
        if (values.length != 4) {
            return null;
        }

        // Each part is trimmed, so "true, false , true,false" gives top true, right false, bottom
        // true and left false.
        return new MarginInfo(Boolean.parseBoolean(StringUtils.trimToEmpty(values[0])),
                Boolean.parseBoolean(StringUtils.trimToEmpty(values[1])),
                Boolean.parseBoolean(StringUtils.trimToEmpty(values[2])),
                Boolean.parseBoolean(StringUtils.trimToEmpty(values[3])));
    }

    public static String getStringValue(MarginInfo margin) {
        // Uniform margins collapse to a single word; mixed ones go out as four booleans, for
        // example top and bottom only give "true,false,true,false", which getMarginInfo reads back
        // unchanged.
        if (margin.hasTop() && margin.hasRight() && margin.hasBottom() && margin.hasLeft()) {
            return "true";

        } else if (!margin.hasTop() && !margin.hasRight() && !margin.hasBottom() && !margin.hasLeft()) {
            return "false";

        } else {
            return margin.hasTop() + "," + margin.hasRight() + "," + margin.hasBottom() + "," + margin.hasLeft();
        }
    }
}
