/*
 * Binds the "properties" condition of a Filter component: it is read from and written to the
 * component, parsed from the first "properties" child of a tag, and written back. Writing first
 * deletes every existing "properties" child. It then writes only when the condition's "include"
 * value is non-empty, so a condition without includes leaves no "properties" tag in the XML.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FilterPropertiesConditionPropertyEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertiesCondition;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

public class FilterPropertiesComponentProperty extends ObjectComponentProperty {
    public static final String TAG = "properties";

    public FilterPropertiesComponentProperty() {
        super(TAG, null, Filter.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // The editor handler takes the component and screen directly in its constructor.
        return new FilterPropertiesConditionPropertyEditor(component, screen);
    }

    @Override
    public FilterPropertiesCondition fromXml(XmlTag value) {
        if (value == null)
            return null;

        // Only the first "properties" child is parsed and any later ones are ignored. If there is
        // no such child, the result is null.
        XmlTag propertiesTag = value.findFirstSubTag(TAG);

        if (propertiesTag == null) {
            return null;
        }

        FilterPropertiesCondition filterPropertiesCondition = new FilterPropertiesCondition();
        filterPropertiesCondition.fromXml(propertiesTag);
        return filterPropertiesCondition;
    }

    @Override
    protected void _toXml(XmlTag value, Object object) {
        // Deletion comes before the include check, so an empty condition still clears old tags.
        // For example, include "" leaves the tag with no "properties" child at all.
        XmlTag[] properties = value.findSubTags(TAG);
        for (XmlTag property : properties) {
            property.delete();
        }
        FilterPropertiesCondition filterPropertiesCondition = (FilterPropertiesCondition) object;
        // Both null and "" count as empty. The value is cast to String, so a non-String "include"
        // value throws ClassCastException.
        if (Strings.isNullOrEmpty((String) filterPropertiesCondition.getPropertyValue("include"))) {
            //Without included properties the condition is not written
            return;
        }
        filterPropertiesCondition.toXml(value);
    }

    @Override
    public FilterPropertiesCondition getValue(Component component) {
        // The cast assumes a Filter, the component class given to the constructor.
        return ((Filter) component).getPropertiesCondition();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Filter) component).setPropertiesCondition((FilterPropertiesCondition) value);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
