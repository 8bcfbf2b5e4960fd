/*
 * Resolves the declared type of an entity attribute into a model Datatype and normalizes the
 * attribute's target entity name. The JavaParser turns short names into fully qualified ones
 * against the owning entity's source, DatatypesManager supplies custom types, and Project supplies
 * entities and enums. toDatatype also writes back to the attribute: it may set the SQL flag, the
 * temporal type and the collection type, so read those only after it has run. Most unresolved
 * cases return null. A missing type, a missing cardinality, a malformed collection and an unknown
 * non-transient collection throw instead.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.datatypes.DatatypesManager;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EnumSimpleDatatype;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SimpleDatatype;
import com.telsaria.studio.common.model.base.BaseEntity;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeHandler {

    private Logger log = LoggerFactory.getLogger(TypeHandler.class);

    private Project project;
    private JavaParser javaParser;
    private DatatypesManager datatypesManager;

    public TypeHandler(Project project, JavaParser javaParser, DatatypesManager datatypesManager) {
        this.project = project;
        this.javaParser = javaParser;
        this.datatypesManager = datatypesManager;
    }

    /**
     * Normalizes the target entity name on the attribute, resolves it against the entity source
     * and stores the result. A blank name leaves the attribute unchanged.
     */
    public void processTargetEntityType(EntityAttribute attr, Entity entity) {
        String targetEntityFqn = attr.getTargetEntityFqn();
        if (StringUtils.isBlank(targetEntityFqn)) {
            return;
        }
        if (targetEntityFqn.endsWith(".")) {
            targetEntityFqn = targetEntityFqn.substring(0, targetEntityFqn.length() - 1);
        }
        // This runs after the trailing-dot strip, so "Order.class." becomes "Order.class" and then
        // "Order"; 6 is the length of ".class".
        if (targetEntityFqn.endsWith(".class")) {
            targetEntityFqn = targetEntityFqn.substring(0, targetEntityFqn.length() - 6);
        }
        String typeFqn = javaParser.getFQNType(targetEntityFqn, entity.getSource(), "");
        // trimToNull stores null when the parser returns null, an empty string or only whitespace.
        attr.setTargetEntityFqn(StringUtils.trimToNull(typeFqn));
    }

    /**
     * Tries sources in priority order: a meta-property datatype, then a basic or temporal type for
     * datatype attributes, then an entity (or a collection's element entity) for class and
     * embedded attributes, then a project or nested enum for enum attributes. Returns null when
     * none matches.
     */
    @Nullable
    public Datatype toDatatype(EntityAttribute attribute, Entity entity) {
        Datatype current = attribute.getType();
        if (current == null) {
            throw new IllegalArgumentException("Attribute type is not specified");
        }

        String metaPropertyDatatype = attribute.getMetaPropertyDatatype();
        if (StringUtils.isNotBlank(metaPropertyDatatype)) {
            // Looks up the custom type by datatype name first. If that fails, it resolves the same
            // text as a class in the entity source and looks it up by class FQN.
            CustomDatatype customDatatype = datatypesManager.findCustomTypeByDatatypeName(metaPropertyDatatype);
            if (customDatatype != null) {
                return customDatatype;
            }
            String datatypeFqn = javaParser.getFQNType(metaPropertyDatatype, entity.getSource(), "");
            customDatatype = datatypeFqn == null ? null : datatypesManager.findCustomTypeByDatatypeClass(datatypeFqn);
            if (customDatatype != null)
                return customDatatype;
        }

        String datatypeClassName = current.getClassName();
        if (attribute.isDatatype()) {
            if (!Strings.isNullOrEmpty(datatypeClassName)) {
                // Only the short names Time and Date are resolved here. If one resolves to
                // java.sql.Date or java.sql.Time, the attribute is marked SQL-typed and given the
                // matching temporal type. Any other resolution leaves both flags as they were.
                if (datatypeClassName.equals("Time") || datatypeClassName.equals("Date")) {
                    String fqnType = javaParser.getFQNType(datatypeClassName, entity.getSource(), "");
                    if ("java.sql.Date".equals(fqnType)) {
                        attribute.setSqlType(true);
                        attribute.setTemporalType(EntityAttribute.TemporalType.DATE);
                    }
                    if ("java.sql.Time".equals(fqnType)) {
                        attribute.setSqlType(true);
                        attribute.setTemporalType(EntityAttribute.TemporalType.TIME);
                    }
                }

                // A set temporal type overrides the class name; for example, class "Date" with
                // TIMESTAMP returns DateTime. An unrecognised temporal value is only logged, and
                // the method falls through to return null.
                if (attribute.getTemporalType() == null) {
                    return Datatypes.BasicDatatype.getByClassname(datatypeClassName);
                } else {
                    switch (attribute.getTemporalType()) {
                        case DATE:
                            return Datatypes.BasicDatatype.Date;
                        case TIME:
                            return Datatypes.BasicDatatype.Time;
                        case TIMESTAMP:
                            return Datatypes.BasicDatatype.DateTime;
                        default:
                            log.warn("Unknown TemporalType specified: {}", attribute.getTemporalType());
                    }
                }

            } else {
                // Without a class name, the basic type is looked up by the type's label instead.
                if (!Strings.isNullOrEmpty(current.getLabel())) {
                    return Datatypes.BasicDatatype.getByLabel(current.getLabel());
                }
            }
        } else {
            if (attribute.isClass() || attribute.isEmbedded()) {
                // Embedded attributes may have no cardinality; every other class attribute must
                // have one.
                if (attribute.getCardinality() == null && !attribute.isEmbedded()) {
                    throw new IllegalArgumentException("Cardinality must be set");
                }
                if (attribute.getCardinality() != null && attribute.getCardinality().isMany()) {

                    // nested collections are not supported
                    String classname = attribute.getType().getClassName();
                    // Splitting on "<" or ">" gives ["List", "Order"] for "List<Order>", because
                    // split drops the trailing empty string. A raw "List" yields one part and
                    // "List<Set<Order>>" yields three, so both are rejected.
                    String[] splitted = classname.split("<|>");
                    if (splitted.length != 2) {
                        throw new RuntimeException("Unsupported java type:\"" + classname + "\"");
                    }
                    String collType = splitted[0];
                    String entityType = splitted[1];

                    // For an unknown collection class, transient attributes yield null and all
                    // others throw.
                    Datatypes.CollectionDatatype collectionDatatype = Datatypes.CollectionDatatype.getByClassname(collType);
                    if (collectionDatatype == null) {
                        if (attribute.isTransient())
                            return null;
                        else
                            throw new IllegalArgumentException("Unknown collection: " + collType);
                    }
                    // Map LinkedHashSet to Set only for persistent collections
                    if (attribute.isPersistent() && collectionDatatype == Datatypes.CollectionDatatype.LinkedHashSet) {
                        collectionDatatype = Datatypes.CollectionDatatype.Set;
                    }
                    // The collection kind is stored on the attribute; the returned value is the
                    // element entity, not the collection.
                    attribute.setCollectionType(collectionDatatype);
                    // For BaseEntity owners, getEntity does not warn when the element entity is
                    // missing.
                    return getEntity(entityType, entity.getSource(), entity instanceof BaseEntity);
                } else {
                    String typeFqn;
                    // A type without a package is resolved through the source's imports; a
                    // qualified type is used as written. project.getEntity may still return null.
                    if (Strings.isNullOrEmpty(current.getPackageName())) {
                        typeFqn = javaParser.getFQNType(datatypeClassName, entity.getSource(), "");
                    } else {
                        typeFqn = current.getFqn();
                    }
                    return project.getEntity(typeFqn);

                }

            } else if (attribute.isEnum()) {
                String typeFqn;
                if (Strings.isNullOrEmpty(current.getPackageName())) {
                    typeFqn = javaParser.getFQNType(datatypeClassName, entity.getSource(), "");
                } else {
                    typeFqn = current.getFqn();
                }
                Datatype foundEnum = project.getEnum(typeFqn);
                if (foundEnum != null) {
                    return foundEnum;
                }
                // The nested enum key is the owner's package, class and enum name joined by dots,
                // for example "com.x.Order.Status".
                foundEnum = entity.getNestedEnum(entity.getPackageName() + "." + entity.getClassName() + "." + datatypeClassName);
                if (foundEnum != null) {
                    return foundEnum;
                }

                // Only BaseEntity owners get a synthetic enum; other owners fall through to null.
                if (entity instanceof BaseEntity) {
                    // In some cases enum type may be defined with target class type instead of enum type
                    // example: @Enumerated(EnumType.String) private String level;
                    return processFakeEnumType(entity, current);
                }
            }
        }

        return null;
    }

    @Nullable
    private Datatype processFakeEnumType(Entity entity, Datatype current) {
        if (!(current instanceof EnumSimpleDatatype)) {
            return null;
        }
        Datatype attrType = ((EnumSimpleDatatype) current).getAttrType();
        if (!(attrType instanceof SimpleDatatype)) {
            return null;
        }
        String attrClassName = attrType.getClassName();
        if (!(Datatypes.BasicDatatype.String.getClassName().equals(attrClassName))
                && !(Datatypes.BasicDatatype.Integer.getClassName().equals(attrClassName))) {
            return null;
        }
        // The short name must also resolve to the basic type's FQN in the entity source, so a
        // differently resolved class named String is rejected.
        String attrFqnType = javaParser.getFQNType(attrClassName, entity.getSource(), "");
        if (!(Datatypes.BasicDatatype.String.getFqn().equals(attrFqnType))
                && !(Datatypes.BasicDatatype.Integer.getFqn().equals(attrFqnType))) {
            return null;
        }

        com.telsaria.studio.common.model.Enum fakeEnum = new com.telsaria.studio.common.model.Enum();
        // The enum's type follows the resolved FQN: the String FQN gives Type.String, and the only
        // other value passing the checks above, Integer, gives Type.Integer.
        fakeEnum.setType(
                Datatypes.BasicDatatype.String.getFqn().equals(attrFqnType)
                        ? com.telsaria.studio.common.model.Enum.Type.String
                        : com.telsaria.studio.common.model.Enum.Type.Integer
        );
        fakeEnum.setSource("");
        // The enum takes its name and package from the declared type, has an empty source and has
        // editing switched off.
        fakeEnum.setClassName(current.getClassName());
        fakeEnum.setPackageName(current.getPackageName());
        fakeEnum.setEditingSupport(false);
        return fakeEnum;
    }


    /**
     * Throws when the name cannot be resolved. It looks the entity up by FQN, then by the raw name
     * as written, and warns on a miss only for non-BaseEntity owners. It may return null.
     */
    private Entity getEntity(String javaType, String source, boolean isBaseEntity) {
        String typeFqn = javaParser.getFQNType(javaType, source, "");
        if (typeFqn == null) {
            throw new RuntimeException("Cannot get FQN type name:" + javaType);
        }
        Entity e = project.getEntity(typeFqn);
        if (e == null) {
            e = project.getEntity(javaType);
        }
        if (e == null && !isBaseEntity)
            log.warn("Cannot find project entity with FQN: {}", typeFqn);
        return e;
    }

    /**
     * Resolves the name in the source and throws if it cannot. On a missing project enum it logs a
     * warning and returns null.
     */
    private com.telsaria.studio.common.model.Enum getEnum(String javaType, String source) {
        String typeFqn = javaParser.getFQNType(javaType, source, "");
        if (typeFqn == null) {
            throw new RuntimeException("Cannot get FQN type name:" + javaType);
        }
        com.telsaria.studio.common.model.Enum e = project.getEnum(typeFqn);
        if (e == null)
            log.warn("Cannot find project enum with FQN: {}", typeFqn);
        return e;
    }

}
