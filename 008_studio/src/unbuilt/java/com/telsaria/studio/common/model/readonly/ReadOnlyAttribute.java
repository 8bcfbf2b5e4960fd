/*
 * Wraps one entity attribute for read-only queries about its name, type, limits and annotations.
 * The constructor parses the entity source to find the node for the attribute by its name and
 * hands that node to the inherited annotation support. When the entity has no source, it passes
 * the empty node instead. Type queries follow the attribute's type and, for entity types, that
 * entity's parent chain. getEntityType wraps the type entity using the same parser.
 */
package com.telsaria.studio.common.model.readonly;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.javaparse.JavaSourceEditor;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.JavaDatatype;
import com.telsaria.studio.common.model.TypeInfo;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class ReadOnlyAttribute extends HasAnnotation {

    private JavaSourceEditor javaParser;
    private final EntityAttribute attribute;

    public ReadOnlyAttribute(JavaSourceEditor javaParser, Entity entity, EntityAttribute attribute) {
        this.javaParser = javaParser;
        this.attribute = attribute;

        if (StringUtils.isNotBlank(entity.getSource())) {
            Node2 modifiers = javaParser.parseNode(new StringBuilder(entity.getSource()), attribute.getName());
            init(modifiers, entity);
        } else {
            init(Node2.EMPTY, entity);
        }
    }

    public EntityAttribute getEditableObject() {
        return attribute;
    }

    public String getName() {
        return attribute.getName();
    }

    /**
     * True when the attribute's type has the target name itself, or when the type is an entity and
     * some ancestor in its parent chain has that name. The walk stops at the first match or when
     * the chain ends.
     */
    public boolean isDeepInheritor(String targetFqn) {
        TypeInfo type = attribute.getType();
        if (type == null) {
            return false;
        }

        if (Objects.equals(targetFqn, type.getFqn())) {
            return true;
        }

        if (!(type instanceof Entity)) {
            return false;
        }

        Entity parent = ((Entity) type).getParent();
        while (parent != null && !Objects.equals(targetFqn, parent.getFqn())) {
            parent = parent.getParent();
        }

        return parent != null;
    }

    public boolean allowPutToDataAware() {
        // A non-system, single-valued attribute of a known type other than byte array passes. A
        // system attribute passes only when it is the id and its type is String or an entity.
        // System-level and unknown-type attributes never pass.
        return attribute != null && !attribute.isSystemLevel() && !attribute.isUnknownType()
                && (attribute.getType() != JavaDatatype.ByteArray)
                && (attribute.getCardinality() == null || !attribute.getCardinality().isMany())
                && (!attribute.isSystem()
                || (attribute.isId()
                && (attribute.getType() == JavaDatatype.String || attribute.getType() instanceof Entity)));
    }


    public ReadOnlyEntity getEntityType() {
        TypeInfo type = attribute.getType();
        if (type instanceof Entity) {
            return new ReadOnlyEntity(javaParser, (Entity) type);
        }

        // Reached for any type that is not an entity; the message names both the attribute and the
        // type's fully qualified name.
        throw new RuntimeException("Attribute '" + attribute.getName() + "' has '" + type.getFqn() + "' type");
    }

    public boolean isClass() {
        return attribute.isClass();
    }

    public boolean isMandatory() {
        return attribute.isMandatory();
    }

    public Integer getMaxLength() {
        // Ints.tryParse gives null for text that is not a decimal int, so "255" yields 255 while
        // "" or "abc" yields null, as does a missing length.
        return attribute.getLength() != null ? Ints.tryParse(attribute.getLength()) : null;
    }

    public String getTypeFqn() {
        return attribute.getType().getFqn();
    }

    public String getMappingType() {
        // Returns the enum constant's name.
        return attribute.getMappingType().name();
    }
}
