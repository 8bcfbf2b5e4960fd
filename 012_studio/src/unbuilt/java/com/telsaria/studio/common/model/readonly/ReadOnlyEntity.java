/*
 * Gives a read-only view of an EntityModel. The constructor parses the entity's Java source and
 * passes the selected node, or an empty node when there is no source, to the HasAnnotation init.
 * Name and key getters delegate to the model. Inheritance checks and attribute lookup walk the
 * model's parent chain. Parent and attribute views it creates share the same JavaParser.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;
import com.telsaria.studio.backend.parser.java.JavaParser;
import com.telsaria.studio.backend.parser.SyntaxNode;
import com.telsaria.studio.backend.parser.NodeType;
import com.telsaria.studio.backend.editor.IdType;
import com.telsaria.studio.backend.editor.IdTypes;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.ModelAttribute;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class ReadOnlyEntity extends HasAnnotation {

    private final JavaParser javaParser;
    private final EntityModel entity;

    public ReadOnlyEntity(JavaParser javaParser, EntityModel entity) {
        this.javaParser = javaParser;
        this.entity = entity;

        // Null, empty or whitespace-only source skips parsing, so the annotation state is built
        // from SyntaxNode.EMPTY.
        if (StringUtils.isNotBlank(entity.getSource())) {
            init(javaParser.parse(entity.getSource(), "").getChild(NodeType.byId(14)), entity);
        } else {
            init(SyntaxNode.EMPTY, entity);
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
     * For example, class name "Customer" gives "customer".
     */
    public String getUncapitalizedClassName() {
        return WordUtils.uncapitalize(entity.getClassName());
    }

    public String getFqn() {
        return entity.getFqn();
    }

    public EntityModel getEditableObject() {
        return entity;
    }

    public boolean isEmbeddable() {
        return entity.isEmbeddable();
    }

    @Nullable
    public String getCompKeyClassName() {
        // Null when the entity has no composite key type.
        EntityModel compKeyEntity = entity.getCompKeyType();
        return compKeyEntity == null ? null : compKeyEntity.getClassName();
    }

    @Nullable
    public String getCompKeyFqn() {
        EntityModel compKeyEntity = entity.getCompKeyType();
        return compKeyEntity == null ? null : compKeyEntity.getFqn();
    }

    /**
     * Long and integer identity ids map to "IdProxy" unless the project group uses plain identity
     * ids. Any other id type maps to its database value, and an entity with no id type gives null.
     */
    @Nullable
    private String getGenericIdType() {
        IdType pkType = IdTypes.getIdType(entity);
        if (pkType == null) {
            return null;
        } else if ((pkType == IdType.LONG_IDENTITY || pkType == IdType.INTEGER_IDENTITY) && !ProjectGroupUtils.usesPlainIdentityIds(javaParser.getContext().getBaseProjectsGroup())) {
            return "IdProxy";
        } else {
            return pkType.getDbValue();
        }
    }

    /**
     * The entity itself counts as a match. For C extends B extends A, both C's and A's fqn give
     * true, while an unrelated fqn runs past A's null parent and gives false.
     */
    public boolean isDeepInheritor(String fqn) {
        EntityModel current = entity;
        while (current != null && !Objects.equals(fqn, current.getFqn())) {
            current = current.getParent();
        }
        return current != null;
    }

    @Nullable
    public ReadOnlyAttribute getAttribute(String name) {
        // Searches the entity first, then each ancestor in turn. On exit, current is the model
        // that declares the attribute, and it becomes the owner passed to ReadOnlyAttribute.
        EntityModel current = entity;
        ModelAttribute attribute = entity.findAttribute(name);

        while (attribute == null && current != null) {
            current = current.getParent();
            if (current != null) {
                attribute = current.findAttribute(name);
            }
        }

        if (attribute == null) {
            return null;
        } else {
            return new ReadOnlyAttribute(javaParser, current, attribute);
        }
    }

    @Nullable
    public ReadOnlyEntity getParent() {
        EntityModel parent = entity.getParent();
        // Each call creates a new wrapper, which parses the parent's source again.
        return parent == null ? null : new ReadOnlyEntity(javaParser, parent);
    }
}
