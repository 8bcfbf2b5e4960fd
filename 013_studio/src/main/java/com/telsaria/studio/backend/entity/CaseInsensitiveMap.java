/*
 * A raw LinkedHashMap of Attribute values whose String keys are stored lower-cased, so lookups and
 * membership tests ignore case while insertion order is kept. Every write goes through
 * putAttribute and every read through getAttribute. For example, put("Name", a) followed by
 * get("NAME") returns a.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.common.model.Attribute;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CaseInsensitiveMap extends LinkedHashMap {

    public Attribute putAttribute(String name, Attribute value) {
        return (Attribute) super.put(name.toLowerCase(), value);
    }

    @Override
    public void putAll(Map map) {
        // Entries are first copied through this class's put, so their keys are lower-cased before
        // the bulk insert. A non-String key or a non-Attribute value fails here with
        // ClassCastException.
        Map copy = new CaseInsensitiveMap();
        for (Object entry : map.entrySet()) {
            Map.Entry item = (Map.Entry) entry;
            copy.put(item.getKey(), item.getValue());
        }
        super.putAll(copy);
    }

    public Attribute getAttribute(Object key) {
        if (key instanceof String) {
            return (Attribute) super.get(((String) key).toLowerCase());
        } else {
            return (Attribute) super.get(key);
        }
    }

    @Override
    public boolean containsKey(Object key) {
        if (key instanceof String) {
            return super.containsKey(((String) key).toLowerCase());
        } else {
            return super.containsKey(key);
        }
    }

    @Override
    public Object get(Object key) {
        return getAttribute(key);
    }

    @Override
    public Object put(Object key, Object value) {
        return putAttribute((String) key, (Attribute) value);
    }
}
