/*
 * Stores a Table's "rowHeaderMode", either NONE or ICON with NONE as the default, as an attribute
 * of a "rows" child element instead of the component element itself. fromXml falls back to the
 * older "headerMode" attribute when the current one is blank. _toXml creates the "rows" child when
 * needed and then lets the base class write the attribute there.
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
    public static final String NONE = "NONE", ICON = "ICON";
    public final static String PROPERTY_DEPRECATED = "headerMode";

    public TableHeaderModeComponentProperty() {
        super("rowHeaderMode", NONE, Table.class);
    }

    @Override
    public String fromXml(Element element) {
        Element child = DomUtil.getChild(element, TAG);
        if (child == null) {
            return null;
        }

        // DOM getAttribute returns an empty string for a missing attribute, so a blank value also
        // covers absence; for example, a rows element with only headerMode="ICON" reads as ICON.
        String value = child.getAttribute(getProperty());
        if (StringUtils.isBlank(value)) {
            value = child.getAttribute(PROPERTY_DEPRECATED);
        }

        // If both attributes are blank the result is null, the same as when there is no rows child
        // at all.
        return Strings.emptyToNull(value);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        Element child = DomUtil.getChild(element, TAG);
        if (child == null) {
            // An existing rows child is reused, so a second save does not add another one.
            child = DomUtil.appendChild(element, TAG);
        }
        super._toXml(child, value, app);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> options = new LinkedHashMap<>();
        options.put(NONE, NONE);
        options.put(ICON, ICON);
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
