/*
 * Handles the "property" conditions of a Filter component as one FilterPropertyCondition value,
 * read and written straight through the Filter's accessors. The filter's XML element is parsed as
 * a whole. On save, its "property" children are removed and the value writes anew, and editing
 * uses a FilterPropertyConditionEditor built on each call.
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

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class FilterPropertyComponentProperty extends ObjectComponentProperty {
    private static final String TAG = "property";

    public FilterPropertyComponentProperty() {
        super(TAG, null, Filter.class);
    }

    /**
     * Built with the app and the LocMessageEditor bean, then bound to the screen and component;
     * the code navigator argument is not used.
     */
    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        FilterPropertyConditionEditor editor = new FilterPropertyConditionEditor(app, app.getBean(LocMessageEditor.class));
        editor.setScreen(screen);
        editor.setComponent(component);

        return editor;
    }

    /**
     * No reflection is involved: the component must be a Filter, or the cast fails.
     */
    @Override
    public FilterPropertyCondition getValue(Component component) {
        return ((Filter)component).getPropertyConditions();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((Filter)component).setPropertyConditions((FilterPropertyCondition) value);
    }

    /**
     * A null element means no value; otherwise the whole filter element goes to
     * FilterPropertyCondition.fromXml.
     */
    @Override
    public FilterPropertyCondition fromXml(Element element) {
        if (element == null)
            return null;

        FilterPropertyCondition value = new FilterPropertyCondition();
        value.fromXml(element);
        return value;
    }

    /**
     * Only "property" children are removed, so the filter's "custom" and "properties" children
     * stay intact while earlier property entries are cleared before the value writes.
     */
    @Override
    protected void _toXml(Element element, Object value, App app) {
        for (Element el: DomUtil.getChildren(element, TAG)) {
            element.removeChild(el);
        }
        FilterPropertyCondition propertyCondition = (FilterPropertyCondition)value;
        propertyCondition.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
