/*
 * Defines the "dayNames" object property of Calendar components. It is read from a nested dayNames
 * child element and written back, with DayNamesValue doing the parsing and writing. A
 * DayNamesEditor bound to the screen edits the value. The component value is read and set by
 * reflection.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.DayNamesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DayNamesValue;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import lombok.SneakyThrows;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public class DayNamesComponentProperty extends ObjectComponentProperty {


    public DayNamesComponentProperty() {
        super("dayNames", null, Calendar.class);
    }

    @Override
    public DayNamesValue fromXml(XmlTag tag) {
        if (tag == null) {
            // A null tag, or a tag without a dayNames child, yields null, meaning the property is
            // absent.
            return null;
        }

        XmlTag dayNamesTag = tag.findFirstSubTag("dayNames");
        if (dayNamesTag == null) {
            return null;
        }

        DayNamesValue dayNamesValue = new DayNamesValue();
        dayNamesValue.fromXml(dayNamesTag);
        return dayNamesValue;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        DayNamesValue dayNames = (DayNamesValue) value;
        // The value must be a DayNamesValue, or the cast throws; all of the writing is left to
        // DayNamesValue.toXml on the given tag.
        dayNames.toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        // Declares dayNames as the one child tag this property owns.
        return Collections.singletonList("dayNames");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // The editor is built from the screen's project and given the screen; the component and
        // code navigator passed in are not handed on.
        DayNamesEditor dayNamesEditor = new DayNamesEditor(screen.getProject());
        dayNamesEditor.setScreen(screen);
        return dayNamesEditor;
    }

    @Override
    public Object getValue(Component component) {
        return invokeGetter(this, component);
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        // getMethod matches the parameter type exactly, so the component class needs a public
        // setter taking DayNamesValue. Otherwise the reflection exception escapes unchecked
        // through SneakyThrows.
        Method setterMethod = component.getClass().getMethod(getSetterName(), DayNamesValue.class);
        setterMethod.invoke(component, value);
    }
}
