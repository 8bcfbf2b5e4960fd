/*
 * Turns an attribute's declared type into a resolved AttributeType by checking the custom datatype
 * registry, builtin datatypes, and the project's entities and enums. FqnResolver turns short class
 * names into fully qualified ones, using the owning entity's source. resolveType branches on
 * whether the attribute is a datatype, a class or embedded reference, or an enum, and along the
 * way it can set the SQL, temporal and collection type on the attribute. normalizeTargetEntity
 * rewrites an attribute's target entity name into a resolved FQN. Data store entities get looser
 * handling: no warning is logged for a missing entity, and an enum can be built from a String or
 * Integer holder type.
 */
package com.telsaria.studio.backend.editor;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.source.resolving.FqnResolver;
import com.telsaria.studio.backend.editor.datatype.CustomDatatype;
import com.telsaria.studio.backend.editor.datatype.DatatypeRegistry;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.BuiltinDatatype;
import com.telsaria.studio.common.model.CollectionType;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.EnumModel;
import com.telsaria.studio.common.model.EnumType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SimpleType;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.TypeHolder;
import com.telsaria.studio.common.model.b.DataStoreEntity;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeTypeResolver {

    private Logger logger = LoggerFactory.getLogger(AttributeTypeResolver.class);
    private Project modelRepository;
    private FqnResolver fqnResolver;
    private DatatypeRegistry typeRegistry;

    public AttributeTypeResolver(Project project, FqnResolver fqnResolver, DatatypeRegistry typeRegistry) {
        this.modelRepository = project;
        this.fqnResolver = fqnResolver;
        this.typeRegistry = typeRegistry;
    }

    public void normalizeTargetEntity(Attribute attr, EntityModel model) {
        String targetEntityFqn = attr.getTargetEntityFqn();
        // A blank target is left unchanged on the attribute.
        if (StringUtils.isBlank(targetEntityFqn)) {
            return;
        }
        // strip a trailing dot and a ".class" suffix
        if (targetEntityFqn.endsWith(".")) {
            targetEntityFqn = targetEntityFqn.substring(0, targetEntityFqn.length() - 1);
        }
        if (targetEntityFqn.endsWith(".class")) {
            targetEntityFqn = targetEntityFqn.substring(0, targetEntityFqn.length() - 6);
        }
        // For example, 'Order.class.' is cut to 'Order.class' and then to 'Order' before
        // resolution, because the dot is removed first. trimToNull stores a blank resolver result
        // as null.
        attr.setTargetEntityFqn(StringUtils.trimToNull(this.fqnResolver.resolveFqn(targetEntityFqn, model.getSource(), "")));
    }

    /**
     * Returns null when nothing matches. Throws on a missing type, on a class attribute without
     * cardinality, or on a collection type that is not a single Container<Element>.
     */
    @Nullable
    public AttributeType resolveType(Attribute attr, EntityModel pack) {
        AttributeType type = attr.getType();
        if (type == null) {
            throw new IllegalArgumentException("Attribute type is not specified");
        }

        String metaPropertyDatatype = attr.getMetaPropertyDatatype();
        // A metadata datatype name is checked before the declared type. If neither the name lookup
        // nor the resolved-FQN lookup finds it, resolution falls through to the declared type.
        if (StringUtils.isNotBlank(metaPropertyDatatype)) {
            // look up the datatype by its name first, then by the resolved FQN
            CustomDatatype attrType = typeRegistry.findByName(metaPropertyDatatype);
            if (attrType != null) {
                return attrType;
            }
            String fqn = this.fqnResolver.resolveFqn(metaPropertyDatatype, pack.getSource(), "");
            attrType = fqn == null ? null : typeRegistry.findByFqn(fqn);
            if (attrType != null) {
                return attrType;
            }
        }

        String className = type.getClassName();
        if (attr.isDatatype()) {
            if (!Strings.isNullOrEmpty(className)) {
                // Only the short names Time and Date are checked against java.sql. A match marks
                // the attribute as SQL-typed and fixes its temporal type before the switch below
                // reads it.
                if (className.equals("Time") || className.equals("Date")) {
                    String fqn = this.fqnResolver.resolveFqn(className, pack.getSource(), "");
                    if ("java.sql.Date".equals(fqn)) {
                        attr.setSqlType(true);
                        attr.setTemporalType(TemporalType.DATE);
                    }
                    if ("java.sql.Time".equals(fqn)) {
                        attr.setSqlType(true);
                        attr.setTemporalType(TemporalType.TIME);
                    }
                }

                // With no temporal type, the builtin is picked by class name. Otherwise the
                // temporal type decides, so a Date attribute marked TIMESTAMP yields DateTime.
                if (attr.getTemporalType() == null) {
                    return BuiltinDatatype.fromClassName(className);
                }

                switch (attr.getTemporalType()) {
                    case DATE:
                        return BuiltinDatatype.Date;
                    case TIME:
                        return BuiltinDatatype.Time;
                    case TIMESTAMP:
                        return BuiltinDatatype.DateTime;
                    default:
                        // An unhandled temporal type leaves the switch, and the method returns
                        // null at its end.
                        logger.warn("Unknown TemporalType specified: {}", attr.getTemporalType());
                }
            } else if (!Strings.isNullOrEmpty(type.getLabel())) {
                // When the class name is empty, the type's label picks the builtin instead.
                return BuiltinDatatype.fromLabel(type.getLabel());
            }
        } else if (attr.isClass() || attr.isEmbedded()) {
            // An embedded attribute may have no cardinality and then takes the single-reference
            // branch. A plain class reference must have one.
            if (attr.getCardinality() == null && !attr.isEmbedded()) {
                throw new IllegalArgumentException("Cardinality must be set");
            }
            if (attr.getCardinality() != null && attr.getCardinality().isMany()) {
                String javaType = attr.getType().getClassName();
                // Splitting on angle brackets turns 'List<Order>' into 'List' and 'Order'. A bare
                // 'List' gives one token and nested generics give three, so both throw.
                String[] tokens = javaType.split("<|>");
                if (tokens.length != 2)
                    throw new RuntimeException("Unsupported java type:\"" + javaType + "\"");
                String containerType = tokens[0];
                String entityName = tokens[1];

                CollectionType collectionType = CollectionType.fromName(containerType);
                if (collectionType == null) {
                    // An unknown container is tolerated only for transient attributes that are not
                    // meta-properties, and these resolve to null.
                    if (attr.isTransient() && !attr.isMetaProperty()) {
                        return null;
                    }
                    throw new IllegalArgumentException("Unknown collection: " + containerType);
                }
                // persistent attributes use Set instead of LinkedHashSet
                if (attr.isPersistent() && collectionType == CollectionType.LinkedHashSet) {
                    collectionType = CollectionType.Set;
                }
                // The collection type is written to the attribute before the entity lookup, so it
                // stays set even if no entity is found.
                attr.setCollectionType(collectionType);
                // Owners that are data store entities suppress the missing-entity warning in
                // findEntity.
                return findEntity(entityName, pack.getSource(), pack instanceof DataStoreEntity);
            } else {
                String fqn;
                // A type without a package name is treated as a short name and resolved against
                // the owner's source. Otherwise the type's own FQN is used.
                if (Strings.isNullOrEmpty(type.getPackageName())) {
                    fqn = this.fqnResolver.resolveFqn(className, pack.getSource(), "");
                } else {
                    fqn = type.getFqn();
                }
                return modelRepository.getEntity(fqn);
            }
        } else if (attr.isEnum()) {
            String fqn;
            // Same short-name rule as for class references.
            if (Strings.isNullOrEmpty(type.getPackageName())) {
                fqn = this.fqnResolver.resolveFqn(className, pack.getSource(), "");
            } else {
                fqn = type.getFqn();
            }
            EnumModel enumModel = modelRepository.getEnum(fqn);
            if (enumModel != null) {
                return enumModel;
            }
            // Falls back to an enum nested in the owning entity, keyed as
            // package.OwnerClass.EnumName. The package is the type's own, or the owner's when the
            // type has none, so owner com.x.Order with type Status gives com.x.Order.Status.
            EnumModel enumFromSameModel = pack.findInnerEnum((Strings.isNullOrEmpty(type.getPackageName()) ? pack.getPackageName() : type.getPackageName()) + "." + pack.getClassName() + "." + className);
            if (enumFromSameModel != null) {
                return enumFromSameModel;
            }
            // Only data store entities may build an enum from the holder's underlying type.
            if (pack instanceof DataStoreEntity) {
                return resolveEnumFromAttrType(pack, type);
            }
        }
        return null;
    }

    /**
     * Builds a non-editable EnumModel with an empty source when the type is a TypeHolder wrapping
     * a SimpleType named like String or Integer. The enum kind follows whichever of the two
     * matched, and the enum keeps the holder's class and package names. Any other shape returns
     * null.
     */
    @Nullable
    private AttributeType resolveEnumFromAttrType(EntityModel pack, AttributeType type) {
        AttributeType attrType;
        String className;
        String fqn;
        if (!(type instanceof TypeHolder) || !((attrType = ((TypeHolder) type).getAttrType()) instanceof SimpleType) ||
                !(BuiltinDatatype.String.getClassName().equals((className = attrType.getClassName())) || BuiltinDatatype.Integer.getClassName().equals(className))) {
            return null;
        }
        // The name match is rechecked by resolved FQN, so a same-named class from another package
        // is rejected.
        fqn = this.fqnResolver.resolveFqn(className, pack.getSource(), "");
        if (!(BuiltinDatatype.String.getFqn().equals(fqn) || BuiltinDatatype.Integer.getFqn().equals(fqn))) {
            return null;
        }
        EnumModel enumModel = new EnumModel();
        enumModel.setType(BuiltinDatatype.String.getFqn().equals(fqn) ? EnumType.String : EnumType.Integer);
        enumModel.setSource("");
        enumModel.setClassName(type.getClassName());
        enumModel.setPackageName(type.getPackageName());
        enumModel.setEditingSupport(false);
        return enumModel;
    }

    /**
     * Throws when the name cannot be resolved at all. If the resolved FQN is not a known entity,
     * it retries with the raw name.
     */
    private EntityModel findEntity(String type, String source, boolean isDataStoreGroup) {
        String fqn = this.fqnResolver.resolveFqn(type, source, "");
        if (fqn == null) {
            throw new RuntimeException("Cannot get FQN type name:" + type);
        }

        EntityModel entityModel = modelRepository.getEntity(fqn);
        if (entityModel == null) {
            entityModel = modelRepository.getEntity(type);
        }

        // The warning is skipped for data store owners, which may reference entities outside the
        // project.
        if (entityModel == null && !isDataStoreGroup) {
            logger.warn("Cannot find project entity with FQN: {}", fqn);
        }
        return entityModel;
    }

    /**
     * Resolves like findEntity but without the raw-name retry, and logs whenever the enum is
     * missing.
     */
    private EnumModel findEnum(String type, String source) {
        String fqn = this.fqnResolver.resolveFqn(type, source, "");
        if (fqn == null) {
            throw new RuntimeException("Cannot get FQN type name:" + type);
        }

        EnumModel enumModel = modelRepository.getEnum(fqn);
        if (enumModel == null) {
            logger.warn("Cannot find project enum with FQN: {}", fqn);
        }
        return enumModel;
    }
}
