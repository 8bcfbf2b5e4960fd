/*
 * Edits the "properties" condition of a Filter as an object property. Unlike the other filter
 * properties, it reads its value from a single "properties" child element rather than from the
 * filter element itself. It writes that child only when the condition has a non-empty "include"
 * value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FilterPropertiesConditionPropertyEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertiesCondition;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class FilterPropertiesComponentProperty extends ObjectComponentProperty {

    public static final String TAG = "properties";

    public FilterPropertiesComponentProperty() {
        super("properties", null, Filter.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component c, App app, Screen screen, NavigationListener listener) {
        // A new editor is built on each call from the component, app and screen.
        return new FilterPropertiesConditionPropertyEditor(c, app, screen);
    }

    @Override
    public FilterPropertiesCondition fromXml(Element xmlEl) {
        if (xmlEl == null)
            return null;

        // If the "properties" child is absent the result is null, the same as for a null element.
        Element propertiesXml = DomUtil.getChild(xmlEl, TAG);
        if (propertiesXml == null)
            return null;

        FilterPropertiesCondition value = new FilterPropertiesCondition();
        value.fromXml(propertiesXml);
        return value;
    }

    @Override
    protected void _toXml(Element xmlEl, Object value, App app) {
        // Old "properties" children are removed first, so a write never leaves duplicates.
        for (Element child : DomUtil.getChildren(xmlEl, TAG)) {
            xmlEl.removeChild(child);
        }
        FilterPropertiesCondition propertiesCondition = (FilterPropertiesCondition) value;
        // An empty or missing "include" value leaves nothing written, so clearing it removes the
        // element from the XML altogether.
        if (Strings.isNullOrEmpty((String) propertiesCondition.getPropertyValue("include"))) {
            return;
        }
        propertiesCondition.toXml(xmlEl, app);
    }

    @Override
    public FilterPropertiesCondition getValue(Component component) {
        // Reads the condition held by the Filter; the cast requires a Filter component.
        return ((Filter)component).getPropertiesCondition();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Filter) component).setPropertiesCondition((FilterPropertiesCondition) value);
    }

    @Override
    public List<String> usedXmlTags() {
        // Only the "properties" tag is claimed, matching what _toXml removes and writes.
        return Arrays.asList(TAG);
    }
}
