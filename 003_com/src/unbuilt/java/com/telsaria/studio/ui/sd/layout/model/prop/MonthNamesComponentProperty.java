/*
 * Handles a Calendar's month names as a structured value stored in a nested monthNames XML
 * element. It parses that element into a MonthNamesValue and writes it back through the value's
 * own toXml. A MonthNamesEditor handles editing, and reflection moves the value to and from the
 * component.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.MonthNamesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.MonthNamesValue;
import com.vaadin.ui.Component;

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
        // Both a null element and a missing monthNames child yield null.
        if (element == null) {
            return null;
        }

        Element e = DomUtil.getChild(element, "monthNames");
        if (e == null) {
            return null;
        }
        MonthNamesValue value = new MonthNamesValue();
        value.fromXml(e);
        return value;
    }

    /**
     * Expects a MonthNamesValue; the value writes its own element under the parent.
     */
    @Override
    protected void _toXml(Element parentElement, Object value, App app) {
        ((MonthNamesValue)value).toXml(parentElement, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("monthNames");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, NavigationListener navigationListener) {
        // Creates a fresh editor on each call, bound to the given screen.
        MonthNamesEditor editor = new MonthNamesEditor(app);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        return invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            // Finds a public setter named by getSetterName() that takes a MonthNamesValue and
            // invokes it; failures such as a missing method are rethrown unchanged.
            Method method = component.getClass().getMethod(getSetterName(), MonthNamesValue.class);
            method.invoke(component, value);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
