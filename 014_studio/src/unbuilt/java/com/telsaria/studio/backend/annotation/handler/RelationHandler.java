/*
 * Shared base for the cardinality handlers. isRelation selects non-transient attributes that have
 * a cardinality, and getAttributes builds the fetch, mappedBy and optional parameters. The
 * annotation name and its javax.persistence import both come from the cardinality's presentable
 * name.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.backend.annotation.AnnotationUtils;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.FetchTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class RelationHandler extends AnnotationHandler {

    public static boolean isRelation(EntityAttribute a) {
        return a.getCardinality() != null && !a.isTransient();
    }

    @Override
    public LinkedHashMap<String, String> getAttributes(EntityAttribute a) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        Cardinality cardinality = a.getCardinality();
        // Fetch is written only when it differs from FetchTypes.getDefault for this cardinality.
        // getImports applies the same test, so FetchType is imported exactly when it is used.
        if (a.getFetchType() != null && a.getFetchType() != FetchTypes.getDefault(cardinality))
            params.put("fetch", "FetchType." + a.getFetchType().toString());
        if (a.getMappedBy() != null)
            params.put("mappedBy", AnnotationUtils.quote(a.getMappedBy()));
        // optional = false is added only for mandatory single-valued cardinalities. This method
        // assumes a non-null cardinality, which isRelation guarantees.
        if (a.isMandatory() && !cardinality.isMany())
            params.put("optional", "false");
        return params;
    }

    @Override
    public List<String> getImports(EntityAttribute a) {
        List<String> imports = new ArrayList<>();
        Cardinality cardinality = a.getCardinality();
        if (a.getFetchType() != null && a.getFetchType() != FetchTypes.getDefault(cardinality))
            imports.add("javax.persistence.FetchType");
        imports.add("javax.persistence." + cardinality.getPresentableName());
        return imports;
    }

    @Override
    public List<String> getAttributeNames() {
        return Arrays.asList(
                "fetch",
                "mappedBy",
                "optional"
        );
    }

    @Override
    public String getAnnotationName(EntityAttribute a) {
        // Returns an empty name rather than failing when the cardinality is null.
        if (a.getCardinality() == null)
            return "";
        return a.getCardinality().getPresentableName();
    }
}
