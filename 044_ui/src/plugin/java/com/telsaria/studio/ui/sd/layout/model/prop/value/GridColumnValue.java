/*
 * Models a grid column element whose only parsed attribute is flex, stored as a Float; it has no
 * children.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GridColumnValue extends ValueModel {
    public static final String COLUMN = "column";
    public static final String FLEX = "flex";

    private Logger log = LoggerFactory.getLogger(getClass());

    public GridColumnValue() {
        xmlName = COLUMN;
    }

    /**
     * Replaces the base attribute reading, so other attributes and ext:index are not kept; flex
     * "2" is stored as 2.0f and written back as "2.0", while a non-numeric flex is logged and
     * skipped.
     */
    @Override
    protected void readProperties(XmlTag xmlTag) {
        String flex = StringUtils.trimToNull(xmlTag.getAttributeValue(FLEX));
        if (flex != null) {
            try {
                Float flexValue = Float.parseFloat(flex);
                getProperties().put(FLEX, new PropertyValue(flexValue));
            } catch (NumberFormatException e) {
                log.warn("Invalid column flex attribute: {}", e.toString());
            }
        }
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
    }
}
