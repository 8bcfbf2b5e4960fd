/*
 * Exposes an Element-valued component property as XML text. getValue prints the element returned
 * by the getter, setValue parses text back and passes its root element to the component's setter,
 * and fromXml prints the whole component element.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UnmodifiableXmlComponentProperty extends ComponentProperty {

    public UnmodifiableXmlComponentProperty(String property, Object defaultValue, Class<?> validBaseClass) {
        super(property, Type.OBJECT, defaultValue, validBaseClass);
    }

    @Override
    public Object getValue(Component component) {
        Element value = (Element) invokeGetter(this, component);
        if (value != null) {
            return StudioXml.print(value, null);
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Document document = StudioXml.parse(value.toString(), false);
        // The setter is looked up through getSetterName with an Element parameter, so the
        // component must declare exactly that public signature.
        Method setter = component.getClass().getMethod(getSetterName(), Element.class);
        setter.invoke(component, document.getDocumentElement());
        try {
            // Components that have a setName(String) method also receive the root tag name;
            // components without one skip this step silently.
            Method setNameMethod = component.getClass().getMethod("setName", String.class);
            setNameMethod.invoke(component, document.getDocumentElement().getTagName());
        } catch (NoSuchMethodException | SecurityException e) {
        }
    }

    @Override
    public String fromXml(Element element) {
        return StudioXml.print(element, null);
    }
}
