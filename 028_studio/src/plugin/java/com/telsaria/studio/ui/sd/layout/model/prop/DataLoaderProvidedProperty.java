/*
 * Maps AbstractData's loaderProvided flag onto the "provided" attribute of the element's "loader"
 * child tag, not onto the element itself. Reading gives false when the child tag is absent and
 * null when the attribute is blank. Writing creates the child tag on demand, and usedXmlTags
 * reports that tag as the one this property uses.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DataLoaderProvidedProperty extends BooleanComponentProperty {

    public static final String LOADER = "loader";
    public static final String PROVIDED = "provided";
    public static final boolean DEFAULT_VALUE = false;

    public DataLoaderProvidedProperty() {
        super("loaderProvided", DEFAULT_VALUE, AbstractData.class);
    }

    @Override
    public Boolean fromXml(XmlTag tag) {
        XmlTag loaderSubTag = tag.findFirstSubTag(LOADER);
        // A missing loader child yields the default false, while a present child with a blank
        // attribute yields null.
        if (loaderSubTag == null) return DEFAULT_VALUE;
        String attr = loaderSubTag.getAttributeValue(PROVIDED);
        // Use null value for correct blank attribute handling
        return StringUtils.isBlank(attr) ? null : Boolean.valueOf(attr);
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        XmlTag loaderSubTag = tag.findFirstSubTag(LOADER);
        if (loaderSubTag == null) {
            // The child is created only when missing, so repeated writes reuse one tag instead of
            // adding duplicates.
            loaderSubTag = CubaXmlUtil.addSubTag(tag, LOADER);
        }
        // value must be non-null here; it is written as its toString, for example "true".
        loaderSubTag.setAttribute(PROVIDED, value.toString());
    }

    @Override
    public Object getValue(Component component) {
        // Casts without checking, so callers must pass an AbstractData.
        return ((AbstractData) component).isLoaderProvided();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((AbstractData) component).setLoaderProvided(Boolean.TRUE.equals(value));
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
