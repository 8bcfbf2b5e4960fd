/*
 * Maps the table row header mode, "NONE" or "ICON", to an attribute on the shared "rows" child
 * element. Reading prefers the "rowHeaderMode" attribute and falls back to the older "headerMode"
 * one; writing creates the "rows" element when absent and lets StringComponentProperty set the
 * attribute there.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class TableHeaderModeComponentProperty extends StringComponentProperty {

    private static final long serialVersionUID = 8602375360584046883L;

    public static final String TAG = "rows";
    public static final String NONE = "NONE";
    public static final String ICON = "ICON";

    public static final String PROPERTY_DEPRECATED = "headerMode";

    public TableHeaderModeComponentProperty() {
        super("rowHeaderMode", NONE, Table.class);
    }

    @Override
    public String fromXml(Element screenElement) {
        final Element element = DomUtil.getChild(screenElement, TAG);
        if (element == null) {
            return null;
        }

        // DOM getAttribute returns an empty string for a missing attribute, so blank means not
        // set. Example: rowHeaderMode absent and headerMode="ICON" yields "ICON".
        String result = element.getAttribute(getProperty());

        if (StringUtils.isBlank(result)) {
            result = element.getAttribute(PROPERTY_DEPRECATED);
        }

        // Both attributes empty gives null rather than an empty string.
        return Strings.emptyToNull(result);
    }

    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        Element tableElement = DomUtil.getChild(componentElement, TAG);
        if (tableElement == null) {
            tableElement = DomUtil.appendChild(componentElement, TAG);
        }

        super._toXml(tableElement, value, app);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // Builds a fresh ordered map on each call with NONE first, and the STRICT options type
        // limits the choice to these two.
        Map<Object, String> options = new LinkedHashMap<>();
        options.put(NONE, NONE);
        options.put(ICON, ICON);
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // A component without a mode reports an empty string, not null.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
