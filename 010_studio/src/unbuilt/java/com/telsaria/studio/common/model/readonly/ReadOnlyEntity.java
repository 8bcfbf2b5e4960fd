/*
 * Wraps an entity for read-only use and exposes its names, composite key, inheritance chain and
 * attributes, together with the annotations on its class declaration. The constructor parses the
 * entity source and hands the class modifiers to the inherited annotation support. When the source
 * is blank it passes the EMPTY node, so the entity has no annotations. Attribute and parent
 * lookups return new wrappers built with the same parser, so every wrapper in a chain shares one
 * parser.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstTokenType;
import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper.IdType;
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
        if (StringUtils.isNotBlank(entity.getSource())) {
            // modifiers node of the parsed class
            init(javaParser.parseClass(entity.getSource(), "").findChild(AstTokenType.ofCode(14)), entity);
        } else {
            // Blank source means nothing is parsed and the entity has no annotations.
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

    public String getUncapitalizedClassName() {
        // Lowers only the first letter, so a class name such as OrderLine becomes orderLine.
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
        Entity compKeyClass = entity.getCompKeyType();
        // Null when the entity has no composite key type.
        return compKeyClass != null ? compKeyClass.getClassName() : null;
    }

    @Nullable
    public String getCompKeyFqn() {
        Entity compKeyClass = entity.getCompKeyType();
        return compKeyClass != null ? compKeyClass.getFqn() : null;
    }

    @Nullable
    private String getGenericIdType() {
        // Maps the entity's id type to a generic type name, or gives null when no id type is
        // found.
        IdType idType = IdTypeHelper.getIdType(entity);
        if (idType == null) {
            return null;
        }
        // Long and integer identity ids become IdProxy unless the project's base projects group is
        // allowed; every other id type uses its own generic type.
        if ((idType == IdType.LONG_IDENTITY || idType == IdType.INTEGER_IDENTITY) &&
                !com.telsaria.studio.backend.pm.ProjectUtils.isBaseProjectsGroupAllowed(javaParser.getProject().getBaseProjectsGroup())) {
            return "IdProxy";
        }
        return idType.getGenericType();
    }

    public boolean isDeepInheritor(String fqn) {
        Entity retrievedClass = entity;
        // Starts from the entity itself, so an entity counts as an inheritor of its own name.
        while (retrievedClass != null && !Objects.equals(fqn, retrievedClass.getFqn())) {
            retrievedClass = retrievedClass.getParent();
        }
        return retrievedClass != null;
    }

    @Nullable
    public ReadOnlyAttribute getAttribute(String attrName) {
        Entity attrEntity = entity;
        // Looks first in the entity's own declared attributes, then up the parent chain; the loop
        // stops at the first ancestor that declares the name or when the chain runs out.
        EntityAttribute attribute = entity.findDeclaredAttribute(attrName);
        while (attribute == null && attrEntity != null) {
            attrEntity = attrEntity.getParent();
            if (attrEntity != null) {
                attribute = attrEntity.findDeclaredAttribute(attrName);
            }
        }
        if (attribute == null) {
            return null;
        }
        // The wrapper gets the declaring entity rather than this one, so the field is parsed from
        // the source where it is declared.
        return new ReadOnlyAttribute(javaParser, attrEntity, attribute);
    }

    @Nullable
    public ReadOnlyEntity getParent() {
        // Builds a fresh wrapper, and so parses the parent's class source again, on each call.
        return entity.getParent() == null ? null : new ReadOnlyEntity(javaParser, entity.getParent());
    }

}
