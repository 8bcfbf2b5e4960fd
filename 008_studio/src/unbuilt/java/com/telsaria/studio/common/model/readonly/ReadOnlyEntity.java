/*
 * Wraps an entity model for read-only queries about its names, composite key type, parent chain
 * and attributes. Its annotations come from a node taken out of the parsed entity source.
 * Attribute lookups search the entity and then its ancestors. Every wrapper created along the way
 * reuses the same parser, and each new ReadOnlyAttribute or parent ReadOnlyEntity parses its own
 * entity's source again in its constructor.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.ast.NodeFilters;
import com.telsaria.studio.backend.javaparse.JavaSourceEditor;
import com.telsaria.studio.backend.entity.EntityStyle;
import com.telsaria.studio.backend.entity.EntityTypeUtils;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class ReadOnlyEntity extends HasAnnotation {

    private final JavaSourceEditor javaParser;
    private final Entity entity;

    public ReadOnlyEntity(JavaSourceEditor javaParser, Entity entity) {
        this.javaParser = javaParser;
        this.entity = entity;
        if (StringUtils.isNotBlank(entity.getSource())) {
            // Parses the whole source and passes the child chosen by the kind filter to init as
            // the owner of the annotations.
            Node2 node = javaParser.parseSource(entity.getSource(), "").getChild(NodeFilters.kindFilter(14));
            init(node, entity);
        } else {
            Node2 empty = Node2.EMPTY;
            init(empty, entity);
        }
    }

    public String getPackageName() {
        return entity.getPackageName();
    }

    public String getClassName() {
        return entity.getClassName();
    }

    public String getName() {
        return entity.getName();
    }

    public String getUncapitalizedClassName() {
        // Lower-cases only the first letter, so "OrderLine" becomes "orderLine".
        return WordUtils.uncapitalize(entity.getClassName());
    }

    /**
     * @return fully qualified name
     */
    public String getFqn() {
        return entity.getFqn();
    }

    public Entity getEditableObject() {
        return entity;
    }

    public boolean isEmbeddable() {
        return entity.isEmbeddable();
    }

    @Nullable
    public String getCompKeyClassName() {
      // Null when the entity has no composite key type.
      Entity compKeyType = entity.getCompKeyType();
      return compKeyType == null ? null : compKeyType.getClassName();
    }

    @Nullable
    public String getCompKeyFqn() {
        Entity compKeyType = entity.getCompKeyType();
        return compKeyType == null ? null : compKeyType.getFqn();
    }

    @Nullable
    private String getGenericIdType() {
        EntityStyle style = EntityTypeUtils.findIdStyle(entity);
        return style == null ? null : style.getValue();
    }

    public boolean isDeepInheritor(String targetFqn) {
        Entity entity = this.entity;
        // Starts at this entity itself, so an entity counts as a deep inheritor of its own name.
        // For the chain Order, Base, Root with target Root, the loop steps twice and returns true.
        while (entity != null && !Objects.equals(targetFqn, entity.getFqn())) {
            entity = entity.getParent();
        }

        return entity != null;
    }

    @Nullable
    public ReadOnlyAttribute getAttribute(String attributeName) {
        // Tracks the entity where the attribute is found, so the new wrapper parses the declaring
        // entity's source rather than the subclass's.
        Entity entity = this.entity;

        EntityAttribute attribute = this.entity.findAttribute(attributeName);
        // Walks up the parent chain until some entity declares the name, so the first declaration
        // found from this entity upward wins. If none does, entity ends as null and the method
        // returns null.
        while (attribute == null && entity != null) {
            entity = entity.getParent();
            if (entity != null) {
                attribute = entity.findAttribute(attributeName);
            }
        }

        if (attribute == null) {
            return null;
        }

        return new ReadOnlyAttribute(javaParser, entity, attribute);
    }

    @Nullable
    public ReadOnlyEntity getParent() {
        // Builds a new wrapper on each call, which parses the parent's source every time.
        return entity.getParent() == null ? null : new ReadOnlyEntity(javaParser, entity.getParent());
    }
}
