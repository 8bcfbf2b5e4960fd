/*
 * Maps a table's row header mode to and from a "rows" child element of the component's XML, and
 * offers a strict choice between NONE and ICON. Reading looks for that child, prefers the
 * attribute under the current property name and falls back to the deprecated "headerMode"
 * attribute. Writing reuses or creates the child and lets the string base class set the attribute
 * on it, so reading and writing use the same place.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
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
    public String fromXml(Element element) {
        Element rowsEl = DomUtil.getChild(element, TAG);
        // With no "rows" child the result is null, so "never stored" stays distinct from an
        // explicit mode.
        if (rowsEl == null) {
            return null;
        }
        String attribute = rowsEl.getAttribute(getProperty());
        // Blank also covers whitespace-only text, so "  " under rowHeaderMode still falls back to
        // the deprecated attribute.
        if (StringUtils.isBlank(attribute)) {
            //Fall back to the deprecated headerMode attribute
            attribute = rowsEl.getAttribute(PROPERTY_DEPRECATED);
        }
        // DOM getAttribute returns "" for an absent attribute, so "neither attribute present"
        // comes out as null here.
        return Strings.emptyToNull(attribute);
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        Element rowsEl = DomUtil.getChild(element, TAG);
        // Reusing an existing child keeps repeated saves from appending a second "rows" element.
        if (rowsEl == null) {
            rowsEl = DomUtil.appendChild(element, TAG);
        }
        super._toXml(rowsEl, value, app);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // LinkedHashMap keeps insertion order, so NONE is listed before ICON in the editor.
        Map<Object, String> options = new LinkedHashMap<>();
        options.put(NONE, NONE);
        options.put(ICON, ICON);
        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // Null becomes "", so an unset mode is never handed on as null.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
