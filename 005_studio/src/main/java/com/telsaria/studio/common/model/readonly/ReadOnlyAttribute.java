/*
 * A read-only wrapper over one entity attribute that also exposes the attribute's annotations. The
 * constructor finds the attribute's node in the owner entity's source and passes it to
 * HasAnnotation.init. The getters delegate to the wrapped attribute, and the type checks walk the
 * entity parent chain.
 */
package com.telsaria.studio.common.model.readonly;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class ReadOnlyAttribute extends HasAnnotation {
    private JavaParser javaParser;
    private final EntityAttribute attribute;

    public ReadOnlyAttribute(JavaParser javaParser, Entity ownerEntity, EntityAttribute attribute) {
        this.javaParser = javaParser;
        this.attribute = attribute;

        // With blank source there is nothing to parse, so the annotation list stays empty.
        if (StringUtils.isNotBlank(ownerEntity.getSource())) {
            AstNode attrNode = javaParser.getAttribute(new StringBuilder(ownerEntity.getSource()), attribute.getName());
            init(attrNode, ownerEntity);
        } else {
            init(AstNode.NOT_FOUND, ownerEntity);
        }
    }

    public EntityAttribute getEditableObject() {
        return attribute;
    }

    public String getName() {
        return attribute.getName();
    }

    /**
     * True when the attribute's type has fqn typeFqn, or is an entity with an ancestor of that
     * fqn. For example, type Order with parent Document returns true when asked for Document; a
     * non-entity type with another fqn returns false.
     */
    public boolean isDeepInheritor(String typeFqn) {
        Datatype attrType = attribute.getType();
        if (attrType == null) {
            return false;
        }

        if (Objects.equals(typeFqn, attrType.getFqn())) {
            return true;
        }

        if (!(attrType instanceof Entity)) {
            return false;
        }

        Entity typeParent = ((Entity) attrType).getParent();
        while (typeParent != null && !Objects.equals(typeFqn, typeParent.getFqn())) {
            typeParent = typeParent.getParent();
        }

        return typeParent != null;
    }

    /**
     * Rejects missing, system-level, unknown-type, byte-array and to-many attributes. Of the rest,
     * non-system attributes pass, and system ones pass only when they are the id and have String
     * or entity type.
     */
    public boolean allowPutToDataAware() {
        if (attribute == null
                || attribute.isSystemLevel()
                || attribute.isUnknownType()
                || attribute.getType() == Datatypes.BasicDatatype.ByteArray
                || (attribute.getCardinality() != null && attribute.getCardinality().isMany())) {
            return false;
        }

        return !attribute.isSystem() ||
                (attribute.isId() && (attribute.getType() == Datatypes.BasicDatatype.String || attribute.getType() instanceof Entity));
    }

    public ReadOnlyEntity getEntityType() {
        Datatype type = attribute.getType();
        if (type instanceof Entity) {
            return new ReadOnlyEntity(javaParser, ((Entity) type));
        }
        // Non-entity types end here with a RuntimeException that names the attribute and its type.
        throw new RuntimeException("Attribute '" + attribute.getName() + "' has '" + type.getFqn() + "' type");
    }

    public boolean isClass() {
        return attribute.isClass();
    }

    public boolean isMandatory() {
        return attribute.isMandatory();
    }

    public Integer getMaxLength() {
        // The length is stored as text: Ints.tryParse turns "255" into 255 and turns non-numeric
        // text into null.
        return attribute.getLength() != null ? Ints.tryParse(attribute.getLength()) : null;
    }

    public String getTypeFqn() {
        return attribute.getType().getFqn();
    }

    public String getMappingType() {
        return attribute.getMappingType().name();
    }
}
