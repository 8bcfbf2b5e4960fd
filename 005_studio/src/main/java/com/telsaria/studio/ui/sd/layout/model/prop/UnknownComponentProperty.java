/*
 * Carries XML attributes that no known property claims, as one string of name=value lines kept in
 * the component's data map under the value key. extractFromXml builds that string from an element
 * while skipping the given attribute names. toMap and fromMap convert between the string and a
 * map, and _toXml writes each pair back as an attribute on the element.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class UnknownComponentProperty extends ComponentProperty {

    private static final String VALUE = "value";

    public static String extractFromXml(Element element, List<String> ignoreAttributes) {
        List<String> unknownAttrs = new ArrayList<>();
        for (Attr attr : DomUtil.getAttributes(element)) {
            if (!ignoreAttributes.contains(attr.getName())) {
                unknownAttrs.add(attr.getName() + "=" + attr.getValue());
            }
        }
        // Returns null, not an empty string, when there are no attributes or every attribute is
        // ignored.
        return unknownAttrs.isEmpty() ? null : Joiner.on("\n").join(unknownAttrs);
    }

    public static Map<String,String> toMap(String value) {
        Map<String,String> result = new HashMap<>();
        if (!Strings.isNullOrEmpty(value)) {
            // Each line is trimmed as a whole and blank lines are dropped, but spaces around '='
            // remain, so " a = 1" yields name "a " and value " 1".
            Splitter lineSplitter = Splitter.on("\n").omitEmptyStrings().trimResults();
            for (String line : lineSplitter.split(value)) {
                int sep = line.indexOf('=');
                // Lines with no '=' (sep is -1) or an empty name (sep is 0) are skipped. Splitting
                // at the first '=' keeps any later ones in the value, so "k=a=b" gives name "k"
                // and value "a=b".
                if (sep < 1) continue;
                String name = line.substring(0, sep);
                String val = line.substring(sep + 1);
                result.put(name, val);
            }
        }
        return result;
    }

    public static String fromMap(Map<String,String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    public UnknownComponentProperty() {
        super("unknown", Type.STRING, null, AbstractComponent.class);
    }

    @Override
    public Object getValue(Component component) {
        Object data = ((AbstractComponent) component).getData();
        if (data instanceof Map) {
            return ((Map)data).get(VALUE);
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object data = ((AbstractComponent) component).getData();
        Map<String,Object> dataMap;
        if (data instanceof Map) {
            dataMap = (Map) data;
        } else {
            // Any data object that is not a map is replaced by a new map, which is then stored as
            // the component's data.
            dataMap = new HashMap<>();
            ((AbstractComponent) component).setData(dataMap);
        }
        dataMap.put(VALUE, value);
    }

    @Override
    public void _toXml(Element element, Object value, App app) {
        for (Map.Entry<String,String> entry : toMap(value.toString()).entrySet()) {
            element.setAttribute(entry.getKey(), entry.getValue());
        }
    }
}
