/*
 * A read-only wrapper over an entity that exposes its names, composite-key info, inheritance
 * checks, attribute lookup and, through HasAnnotation, the class's annotations. The constructor
 * parses the entity source and hands the first root child of node type 14 to init. Attribute
 * lookup and parent access build new wrappers on each call, all sharing the same JavaParser.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class ReadOnlyEntity extends HasAnnotation {
    private final JavaParser javaParser;
    private final Entity entity;

    public ReadOnlyEntity(JavaParser javaParser, Entity entity) {
        this.javaParser = javaParser;
        this.entity = entity;

        // Blank source skips parsing entirely and leaves the entity without annotations.
        if (StringUtils.isNotBlank(entity.getSource())) {
            AstNode rootNode = javaParser.getRootNode(entity.getSource(), "");
            AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));

            init(classNode, entity);
        } else {
            init(AstNode.NOT_FOUND, entity);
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
        return WordUtils.uncapitalize(entity.getClassName());
    }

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
        // Both composite-key getters return null when the entity has no composite-key type.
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
        // Returns null when no id type can be determined. Long and Integer identity ids map to
        // their generic type only when platform_6_6_plus accepts the project's base-projects
        // group, and to "IdProxy" otherwise. Every other id type uses its generic type directly.
        IdTypeHelper.IdType idType = IdTypeHelper.getIdType(entity);
        if (idType == null) {
            return null;
        }

        if (idType == IdTypeHelper.IdType.LONG_IDENTITY
                || idType == IdTypeHelper.IdType.INTEGER_IDENTITY) {

            return BaseProjectVersions.platform_6_6_plus(javaParser.getProject().getBaseProjectsGroup()) ?
                    idType.getGenericType() : "IdProxy";
        }

        return idType.getGenericType();
    }

    public boolean isDeepInheritor(String typeFqn) {
        // Starts at the entity itself, so an entity counts as a deep inheritor of its own fqn.
        Entity parent = entity;
        while (parent != null && !Objects.equals(typeFqn, parent.getFqn())) {
            parent = parent.getParent();
        }
        return parent != null;
    }

    @Nullable
    public ReadOnlyAttribute getAttribute(String name) {
        Entity ownerEntity = entity;
        EntityAttribute attribute = entity.getAttribute(name);

        // Searches the entity first, then each ancestor in turn. ownerEntity ends as the declaring
        // entity, so the wrapper reads annotations from that entity's source rather than from the
        // subclass's.
        while (attribute == null && ownerEntity != null) {
            ownerEntity = ownerEntity.getParent();

            if (ownerEntity != null) {
                attribute = ownerEntity.getAttribute(name);
            }
        }

        if (attribute == null) {
            return null;
        }
        return new ReadOnlyAttribute(javaParser, ownerEntity, attribute);
    }

    @Nullable
    public ReadOnlyEntity getParent() {
        return entity.getParent() == null ? null : new ReadOnlyEntity(javaParser, entity.getParent());
    }
}
