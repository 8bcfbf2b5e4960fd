/*
 * Carries XML attributes that no other property claims as a single text value made of "name=value"
 * lines. extractFromXml builds that text from an element's attributes, toMap and fromMap convert
 * between the text and a map, and _toXml writes the pairs back as attributes. The text itself
 * lives under the "value" key of a map kept in the component's data.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class UnknownComponentProperty extends ComponentProperty {

    private static final String VALUE = "value";

    /**
     * Skips attributes whose names are in exclude and returns null rather than "" when nothing is
     * left; for example, attributes a="1" and b="2" with exclude [b] give "a=1".
     */
    public static String extractFromXml(Element xml, List<String> exclude) {
        List<String> values = new ArrayList<>();
        List<Attr> attrs = DomUtil.getAttributes(xml);
        for (Attr attr : attrs) {
            if (!exclude.contains(attr.getName())) {
                values.add(attr.getName() + "=" + attr.getValue());
            }
        }
        return values.isEmpty() ? null : Joiner.on("\n").join(values);
    }

    public static Map<String, String> toMap(String content) {
        Map<String, String> values = new HashMap<>();
        if (!Strings.isNullOrEmpty(content)) {
            Iterable<String> lines = Splitter.on("\n").omitEmptyStrings().trimResults().split(content);
            for (String line : lines) {
                int index = line.indexOf('=');
                // index < 1 drops lines with no '=' (-1) or with an empty name (0), and a later
                // duplicate name overwrites an earlier one. Only whole lines are trimmed, so "x =
                // y" gives the name "x " and the value " y".
                if (index < 1) {
                    continue;
                }
                String attrName = line.substring(0, index);
                String attrValue = line.substring(index + 1);
                values.put(attrName, attrValue);
            }
        }
        return values;
    }

    public static String fromMap(Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry: values.entrySet()) {
            if (sb.length() > 0)
                sb.append("\n");
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    public UnknownComponentProperty() {
        super("unknown", Type.STRING, null, AbstractComponent.class);
    }

    @Override
    public Object getValue(Component component) {
        Map<String, String> values;
        Object data = ((AbstractComponent) component).getData();
        // Data that is not a Map, including null, reads as no value.
        if (data instanceof Map) {
            values = (Map) data;
            return values.get(VALUE);
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        Map<String, Object> values;
        Object data = ((AbstractComponent) component).getData();
        if (data instanceof Map) {
            values = (Map) data;
        } else {
            // Non-map data is replaced by a new map.
            values = new HashMap<>();
            ((AbstractComponent) component).setData(values);
        }
        values.put(VALUE, value);
    }

    @Override
    public void _toXml(Element root, Object value, App app) {
        final Map<String, String> values = toMap(value.toString());
        for (Map.Entry<String,String> entry : values.entrySet()) {
            root.setAttribute(entry.getKey(), entry.getValue());
        }
    }
}
