/*
 * Base for properties whose value is an XML element, held in the editor as a string. getValue and
 * fromXml turn the element into text with XmlHelper.elementToString. setValue and _toXml parse
 * that text back into a document. They then hand its root element to the component's Element
 * setter, or append an imported copy to the layout XML.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.XmlHelper;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XmlComponentProperty extends ObjectComponentProperty {
	public XmlComponentProperty(String property, Class<?> componentClass) {
		super(property, null, componentClass);
	}
	
	@Override
	public Object getValue(Component component) {
		Element value = (Element)invokeGetter(this, component);
		if (value != null) {
			return XmlHelper.elementToString(value, null);
		} else {
			return null;
		}
	}
	@Override
	@SneakyThrows
	public void setValue(Component component, Object value) {
		// The value must be non-null, parsable XML, and the component needs a setter with an
		// Element parameter.
		Document doc = XmlHelper.parseDocument(value.toString());
		component.getClass().getMethod(getSetterName(), Element.class).invoke(component,doc.getDocumentElement());
	}		
	
    @Override
    public <T> T fromXml(Element xml) {
    	Element element = DomUtil.getChild(xml, getProperty());
    	// A missing child gives null; otherwise the result is the child's serialized text, not the
    	// element itself.
    	return (element != null)? (T)XmlHelper.elementToString(element, null) : null;
    }
    
    @Override
    protected void _toXml(Element xml, Object value, App app) {
    	// Every existing child named after the property is removed before the new element is
    	// appended.
    	List<Element> elements = DomUtil.getChildren(xml, getProperty());
    	for (Element element: elements) {
    		xml.removeChild(element);
    	}
		Document doc = XmlHelper.parseDocument(value.toString());	    	
		Element importedNode = doc.getDocumentElement();
	    // The parsed root belongs to a separate Document, so it is deep-imported into xml's owner
	    // document before it can be appended.
	    Node node = xml.getOwnerDocument().importNode(importedNode, true);
	    xml.appendChild(node);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(getProperty());
    }		
}
