/*
 * String "rowHeaderMode" property for Table components, default "NONE", stored as an attribute on
 * the first "rows" child tag. Reading falls back to the deprecated "headerMode" attribute when the
 * new one is blank; writing creates the "rows" child when absent and lets the inherited writer set
 * the attribute there. The strict options are "NONE" and "ICON".
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TableHeaderModeComponentProperty extends StringComponentProperty {
    private static final long serialVersionUID = 8602375360584046883L;

    public static final String TAG = "rows";

    public static final String NONE = "NONE";
    public static final String ICON = "ICON";

    public static final String PROPERTY_DEPRECATED = "headerMode";

    public TableHeaderModeComponentProperty() {
        super("rowHeaderMode", "NONE", Table.class);
    }

    @Override
    public String fromXml(XmlTag node) {
        XmlTag first = node.findFirstSubTag(TAG);
        // A table with no "rows" child reads as null.
        if (first == null) return null;

        String value = first.getAttributeValue(getProperty());
        // For example rowHeaderMode="  " with headerMode="ICON" reads as "ICON".
        if(StringUtils.isBlank(value)){
            value = first.getAttributeValue(PROPERTY_DEPRECATED);
        }

        // An empty result becomes null, so an absent or empty attribute reads as unset.
        return Strings.emptyToNull(value);
    }

    @Override
    protected void _toXml(XmlTag node, Object value) {
        XmlTag subTag = node.findFirstSubTag(TAG);
        if (subTag == null) {
            subTag = CubaXmlUtil.addSubTag(node, TAG);
        }
        super._toXml(subTag, value);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen metaClass) {
        // A new set is built on each call, ordered NONE then ICON.
        Set<Object> options = new LinkedHashSet<>();
        options.add(NONE);
        options.add(ICON);

        return options;
    }

    @Override
    protected String getStringValue(Component component) {
        // A null value is shown as an empty string.
        return Strings.nullToEmpty(super.getStringValue(component));
    }
}
