/*
 * Exposes an XML element held by a component as editable text. getValue serialises the element
 * returned by the component's getter. setValue parses the text, passes its root element to the
 * setter named by getSetterName() that takes an Element, and then sets the component's name to the
 * root's tag when a setName(String) method exists. fromXml returns the whole element as a string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.Method;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UnmodifiableXmlComponentProperty extends ComponentProperty {

    public UnmodifiableXmlComponentProperty(String name, Object defaultValue, Class<?> componentClass) {
        super(name, Type.OBJECT, defaultValue, componentClass);
    }

    @Override
    public Object getValue(Component component) {
        Element element = (Element) invokeGetter(this, component);
        if (element != null) {
            return XmlUtils.elementToString(element, null);
        }
        return null;
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        Document document = XmlUtils.parseDocument(value.toString(), false);
        Method method = component.getClass().getMethod(getSetterName(), Element.class);
        method.invoke(component, document.getDocumentElement());
        try {
            component.getClass()
                    .getMethod("setName", String.class)
                    .invoke(component, document.getDocumentElement().getTagName());
        } catch (NoSuchMethodException | SecurityException e) {
            // components without a setName method keep their name
        }
    }

    @Override
    public String fromXml(Element xml) {
        return XmlUtils.elementToString(xml, null);
    }
}
