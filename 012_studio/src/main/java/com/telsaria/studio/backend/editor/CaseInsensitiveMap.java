/*
 * Raw LinkedHashMap that stores String keys in lowercase and requires EntityAttribute values, so
 * put, putAll, get and containsKey ignore case while keeping insertion order.
 */
package com.telsaria.studio.backend.editor;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CaseInsensitiveMap extends LinkedHashMap {
    /**
     * Lowercasing uses the default locale. Putting Name and then NAME leaves one entry, under
     * name, holding the second value.
     */
    public EntityAttribute putLowerCase(String key, EntityAttribute value) {
        String k = key.toLowerCase();
        return (EntityAttribute) super.put(k, value);
    }

    @Override
    public void putAll(Map m) {
        // Entries pass through a temporary map whose put lowercases keys and casts values, and are
        // then copied in one bulk call.
        Map map = new CaseInsensitiveMap();
        for (Iterator it = m.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            map.put(entry.getKey(), entry.getValue());
        }
        super.putAll(map);
    }

    public EntityAttribute getIgnoreCase(Object key) {
        if (key instanceof String) {
            String k = ((String) key).toLowerCase();
            return (EntityAttribute) super.get(k);
        } else {
            return (EntityAttribute) super.get(key);
        }
    }

    /**
     * Non-String keys are looked up unchanged.
     */
    public boolean containsKey(Object key) {
        if (key instanceof String) {
            String k = ((String) key).toLowerCase();
            return super.containsKey(k);
        } else {
            return super.containsKey(key);
        }
    }

    @Override
    public Object get(Object key) {
        return getIgnoreCase(key);
    }

    @Override
    public Object put(Object key, Object value) {
        // Keys must be Strings and values EntityAttribute; other types fail the cast.
        return putLowerCase((String) key, (EntityAttribute) value);
    }
}
