/*
 * Shared base for relation annotations such as @ManyToOne and @ManyToMany. The annotation name and
 * import come from the property's cardinality, and getParams adds fetch, mappedBy and optional
 * only when they are set. The subclasses shown here supply only isApplicable, gating on
 * isPersistentRelation plus one cardinality.
 */
package com.telsaria.studio.backend.annotation.handler;

import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.backend.annotation.AnnotationUtils;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.common.model.MetaPropertyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class BaseRelationHandler extends AnnotationHandler {

    public static boolean isPersistentRelation(MetaPropertyInfo property) {
        return property.getCardinality() != null && !property.isTransient();
    }

    @Override
    public LinkedHashMap<String, String> getParams(MetaPropertyInfo property) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();

        Cardinality cardinality = property.getCardinality();
        // Fetch is written only when it differs from FetchType.forCardinality for this
        // cardinality, e.g. fetch = FetchType.LAZY. getImports repeats the same test, so the
        // FetchType import appears exactly when this parameter does.
        if (property.getFetchType() != null && property.getFetchType() != FetchType.forCardinality(cardinality)) {
            params.put("fetch", "FetchType." + property.getFetchType().toString());
        }

        if (property.getMappedBy() != null) {
            params.put("mappedBy", AnnotationUtils.quote(property.getMappedBy()));
        }

        // cardinality is read here only for mandatory properties, so a mandatory property needs a
        // non-null cardinality. Many-valued relations never get optional = false.
        if (property.isMandatory() && !cardinality.isMany()) {
            params.put("optional", "false");
        }
        return params;
    }

    @Override
    public List<String> getImports(MetaPropertyInfo property) {
        List<String> imports = new ArrayList<>();
        Cardinality cardinality = property.getCardinality();
        if (property.getFetchType() != null && property.getFetchType() != FetchType.forCardinality(cardinality)) {
            imports.add("javax.persistence.FetchType");
        }
        // Reads cardinality without a null check, unlike getName, which returns an empty name when
        // it is null.
        imports.add("javax.persistence." + cardinality.getPresentableName());
        return imports;
    }

    @Override
    public List<String> getAttributeNames() {
        return Arrays.asList("fetch", "mappedBy", "optional");
    }

    @Override
    public String getName(MetaPropertyInfo property) {
        return property.getCardinality() == null ? "" : property.getCardinality().getPresentableName();
    }
}
