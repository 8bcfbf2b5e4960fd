/*
 * Keys attribute lookups by lower-cased name, so lookups ignore case; keys are lower-cased on the
 * way in and on the way out. Every entry path (put, putAll, get, containsKey) goes through that
 * lower-casing. Entries keep their insertion order.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.common.model.EntityAttribute;

import java.util.LinkedHashMap;
import java.util.Map;

public class CaseInsensitiveMap extends LinkedHashMap<String, EntityAttribute> {

    public EntityAttribute putAttribute(String key, EntityAttribute value) {
        // A null key throws NullPointerException from toLowerCase. Mixed-case keys that differ
        // only in case overwrite each other: "Name" then "NAME" leave one entry under "name".
        return super.put(key.toLowerCase(), value);

    }

    @Override
    public void putAll(Map<? extends String, ? extends EntityAttribute> m) {
        // Each entry is copied into a temporary map first, so its overridden put lower-cases the
        // key before the entries reach the backing map.
        CaseInsensitiveMap map = new CaseInsensitiveMap();
        for (Map.Entry<? extends String, ? extends EntityAttribute> entry : m.entrySet()) {
            String key = entry.getKey();
            EntityAttribute value = entry.getValue();
            map.put(key, value);
        }
        super.putAll(map);
    }

    /**
     * Non-String keys are looked up unchanged. They can only match if such a key was stored, which
     * the String-typed put paths do not allow.
     */
    public EntityAttribute getAttribute(Object key) {
        if (key instanceof String)
            return super.get(((String) key).toLowerCase());
        else
            return super.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        if (key instanceof String)
            return super.containsKey(((String) key).toLowerCase());
        else
            return super.containsKey(key);
    }

    @Override
    public EntityAttribute get(Object key) {
        return getAttribute(key);
    }

    @Override
    public EntityAttribute put(String key, EntityAttribute value) {
        return putAttribute(key, value);
    }
}
