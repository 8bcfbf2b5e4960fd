/*
 * Builds a JPA relationship annotation for an attribute, taking its name from the attribute's
 * cardinality. It writes only the parameters that differ from what that annotation already
 * assumes. createDefaultParams and getClassNames use the same fetch-type test, so the FetchType
 * import is requested exactly when a fetch parameter is written. Subclasses decide when the
 * annotation applies; hasCardinality is the shared check that an attribute has a cardinality and
 * is not transient.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.common.model.EntityAttribute.Cardinality;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.FetchType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class AbstractAssociationAnnotation extends AnnotationMapper {

    public static boolean hasCardinality(EntityAttribute attribute) {
        return attribute.getCardinality() != null
                && !attribute.isTransient();
    }

    @Override
    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> res = new LinkedHashMap<>();
        Cardinality cardinality = attribute.getCardinality();
        // fetch is written only when a fetch type is set and it differs from FetchType.getDefault
        // for this cardinality. The value is the enum's toString prefixed with "FetchType.".
        if (attribute.getFetchType() != null && (attribute.getFetchType() != FetchType.getDefault(cardinality))) {
            res.put("fetch", "FetchType." + attribute.getFetchType().toString());
        }
        if (attribute.getMappedBy() != null) {
            res.put("mappedBy", AnnotationHelper.wrap(attribute.getMappedBy()));
        }
        // optional = false is added only for mandatory single-valued sides; cardinalities where
        // isMany is true never get it.
        if (attribute.isMandatory() && !cardinality.isMany()) {
            res.put("optional", "false");
        }
        return res;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        List<String> imports = new ArrayList<>();
        Cardinality cardinality = attribute.getCardinality();
        // This condition must match the fetch test in createDefaultParams; otherwise the generated
        // code gets either an unused import or an unresolved FetchType.
        if (attribute.getFetchType() != null && (attribute.getFetchType() != FetchType.getDefault(cardinality))) {
            imports.add("javax.persistence.FetchType");
        }
        // The annotation import is derived from the same presentable name that getName returns, so
        // the two stay consistent.
        imports.add("javax.persistence." + cardinality.getPresentableName());
        return imports;
    }

    @Override
    public List<String> getParamOrder(EntityAttribute attribute) {
        return Arrays.asList("fetch",
                "mappedBy",
                "optional");
    }

    @Override
    public String getName(EntityAttribute attribute) {
        // Returns an empty name instead of failing when no cardinality is set.
        return attribute.getCardinality() == null ? "" : attribute.getCardinality().getPresentableName();
    }
}
