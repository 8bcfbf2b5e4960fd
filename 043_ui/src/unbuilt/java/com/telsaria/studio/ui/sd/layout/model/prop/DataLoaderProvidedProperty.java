/*
 * A boolean property stored as the provided attribute of a data set's loader subtag; the subtag is
 * created when writing if it is absent.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DataLoaderProvidedProperty extends BooleanComponentProperty {
    public static final String LOADER = "loader";
    public static final String PROVIDED = "provided";
    public static final boolean DEFAULT_VALUE = false;


    public DataLoaderProvidedProperty() {
        super("loaderProvided", DEFAULT_VALUE, AbstractData.class);
    }

    @Override
    public Boolean fromXml(XmlTag tag) {
        // No loader subtag reads as false, and a blank or missing provided attribute reads as
        // null. Other text goes through Boolean.valueOf, so anything but true, in any case, is
        // false.
        XmlTag loaderTag = tag.findFirstSubTag(LOADER);
        if (loaderTag == null) {
            return false;
        }
        String value = loaderTag.getAttributeValue(PROVIDED);
        return StringUtils.isBlank(value) ? null : Boolean.valueOf(value);
    }

    @Override
    protected void _toXml(XmlTag target, Object value) {
        XmlTag loaderTag = target.findFirstSubTag(LOADER);
        if (loaderTag == null) {
            // The subtag is created only if missing, so an existing loader subtag keeps its other
            // attributes.
            loaderTag = CubaXmlUtil.addSubTag(target, LOADER);
        }
        loaderTag.setAttribute(PROVIDED, getProcessedStringValue(value));
    }

    @Override
    public Object getValue(Component c) {
        // The component is cast directly, so callers must pass an AbstractData.
        return ((AbstractData)c).isLoaderProvided();
    }

    /**
     * Only Boolean.TRUE sets the flag; null or any other value clears it.
     */
    @Override
    public void setValue(Component c, Object value) {
        ((AbstractData)c).setLoaderProvided(Boolean.TRUE.equals(value));
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(LOADER);
    }

    @Override
    public int getPositionIndex() {
        return 85;
    }
}
