/*
 * Stores a Calendar's day names as a nested "dayNames" element, not an attribute, and edits them
 * with a dedicated editor. fromXml and _toXml hand parsing and writing to DayNamesValue, and
 * usedXmlTags reports the child tag this property owns. getValue and setValue reach the component
 * through reflection using the base class's accessor names.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.DayNamesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DayNamesValue;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class DayNamesComponentProperty extends ObjectComponentProperty {

    public DayNamesComponentProperty() {
        super("dayNames", null, Calendar.class);
    }

    @Override
    public DayNamesValue fromXml(Element componentElement) {
        // A null element or a missing "dayNames" child both give null, matching the property's
        // null default.
        if (componentElement == null) return null;

        Element dayNamesEl = DomUtil.getChild(componentElement, "dayNames");
        if (dayNamesEl == null)
            return null;

        DayNamesValue dayNamesValue = new DayNamesValue();
        dayNamesValue.fromXml(dayNamesEl);
        return dayNamesValue;
    }

    /**
     * The value must be a DayNamesValue, since it is cast; writing the element is left to that
     * value, given the component element and app.
     */
    @Override
    protected void _toXml(Element componentElement, Object value, App app) {
        ((DayNamesValue) value).toXml(componentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("dayNames");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, final App app, Screen screen,
                                               NavigationListener nl) {
        // A new editor is created on each call and bound to the screen before being returned as
        // the handler.
        DayNamesEditor editor = new DayNamesEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        return invokeGetter(this, component);
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        // The setter is looked up by name with a DayNamesValue parameter, so it must be public and
        // declare exactly that type. Reflection failures surface unchecked through SneakyThrows.
        component.getClass().getMethod(getSetterName(), DayNamesValue.class).invoke(component, value);
    }
}
