/*
 * Wraps an entity attribute for read-only use, adding annotation lookup from the owning entity's
 * source and type checks. The constructor parses the modifiers of the attribute's declaration out
 * of the entity source, or uses an empty node when the source is blank, so annotation queries then
 * find nothing.
 */
package com.telsaria.studio.common.model.readonly;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.parser.java.JavaSourceParser;
import com.telsaria.studio.backend.parser.AstNode;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.AttributeType;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class ReadOnlyAttribute extends HasAnnotation {

    private JavaSourceParser javaParser;
    private final Attribute attribute;

    public ReadOnlyAttribute(JavaSourceParser javaParser, Entity entity, Attribute attribute) {
        this.javaParser = javaParser;
        this.attribute = attribute;

        if (StringUtils.isNotBlank(entity.getSource())) {
            AstNode ownerModifiersNode = javaParser.parseModifiers(
                    new StringBuilder(entity.getSource()), attribute.getName());

            init(ownerModifiersNode, entity);
        } else {
            init(AstNode.EMPTY, entity);
        }
    }

    public Attribute getEditableObject() {
        return attribute;
    }

    public String getName() {
        return attribute.getName();
    }

    /**
     * True when the attribute's type has the given fqn, or when that type is an entity with an
     * ancestor that has it; e.g. type C with parent B, parent A, asking for A checks C first, then
     * B, then A and returns true.
     */
    public boolean isDeepInheritor(String ancestorFqn) {
        DataType type = attribute.getType();
        if (type == null) {
            return false;
        }
        if (Objects.equals(ancestorFqn, type.getFqn())) {
            return true;
        }
        if (!(type instanceof Entity)) {
            return false;
        }

        Entity inheritor = ((Entity) type).getParent();
        while (inheritor != null && !Objects.equals(ancestorFqn, inheritor.getFqn())) {
            inheritor = inheritor.getParent();
        }
        return inheritor != null;
    }

    /**
     * && binds tighter than ||, so the last clause reads: not a system attribute, or a system id
     * attribute whose type is String or an entity. A system Integer id is therefore rejected,
     * while any non-system-level, known-typed, non-byte-array, single-valued non-system attribute
     * passes.
     */
    public boolean allowPutToDataAware() {
        return attribute != null
                && !attribute.isSystemLevel()
                && !attribute.isUnknownType()
                && attribute.getType() != AttributeType.ByteArray
                && (attribute.getCardinality() == null || !attribute.getCardinality().isMany())
                && (!attribute.isSystem() || attribute.isId()
                && (attribute.getType() == AttributeType.String || attribute.getType() instanceof Entity));
    }

    public ReadOnlyEntity getEntityType() {
        DataType type = attribute.getType();
        if (type instanceof Entity) {
            return new ReadOnlyEntity(javaParser, (Entity) type);
        } else {
            throw new RuntimeException("Attribute '" + attribute.getName() +
                    "' has '" + type.getFqn() + "' type");
        }
    }

    public boolean isClass() {
        return attribute.isClass();
    }

    public boolean isMandatory() {
        return attribute.isMandatory();
    }

    /**
     * Ints.tryParse gives null for text that is not an integer, e.g. length "255" yields 255 and
     * "abc" yields null.
     */
    public Integer getMaxLength() {
        return attribute.getLength() != null ? Ints.tryParse(attribute.getLength()) : null;
    }

    public String getTypeFqn() {
        return attribute.getType().getFqn();
    }

    public String getMappingType() {
        return attribute.getMappingType().name();
    }
}
