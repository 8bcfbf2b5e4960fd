/*
 * Describes the Temporal persistence annotation for an entity attribute: whether to add it, its
 * name, the two imports it needs, and its single parameter. isInsert decides whether the
 * annotation applies. getParams turns the attribute's temporal type into a "TemporalType.X"
 * expression under the key "defaultParamKey". knownAttributes lists the parameter names this
 * annotation recognises.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class TemporalAnnotation extends Annotation {
    public static final String NAME = "Temporal";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // The attribute needs a temporal type and must be neither a meta property nor an SQL-typed
        // attribute; failing any one of the three checks means no annotation.
        return attribute.getTemporalType() != null
                && !attribute.isMetaProperty()
                && !attribute.isSqlType();
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return NAME;
    }

    @Override
    public List<String> getImports(EntityAttribute attribute) {
        return Arrays.asList("javax.persistence.Temporal", "javax.persistence.TemporalType");
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // getTemporalType() must be non-null here, or toString() throws a NullPointerException; a
        // type whose toString() is "DATE" yields the value "TemporalType.DATE".
        params.put("defaultParamKey", "TemporalType." + attribute.getTemporalType().toString());
        return params;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute ea) {
        // Both "value" and "defaultParamKey" are treated as known, so either key in existing
        // parameters is recognised.
        return Arrays.asList("value", "defaultParamKey");
    }
}
