/*
 * Adds a temporal annotation when an attribute has a temporal type, except for meta properties and
 * SQL-typed attributes. The single parameter names a TemporalType constant, so both that enum and
 * the annotation are imported.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class TemporalAnnotation extends Annotation {

    public static final String NAME = "Temporal";

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity, Project project) {
        // A temporal type alone is not enough. A meta property or an SQL-typed attribute is
        // skipped even with one set.
        return attribute.getTemporalType() != null && !attribute.isMetaProperty() && !attribute.isSqlType();
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute property) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The temporal type's toString is prefixed, so a type that prints X yields TemporalType.X.
        // isInsert ensures getTemporalType is non-null here.
        params.put("defaultParamKey", "TemporalType." + property.getTemporalType().toString());
        return params;
    }

    @Override
    public String getName(EntityAttribute property) {
        return NAME;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute property) {
        return Arrays.asList("value", "defaultParamKey");
    }

    @Override
    public List<String> getImports(EntityAttribute property) {
        return Arrays.asList(
                "javax.persistence.Temporal",
                "javax.persistence.TemporalType"
        );
    }
}
