/*
 * Exposes a component property whose runtime value is a DOM Element as a printed XML string.
 * getValue prints the element from the component's getter; setValue parses the string and passes
 * its root element to a setter that takes an Element, found by reflection. In the layout XML the
 * value is a child element named after the property; fromXml prints that child and _toXml replaces
 * it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XmlComponentProperty extends ObjectComponentProperty {

    public XmlComponentProperty(String property, Class<?> validBaseClass) {
        super(property, null, validBaseClass);
    }

    @Override
    public Object getValue(Component component) {
        // A null from the getter gives null instead of an empty string.
        Object value = (Element) invokeGetter(this, component);

        if (value != null) {
            return StudioXml.print((Element) value, null);
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        Document valueDoc = StudioXml.parse(value.toString());
        // The setter must accept exactly an Element; a component class without one throws
        // NoSuchMethodException.
        Method setter = component.getClass().getMethod(getSetterName(), Element.class);
        setter.invoke(component, valueDoc.getDocumentElement());
    }

    @Override
    public <T> T fromXml(Element componentElement) {
        Element xmlPropertyElement = DomUtil.getChild(componentElement, getProperty());
        String value;

        if (xmlPropertyElement != null) {
            value = StudioXml.print(xmlPropertyElement, null);
            return (T) value;
        }

        return null;
    }

    @Override
    protected void _toXml(Element componentElement, Object runtimeValue, App app) {
        // Every existing child with the property's name is removed first, so the component element
        // keeps a single value element.
        for (Element el : DomUtil.getChildren(componentElement, getProperty())) {
            componentElement.removeChild(el);
        }
        Element valueEl = StudioXml.parse(runtimeValue.toString()).getDocumentElement();
        // The parsed element belongs to its own Document, and DOM refuses to append a node owned
        // by another document, so a deep copy is imported first.
        Node importedNode = componentElement.getOwnerDocument().importNode(valueEl, true);
        componentElement.appendChild(importedNode);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(getProperty());
    }
}
