/*
 * Handles the Calendar "monthNames" property, whose value is a MonthNamesValue object rather than
 * a string. fromXml reads the child element of that name and lets a new MonthNamesValue parse it.
 * _toXml hands the writing to the value itself, and usedXmlTags reports the one tag involved.
 * Editing goes through a MonthNamesEditor bound to the current screen. The component value is read
 * with the inherited getter helper and written with a reflective setter.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.MonthNamesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.MonthNamesValue;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class MonthNamesComponentProperty extends ObjectComponentProperty {

    public MonthNamesComponentProperty() {
        super("monthNames", null, Calendar.class);
    }

    @Override
    public MonthNamesValue fromXml(Element element) {
        // A missing element and a missing monthNames child both yield null, meaning no value is
        // set.
        if (element == null)
            return null;
        Element monthNamesEl = DomUtil.getChild(element, "monthNames");
        if(monthNamesEl == null) {
            return null;
        }
        MonthNamesValue value = new MonthNamesValue();
        value.fromXml(monthNamesEl);
        return value;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        MonthNamesValue monthNamesValue = (MonthNamesValue) value;
        // The value must be a MonthNamesValue. Any other type fails with ClassCastException, and
        // null fails with NullPointerException on toXml.
        monthNamesValue.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("monthNames");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        MonthNamesEditor monthNamesEditor= new MonthNamesEditor(app);
        monthNamesEditor.setScreen(screen);
        return monthNamesEditor;
    }

    @Override
    public Object getValue(Component component) {
        return invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The setter is looked up with a MonthNamesValue parameter. A component class without such
        // a public method throws NoSuchMethodException.
        Method setter = component.getClass().getMethod(getSetterName(), MonthNamesValue.class);
        setter.invoke(component, value);
    }

}
