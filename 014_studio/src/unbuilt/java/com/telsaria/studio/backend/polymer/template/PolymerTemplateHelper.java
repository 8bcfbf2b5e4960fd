/*
 * Collects rendered widget HTML for a whole form by calling FieldGenerator once per view property
 * or form field, keeping only non-null results in input order.
 */
package com.telsaria.studio.backend.polymer.template;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.FormField;
import com.telsaria.studio.common.model.wrappers.EntityWrapper;
import com.telsaria.studio.common.model.wrappers.PropertyWrapper;
import com.telsaria.studio.common.model.wrappers.ViewWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class PolymerTemplateHelper {

    private final FieldGenerator fieldGenerator;

    public PolymerTemplateHelper(FieldGenerator fieldGenerator) {
        this.fieldGenerator = fieldGenerator;
    }

    public List<String> generateEntityFields(EntityWrapper entity, ViewWrapper view) {
        // A null view yields an immutable empty list, unlike the mutable list returned otherwise.
        if (view == null) {
            return Collections.emptyList();
        }

        List<String> fieldsHtml = new ArrayList<>();
        for (PropertyWrapper viewProperty : view.getAllProperties()) {
            // Each view property is looked up by name on the wrapped entity, and that same entity
            // descriptor is passed on for label building.
            EntityAttribute attribute = entity.getEditableObject().getAttribute(viewProperty.getName());
            String fieldHtml = fieldGenerator.generateEntityField(entity.getEditableObject(), attribute);
            // Properties that render nothing, such as transient ones, are dropped, so the list may
            // be shorter than the view.
            if (fieldHtml != null) {
                fieldsHtml.add(fieldHtml);
            }
        }

        return fieldsHtml;
    }

    public List<String> generateFields(List<FormField> formFields, @Nullable String pathPrefix) {
        List<String> fieldsHtml = new ArrayList<>();
        for (FormField formField : formFields) {
            // Every field gets the same prefix for its bind path.
            String fieldHtml = fieldGenerator.generateField(formField, pathPrefix);
            if (fieldHtml != null) {
                fieldsHtml.add(fieldHtml);
            }
        }
        return fieldsHtml;
    }
}
