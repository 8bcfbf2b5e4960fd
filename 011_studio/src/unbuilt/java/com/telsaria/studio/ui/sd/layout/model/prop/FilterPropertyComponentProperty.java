/*
 * Maps a Filter component's property conditions between the designer, its editor and XML. Unlike
 * the properties variant, reading hands the owner element itself to FilterPropertyCondition.
 * Writing clears every "property" child before the condition writes its own content back into the
 * owner. getValue and setValue move the condition object to and from the Filter, and createHandler
 * builds a condition editor bound to the current screen and component.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FilterPropertyConditionEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertyCondition;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class FilterPropertyComponentProperty extends ObjectComponentProperty {

    private static final String TAG = "property";

    public FilterPropertyComponentProperty() {
        super(TAG, null, Filter.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        // The editor is built directly from the App and a LocMessageEditor bean taken from the
        // app. Screen and component are set afterwards, before it is returned.
        FilterPropertyConditionEditor editor = new FilterPropertyConditionEditor(app, app.getBean(LocMessageEditor.class));
        editor.setScreen(screen);
        editor.setComponent(component);
        return editor;
    }

    @Override
    public FilterPropertyCondition getValue(Component component) {
        return ((Filter)component).getPropertyConditions();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Filter)component).setPropertyConditions((FilterPropertyCondition) value);
    }

    @Override
    public FilterPropertyCondition fromXml(Element owner) {
        if (owner == null)
            return null;

        // No child lookup happens here, so a condition is created for any non-null owner, even one
        // without "property" children, and the condition reads from the owner itself.
        FilterPropertyCondition condition = new FilterPropertyCondition();
        condition.fromXml(owner);
        return condition;
    }

    @Override
    protected void _toXml(Element owner, Object value, App app) {
        // All "property" children are removed before writing, so the condition's output replaces
        // what was there rather than adding to it.
        List<Element> propertyElements = DomUtil.getChildren(owner, FilterPropertyComponentProperty.TAG);
        for (Element el : propertyElements) {
            owner.removeChild(el);
        }
        FilterPropertyCondition condition = (FilterPropertyCondition) value;
        condition.toXml(owner, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(FilterPropertyComponentProperty.TAG);
    }
}
