/*
 * Produces the MetaProperty annotation for attributes flagged as meta properties or typed with a
 * custom datatype. createDefaultParams fills datatype, mandatory and related entries from the
 * attribute, and getParamOrder gives their preferred order. For custom types, getClassNames adds
 * the datatype's own class to the annotation's import list.
 */
package com.telsaria.studio.backend.annotation.attributes;

import com.telsaria.studio.backend.annotations.AnnotationMapper;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class MetaPropertyAnnotation extends AnnotationMapper {

    public static final String ANNOTATION_NAME = "MetaProperty";

    @Override
    public boolean isApplicable(EntityAttribute attribute, Entity entity, Project project) {
        return attribute.isMetaProperty() || attribute.getType() instanceof CustomDatatype;
    }

    @Override
    public LinkedHashMap<String, String> createDefaultParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        if (attribute.getType() instanceof CustomDatatype) {
            // The datatype is written as a code reference, not a quoted string. A simple class
            // name of MoneyDatatype gives MoneyDatatype.NAME, which is why getClassNames also
            // lists that datatype's class.
            String type = ((CustomDatatype) attribute.getType()).getDatatypeSimpleClass() + ".NAME";
            paramMap.put("datatype", type);
        }
        boolean mandatory = attribute.isMandatory();
        // mandatory is written only when true; a false value leaves the key out entirely.
        if (mandatory)
            paramMap.put("mandatory", "true");

        Set<String> related = attribute.getMetaPropertyRelatedProperties();
        // An empty set leaves related out. One element gives a single quoted string, "a". Several
        // elements give an array literal such as {"a", "b"}, in the set's iteration order.
        if (related.size() == 1) {
            paramMap.put("related", "\"" + related.iterator().next() + "\"");
        }

        if (related.size() > 1) {
            String formatted = related.stream().map(x -> "\"" + x + "\"").collect(Collectors.joining(", "));
            paramMap.put("related", "{" + formatted + "}");
        }

        return paramMap;
    }

    @Override
    public List<String> getParamOrder(EntityAttribute attribute) {
        // datatype is listed only for custom types, the only case in which createDefaultParams
        // adds it.
        List<String> paramOrder = new ArrayList<>();
        paramOrder.add("mandatory");
        paramOrder.add("related");
        if (attribute.getType() instanceof CustomDatatype) {
            paramOrder.add("datatype");
        }
        return paramOrder;
    }

    @Override
    public String getName(EntityAttribute attribute) {
        return ANNOTATION_NAME;
    }

    @Override
    public List<String> getClassNames(EntityAttribute attribute) {
        List<String> classes = new ArrayList<>();
        classes.add(
                "com.telsaria.chile.core.annotations.MetaProperty"
        );
        if (attribute.getType() instanceof CustomDatatype) {
            String classAttribute = ((CustomDatatype) attribute.getType()).getDatatypeClass();
            classes.add(classAttribute);
        }
        return classes;
    }
}
