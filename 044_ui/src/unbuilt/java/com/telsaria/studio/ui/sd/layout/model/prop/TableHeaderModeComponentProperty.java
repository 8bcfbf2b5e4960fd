/*
 * Stores a table's row header mode as an attribute on a rows sub-tag, not on the table tag itself.
 * The only choices are NONE and ICON, with NONE as the default. Reading gives null when the
 * sub-tag is absent, and uses headerMode when rowHeaderMode is blank. Writing creates the rows
 * sub-tag if needed and then lets the base class write into it.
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

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TableHeaderModeComponentProperty extends StringComponentProperty {

    private static final long serialVersionUID = 8602375360584046883L;

    public final static String TAG = "rows";

    public final static String NONE = "NONE";

    public final static String ICON = "ICON";

    // legacy attribute name, still read as a fallback
    public final static String PROPERTY_DEPRECATED = "headerMode";

    public TableHeaderModeComponentProperty() {
        super("rowHeaderMode", NONE, Table.class);
    }

    @Override
    public String fromXml(XmlTag xmlTag) {
        XmlTag tag = xmlTag.findFirstSubTag("rows");
        if (tag == null) {
            return null;
        }
        String valueFromXml = tag.getAttributeValue(getProperty());
        if (StringUtils.isBlank(valueFromXml)) {
            valueFromXml = tag.getAttributeValue(PROPERTY_DEPRECATED);
        }
        // For example, rowHeaderMode="" with headerMode="ICON" returns ICON. If both are empty,
        // emptyToNull gives null. A whitespace-only headerMode is returned unchanged.
        return Strings.emptyToNull(valueFromXml);
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        XmlTag tag = xmlTag.findFirstSubTag("rows");
        if (tag == null) {
            tag = CubaXmlUtil.addSubTag(xmlTag, "rows");
        }

        // The base writer gets the rows sub-tag, so the attribute is written there and not on the
        // table tag.
        super._toXml(tag, value);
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
