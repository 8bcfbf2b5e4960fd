/*
 * Binds the "fields" property of FieldGroup components to a FieldsValue. Values are read from and
 * written to the component through reflective accessors. They are parsed from the component's own
 * XML element and written back into it, and they are edited through a FieldGroupFieldsEditor
 * obtained from the app. When saving, _toXml first strips every child element and then lets the
 * FieldsValue write its own, so the element holds only what the value writes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FieldGroupFieldsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class FieldGroupFieldsComponentProperty extends ObjectComponentProperty {

    public FieldGroupFieldsComponentProperty() {
        super("fields", null, FieldGroup.class);
    }

    /**
     * The editor bean is taken from the app and given the screen, component and code navigator;
     * the editor itself is returned as the handler.
     */
    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        FieldGroupFieldsEditor editor = app.getBean(FieldGroupFieldsEditor.class);
        editor.setScreen(screen);
        editor.setComponent(component);
        editor.setCodeNavigator(codeNavigator);
        return editor;
    }

    @Override
    public FieldsValue getValue(Component component) {
        return (FieldsValue) invokeGetter(this, component);
    }

    /**
     * Looks up a public method named by getSetterName() whose single parameter is FieldsValue; a
     * component without such a method causes NoSuchMethodException, and a value of another type
     * fails inside invoke.
     */
    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method setter = component.getClass().getMethod(getSetterName(), FieldsValue.class);
        setter.invoke(component, value);
    }

    /**
     * The element passed in is parsed as a whole, not a child of it; a null element yields null,
     * meaning no value.
     */
    @Override
    public FieldsValue fromXml(Element element) {
        if (element == null)
            return null;

        FieldsValue value = new FieldsValue();
        value.fromXml(element);
        return value;
    }

    /**
     * Every child element is removed, whatever its tag, before the value writes its own, so only
     * the children written by this value remain.
     */
    @Override
    public void _toXml(Element element, Object value, App app) {
        for (Element el: DomUtil.getChildren(element)) {
            element.removeChild(el);
        }
        FieldsValue fieldsValue = (FieldsValue)value;
        fieldsValue.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("field", "column");
    }

    /**
     * Two nulls count as the same, and a null first value against a non-null second counts as
     * different; otherwise the comparison is left to FieldsValue.isEqual, which also receives a
     * null second value.
     */
    @Override
    public boolean isSameValues(Object value1, Object value2) {
        if (value1 != null)
            return ((FieldsValue)value1).isEqual((ValueModel) value2);
        return value2 == null;
    }
}
