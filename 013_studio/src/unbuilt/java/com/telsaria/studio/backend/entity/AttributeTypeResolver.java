/*
 * Works out the type an entity attribute refers to, from the attribute's metadata and the class
 * that declares it. An explicitly named datatype is tried first in the datatype registry, by name
 * and then by a fully qualified name derived from the declaring class's source. Failing that, the
 * attribute's kind decides: datatypes map to built-in data types, references and embedded values
 * to project entities, and enums to project enums or enums nested in the declaring class. Short
 * class names are qualified through the reserved-words resolver, and some branches write back onto
 * the attribute: the SQL flag, the temporal type and the collection type.
 */
package com.telsaria.studio.backend.entity;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.backend.metadata.datatype.DatatypeDescriptor;
import com.telsaria.studio.backend.metadata.datatype.DatatypeRegistry;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.ClassIdentity;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.CollectionType;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.project.NamedItem;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeTypeResolver {

    private Logger log = LoggerFactory.getLogger(AttributeTypeResolver.class);

    private Project project;
    /**
     * Used here only to turn a short class name into a fully qualified name against a class's
     * source text.
     */
    private ReservedWords fqnResolver;
    private DatatypeRegistry datatypeRegistry;

    public AttributeTypeResolver(Project project, ReservedWords fqnResolver, DatatypeRegistry datatypeRegistry) {
        this.project = project;
        this.fqnResolver = fqnResolver;
        this.datatypeRegistry = datatypeRegistry;
    }

    /**
     * Returns null when nothing matches: a datatype with neither class name nor label, an
     * unhandled temporal type, an attribute that is none of datatype, class, embedded or enum, or
     * an unknown collection on a transient non-meta attribute. Throws when the type is absent,
     * when a non-embedded reference has no cardinality, or when a collection type string cannot be
     * split into exactly two parts.
     */
    @Nullable
    public ClassIdentity resolveAttributeType(MetaPropertyInfo metaProperty,
                                                    ClassMetadata classMetadata) {
        ClassIdentity type = metaProperty.getType();
        if (type == null) throw new IllegalArgumentException("Attribute type is not specified");

        // An explicit datatype name beats the declared class. The registry is searched by plain
        // name first, so registered names need no qualification; only then is the name resolved
        // against the source's imports.
        String metaPropertyDatatype = metaProperty.getMetaPropertyDatatype();
        if (StringUtils.isNotBlank(metaPropertyDatatype)) {
            DatatypeDescriptor dt = datatypeRegistry.findByName(metaPropertyDatatype);
            if (dt != null) {
                return dt;
            } else {
                String fqnDt = fqnResolver.resolveFqn(metaPropertyDatatype, classMetadata.getSource(), "");
                dt = fqnDt == null ? null : datatypeRegistry.findByClassFqn(fqnDt);
                if (dt != null) {
                    return dt;
                }
            }
        }

        String className = type.getClassName();
        if (metaProperty.isDatatype()) {
            if (!Strings.isNullOrEmpty(className)) {
                // Only the bare names Time and Date are checked. Only when they resolve to the
                // java.sql classes do they set the SQL flag and the temporal type, so
                // java.util.Date leaves the temporal type as it was.
                if (className.equals("Time") || className.equals("Date")) {
                    String fqn = fqnResolver.resolveFqn(className, classMetadata.getSource(), "");
                    if ("java.sql.Date".equals(fqn)) {
                        metaProperty.setSqlType(true);
                        metaProperty.setTemporalType(TemporalType.DATE);
                    }
                    if ("java.sql.Time".equals(fqn)) {
                        metaProperty.setSqlType(true);
                        metaProperty.setTemporalType(TemporalType.TIME);
                    }
                }

                // A temporal type, whether set just above or already on the attribute, overrides
                // the class name. For example, TIMESTAMP gives DateTime even for a field declared
                // as Date.
                if (metaProperty.getTemporalType() == null) {
                    return DataType.fromClassName(className);
                } else {
                    switch (metaProperty.getTemporalType()) {
                        case DATE:
                            return DataType.Date;

                        case TIME:
                            return DataType.Time;

                        case TIMESTAMP:
                            return DataType.DateTime;
                        default:
                            // Any other temporal value is only logged and falls through to the
                            // final null.
                            log.warn("Unknown TemporalType specified: {}", metaProperty.getTemporalType());
                    }
                }
            } else if (!Strings.isNullOrEmpty(type.getLabel())) {
                return DataType.fromLabel(type.getLabel());
            }
        } else if (metaProperty.isClass() || metaProperty.isEmbedded()) {
            // Embedded attributes may omit cardinality and are then resolved as a single entity in
            // the last branch; other references must carry a cardinality.
            if (metaProperty.getCardinality() == null && !metaProperty.isEmbedded()) {
                throw new IllegalArgumentException("Cardinality must be set");
            } else if (metaProperty.getCardinality() != null && metaProperty.getCardinality().isMany()) {
                String javaType = metaProperty.getType().getClassName();
                // Splits on angle brackets, so List<Order> gives [List, Order]. A raw List gives
                // one part and Map<K, List<V>> gives three, and both are rejected.
                String[] split = javaType.split("<|>");
                if (split.length != 2) throw new RuntimeException("Unsupported java type:\"" + javaType + "\"");
                String collection = split[0];
                String itemClass = split[1];

                CollectionType foundCollection = CollectionType.fromName(collection);
                if (foundCollection == null) {
                    // An unrecognised collection is tolerated only for transient attributes that
                    // are not meta-properties; those resolve to null instead of failing.
                    if (metaProperty.isTransient() && !metaProperty.isMetaProperty()) {
                        return null;
                    }

                    throw new IllegalArgumentException("Unknown collection: " + collection);
                }

                metaProperty.setCollectionType(foundCollection);

                // The NamedItem test is passed as resolveEntity's flag, which only suppresses the
                // warning for an item entity missing from the project.
                return resolveEntity(itemClass, classMetadata.getSource(), classMetadata instanceof NamedItem);
            } else {
                String fqn;
                // A type without a package is qualified through the source's imports; a packaged
                // type already has its full name. The project lookup may return null.
                if (Strings.isNullOrEmpty(type.getPackageName())) {
                    fqn = fqnResolver.resolveFqn(className, classMetadata.getSource(), "");
                } else {
                    fqn = type.getFqn();
                }
                return project.findEntityByFqn(fqn);
            }
        } else {
            if (metaProperty.isEnum()) {
                String fqn;
                if (Strings.isNullOrEmpty(type.getPackageName())) {
                    fqn = fqnResolver.resolveFqn(className, classMetadata.getSource(), "");
                } else {
                    fqn = type.getFqn();
                }

                ClassDescriptor classDescriptor = project.findEnumByFqn(fqn);
                // If no top-level project enum matches, the enum is looked up as nested in the
                // declaring class using the short class name. For example, pkg.Order plus Status
                // gives pkg.Order.Status.
                if (classDescriptor == null) {
                    return classMetadata.findNestedEnum(classMetadata.getPackageName() + "." + classMetadata.getClassName() + "." + className);
                }
                return classDescriptor;
            }
        }
        return null;
    }

    /**
     * A name that cannot be qualified throws. A qualified name missing from the project's entities
     * returns null and is logged, unless the flag says the declaring class is transient.
     */
    private ClassMetadata resolveEntity(String name, String source, boolean transientClass) {
        String fqn = fqnResolver.resolveFqn(name, source, "");
        if (fqn == null) throw new RuntimeException("Cannot get FQN type name:" + name);

        ClassMetadata targetClassMetadata = project.findEntityByFqn(fqn);
        if (targetClassMetadata == null && !transientClass) {
            log.warn("Cannot find project entity with FQN: {}", fqn);
        }
        return targetClassMetadata;
    }

    /**
     * Same lookup as resolveEntity but against project enums, and it always logs a miss.
     */
    private ClassDescriptor resolveEnum(String name, String source) {
        String fqn = fqnResolver.resolveFqn(name, source, "");
        if (fqn == null) throw new RuntimeException("Cannot get FQN type name:" + name);
        ClassDescriptor targetEnum = project.findEnumByFqn(fqn);

        if (targetEnum == null) {
            log.warn("Cannot find project enum with FQN: {}", fqn);
        }

        return targetEnum;
    }


}
