/*
 * Resolves the types behind entity attributes read from Java source, using the parser to turn bare
 * or imported class names into fully qualified names and then looking those up among the project's
 * entities and enums or in the custom datatype registry. resolveTargetEntity rewrites an
 * attribute's target entity name in place. resolveDatatype returns the ClassInfo for an
 * attribute's type, choosing a branch by mapping kind (datatype, class or embedded, enum) and
 * setting side fields such as SQL type, temporal type and collection type on the attribute along
 * the way. Private helpers handle collection element lookup and a fallback enum.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.parser.JavaParser;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatypeRegistry;
import com.telsaria.studio.common.model.ClassInfo;
import com.telsaria.studio.common.model.ClassReference;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Datatypes.CollectionDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.EnumTypeInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProjectEntity;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityAttributeResolver {

    private Logger log = LoggerFactory.getLogger(EntityAttributeResolver.class);

    private Project project;
    private JavaParser astResolver;
    private CustomDatatypeRegistry customDatatypes;

    public EntityAttributeResolver(Project project, JavaParser astResolver, CustomDatatypeRegistry customDatatypes) {
        this.project = project;
        this.astResolver = astResolver;
        this.customDatatypes = customDatatypes;
    }

    /**
     * A blank target name leaves the attribute untouched. Otherwise a trailing "." is stripped
     * first and then a trailing ".class", so "Customer.class." becomes "Customer.class" and then
     * "Customer".
     */
    public void resolveTargetEntity(EntityAttribute attribute, Entity entity) {
        String targetEntityType = attribute.getTargetEntityFqn();
        if (StringUtils.isBlank(targetEntityType)) {
            return;
        }
        // normalize
        if (targetEntityType.endsWith(".")) {
            targetEntityType = targetEntityType.substring(0, targetEntityType.length() - 1);
        }
        if (targetEntityType.endsWith(".class")) {
            targetEntityType = targetEntityType.substring(0, targetEntityType.length() - 6);
        }
        // The parser resolves the cleaned name against the entity's source, and a blank result is
        // stored as null.
        attribute.setTargetEntityFqn(StringUtils.trimToNull(astResolver.resolveFqn(
                targetEntityType,
                entity.getSource(),
                ""
        )));
    }

    /**
     * Throws when the attribute has no type. An existing meta-property datatype wins first: it is
     * tried as a custom datatype id, then resolved to a class name and tried as a custom datatype
     * class. Otherwise the mapping kind picks the branch, and null comes back whenever no branch
     * finds a match.
     */
    @Nullable
    public ClassInfo resolveDatatype(EntityAttribute attribute, Entity entity) {
        ClassInfo type = attribute.getType();
        if (type == null) {
            throw new IllegalArgumentException("Attribute type is not specified");
        }
        String oldDatatype = attribute.getMetaPropertyDatatype();
        if (StringUtils.isNotBlank(oldDatatype)) {
            CustomDatatype customDatatype = customDatatypes.findById(oldDatatype);
            if (customDatatype != null) {
                return customDatatype;
            }
            String customClassFqn = astResolver.resolveFqn(oldDatatype, entity.getSource(), "");
            customDatatype = customClassFqn == null ? null : customDatatypes.findByCustomClass(customClassFqn);
            if (customDatatype != null) {
                return customDatatype;
            }
        }

        String className = type.getClassName();

        if (attribute.isDatatype()) {
            if (!Strings.isNullOrEmpty(className)) {
                // Only the bare names Time and Date are checked; when the source imports the
                // java.sql class, the attribute is flagged as an SQL type and given the matching
                // temporal type.
                if (className.equals("Time") || className.equals("Date")) {
                    String attrClass = astResolver.resolveFqn(
                            className,
                            entity.getSource(),
                            ""
                    );
                    if ("java.sql.Date".equals(attrClass)) {
                        attribute.setSqlType(true);
                        attribute.setTemporalType(EntityAttribute.TemporalType.DATE);
                    }
                    if ("java.sql.Time".equals(attrClass)) {
                        attribute.setSqlType(true);
                        attribute.setTemporalType(EntityAttribute.TemporalType.TIME);
                    }
                }
                // With no temporal type, the class name alone picks the basic datatype. A set
                // temporal type overrides it, e.g. TIMESTAMP gives DateTime; any other value is
                // only logged and the method falls through to return null.
                if (attribute.getTemporalType() == null) {
                    return BasicDatatype.getByClassname(className);
                } else {
                    switch (attribute.getTemporalType()) {
                        case DATE:
                            return BasicDatatype.Date;
                        case TIME:
                            return BasicDatatype.Time;
                        case TIMESTAMP:
                            return BasicDatatype.DateTime;
                        default:
                            log.warn("Unknown TemporalType specified: {}", attribute.getTemporalType());
                            break;
                    }
                }

            } else if (!Strings.isNullOrEmpty(type.getLabel())) {
                return BasicDatatype.getByLabel(type.getLabel());
            }
        } else if (attribute.isClass() || attribute.isEmbedded()) {
            // Only embedded attributes may lack a cardinality; a class reference without one is
            // rejected.
            if (attribute.getCardinality() == null && !attribute.isEmbedded()) {
                throw new IllegalArgumentException("Cardinality must be set");
            }
            if (attribute.getCardinality() != null && attribute.getCardinality().isMany()) {
                String tuple = attribute.getType().getClassName();
                // The type must be exactly one generic pair: "List<Order>" splits into "List" and
                // "Order", while "Map<String,List<Order>>" yields three parts and is rejected.
                String[] tupleSplit = tuple.split("<|>");
                if (tupleSplit.length != 2) {
                    throw new RuntimeException("Unsupported java type:\"" + tuple + "\"");
                }

                String collectionClass = tupleSplit[0];
                String entityClass = tupleSplit[1];

                CollectionDatatype collectionDatatype = CollectionDatatype.getByClassname(collectionClass);
                // An unknown collection class is tolerated only on transient attributes, which get
                // null instead of an exception.
                if (collectionDatatype == null) {
                    if (attribute.isTransient()) {
                        return null;
                    } else {
                        throw new IllegalArgumentException("Unknown collection: " + collectionClass);
                    }
                }

                // Persistent attributes record a LinkedHashSet as a plain Set.
                if (attribute.isPersistent() && collectionDatatype == CollectionDatatype.LinkedHashSet) {
                    collectionDatatype = CollectionDatatype.Set;
                }

                attribute.setCollectionType(collectionDatatype);
                // The flag tells the lookup whether the owning entity comes from a base project,
                // in which case a missing element entity is not logged.
                return findEntity(
                        entityClass,
                        entity.getSource(),
                        entity instanceof BaseProjectEntity
                );
            } else {
                String attrClass;
                // A type that carries a package uses its own fully qualified name; a bare class
                // name is resolved against the entity source.
                if(Strings.isNullOrEmpty(type.getPackageName())){
                    attrClass = astResolver.resolveFqn(className, entity.getSource(), "");
                } else {
                    attrClass = type.getFqn();
                }
                return project.findEntityByFqn(attrClass);
            }
        } else if (attribute.isEnum()) {
            String attrClass;
            if(Strings.isNullOrEmpty(type.getPackageName())){
                attrClass = astResolver.resolveFqn(className, entity.getSource(), "");
            } else {
                attrClass = type.getFqn();
            }
            // Enums are tried in order: a project enum by resolved name, then an enum nested in
            // the owning entity, addressed as package.EntityClass.EnumClass, and, for base project
            // entities only, an enum built from the type itself.
            Enum resultEnum = project.findEnum(attrClass);
            if(resultEnum != null){
                return resultEnum;
            }
            resultEnum = entity.findNestedEnum(type.getPackageName() + "." + entity.getClassName() + "." + className);
            if(resultEnum != null){
                return resultEnum;
            }
            if (entity instanceof BaseProjectEntity){
                return enumFromAttrType(entity, type);
            }
        }
        return null;
    }

    /**
     * Returns an enum only when the type is an EnumTypeInfo whose attribute type is a class
     * reference named after the String or Integer basic datatype and resolving to that same fully
     * qualified class. The result copies the type's class and package names, gets an empty source,
     * and has editing support switched off.
     */
    @Nullable
    private ClassInfo enumFromAttrType(Entity entity, ClassInfo type) {
        if (!(type instanceof EnumTypeInfo)) return null;

        ClassInfo attrType = ((EnumTypeInfo) type).getAttrType();
        if (!(attrType instanceof ClassReference)) return null;

        String attrTypeClass = attrType.getClassName();
        if (!BasicDatatype.String.getClassName().equals(attrTypeClass)
                && !BasicDatatype.Integer.getClassName().equals(attrTypeClass))
            return null;

        String attrClass = astResolver.resolveFqn(attrTypeClass, entity.getSource(), "");
        if (!BasicDatatype.String.getFqn().equals(attrClass)
                && !BasicDatatype.Integer.getFqn().equals(attrClass))
            return null;

        Enum anEnum = new Enum();
        anEnum.setType(BasicDatatype.String.getFqn().equals(attrClass) ? Enum.Type.String : Enum.Type.Integer);
        anEnum.setSource("");
        anEnum.setClassName(type.getClassName());
        anEnum.setPackageName(type.getPackageName());
        anEnum.setEditingSupport(false);

        return anEnum;
    }

    /**
     * Throws when the parser cannot resolve the name. The project is searched by the resolved name
     * first, then by the name exactly as written; a miss returns null and is logged only when
     * isBase is false.
     */
    private Entity findEntity(String className, String source, boolean isBase) {
        String entityClass = astResolver.resolveFqn(className, source, "");
        if (entityClass == null) {
            throw new RuntimeException("Cannot get FQN type name:" + className);
        }
        Entity targetEntity = project.findEntityByFqn(entityClass);

        if (targetEntity == null) {
            targetEntity = project.findEntityByFqn(className);
        }

        if (targetEntity == null && !isBase) {
            log.warn("Cannot find project entity with FQN: {}", entityClass);
        }
        return targetEntity;
    }

    /**
     * Resolves the name against the source and throws when that fails; otherwise it returns the
     * project enum of that name, or null after logging a warning.
     */
    private Enum findEnum(String type, String source) {
        String className = astResolver.resolveFqn(
                type,
                source,
                ""
        );
        if (className == null) {
            throw new RuntimeException("Cannot get FQN type name:" + type);
        }
        Enum targetEnum = project.findEnum(className);

        if (targetEnum == null) {
            log.warn("Cannot find project enum with FQN: {}", className);
        }
        return targetEnum;
    }

}
