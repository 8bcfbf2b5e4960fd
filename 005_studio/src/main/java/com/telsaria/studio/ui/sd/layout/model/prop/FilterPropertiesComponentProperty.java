/*
 * Handles the "properties" condition of a Filter component as a FilterPropertiesCondition. When
 * reading, it locates the "properties" child itself. When writing, it drops any existing
 * "properties" children and writes a new one only when the value's "include" setting is non-empty.
 * Values go to and from the component through the Filter's own accessors, and editing goes through
 * a FilterPropertiesConditionPropertyEditor.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FilterPropertiesConditionPropertyEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertiesCondition;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class FilterPropertiesComponentProperty extends ObjectComponentProperty {
    public static final String TAG = "properties";

    public FilterPropertiesComponentProperty() {
        super(TAG, null, Filter.class);
    }

    /**
     * A new editor is built on each call from the component, app and screen; the code navigator
     * argument is unused.
     */
    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        return new FilterPropertiesConditionPropertyEditor(component, app, screen);
    }

    /**
     * Two cases give null: no element, or an element without a "properties" child. Otherwise only
     * that child is parsed.
     */
    @Override
    public FilterPropertiesCondition fromXml(Element element) {
        if (element != null) {
            Element propertiesEl = DomUtil.getChild(element, TAG);
            if (propertiesEl != null) {
                FilterPropertiesCondition value = new FilterPropertiesCondition();
                value.fromXml(propertiesEl);

                return value;
            }

            return null;
        }
        return null;
    }

    /**
     * Old "properties" children are always removed first, so a null or empty include leaves the
     * filter with none: include "" writes nothing, while include "name" lets the value write
     * itself.
     */
    @Override
    protected void _toXml(Element element, Object value, App app) {
        for (Element el: DomUtil.getChildren(element, TAG)) {
            element.removeChild(el);
        }
        FilterPropertiesCondition propertiesValue = (FilterPropertiesCondition)value;
        String includeValue = (String) propertiesValue.getPropertyValue("include");
        if (!Strings.isNullOrEmpty(includeValue)) {
            propertiesValue.toXml(element, app);
        }
    }

    @Override
    public FilterPropertiesCondition getValue(Component component) {
        return ((Filter)component).getPropertiesCondition();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((Filter)component).setPropertiesCondition((FilterPropertiesCondition) value);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
