/*
 * Keeps every XML attribute that no other property parses, as one text of "name=value" lines. That
 * text lives in the component's data map under the key "value". extractFromXml builds the text
 * from a tag, and toMap and fromMap convert between the text and an ordered map. __toXml writes
 * each pair back onto the tag, placing new attributes by the model's attribute order. isSameValues
 * reports equal strings as different whenever a name contains "xmlns".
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

import org.apache.commons.lang.StringUtils;

public class UnknownComponentProperty extends ComponentProperty {
    private static final String VALUE = "value";

    public UnknownComponentProperty() {
        super("unknown", Type.STRING, null, AbstractComponent.class);
    }

    /**
     * Example: a tag with a="1" b="2" and parsedNames ["a"] gives "b=2"; several leftovers are
     * joined with newlines, and no leftovers gives null rather than "".
     */
    public static String extractFromXml(XmlTag tag, List<String> parsedNames) {
        List<String> attributes = new ArrayList<>();
        for (XmlAttribute attribute : tag.getAttributes()) {
            if (!parsedNames.contains(attribute.getName())) {
                attributes.add(attribute.getName() + '=' + attribute.getValue());
            }
        }

        return attributes.isEmpty() ? null : Joiner.on("\n").join(attributes);
    }

    /**
     * Lines are trimmed and empty ones dropped; each line is split at its first '=', and a line
     * whose '=' is missing or at position 0 is skipped. Example: " x=1\n\n=2\ny=a=b" gives {x=1,
     * y=a=b}. For a duplicate key the later value wins but keeps the first key's position. Null or
     * empty input gives an empty map.
     */
    public static Map<String, String> toMap(String string) {
        Map<String, String> map = new LinkedHashMap<>();
        if (!Strings.isNullOrEmpty(string)) {
            Iterable<String> split = Splitter.on("\n").omitEmptyStrings().trimResults().split(string);
            for (String s : split) {
                int i = s.indexOf('=');
                if (i < 1) {
                    continue;
                }
                map.put(s.substring(0, i), s.substring(i + 1));
            }
        }
        return map;
    }

    /**
     * Inverse of toMap, with keys and values written untrimmed; an empty map gives "".
     */
    public static String fromMap(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    @Override
    public Object getValue(Component component) {
        // Assumes the component is an AbstractComponent; when its data is not a Map, there is no
        // value and null is returned.
        Object data = ((AbstractComponent) component).getData();
        if (data instanceof Map)
            return ((Map<String, Object>) data).get(VALUE);
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        Object data = ((AbstractComponent) component).getData();
        Map<String, Object> map;
        if (data instanceof Map)
            map = (Map<String, Object>) data;
        else {
            // Any data that is not a Map is replaced by a new map holding only this value.
            map = new HashMap<>();
            ((AbstractComponent) component).setData(map);
        }
        map.put(VALUE, value);
    }

    /**
     * A value equal to the default is written only if its state is MODIFIED; any other value is
     * written unless its state is PARENT.
     */
    @Override
    public void toXml(XmlTag tag, PropertyValue patValue, ComponentModel model) {
        if (isDefaultValue(patValue.getValue(), model)) {
            if (patValue.getState() == InheritanceState.MODIFIED)
                __toXml(tag, patValue.getValue(), model);
        } else if (patValue.getState() != InheritanceState.PARENT) {
            __toXml(tag, patValue.getValue(), model);
        }
    }

    /**
     * Only adds or updates attributes: an existing attribute is changed in place, and attributes
     * missing from the value are left on the tag.
     */
    public void __toXml(XmlTag tag, Object value, ComponentModel model) {
        XmlElementFactory xmlFactory = XmlElementFactory.getInstance(tag.getProject());
        List<String> attributeNames = new ArrayList<>(model.getOrderAttributes().keySet());
        for (Map.Entry<String, String> entry : toMap(value.toString()).entrySet()) {
            XmlAttribute att = tag.getAttribute(entry.getKey());
            if (att != null)
                att.setValue(entry.getValue());
            else {
                XmlAttribute xmlAttribute = xmlFactory.createAttribute(entry.getKey(), entry.getValue(), tag);
                // Without ordering information the new attribute is simply appended.
                if (attributeNames.isEmpty())
                    tag.add(xmlAttribute);
                else {
                    PsiElement attributeBefore = getBeforeXmlAttribute(tag, entry.getKey(), attributeNames);
                    if (attributeBefore == null)
                        tag.add(xmlAttribute);
                    else
                        tag.addBefore(xmlAttribute, attributeBefore);
                }
            }
        }
    }

    /**
     * Finds the first attribute listed after attributeName in the order list that is present on
     * the tag. It inserts before that attribute, or before the line-breaking whitespace just ahead
     * of it, so the new attribute stays on the previous line. Example: with order [a, b, c] and c
     * on the tag, adding b goes before c. A name not in the list gives index -1, so the search
     * starts at the first listed name; null means append.
     */
    private PsiElement getBeforeXmlAttribute(XmlTag tag, String attributeName, List<String> attributeNames) {
        int index = attributeNames.indexOf(attributeName);
        for (int i = index + 1; i < attributeNames.size(); i++) {
            XmlAttribute xmlAttribute = tag.getAttribute(attributeNames.get(i));
            if (xmlAttribute != null) {
                PsiElement[] children = tag.getChildren();
                index = Arrays.asList(children).indexOf(xmlAttribute);
                // Index 0 has no preceding sibling, so the whitespace check is skipped there.
                if (index > 0) {
                    PsiElement element = children[index - 1];
                    if (element instanceof PsiWhiteSpace && element.getText().contains("\n"))
                        return element;
                }
                return xmlAttribute;
            }
        }
        return null;
    }

    @Override
    public boolean isSameValues(Object value1, Object value2) {
        // Strings the parent considers the same still count as different if any key contains
        // "xmlns"; non-string values use the parent's comparison alone.
        if (value1 instanceof String && value2 instanceof String) {
            if (super.isSameValues(value1, value2)) {
                Map<String, String> map = toMap((String) value1);
                for (String name : map.keySet()) {
                    if (StringUtils.contains(name, "xmlns"))
                        return false;
                }
                return true;
            }
        } else
            return super.isSameValues(value1, value2);
        return false;
    }
}
