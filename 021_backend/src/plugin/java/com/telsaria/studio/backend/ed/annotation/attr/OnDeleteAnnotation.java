/*
 * Adds an @OnDelete annotation to association attributes that pass the shared cardinality insert
 * condition and have a delete policy set. The policy is written into the value parameter as a
 * DeletePolicy enum constant reference.
 */
package com.telsaria.studio.backend.ed.annotation.attr;

import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class OnDeleteAnnotation extends Annotation {
    public static final String NAME = "OnDelete";
    public static final String FQN = "com.telsaria.cuba.core.entity.annotation." + NAME;

    @Override
    public boolean isInsert(EntityAttribute attribute, Entity entity) {
        // The non-null check on onDelete is what lets getParams call toString on it without a null
        // check of its own.
        return AbstractCardinalityAnnotation.insertCondition(attribute)
                && attribute.getOnDelete() != null;
    }

    @Override
    public LinkedHashMap<String, String> getParams(EntityAttribute attribute) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        // Written as an enum constant reference, e.g. a policy named CASCADE becomes
        // com.telsaria.cuba.core.global.DeletePolicy.CASCADE.
        values.put("value", "com.telsaria.cuba.core.global.DeletePolicy." + attribute.getOnDelete().toString());
        return values;
    }

    @Override
    public List<String> knownAttributes(EntityAttribute attribute) {
        return Arrays.asList("value", "value");
    }

    @Override
    public String getFqn(EntityAttribute attribute) {
        return FQN;
    }
}
