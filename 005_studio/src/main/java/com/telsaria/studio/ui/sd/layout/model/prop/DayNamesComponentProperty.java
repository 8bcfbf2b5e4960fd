/*
 * Handles the object-valued "dayNames" property of Calendar components, holding a DayNamesValue.
 * The value is parsed from a "dayNames" child element, written back through DayNamesValue.toXml,
 * and edited in a DayNamesEditor bound to the screen. Reading and writing the component use
 * reflection through the getter and setter names.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.DayNamesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DayNamesValue;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class DayNamesComponentProperty extends ObjectComponentProperty {

    public DayNamesComponentProperty() {
        super("dayNames", null, Calendar.class);
    }

    @Override
    public DayNamesValue fromXml(Element element) {
        // Returns null both for a missing element and for one without a "dayNames" child, so a
        // value exists only when that tag is present.
        if (element == null) {
            return null;
        }
        Element dayNamesEl = DomUtil.getChild(element, "dayNames");
        if (dayNamesEl == null) {
            return null;
        }
        DayNamesValue value = new DayNamesValue();
        // The value parses the "dayNames" child element, not the component element.
        value.fromXml(dayNamesEl);
        return value;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        DayNamesValue dayNamesValue = (DayNamesValue) value;
        // Unlike fromXml, this passes the component element itself rather than the "dayNames"
        // child. The cast requires the value to be a DayNamesValue.
        dayNamesValue.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("dayNames");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        DayNamesEditor dayNamesEditor = new DayNamesEditor(app);
        dayNamesEditor.setScreen(screen);
        return dayNamesEditor;
    }

    @Override
    public Object getValue(Component component) {
        // Reads the value reflectively through the inherited getter name.
        return invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        // getMethod needs a public setter whose parameter is exactly DayNamesValue; otherwise
        // NoSuchMethodException propagates to the caller.
        Method setter = component.getClass().getMethod(getSetterName(), DayNamesValue.class);
        setter.invoke(component, value);
    }

}
