/*
 * Parses entity Java source into an EntityModel, and writes model changes back into that source as
 * text edits. parseEntity clears the model, parses the source, walks the tree with
 * EntityMetadataVisitor, then works out each attribute's read-only flag, mapping type, cardinality
 * and resolved type. updateSource goes the other way: it edits a StringBuilder copy of the source
 * in a fixed order (package and class name, class annotations, fields and accessors, MetaProperty
 * getters, equals/hashCode, parent, interface members) and stores the result on the entity. Most
 * edits re-parse the current buffer through rootNode, because an earlier insert or delete shifts
 * the offsets of nodes found before it. Loops that edit several nodes from one parse go from the
 * last node to the first. Annotation handlers in a static map keyed by annotation name build,
 * compare and import the field annotations.
 */
package com.telsaria.studio.backend.editor;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstWalker;
import com.telsaria.studio.backend.ast.ControllerContext;
import com.telsaria.studio.backend.ast.NodeLocator;
import com.telsaria.studio.backend.ast.TokenType;
import com.telsaria.studio.backend.ast.source.AstNodeNames;
import com.telsaria.studio.backend.ast.source.AstQuery;
import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;
import com.telsaria.studio.backend.editor.annotations.AnnotationHandler;
import com.telsaria.studio.backend.editor.annotations.AnnotationHandlerFactory;
import com.telsaria.studio.backend.editor.annotations.handlers.AssociationOverrideFormatter;
import com.telsaria.studio.backend.editor.annotations.handlers.AttributeOverrideFormatter;
import com.telsaria.studio.backend.editor.annotations.handlers.JoinColumnFormatter;
import com.telsaria.studio.backend.editor.annotations.handlers.MetaPropertyHandler;
import com.telsaria.studio.backend.editor.datatypes.CachedDataType;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.MapUtils;
import com.telsaria.studio.common.SourceRange;
import com.telsaria.studio.common.exceptions.EntitySourceException;
import com.telsaria.studio.common.model.AbstractMetaData;
import com.telsaria.studio.common.model.AccessModifier;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.EnumModel;
import com.telsaria.studio.common.model.GroovyLanguage;
import com.telsaria.studio.common.model.IndexInfo;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.MethodModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.StandardDatatype;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.TypeHolder;
import com.telsaria.studio.common.model.UnknownType;
import com.telsaria.studio.common.model.mapping.JoinColumnInfo;
import com.telsaria.studio.common.model.mapping.JoinTable;

