/*
 * Turns either an entity attribute or a free-standing form field into rendered widget HTML. Each
 * entry point first picks a WidgetType, then builds a map of template bindings, then renders that
 * map with the type's template path. Entity attributes are classified by mapping type, cardinality
 * and data type, while form fields are matched by their type string against the project's entity
 * and enum FQNs. Both maps share five base keys and add extra keys only for enum and lookup
 * widgets.
 */
package com.telsaria.studio.backend.polymer.template;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.DataType2;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.EnumDescriptor;
import com.telsaria.studio.common.model.FormField;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.Project;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class FieldGenerator {

    private Project metadata;
    private TemplateEngine templateEngine;

    public FieldGenerator(Project project, TemplateEngine templateEngine) {
        this.metadata = project;
        this.templateEngine = templateEngine;
    }

    /**
     * Returns null, rendering nothing, for a meta property, a transient attribute, or one with no
     * widget type; the type is resolved before those flags are checked.
     */
    @Nullable
    public String generateEntityField(EntityDescriptor entity, EntityAttribute attribute) {
        WidgetType type = resolveWidgetType(attribute);

        if (!attribute.isMetaProperty() && !attribute.isTransient() && type != null) {
            Map<String, Object> fieldBinding = buildEntityAttributes(entity, attribute, type);
            return templateEngine.render(type.getTemplatePath(), fieldBinding);
        }

        return null;
    }

    /**
     * Returns null only when resolveTypeInfo does; namePrefix affects bindPath alone.
     */
    @Nullable
    public String generateField(FormField field, @Nullable String namePrefix) {
        TypeBinding typeBinding = resolveTypeInfo(field.getType());

        if (typeBinding == null) {
            return null;
        }

        Map<String, Object> fieldAttributes = buildFieldAttributes(field, typeBinding, namePrefix);

        return templateEngine.render(typeBinding.getWidgetType().getTemplatePath(), fieldAttributes);
    }

    private Map<String, Object> buildEntityAttributes(EntityDescriptor entity, EntityAttribute attribute, WidgetType type) {
        Map<String, Object> fieldBinding = new HashMap<>();
        fieldBinding.put("bindPath", "entity." + attribute.getName());
        fieldBinding.put("errorBindPath", "serverErrors." + attribute.getName());
        // Built from entity and attribute names, so entity Order with attribute amount gives
        // [[msg('Order.amount')]].
        fieldBinding.put("label", "[[msg('" + entity.getName() + '.' + attribute.getName() + "')]]");
        fieldBinding.put("required", attribute.isMandatory());
        // Ints.tryParse gives null for text that is not an integer, so "255" binds 255 and "abc"
        // binds null; the null check keeps a missing length away from tryParse.
        fieldBinding.put("maxLength", attribute.getLength() != null ? Ints.tryParse(attribute.getLength()) : null);

        // Only ENUM and LOOKUP add keys; every other widget renders with the five base bindings.
        switch (type) {
            case ENUM:
                // Precondition: an attribute mapped as ENUM must carry an EnumDescriptor type,
                // since resolveWidgetType picks ENUM from the mapping type alone and this cast
                // needs it.
                EnumDescriptor enumDesc = (EnumDescriptor) attribute.getType();
                fieldBinding.put("enumItems", "[[enumValues('" + enumDesc.getFqn() + "')]]");
                break;
            case LOOKUP:
                fieldBinding.put("lookupEntityName", ((EntityDescriptor) attribute.getType()).getName());
                // Named from the attribute, so customer gives entity_customerOptions.
                fieldBinding.put("itemsBindPath", "entity_" + attribute.getName() + "Options");
                break;
        }

        return fieldBinding;
    }

    private Map<String, Object> buildFieldAttributes(FormField field, TypeBinding typeBinding, @Nullable String namePrefix) {
        Map<String, Object> fieldBinding = new HashMap<>();
        // defaultString turns a null prefix into an empty one, so prefix "form." with field total
        // gives form.total and a null prefix gives total; the error path below ignores the prefix.
        fieldBinding.put("bindPath", StringUtils.defaultString(namePrefix) + field.getName());
        fieldBinding.put("errorBindPath", "serverErrors." + field.getName());
        // Form fields use their raw name as label rather than a msg() lookup, and are never
        // required or length-limited.
        fieldBinding.put("label", field.getName());
        fieldBinding.put("required", false);
        fieldBinding.put("maxLength", null);

        switch (typeBinding.getWidgetType()) {
            case ENUM:
                // This cast and the one below hold because resolveTypeInfo pairs ENUM only with an
                // EnumDescriptor and LOOKUP only with an EntityDescriptor.
                EnumDescriptor enumDesc = (EnumDescriptor) typeBinding.getPropertyType();
                fieldBinding.put("enumItems", "[[enumValues('" + enumDesc.getFqn() + "')]]");
                break;
            case LOOKUP:
                fieldBinding.put("lookupEntityName", ((EntityDescriptor) typeBinding.getPropertyType()).getName());
                fieldBinding.put("itemsBindPath", "entity_" + field.getName() + "Options");
                break;
        }

        return fieldBinding;
    }

    @Nullable
    private WidgetType resolveWidgetType(EntityAttribute attribute) {
        // Only DATATYPE attributes typed as DataType2 reach this switch; a DataType2 value not
        // listed falls through to the final null.
        if (attribute.getMappingType() == MappingType.DATATYPE
                && attribute.getType() instanceof DataType2) {
            DataType2 propertyType = (DataType2) attribute.getType();
            switch (propertyType) {
                case String:
                    return WidgetType.TEXT;
                case Long:
                case Integer:
                    return WidgetType.NUMBER;
                case Double:
                case BigDecimal:
                    return WidgetType.FP_NUMBER;
                case Boolean:
                    return WidgetType.BOOLEAN;
                case Date:
                    return WidgetType.DATE;
                case Time:
                    return WidgetType.TIME;
                case DateTime:
                    return WidgetType.DATE_TIME;
                case UUID:
                    return WidgetType.TEXT;
            }
        } else if (attribute.getMappingType() == MappingType.ENUM) {
            return WidgetType.ENUM;
        } else if (attribute.isClass()
                && attribute.getMappingType() == MappingType.ASSOCIATION
                && (attribute.getCardinality() == Cardinality.MANY_TO_ONE
                        || attribute.getCardinality() == Cardinality.ONE_TO_ONE)) {
            // Only single-valued class associations get a lookup; a ONE_TO_MANY attribute reaches
            // the null below and renders no field.
            return WidgetType.LOOKUP;
        }
        return null;
    }

    @Nullable
    private TypeBinding resolveTypeInfo(String type) {
        // A null or empty type string yields a text field with no model type.
        if (StringUtils.isEmpty(type)) {
            return new TypeBinding(WidgetType.TEXT, null);
        }
        // Entities are searched before enums, so an FQN present in both binds as LOOKUP.
        for (EntityDescriptor entityDescriptor : metadata.getEntities()) {
            if (type.equals(entityDescriptor.getFqn())) {
                return new TypeBinding(WidgetType.LOOKUP, entityDescriptor);
            }
        }
        for (EnumDescriptor enumDescriptor : metadata.getEnums()) {
            if (type.equals(enumDescriptor.getFqn())) {
                return new TypeBinding(WidgetType.ENUM, enumDescriptor);
            }
        }

        // Any type string matching no entity or enum falls back to TEXT, so form fields never get
        // NUMBER, BOOLEAN or date widgets.
        return new TypeBinding(WidgetType.TEXT, null);
    }
}
