/*
 * Wraps an entity for read-only use: naming data, composite key info, inheritance checks and
 * attribute lookup that climbs the parent chain. Annotations come from a node found in the parsed
 * entity source, or from an empty node when the source is blank. Each ReadOnlyEntity or
 * ReadOnlyAttribute handed out is a new wrapper, so its constructor parses source again.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.parser.java.JavaSourceParser;
import com.telsaria.studio.backend.parser.AstNode;
import com.telsaria.studio.backend.parser.NodeTypes;
import com.telsaria.studio.backend.entity.ColumnType;
import com.telsaria.studio.backend.entity.ColumnTypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Attribute;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

@SuppressWarnings("WeakerAccess")
public class ReadOnlyEntity extends HasAnnotation {

    private final JavaSourceParser javaParser;
    private final Entity entity;

    public ReadOnlyEntity(JavaSourceParser javaParser, Entity entity) {
        this.javaParser = javaParser;
        this.entity = entity;

        if (StringUtils.isNotBlank(entity.getSource())) {
            // Parses the whole source and takes the root's child of the node type looked up by
            // NodeTypes.getNodeType(14) as the modifiers node for annotations.
            AstNode ownerModifiersNode = javaParser.parse(entity.getSource(), "")
                    .findChild(NodeTypes.getNodeType(14));
            init(ownerModifiersNode, entity);
        } else {
            init(AstNode.EMPTY, entity);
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

    /**
     * e.g. class name "Customer" becomes "customer".
     */
    public String getUncapitalizedClassName() {
        return WordUtils.uncapitalize(entity.getClassName());
    }

    public String getFqn() {
        return entity.getFqn();
    }

    @SuppressWarnings("unused")
    public Entity getEditableObject() {
        return entity;
    }

    public boolean isEmbeddable() {
        return entity.isEmbeddable();
    }

    /**
     * Both composite key getters return null when the entity has no composite key type.
     */
    @Nullable
    public String getCompKeyClassName() {
        Entity compKeyType = entity.getCompKeyType();
        return compKeyType == null ? null : compKeyType.getClassName();
    }

    @Nullable
    public String getCompKeyFqn() {
        Entity compKeyType = entity.getCompKeyType();
        return compKeyType == null ? null : compKeyType.getFqn();
    }

    @Nullable
    @SuppressWarnings("unused")
    private String getGenericIdType() {
        ColumnType columnType = ColumnTypes.getColumnType(entity);
        return columnType == null ? null : columnType.getJavaType();
    }

    /**
     * Includes the entity itself: Order with parent Base returns true for Order's fqn and for
     * Base's, and false once the chain runs out.
     */
    public boolean isDeepInheritor(String ancestorFqn) {
        Entity inheritor = entity;
        while (inheritor != null && !Objects.equals(ancestorFqn, inheritor.getFqn())) {
            inheritor = inheritor.getParent();
        }
        return inheritor != null;
    }

    @Nullable
    public ReadOnlyAttribute getAttribute(String attributeName) {
        // Searches this entity first, then each parent in turn; attributeOwner ends as the entity
        // that declares the attribute, so the wrapper parses annotations from that entity's
        // source.
        Entity attributeOwner = entity;
        Attribute attribute = entity.getAttribute(attributeName);

        while (attribute == null && attributeOwner != null) {
            attributeOwner = attributeOwner.getParent();
            if (attributeOwner != null) {
                attribute = attributeOwner.getAttribute(attributeName);
            }
        }
        if (attribute == null) {
            return null;
        }
        return new ReadOnlyAttribute(javaParser, attributeOwner, attribute);
    }

    @Nullable
    public ReadOnlyEntity getParent() {
        return entity.getParent() == null ? null : new ReadOnlyEntity(javaParser, entity.getParent());
    }
}
