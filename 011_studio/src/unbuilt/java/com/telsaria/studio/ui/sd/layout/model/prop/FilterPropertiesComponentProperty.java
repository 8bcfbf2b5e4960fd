/*
 * Maps a Filter component's properties condition between the designer component, its editor and
 * the XML "properties" element. fromXml reads a FilterPropertiesCondition from that child element,
 * and getValue and setValue move the condition to and from the Filter. _toXml rewrites the child,
 * and createHandler supplies the editor used to change the condition. On every path the condition
 * object carries the data, while this class only finds the element and decides whether to write
 * it.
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

import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class FilterPropertiesComponentProperty extends ObjectComponentProperty {

    public static final String TAG = "properties";

    /**
     * Registers under the "properties" name for Filter components and passes null as the second
     * base argument.
     */
    public FilterPropertiesComponentProperty() {
        super(TAG, null, Filter.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                               CodeNavigator codeNavigator) {
        return new FilterPropertiesConditionPropertyEditor(component, app, screen);
    }

    @Override
    public FilterPropertiesCondition fromXml(Element owner) {
        if (owner == null)
            return null;

        // Looks for a "properties" child. When it is absent the result is null rather than an
        // empty condition, so a filter without the element has no condition at all.
        Element propsElement = DomUtil.getChild(owner, TAG);
        if (propsElement != null) {
            FilterPropertiesCondition condition = new FilterPropertiesCondition();
            condition.fromXml(propsElement);
            return condition;
        }
        return null;
    }

    @Override
    protected void _toXml(Element owner, Object value, App app) {
        // Every existing "properties" child is removed first, so repeated saves leave at most the
        // one written below and never stack copies.
        List<Element> propertiesElements = DomUtil.getChildren(owner, TAG);
        for (Element el : propertiesElements) {
            owner.removeChild(el);
        }

        FilterPropertiesCondition condition = (FilterPropertiesCondition) value;
        // The condition is written only when its "include" value is a non-empty string. For
        // example, an include of "" or null leaves the owner with no "properties" child after the
        // removal above, so the element disappears on save.
        if (!Strings.isNullOrEmpty((String) condition.getPropertyValue("include")))
            condition.toXml(owner, app);
    }

    @Override
    public FilterPropertiesCondition getValue(Component component) {
        return ((Filter)component).getPropertiesCondition();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Filter)component).setPropertiesCondition((FilterPropertiesCondition) value);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
