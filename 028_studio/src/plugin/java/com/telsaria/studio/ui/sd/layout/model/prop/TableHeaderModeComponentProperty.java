/*
 * Maps a table's row header mode between the component and the first rows child element of the
 * layout XML, and offers only the two choices NONE and ICON. Reading looks for the rowHeaderMode
 * attribute on that child and falls back to the older headerMode attribute when the current one is
 * blank. Writing creates the rows child when it is missing and then passes the attribute write to
 * the string base class, with that child as the target.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class TableHeaderModeComponentProperty extends StringComponentProperty {

    private static final long serialVersionUID = 8602375360584046883L;

    /**
     * Name of the child element that holds the attribute; both reads and writes use the first such
     * child, not the component's own tag.
     */
    public static final String TAG = "rows";
    public static final String NONE = "NONE";
    public static final String ICON = "ICON";
    /**
     * Legacy attribute name, checked only when reading; writes go through the base class under the
     * current property name.
     */
    public static final String PROPERTY_DEPRECATED = "headerMode";

    public TableHeaderModeComponentProperty() {
        super("rowHeaderMode", NONE, Table.class);
    }

    @Override
    public String fromXml(XmlTag element) {
        XmlTag rows = element.findFirstSubTag(TAG);
        // With no rows child the mode is unset, so null is returned rather than the NONE default.
        if (rows == null) {
            return null;
        }
        String value = rows.getAttributeValue(getProperty());
        // isBlank also counts whitespace as missing, so rowHeaderMode=" " falls through to
        // headerMode.
        if (StringUtils.isBlank(value)) {
            value = rows.getAttributeValue(PROPERTY_DEPRECATED);
        }
        // An empty legacy value also becomes null.
        return Strings.emptyToNull(value);
    }

    @Override
    protected void _toXml(XmlTag element, Object value) {
        XmlTag rows = element.findFirstSubTag(TAG);
        if (rows == null) {
            rows = CubaXmlUtil.addSubTag(element, TAG);
        }
        super._toXml(rows, value);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        Set<Object> options = new LinkedHashSet<>();

        options.add(NONE);
        options.add(ICON);

        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        String result = super.getStringValue(component);
        return Strings.nullToEmpty(result);
    }
}