import groovyjarjarantlr.collections.AST;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntitySourceParser {

    /**
     * Used for debug timing lines marked [perf] and for one error when an annotation parameter
     * cannot be placed.
     */
    Logger log = LoggerFactory.getLogger(EntitySourceParser.class);

    /**
     * Static, so it is shared by every instance, and each constructor call replaces it with
     * handlers built for that instance's project. Lookups use the annotation's simple name, such
     * as "Transient" or "MetaProperty".
     */
    private static Map<String, AnnotationHandler> attributeHandlers;
    /**
     * Format arguments: %1$s is the capitalized property name, %2$s the returned expression, %3$s
     * the return type. ("Name", "name", "String") gives "public String getName() { return name;
     * }". buildGetter passes null as %2$s for MetaProperty getters, which prints "return null;".
     */
    private static final String GETTER_TEMPLATE = "    public %3$s get%1$s() {\n" +
            "        return %2$s;\n" +
            "    }";

    /**
     * Same argument order as GETTER_TEMPLATE. %2$s is both the field and the parameter name, so
     * ("Name", "name", "String") yields setName(String name) { this.name = name; }.
     */
    private static final String SETTER_TEMPLATE = "    public void set%1$s(%3$s %2$s) {\n" +
            "        this.%2$s = %2$s;\n" +
            "    }";

    /**
     * %4$s lets the parameter name differ from the field. The id override in fieldsToSource passes
     * ("Id", "code", "String", "id"), which gives setId(String id) { this.code = id; }.
     */
    private static final String SETTER_NAMED_TEMPLATE = "    public void set%1$s(%3$s %4$s) {\n" +
            "        this.%2$s = %4$s;\n" +
            "    }";

    /**
     * The field stores the enum's id, and this getter converts it back with %3$s.fromId. A null
     * field stays null instead of being passed to fromId.
     */
    private static final String ENUM_GETTER_TEMPLATE = "    public %3$s get%1$s() {\n" +
            "        return %2$s == null ? null : %3$s.fromId(%2$s);\n" +
            "    }";

    /**
     * The inverse of ENUM_GETTER_TEMPLATE: it stores value.getId() in the field, or null for a
     * null argument.
     */
    private static final String ENUM_SETTER_TEMPLATE = "    public void set%1$s(%3$s %2$s) {\n" +
            "        this.%2$s = %2$s == null ? null : %2$s.getId();\n" +
            "    }";

    /**
     * %1$s is the class name used for the cast, %2$s the local variable name, and %3$s the
     * comparison chain. The chain must end with its own semicolon, which generateEqualsAndHashCode
     * appends.
     */
    public static final String EQUALS_TEMPLATE = "    @Override\n" +
            "    public boolean equals(Object o) {\n" +
            "        if (this == o) return true;\n" +
            "        if (o == null || getClass() != o.getClass()) return false;\n" +
            "        %1$s %2$s = (%1$s) o;\n" +
            "        return %3$s\n" +
            "    }";

    /**
     * %1$s is the comma-separated field list. The generated code needs java.util.Objects, which
     * generateEqualsAndHashCode imports after inserting it.
     */
    public static final String HASH_CODE_TEMPLATE = "    @Override\n" +
            "    public int hashCode() {\n" +
            "        return Objects.hash(%1$s);\n" +
            "    }";

    /**
     * Used only by parseEntity, to parse raw text and build the AstNode tree that the visitor
     * walks.
     */
    private ControllerContext parser;
    /**
     * Does type-name resolution, import reading and writing, root parsing, parent and interface
     * edits, and class-annotation lookup for both directions.
     */
    private AstQuery sourceHelper;
    /**
     * Used only in parseEntity: resolves each attribute's type and then normalizes its target
     * entity.
     */
    private AttributeTypeResolver attributeMapper;
    /**
     * Source of settings such as defaultAccessModifier, of project-wide enums, of the base project
     * group and of handler applicability checks.
     */
    private Project project;

    public static final String EXTENDS_ANNOTATION = "com.telsaria.cuba.core.entity.annotation.Extends";
    public static final String DISCRIMINATOR_VALUE_ANNOTATION = "javax.persistence.DiscriminatorValue";
    public static final String DESIGN_SUPPORT_ANNOTATION = "com.telsaria.cuba.core.global.DesignSupport";

    public static final String TABLE_ANNOTATION = "javax.persistence.Table";
    public static final String ENTITY_ANNOTATION = "javax.persistence.Entity";
    public static final String MAPPED_SUPERCLASS_ANNOTATION = "javax.persistence.MappedSuperclass";

    /**
     * Stores the collaborators and rebuilds the static handler map for the given project, which
     * also affects every other instance.
     */
    public EntitySourceParser(ControllerContext parser, AstQuery ghelper,
                              AttributeTypeResolver mapper, Project project) {
        this.parser = parser;
        this.sourceHelper = ghelper;
        this.attributeMapper = mapper;
        this.project = project;
        this.attributeHandlers = AnnotationHandlerFactory.createHandlers(project);
    }

    /**
     * Any exception in the steps below, including one from the visitor or the type resolver, is
     * rethrown as a RuntimeException whose message names the entity FQN.
     */
    public void parseEntity(EntityModel entity) {
        try {
            // Clearing first means the walk below starts from an empty attribute and method list,
            // so nothing from an earlier parse of the same entity survives.
            resetEntity(entity);
            AST node = parser.parse(new StringReader(entity.getSource()), "", GroovyLanguage.JAVA);

            // The built tree is kept in entityNodes because resolveEnumType later resolves getter
            // type names against it.
            AstNode entityNodes = parser.buildTree(node, null);
            EntityMetadataVisitor visitor = new EntityMetadataVisitor(project, entity, this);
            AstWalker astWalker = new AstWalker(visitor);

            astWalker.walk(entityNodes);
            // Runs after the walk because the walk and this step both fill the parent fields that
            // resetEntity cleared.
            resolveParent(entity);

            // The per-attribute steps run in a fixed order. Transient enum detection, getter-based
            // enum detection and association marking can set the mapping type, and the type
            // resolution below can then override it.
            List<EntityAttribute> attributes = new ArrayList<>(entity.getAttributes());
            for (EntityAttribute attr : attributes) {
                // The setter is matched by name only. An attribute "name" without a method
                // "setName" in the model is marked read-only.
                MethodModel setter = findSetter(entity, attr);
                if (setter == null) {
                    attr.setReadOnly(true);
                }
                resolveTransientType(entity, attr);
                resolveEnumType(entity, entityNodes, attr);
                markAssociation(entity, attr);

                // On a non-persistent entity every attribute is forced transient after the checks
                // above have run.
                if (entity.isNonPersistent()) {
                    attr.setTransient(true);
                }
                AttributeType type = attributeMapper.resolveType(attr, entity);
                if (type != null) {
                    attr.setType(type);
                    // A CachedDataType result always means DATATYPE mapping, whatever the earlier
                    // steps decided.
                    if (type instanceof CachedDataType) {
                        attr.setMappingType(MappingType.DATATYPE);
                    }

                    // ONE_TO_MANY compositions stay as they are. Any other composition becomes an
                    // association unless the base project group supports one-to-one composition
                    // and the cardinality is ONE_TO_ONE. For example, a MANY_TO_ONE composition
                    // always ends up as ASSOCIATION.
                    if (attr.getMappingType() == MappingType.COMPOSITION
                            && attr.getCardinality() != Cardinality.ONE_TO_MANY) {
                        if (!ProjectGroupUtils.supportsOneToOneComposition(project.getBaseProjectsGroup())) {
                            attr.setMappingType(MappingType.ASSOCIATION);
                        } else if (attr.getCardinality() != Cardinality.ONE_TO_ONE) {
                            attr.setMappingType(MappingType.ASSOCIATION);
                        }
                    }
                } else {
                    // When the resolver returns null, the attribute still stays in the model,
                    // typed as UnknownType with DATATYPE mapping. modifyField and modifyAttribute
                    // later skip such attributes.
                    attr.setType(UnknownType.INSTANCE);
                    attr.setMappingType(MappingType.DATATYPE);
                }

                // Runs for every attribute, whether or not a type was resolved.
                attributeMapper.normalizeTargetEntity(attr, entity);
            }
        } catch (Exception e) {
            throw new RuntimeException("Exception while parsing entity - " + entity.getFqn(), e);
        }
    }

    /**
     * Applies only to transient attributes that have no backing field, that is, MetaProperty
     * getters. Such an attribute becomes ENUM when its type names a project enum or an enum nested
     * in this entity. A type given without a package is first resolved against the entity source's
     * imports.
     */
    private void resolveTransientType(EntityModel entity, EntityAttribute attr) {
        if (attr.isTransient() && !attr.isCreateField()) {
            AttributeType type = attr.getType();
            String className = type.getClassName();
            String fqn;
            if (Strings.isNullOrEmpty(type.getPackageName())) {
                fqn = sourceHelper.resolveClassFqn(className, entity.getSource(), "");
            } else {
                fqn = type.getFqn();
            }
            EnumModel linkedEnumInfo = project.findEnum(fqn);
            if (linkedEnumInfo == null) {
                // Fallback for an enum declared inside the entity class. Type package "com.acme",
                // entity class "Order" and class name "Status" give "com.acme.Order.Status".
                linkedEnumInfo = entity.findEnum(type.getPackageName() + "." + entity.getClassName() + "."
                        + className);
            }
            if (linkedEnumInfo != null) {
                attr.setMappingType(MappingType.ENUM);
            }
        }
    }

    /**
     * The condition reduces to this: the attribute is not an enum, and it is either transient or a
     * meta property of a meta-class entity. Only types that StandardDatatype does not recognize
     * become associations.
     */
    private void markAssociation(EntityModel entity, EntityAttribute attr) {
        if (!attr.isEnum() && (entity.isMetaClass() && (attr.isMetaProperty() || attr.isTransient()) || attr.isTransient())) {
            String className = attr.getType().getClassName();
            if (StandardDatatype.fromClassName(className) == null) {
                attr.setMappingType(MappingType.ASSOCIATION);

                // Splitting on angle brackets detects generics. "Customer" gives one part, so
                // MANY_TO_ONE. "List<Customer>" gives ["List", "Customer"], so ONE_TO_MANY.
                String[] cardinalityEntities = className.split("<|>");
                if (cardinalityEntities.length == 1) {
                    attr.setCardinality(Cardinality.MANY_TO_ONE);
                } else {
                    attr.setCardinality(Cardinality.ONE_TO_MANY);
                }
            }
        }
    }

    /**
     * Clears everything parseEntity fills in. Discriminator and primary key join column name go
     * back to an empty string; the other scalar properties go to null or false.
     */
    private void resetEntity(EntityModel entity) {
        entity.getAttributes().clear();
        entity.getAttributeOverrides().clear();
        entity.getMethods().clear();
        entity.setName(null);
        entity.setTable(null);
        entity.setNamePattern(null);
        entity.setMappedSuperclass(false);
        entity.setDiscriminator("");
        entity.setDiscriminatorColumnName(null);
        entity.setDiscriminatorType(null);
        entity.setPersistentEntity(false);
        entity.setEmbeddable(false);
        entity.setInheritanceType(null);
        entity.setPrimaryKeyReferencedColumnName(null);
        entity.setPrimaryKeyJoinColumnName("");
        entity.setReplaceParent(false);
        entity.setAbstractClass(false);
        entity.setDesignSupport(null);
        entity.setParent(null);
        entity.setParentPackage(null);
        entity.setParentClassName(null);
    }

    /**
     * Detects enums stored by id. When the getter's return type text differs from the field's
     * class name, the attribute becomes ENUM. Its type is then replaced by the getter's type, and
     * the field type is kept through setAttrType. Field "String status" with "Status getStatus()"
     * becomes ENUM typed Status, holding String.
     */
    private void resolveEnumType(EntityModel entity, AstNode entityNodes, EntityAttribute attr) {
        // Class-typed attributes, attributes already marked enum, and the id of an identity-id
        // entity are left alone.
        if (attr.isClass() || attr.isEnum() || IdTypes.isIdentity(entity) && attr.isId()) {
            return;
        }
        MethodModel _getter = getter(entity, attr);
        if (_getter != null) {
            String getterType = _getter.getType();
            if (!getterType.equals(attr.getType().getClassName())) {
                attr.setMappingType(MappingType.ENUM);
                String fqn = sourceHelper.resolveFqn(getterType, entityNodes);
                // If the getter type cannot be resolved, the mapping is still ENUM but the
                // attribute keeps its old type.
                if (fqn != null) {
                    int lastDotIndex = fqn.lastIndexOf('.');
                    // Math.max handles a name with no dot: lastIndexOf gives -1, so the package is
                    // "" and the class name is the whole string.
                    TypeHolder type = new TypeHolder(fqn.substring(0, Math.max(0, lastDotIndex)),
                            fqn.substring(lastDotIndex + 1), "");
                    type.setAttrType(attr.getType());
                    attr.setType(type);
                }
            }
        }
    }

    /**
     * The FQN is split at its last dot. With no dot only the class name is set, and the package
     * keeps the null left by resetEntity.
     */
    private void resolveParent(EntityModel entity) {
        String fqn = sourceHelper.resolveParentFqn(entity.getSource(), entity.getReference());
        if (!Strings.isNullOrEmpty(fqn)) {
            int lastDotIndex = fqn.lastIndexOf('.');
            entity.setParentClassName(fqn.substring(lastDotIndex + 1));
            if (lastDotIndex != -1) {
                entity.setParentPackage(fqn.substring(0, lastDotIndex));
            }
        }
    }

    /**
     * Returns the first model method with the exact name "set" plus the capitalized attribute
     * name. Overloads are not told apart.
     */
    private MethodModel findSetter(EntityModel entity, AbstractMetaData attr) {
        String setterName = "set" + capitalize(attr.getName());
        for (MethodModel method : entity.getMethods()) {
            if (setterName.equals(method.getName())) {
                return method;
            }
        }
        return null;
    }

    /**
     * Looks only for a "get" prefix, so a boolean getter named "is..." is not found here.
     */
    private MethodModel getter(EntityModel entity, AbstractMetaData attr) {
        String getterName = "get" + capitalize(attr.getName());
        for (MethodModel method : entity.getMethods()) {
            if (getterName.equals(method.getName())) {
                return method;
            }
        }
        return null;
    }

    /**
     * Every step edits the same buffer, and the entity source is replaced only after all of them
     * succeed. UnsupportedOperationException, which is thrown for several variables in one
     * declaration or for several JoinColumns, becomes an EntitySourceException naming the entity.
     * Other exceptions propagate, and the entity source is left unchanged.
     */
    public void updateSource(EntityModel entity, boolean updateAccessors) {
        long t1 = System.currentTimeMillis();
        StringBuilder source = new StringBuilder(entity.getSource());

        try {
            // Each call parses the buffer again, because the package edit can change offsets that
            // the class-name edit relies on.
            AstNodeNames.updatePackage(source, entity.getPackageName(), rootNode(source));
            AstNodeNames.updateClassName(source, entity.getClassName(), rootNode(source));

            long t = System.currentTimeMillis();
            syncClassAnnotations(source, entity);
            log.debug("[perf] EntitySourceParser.entityAnnotationsToSource " + (System.currentTimeMillis() - t) + " ms");

            t = System.currentTimeMillis();
            fieldsToSource(source, entity, updateAccessors);
            log.debug("[perf] EntitySourceParser.fieldsToSource " + (System.currentTimeMillis() - t) + " ms");

            // Runs after fieldsToSource. insertMembers places new getters after the last field,
            // and returns without inserting anything when the class has no fields.
            syncTransientAttributes(source, entity, updateAccessors);

            generateEqualsAndHashCode(source, entity, updateAccessors);
            syncParent(source, entity);
            syncInterfaceAnnotations(source, entity);
        } catch (UnsupportedOperationException e) {
            throw new EntitySourceException(entity.getFqn(), e.getMessage());
        }

        entity.setSource(source.toString());

        log.debug("[perf] EntitySourceParser.attributesToSource " + (System.currentTimeMillis() - t1) + " ms");
    }

    /**
     * Reconciles getters annotated with MetaProperty against transient attributes that have no
     * field. Matched getters are rewritten, unmatched ones are deleted, and missing ones are
     * generated. Getters are collected from one parse and handled from the bottom up.
     */
    private void syncTransientAttributes(StringBuilder source, EntityModel entity, boolean updateAccessors) {
        AstNode rootNode = rootNode(source);
        AstNode classNode = AstNodeNames.getClassNode(rootNode);
        List<String> imports = sourceHelper.getImports(rootNode);

        // Despite its name, this set collects imports to add at the end; modifyAttribute and the
        // handlers' getImports fill it.
        Set<String> removedAnnotations = new TreeSet<>();

        // getters annotated with @MetaProperty
        List<AstNode> getters = classNode.findChildren(method -> {
            // Only class children of token type 9 whose name starts with "get" are examined.
            if (method != null && method.getType() == 9) {
                String methodName = AstNodeNames.getName(method);
                if (methodName != null && methodName.startsWith("get")) {
                    List<AstNode> annotations = AstNodeNames.getAnnotations(method);
                    return containsName(annotations, "MetaProperty");
                }
                return false;
            } else {
                return false;
            }
        });

        List<EntityAttribute> metaAttrs = entity.getAttributes().stream()
                .filter(attr -> attr.isTransient() && !attr.isCreateField())
                .collect(Collectors.toList());

        if (!getters.isEmpty() || !metaAttrs.isEmpty()) {
            // Reversed so that getters2, a LinkedHashMap, iterates from the last getter in the
            // file to the first.
            Collections.reverse(getters);

            Map<String, AstNode> getters2 = new LinkedHashMap<>();
            getters.forEach(getterNode -> {
                // "getFullName" loses its "get" and is decapitalized to "fullName", the key used
                // to match attribute names.
                String propertyName = decapitalize(AstNodeNames.getName(getterNode).substring(3));
                getters2.put(propertyName, getterNode);
            });

            // Collectors.toMap throws IllegalStateException if two of these attributes share a
            // name.
            Map<String, EntityAttribute> attrs = metaAttrs.stream()
                    .collect(Collectors.toMap(AbstractMetaData::getName, attr -> attr));

            Set<AstNode> removedMethods = new LinkedHashSet<>();
            Map<EntityAttribute, AstNode> toUpdate = new LinkedHashMap<>();
            getters2.forEach((name, getterNode) -> {
                if (attrs.containsKey(name)) {
                    toUpdate.put(attrs.get(name), getterNode);
                } else { // remove
                    removedMethods.add(getterNode);
                }
            });

            HashSet<String> removedMethodNames = new HashSet<>();

            // Updates and deletions run in one pass from the last getter up, so no edit moves a
            // getter still waiting.
            getters2.forEach((name, getterNode) -> {
                if (toUpdate.containsValue(getterNode)) {
                    modifyAttribute(source, entity, attrs.get(name), getterNode, removedAnnotations, imports);
                } else if (removedMethods.contains(getterNode)) {
                    deleteNode(getterNode, source); // imports are not deleted
                    removedMethodNames.add(AstNodeNames.getName(getterNode));
                }
            });

            // Only model methods that both have a deleted getter's name and carry a Transient
            // annotation are dropped.
            entity.getMethods().removeIf(m -> removedMethodNames.contains(m.getName()) && m.getAnnotations().contains("Transient"));

            List<String> getterSources = new LinkedList<>();
            // Attributes with no matching getter get a generated one. It is added to the model if
            // no equal method is already there, and the Transient and MetaProperty imports are
            // queued for it.
            for (String attrName : attrs.keySet()) {
                if (!getters2.containsKey(attrName)) {
                    EntityAttribute attr = attrs.get(attrName);
                    AccessorPair accessorPair = buildGetter(entity, attr, imports);
                    MethodModel getter = accessorPair.getMethod();
                    if (!entity.getMethods().contains(getter)) {
                        entity.getMethods().add(getter);
                    }
                    getterSources.add(accessorPair.getSource());
                    removedAnnotations.addAll(attributeHandlers.get("Transient").getImports(attr));
                    removedAnnotations.addAll(attributeHandlers.get("MetaProperty").getImports(attr));
                }
            }

            // With updateAccessors off, the generated getters stay in the model only; neither
            // their source nor the queued imports are written.
            if (updateAccessors) {
                insertMembers(source, getterSources);
                sourceHelper.addImports(source, "", removedAnnotations);
            }
        }
    }

    /**
     * Brings an existing MetaProperty getter in line with its attribute: the method name becomes
     * "get" plus the capitalized attribute name, then the return type is updated, then the
     * annotations. Attributes of unknown type are left as they are.
     */
    private void modifyAttribute(StringBuilder source, EntityModel entity, EntityAttribute attribute, AstNode attr,
                                 Collection<String> newImports, List<String> imports) {
        if (attribute.isUnknownType())
            return;

        AstNode typeNode = attr.findChild(TokenType.ofType(13)).getFirstChild();
        AstNode nameNode = attr.findChild(TokenType.ofType(58));
        SourceRange typeRange = findNodeRange(typeNode, source);
        // The old return type text is read before any edit, so it can be compared with the freshly
        // computed type below.
        String text = source.substring(typeRange.getStart(), typeRange.getEnd()).trim();
        String type;
        // update getter name
        SourceRange attrNameRange = nameNode.range(source);
        String attrName = source.substring(attrNameRange.getStart(), attrNameRange.getEnd()).trim();
        String getterName = "get" + capitalize(attribute.getName());

        if (!attrName.equals(getterName)) {
            source.replace(attrNameRange.getStart(), attrNameRange.getEnd(), getterName);
        }
        // update return type
        if (attribute.isClass() && attribute.getCardinality().isMany()) {
            type = attribute.getCollectionType().getClassName() + '<' + javaTypeName(attribute, imports) + '>';
        } else {
            type = javaTypeName(attribute, imports);
        }

        // The type range is located again on the edited buffer before it is replaced.
        typeRange = findNodeRange(typeNode, source);
        if (!text.equals(type)) {
            source.replace(typeRange.getStart(), typeRange.getEnd(), type);
            // Imports are queued only when the type text actually changed; an unchanged type adds
            // none.
            newImports.add(attributeFqn(attribute));

            if (attribute.isClass() && attribute.getCardinality().isMany()) {
                newImports.add(attribute.getCollectionType().getFqn());
            }
        }

        // modifyAnnotations records every annotation name it finds here, so
        // applyAnnotationHandlers adds only handler annotations that are absent.
        Set<String> existingAnnotations = new HashSet<>();
        modifyAnnotations(entity, source, attribute, attr, existingAnnotations, newImports);
        applyAnnotationHandlers(entity, source, attribute, attr, existingAnnotations, newImports);
    }

    /**
     * Brings a field declaration in line with its attribute: default value, name, type,
     * annotations, and then its accessors. needUpdateAccessors collects every reason to regenerate
     * get/set. Unknown-type attributes are skipped.
     */
    private void modifyField(StringBuilder source, EntityModel entity, EntityAttribute attribute, AstNode field,
                             Collection<String> newImports, List<String> imports, boolean updateAccessors) {
        if (attribute.isUnknownType())
            return;

        AstNode typeNode = field.findChild(TokenType.ofType(13)).getFirstChild();
        AstNode nameNode = field.findChild(TokenType.ofType(58));
        SourceRange typeRange = findNodeRange(typeNode, source);
        // The old type text is captured before applyDefaultValue, which uses it to tell whether
        // the field used to be Boolean.
        String oldType = source.substring(typeRange.getStart(), typeRange.getEnd()).trim();
        applyDefaultValue(source, attribute, oldType, field);

        // update field name
        SourceRange nameRange = nameNode.range(source);
        String oldName = source.substring(nameRange.getStart(), nameRange.getEnd()).trim();
        String name = attribute.getName();
        boolean needUpdateAccessors = false;
        // A rename always triggers accessor regeneration, since the old accessors carry the old
        // name.
        if (!oldName.equals(name)) {
            needUpdateAccessors = true;
            source.replace(nameRange.getStart(), nameRange.getEnd(), name);
        }

        // update field type
        String type;
        if (attribute.isClass() && attribute.getCardinality().isMany()) {
            type = attribute.getCollectionType().getClassName() + '<' + javaTypeName(attribute, imports) + '>';
        } else if (attribute.isEnum()) {
            if (!(attribute.getType() instanceof EnumModel)) {
                throw new IllegalStateException("Enum attribute should have Enum as Datatype");
            }
            // An enum field is declared with the id type of its EnumModel, not the enum class,
            // matching ENUM_GETTER_TEMPLATE and ENUM_SETTER_TEMPLATE.
            type = ((EnumModel) attribute.getType()).getType().getId();
        } else {
            type = javaTypeName(attribute, imports);
        }

        typeRange = findNodeRange(typeNode, source);
        if (!oldType.equals(type)) {
            needUpdateAccessors = true;
            source.replace(typeRange.getStart(), typeRange.getEnd(), type);
            newImports.add(attributeFqn(attribute));

            if (attribute.isClass() && attribute.getCardinality().isMany()) {
                newImports.add(attribute.getCollectionType().getFqn());
            }
        }

        // the getter type may differ from the field type for enums and datatypes
        if (!needUpdateAccessors && (attribute.isEnum() || attribute.isDatatype())) {
            // The existing getter is looked up under the old name, which equals the new name here
            // because no rename happened.
            String getterName = "get" + oldName.substring(0, 1).toUpperCase() + oldName.substring(1);
            MethodModel existingGetter = null;
            for (MethodModel method : entity.getMethods()) {
                if (getterName.equals(method.getName())) {
                    existingGetter = method;
                    break;
                }
            }
            if (existingGetter != null && !javaTypeName(attribute, imports).equals(existingGetter.getType())) {
                needUpdateAccessors = true;
                if (attribute.isEnum()) {
                    newImports.add(attribute.getType().getFqn());
                }
            }
        }

        Set<String> existingAnnotations = new HashSet<>();
        modifyAnnotations(entity, source, attribute, field, existingAnnotations, newImports);
        applyAnnotationHandlers(entity, source, attribute, field, existingAnnotations, newImports);

        // Regeneration deletes every get, set and is method for the current name, builds a new
        // getter and, unless the attribute is read-only, a setter, and adds both to the model and
        // after the last field.
        if (needUpdateAccessors && updateAccessors) { // remove old modifier methods
            Set<String> methods = new HashSet<>();
            String capitalized = capitalize(name);
            methods.add("set" + capitalized);
            methods.add("get" + capitalized);
            methods.add("is" + capitalized);
            removeMethods(source, entity, methods);

            List<String> gettersAndSetters = new LinkedList<>();
            AccessorPair accessorPair = buildGetter(entity, attribute, imports);
            gettersAndSetters.add(accessorPair.getSource());
            entity.getMethods().add(accessorPair.getMethod());

            if (!attribute.isReadOnly()) {
                accessorPair = buildSetter(entity, attribute, imports);
                gettersAndSetters.add(accessorPair.getSource());
                entity.getMethods().add(accessorPair.getMethod());
            }

            insertMembers(source, gettersAndSetters);
        }

        // A read-only attribute whose accessors are not being regenerated just loses its setter,
        // if one exists.
        if (attribute.isReadOnly() && !needUpdateAccessors) {
            // remove setter
            removeMethods(source, entity, Arrays.asList("set" + capitalize(attribute.getName())));
        }

        // A writable attribute gets a setter only if no method of that name exists yet;
        // insertMembersOfAccessors performs that check.
        if (!attribute.isReadOnly() && !needUpdateAccessors && updateAccessors) {
            List<AccessorPair> gettersAndSetters = new ArrayList<>();
            gettersAndSetters.add(buildSetter(entity, attribute, imports));
            insertMembersOfAccessors(source, gettersAndSetters);
        }
    }

    /**
     * Adds equals and hashCode built from the non-transient attributes that have fields. It does
     * nothing unless updateAccessors is set and the entity asks for them. It also does nothing
     * when there is no such field, or when either method already exists.
     */
    public void generateEqualsAndHashCode(StringBuilder source, EntityModel entity, boolean updateAccessors) {
        if (!updateAccessors || !entity.needsEqualsAndHashCode()) {
            return;
        }
        // Collectors.toSet gives a set with no defined order, so the order of fields in the
        // generated code follows set iteration.
        Set<String> fieldNames = entity.getAttributes().stream()
                .filter(attr -> !attr.isTransient() && attr.isCreateField())
                .map(AbstractMetaData::getName)
                .collect(Collectors.toSet());
        if (fieldNames.isEmpty()) {
            return;
        }
        AstNode equalsNode = findMethod(source, "equals");
        AstNode hashCodeNode = findMethod(source, "hashCode");
        if (equalsNode != null || hashCodeNode != null) {
            return;
        }

        List<String> members = new LinkedList<>();
        String varName = "entity";
        StringBuilder comparison = new StringBuilder();
        Iterator<String> it = fieldNames.iterator();
        while (it.hasNext()) {
            // Each continuation line is indented 16 spaces to sit under "return". Fields {code,
            // name} yield "Objects.equals(this.code, entity.code) &&" followed by
            // "Objects.equals(this.name, entity.name);".
            if (comparison.length() != 0) {
                comparison.append("                ");
            }
            String fieldName = it.next();
            comparison.append("Objects.equals(").append("this.").append(fieldName).append(", ").append(varName)
                    .append(".").append(fieldName).append(")");
            if (it.hasNext()) {
                comparison.append(" &&\n");
            } else {
                comparison.append(";");
            }
        }
        members.add(String.format(EQUALS_TEMPLATE, entity.getClassName(), varName, comparison.toString()));
        members.add(String.format(HASH_CODE_TEMPLATE, Joiner.on(", ").join(fieldNames)));
        // Both templates have just been added, so this check is always true here.
        if (!members.isEmpty()) {
            insertMembers(source, members);
            sourceHelper.addImport(source, "", "java.util.Objects");
        }
    }

    @Nullable
    private AstNode findMethod(StringBuilder source, String methodName) {
        // Methods are scanned from last to first, so the last declaration with the name wins.
        List<AstNode> methodNodes = AstNodeNames.getClassNode(rootNode(source)).findChildren(TokenType.ofType(9));
        for (int i = methodNodes.size() - 1; i >= 0; i--) {
            AstNode node = methodNodes.get(i);
            if (Objects.equals(methodName, AstNodeNames.getName(node))) {
                return node;
            }
        }
        return null;
    }

    /**
     * Adds a listener to the class's Listeners annotation. An existing annotation is read, deleted
     * and written again with the new listener appended, so the value list can change from a single
     * string to braces.
     */
    public void addListener(EntityModel entity, String listener) {
        StringBuilder source = new StringBuilder(entity.getSource());
        AstNode classModifiers = rootNode(source).findChild(TokenType.ofType(14)).findChild(TokenType.ofType(5));
        AstNode listenersNode = classModifiers.findDescendant(TokenType.withText("Listeners")).getParent();
        // A missing annotation is detected by comparing the parent of the search result with
        // AstNode.NONE.
        if (listenersNode == AstNode.NONE) {
            insertListenersAnnotation(classModifiers, source, Arrays.asList(listener));
        } else {
            List<String> listeners = AstNodeNames.getValues(listenersNode);
            listeners.add(listener);
            AstNodeNames.deleteAnnotation(listenersNode, source);
            // Parsed again because deleting the old annotation moved the class modifiers' offsets.
            insertListenersAnnotation(rootNode(source).findChild(TokenType.ofType(14)).findChild(TokenType.ofType(5)),
                    source, listeners);
        }
        entity.getListeners().add(listener);
        entity.setSource(source.toString());
    }

    /**
     * One listener gives "\"a\"", two give {"a", "b"}, and an empty list gives "".
     */
    public String formatListeners(List<String> listeners) {
        Iterator<String> it = listeners.iterator();
        StringBuilder result = new StringBuilder();
        if (listeners.size() > 1) {
            result.append("{");
        }
        while (it.hasNext()) {
            result.append("\"");
            result.append(it.next());
            result.append("\"");
            if (it.hasNext()) {
                result.append(", ");
            }
        }
        if (listeners.size() > 1) {
            result.append("}");
        }
        return result.toString();
    }

    public void insertListenersAnnotation(AstNode classModifiers, StringBuilder source, List<String> listeners) {
        // Inserted at the start of the given class modifiers node, followed by a newline.
        source.insert(classModifiers.range(source).getStart(), String.format("@Listeners(%s)\n", formatListeners(listeners)));
        sourceHelper.addImport(source, "", "com.telsaria.cuba.core.entity.annotation.Listeners");
    }

    /**
     * Removes both names from the annotation, and drops the annotation entirely when no listener
     * remains. The model's listener list is updated even when the source has no Listeners
     * annotation.
     */
    public void removeListeners(EntityModel entity, String listener, String otherListener) {
        StringBuilder source = new StringBuilder(entity.getSource());
        AstNode listenersNode = rootNode(source).findChild(TokenType.ofType(14)).findChild(TokenType.ofType(5))
                .findDescendant(TokenType.withText("Listeners")).getParent();
        if (listenersNode != AstNode.NONE) {
            List<String> listeners = AstNodeNames.getValues(listenersNode);
            listeners.remove(otherListener);
            listeners.remove(listener);
            AstNodeNames.deleteAnnotation(listenersNode, source);
            if (!listeners.isEmpty()) {
                insertListenersAnnotation(rootNode(source).findChild(TokenType.ofType(14)).findChild(TokenType.ofType(5)),
                        source, listeners);
            }
        }
        entity.getListeners().remove(listener);
        entity.getListeners().remove(otherListener);
        entity.setSource(source.toString());
    }

    /**
     * Rewrites only the listed attributes' fields. Each must also be found in the entity model by
     * field name. Other fields and class annotations are not touched.
     */
    public void updateAttributes(EntityModel entity, List<EntityAttribute> attributes) {
        StringBuilder source = new StringBuilder(entity.getSource());
        AstNode rootNode = rootNode(source);
        List<String> imports = sourceHelper.getImports(rootNode);
        List<AstNode> attributeNodes = AstNodeNames.getClassNode(rootNode).findChildren(TokenType.ofType(10));
        LinkedHashMap<EntityAttribute, AstNode> attrMap = new LinkedHashMap<>(attributeNodes.size());
        // Filled from the last field to the first, so modifyField edits later fields before
        // earlier ones whose nodes came from the same parse.
        for (int i = attributeNodes.size() - 1; i >= 0; i--) {
            AstNode node = attributeNodes.get(i);
            EntityAttribute attr = findAttribute(entity, AstNodeNames.getName(node));
            if (attr != null && attributes.contains(attr)) {
                attrMap.put(attr, node);
            }
        }
        TreeSet<String> newImports = new TreeSet<>();
        for (Map.Entry<EntityAttribute, AstNode> entry : attrMap.entrySet()) {
            modifyField(source, entity, entry.getKey(), entry.getValue(), newImports, imports, true);
        }
        sourceHelper.addImports(source, "", newImports);
        entity.setSource(source.toString());
    }

    public void updateParent(EntityModel entity) {
        StringBuilder source = new StringBuilder(entity.getSource());
        syncParent(source, entity);
        entity.setSource(source.toString());
    }

    /**
     * With a parent set, the helper writes the extends clause, passing a key type only when the
     * parent is the generic-id base class named in the literal and the entity has a composite key
     * type. Without a parent, any non-empty extends node is cut out of the text.
     */
    private void syncParent(StringBuilder source, EntityModel entity) {
        AstNode extendsNode = rootNode(source).findChild(TokenType.ofType(14)).findChild(TokenType.ofType(18));
        if (entity.getParent() != null) {
            EntityModel parent = entity.getParent();
            String keyType = null;
            EntityModel compKeyType = entity.getCompKeyType();
            if (Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", parent.getFqn())
                    && compKeyType != null) {
                keyType = compKeyType.getFqn();
            }
            sourceHelper.setParent(source, "", parent.getPackageName() + "." + parent.getClassName(), keyType);
        } else if (extendsNode.getChildList().size() != 0) {
            SourceRange range = extendsNode.range(source);
            source.replace(range.getStart(), range.getEnd(), "");
        }
    }

    /**
     * Brings all fields in line with the model. It removes deleted fields and their accessors,
     * edits each remaining field bottom-up, then creates fields and accessors for model attributes
     * that have no field node. Imports are added next, and the fields are sorted last.
     */
    private void fieldsToSource(StringBuilder source, EntityModel entity, boolean updateAccessors) {
        removeDeletedFields(source, entity);
        LinkedHashMap<EntityAttribute, AstNode> attributeNodes = mapAttributesToNodes(source, entity);
        Set<String> newImports = new TreeSet<>();
        long t = System.currentTimeMillis();
        AstNode rootNode = rootNode(source);
        List<String> imports = sourceHelper.getImports(rootNode);
        for (Map.Entry<EntityAttribute, AstNode> entry : attributeNodes.entrySet()) {
            modifyField(source, entity, entry.getKey(), entry.getValue(), newImports, imports, updateAccessors);
        }
        log.debug("[perf] EntitySourceParser.modifyAttribute(all attributes). Size: " + attributeNodes.size()
                + ". Time: " + (System.currentTimeMillis() - t) + " ms");

        // Unmapped attributes include those without createField; only those flagged createField
        // get a field written.
        List<EntityAttribute> unmapped = getUnmappedAttributes(entity, attributeNodes);
        List<String> accessors = new LinkedList<>();
        List<String> fields = new LinkedList<>();
        for (EntityAttribute attr : unmapped) {
            if (attr.isCreateField()) {
                fields.add(fieldSource(attr, newImports, imports, entity));
                AttributeType type = attr.getType();
                newImports.add(type.getFqn());
                if (attr.isClass() && attr.getCardinality().isMany()) {
                    newImports.add(attr.getCollectionType().getFqn());
                }
                if (updateAccessors) {
                    boolean embeddedId = type instanceof EntityModel && attr.isEmbedded();
                    // Regular accessors are skipped only for an attribute named "id" (case
                    // ignored) when the entity's id type is STRING or the attribute is an embedded
                    // entity id.
                    if (IdTypes.getIdType(entity) != IdType.STRING && !embeddedId
                            || !attr.getName().equalsIgnoreCase("id")) {
                        if (!attr.isReadOnly()) {
                            AccessorPair setter = buildSetter(entity, attr, imports);
                            MethodModel setterMethod = setter.getMethod();
                            if (!entity.getMethods().contains(setterMethod)) {
                                entity.getMethods().add(setterMethod);
                            }
                            accessors.add(setter.getSource());
                        }
                        AccessorPair getter = buildGetter(entity, attr, imports);
                        MethodModel getterMethod = getter.getMethod();
                        if (!entity.getMethods().contains(getterMethod)) {
                            entity.getMethods().add(getterMethod);
                        }
                        accessors.add(getter.getSource());
                    }
                    // id accessors override the ones of the base entity
                    if (attr.isId() && (type == StandardDatatype.String || embeddedId)) {
                        String overrideAnnotation = "    @Override\n";
                        accessors.add(overrideAnnotation + String.format(GETTER_TEMPLATE, "Id",
                                attr.getName(), attr.getType().getClassName()));
                        accessors.add(overrideAnnotation + String.format(SETTER_NAMED_TEMPLATE,
                                "Id", attr.getName(), attr.getType().getClassName(), "id"));
                    }
                }
            }
        }
        // Fields go in before accessors. insertMembers anchors on the last field and does nothing
        // when there is none, so a class that gains its first field still gets that field's
        // accessors.
        insertFields(source, fields);
        if (updateAccessors) {
            insertMembers(source, accessors);
        }
        sourceHelper.addImports(source, "", newImports);
        long t1 = System.currentTimeMillis();
        // Runs after all inserts, so new fields, which insertFields places in reverse list order,
        // end up in model order.
        sortAttributes(source, entity);
        log.debug("[perf] EntitySourceParser.sortAttributes " + (System.currentTimeMillis() - t1) + " ms");
    }

    /**
     * Every field is inserted at the same offset, so later entries land above earlier ones: ["a",
     * "b"] appears as b then a.
     */
    private void insertFields(StringBuilder source, List<String> fields) {
        int pos = fieldsInsertPosition(source);
        // Skips forward over line breaks from the position returned below, so insertion starts at
        // the beginning of the next line.
        while (source.charAt(pos) == '\n' || source.charAt(pos) == '\r') {
            pos++;
        }
        for (String field : fields) {
            source.insert(pos, field + "\n\n");
        }
    }

    /**
     * Chooses the earlier of the first token-9 child and the first token-8 child of the class,
     * then steps back to the newline before that line. With neither present, it uses the end of
     * the class node's first child.
     */
    private int fieldsInsertPosition(StringBuilder source) {
        AstNode classNode = AstNodeNames.getClassNode(rootNode(source));
        List<AstNode> methods = classNode.findChildren(TokenType.ofType(9));
        int pos = 0;
        if (!methods.isEmpty()) {
            pos = methods.get(0).range(source).getStart();
        }
        List<AstNode> otherMembers = classNode.findChildren(TokenType.ofType(8));
        if (!otherMembers.isEmpty()) {
            int start = otherMembers.get(0).range(source).getStart();
            pos = (methods.isEmpty() || start < pos) ? start : pos;
        }
        if (methods.isEmpty() && otherMembers.isEmpty()) {
            return classNode.getFirstChild().range(source).getEnd();
        }
        // move back to the start of the line
        while (source.charAt(pos) != '\n' && pos > 0) {
            pos--;
        }
        return pos;
    }

    /**
     * Adds declarations for interface fields the class does not yet have, and adds the matching
     * attributes to the model. An entry without a catalog attribute still gets its field text.
     * Fields are then reordered to match the model.
     */
    private void syncInterfaceAnnotationsValues(StringBuilder source, EntityModel entity, Map<String, String> fields,
                                                Map<String, AbstractMetaData> attributes) {
        Set<String> existingFields = AstNodeNames.getNames(AstNodeNames.getClassNode(rootNode(source))
                .findChildren(TokenType.ofType(10)));
        List<String> newFields = new LinkedList<>();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (!existingFields.contains(entry.getKey())) {
                newFields.add(entry.getValue());
                EntityAttribute attr = (EntityAttribute) attributes.get(entry.getKey());
                if (attr != null) {
                    entity.getAttributes().add(attr);
                }
            }
        }
        insertFields(source, newFields);
        sortAttributes(source, entity);
    }

    /**
     * Inserts after the end of the last token-10 child, or not at all when there is none. The list
     * is reversed in place and each entry is inserted at one offset, so the final text keeps the
     * caller's order: [getA, setA] is written as getA, setA.
     */
    private void insertMembers(StringBuilder source, List<String> members) {
        List<AstNode> fields = AstNodeNames.getClassNode(rootNode(source)).findChildren(TokenType.ofType(10));
        if (fields.isEmpty()) {
            return;
        }
        int insertPosition = AstNodeNames.getEndPosition(source, fields.get(fields.size() - 1));
        if (!members.isEmpty()) {
            source.insert(insertPosition, "\n");
            insertPosition++;
        }
        Collections.reverse(members);
        for (String member : members) {
            source.insert(insertPosition, member + "\n\n");
        }
    }

    private AccessorPair buildGetter(EntityModel entity, EntityAttribute attr, List<String> imports) {
        String name = attr.getName();
        String capitalized = attr.getName().length() > 1 ? Character.toUpperCase(name.charAt(0)) + name.substring(1)
                : name.toUpperCase();
        String typeName = javaTypeName(attr, imports);
        // Many-valued class attributes use the collection type, for example "Set<Item>", in both
        // the source and the model.
        String type = attr.isClass() && attr.getCardinality().isMany()
                ? attr.getCollectionType().getClassName() + '<' + typeName + '>' : typeName;
        String overrideAnnotation = "";
        String code;
        if (attr.isEnum()) {
            code = String.format(ENUM_GETTER_TEMPLATE, capitalized, name, type);
        } else if (attr.isTransient() && !attr.isCreateField()) {
            String metaPropertyAnnotation = ((MetaPropertyHandler) attributeHandlers.get("MetaProperty")).buildAnnotation(attr);
            code = "    @Transient\n    " + metaPropertyAnnotation + "\n"
                    + String.format(GETTER_TEMPLATE, capitalized, null, type);
        } else {
            if (isInterfaceAccessor(entity, attr)) {
                overrideAnnotation = "    @Override\n";
            }
            code = overrideAnnotation + String.format(GETTER_TEMPLATE, capitalized, name, type);
        }
        MethodModel method = new MethodModel();
        method.setType(type);
        method.setModifiers("public");
        method.setName("get" + capitalized);
        // Only MetaProperty getters record annotation names in the model; syncTransientAttributes
        // relies on "Transient" when pruning methods.
        if (attr.isTransient() && !attr.isCreateField()) {
            method.getAnnotations().add("Transient");
            method.getAnnotations().add("MetaProperty");
        }
        return new AccessorPair(method, code);
    }

    private AccessorPair buildSetter(EntityModel entity, EntityAttribute attr, List<String> imports) {
        String name = attr.getName();
        String capitalized = attr.getName().length() > 1 ? Character.toUpperCase(name.charAt(0)) + name.substring(1)
                : name.toUpperCase();
        String overrideAnnotation = "";
        String typeName = javaTypeName(attr, imports);
        String type = attr.isClass() && attr.getCardinality().isMany()
                ? attr.getCollectionType().getClassName() + '<' + typeName + '>' : typeName;
        String code;
        if (attr.isEnum()) {
            code = String.format(ENUM_SETTER_TEMPLATE, capitalized, name, type);
        } else {
            if (isInterfaceAccessor(entity, attr)) {
                overrideAnnotation = "    @Override\n";
            }
            code = overrideAnnotation + String.format(SETTER_TEMPLATE, capitalized, name, type);
        }
        MethodModel method = new MethodModel();
        method.setType("void");
        method.setName("set" + capitalized);
        method.setModifiers("public");
        method.setParamNames(new String[]{name});
        method.setSignature(new String[]{type});
        return new AccessorPair(method, code);
    }

    // accessors declared by the Versioned, SoftDelete, Updatable, Creatable and HasUuid interfaces
    private boolean isInterfaceAccessor(EntityModel entity, EntityAttribute attr) {
        String name = attr.getName();
        // Each match also requires the entity's matching interface flag, so a "version" field on
        // an entity that is not Versioned gets no @Override.
        return entity.isVersioned() && "version".equals(name)
                || entity.isSoftDelete() && ("deleteTs".equals(name) || "deletedBy".equals(name))
                || entity.isUpdatable() && ("updateTs".equals(name) || "updatedBy".equals(name))
                || entity.isCreatable() && ("createTs".equals(name) || "createdBy".equals(name))
                || entity.isHasUuid() && "uuid".equals(name);
    }

    /**
     * Builds one field declaration with its annotations. The access modifier comes from the
     * project's defaultAccessModifier setting through AccessModifier.fromId. A many-valued class
     * attribute with modifier "private" becomes "private List<Customer> customers;".
     */
    private String fieldSource(EntityAttribute attr, Collection<String> newImports, List<String> imports,
                               EntityModel entity) {
        StringBuilder field = new StringBuilder();
        String modifier = AccessModifier.fromId(project.getSetting("defaultAccessModifier")).getId();
        if (attr.isClass() && attr.getCardinality().isMany()) {
            if (attr.isClass() && attr.getCardinality().isMany()) {
                field.insert(0, String.format("    %s %s<%s> %s;", modifier, attr.getCollectionType().getClassName(),
                        javaTypeName(attr, imports), attr.getName()));
            }
        } else {
            String typeName;
            if (!attr.isEnum()) {
                typeName = javaTypeName(attr, imports);
            } else {
                if (!(attr.getType() instanceof EnumModel)) {
                    throw new IllegalStateException("Entity attribute of the Enum type should have enum datatype");
                }
                typeName = ((EnumModel) attr.getType()).getType().getId();
            }
            // A mandatory Boolean starts as false, the same default applyDefaultValue writes for
            // an existing field.
            if (attr.getType() == StandardDatatype.Boolean && attr.isMandatory()) {
                field.insert(0, String.format("    %s %s %s = %s;", modifier, typeName, attr.getName(), "false"));
            } else {
                field.insert(0, String.format("    %s %s %s;", modifier, typeName, attr.getName()));
            }
        }
        insertFieldAnnotations(attr, field, 0, newImports, entity);
        return field.toString();
    }

    private void insertFieldAnnotations(EntityAttribute attr, StringBuilder field, int pos,
                                        Collection<String> newImports, EntityModel entity) {
        List<String> annotations = new LinkedList<>();
        for (AnnotationHandler handler : attributeHandlers.values()) {
            if (handler.isApplicable(attr, entity, project)) {
                annotations.add(handler.buildAnnotation(attr));
                newImports.addAll(handler.getImports(attr));
            }
        }
        if (!attr.getUnknownAnnotations().isEmpty()) {
            List<String> unknownAnnotations = new ArrayList<>(attr.getUnknownAnnotations().values());
            Collections.reverse(unknownAnnotations);
            annotations.addAll(unknownAnnotations);
        }
        if (attr.isSystemLevel()) {
            annotations.add("@SystemLevel");
            newImports.add("com.telsaria.cuba.core.entity.annotation.SystemLevel");
        }
        for (String annotation : annotations) {
            field.insert(pos, "    " + annotation + "\n");
        }
    }

    /**
     * Builds an AttributeOverrides block with one formatted entry per override. Every entry except
     * the last gets a comma, which the counter against the map size decides. Keys and values are
     * cast to String.
     */
    private String attributeOverridesAnnotation(EntityModel entity) {
        StringBuilder result = new StringBuilder();
        result.append("@AttributeOverrides({\n");
        int count = 0;
        int size = entity.getAttributeOverrides().size();
        for (Map.Entry<?, ?> entry : entity.getAttributeOverrides().entrySet()) {
            result.append("    ")
                    .append(AttributeOverrideFormatter.format((String) entry.getKey(), (String) entry.getValue()));
            if (++count != size) {
                result.append(',');
            }
            result.append('\n');
        }
        result.append("})\n");
        return result.toString();
    }

    /**
     * Returns the simple type name unless an import in the given list has the same simple name
     * from another package; then it returns the FQN. An attribute of java.sql.Date in a file
     * importing java.util.Date gets "java.sql.Date". SQL TIME attributes use "Time".
     */
    private String javaTypeName(EntityAttribute attr, List<String> imports) {
        String simpleName = attr.getType().getClassName();
        if (attr.isSqlType() && attr.getTemporalType() == TemporalType.TIME) {
            simpleName = "Time";
        }

        String fqn = attributeFqn(attr);

        ClassName qualifiedSqlType = ClassName.parse(fqn);

        for (String imp : imports) {
            ClassName className = ClassName.parse(imp);

            if (Objects.equals(className.getSimpleName(), qualifiedSqlType.getSimpleName())
                    && !Objects.equals(className.getPackageName(), qualifiedSqlType.getPackageName())) {
                return fqn; // cannot import conflicting class
            }
        }

        return simpleName;
    }

    /**
     * SQL temporal types map to java.sql.Time for TIME and java.sql.Date for DATE. Any other
     * attribute, including other temporal types, uses its type's own FQN.
     */
    private String attributeFqn(EntityAttribute attr) {
        if (attr.isSqlType()) {
            if (attr.getTemporalType() == TemporalType.TIME) {
                return "java.sql.Time";
            } else if (attr.getTemporalType() == TemporalType.DATE) {
                return "java.sql.Date";
            }
        }
        return attr.getType().getFqn();
    }

    /**
     * A mandatory Boolean gets "= false" when it has no initializer. A field that used to be
     * Boolean and no longer is loses its initializer. An optional Boolean keeps whatever it has.
     */
    private void applyDefaultValue(StringBuilder source, EntityAttribute attr, String oldType, AstNode field) {
        if (attr.getType() == StandardDatatype.Boolean && attr.isMandatory()) {
            setDefaultValue(source, "false", field, false);
        } else if (attr.getType() != StandardDatatype.Boolean && StandardDatatype.Boolean.getClassName().equals(oldType)) {
            removeDefaultValue(source, field);
        }
    }

    /**
     * Undoes what setDefaultValue adds. It cuts from the end of initNode to the end of the value
     * found under the token-80 child, and does nothing when either node is missing.
     */
    private void removeDefaultValue(StringBuilder source, AstNode field) {
        AstNode initNode = field.findChild(TokenType.ofType(58));
        if (initNode == AstNode.NONE) {
            return;
        }

        AstNode semicolonNode = field.findChild(TokenType.ofType(80))
                .findChild(TokenType.ofType(28));

        if (semicolonNode != AstNode.NONE) {
            int from = initNode.range(source).getEnd();
            int to = semicolonNode.range(source).getEnd();

            source.delete(from, to);
        }

    }

    /**
     * With no value node, " = value" is inserted right after initNode. An existing value is
     * replaced only when override is true, and applyDefaultValue, the only caller, passes false.
     */
    private void setDefaultValue(StringBuilder source, String defaultValue, AstNode field, boolean override) {
        AstNode initNode = field.findChild(TokenType.ofType(58));
        AstNode semi = field.findChild(TokenType.ofType(80))
                .findChild(TokenType.ofType(28));

        if (initNode != AstNode.NONE && !Strings.isNullOrEmpty(defaultValue)) {
            if (semi != AstNode.NONE && override) {
                SourceRange valueRange = semi.range(source);
                source.replace(valueRange.getStart(), valueRange.getEnd(), defaultValue);
            } else if (semi == AstNode.NONE) {
                int pos = initNode.range(source).getEnd();
                source.insert(pos, " = " + defaultValue);
            }
        }
    }


    /**
     * Like insertMembers, but it skips accessors whose method name already exists in the class,
     * and it drops repeated source text through the LinkedHashSet. The list is not reversed, so
     * [getA, setA] ends up with setA above getA.
     */
    private void insertMembersOfAccessors(StringBuilder sb, Collection<AccessorPair> accessors) {
        AstNode rootNode = AstNodeNames.getClassNode(rootNode(sb));
        List<AstNode> fields = rootNode.findChildren(TokenType.ofType(10));
        if (fields.isEmpty()) {
            return;
        }
        AstNode lastField = fields.get(fields.size() - 1);
        int insertPosition = AstNodeNames.getEndPosition(sb, lastField);

        List<AstNode> methods = rootNode.findChildren(TokenType.ofType(9));
        Set<String> newMethods = new LinkedHashSet<>();
        Set<String> existingMethods = AstNodeNames.getNames(methods);
        for (AccessorPair accessor : accessors) {
            if (!existingMethods.contains(accessor.getMethod().getName())) {
                newMethods.add(accessor.getSource());
            }
        }
        if (!newMethods.isEmpty()) {
            sb.insert(insertPosition, "\n");
            insertPosition++;
        }

        for (String method : newMethods) {
            sb.insert(insertPosition, method + "\n\n");
        }
    }

    /**
     * The range runs from the node's start to the end of its next sibling, minus one trailing
     * space. Without a next sibling it is the node's own range.
     */
    private SourceRange findNodeRange(AstNode node, CharSequence source) {
        SourceRange range = NodeLocator.locate(node, source);
        AstNode next = node.getNextSibling();
        int end;
        if (next != AstNode.NONE) {
            end = next.range(source).getEnd();
            if (source.charAt(end - 1) == ' ') {
                end--;
            }
        } else {
            end = range.getEnd();
        }
        return new SourceRange(range.getStart(), end);
    }

    /**
     * Adds annotations only for handlers whose annotation name was not recorded on this
     * declaration and that apply to the attribute. Each is inserted at the start of the modifiers
     * with "\n    ", so the handlers' later entries end up on top.
     */
    private void applyAnnotationHandlers(EntityModel entity, StringBuilder source, EntityAttribute attribute,
                                         AstNode vardef, Collection<String> existingAnnotations, Collection<String> imports) {
        List<String> annotationsList = new ArrayList<>();

        for (Map.Entry<String, AnnotationHandler> entry : attributeHandlers.entrySet()) {
            if (!existingAnnotations.contains(entry.getValue().getAnnotationName(attribute))) {
                AnnotationHandler handler = entry.getValue();
                if (handler.isApplicable(attribute, entity, project)) {
                    annotationsList.add(handler.buildAnnotation(attribute));
                    imports.addAll(handler.getImports(attribute));
                }
            }
        }

        SourceRange range = vardef.findChild(TokenType.ofType(5)).range(source);

        int pos = range.getStart();
        for (String annotation : annotationsList) {
            source.insert(pos, annotation + "\n    ");
        }
    }


    /**
     * Handles token-159 children of the modifiers from last to first, so deleting or rewriting one
     * does not move those still waiting. A name is recorded even if its annotation is then
     * deleted, which stops applyAnnotationHandlers from adding it back.
     */
    private void modifyAnnotations(EntityModel entity, StringBuilder source, EntityAttribute attribute, AstNode vardef,
                                   Set<String> existingAnnotations, Collection<String> imports) {

        List<AstNode> annotations = vardef.findChild(TokenType.ofType(5)).findChildren(TokenType.ofType(159));
        Collections.reverse(annotations);

        for (AstNode annotation : annotations) {

            String name = AstNodeNames.getName(annotation);
            existingAnnotations.add(name);

            modifyAnnotationByName(entity, source, attribute, imports, annotation, name);
            modifyAnnotation(source, attribute, annotation, name);
            removeEmptyParentheses(source, annotation);
        }
    }

    /**
     * ReadOnly is dropped when the attribute is writable. A JoinTable stays only on MANY_TO_MANY
     * or ONE_TO_MANY attributes that have a join table, and is rewritten only for the owning side
     * of MANY_TO_MANY. A ONE_TO_MANY join table is left as written.
     */
    private void modifyAnnotation(StringBuilder source, EntityAttribute attribute, AstNode annotation, String name) {
        switch (name) {
            case "ReadOnly":
                if (!attribute.isReadOnly()) {
                    deleteNode(annotation, source);
                }
                break;
            case "AttributeOverrides":
                modifyAttributeOverrides(source, attribute, annotation);
                break;
            case "AssociationOverrides":
                modifyAssociationOverrides(source, attribute, annotation);
                break;
            case "JoinColumns":
                modifyJoinColumns(source, attribute, annotation);
                break;
            case "JoinTable":
                if (attribute.getCardinality() == Cardinality.MANY_TO_MANY
                        || attribute.getCardinality() == Cardinality.ONE_TO_MANY) {
                    if (attribute.getJoinTable() != JoinTable.NONE) {
                        if (attribute.getCardinality() == Cardinality.MANY_TO_MANY && attribute.isOwner()) {
                            modifyJoinTable(source, attribute, annotation);
                        }
                    } else {
                        deleteNode(annotation, source);
                    }
                } else {
                    deleteNode(annotation, source);
                }
                break;
        }
    }

    private void modifyAnnotationByName(EntityModel entity, StringBuilder source, EntityAttribute attribute,
                                        Collection<String> imports, AstNode annotation, String name) {
        // Only handlers that support updates take part here; other annotations are left to the
        // switch in modifyAnnotation.
        AnnotationHandler handler = attributeHandlers.get(name);
        if (handler == null || !handler.supportsUpdate())
            return;

        if (!handler.isApplicable(attribute, entity, project)) {
            deleteNode(annotation, source);
            return;
        }

        LinkedHashMap<String, String> attributes = AstNodeNames.getAttributes(annotation, source);
        LinkedHashMap<String, String> newAttributes = handler.getAttributes(attribute);

        if (!annotationChanged(attributes, newAttributes, handler.getComparedAttributes(attribute))) {
            return;
        }

        // Deletion starts at the annotation's own start offset, so that same offset is where the
        // rebuilt annotation goes.
        deleteNode(annotation, source);
        String code = handler.buildAnnotation(attribute, newAttributes) + "\n    ";
        source.insert(annotation.range(source).getStart(), code);
        imports.addAll(handler.getImports(attribute));
    }

    /**
     * Reports a change when the new attribute map is larger, or when a compared key's value
     * differs. An old value "LAZY" against a new "FetchType.LAZY" counts as equal through
     * isEnumConstantValue. Extra old keys outside the compared list are not noticed.
     */
    private boolean annotationChanged(LinkedHashMap<String, String> attributes, LinkedHashMap<String, String> newAttributes,
                                      List<String> removableAttributes) {
        if (attributes.size() < newAttributes.size()) {
            return true;
        }

        for (String key : removableAttributes) {
            String old = attributes.get(key);
            String _new = newAttributes.get(key);

            if (!Objects.equals(old, _new) && !isEnumConstantValue(old, _new)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the new value is exactly "Class.CONSTANT" for TemporalType, DeletePolicy or
     * FetchType, and the old value is the bare constant. "TemporalType.DATE" against "DATE"
     * matches; a fully qualified "javax.persistence.TemporalType.DATE" splits into four parts and
     * does not.
     */
    private boolean isEnumConstantValue(String old, String _new) {
        if (old == null || _new == null) {
            return false;
        }
        String[] parts = _new.split("\\.");
        if (parts.length != 2) {
            return false;
        }
        String enumClass = parts[0];
        if (!(enumClass.equals("TemporalType") || enumClass.equals("DeletePolicy") || enumClass.equals("FetchType"))) {
            return false;
        }
        if (parts[1].equals(old)) {
            return true;
        }

        return false;
    }

    private void removeEmptyParentheses(StringBuilder source, AstNode annotation) {
        AstNode lparen = annotation.findChild(TokenType.ofType(76));
        if (lparen == AstNode.NONE) {
            return;
        }

        int pos = lparen.range(source).getStart();
        // The search runs to the next ')' in the raw text, so "@Transient( )" becomes
        // "@Transient", while any argument text keeps the parentheses.
        int end = source.indexOf(")", pos);

        String substr = source.substring(pos + 1, end);
        if (substr.trim().isEmpty()) {
            source.delete(pos, end + 1);
        }
    }

    private void modifyAssociationOverrides(StringBuilder source, EntityAttribute attribute, AstNode annotation) {
        // remove annotation unless the attribute is embedded and has association overrides
        if (attribute.getMappingType() != MappingType.EMBEDDED ||
                attribute.getAttributeOverridesByCardinality(true).isEmpty()) {
            deleteNode(annotation, source);
        } else {
            modifyOverrides(source, attribute, annotation, true);
        }
    }

    private void modifyAttributeOverrides(StringBuilder source, EntityAttribute attribute, AstNode annotation) {
        // remove annotation unless the attribute is embedded and has attribute overrides
        if (attribute.getMappingType() != MappingType.EMBEDDED ||
                attribute.getAttributeOverridesByCardinality(false).isEmpty()) {
            deleteNode(annotation, source);
        } else {
            modifyOverrides(source, attribute, annotation, false);
        }
    }

    /**
     * Keeps the JoinColumns annotation only when the type is an entity with an EMBEDDED id and the
     * attribute has join columns. Old and new columns are compared by referenced column. An old
     * map {A_ID: ID} against a new one {B_ID: ID, C: CODE} puts ID in toChange and CODE in toAdd.
     */
    private void modifyJoinColumns(StringBuilder source, EntityAttribute attribute, AstNode annotation) {
        if (!(attribute.getType() instanceof EntityModel)
                || IdTypes.getIdType(((EntityModel) attribute.getType())) != IdType.EMBEDDED
                || attribute.getJoinColumns().isEmpty()) {
            deleteNode(annotation, source);
            return;
        }
        Map<String, String> columnsOld = joinColumnsMap(annotation);
        Map<String, String> columnsNew = attribute.getJoinColumns();

        Map<String, String> toAdd = new LinkedHashMap<>();
        Map<String, String> toChange = new LinkedHashMap<>();
        Map<String, String> toRemove = new LinkedHashMap<>();
        Map<String, String> same = new LinkedHashMap<>();

        for (Map.Entry<String, String> entry : columnsOld.entrySet()) {
            if (!columnsNew.containsValue(entry.getValue())) toRemove.put(entry.getKey(), entry.getValue());
            else if (!Strings.nullToEmpty(MapUtils.getKeyByValue(columnsNew, entry.getValue())).equals(entry.getKey()))
                toChange.put(entry.getKey(), entry.getValue());
            else same.put(entry.getKey(), entry.getValue());
        }

        for (String entry : columnsNew.values()) {
            if (!same.containsValue(entry) && !toChange.containsValue(entry) && !toRemove.containsValue(entry)) {
                toAdd.put(MapUtils.getKeyByValue(columnsNew, entry), entry);
            }
        }

        // Removals come first. If removeJoinColumns meets a NONE node it returns true, and nothing
        // else is changed.
        if (!toRemove.isEmpty()) {
            List<AstNode> nodes = findJoinColumnsByName(annotation, toRemove.values());
            if (removeJoinColumns(source, nodes)) {
                return;
            }
        }

        if (!toAdd.isEmpty()) {
            // Found again in the edited source, because the removals shifted its offsets.
            annotation = findAnnotationNode(source, annotation);
            int insertPosition = findAnnotationInsertPosition(source, annotation, "JoinColumn");
            if (insertPosition < 0)
                return;
            int count = 0;
            for (Map.Entry<String, String> entry : toAdd.entrySet()) {
                count++;
                String details = JoinColumnFormatter.format(entry.getKey(), entry.getValue());
                source.insert(insertPosition, "    " + details);
                // Each entry is written as four spaces plus details, so the position advances by
                // details.length() + 4; after the last entry "\n    " closes the list.
                insertPosition += details.length() + 4;
                if (count != toAdd.size()) {
                    source.insert(insertPosition, ",\n");
                    insertPosition += 2;
                } else {
                    source.insert(insertPosition, "\n    ");
                    insertPosition += 4;
                }
            }
        }

        if (!toChange.isEmpty()) {
            annotation = findAnnotationNode(source, annotation);
            // Reversed so each name replacement happens after the nodes before it, leaving their
            // offsets valid. The new name is the key in columnsNew whose value is the node's
            // referencedColumnName.
            List<AstNode> nodes = Lists.reverse(findJoinColumnsByName(annotation, toChange.values()));
            for (AstNode node : nodes) {
                AstNode nameNode = findAttributeNode(node, "name");
                String columnNameNew = AstNodeNames.unquote(findAttributeNode(node, "referencedColumnName")
                        .getText());
                SourceRange range = nameNode.range(source);
                source.replace(range.getStart(), range.getEnd(),
                        AnnotationHandlerFactory.quote(MapUtils.getKeyByValue(columnsNew, columnNameNew)));
            }
        }
    }

    /**
     * Deletes each node, last first, together with a neighbour of token type 74: the next sibling
     * if it is one, otherwise the previous sibling. Returns true as soon as it meets a NONE node,
     * which makes the callers stop.
     */
    private boolean removeJoinColumns(StringBuilder source, List<AstNode> nodes) {
        for (AstNode node : Lists.reverse(nodes)) {
            if (node == AstNode.NONE)
                return true;
            int start;
            int end;
            if (node.getNextSibling().getType() == 74) {
                start = node.range(source).getStart();
                end = node.getNextSibling().range(source).getEnd();
                while (source.charAt(start) == ' ')
                    start--;
            } else {
                AstNode previousSibling = previousSibling(node);
                if (previousSibling.getType() == 74) {
                    start = previousSibling.range(source).getStart();
                    end = node.range(source).getEnd();
                    while (source.charAt(end - 1) == ' ')
                        end--;
                } else {
                    start = node.range(source).getStart();
                    end = node.range(source).getEnd();
                }
            }

            source.delete(start, end);
        }
        return false;
    }

    /**
     * Same diff as modifyJoinColumns, keyed by override name instead of referenced column. An old
     * map {street: STREET} against a new one {street: ADDR_STREET, city: CITY} changes street's
     * column and adds city.
     */
    private void modifyOverrides(StringBuilder source, EntityAttribute attribute, AstNode annotation,
                                 boolean isAssociationOverrides) {
        Map<String, String> columnsOld = overridesMap(annotation, isAssociationOverrides);
        Map<String, String> columnsNew = attribute.getAttributeOverridesByCardinality(isAssociationOverrides);

        Map<String, String> toAdd = new LinkedHashMap<>();
        Map<String, String> toChange = new LinkedHashMap<>();
        Map<String, String> toRemove = new LinkedHashMap<>();
        Map<String, String> same = new LinkedHashMap<>();

        for (Map.Entry<String, String> entry : columnsOld.entrySet()) {
            if (!columnsNew.containsKey(entry.getKey())) toRemove.put(entry.getKey(), entry.getValue());
            else if (!Strings.nullToEmpty(columnsNew.get(entry.getKey())).equals(entry.getValue()))
                toChange.put(entry.getKey(), entry.getValue());
            else same.put(entry.getKey(), entry.getValue());
        }

        for (String entry : columnsNew.keySet()) {
            if (!same.containsKey(entry) && !toChange.containsKey(entry) && !toRemove.containsKey(entry)) {
                toAdd.put(entry, columnsNew.get(entry));
            }
        }

        if (!toRemove.isEmpty()) {
            List<AstNode> nodes = findOverridesByName(annotation, toRemove.keySet(), isAssociationOverrides);
            if (removeJoinColumns(source, nodes)) {
                return;
            }
        }

        if (!toAdd.isEmpty()) {
            annotation = findAnnotationNode(source, annotation);
            int insertPosition = findAnnotationInsertPosition(source, annotation,
                    isAssociationOverrides ? "AssociationOverride" : "AttributeOverride");
            if (insertPosition < 0)
                return;
            int count = 0;
            for (Map.Entry<String, String> entry : toAdd.entrySet()) {
                count++;
                String details = isAssociationOverrides
                        ? AssociationOverrideFormatter.format(entry.getKey(),
                        entry.getValue())
                        : AttributeOverrideFormatter.format(entry.getKey(), entry.getValue());
                source.insert(insertPosition, "    " + details);
                insertPosition += details.length() + 4;
                if (count != toAdd.size()) {
                    source.insert(insertPosition, ",\n");
                    insertPosition += 2;
                } else {
                    source.insert(insertPosition, "\n    ");
                    insertPosition += 4;
                }
            }
        }

        if (!toChange.isEmpty()) {
            annotation = findAnnotationNode(source, annotation);
            List<AstNode> nodes = Lists.reverse(findOverridesByName(annotation, toChange.keySet(), isAssociationOverrides));
            for (AstNode node : nodes) {
                // Follows the same path as overridesMap, from the column or joinColumns node down
                // to the nested "name" value, so that value is what gets replaced.
                AstNode nodeToChange = findAttributeNode(node, isAssociationOverrides ? "joinColumns" : "column")
                        .getParent().findDescendant(TokenType.withText("name")).getNextSibling().getNextSibling()
                        .getFirstChild();
                String columnNameNew = AstNodeNames.unquote(findAttributeNode(node, "name").getText());
                SourceRange range = nodeToChange.range(source);
                source.replace(range.getStart(), range.getEnd(),
                        AnnotationHandlerFactory.quote(columnsNew.get(columnNameNew)));
            }
        }
    }

    /**
     * With no existing entries of the type, the position is the first space, '}' or ')' after the
     * start of the token-162 child, or of the token-76 child. Otherwise the text after the last
     * entry's final ')' is replaced by ",\n", and the position just after it is returned. The
     * source changes even before anything is inserted. Returns -1 when no spot is found.
     */
    private int findAnnotationInsertPosition(StringBuilder source, AstNode annotation, String type) {
        AstNode node = findAnnotationNode(source, annotation);
        List<AstNode> entries = node.findDescendants(TokenType.withText(type));
        int insertPosition = -1;
        if (entries.isEmpty()) {
            AstNode start = node.findChild(TokenType.ofType(162));
            if (start == AstNode.NONE)
                start = node.findChild(TokenType.ofType(76));
            if (start != AstNode.NONE) {
                int i = start.range(source).getStart();
                char letter = source.charAt(i);
                int limit = source.length();

                while (!(i >= limit || (letter == ' ' || letter == '}' || letter == ')'))) {
                    i++;
                    letter = source.charAt(i);
                }
                if (i < limit) {
                    insertPosition = i;
                }

            }

        } else {
            AstNode lastNode = entries.get(entries.size() - 1).getParent();
            if (lastNode == AstNode.NONE) {
                return -1;
            } else {
                SourceRange range = lastNode.range(source);
                insertPosition = range.getStart() + source.substring(range.getStart(), range.getEnd()).lastIndexOf(")") + 1;
                source.replace(insertPosition, range.getEnd(), ",\n");
                insertPosition += 2;
            }
        }
        return insertPosition;
    }

    /**
     * Returns the parent of every matching override in source order, matched on its unquoted name
     * value. The LinkedHashSet drops nodes found twice.
     */
    private List<AstNode> findOverridesByName(AstNode annotation, Set<String> nameSet, boolean isAssociationOverrides) {
        List<AstNode> nodes = new LinkedList<>();
        String type = isAssociationOverrides ? "AssociationOverride" : "AttributeOverride";
        Set<AstNode> oldOverrides = new LinkedHashSet<>(annotation.findDescendants(TokenType.withText(type)));
        for (AstNode override : oldOverrides) {
            String columnName = AstNodeNames.unquote(findAttributeNode(override.getParent(), "name").getText());
            if (nameSet.contains(columnName)) {
                nodes.add(override.getParent());
            }
        }
        return nodes;
    }

    /**
     * Same as findOverridesByName for JoinColumn entries, matched on their referencedColumnName
     * value.
     */
    private List<AstNode> findJoinColumnsByName(AstNode annotation, Collection<String> nameSet) {
        List<AstNode> nodes = new LinkedList<>();
        Set<AstNode> oldColumns = new LinkedHashSet<>(annotation.findDescendants(TokenType.withText("JoinColumn")));
        for (AstNode column : oldColumns) {
            String columnName = AstNodeNames.unquote(findAttributeNode(column.getParent(), "referencedColumnName")
                    .getText());
            if (nameSet.contains(columnName)) {
                nodes.add(column.getParent());
            }
        }
        return nodes;
    }

    /**
     * Looks up the parameter in a freshly found annotation and returns when it is absent.
     * Otherwise it deletes the parameter together with a token-74 neighbour, chosen the same way
     * as in removeJoinColumns.
     */
    private void removeAnnotationParameter(StringBuilder source, AstNode parent, String name) {
        AstNode attribute = findAttributeNode(findAnnotationNode(source, parent), name).getParent().getParent();
        if (attribute == AstNode.NONE)
            return;
        int start;
        int end;
        if (attribute.getNextSibling().getType() == 74) {
            start = attribute.range(source).getStart();
            end = attribute.getNextSibling().range(source).getEnd();
            while (source.charAt(end) == ' ')
                end++;
        } else {
            AstNode previousSibling = previousSibling(attribute);
            if (previousSibling.getType() == 74) {
                start = previousSibling.range(source).getStart();
                end = attribute.range(source).getEnd();
                while (source.charAt(end) == ' ')
                    end--;
            } else {
                start = attribute.range(source).getStart();
                end = attribute.range(source).getEnd();
            }
        }

        source.delete(start, end);
    }

    /**
     * Scans the parent's children from the first one. Returns NONE for a first child, a root, or a
     * NONE node.
     */
    private AstNode previousSibling(AstNode node) {
        if (node == AstNode.NONE || node.getParent() == AstNode.NONE)
            return AstNode.NONE;
        AstNode prev = AstNode.NONE;
        for (AstNode n = node.getParent().getFirstChild(); n != AstNode.NONE; n = n.getNextSibling()) {
            if (n == node)
                return prev;
            prev = n;
        }
        return AstNode.NONE;
    }

    /**
     * Deletes exactly the node's range; surrounding spaces and line breaks stay.
     */
    private void deleteNode(AstNode node, StringBuilder source) {
        SourceRange range = node.range(source);
        source.delete(range.getStart(), range.getEnd());
    }

    /**
     * Sets the join table name and the single JoinColumn under inverseJoinColumns and under
     * joinColumns. More than one JoinColumn in either list throws UnsupportedOperationException,
     * which updateSource turns into an EntitySourceException.
     */
    private void modifyJoinTable(StringBuilder source, EntityAttribute attribute, AstNode joinTableNode) {
        SourceRange range = joinTableNode.range(source);
        JoinTable joinTable = attribute.getJoinTable();

        if (attribute.getCardinality() == Cardinality.MANY_TO_MANY && joinTable != JoinTable.NONE) {
            setAnnotationParameter(source, joinTableNode, "name",
                    AnnotationHandlerFactory.quote(joinTable.getName()));

            List<AstNode> inverseJoinColumns = findAttributeNode(joinTableNode, "inverseJoinColumns").getParent()
                    .findDescendants(TokenType.withText("JoinColumn"));
            if (inverseJoinColumns.size() > 1) {
                throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
            } else if (inverseJoinColumns.size() == 1) {
                AstNode joinColumnNode = inverseJoinColumns.get(0);
                JoinColumnInfo inverseJoinColumn = joinTable.getInverseJoinColumn();
                setJoinColumnParameters(source, joinColumnNode.getParent(), inverseJoinColumn);
            }

            List<AstNode> joinColumns = findAttributeNode(joinTableNode, "joinColumns").getParent()
                    .findDescendants(TokenType.withText("JoinColumn"));
            if (joinColumns.size() > 1) {
                throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
            } else if (joinColumns.size() == 1) {
                AstNode joinColumnNode = joinColumns.get(0);
                JoinColumnInfo joinColumn = joinTable.getJoinColumn();
                setJoinColumnParameters(source, joinColumnNode.getParent(), joinColumn);
            }
        } else {
            source.delete(range.getStart(), range.getEnd());
        }
    }

    /**
     * An empty or null value removes the parameter instead of writing an empty string.
     */
    private void setJoinColumnParameters(StringBuilder source, AstNode property, JoinColumnInfo joinColumn) {
        if (!Strings.isNullOrEmpty(joinColumn.getReferencedColumnName())) {
            setAnnotationParameter(source, property, "referencedColumnName",
                    AnnotationHandlerFactory.quote(joinColumn.getReferencedColumnName()));
        } else {
            removeAnnotationParameter(source, property, "referencedColumnName");
        }
        if (!Strings.isNullOrEmpty(joinColumn.getName())) {
            setAnnotationParameter(source, property, "name",
                    AnnotationHandlerFactory.quote(joinColumn.getName()));
        } else {
            removeAnnotationParameter(source, property, "name");
        }
    }

    /**
     * The annotation is found again in the current source before editing. A missing parameter is
     * added as "(name = value)" after the annotation name when there are no parentheses. Inside
     * existing parentheses it goes just before the closing token-77 child, preceded by ", " if
     * something is already there. An existing parameter has only its value replaced.
     */
    private void setAnnotationParameter(StringBuilder source, AstNode parent, String name, String value) {

        AstNode annotation = findAnnotationNode(source, parent);
        AstNode attr = findAttributeNode(annotation, name);

        if (attr == AstNode.NONE) { // attribute not defined
            AstNode lparen = annotation.findChild(TokenType.ofType(76));
            String inserted;
            int insertPosition;
            if (lparen == AstNode.NONE) { // annotation has no any attributes specified at all
                inserted = String.format("(%s = %s)", name, value);
                insertPosition = annotation.findDescendant(TokenType.ofType(58)).range(source).getEnd();
            } else {
                AstNode rparen = annotation.getLastChild();

                // Only the closing token-77 child is accepted as the last child; anything else is
                // logged and the parameter is not set.
                if (rparen.getType() != 77) {
                    log.error("Cannot set annotation parameter. Annotation: "
                            + AstNodeNames.getName(annotation) + ". Parameter: " + name);
                    return;
                }

                boolean hasNoAttribute = lparen.getNextSibling() == rparen;

                insertPosition = rparen.range(source).getStart();

                if (!hasNoAttribute) {
                    source.insert(insertPosition, ", ");
                    insertPosition += 2;
                }

                inserted = name + " = " + value;
            }
            source.insert(insertPosition, inserted);
        } else {
            SourceRange range = NodeLocator.locate(attr, source);
            source.replace(range.getStart(), range.getEnd(), value);
        }
    }

    /**
     * First puts persistent fields in the order of getAttributesWithField: each attribute is moved
     * in front of the node at its index, and the source is parsed again after every move. Then
     * every field flagged with token type 64 is moved above the first field without it, keeping
     * their relative order. Fields [b, a] with model order [a, b] become [a, b] after one move.
     */
    private void sortAttributes(StringBuilder source, EntityModel entity) {
        List<AbstractMetaData> attributes = entity.getAttributesWithField();
        List<AstNode> attrNodes = getAttributeNodes(source, false);

        for (int i = 0; i < attributes.size(); i++) {
            // Throws IllegalArgumentException if a model attribute with a field has no persistent
            // field node.
            int nodeIndex = indexOfAttribute(attrNodes, attributes.get(i).getName());

            if (nodeIndex != i) {
                moveNodeSource(source, attrNodes.get(nodeIndex), attrNodes.get(i));
                attrNodes = getAttributeNodes(source, false);
            }
        }

        AstNode topAttr = AstNode.NONE;
        List<AstNode> staticAttrs = getAttributeNodes(source, true);

        for (AstNode node : staticAttrs) {
            if (!hasNodeType(node, 64)) {
                topAttr = node;
                break;
            }
        }

        if (topAttr == AstNode.NONE)
            return;

        int topIdx = staticAttrs.indexOf(topAttr);
        for (int i = topIdx + 1; i < staticAttrs.size(); i++) {
            AstNode node = staticAttrs.get(i);
            if (hasNodeType(node, 64)) {
                moveNodeSource(source, node, topAttr);
                staticAttrs = getAttributeNodes(source, true);
                // After a move the moved node sits at topIdx and the original top node at topIdx +
                // 1, so advancing keeps topAttr on the same node.
                topAttr = staticAttrs.get(++topIdx);
            }
        }
    }

    /**
     * Cuts the node together with its leading spaces and trailing line breaks, then inserts it
     * before the destination's indentation. The destination is located again after the cut,
     * because the cut may have moved it.
     */
    private void moveNodeSource(StringBuilder source, AstNode node, AstNode destination) {
        long t = System.currentTimeMillis();

        SourceRange nameRange = NodeLocator.locate(node, source);

        int startPosIncludingIndention = nameRange.getStart();
        while (startPosIncludingIndention > 0 && source.charAt(startPosIncludingIndention - 1) == ' ')
            startPosIncludingIndention--;

        int endPosIncludingWhitespaces = nameRange.getEnd();
        while (source.charAt(endPosIncludingWhitespaces) == '\n' || source.charAt(endPosIncludingWhitespaces) == '\r')
            endPosIncludingWhitespaces++;

        String content = source.substring(startPosIncludingIndention, endPosIncludingWhitespaces);
        source.delete(startPosIncludingIndention, endPosIncludingWhitespaces);

        nameRange = NodeLocator.locate(destination, source);

        int destPosIncludingIndention = nameRange.getStart();
        while (destPosIncludingIndention > 0 && source.charAt(destPosIncludingIndention - 1) == ' ')
            destPosIncludingIndention--;

        source.insert(destPosIncludingIndention, content);

        log.debug("[perf] moveNodeSource " + (System.currentTimeMillis() - t) + " ms");
    }

    /**
     * Without includeNonPersistent, fields whose modifiers include token type 64 or 39 are left
     * out.
     */
    private List<AstNode> getAttributeNodes(StringBuilder source, boolean includeNonPersistent) {
        List<AstNode> allAttributes = AstNodeNames.getClassNode(rootNode(source)).findChildren(TokenType.ofType(10));
        List<AstNode> attributes = new ArrayList<>(allAttributes.size());

        for (AstNode attr : allAttributes) {
            if (!includeNonPersistent &&
                    (hasNodeType(attr, 64)
                            || hasNodeType(attr, 39))) {
                continue;
            }
            attributes.add(attr);
        }
        return attributes;
    }

    private int indexOfAttribute(List<AstNode> attributes, String name) {
        int i = 0;

        for (AstNode attr : attributes) {
            if (name.equals(AstNodeNames.getName(attr))) {
                return i;
            }
            i++;
        }
        // Reached only when no node has the name; sortAttributes lets this exception propagate.
        throw new IllegalArgumentException("Cannot find specified attribute node: " + name);
    }

    private List<EntityAttribute> getUnmappedAttributes(EntityModel entity,
                                                        LinkedHashMap<EntityAttribute, AstNode> attributeNodes) {
        List<EntityAttribute> unmapped = new ArrayList<>();
        for (EntityAttribute attr : entity.getAttributes()) {
            if (!attributeNodes.containsKey(attr)) {
                unmapped.add(attr);
            }
        }

        return unmapped;
    }

    /**
     * Fills the map from the last field to the first, so callers edit bottom-up. Fields with no
     * attribute of the same name in the model are omitted.
     */
    private LinkedHashMap<EntityAttribute, AstNode> mapAttributesToNodes(StringBuilder source, EntityModel entity) {
        List<AstNode> attributeNodes = AstNodeNames.getClassNode(rootNode(source)).findChildren(TokenType.ofType(10));
        LinkedHashMap<EntityAttribute, AstNode> attrMap = new LinkedHashMap<>(attributeNodes.size());
        for (int i = attributeNodes.size() - 1; i >= 0; --i) {
            AstNode node = attributeNodes.get(i);
            EntityAttribute attr = findAttribute(entity, AstNodeNames.getName(node));
            if (attr != null) {
                attrMap.put(attr, node);
            }
        }

        return attrMap;
    }

    /**
     * Deletes annotated fields that no createField attribute claims, from bottom to top, then
     * their accessors. Fields passing isSkippedNode are kept, and a declaration holding several
     * variables throws UnsupportedOperationException.
     */
    public void removeDeletedFields(StringBuilder source, EntityModel entity) {
        List<AstNode> attributeNodes = AstNodeNames.getClassNode(rootNode(source)).findChildren(TokenType.ofType(10));
        Collections.reverse(attributeNodes);

        Set<String> removedAttrNames = new HashSet<>();
        for (AstNode node : attributeNodes) {
            if (isSkippedNode(node)) {
                continue;
            }

            String nodeAttrName = AstNodeNames.getName(node);

            if (!hasCreateFieldAttribute(entity, nodeAttrName)) {
                removedAttrNames.add(nodeAttrName);

                if (hasSingleDeclarator(node)) {
                    source.delete(AstNodeNames.getStartPosition(source, node), AstNodeNames.getEndPosition(source, node));
                } else {
                    throw new UnsupportedOperationException("Several variables definition not yet supported");
                }
            }
        }

        removeAccessors(source, entity, removedAttrNames);
    }

    /**
     * Unannotated fields, fields annotated only with Transient, and fields with token-64, 39 or 65
     * modifiers are never deleted by removeDeletedFields.
     */
    private boolean isSkippedNode(AstNode node) {
        List<AstNode> annotations = AstNodeNames.getAnnotations(node);
        return hasTransientAnnotation(node)
                || hasIdAnnotation(node)
                || hasOtherAnnotation(node)
                || annotations.isEmpty()
                || annotations.size() == 1 && containsName(annotations, "Transient");
    }

    private boolean containsName(List<AstNode> annotations, String name) {
        return annotations.stream().anyMatch(annotation -> name.equals(AstNodeNames.getName(annotation)));
    }

    /**
     * Unlike removeDeletedFields, this deletes fields by name whatever their annotations, and also
     * removes the matching attributes from the model.
     */
    private void removeAttributes(StringBuilder source, EntityModel entity, Collection<String> removedAttrNames) {
        List<AstNode> attributeNodes = AstNodeNames.getClassNode(rootNode(source)).findChildren(TokenType.ofType(10));
        Collections.reverse(attributeNodes);

        for (AstNode node : attributeNodes) {
            if (removedAttrNames.contains(AstNodeNames.getName(node))) {
                if (hasSingleDeclarator(node)) {
                    source.delete(AstNodeNames.getStartPosition(source, node), AstNodeNames.getEndPosition(source, node));
                } else {
                    throw new UnsupportedOperationException("Several variables definition not yet supported");
                }
            }
        }

        List<EntityAttribute> attributes = new LinkedList<>();
        for (EntityAttribute attr : entity.getAttributes()) {
            if (removedAttrNames.contains(attr.getName())) {
                attributes.add(attr);
            }
        }
        entity.getAttributes().removeAll(attributes);
    }

    /**
     * Besides get, is and set for each removed name, it also removes the setter of every read-only
     * attribute still in the model.
     */
    private void removeAccessors(StringBuilder source, EntityModel entity, Collection<String> removedAttrNames) {
        Set<String> removedMethods = new HashSet<>();
        for (String attrName : removedAttrNames) {
            String capitalized = capitalize(attrName);
            removedMethods.add("get" + capitalized);
            removedMethods.add("is" + capitalized);
            removedMethods.add("set" + capitalized);
        }
        for (AbstractMetaData attr : entity.getAttributes()) {
            if (attr.isReadOnly()) {
                String name = capitalize(attr.getName());
                removedMethods.add("set" + name);
            }
        }
        removeMethods(source, entity, removedMethods);
    }

    /**
     * Deletes source methods bottom-up, removing every overload with a listed name, then drops
     * model methods with those names.
     */
    private void removeMethods(StringBuilder source, EntityModel entity, Collection<String> removedMethodNames) {
        List<AstNode> methodNodes = AstNodeNames.getClassNode(rootNode(source)).findChildren(TokenType.ofType(9));

        for (int i = methodNodes.size() - 1; i >= 0; --i) {
            AstNode node = methodNodes.get(i);
            if (removedMethodNames.contains(AstNodeNames.getName(node))) {
                source.delete(AstNodeNames.getStartPosition(source, node), AstNodeNames.getEndPosition(source, node));
            }
        }
        List<MethodModel> methods = new LinkedList<>();
        for (MethodModel method : entity.getMethods()) {
            if (removedMethodNames.contains(method.getName())) {
                methods.add(method);
            }
        }
        entity.getMethods().removeAll(methods);
    }

    public void removeMembers(EntityModel entity, Collection<String> removedMethods) {
        StringBuilder source = new StringBuilder(entity.getSource());
        removeMethods(source, entity, removedMethods);
        entity.setSource(source.toString());
    }

    /**
     * "name" becomes "Name", "x" becomes "X", and "" stays "".
     */
    private String capitalize(String name) {
        return name.length() > 1 ? Character.toUpperCase(name.charAt(0)) + name.substring(1) : name.toUpperCase();
    }

    /**
     * "FullName" becomes "fullName"; one-character names are lower-cased whole.
     */
    private String decapitalize(String name) {
        return name.length() > 1 ? Character.toLowerCase(name.charAt(0)) + name.substring(1) : name.toLowerCase();
    }


    /**
     * True only for exactly one token-58 child; callers refuse to delete anything else.
     */
    private boolean hasSingleDeclarator(AstNode variableDef) {
        return variableDef.findChildren(TokenType.ofType(58)).size() == 1;
    }

    private boolean hasCreateFieldAttribute(EntityModel entity, String attrName) {
        for (EntityAttribute attr : entity.getAttributes()) {
            if (attr.getName().equals(attrName) && attr.isCreateField()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each of the five interfaces is added or removed according to its entity flag.
     */
    public void syncInterfaceAnnotations(StringBuilder sourceCode, EntityModel entityModel) {
        syncInterface(sourceCode, entityModel, entityModel.isVersioned(), "com.telsaria.cuba.core.entity.Versioned");
        syncInterface(sourceCode, entityModel, entityModel.isSoftDelete(), "com.telsaria.cuba.core.entity.SoftDelete");
        syncInterface(sourceCode, entityModel, entityModel.isUpdatable(), "com.telsaria.cuba.core.entity.Updatable");
        syncInterface(sourceCode, entityModel, entityModel.isCreatable(), "com.telsaria.cuba.core.entity.Creatable");
        syncInterface(sourceCode, entityModel, entityModel.isHasUuid(), "com.telsaria.cuba.core.entity.HasUuid");
    }

    private void syncInterface(StringBuilder sourceCode, EntityModel entityModel, boolean necessaryInterface, String annotation) {
        if (necessaryInterface) {
            // Members are synced only when the helper returns true; otherwise the class is left as
            // it is.
            if (sourceHelper.addInterface(sourceCode, "", annotation)) {
                addInterfaceAnnotation(sourceCode, entityModel, annotation);
            }
        } else {
            if (sourceHelper.removeInterface(sourceCode, "", annotation)) {
                removeInterfaceAnnotation(sourceCode, entityModel, annotation);
            }
        }
    }

    /**
     * Builds the interface catalog, with the persistence flag taken from the entity. It then
     * inserts its missing fields and attributes, adds accessors whose names are not yet declared,
     * and adds the catalog's imports.
     */
    private void addInterfaceAnnotation(StringBuilder sourceCode, EntityModel entityModel, String annotation) {
        EntityCatalog entityCatalog = EntityInterfaceBuilder.forInterface(annotation, project, !entityModel.isNonPersistent());
        syncInterfaceAnnotationsValues(sourceCode, entityModel, entityCatalog.getFields(), entityCatalog.getAttributes());
        insertMembersOfAccessors(sourceCode, entityCatalog.getAccessors().values());
        sourceHelper.addImports(sourceCode, "", entityCatalog.getImports());
    }

    /**
     * Removes the interface's fields and model attributes by catalog attribute name, and its
     * accessors by name. Imports are left in place.
     */
    private void removeInterfaceAnnotation(StringBuilder sourceCode, EntityModel entityModel, String annotation) {
        EntityCatalog entityCatalog = EntityInterfaceBuilder.forInterface(annotation, project, !entityModel.isNonPersistent());
        removeAttributes(sourceCode, entityModel, entityCatalog.getAttributes().keySet());
        removeMethods(sourceCode, entityModel, entityCatalog.getAccessors().keySet());
    }

    public void syncClassAnnotations(StringBuilder source, EntityModel entity) {
        updateEntity(source, entity);
        updateMappedSuperclass(source, entity);
        updateTable(source, entity);
        updateDiscriminatorValue(source, entity);
        updateEmbeddable(source, entity);
        updateKeyAnnotations(source, entity);
        updateMetaClassAnnotation(source, entity);
        updateNamePatternAnnotation(source, entity);
        updateExtends(source, entity);
        updateAttributeOverridesAnnotation(source, entity);
        updateDesignSupport(source, entity);
    }

    /**
     * Adds the annotation and its three imports only when the class has none; an existing
     * AttributeOverrides annotation is not rewritten.
     */
    private void updateAttributeOverridesAnnotation(StringBuilder source, EntityModel entity) {
        if (entity.getAttributeOverrides().isEmpty()) {
            return;
        }
        AstNode root = rootNode(source);
        AstNode classBody = root.findChild(TokenType.ofType(14))
                .findChild(TokenType.ofType(5));

        AstNode attributeOverridesNode = classBody.findDescendant(TokenType.withText("AttributeOverrides")).getParent();
        if (attributeOverridesNode == AstNode.NONE) {
            source.insert(classBody.range(source).getStart(), attributeOverridesAnnotation(entity));
            sourceHelper.addImports(source, root, Arrays.asList("javax.persistence.AttributeOverrides",
                    "javax.persistence.AttributeOverride", "javax.persistence.Column"));
        }
    }

    private void updateMetaClassAnnotation(StringBuilder source, EntityModel entity) {
        AstNode classBody = rootNode(source).findChild(TokenType.ofType(14))
                .findChild(TokenType.ofType(5));

        AstNode metaClassNode = classBody.findDescendant(TokenType.withText("MetaClass"))
                .getParent();

        if (metaClassNode == AstNode.NONE) {
            if (entity.isMetaClass()) {
                source.insert(classBody.range(source).getStart(),
                        AnnotationHandlerFactory.annotation("MetaClass", "name",
                                AnnotationHandlerFactory.quote(entity.getName())) + '\n');
                sourceHelper.addImport(source, "", "com.telsaria.chile.core.annotations.MetaClass");
            }
        } else {
            if (!entity.isMetaClass()) {
                AstNodeNames.deleteAnnotation(metaClassNode, source);
            } else {
                // A name value whose text is null is treated as "", so any non-empty entity name
                // causes an update.
                String name = findAttributeNode(metaClassNode, "name").getText();
                if (name != null)
                    name = AstNodeNames.unquote(name);
                else
                    name = "";
                if (!name.equals(entity.getName())) {
                    setAnnotationParameter(source, metaClassNode, "name",
                            AnnotationHandlerFactory.quote(entity.getName()));
                }
            }
        }
    }

    /**
     * An existing NamePattern gets its value replaced, or is deleted when the model pattern is
     * empty. A new one is added only for a non-empty pattern.
     */
    private void updateNamePatternAnnotation(StringBuilder source, EntityModel entity) {
        AstNode classBody = rootNode(source).findChild(TokenType.ofType(14))
                .findChild(TokenType.ofType(5));

        AstNode namePatternNode = classBody.findDescendant(TokenType.withText("NamePattern"))
                .getParent();

        if (namePatternNode != AstNode.NONE) {
            if (!Strings.isNullOrEmpty(entity.getNamePattern())) {
                setValueAttribute(namePatternNode, source, entity.getNamePattern());
            } else {
                AstNodeNames.deleteAnnotation(namePatternNode, source);
            }
        } else {
            if (!Strings.isNullOrEmpty(entity.getNamePattern())) {
                source.insert(classBody.range(source).getStart(),
                        AnnotationHandlerFactory.annotation("NamePattern",
                                AnnotationHandlerFactory.quote(Strings.nullToEmpty(entity.getNamePattern()))) + "\n");
                sourceHelper.addImport(source, "", "com.telsaria.chile.core.annotations.NamePattern");
            }
        }
    }

    /**
     * The three helpers edit existing Inheritance, DiscriminatorColumn and PrimaryKeyJoinColumn
     * annotations in place. They collect new annotations in content and their imports in annList,
     * which are written afterwards at the modifiers' start in HashSet order.
     */
    private void updateKeyAnnotations(StringBuilder source, EntityModel entity) {
        Set<String> annList = new HashSet<>();
        Set<String> content = new HashSet<>();
        updateInheritance(source, entity, annList, content);
        updateDiscriminatorColumn(source, entity, annList, content);
        updatePrimaryKeyJoinColumn(source, entity, annList, content);

        AstNode rootNode = rootNode(source);
        int pos = rootNode.findChild(TokenType.ofType(14))
                .findChild(TokenType.ofType(5)).range(source).getStart();
        for (String attr : content) {
            source.insert(pos, attr + "\n");
        }
        sourceHelper.addImports(source, rootNode, annList);
    }

    /**
     * Sets or removes name and referencedColumnName. When both are empty, the annotation is found
     * again in the edited text and deleted. A new annotation gets its parameters as alternating
     * key and value items.
     */
    private void updatePrimaryKeyJoinColumn(StringBuilder source, EntityModel entity, Set<String> annList, Set<String> content) {
        AstNode primaryKeyJoinColumnNode = sourceHelper
                .findClassAnnotation(source.toString(), "", "PrimaryKeyJoinColumn");
        if (primaryKeyJoinColumnNode != null) {
            boolean toDelete = true;
            if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
                toDelete = false;
                setAnnotationParameter(source, primaryKeyJoinColumnNode, "name",
                        "\"" + entity.getPrimaryKeyJoinColumnName() + "\"");
            } else {
                removeAnnotationParameter(source, primaryKeyJoinColumnNode, "name");
            }

            if (!Strings.isNullOrEmpty(entity.getPrimaryKeyReferencedColumnName())) {
                toDelete = false;
                setAnnotationParameter(source, primaryKeyJoinColumnNode, "referencedColumnName",
                        "\"" + entity.getPrimaryKeyReferencedColumnName() + "\"");
            } else {
                removeAnnotationParameter(source, primaryKeyJoinColumnNode, "referencedColumnName");
            }
            if (toDelete) {
                primaryKeyJoinColumnNode = sourceHelper.findClassAnnotation(source.toString(), "", "PrimaryKeyJoinColumn");
                AstNodeNames.deleteAnnotation(primaryKeyJoinColumnNode, source);
            }
        } else {
            List<String> parameters = new LinkedList<>();
            if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
                parameters.add("name");
                parameters.add("\"" + entity.getPrimaryKeyJoinColumnName() + "\"");
            }
            if (!Strings.isNullOrEmpty(entity.getPrimaryKeyReferencedColumnName())) {
                parameters.add("referencedColumnName");
                parameters.add("\"" + entity.getPrimaryKeyReferencedColumnName() + "\"");
            }
            if (!parameters.isEmpty()) {
                content.add(AnnotationHandlerFactory.annotation("PrimaryKeyJoinColumn",
                        parameters.toArray()));
                annList.add("javax.persistence.PrimaryKeyJoinColumn");
            }
        }
    }

    private void updateDiscriminatorColumn(StringBuilder source, EntityModel entity, Set<String> annList, Set<String> content) {

        String discriminatorColumn = entity.getDiscriminatorColumnName();
        AstNode discriminatorColumnNode = sourceHelper
                .findClassAnnotation(source.toString(), "", "DiscriminatorColumn");
        if (discriminatorColumnNode != null) {
            boolean toDelete = true;
            if (!Strings.isNullOrEmpty(discriminatorColumn)) {
                toDelete = false;
                setAnnotationParameter(source, discriminatorColumnNode, "name",
                        "\"" + discriminatorColumn + "\"");
                // Found again because setAnnotationParameter changed the text the earlier node
                // came from.
                discriminatorColumnNode = sourceHelper.findClassAnnotation(source.toString(), "",
                        "DiscriminatorColumn");
            } else {
                removeAnnotationParameter(source, discriminatorColumnNode, "name");
                discriminatorColumnNode = sourceHelper.findClassAnnotation(source.toString(), "",
                        "DiscriminatorColumn");
            }

            // The value is written as "DiscriminatorType." plus the type's toString, for example
            // DiscriminatorType.STRING. Only a newly created annotation queues the
            // DiscriminatorType import.
            if (entity.getDiscriminatorType() != null) {
                toDelete = false;
                setAnnotationParameter(source, discriminatorColumnNode, "discriminatorType",
                        "DiscriminatorType." + entity.getDiscriminatorType()
                                .toString());
            } else {
                removeAnnotationParameter(source, discriminatorColumnNode, "discriminatorType");
            }
            if (toDelete) {
                discriminatorColumnNode = sourceHelper.findClassAnnotation(source.toString(), "", "DiscriminatorColumn");
                AstNodeNames.deleteAnnotation(discriminatorColumnNode, source);
            }
        } else {
            List<String> parameters = new LinkedList<>();
            if (!Strings.isNullOrEmpty(discriminatorColumn)) {
                parameters.add("name");
                parameters.add("\"" + discriminatorColumn + "\"");
            }
            if (entity.getDiscriminatorType() != null) {
                parameters.add("discriminatorType");
                parameters.add("DiscriminatorType." + entity.getDiscriminatorType()
                        .toString());
                annList.add("javax.persistence.DiscriminatorType");
            }
            if (!parameters.isEmpty()) {
                content.add(AnnotationHandlerFactory.annotation("DiscriminatorColumn",
                        parameters.toArray()));
                annList.add("javax.persistence.DiscriminatorColumn");
            }
        }
    }

    /**
     * An existing Inheritance annotation gets "strategy = InheritanceType.X" set, or is deleted
     * when the model has no strategy. Only a new annotation queues its imports.
     */
    private void updateInheritance(StringBuilder source, EntityModel entity, Set<String> annList, Set<String> content) {
        AstNode inheritanceNode = sourceHelper.findClassAnnotation(source.toString(), "",
                "Inheritance");
        if (inheritanceNode != null) {
            if (entity.getInheritanceType() != null) {
                setAnnotationParameter(source, inheritanceNode, "strategy",
                        "InheritanceType." + entity.getInheritanceType());
            } else {
                AstNodeNames.deleteAnnotation(inheritanceNode, source);
            }
        } else {
            if (entity.getInheritanceType() != null) {
                content.add(AnnotationHandlerFactory.annotation("Inheritance", "strategy",
                        "InheritanceType." + entity.getInheritanceType()));
                annList.add("javax.persistence.InheritanceType");
                annList.add("javax.persistence.Inheritance");
            }
        }
    }

    private void updateEmbeddable(StringBuilder source, EntityModel entity) {
        AstNode classBody = rootNode(source).findChild(TokenType.ofType(14))
                .findChild(TokenType.ofType(5));

        AstNode embeddableNode = classBody.findDescendant(TokenType.withText("Embeddable"))
                .getParent();

        if (embeddableNode == AstNode.NONE) {
            if (entity.isEmbeddable()) {
                source.insert(classBody.range(source).getStart(), "@Embeddable\n");
                sourceHelper.addImport(source, "", "javax.persistence.Embeddable");
            }
        } else {
            if (!entity.isEmbeddable()) {
                AstNodeNames.deleteAnnotation(embeddableNode, source);
            }
        }
    }

    /**
     * Does nothing for an entity without a parent. An existing Extends annotation has its child at
     * index 3 replaced by "Parent.class", or is deleted when the parent is not being replaced.
     */
    private void updateExtends(StringBuilder source, EntityModel entity) {
        if (entity.getParent() == null)
            return;

        AstNode classBody = rootNode(source).findChild(TokenType.ofType(14))
                .findChild(TokenType.ofType(5));

        AstNode embeddableNode = classBody.findDescendant(TokenType.withText("Extends"))
                .getParent();

        if (embeddableNode == AstNode.NONE) {
            if (entity.isReplaceParent()) {
                String annotation = String.format("@Extends(%s.class)\n", entity.getParent()
                        .getClassName());
                source.insert(classBody.range(source).getStart(), annotation);
                sourceHelper.addImport(source, "", "com.telsaria.cuba.core.entity.annotation.Extends");
            }
        } else {
            if (!entity.isReplaceParent()) {
                AstNodeNames.deleteAnnotation(embeddableNode, source);
            } else {
                AstNode classNode = embeddableNode.getChildList().get(3);
                SourceRange range = classNode.range(source);
                source.replace(range.getStart(), range.getEnd(),
                        entity.getParent().getClassName() + ".class");
                sourceHelper.addImport(source, "", "com.telsaria.cuba.core.entity.annotation.Extends");
            }
        }
    }

    /**
     * Writes the JSON into the annotation's value with its double quotes turned into single
     * quotes, so {"a":1} becomes "{'a':1}". A null or empty object deletes the annotation.
     */
    private void updateDesignSupport(StringBuilder source, EntityModel entity) {
        AstNode classBody = rootNode(source).findChild(TokenType.ofType(14))
                .findChild(TokenType.ofType(5));

        AstNode designSupportNode = classBody.findDescendant(TokenType.withText("DesignSupport"))
                .getParent();

        JSONObject designSupport = getDesignSupportJson(entity);

        if (designSupportNode == AstNode.NONE) {
            if (designSupport != null && designSupport.length() != 0) {
                source.insert(classBody.range(source).getStart(),
                        String.format("@DesignSupport(\"%s\")\n", designSupport.toString()
                                .replace('\"', '\'')));
                sourceHelper.addImport(source, "", "com.telsaria.cuba.core.global.DesignSupport");
            }
        } else {
            if (designSupport == null || designSupport.length() == 0) {
                AstNodeNames.deleteAnnotation(designSupportNode, source);
            } else {
                setValueAttribute(designSupportNode, source, designSupport.toString()
                        .replace('\"', '\''));
                sourceHelper.addImport(source, "", "com.telsaria.cuba.core.global.DesignSupport");
            }
        }
    }

    /**
     * Returns the entity's object unchanged when it has no generateDdl key. Otherwise it returns a
     * copy with every key, and drops generateDdl when the table name is blank or the table already
     * exists.
     */
    @Nullable
    private JSONObject getDesignSupportJson(EntityModel entity) {
        JSONObject designSupport = entity.getDesignSupport();
        if (designSupport == null) {
            return null;
        }

        if (!designSupport.has("generateDdl")) {
            return designSupport;
        }

        List<String> ddlAttributes = new ArrayList<>(designSupport.keySet());

        String[] keys = new String[ddlAttributes.size()];
        for (int i = 0; i < ddlAttributes.size(); i++) {
            if (ddlAttributes.get(i) instanceof String) {
                keys[i] = (String) ddlAttributes.get(i);
            }
        }

        // A copy, so removing generateDdl below leaves the entity's own JSONObject untouched.
        JSONObject designSupportWithoutDDLScripts = new JSONObject(designSupport, keys);

        String table = entity.getTable();

        if (StringUtils.isBlank(table) || BaseEntityLookup.isExistingTable(project, table, entity.isImported())) {
            designSupportWithoutDDLScripts.remove("generateDdl");
        }

        return designSupportWithoutDDLScripts;
    }

    /**
     * Adds, updates or deletes DiscriminatorValue depending on whether the entity's discriminator
     * is empty.
     */
    private void updateDiscriminatorValue(StringBuilder source, EntityModel entity) {
        AstNode classBody = rootNode(source).findChild(TokenType.ofType(14))
                .findChild(TokenType.ofType(5));

        AstNode discriminatorValueNode = classBody.findDescendant(TokenType.withText("DiscriminatorValue"))
                .getParent();

        if (discriminatorValueNode == AstNode.NONE) {
            if (!Strings.isNullOrEmpty(entity.getDiscriminator())) {
                source.insert(classBody.range(source).getStart(),
                        String.format("@DiscriminatorValue(\"%s\")\n", entity.getDiscriminator()));
                sourceHelper.addImport(source, "", "javax.persistence.DiscriminatorValue");
            }
        } else {
            if (Strings.isNullOrEmpty(entity.getDiscriminator())) {
                AstNodeNames.deleteAnnotation(discriminatorValueNode, source);
            } else {
                setValueAttribute(discriminatorValueNode, source, entity.getDiscriminator());
                sourceHelper.addImport(source, "", "javax.persistence.DiscriminatorValue");
            }
        }
    }

    /**
     * Uses an explicit value parameter, or else the first child of the token-28 child, and
     * replaces it with the quoted text. Returns without change when neither is found.
     */
    private void setValueAttribute(AstNode annotation, StringBuilder source, String value) {
        AstNode valueunit = findAttributeNode(annotation, "value");
        if (valueunit == AstNode.NONE) {
            valueunit = annotation.findChild(TokenType.ofType(28)).getFirstChild();
        }
        if (valueunit == AstNode.NONE) {
            return;
        }
        SourceRange range = valueunit.range(source);
        source.replace(range.getStart(), range.getEnd(),
                "\"" + value + "\"");
    }

    private void updateTable(StringBuilder source, EntityModel entity) {
        AstNode classBody = rootNode(source).findChild(TokenType.ofType(14))
                .findChild(TokenType.ofType(5));

        AstNode tableNode = classBody.findDescendant(TokenType.withText("Table"))
                .getParent();

        if (tableNode == AstNode.NONE) {
            if (!Strings.isNullOrEmpty(entity.getTable())) {
                int insertPosition = classBody.range(source).getStart();
                String indexes = "";
                String uniqueConstraints = "";
                if (!entity.getIndexes().isEmpty()) {
                    indexes = ", indexes = " + indexesToString(entity.getIndexes());
                    sourceHelper.addImport(source, "", "javax.persistence.Index");
                }
                if (!entity.getUniqueConstraints().isEmpty()) {
                    uniqueConstraints = ", uniqueConstraints = " +
                            uniqueConstraintsToString(entity.getUniqueConstraints());
                    sourceHelper.addImport(source, "", "javax.persistence.UniqueConstraint");
                }
                source.insert(insertPosition,
                        String.format("@Table(name = \"%s\"%s%s)\n", entity.getTable(), indexes,
                                uniqueConstraints));
                sourceHelper.addImport(source, "", "javax.persistence.Table");
            }
        } else {
            if (Strings.isNullOrEmpty(entity.getTable())) {
                AstNodeNames.deleteAnnotation(tableNode, source);
            } else {
                SourceRange r = findAttributeNode(tableNode, "name").range(source);

                source.replace(r.getStart(), r.getEnd(), "\"" + entity.getTable() + "\"");
                sourceHelper.addImport(source, "", "javax.persistence.Table");
                removeAnnotationParameter(source, tableNode, "indexes");
                removeAnnotationParameter(source, tableNode, "uniqueConstraints");
                if (!entity.getIndexes().isEmpty()) {
                    setAnnotationParameter(source, tableNode, "indexes",
                            indexesToString(entity.getIndexes()));
                    sourceHelper.addImport(source, "", "javax.persistence.Index");
                }
                if (!entity.getUniqueConstraints().isEmpty()) {
                    setAnnotationParameter(source, tableNode, "uniqueConstraints",
                            uniqueConstraintsToString(entity.getUniqueConstraints()));
                    sourceHelper.addImport(source, "", "javax.persistence.UniqueConstraint");
                }
            }
        }
    }

    private String indexesToString(List<IndexInfo> indexes) {
        StringBuilder result = new StringBuilder("{\n");
        Iterator<IndexInfo> it = indexes.iterator();
        while (it.hasNext()) {
            IndexInfo index = it.next();
            String columnList = StringUtils.join(index.getAttributes(), ", ");
            result.append(String.format("    @Index(name = \"%s\", columnList = \"%s\")",
                    index.getName(), columnList));
            if (it.hasNext()) {
                result.append(",\n");
            }
        }
        result.append("\n}");
        return result.toString();
    }

    private String uniqueConstraintsToString(List<IndexInfo> constraints) {
        StringBuilder result = new StringBuilder("{\n");
        Iterator<IndexInfo> it = constraints.iterator();
        while (it.hasNext()) {
            IndexInfo constraint = it.next();
            result.append(String
                    .format("    @UniqueConstraint(name = \"%s\", columnNames = {",
                            constraint.getName()));
            Iterator<String> attrsIt = constraint.getAttributes().iterator();
            while (attrsIt.hasNext()) {
                String attr = attrsIt.next();
                // Column names are upper-cased unless they contain a double quote: "code" becomes
                // "CODE", while a name holding a quote character is kept as written.
                result.append("\"")
                        .append(attr.contains("\"") ? attr : attr.toUpperCase())
                        .append("\"");
                if (attrsIt.hasNext()) {
                    result.append(", ");
                }
            }
            result.append("})");
            if (it.hasNext()) {
                result.append(",\n");
            }
        }
        result.append("\n}");
        return result.toString();
    }

    private void updateEntity(StringBuilder source, EntityModel entity) {
        AstNode classBody = rootNode(source).findChild(TokenType.ofType(14))
                .findChild(TokenType.ofType(5));

        AstNode entityNode = classBody.findDescendant(TokenType.withText("Entity"))
                .getParent();

        if (entityNode == AstNode.NONE) {
            if (!entity.isEmbeddable()
                    && !Strings.isNullOrEmpty(entity.getName())
                    && !entity.isMetaClass()
                    && !entity.isMappedSuperclass()) {
                source.insert(classBody.range(source).getStart(),
                        String.format("@Entity(name = \"%s\")\n", entity.getName()));
                sourceHelper.addImport(source, "", "javax.persistence.Entity");
            }
        } else {
            if (entity.isEmbeddable()
                    || Strings.isNullOrEmpty(entity.getName())
                    || entity.isMetaClass()
                    || entity.isMappedSuperclass()) {
                AstNodeNames.deleteAnnotation(entityNode, source);
            } else {
                SourceRange r = findAttributeNode(entityNode, "name").range(source);

                source.replace(r.getStart(), r.getEnd(), "\"" + entity.getName() + "\"");
                sourceHelper.addImport(source, "", "javax.persistence.Entity");
            }
        }
    }

    /**
     * Adds or deletes MappedSuperclass to match the entity flag; an existing one is never
     * rewritten.
     */
    private void updateMappedSuperclass(StringBuilder source, EntityModel entity) {
        AstNode classBody = rootNode(source).findChild(TokenType.ofType(14))
                .findChild(TokenType.ofType(5));

        AstNode superclassNode = classBody.findDescendant(TokenType.withText("MappedSuperclass"))
                .getParent();

        if (superclassNode == AstNode.NONE) {
            if (entity.isMappedSuperclass()) {
                source.insert(classBody.range(source).getStart(), "@MappedSuperclass\n");
                sourceHelper.addImport(source, "", "javax.persistence.MappedSuperclass");
            }
        } else {
            if (!entity.isMappedSuperclass()) {
                AstNodeNames.deleteAnnotation(superclassNode, source);
            }
        }
    }

    /**
     * Takes the first descendant whose text equals the key, moves two siblings on, and returns
     * that node's first child, which callers use as the value. For "value" with no explicit key,
     * it follows the last children of the token-28 child down to a leaf.
     */
    @Nonnull
    private AstNode findAttributeNode(AstNode annotation, String attrName) {
        AstNode r = annotation.findDescendant(TokenType.withText(attrName));
        if (r == AstNode.NONE && attrName.equals("value")) {
            AstNode unit = annotation.findChild(TokenType.ofType(28));
            return lastSibling(unit);
        }
        return r.getNextSibling().getNextSibling().getFirstChild();
    }

    /**
     * Follows getLastChild down until a node has no children, and returns that leaf.
     */
    private AstNode lastSibling(AstNode node) {
        if (node == AstNode.NONE)
            return node;
        for (; node.getLastChild() != AstNode.NONE; node = node.getLastChild()) ;
        return node;
    }

    /**
     * Maps each JoinColumn's name to its referencedColumnName; a repeated name keeps the last
     * value.
     */
    public Map<String, String> joinColumnsMap(AstNode annotation) {
        Map<String, String> map = new LinkedHashMap<>();
        Set<AstNode> columns = new LinkedHashSet<>(annotation.findDescendants(TokenType.withText("JoinColumn")));
        for (AstNode column : columns) {
            AstNode columnAnnotation = column.getParent();
            if (columnAnnotation == AstNode.NONE) {
                continue;
            }
            String key = AstNodeNames.unquote(findAttributeNode(columnAnnotation, "name").getText());

            String value = AstNodeNames.unquote(findAttributeNode(columnAnnotation, "referencedColumnName")
                    .getText());
            map.put(key, value);
        }
        return map;
    }

    /**
     * Maps each override's name to the name inside its nested column, or joinColumns for
     * association overrides.
     */
    public Map<String, String> overridesMap(AstNode annotation, boolean forAssociations) {
        Map<String, String> map = new LinkedHashMap<>();
        String type = forAssociations ? "AssociationOverride" : "AttributeOverride";
        Set<AstNode> overrides = new LinkedHashSet<>(annotation.findDescendants(TokenType.withText(type)));
        for (AstNode override : overrides) {
            AstNode overrideAnnotation = override.getParent();
            if (overrideAnnotation == AstNode.NONE) {
                continue;
            }
            String joinColumnNodeName = forAssociations ? "joinColumns" : "column";
            String key = AstNodeNames.unquote(findAttributeNode(overrideAnnotation, "name").getText());
            AstNode columnNode = findAttributeNode(overrideAnnotation, joinColumnNodeName);
            String value = AstNodeNames.unquote(
                    columnNode.getParent().findDescendant(TokenType.withText("name")).getNextSibling()
                            .getNextSibling().getFirstChild().getText());
            map.put(key, value);
        }
        return map;
    }

    /**
     * Parses the whole buffer on every call; callers rely on it to get offsets that match the text
     * after their last edit.
     */
    private AstNode rootNode(StringBuilder source) {
        return sourceHelper.parseRoot(source.toString(), "");
    }

    private static boolean hasTransientAnnotation(AstNode variableDef) {
        return hasNodeType(variableDef, 64);
    }

    private static boolean hasIdAnnotation(AstNode variableDef) {
        return hasNodeType(variableDef, 39);
    }

    private static boolean hasOtherAnnotation(AstNode variableDef) {
        return hasNodeType(variableDef, 65);
    }

    /**
     * Checks whether the declaration's token-5 child holds a child of the given token type; the
     * three methods above only fix that type.
     */
    private static boolean hasNodeType(AstNode variableDef, int type1) {
        AstNode modifiers = variableDef.findChild(TokenType.ofType(5));
        return modifiers.findChild(TokenType.ofType(type1)) != AstNode.NONE;
    }

    /**
     * Returns the first attribute with exactly this name, or null.
     */
    private static EntityAttribute findAttribute(EntityModel entity, String name) {
        for (EntityAttribute attr : entity.getAttributes()) {
            if (attr.getName().equals(name)) {
                return attr;
            }
        }

        return null;
    }

    /**
     * Finds the same annotation again in a fresh parse, using its first matching child's name, its
     * parent's name and its own name, so later edits get offsets that fit the current text.
     */
    private AstNode findAnnotationNode(StringBuilder source, AstNode node) {
        String text = AstNodeNames.getName(findFirstChild(node));
        String valueString = AstNodeNames.getName(node.getParent());
        String name = AstNodeNames.getName(node);
        return rootNode(source).findDescendant(new EntityMatchPredicate(this, text, valueString, name));
    }

    /**
     * Returns the first child accepted by IdTypePredicate, or AstNode.NONE when none is.
     */
    final AstNode findFirstChild(AstNode node) {
        return Iterables.find(node.getChildren(), new IdTypePredicate(this), AstNode.NONE);
    }
}
