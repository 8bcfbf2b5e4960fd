/*
 * Handles the "monthNames" object property of Calendar components. fromXml builds a
 * MonthNamesValue from the first monthNames child tag, and _toXml lets the value write itself into
 * the given tag. getValue reads through invokeGetter, and setValue calls the component's setter by
 * reflection. createHandler supplies a MonthNamesEditor bound to the screen.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Calendar;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.MonthNamesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.MonthNamesValue;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import lombok.SneakyThrows;

import java.util.Collections;
import java.util.List;

public class MonthNamesComponentProperty extends ObjectComponentProperty {
    public MonthNamesComponentProperty() {
        super("monthNames", null, Calendar.class);
    }

    @Override
    public MonthNamesValue fromXml(XmlTag xmlTag) {
        // Both a null tag and a missing monthNames child give null, not an empty value.
        if (xmlTag == null) {
            return null;
        }
        XmlTag tag = xmlTag.findFirstSubTag("monthNames");
        if (tag == null) {
            return null;
        }
        MonthNamesValue originValue = new MonthNamesValue();
        originValue.fromXml(tag);
        return originValue;
    }

    /**
     * The value is cast without a check, so it must be a non-null MonthNamesValue, or a
     * ClassCastException or NullPointerException follows.
     */
    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        ((MonthNamesValue) value).toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList("monthNames");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        // A new editor is created on each call, built with the screen's project and then given the
        // screen itself.
        MonthNamesEditor editor = new MonthNamesEditor(screen.getProject());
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
        // The setter is looked up by the name getSetterName() with a MonthNamesValue parameter on
        // the component's runtime class. @SneakyThrows passes NoSuchMethodException and invocation
        // failures on unchecked.
        component.getClass().getMethod(getSetterName(), MonthNamesValue.class).invoke(component, value);
    }
}
