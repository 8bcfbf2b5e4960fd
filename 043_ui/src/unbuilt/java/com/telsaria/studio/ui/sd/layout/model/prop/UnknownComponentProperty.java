/*
 * Carries a component's leftover XML attributes, those not in an ignore list, as one string of
 * name=value lines. The string is kept in a map stored as the component's data, under the value
 * key. extractFromXml builds it from a tag, toMap and fromMap convert between the string and an
 * ordered map, and __toXml writes each pair back as an XML attribute. New attributes are placed by
 * the model's attribute order so that existing layout is kept.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UnknownComponentProperty extends ComponentProperty {
    private static final String VALUE = "value";

    /**
     * Skips attributes named in ignoreAttribute and keeps the rest in document order. Example: a=1
     * and b=2 with b ignored gives "a=1". Returns null rather than an empty string when nothing
     * remains.
     */
    public static String extractFromXml(XmlTag element, List<String> ignoreAttribute) {
        List<String> attrs = new ArrayList<>();
        XmlAttribute[] orderedAttributes = element.getAttributes();
        for (XmlAttribute attr : orderedAttributes) {
            if (!ignoreAttribute.contains(attr.getName()))
                attrs.add(attr.getName() + "=" + attr.getValue());
        }
        if (attrs.isEmpty())
            return null;
        return Joiner.on("\n").join(attrs);
    }

    public static Map<String, String> toMap(String value) {
        Map<String, String> map = new LinkedHashMap<>();
        if (!Strings.isNullOrEmpty(value)) {
            // Lines are trimmed and empty ones dropped before parsing.
            for (String token : Splitter.on("\n").omitEmptyStrings().trimResults().split(value)) {
                int p = token.indexOf('=');
                // p < 1 skips lines with no '=' and lines starting with '='. Only the first '='
                // splits, so "k=a=b" maps k to "a=b". A repeated key keeps its first position and
                // takes its last value.
                if (p < 1)
                    continue;
                map.put(token.substring(0, p), token.substring(p + 1));
            }
        }
        return map;
    }

    /**
     * Inverse of toMap: entries joined as key=value with newlines between them and none at the
     * end. An empty map gives an empty string.
     */
    public static String fromMap(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return builder.toString();
    }

    public UnknownComponentProperty() {
        // Bound to AbstractComponent because getValue and setValue read its data.
        super("unknown", Type.STRING, null, AbstractComponent.class);
    }
    @Override
    public Object getValue(Component component) {
        Object data = ((AbstractComponent) component).getData();
        // Only a Map stored as data counts; any other data, including null, reads as null.
        if (data instanceof Map) {
            return ((Map) data).get(VALUE);
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object newValue) {
        Map map;
        Object data = ((AbstractComponent) component).getData();
        if (data instanceof Map) {
            map = (Map) data;
        } else {
            // Data that is not a Map, including null, is replaced by a new map stored on the
            // component.
            map = new HashMap();
            ((AbstractComponent) component).setData(map);
        }
        map.put(VALUE, newValue);
    }

    @Override
    public void toXml(XmlTag component, PropertyValue newValue, ComponentModel model) {
        // A default value is written only when its state is MODIFIED. A non-default value is
        // written unless the state is PARENT, so inherited values stay out of the XML.
        if (isDefaultValue(newValue.getValue(), model)) {
            if (newValue.getState() == InheritanceState.MODIFIED) {
                __toXml(component, newValue.getValue(), model);
            }
        } else if (newValue.getState() != InheritanceState.PARENT) {
            __toXml(component, newValue.getValue(), model);
        }
    }

    /**
     * Existing attributes are updated in place and missing ones are created. This method only adds
     * or changes attributes and never removes any.
     */
    public void __toXml(XmlTag component, Object newValue, ComponentModel model) {
        XmlElementFactory factory = XmlElementFactory.getInstance(component.getProject());
        // The model's preferred attribute names in order, used to choose where a new attribute is
        // inserted.
        List<String> attrs = new ArrayList<>(model.getOrderAttributes().keySet());
        Map<String, String> props = toMap(newValue.toString());
        for (Map.Entry<String, String> entry : props.entrySet()) {
            XmlAttribute attr = component.getAttribute(entry.getKey());
            if (attr != null) {
                attr.setValue(entry.getValue());
            } else {
                attr = factory.createAttribute(entry.getKey(), entry.getValue(), component);
                // With no known order the attribute is appended at the end of the tag, as it also
                // is when getBeforeXmlAttribute finds no anchor.
                if (attrs.isEmpty()) {
                    component.add(attr);
                } else {
                    PsiElement before = getBeforeXmlAttribute(component, entry.getKey(), attrs);
                    if (before == null) {
                        component.add(attr);
                    } else {
                        component.addBefore(attr, before);
                    }
                }
            }
        }
    }

    /**
     * Walks the ordered names after attrName and anchors on the first one the tag already has.
     * Example: order [id, caption, width], a tag holding id and width, and attrName caption; width
     * is found and caption is inserted before it. If attrName is not listed, indexOf gives -1 and
     * the search starts at the first name.
     */
    private PsiElement getBeforeXmlAttribute(XmlTag component, String attrName, List<String> attrs) {
        int ind = attrs.indexOf(attrName);
        for (int i = ind + 1; i < attrs.size(); i++) {
            XmlAttribute attribute = component.getAttribute(attrs.get(i));
            if (attribute != null) {
                PsiElement[] children = component.getChildren();
                int indexOfAttr = Arrays.asList(children).indexOf(attribute);
                if (indexOfAttr > 0) {
                    PsiElement element = children[indexOfAttr - 1];
                    // Returning the newline whitespace puts the new attribute before the line
                    // break, so the attribute keeps to its own line layout.
                    if (element instanceof PsiWhiteSpace && element.getText().contains("\n")) {
                        return element;
                    }
                }
                return attribute;
            }
        }
        return null;
    }

    @Override
    public boolean isSameValues(Object oldValue, Object newValue) {
        if (oldValue instanceof String && newValue instanceof String) {
            if (!super.isSameValues(oldValue, newValue)) {
                return false;
            }
            // Only reached when the base class already finds the two strings equal.
            Map<String, String> origProps = toMap((String) oldValue);
            // keys may contain namespace declarations, which are never treated as the same value
            for (String key : origProps.keySet()) {
                if (StringUtils.contains(key, "xmlns")) {
                    return false;
                }
            }
            return true;
        }
        return super.isSameValues(oldValue, newValue);
    }
}
