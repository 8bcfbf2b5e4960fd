/*
 * Wraps an entity attribute for read-only use, together with the annotations on its field
 * declaration. The constructor parses the owning entity's source for that field's modifiers and
 * passes them to the inherited annotation support; when the source is blank, the attribute has no
 * annotations. Other methods read the wrapped attribute, walk the parent chain of its type, or
 * wrap an entity-typed attribute as a ReadOnlyEntity that uses the same parser.
 */
package com.telsaria.studio.common.model.readonly;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.common.model.ClassInfo;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class ReadOnlyAttribute extends HasAnnotation {

    private JavaParser javaParser;
    private final EntityAttribute attribute;

    public ReadOnlyAttribute(JavaParser javaParser, Entity entity, EntityAttribute attr) {
        this.javaParser = javaParser;
        this.attribute = attr;
        if (StringUtils.isNotBlank(entity.getSource())) {
            AstNode modifiers = javaParser.parseField(new StringBuilder(entity.getSource()), attr.getName());
            init(modifiers, entity);
        } else {
            init(AstNode.EMPTY, entity);
        }
    }

    public EntityAttribute getEditableObject() {
        return attribute;
    }

    public String getName() {
        return attribute.getName();
    }

    /**
     * True when the attribute's type is the given class or, for an entity type, one of its
     * ancestors; a null type gives false, and a type that is not an entity matches only by its own
     * name.
     */
    public boolean isDeepInheritor(String fqn) {
        ClassInfo retrievedClass = attribute.getType();
        if (retrievedClass == null) {
            return false;
        }
        if (Objects.equals(fqn, retrievedClass.getFqn())) {
            return true;
        }
        if (!(retrievedClass instanceof Entity)) {
            return false;
        }
        Entity parent = ((Entity) retrievedClass).getParent();
        // Climbs the parent chain until a name matches or the chain ends, so a non-null parent
        // after the loop means a match.
        while (parent != null && !Objects.equals(fqn, parent.getFqn())) {
            parent = parent.getParent();
        }
        return parent != null;
    }

    /**
     * Allows an attribute only when it is not system level, has a known type, is not a byte array
     * and is not a to-many reference; a system attribute passes only when it is the id and typed
     * as String or an entity, so a system id of any other type is rejected.
     */
    public boolean allowPutToDataAware() {
        return attribute != null &&
                !attribute.isSystemLevel() && !attribute.isUnknownType() && attribute.getType() != BasicDatatype.ByteArray
                && (attribute.getCardinality() == null || !attribute.getCardinality().isMany())
                && (!attribute.isSystem() || (attribute.isId() &&
                (attribute.getType() == BasicDatatype.String || attribute.getType() instanceof Entity)));
    }

    public ReadOnlyEntity getEntityType() {
        ClassInfo type = attribute.getType();
        if (type instanceof Entity) {
            return new ReadOnlyEntity(javaParser, (Entity) type);
        }
        throw new RuntimeException("Attribute '" + attribute.getName() + "' has '" + type.getFqn() + "' type");
    }

    public boolean isClass() {
        return attribute.isClass();
    }

    public boolean isMandatory() {
        return attribute.isMandatory();
    }

    public Integer getMaxLength() {
        // Parses the stored length text as an int; gives null when no length is set or when the
        // text is not a valid integer.
        return attribute.getLength() != null ? Ints.tryParse(attribute.getLength()) : null;
    }

    public String getTypeFqn() {
        return attribute.getType().getFqn();
    }

    public String getMappingType() {
        return attribute.getMappingType().name();
    }
}
