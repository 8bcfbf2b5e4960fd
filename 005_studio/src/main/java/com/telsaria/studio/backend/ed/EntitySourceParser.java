/*
 * Keeps a Java entity's source text and its in-memory Entity model in step, in both directions.
 * sourceToAttributes parses the source into an AST, lets EntityLoadVisitor fill the model, and
 * then settles read-only, enum, association and datatype settings for each attribute.
 * attributesToSource and the smaller public edit methods go the other way: they rewrite a
 * StringBuilder copy of the source and store it back with setSource. Most steps find their nodes
 * by reparsing the current text through getRootNode or reloadAnnotationNode, because each
 * insertion or deletion shifts the offsets that older nodes point at. For the same reason, several
 * batches of edits are applied from the last node to the first. The annotation generators in the
 * static attrAnnotations map decide which field annotations are inserted, rewritten or dropped.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicate;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.PreOrderTraversal;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.ed.annotation.attr.AssociationOverridesAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.AttributeOverridesAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.JoinColumnsAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.MetaPropertyAnnotation;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.entitydesigner.TypeNodePredicate;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.exceptions.ParseException;
import com.telsaria.studio.common.model.AccessModifier;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EnumSimpleDatatype;
import com.telsaria.studio.common.model.Index;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.UnknownDatatype;
import com.telsaria.studio.common.model.annotation.JoinColumn;
import com.telsaria.studio.common.model.annotation.JoinTable;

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

/**
 * The public methods that take an Entity work on a StringBuilder copy of its source and call
 * setSource only after every edit has succeeded, so an exception leaves the stored source as it
 * was. The public methods that take a StringBuilder edit that builder in place.
 */
public class EntitySourceParser {

    Logger log = LoggerFactory.getLogger(EntitySourceParser.class);

    /**
     * Annotation generators keyed by annotation identifier, looked up both with fixed keys such as
     * "Transient" or "MetaProperty" and with identifiers read from the source. The map is static
     * but is filled by the constructor, so each new instance replaces it for all instances.
     */
    private static Map<String, Annotation> attrAnnotations;

    /**
     * Placeholders: %1$s is the capitalised attribute name, %2$s the returned expression and %3$s
     * the type. For example ("Name", "name", "String") gives "public String getName() { return
     * name; }". A null %2$s formats as "return null;".
     */
    private static final String GETTER_TEMPLATE =
            "    public %3$s get%1$s() {\n        return %2$s;\n    }";

    /**
     * Same placeholders as the getter; the parameter has the field's own name, so the body assigns
     * this.name = name.
     */
    private static final String SETTER_TEMPLATE =
            "    public void set%1$s(%3$s %2$s) {\n" +
                    "        this.%2$s = %2$s;\n    }";
    /**
     * Takes the parameter name from %4$s instead of the field name. fieldsToSource uses it for the
     * overriding setId: with ("Id", "code", "String", "id") it gives setId(String id) { this.code
     * = id; }.
     */
    private static final String SETTER_TEMPLATE_INHERITED =
            "    public void set%1$s(%3$s %4$s) {\n" +
                    "        this.%2$s = %4$s;\n    }";

    /**
     * The field holds the enum's id, and the getter turns it back into the enum through the enum
     * type's static fromId, returning null when the field is null.
     */
    private static final String ENUM_GETTER_TEMPLATE =
            "    public %3$s get%1$s() {\n" +
                    "        return %2$s == null ? null : %3$s.fromId(%2$s);\n" +
                    "    }";

    /**
     * Stores only getId() of the passed enum, or null, into the field, which mirrors
     * ENUM_GETTER_TEMPLATE.
     */
    private static final String ENUM_SETTER_TEMPLATE =
            "    public void set%1$s(%3$s %2$s) {\n" +
                    "        this.%2$s = %2$s == null ? null : %2$s.getId();\n" +
                    "    }";

    /**
     * %1$s is the class name, %2$s the name of the cast variable, and %3$s the comparison chain
     * that methodsToSource builds, which already ends with a semicolon.
     */
    public static final String EQUALS_TEMPLATE =
            "    @Override" +
                    "\n    public boolean equals(Object o) {" +
                    "\n        if (this == o) return true;" +
                    "\n        if (o == null || getClass() != o.getClass()) return false;" +
                    "\n        %1$s %2$s = (%1$s) o;" +
                    "\n        return %3$s" +
                    "\n    }";

    /**
     * %1$s is the comma-separated list of attribute names passed to Objects.hash.
     */
    public static final String HASH_CODE_TEMPLATE =
            "    @Override" +
                    "\n    public int hashCode() {" +
                    "\n        return Objects.hash(%1$s);" +
                    "\n    }";

    /**
     * Collaborators supplied once through the constructor. javaParser does most of the
     * source-level work: reparsing, resolving imports, adding imports and interfaces, and setting
     * the ancestor.
     */
    private AstGenerator astGenerator;
    private JavaParser javaParser;
    private TypeHandler typeHandler;
    private Project project;

    /**
     * Fully qualified annotation names. The import calls in this class use EXTENDS_FQN and
     * DESIGN_SUPPORT_FQN.
     */
    public static final String EXTENDS_FQN = "com.telsaria.cuba.core.entity.annotation.Extends";
    public static final String DISCRIMINATOR_VALUE_FQN = "javax.persistence.DiscriminatorValue";
    public static final String DESIGN_SUPPORT_FQN = "com.telsaria.cuba.core.global.DesignSupport";
    public static final String TABLE_FQN = "javax.persistence.Table";
    public static final String ENTITY_FQN = "javax.persistence.Entity";
    public static final String MAPPED_SUPERCLASS_FQN = "javax.persistence.MappedSuperclass";

    public EntitySourceParser(AstGenerator astGenerator, JavaParser javaParser, TypeHandler typeHandler, Project project) {
        this.astGenerator = astGenerator;
        this.javaParser = javaParser;
        this.typeHandler = typeHandler;
        this.project = project;
        // Assigns the static map, so instances built for different projects share whichever map
        // was loaded last.
        this.attrAnnotations = AnnotationHelper.getAttrAnnotations(project);
    }

    /**
     * Method generates entity attributes based on it's source.
     * Only entity fields are processed so calling this method
     * we should be sure entity source doesn't contain syntax errors.
     *
     * @param entity
     */
    public void sourceToAttributes(Entity entity) {
        try {
            // Resets the model first so that values from a previous parse cannot survive into this
            // one. The visitor below fills everything in again from the current source.
            clearEntityFields(entity);

            // The source is parsed with an empty name, and the wrapped root has no parent node.
            AST ast = astGenerator.generate(new StringReader(entity.getSource()), "", SourceType.JAVA);
            AstNode root = astGenerator.wrap(ast, null);

            // The visitor receives this parser as well as the project and the entity, and fills
            // entity attributes, methods and class-level settings as the pre-order traversal
            // reaches each node.
            EntityLoadVisitor loadVisitor = new EntityLoadVisitor(project, entity, this);

            PreOrderTraversal traversal = new PreOrderTraversal(loadVisitor);
            traversal.process(root);

            // Parent package and class name come from the ancestor that javaParser reports for the
            // source, not from the traversal.
            loadParentInfo(entity);

            // A copy is iterated, so changes that the loop body makes to getAttributes() cannot
            // disturb the iteration.
            for (EntityAttribute attr : new ArrayList<>(entity.getAttributes())) {
                Method setter = getSetter(entity, attr);
                // Only a parsed method named "set" plus the capitalised attribute name counts as a
                // setter, so a field with a getter but no such method becomes read-only.
                if (setter == null) {
                    attr.setReadOnly(true);
                }

                // checkAssociationForTransient returns early for attributes where isEnum() is
                // true, so the two enum checks must run before it.
                checkEnumForTransient(entity, attr);
                checkEnum(entity, root, attr);
                checkAssociationForTransient(entity, attr);

                // A non-persistent entity has no columns, so each of its attributes is marked
                // transient regardless of what the source says.
                if (entity.isNonPersistent()) {
                    attr.setTransient(true);
                }

                // A null datatype means the type could not be resolved. That case falls through to
                // UnknownDatatype with DATATYPE mapping, and modifyAttribute then leaves such
                // attributes untouched.
                Datatype t = typeHandler.toDatatype(attr, entity);
                if (t != null) {
                    attr.setType(t);

                    //handling custom datatype attribute
                    if (t instanceof CustomDatatype) {
                        attr.setMappingType(EntityAttribute.MappingType.DATATYPE);
                    }
                    // Handling associations
                    if (attr.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
                        // A composition is kept only for ONE_TO_MANY, or for ONE_TO_ONE when
                        // platform_6_6_plus is true for the project's base group; all other
                        // cardinalities are demoted. For example, a MANY_TO_ONE composition
                        // becomes ASSOCIATION, and so does ONE_TO_ONE when that check is false.
                        if (attr.getCardinality() != EntityAttribute.Cardinality.ONE_TO_MANY &&
                                (!BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup())
                                || attr.getCardinality()  != EntityAttribute.Cardinality.ONE_TO_ONE)) {
                            attr.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
                        }
                    }
                } else {
                    attr.setType(UnknownDatatype.INSTANCE);
                    attr.setMappingType(EntityAttribute.MappingType.DATATYPE);
                }
                // Runs for every attribute, including those just given UnknownDatatype.
                typeHandler.processTargetEntityType(attr, entity);
            }
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown unchecked with the entity FQN, so callers
            // see which entity failed to parse.
            throw new RuntimeException("Exception while parsing entity - " + entity.getFqn(), e);
        }
    }

    /**
     * Only transient attributes without their own field (createField false) are examined. Such an
     * attribute becomes ENUM when its type resolves to a project enum or to an enum nested in this
     * entity. Example: in entity com.a.Order a type "Status" with no package is first resolved
     * through the source's imports, and then looked up as the nested enum "com.a.Order.Status".
     */
    private void checkEnumForTransient(Entity entity, EntityAttribute attr) {
        if (!attr.isTransient() || attr.isCreateField()) {
            return;
        }

        Datatype datatype = attr.getType();
        String datatypeClassName = datatype.getClassName();
        String typeFqn;
        if (Strings.isNullOrEmpty(datatype.getPackageName())) {
            typeFqn = javaParser.getFQNType(datatypeClassName, entity.getSource(), "");
        } else {
            typeFqn = datatype.getFqn();
        }

        Datatype found = project.getEnum(typeFqn);

        if (found == null) {
            found = entity.getNestedEnum(entity.getPackageName() + "." + entity.getClassName() + "." +
                    datatypeClassName);
        }
        if (found != null) {
            attr.setMappingType(EntityAttribute.MappingType.ENUM);
        }
    }

    /**
     * The condition admits every transient attribute, plus meta-property attributes of a
     * meta-class entity. Any such attribute whose type is not a basic datatype becomes an
     * association. Splitting the class name on angle brackets separates a generic: "List<Order>"
     * yields two parts and so ONE_TO_MANY, while "Order" yields one part and so MANY_TO_ONE.
     */
    private void checkAssociationForTransient(Entity entity, EntityAttribute attr) {
        if (attr.isEnum())
            return;
        if ((entity.isMetaClass() && (attr.isMetaProperty() || attr.isTransient())) || attr.isTransient()) {
            String className = attr.getType().getClassName();

            if (Datatypes.BasicDatatype.getByClassname(className) == null) {
                attr.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
                String[] splitted = className.split("<|>");
                if (splitted.length == 1) {
                    attr.setCardinality(EntityAttribute.Cardinality.MANY_TO_ONE);
                } else {
                    attr.setCardinality(EntityAttribute.Cardinality.ONE_TO_MANY);
                }
            }
        }
    }

    /**
     * Clears the lists and resets the class-level settings. Note that discriminator and
     * primary-key join column are reset to the empty string rather than null.
     */
    private void clearEntityFields(Entity entity) {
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
     * Class and enum attributes are skipped, and so is the id of an entity with an identity id
     * type. Otherwise, a getter whose return type differs from the field type marks the field as
     * an enum stored by id. Example: field "Integer status" with getter "Status getStatus()"
     * resolving to "com.a.Status" becomes EnumSimpleDatatype("com.a", "Status"), and the Integer
     * type is kept as its attrType.
     */
    private void checkEnum(Entity entity, AstNode root, EntityAttribute attr) {
        if ((attr.isClass() || attr.isEnum())
                || (IdTypeHelper.isIdentityIdType(entity) && attr.isId())) {
            return;
        }
        Method getter = getGetter(entity, attr);
        if (getter != null) {
            String type = getter.getType();
            if (!type.equals(attr.getType().getClassName())) {
                attr.setMappingType(EntityAttribute.MappingType.ENUM);
                String fqn = javaParser.getFQNType(type, root);
                if (fqn != null) {
                    int idx = fqn.lastIndexOf('.');
                    // For an FQN without a dot, idx is -1, so the package becomes "" (Math.max
                    // guards substring) and the class is the whole string.
                    EnumSimpleDatatype enumType = new EnumSimpleDatatype(fqn.substring(0, Math.max(0, idx)), fqn.substring(idx + 1), "");
                    enumType.setAttrType(attr.getType());
                    attr.setType(enumType);
                }

            }
        }
    }

    /**
     * Example: ancestor "com.a.Base" sets class "Base" and package "com.a". A name without a dot
     * sets only the class name and leaves the package null from clearEntityFields.
     */
    private void loadParentInfo(Entity entity) {
        String ancestorFQN = javaParser.getAncestor(entity.getSource(), entity.getReference());
        if (!Strings.isNullOrEmpty(ancestorFQN)) {
            int idx = ancestorFQN.lastIndexOf('.');
            entity.setParentClassName(ancestorFQN.substring(idx + 1));
            if (idx != -1) {
                entity.setParentPackage(ancestorFQN.substring(0, idx));
            }
        }
    }

    /**
     * Matches by name only and returns the first match; parameter types are not checked, so any
     * overload counts.
     */
    private Method getSetter(Entity entity, Attribute attr) {
        String name = "set" + upperCaseFirst(attr.getName());
        for (Method m : entity.getMethods()) {
            if (name.equals(m.getName())) {
                return m;
            }
        }

        return null;
    }

    /**
     * Looks only for the "get" prefix, so a boolean accessor named "is..." is not found here.
     */
    private Method getGetter(Entity entity, Attribute attr) {
        String name = "get" + upperCaseFirst(attr.getName());
        for (Method m : entity.getMethods()) {
            if (name.equals(m.getName())) {
                return m;
            }
        }

        return null;
    }

    /**
     * Method generate attributes in the source code
     * of the entity based on it's attributes.
     *
     * @param entity
     */
    public void attributesToSource(Entity entity, boolean generateMethods) {
        long startAllTime = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder(entity.getSource());

        try {
            JavaParserHelper.packageToSource(sb, entity.getPackageName(), getRootNode(sb));

            JavaParserHelper.classNameToSource(sb, entity.getClassName(), getRootNode(sb));

            long start = System.currentTimeMillis();
            entityAnnotationsToSource(sb, entity);
            log.debug("[perf] EntitySourceParser.entityAnnotationsToSource " + (System.currentTimeMillis() - start) + " ms");

            start = System.currentTimeMillis();
            fieldsToSource(sb, entity, generateMethods);
            log.debug("[perf] EntitySourceParser.fieldsToSource " + (System.currentTimeMillis() - start) + " ms");

            methodBasedAttributesToSource(sb, entity, generateMethods);

            methodsToSource(sb, entity, generateMethods);

            parentToSource(sb, entity);

            interfacesToSource(sb, entity);
        } catch (UnsupportedOperationException e) {
            throw new ParseException(entity.getFqn(), e.getMessage());
        }
        entity.setSource(sb.toString());

        log.debug("[perf] EntitySourceParser.attributesToSource " + (System.currentTimeMillis() - startAllTime) + " ms");
    }

    @SuppressWarnings("ConstantConditions")
    private void methodBasedAttributesToSource(StringBuilder source, Entity entity, boolean generateMethods) {
        AstNode rootNode = getRootNode(source);
        AstNode objDef = JavaParserHelper.getMainObjectDefNode(rootNode);
        final List<String> existsImports = javaParser.getAllImports(rootNode);
        final Set<String> importsToInsert = new TreeSet<>();

        List<AstNode> getterNodes = objDef.findChildren(
                astNode -> {
                    // Only type-9 children of the main object definition whose identifier starts
                    // with "get" and whose annotations include MetaProperty are collected; the
                    // null check guards the predicate's nullable argument.
                    if (astNode != null && astNode.getType() == 9) {
                        String name = JavaParserHelper.getIdentifier(astNode);

                        if (name != null && name.startsWith("get")) {
                            List<AstNode> annotations = JavaParserHelper.getAnnotations(astNode);
                            return hasIdentifier(annotations, "MetaProperty");
                        }
                    }

                    return false;
            });

        List<EntityAttribute> methodBasedAttributes = entity.getAttributes()
                .stream()
                .filter(attribute -> attribute.isTransient() && !attribute.isCreateField())
                .collect(Collectors.toList());

        // Nothing to reconcile when there are neither annotated getters nor getter-only
        // attributes.
        if (getterNodes.isEmpty() && methodBasedAttributes.isEmpty()) {
            return;
        }

        Collections.reverse(getterNodes);

        // Keys strip "get" and lower-case the first letter, so "getTotalPrice" maps to
        // "totalPrice". If two getters map to the same key, the later put replaces the earlier one
        // while keeping its original position.
        Map<String, AstNode> nameToNodeMap = new LinkedHashMap<>();
        getterNodes.forEach(getterNode ->
                nameToNodeMap.put(lowerCaseFirst(JavaParserHelper.getIdentifier(getterNode).substring(3)), getterNode));

        // Collectors.toMap throws IllegalStateException if two getter-only attributes share a
        // name.
        Map<String, EntityAttribute> nameToAttributeMap = methodBasedAttributes
                .stream()
                .collect(Collectors.toMap(Attribute::getName, attribute -> attribute));

        Set<AstNode> methodNodesToRemove = new LinkedHashSet<>();
        Map<EntityAttribute, AstNode> toModify = new LinkedHashMap<>();
        // Splits the getters into those with a matching attribute, which are edited in place, and
        // orphans, which are deleted.
        nameToNodeMap.forEach((nodeName, astNode) -> {
            if (nameToAttributeMap.containsKey(nodeName)) {
                toModify.put(nameToAttributeMap.get(nodeName), astNode);
            } else {
                methodNodesToRemove.add(astNode);
            }
        });

        // modify existing nodes and remove useless methods in one pass from the bottom up, so no
        // edit shifts a getter still waiting
        final Set<String> methodNamesToRemove = new HashSet<>();
        nameToNodeMap.forEach((nodeName, astNode) -> {
            if (toModify.containsValue(astNode)) {
                modifyMethodBasedAttribute(source, entity, nameToAttributeMap.get(nodeName),
                        astNode, importsToInsert, existsImports);
            } else if (methodNodesToRemove.contains(astNode)) {
                removeNode(astNode, source);

                methodNamesToRemove.add(JavaParserHelper.getIdentifier(astNode));
            }
        });
        // Model methods are dropped only when their name was removed from the source and their
        // annotation list contains "Transient", so same-named methods without it stay in the
        // model.
        entity.getMethods().removeIf(method ->
                methodNamesToRemove.contains(method.getName()) && method.getAnnotations().contains("Transient"));

        // generate methods for attributes that haven't appropriate methods
        List<String> methodsToInsert = new LinkedList<>();
        // Attributes with no annotated getter get a generated getter with @Transient and
        // @MetaProperty, and the imports of both annotations are queued.
        for (String attrName : nameToAttributeMap.keySet()) {
            if (!nameToNodeMap.containsKey(attrName)) {
                EntityAttribute entityAttribute = nameToAttributeMap.get(attrName);
                MethodImpl getter = generateGetter(entity, entityAttribute, existsImports);
                Method method = getter.getMethod();
                if (!entity.getMethods().contains(method)) {
                    entity.getMethods().add(method);
                }
                methodsToInsert.add(getter.getImplementation());


                importsToInsert.addAll(attrAnnotations.get("Transient").getImports(entityAttribute));
                importsToInsert.addAll(attrAnnotations.get("MetaProperty").getImports(entityAttribute));
            }
        }

        // With generateMethods false, getters are still deleted or rewritten and generated getters
        // are still added to the model, but no new getter text or imports are inserted.
        if (generateMethods) {
            insertMethods(source, methodsToInsert);
            javaParser.addImports(source, "", importsToInsert);
        }
    }

    /**
     * Renames an existing annotated getter to "get" plus the attribute name, replaces its return
     * type when the type text differs, and then reconciles its annotations. Attributes of unknown
     * type are left alone.
     */
    private void modifyMethodBasedAttribute(StringBuilder source,
                                            Entity entity,
                                            EntityAttribute attribute,
                                            AstNode node,
                                            Collection<String> imports,
                                            List<String> existsImports) {
        if (attribute.isUnknownType()) {
            return; //don't touch attribute with unknown type
        }

        // The first child of the type-13 child is the span read as the return type, and the
        // type-58 child is the span read as the method name.
        AstNode typeNode = node.findChild(AstNodePredicates.type(13)).getFirstChild();
        AstNode identifierNode = node.findChild(AstNodePredicates.type(58));
        Location loc = getTypeLocation(typeNode, source);
        String oldType = source.substring(loc.getStart(), loc.getEnd()).trim();

        // modify identifier
        loc = identifierNode.getLocationIn(source);
        String oldName = source.substring(loc.getStart(), loc.getEnd()).trim();
        String newName = "get" + upperCaseFirst(attribute.getName());

        if (!oldName.equals(newName)) {
            source.replace(loc.getStart(), loc.getEnd(), newName);
        }

        //modify type
        String newType;
        // A many-cardinality class attribute is written with its collection type, e.g. collection
        // "List" and class "Order" give "List<Order>".
        if (attribute.isClass() && attribute.getCardinality().isMany()) {
            newType = attribute.getCollectionType().getClassName() + '<' + getTypeClassName(attribute, existsImports) + '>';
        } else {
            newType = getTypeClassName(attribute, existsImports);
        }

        // The type location is read again after the rename, against the current source.
        loc = getTypeLocation(typeNode, source);

        // Imports are queued only when the type text changes, and the collection type's import
        // only for many-cardinality class attributes.
        if (!oldType.equals(newType)) {
            source.replace(loc.getStart(), loc.getEnd(), newType);
            String attrTypeFqn = getTypeFqn(attribute);
            imports.add(attrTypeFqn);
            if (attribute.isClass() && attribute.getCardinality().isMany()) {
                imports.add(attribute.getCollectionType().getFqn());
            }
        }

        //modifying existing annotations
        Set<String> checked = new HashSet<>();
        // checked collects the identifiers of annotations already present, which is why the
        // existing ones must be processed before addNewAnnotations decides what is missing.
        modifyExistingAnnotations(entity, source, attribute, node, checked, imports);

        //adding new annotations
        addNewAnnotations(entity, source, attribute, node, checked, imports);
    }

    /**
     * Method creates (if they not exists) equals and hashCode methods
     * for specified entity. Also it adds necessary imports.
     */
    public void methodsToSource(StringBuilder source, Entity entity, boolean generateMethods) {
        // Nothing is generated unless generateMethods is true and the entity asks for equals and
        // hashCode.
        if (!generateMethods || !entity.hasEqualsAndHashCode()) return;

        // Only non-transient attributes with their own field take part. Collectors.toSet gives no
        // defined order, so comparisons and hash arguments need not follow declaration order.
        Set<String> attrNames = entity.getAttributes()
                .stream()
                .filter(attribute -> !attribute.isTransient() && attribute.isCreateField())
                .map(Attribute::getName)
                .collect(Collectors.toSet());

        // With no such attributes, neither method is generated.
        if (attrNames.isEmpty()) return;

        AstNode equalsNode = getMethodNode(source, "equals");
        AstNode hashCodeNode = getMethodNode(source, "hashCode");

        // If either method already exists, neither is generated, so a hand-written equals is never
        // paired with a generated hashCode.
        if ((equalsNode != null) || (hashCodeNode != null)) return;

        List<String> methodsToInsert = new LinkedList<>();

        String varName = "entity";
        StringBuilder returnImpl = new StringBuilder();
        Iterator<String> iterator = attrNames.iterator();
        // For names {name, code} the chain reads "Objects.equals(this.name, entity.name) &&\n"
        // followed by the indent and "Objects.equals(this.code, entity.code);". Only the last term
        // ends with ";", which closes the return statement in EQUALS_TEMPLATE.
        while (iterator.hasNext()) {
            if (returnImpl.length() != 0) {
                returnImpl.append("                "); //TODO generate format by project
            }
            String attrName = iterator.next();
            returnImpl.append("Objects.equals(")
                    .append("this.").append(attrName)
                    .append(", ")
                    .append(varName).append(".").append(attrName)
                    .append(")");
            if (iterator.hasNext()) {
                returnImpl.append(" &&\n"); //TODO generate format by project
            } else {
                returnImpl.append(";");
            }
        }

        String className = entity.getClassName();
        methodsToInsert.add(
                String.format(EQUALS_TEMPLATE, className, varName, returnImpl.toString()));

        methodsToInsert.add(String.format(HASH_CODE_TEMPLATE, Joiner.on(", ").join(attrNames)));

        if (!methodsToInsert.isEmpty()) {
            insertMethods(source, methodsToInsert);
            // Generated code calls java.util.Objects, so its import is added after the methods are
            // inserted.
            javaParser.addImport(source, "", "java.util.Objects");
        }
    }

    /**
     * Returns a class method with specified name or null.
     */
    @Nullable
    private AstNode getMethodNode(StringBuilder source, String methodName) {
        AstNode objDef = JavaParserHelper.getMainObjectDefNode(getRootNode(source));
        List<AstNode> methods = objDef.findChildren(AstNodePredicates.type(9));
        for (int i = methods.size() - 1; i >= 0; i--) {
            AstNode method = methods.get(i);
            if (Objects.equals(methodName, JavaParserHelper.getIdentifier(method))) {
                return method;
            }
        }
        return null;
    }

    /**
     * Method add new listener to the custom entity or report class
     * to the annotation Listeners
     *
     * @param entity     entity, report class which to add listener
     * @param identifier identifier of class to add to annotation
     */
    public void addListener(Entity entity, String identifier) {
        StringBuilder source = new StringBuilder(entity.getSource());
        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(5));
        // The Listeners identifier is searched anywhere inside the class modifiers, and its parent
        // is taken as the annotation node; the result is compared with AstNode.NOT_FOUND.
        AstNode listenersAnnotation = modifiers.find(AstNodePredicates.javaIdentifierName("Listeners")).getParent();

        if (listenersAnnotation == AstNode.NOT_FOUND) {
            addListener(modifiers, source, Arrays.asList(identifier));
        } else {
            List<String> params = JavaParserHelper.getAnnotationParamValueAll(listenersAnnotation);
            params.add(identifier);
            JavaParserHelper.removeAnnotation(listenersAnnotation, source);

            // The source is reparsed because removing the annotation shifted every offset after
            // it.
            rootNode = getRootNode(source);
            classNode = rootNode.findChild(AstNodePredicates.type(14));
            modifiers = classNode.findChild(AstNodePredicates.type(5));
            addListener(modifiers, source, params);
        }

        // The model's listener list is updated after the source edit succeeds.
        entity.getListeners().add(identifier);
        entity.setSource(source.toString());
    }

    /**
     * A single value is written without braces: ["a.B"] gives "\"a.B\"", ["a", "b"] gives {"a",
     * "b"}, and an empty list gives "".
     */
    public String getArrayParams(List<String> params) {
        Iterator<String> iterator = params.iterator();
        StringBuilder result = new StringBuilder();

        if (params.size() > 1) {
            result.append("{");
        }
        while (iterator.hasNext()) {
            result.append("\"");
            result.append(iterator.next());
            result.append("\"");

            if (iterator.hasNext()) {
                result.append(", ");
            }
        }
        if (params.size() > 1) {
            result.append("}");
        }
        return result.toString();
    }

    /**
     * Inserts the annotation on its own line at the start of the modifiers, ahead of any existing
     * annotations, and then adds the Listeners import.
     */
    public void addListener(AstNode modifiers, StringBuilder source, List<String> params) {
        Location loc = modifiers.getLocationIn(source);
        int begin = loc.getStart();
        source.insert(begin, String.format("@Listeners(%s)\n", getArrayParams(params)));
        javaParser.addImport(source, "", "com.telsaria.cuba.core.entity.annotation.Listeners");
    }

    /**
     * Removes both the bean name and the FQN from the annotation's values. The annotation is
     * deleted and written again only if some values remain. List.remove drops only the first
     * occurrence of each value.
     */
    public void removeListener(Entity entity, String prevBeanName, String prevFqn) {
        StringBuilder source = new StringBuilder(entity.getSource());
        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(5));
        AstNode listenersAnnotation = modifiers.find(AstNodePredicates.javaIdentifierName("Listeners")).getParent();

        if (listenersAnnotation != AstNode.NOT_FOUND) {

            List<String> params = JavaParserHelper.getAnnotationParamValueAll(listenersAnnotation);
            params.remove(prevFqn);
            params.remove(prevBeanName);

            JavaParserHelper.removeAnnotation(listenersAnnotation, source);

            if (!params.isEmpty()) {
                rootNode = getRootNode(source);
                classNode = rootNode.findChild(AstNodePredicates.type(14));
                modifiers = classNode.findChild(AstNodePredicates.type(5));
                addListener(modifiers, source, params);
            }
        }

        // The model's listeners lose both names even when the source had no Listeners annotation.
        entity.getListeners().remove(prevBeanName);
        entity.getListeners().remove(prevFqn);
        entity.setSource(source.toString());
    }

    /**
     * Updates in the entity source only the given attributes.
     *
     * @param entity
     * @param attrs
     */
    public void modifyAttributes(Entity entity, List<EntityAttribute> attrs) {
        StringBuilder source = new StringBuilder(entity.getSource());
        AstNode rootNode = getRootNode(source);
        List<String> existsImports = javaParser.getAllImports(rootNode);
        AstNode objDef = JavaParserHelper.getMainObjectDefNode(rootNode);
        List<AstNode> fields = objDef.findChildren(AstNodePredicates.type(10));

        LinkedHashMap<EntityAttribute, AstNode> fieldMap = new LinkedHashMap<>(fields.size());
        // Fields are walked from last to first, so the map yields the lowest fields first and each
        // edit happens below the fields still waiting, keeping their offsets valid.
        for (int i = fields.size() - 1; i >= 0; i--) {
            AstNode field = fields.get(i);
            String fieldIdentifier = JavaParserHelper.getIdentifier(field);
            EntityAttribute attr = getAttribute(entity, fieldIdentifier);
            if (attr != null && attrs.contains(attr)) {
                fieldMap.put(attr, field);
            }
        }
        // A TreeSet removes duplicate imports and sorts them before the single addImports call.
        Set<String> importsToInsert = new TreeSet<>();
        //update attributes
        for (Map.Entry<EntityAttribute, AstNode> entry : fieldMap.entrySet()) {
            modifyAttribute(source, entity, entry.getKey(), entry.getValue(),
                    importsToInsert, existsImports, true);
        }
        javaParser.addImports(source, "", importsToInsert);
        entity.setSource(source.toString());
    }

    public void modifyParent(Entity entity) {
        StringBuilder source = new StringBuilder(entity.getSource());
        parentToSource(source, entity);
        entity.setSource(source.toString());
    }

    /**
     * With a parent, the extends clause is set to the parent FQN, with a type argument only when
     * the parent is the generic-id base entity named in the comparison and a composite key type
     * exists. Without a parent, any non-empty extends clause is deleted as text.
     */
    private void parentToSource(StringBuilder sb, Entity entity) {
        AstNode rootNode = getRootNode(sb);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        AstNode extendsClause = classNode.findChild(AstNodePredicates.type(18));

        if (entity.getParent() != null) {
            Entity parent = entity.getParent();

            String genericFqn = null;

            Entity compKeyType = entity.getCompKeyType();

            if (Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", parent.getFqn()) && compKeyType != null) {
                genericFqn = compKeyType.getFqn();
            }

            javaParser.setAncestor(sb, "", parent.getPackageName() + "." + parent.getClassName(), genericFqn);
        } else if (extendsClause.getChildren().size() != 0) {
            // need to remove extends clause
            Location loc = extendsClause.getLocationIn(sb);
            sb.replace(loc.getStart(), loc.getEnd(), "");
        }
    }

    /**
     * Order matters here. Unused fields are deleted first, then existing fields are mapped and
     * edited, missing fields are generated and inserted, accessors are inserted after the fields,
     * imports are added, and finally the field order is made to match the model.
     */
    private void fieldsToSource(StringBuilder source, Entity entity, boolean generateMethods) {
        /*
         * Delete unnecessary attributes and methods
         */
        this.deleteUnusedFields(source, entity);

        LinkedHashMap<EntityAttribute, AstNode> existingFields = getExistingFields(source, entity);

        /*
         * Insert missed fields. Need to insert imports and then insert all missed fields at one time
         * because insertion of each field changes field's indexes.
         */

        Set<String> importsToInsert = new TreeSet<>();
        // Existing imports are read after deletion, so getTypeClassName compares against the
        // imports present at this point.
        long start = System.currentTimeMillis();
        AstNode rootNode = getRootNode(source);
        List<String> existsImports = javaParser.getAllImports(rootNode);

        //update attributes
        for (Map.Entry<EntityAttribute, AstNode> entry : existingFields.entrySet()) {
            modifyAttribute(source, entity, entry.getKey(), entry.getValue(),
                    importsToInsert, existsImports, generateMethods);
        }
        log.debug("[perf] EntitySourceParser.modifyAttribute(all attributes). Size: "
                + existingFields.size() + ". Time: " + (System.currentTimeMillis() - start) + " ms");

        /*
         * Add all missed fields
         */
        List<EntityAttribute> fieldsToInsert = getFieldsToInsert(entity, existingFields);

        List<String> methodsToInsert = new LinkedList<>();
        List<String> generatedFields = new LinkedList<>();

        for (EntityAttribute fieldToInsert : fieldsToInsert) {
            // Only attributes that need their own field are generated here; getter-only attributes
            // are handled by methodBasedAttributesToSource.
            if (fieldToInsert.isCreateField()) {
                String field = generateNewAttribute(fieldToInsert, importsToInsert, existsImports, entity);
                generatedFields.add(field);

                Datatype fieldToInsertType = fieldToInsert.getType();
                String fieldFQN = fieldToInsertType.getFqn();
                importsToInsert.add(fieldFQN);

                if (fieldToInsert.isClass() && fieldToInsert.getCardinality().isMany()) {
                    importsToInsert.add(fieldToInsert.getCollectionType().getFqn());
                }

                if (generateMethods) {
                    // Accessors are generated for every attribute not named "id" (ignoring case).
                    // An attribute named "id" gets them only when the entity's id type is not
                    // STRING and it is not an embedded entity key.
                    boolean isCompKeyField = fieldToInsertType instanceof Entity && fieldToInsert.isEmbedded();
                    if ((IdTypeHelper.getIdType(entity) != IdTypeHelper.IdType.STRING && !isCompKeyField) ||
                            !fieldToInsert.getName().equalsIgnoreCase("id")) {

                        if (!fieldToInsert.isReadOnly()) {
                            MethodImpl setter = generateSetter(entity, fieldToInsert, existsImports);
                            Method method = setter.getMethod();
                            if (!entity.getMethods().contains(method)) {
                                entity.getMethods().add(method);
                            }
                            methodsToInsert.add(setter.getImplementation());
                        }

                        MethodImpl getter = generateGetter(entity, fieldToInsert, existsImports);
                        Method method = getter.getMethod();
                        if (!entity.getMethods().contains(method)) {
                            entity.getMethods().add(method);
                        }
                        methodsToInsert.add(getter.getImplementation());
                    }
                    // An id attribute of String type, or an embedded composite key, also gets
                    // @Override getId and setId bound to its field. Example for a String field
                    // "id": getId returns id, and setId(String id) assigns this.id = id.
                    if (fieldToInsert.isId() && (fieldToInsertType == Datatypes.BasicDatatype.String
                            || isCompKeyField)) {

                        String override = "    @Override\n";
                        methodsToInsert.add(override +
                                String.format(GETTER_TEMPLATE, "Id", fieldToInsert.getName(),
                                        fieldToInsert.getType().getClassName()));
                        methodsToInsert.add(override +
                                String.format(SETTER_TEMPLATE_INHERITED, "Id", fieldToInsert.getName(),
                                        fieldToInsert.getType().getClassName(), "id"));
                    }
                }
            }
        }

        // Fields go in before methods, because insertMethods anchors its insertion after the last
        // field. If the class has no fields, insertMethods inserts nothing.
        insertFields(source, generatedFields);
        if (generateMethods) {
            insertMethods(source, methodsToInsert);
        }
        javaParser.addImports(source, "", importsToInsert);

        start = System.currentTimeMillis();
        sortAttributes(source, entity);
        log.debug("[perf] EntitySourceParser.sortAttributes " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * Each field is inserted at the same index, so the list ends up reversed in the text: [a, b]
     * becomes b above a. sortAttributes puts them back in model order afterwards.
     */
    private void insertFields(StringBuilder source, List<String> fields) {
        int indexToInsertFrom = getFieldsInsertIndex(source);
        // Skips blank lines after the computed index, so the new fields start where the next
        // declaration begins.
        while (source.charAt(indexToInsertFrom) == '\n'
                || source.charAt(indexToInsertFrom) == '\r') {
            indexToInsertFrom++;
        }

        for (String field : fields) {
            source.insert(indexToInsertFrom, field + "\n\n");
        }
    }

    /**
     * Picks the earlier start of the first node in methods and the first node in ctor, then walks
     * back to the preceding newline so the insertion begins a line. Example: method at 120 and
     * ctor at 90 give 90, then the offset of the '\n' before it. With neither, the offset just
     * after the object definition's first child is returned.
     */
    private int getFieldsInsertIndex(StringBuilder source) {
        AstNode objDef = JavaParserHelper.getMainObjectDefNode(getRootNode(source));
        List<AstNode> methods = objDef.findChildren(AstNodePredicates.type(9));
        int idx = 0;
        if (!methods.isEmpty()) {
            idx = methods.get(0).getLocationIn(source).getStart();
        }
        List<AstNode> ctor = objDef.findChildren(AstNodePredicates.type(8));
        if (!ctor.isEmpty()) {
            int idxCtor = ctor.get(0).getLocationIn(source).getStart();
            idx = (methods.isEmpty() || idxCtor < idx) ? idxCtor : idx;
        }

        if (methods.isEmpty() && ctor.isEmpty()) {
            AstNode lcurly = objDef.getFirstChild();
            return lcurly.getLocationIn(source).getEnd();
        } else {
            while (source.charAt(idx) != '\n' && idx > 0)
                idx--;
        }

        return idx;
    }

    /**
     * Adds the interface fields whose names are not yet declared, registers the matching
     * attributes in the model, and then sorts. The cast assumes the map values are EntityAttribute
     * instances; a key without an entry in fields is inserted as text only.
     */
    private void insertFields(StringBuilder source, Entity entity, Map<String, String> fieldsImpl,
                              Map<String, Attribute> fields) {
        AstNode objDef = JavaParserHelper.getMainObjectDefNode(getRootNode(source));
        Set<String> existing = JavaParserHelper.getIdentifiers(objDef.findChildren(AstNodePredicates.type(10)));

        List<String> toInsert = new LinkedList<>();
        for (Map.Entry<String, String> entry : fieldsImpl.entrySet()) {
            if (!existing.contains(entry.getKey())) {
                toInsert.add(entry.getValue());
                EntityAttribute addingAtt = (EntityAttribute) fields.get(entry.getKey());
                if (addingAtt != null) {
                    entity.getAttributes().add(addingAtt);
                }
            }
        }

        insertFields(source, toInsert);
        sortAttributes(source, entity);
    }

    /**
     * Inserts just after the deep end of the last type-10 child; with none, nothing is inserted.
     * The list is reversed in place, which also changes the caller's list, so that repeated
     * insertion at one index restores the original order: [setA, getA] becomes [getA, setA], and
     * inserting getA and then setA before it yields setA above getA.
     */
    private void insertMethods(StringBuilder source, List<String> methodsToInsert) {
        AstNode objDef = JavaParserHelper.getMainObjectDefNode(getRootNode(source));
        List<AstNode> fields = objDef.findChildren(AstNodePredicates.type(10));
        if (fields.isEmpty()) {
            return;
        }
        AstNode lastField = fields.get(fields.size() - 1);
        int indexToInsertFrom = JavaParserHelper.getDeepEndIndex(source, lastField);

        if (!methodsToInsert.isEmpty()) {
            source.insert(indexToInsertFrom, "\n");
            indexToInsertFrom++;
        }

        Collections.reverse(methodsToInsert);

        for (String method : methodsToInsert) {
            source.insert(indexToInsertFrom, method + "\n\n");
        }
    }

    private MethodImpl generateGetter(Entity entity, EntityAttribute attribute, List<String> existsImports) {
        String name = attribute.getName();
        // Capitalises the first letter; a one-letter name is upper-cased whole, which gives the
        // same result.
        String upped = attribute.getName().length() > 1 ?
                Character.toUpperCase(name.charAt(0)) + name.substring(1) :
                name.toUpperCase();
        String className = getTypeClassName(attribute, existsImports);
        String type = attribute.isClass() && attribute.getCardinality().isMany() ?
                attribute.getCollectionType().getClassName() + '<' + className + '>' :
                className;

        String impl = "";
        if (attribute.isEnum()) {
            impl = String.format(ENUM_GETTER_TEMPLATE, upped, name, type);
        } else if (attribute.isTransient() && !attribute.isCreateField()) {
            MetaPropertyAnnotation metaPropAnnotation =
                    (MetaPropertyAnnotation) attrAnnotations.get("MetaProperty");
            String metaPropAnnotationString = metaPropAnnotation.generate(attribute);
            impl = "    @Transient\n" +
                "    " + metaPropAnnotationString + "\n" +
                    String.format(GETTER_TEMPLATE, upped, null, type);
        } else {
            if (methodNeedOverrideAnnotation(entity, attribute)) {
                impl = "    @Override\n";
            }

            impl = impl + String.format(GETTER_TEMPLATE, upped, name, type);
        }
        // Only the getter-only transient case records annotations on the model, which
        // methodBasedAttributesToSource relies on when it removes methods carrying "Transient".
        Method method = new Method();
        method.setType(type);
        method.setModifiers("public");
        method.setName("get" + upped);
        if (attribute.isTransient() && !attribute.isCreateField()) {
            method.getAnnotations().add("Transient");
            method.getAnnotations().add("MetaProperty");
        }

        return new MethodImpl(method, impl);
    }

    /**
     * Mirrors generateGetter for setters. The model gets parameter names and signature but no
     * annotations, and there is no transient branch.
     */
    private MethodImpl generateSetter(Entity entity, EntityAttribute attribute, List<String> existsImports) {
        String name = attribute.getName();
        String upped = attribute.getName().length() > 1 ?
                Character.toUpperCase(name.charAt(0)) + name.substring(1) :
                name.toUpperCase();
        String impl = "";
        String className = getTypeClassName(attribute, existsImports);
        String type = attribute.isClass() && attribute.getCardinality().isMany() ?
                attribute.getCollectionType().getClassName() + '<' + className + '>' :
                className;

        if (attribute.isEnum()) {
            impl = String.format(ENUM_SETTER_TEMPLATE, upped, name, type);
        } else {
            if (methodNeedOverrideAnnotation(entity, attribute)) {
                impl = "    @Override\n";
            }
            impl = impl + String.format(SETTER_TEMPLATE, upped, name, type);
        }

        Method method = new Method();
        method.setType("void");
        method.setName("set" + upped);
        method.setModifiers("public");
        method.setParamNames(new String[] {name});
        method.setSignature(new String[] {type});

        return new MethodImpl(method, impl);
    }

    private boolean methodNeedOverrideAnnotation(Entity entity, EntityAttribute attribute) {
        String attrName = attribute.getName();

        return (entity.isVersioned() && "version".equals(attrName))
                || (entity.isSoftDelete() && ("deleteTs".equals(attrName) || "deletedBy".equals(attrName)))
                || (entity.isUpdatable() && ("updateTs".equals(attrName) || "updatedBy".equals(attrName)))
                || (entity.isCreatable() && ("createTs".equals(attrName) || "createdBy".equals(attrName)))
                || (entity.isHasUuid() && "uuid".equals(attrName));
    }

    /**
     * Builds the field declaration with the project's default access modifier and places the
     * attribute annotations above it. Example: a many-cardinality attribute "orders" of class
     * Order with collection type List, and a "protected" setting, gives "    protected List<Order>
     * orders;". A mandatory Boolean gets "= false".
     */
    private String generateNewAttribute(EntityAttribute attribute, Collection<String> importsToInsert,
                                        List<String> existsImports, Entity entity) {
        StringBuilder result = new StringBuilder();
        String accessModifier = AccessModifier.fromId(project.getSettingsValue("defaultAccessModifier")).getId();
        if (attribute.isClass() && attribute.getCardinality().isMany()) {
            if (attribute.isClass() && attribute.getCardinality().isMany()) {
                result.insert(0, String.format("    %s %s<%s> %s;", accessModifier,
                        attribute.getCollectionType().getClassName(), getTypeClassName(attribute, existsImports),
                        attribute.getName()));
            }
        } else {
            String type;
            if (!attribute.isEnum()) {
                type = getTypeClassName(attribute, existsImports);
            } else if (attribute.getType() instanceof com.telsaria.studio.common.model.Enum) {
                // An enum attribute's field is declared with the id type reported by its Enum
                // datatype, not the enum class; any other datatype on an enum attribute throws
                // IllegalStateException.
                type = ((com.telsaria.studio.common.model.Enum) attribute.getType()).getType().getId();
            } else {
                throw new IllegalStateException("Entity attribute of the Enum type should have enum datatype");
            }

            if (attribute.getType() == Datatypes.BasicDatatype.Boolean
                    && attribute.isMandatory()) {
                result.insert(0, String.format("    %s %s %s = %s;", accessModifier, type, attribute.getName(),
                        "false"));
            } else {
                result.insert(0, String.format("    %s %s %s;", accessModifier, type, attribute.getName()));
            }
        }
        insertAttributeAnnotations(attribute, result, 0, importsToInsert, entity);

        return result.toString();
    }

    private void insertAttributeAnnotations(EntityAttribute attr, StringBuilder source, int index,
                                            Collection<String> imports, Entity entity) {
        List<String> annotations = new LinkedList<>();
        for (Annotation attrAnnotation : attrAnnotations.values()) {
            if (attrAnnotation.isInsert(attr, entity, project)) {
                annotations.add(attrAnnotation.generate(attr));
                imports.addAll(attrAnnotation.getImports(attr));
            }
        }

        if (!attr.getUnknownAnnotations().isEmpty()) {
            List<String> unknownAnnotations = new ArrayList<>(attr.getUnknownAnnotations().values());
            Collections.reverse(unknownAnnotations);
            annotations.addAll(unknownAnnotations);
        }

        if (attr.isSystemLevel()) {
            annotations.add("@SystemLevel");
            imports.add("com.telsaria.cuba.core.entity.annotation.SystemLevel");
        }

        for (String annotation : annotations) {
            source.insert(index, "    " + annotation + "\n");
        }
    }

    private String generateAttributeOverridesAnnotation(Entity entity) {
        StringBuilder sb = new StringBuilder();
        sb.append("@AttributeOverrides({").append('\n');
        int i = 0;
        int size = entity.getAttributeOverrides().size();
        for (Map.Entry<String, String> entry : entity.getAttributeOverrides().entrySet()) {
            sb.append("    ").append(AttributeOverridesAnnotation.
                    generateAttributeOverrideAnnotation(entry.getKey(), entry.getValue()));
            if (++i != size) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("})").append('\n');

        return sb.toString();
    }

    /**
     * Brings one existing field in line with its attribute: initializer, name, type, annotations
     * and accessors. Edits run from right to left within the declaration (value, then name, then
     * type), so each edit leaves the offsets of the parts still to be changed valid.
     */
    private void modifyAttribute(StringBuilder source, Entity entity,
                                 EntityAttribute attribute, AstNode node, Collection<String> imports,
                                 List<String> existsImports, boolean generateMethods) {
        if (attribute.isUnknownType()) {
            return; //don't touch attribute with unknown type
        }

        // The first child of the type-13 child is read as the type and the type-58 child as the
        // field name.
        AstNode typeNode = node.findChild(AstNodePredicates.type(13)).getFirstChild();
        AstNode identifierNode = node.findChild(AstNodePredicates.type(58));
        Location loc = getTypeLocation(typeNode, source);
        String oldType = source.substring(loc.getStart(), loc.getEnd()).trim();

        // modify value
        modifyValue(source, attribute, oldType, node);

        // modify identifier
        loc = identifierNode.getLocationIn(source);
        String oldName = source.substring(loc.getStart(), loc.getEnd()).trim();
        String newName = attribute.getName();

        // Set when the name or type changes, or when the existing getter's return type no longer
        // matches. It controls whether the accessors are deleted and generated again.
        boolean methodsSignatureChanged = false;
        if (!oldName.equals(newName)) {
            methodsSignatureChanged = true;
            source.replace(loc.getStart(), loc.getEnd(), newName);
        }

        //modify type
        String newType;
        if (attribute.isClass() && attribute.getCardinality().isMany()) {
            newType = attribute.getCollectionType().getClassName() + '<' + getTypeClassName(attribute, existsImports) + '>';
        } else if (attribute.isEnum()) {
            if (attribute.getType() instanceof com.telsaria.studio.common.model.Enum) {
                newType = ((com.telsaria.studio.common.model.Enum) attribute.getType()).getType().getId();
            } else {
                throw new IllegalStateException("Enum attribute should have Enum as Datatype");
            }
        } else {
            newType = getTypeClassName(attribute, existsImports);
        }

        loc = getTypeLocation(typeNode, source);

        if (!oldType.equals(newType)) {
            methodsSignatureChanged = true;
            source.replace(loc.getStart(), loc.getEnd(), newType);
            String attrTypeFqn = getTypeFqn(attribute);

            imports.add(attrTypeFqn);
            if (attribute.isClass() && attribute.getCardinality().isMany()) {
                imports.add(attribute.getCollectionType().getFqn());
            }
        }

        // Even when name and type text are unchanged, an enum or datatype attribute is checked
        // against its existing getter. Example: field "Integer status" with getter "Integer
        // getStatus()", where the attribute is now enum Status: getTypeClassName gives "Status",
        // which differs from "Integer", so the accessors are regenerated and the enum import is
        // queued.
        if (!methodsSignatureChanged && (attribute.isEnum() || attribute.isDatatype())) {
            String getterName = "get" + oldName.substring(0, 1).toUpperCase() + oldName.substring(1);
            Method getterMethod = null;
            for (Method method : entity.getMethods()) {
                if (getterName.equals(method.getName())) {
                    getterMethod = method;
                    break;
                }
            }

            if (getterMethod != null
                    && !getTypeClassName(attribute, existsImports).equals(getterMethod.getType())) {
                methodsSignatureChanged = true;
                if (attribute.isEnum()) {
                    imports.add(attribute.getType().getFqn());
                }
            }
        }

        //modifying existing annotations
        Set<String> checked = new HashSet<>();
        // Existing annotations must be processed first, so that checked holds their identifiers
        // and addNewAnnotations does not insert a second copy.
        modifyExistingAnnotations(entity, source, attribute, node, checked, imports);

        //adding new annotations
        addNewAnnotations(entity, source, attribute, node, checked, imports);

        // Accessors named after the new name (set, get, is) are deleted from source and model
        // before fresh ones are inserted, since the String overload of insertMethods does not skip
        // names that already exist.
        if (methodsSignatureChanged && generateMethods) {
            Set<String> oldMethods = new HashSet<>();
            String postfix = upperCaseFirst(newName);
            oldMethods.add("set" + postfix);
            oldMethods.add("get" + postfix);
            oldMethods.add("is" + postfix);
            removeMethods(source, entity, oldMethods);

            List<String> newMethods = new LinkedList<>();
            MethodImpl getter = generateGetter(entity, attribute, existsImports);
            newMethods.add(getter.getImplementation());
            entity.getMethods().add(getter.getMethod());
            if (!attribute.isReadOnly()) {
                MethodImpl setter = generateSetter(entity, attribute, existsImports);
                newMethods.add(setter.getImplementation());
                entity.getMethods().add(setter.getMethod());
            }
            insertMethods(source, newMethods);
        }

        // A read-only attribute whose accessors were not regenerated loses its setter from both
        // the source and the model.
        if (attribute.isReadOnly() & !methodsSignatureChanged) {
            removeMethods(source, entity, Arrays.asList("set" + upperCaseFirst(attribute.getName())));
        }

        // The MethodImpl overload of insertMethods skips names already declared, so this adds a
        // setter only when one is missing.
        if (!attribute.isReadOnly() && !methodsSignatureChanged && generateMethods) {
            List<MethodImpl> methods = new ArrayList<>();
            methods.add(generateSetter(entity, attribute, existsImports));
            insertMethods(source, methods);
        }
    }

    /**
     * Returns the simple class name unless an existing import has the same simple name in another
     * package; in that case the FQN is returned to avoid a clash. Example: imports hold
     * java.util.Date and the attribute is a DATE sql type, so the FQN is java.sql.Date and the
     * result is "java.sql.Date". A TIME sql type is written as "Time".
     */
    @SuppressWarnings("ConstantConditions")
    private String getTypeClassName(EntityAttribute attribute, List<String> existsImports) {
        String className = attribute.getType().getClassName();
        if (attribute.isSqlType()) {
            if (attribute.getTemporalType() == EntityAttribute.TemporalType.TIME) {
                className = "Time";
            }
        }

        String typeFqn = getTypeFqn(attribute);
        final ClassName attrClassName = ClassName.from(typeFqn);
        for (String existsImport : existsImports) {
            final ClassName existsImportClassName = ClassName.from(existsImport);
            if (Objects.equals(existsImportClassName.getSimple(), attrClassName.getSimple()) //the same simple class name but other fqn
                    && !Objects.equals(existsImportClassName.getPackage(), attrClassName.getPackage())) {
                    return typeFqn;
            }
        }

        return className;
    }

    /**
     * SQL temporal attributes map to the java.sql types for TIME and DATE; every other attribute
     * uses its datatype's FQN.
     */
    private String getTypeFqn(EntityAttribute attribute) {
        if (attribute.isSqlType()) {
            if (attribute.getTemporalType() == EntityAttribute.TemporalType.TIME) {
                return "java.sql.Time";
            } else if (attribute.getTemporalType() == EntityAttribute.TemporalType.DATE) {
                return "java.sql.Date";
            }
        }
        return attribute.getType().getFqn();
    }

    /**
     * A mandatory Boolean gets "= false" only when it has no initializer yet, because replace is
     * false. A field whose old type text was Boolean's class name but whose attribute is no longer
     * Boolean loses its initializer.
     */
    private void modifyValue(StringBuilder source, EntityAttribute attribute, String oldType, AstNode node) {
        if (attribute.getType() == Datatypes.BasicDatatype.Boolean
                && attribute.isMandatory()) {
            insertAttributeValue(source, "false", node, false);
        } else if (attribute.getType() != Datatypes.BasicDatatype.Boolean
            && Datatypes.BasicDatatype.Boolean.getClassName().equals(oldType)) {
            removeAttributeValue(source, node);
        }
    }

    /**
     * Deletes from the end of the name to the end of the expression, which removes the whole " =
     * value" part.
     */
    private void removeAttributeValue(StringBuilder source, AstNode node) {
        AstNode identifierNode = node.findChild(AstNodePredicates.type(58));
        if (identifierNode == AstNode.NOT_FOUND) {
            return;
        }
        AstNode exprNode = node.findChild(AstNodePredicates.type(80))
                .findChild(AstNodePredicates.type(28));
        if (exprNode != AstNode.NOT_FOUND) {
            source.delete(identifierNode.getLocationIn(source).getEnd(),
                    exprNode.getLocationIn(source).getEnd());
        }

    }

    /**
     * A null or empty value is ignored. An existing initializer is replaced only when replace is
     * true, and otherwise left as is. Without an initializer, " = value" is inserted right after
     * the name.
     */
    private void insertAttributeValue(StringBuilder source, String value, AstNode node, boolean replace) {
        AstNode identifierNode = node.findChild(AstNodePredicates.type(58));
        AstNode exprNode = node.findChild(AstNodePredicates.type(80))
                .findChild(AstNodePredicates.type(28));
        if (identifierNode != AstNode.NOT_FOUND && !Strings.isNullOrEmpty(value)) {
            if (exprNode != AstNode.NOT_FOUND && replace) {
                Location loc = exprNode.getLocationIn(source);
                source.replace(loc.getStart(), loc.getEnd(), value);
            } else if (exprNode == AstNode.NOT_FOUND) {
                int idxIdentifierEnd = identifierNode.getLocationIn(source).getEnd();
                source.insert(idxIdentifierEnd, " = " + value);
            }
        }
    }

    /**
     * Skips implementations whose method name is already declared, compared by identifier only.
     * Unlike the String overload, the list is not reversed, so methods inserted at one index
     * appear in reverse order: [getA, setA] yields setA above getA.
     */
    private void insertMethods(StringBuilder source, Collection<MethodImpl> methods) {
        AstNode objDef = JavaParserHelper.getMainObjectDefNode(getRootNode(source));
        List<AstNode> fields = objDef.findChildren(AstNodePredicates.type(10));
        if (fields.isEmpty()) {
            return;
        }
        AstNode lastField = fields.get(fields.size() - 1);
        int indexToInsertFrom = JavaParserHelper.getDeepEndIndex(source, lastField);

        List<AstNode> methodsNodes = objDef.findChildren(AstNodePredicates.type(9));
        Set<String> toInsert = new LinkedHashSet<>();
        Set<String> definedMethods = JavaParserHelper.getIdentifiers(methodsNodes);

        for (MethodImpl method : methods) {
            if (!definedMethods.contains(method.getMethod().getName())) {
                toInsert.add(method.getImplementation());
            }
        }

        if (!toInsert.isEmpty()) {
            source.insert(indexToInsertFrom, "\n");
            indexToInsertFrom++;
        }

        for (String method : toInsert) {
            source.insert(indexToInsertFrom, method + "\n\n");
        }
    }

    /**
     * Extends the type span to the end of the node held in typeArguments, when present, so a
     * generic like "List<Order>" is replaced as a whole. One trailing space is left out so that
     * the replacement keeps the gap before the name.
     */
    private Location getTypeLocation(AstNode typeNode, CharSequence source) {
        Location loc = SourceParser.getLocationEx(typeNode, source);
        AstNode typeArguments = typeNode.getNextSibling();
        int endIdx;
        if (typeArguments != AstNode.NOT_FOUND) {
            endIdx = typeArguments.getLocationIn(source).getEnd();
            if (source.charAt(endIdx - 1) == ' ') {
                endIdx--;
            }
        } else {
            endIdx = loc.getEnd();
        }

        return new Location(loc.getStart(), endIdx);
    }

    /**
     * Inserts the annotations that isInsert selects and that are not yet present, each at the
     * start of the field's modifiers followed by a newline and indent; repeated insertion at one
     * index reverses their order.
     */
    private void addNewAnnotations(Entity entity, StringBuilder source, EntityAttribute attr,
                                   AstNode attributeNode, Collection<String> checked, Collection<String> imports) {
        List<String> annotations = new ArrayList<>();
        for (Annotation attrAnnotation : attrAnnotations.values()) {
            if (!checked.contains(attrAnnotation.getName(attr))
                    && attrAnnotation.isInsert(attr, entity, project)) {
                annotations.add(attrAnnotation.generate(attr));
                imports.addAll(attrAnnotation.getImports(attr));
            }
        }
        AstNode modifiers = attributeNode.findChild(AstNodePredicates.type(5));
        Location loc = modifiers.getLocationIn(source);
        int indexToInsertFrom = loc.getStart();

        for (String annotation : annotations) {
            source.insert(indexToInsertFrom, annotation + "\n    ");
        }
    }

    /**
     * Annotations are processed from last to first, so that removing or rewriting one does not
     * shift the annotations above it that are still waiting.
     */
    private void modifyExistingAnnotations(Entity entity, StringBuilder source, EntityAttribute attribute, AstNode attributeNode,
                                           Set<String> checked, Collection<String> imports) {
        AstNode modifiers = attributeNode.findChild(AstNodePredicates.type(5));
        List<AstNode> annotations = modifiers.findChildren(AstNodePredicates.type(159));
        Collections.reverse(annotations);

        for (AstNode annotation : annotations) {
            String identifier = JavaParserHelper.getIdentifier(annotation);
            checked.add(identifier);

            processingModifyExistingAnnotations(entity, source, attribute, imports, annotation, identifier);
            additionalProcessingModifyExistingAnnotations(source, attribute, annotation, identifier);
            removeParenthesisIfNoParams(source, annotation);
        }
    }

    /**
     * Handles the annotations that need attribute-specific structure. ReadOnly is removed when the
     * attribute is writable. The override and join-column lists are reconciled entry by entry.
     */
    private void additionalProcessingModifyExistingAnnotations(StringBuilder source, EntityAttribute attribute,
                                                               AstNode annotation, String identifier) {
        switch (identifier) {
            case "ReadOnly":
                if (!attribute.isReadOnly()) {
                    removeNode(annotation, source);
                }
                break;
            case "AttributeOverrides":
                modifyAttributeOverrides(source, attribute, annotation);
                break;
            case "AssociationOverrides":
                modifyAssociationOverride(source, attribute, annotation);
                break;
            case "JoinColumns":
                modifyJoinColumns(source, attribute, annotation);
                break;
            case "JoinTable":
                // JoinTable is kept only for MANY_TO_MANY or ONE_TO_MANY attributes with a
                // non-null join table, and is rewritten only for an owning MANY_TO_MANY. In all
                // other cases the break inside the ifs is not reached and the annotation is
                // removed.
                if (attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY ||
                            attribute.getCardinality() == EntityAttribute.Cardinality.ONE_TO_MANY) {

                    if (attribute.getJoinTable() != JoinTable.NULL_ANNOTATION) {
                        if (attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY && attribute.isOwner()) {
                            modifyJoinTableAnnotation(source, attribute, annotation);
                        }
                        break;
                    }
                }
                removeNode(annotation, source);
                break;
            default:
                break;
        }
    }

    /**
     * Applies only to annotations known to attrAnnotations that allow modification. If the
     * attribute no longer needs the annotation, it is deleted. If its parameters differ, it is
     * deleted and regenerated at the same start offset, which the deletion itself does not move.
     */
    private void processingModifyExistingAnnotations(Entity entity, StringBuilder source, EntityAttribute attribute,
                                                     Collection<String> imports, AstNode annotation, String identifier) {
        Annotation currAnnotation = attrAnnotations.get(identifier);
        if (currAnnotation != null && currAnnotation.isModify()) {
            if (currAnnotation.isInsert(attribute, entity, project)) {
                LinkedHashMap<String, String> existingParams = JavaParserHelper.getExistingParams(annotation, source);
                LinkedHashMap<String, String> generateParams = currAnnotation.getAllParams(attribute);
                if (!isChangeParams(existingParams, generateParams, currAnnotation.knownAttributes(attribute))) {
                    return;
                }
                removeNode(annotation, source);
                String code = currAnnotation.generate(attribute, generateParams) + "\n    ";
                source.insert(annotation.getLocationIn(source).getStart(), code);
                imports.addAll(currAnnotation.getImports(attribute));
            } else {
                removeNode(annotation, source);
            }
        }
    }

    /**
     * More generated than existing parameters counts as a change. Otherwise only the generator's
     * known attributes are compared, so extra hand-written parameters do not trigger a rewrite.
     */
    private boolean isChangeParams(LinkedHashMap<String, String> existingParams,
                                   LinkedHashMap<String, String> generateParams, List<String> knownAttributes) {
        if (existingParams.size() < generateParams.size()) {
            return true;
        }

        for (String attribute : knownAttributes) {
            String existingValue = existingParams.get(attribute);
            String generateValue = generateParams.get(attribute);

            if (!Objects.equals(existingValue, generateValue)) {
                // an enum constant written without its type prefix counts as unchanged
                if (!equalsStaticValue(existingValue, generateValue)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Accepts a generated value of exactly two dot-separated parts with one of three enum type
     * prefixes whose constant equals the existing text. Example: "FetchType.LAZY" matches "LAZY",
     * while "javax.persistence.FetchType.LAZY" splits into four parts and does not match.
     */
    private boolean equalsStaticValue(String existingValue, String generateValue) {
        if (existingValue != null && generateValue != null) {
            String[] splitGenerateValue = generateValue.split("\\.");

            if (splitGenerateValue.length != 2) {
                return false;
            }

            String firstPartGenerateValue = splitGenerateValue[0];
            return (firstPartGenerateValue.equals("TemporalType") ||
                    firstPartGenerateValue.equals("DeletePolicy") ||
                    firstPartGenerateValue.equals("FetchType")) &&
                        splitGenerateValue[1].equals(existingValue);
        }
        return false;
    }

    private void removeParenthesisIfNoParams(StringBuilder source, AstNode annotation) {
        AstNode leftPar = annotation.findChild(AstNodePredicates.type(76));
        if (leftPar == AstNode.NOT_FOUND) {
            return ;
        }
        int leftIdx = leftPar.getLocationIn(source).getStart();
        int rightIdx = source.indexOf(")", leftIdx);

        if (source.substring(leftIdx + 1, rightIdx).trim().isEmpty()) {
            source.delete(leftIdx, rightIdx + 1);
        }
    }

    /**
     * The AssociationOverrides annotation survives only on an EMBEDDED attribute that has
     * association overrides; otherwise it is deleted.
     */
    private void modifyAssociationOverride(StringBuilder source, EntityAttribute attribute, AstNode annotation) {
        if (attribute.getMappingType() == EntityAttribute.MappingType.EMBEDDED
                && !attribute.getAttributeOverrides(true).isEmpty()) {

            modifyAttributeOrAssociationOverrides(source, attribute, annotation, true);
        } else {
            removeNode(annotation, source);
        }
    }

    /**
     * Same rule as modifyAssociationOverride, applied to attribute overrides.
     */
    private void modifyAttributeOverrides(StringBuilder source, EntityAttribute attribute, AstNode annotation) {
        if (attribute.getMappingType() == EntityAttribute.MappingType.EMBEDDED
                && !attribute.getAttributeOverrides(false).isEmpty()) {

            modifyAttributeOrAssociationOverrides(source, attribute, annotation, false);
        } else {
            removeNode(annotation, source);
        }
    }

    /**
     * Applies only when the attribute's type is an entity with an EMBEDDED id and the attribute
     * lists join columns; otherwise the annotation is deleted. Both maps go from name to
     * referencedColumnName, and entries are matched by referenced column. Example: source {a_id ->
     * ID} and actual {b_id -> ID, c -> CODE}: the ID entry's name becomes "b_id", and a column for
     * CODE is created.
     */
    private void modifyJoinColumns(StringBuilder source, EntityAttribute attribute, AstNode annotation) {
        if (!(attribute.getType() instanceof Entity ) ||
                IdTypeHelper.getIdType((Entity) attribute.getType()) != IdTypeHelper.IdType.EMBEDDED
                || attribute.getJoinColumns().isEmpty()) {

            removeNode(annotation, source);
            return;
        }
        Map<String, String> sourceJoinColumns = getJoinColumns(annotation);
        Map<String, String> actualJoinColumns = attribute.getJoinColumns();
        Map<String, String> toCreate = new LinkedHashMap<>();
        Map<String, String> toModify = new LinkedHashMap<>();
        Map<String, String> toRemove = new LinkedHashMap<>();
        Map<String, String> checked = new LinkedHashMap<>();

        for (Map.Entry<String, String> e : sourceJoinColumns.entrySet()) {
            if (!actualJoinColumns.containsValue(e.getValue())) {
                toRemove.put(e.getKey(), e.getValue());
            } else if (!Strings.nullToEmpty(StudioUtils.getKeyFromValue(actualJoinColumns, e.getValue()))
                            .equals(e.getKey())) {

                toModify.put(e.getKey(), e.getValue());
            } else {
                checked.put(e.getKey(), e.getValue());
            }
        }

        for (String referencedColumnName : actualJoinColumns.values()) {
            if (checked.containsValue(referencedColumnName)
                    || toModify.containsValue(referencedColumnName)
                    || toRemove.containsValue(referencedColumnName)) continue;

            toCreate.put(StudioUtils.getKeyFromValue(actualJoinColumns, referencedColumnName), referencedColumnName);
        }

        if (!toRemove.isEmpty()) {
            List<AstNode> joinColumnNodes = getJoinColumnNodes(annotation, toRemove.values());

            // Deletion stops early when a node cannot be found, and the rest of the reconciliation
            // is skipped.
            if (removeAnnotationNodes(source, joinColumnNodes)) return;
        }

        if (!toCreate.isEmpty()) {
            // Each phase reloads the annotation, because the previous phase changed the text under
            // the old node.
            annotation = reloadAnnotationNode(source, annotation);
            int idx = getIdxToInsertAnn(source, annotation, "JoinColumn");
            if (idx < 0) return;

            int i = 0;
            for (Map.Entry<String, String> e : toCreate.entrySet()) {
                i++;
                String ann = JoinColumnsAnnotation.generateJoinColumnAnnotation(e.getKey(), e.getValue());
                source.insert(idx, "    " + ann);
                // The index advances past each inserted piece: the annotation plus its 4-space
                // indent, then ",\n" (2) between entries or "\n    " (4) after the last.
                idx += ann.length() + 4;
                if (i != toCreate.size()) {
                    source.insert(idx, ",\n");
                    idx += 2;
                } else {
                    source.insert(idx, "\n    ");
                    idx += 4;
                }
            }
        }

        if (!toModify.isEmpty()) {
            annotation = reloadAnnotationNode(source, annotation);
            List<AstNode> joinColumnNodes = getJoinColumnNodes(annotation, toModify.values());

            // Names are rewritten from the last node to the first, so earlier nodes keep valid
            // offsets.
            for (AstNode node : Lists.reverse(joinColumnNodes)) {
                AstNode nameNode = getAnnotationParamValue(node, "name");
                String referencedColumnName =
                        JavaParserHelper.trimQuotes(getAnnotationParamValue(node, "referencedColumnName").getText());
                Location loc = nameNode.getLocationIn(source);

                source.replace(loc.getStart(), loc.getEnd(),
                        AnnotationHelper.wrap(StudioUtils.getKeyFromValue(actualJoinColumns, referencedColumnName)));
            }
        }
    }

    /**
     * Deletes each node together with one adjacent separator (a type-74 sibling), working from the
     * last node to the first. A following separator is taken first; otherwise the preceding one is
     * used; a lone entry is deleted by itself. It returns true at the first NOT_FOUND node, and
     * nodes already deleted stay deleted.
     */
    private boolean removeAnnotationNodes(StringBuilder source, List<AstNode> annotationNodes) {
        for (AstNode node : Lists.reverse(annotationNodes)) {
            if (node == AstNode.NOT_FOUND) {
                return true;
            }

            int beginIdx;
            int endIdx;
            if (node.getNextSibling().getType() == 74) {
                beginIdx = node.getLocationIn(source).getStart();
                endIdx = node.getNextSibling().getLocationIn(source).getEnd();

                while (source.charAt(beginIdx) == ' ') {
                    beginIdx--;
                }
            } else {
                AstNode previousSibling = getPreviousSibling(node);
                if (previousSibling.getType() == 74) {
                    beginIdx = previousSibling.getLocationIn(source).getStart();
                    endIdx = node.getLocationIn(source).getEnd();

                    while (source.charAt(endIdx - 1) == ' ') {
                        endIdx--;
                    }
                } else {
                    beginIdx = node.getLocationIn(source).getStart();
                    endIdx = node.getLocationIn(source).getEnd();
                }
            }

            source.delete(beginIdx, endIdx);
        }
        return false;
    }

    /**
     * Same reconciliation as modifyJoinColumns, but the maps go from attribute name to column name
     * and are matched by attribute name. Example: source {street -> STREET} and actual {street ->
     * ADDR_STREET, city -> CITY} rewrite street's column and create an entry for city.
     */
    private void modifyAttributeOrAssociationOverrides(StringBuilder source, EntityAttribute attribute,
                                                       AstNode annotation, boolean isAssociation) {
        Map<String, String> sourceOverrides = getAttributeOverrides(annotation, isAssociation);
        Map<String, String> actualOverrides = attribute.getAttributeOverrides(isAssociation);
        Map<String, String> toCreate = new LinkedHashMap<>();
        Map<String, String> toRemove = new LinkedHashMap<>();
        Map<String, String> toModify = new LinkedHashMap<>();
        Map<String, String> checked = new LinkedHashMap<>();

        for (Map.Entry<String, String> e : sourceOverrides.entrySet()) {
            if (!actualOverrides.containsKey(e.getKey())) {
                toRemove.put(e.getKey(), e.getValue());
            } else if (!Strings.nullToEmpty(actualOverrides.get(e.getKey())).equals(e.getValue())) {
                toModify.put(e.getKey(), e.getValue());
            } else {
                checked.put(e.getKey(), e.getValue());
            }
        }

        for (String attrName : actualOverrides.keySet()) {
            if (checked.containsKey(attrName)
                    || toModify.containsKey(attrName)
                    || toRemove.containsKey(attrName)) continue;

            toCreate.put(attrName, actualOverrides.get(attrName));
        }

        if (!toRemove.isEmpty()) {
            List<AstNode> attributeOverrideNodes = getAttributeOverrideNodes(annotation, toRemove.keySet(), isAssociation);

            if (removeAnnotationNodes(source, attributeOverrideNodes)) return;
        }

        if (!toCreate.isEmpty()) {
            annotation = reloadAnnotationNode(source, annotation);
            String annNameIdent = isAssociation ? "AssociationOverride" : "AttributeOverride";
            int idx = getIdxToInsertAnn(source, annotation, annNameIdent);
            if (idx < 0) return;

            int i = 0;
            for (Map.Entry<String, String> e : toCreate.entrySet()) {
                i++;
                String ann = isAssociation ?
                        AssociationOverridesAnnotation.generateAssotiationOverrideAnnotation(e.getKey(), e.getValue()) :
                        AttributeOverridesAnnotation.generateAttributeOverrideAnnotation(e.getKey(), e.getValue());
                source.insert(idx, "    " + ann);
                idx += ann.length() + 4;
                if (i != toCreate.size()) {
                    source.insert(idx, ",\n");
                    idx += 2;
                } else {
                    source.insert(idx, "\n    ");
                    idx += 4;
                }
            }
        }

        if (!toModify.isEmpty()) {
            annotation = reloadAnnotationNode(source, annotation);
            List<AstNode> attributeOverrideNodes = getAttributeOverrideNodes(annotation, toModify.keySet(), isAssociation);

            for (AstNode node : Lists.reverse(attributeOverrideNodes)) {
                String columnIdent = isAssociation ? "joinColumns" : "column";
                // Goes from the column (or joinColumns) parameter to the value given for name
                // inside it, which is the text being replaced.
                AstNode columnNode = getAnnotationParamValue(node, columnIdent)
                        .getParent()
                        .find(AstNodePredicates.javaIdentifierName("name"))
                        .getNextSibling()
                        .getNextSibling()
                        .getFirstChild();
                String name = JavaParserHelper.trimQuotes(getAnnotationParamValue(node, "name").getText());
                Location loc = columnNode.getLocationIn(source);

                source.replace(loc.getStart(), loc.getEnd(), AnnotationHelper.wrap(actualOverrides.get(name)));
            }
        }
    }

    /**
     * Returns the offset for new nested entries, or -1. With no entries of that name yet, it scans
     * forward from the type-162 child, or failing that the type-76 child, to the first space, '}'
     * or ')'. Otherwise it replaces the text after the last entry's final ")" with ",\n" and
     * returns the offset after it, which means this method edits the source itself.
     */
    private int getIdxToInsertAnn(StringBuilder source, AstNode annotation, String annNameIdent) {
        annotation = reloadAnnotationNode(source, annotation);
        List<AstNode> annotations = annotation.findAll(AstNodePredicates.javaIdentifierName(annNameIdent));
        int idx = -1;
        if (annotations.isEmpty()) {
            AstNode emptyMarkerNode = annotation.findChild(AstNodePredicates.type(162));

            if (emptyMarkerNode == AstNode.NOT_FOUND) {
                emptyMarkerNode = annotation.findChild(AstNodePredicates.type(76));
            }

            if (emptyMarkerNode != AstNode.NOT_FOUND) {
                int startIdx = emptyMarkerNode.getLocationIn(source).getStart();
                char currChar = source.charAt(startIdx);
                int sourceLength = source.length();

                while (startIdx < sourceLength
                        && currChar != ' '
                        && currChar != '}'
                        && currChar != ')') {
                    startIdx++;
                    currChar = source.charAt(startIdx);
                }

                if (startIdx < sourceLength) idx = startIdx;
            }
        } else {
            AstNode last = annotations.get(annotations.size() - 1).getParent();
            if (last == AstNode.NOT_FOUND) return -1;

            Location loc = last.getLocationIn(source);
            idx = loc.getStart() + source.substring(loc.getStart(), loc.getEnd()).lastIndexOf(")") + 1;
            source.replace(idx, loc.getEnd(), ",\n");
            idx += 2;
        }
        return idx;
    }

    /**
     * The LinkedHashSet drops repeated identifier matches while keeping order, and the parents
     * whose quote-trimmed name is in names are returned.
     */
    private List<AstNode> getAttributeOverrideNodes(AstNode annotation, Set<String> names, boolean isAssociation) {
        LinkedList<AstNode> attributeOverrideNodes = new LinkedList<>();
        String annNameIdent = isAssociation ? "AssociationOverride" : "AttributeOverride";
        Collection<AstNode> overrides = new LinkedHashSet<>(annotation.findAll(AstNodePredicates.javaIdentifierName(annNameIdent)));
        for (AstNode node : overrides) {
            String name = JavaParserHelper.trimQuotes(
                    getAnnotationParamValue(node.getParent(), "name").getText()
            );
            if (names.contains(name)) {
                attributeOverrideNodes.add(node.getParent());
            }
        }

        return attributeOverrideNodes;
    }

    /**
     * Same selection as getAttributeOverrideNodes, keyed by the referencedColumnName parameter.
     */
    private List<AstNode> getJoinColumnNodes(AstNode annotation, Collection<String> referencedColumnNames) {
        LinkedList<AstNode> joinColumnNodes = new LinkedList<>();
        Collection<AstNode> joinColumns = new LinkedHashSet<>(annotation.findAll(AstNodePredicates.javaIdentifierName(
                "JoinColumn")));

        for (AstNode node : joinColumns) {
            String name = JavaParserHelper.trimQuotes(
                    getAnnotationParamValue(node.getParent(), "referencedColumnName").getText()
            );

            if (referencedColumnNames.contains(name)) {
                joinColumnNodes.add(node.getParent());
            }
        }

        return joinColumnNodes;
    }

    /**
     * Deletes one parameter together with one neighbouring separator and the spaces after it.
     * Example: deleting name from (name = "A", referencedColumnName = "B") leaves
     * (referencedColumnName = "B"). A missing parameter is a no-op.
     */
    private void deleteAnnotationParam(StringBuilder source, AstNode annotation, String name) {
        annotation = reloadAnnotationNode(source, annotation);
        AstNode paramNode = getAnnotationParamValue(annotation, name).getParent().getParent();
        if (paramNode == AstNode.NOT_FOUND) {
            return;
        }
        int beginIdx;
        int endIdx;
        if (paramNode.getNextSibling().getType() == 74) {
            beginIdx = paramNode.getLocationIn(source).getStart();
            endIdx = paramNode.getNextSibling().getLocationIn(source).getEnd();

            while (source.charAt(endIdx) == ' ') {
                endIdx++;
            }
        } else {
            AstNode previousSibling = getPreviousSibling(paramNode);
            if (previousSibling.getType() == 74) {
                beginIdx = previousSibling.getLocationIn(source).getStart();
                endIdx = paramNode.getLocationIn(source).getEnd();

                while (source.charAt(endIdx) == ' ') {
                    endIdx++;
                }
            } else {
                beginIdx = paramNode.getLocationIn(source).getStart();
                endIdx = paramNode.getLocationIn(source).getEnd();
            }
        }

        source.delete(beginIdx, endIdx);
    }

    /**
     * Walks the parent's children from the first one; NOT_FOUND is returned for a first child, for
     * an orphan, or for a node not found among its parent's children.
     */
    private AstNode getPreviousSibling(AstNode paramNode) {
        if (paramNode == AstNode.NOT_FOUND || paramNode.getParent() == AstNode.NOT_FOUND) {
            return AstNode.NOT_FOUND;
        }

        AstNode previous = AstNode.NOT_FOUND;
        for (AstNode current = paramNode.getParent().getFirstChild(); current != AstNode.NOT_FOUND; current = current.getNextSibling()) {
            if (current == paramNode) {
                return previous;
            }
            previous = current;
        }

        return AstNode.NOT_FOUND;
    }

    private void removeNode(AstNode node, StringBuilder source) {
        Location loc = node.getLocationIn(source);
        source.delete(loc.getStart(), loc.getEnd());
    }

    /**
     * Rewrites the table name, then the single inverse join column, then the single join column.
     * More than one nested JoinColumn in either list throws UnsupportedOperationException, which
     * attributesToSource reports as a ParseException.
     */
    private void modifyJoinTableAnnotation(StringBuilder source, EntityAttribute attribute, AstNode annotation) {
        Location loc = annotation.getLocationIn(source);
        JoinTable jt = attribute.getJoinTable();
        if (attribute.getCardinality() != EntityAttribute.Cardinality.MANY_TO_MANY
                || jt == JoinTable.NULL_ANNOTATION) {
            source.delete(loc.getStart(), loc.getEnd());
        } else {
            setAnnotationParam(source, annotation, "name", AnnotationHelper.wrap(jt.getName()));

            AstNode joinColumnsNode = getAnnotationParamValue(annotation, "inverseJoinColumns").getParent();
            List<AstNode> joinColumns = joinColumnsNode.findAll(AstNodePredicates.javaIdentifierName("JoinColumn"));
            if (joinColumns.size() > 1) {
                throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
            }
            if (joinColumns.size() == 1) {
                AstNode joinColumnNode = joinColumns.get(0);
                JoinColumn joinColumn = jt.getInverseJoinColumn();
                modifyJoinColumn(source, joinColumnNode.getParent(), joinColumn);
            }

            joinColumnsNode = getAnnotationParamValue(annotation, "joinColumns").getParent();
            joinColumns = joinColumnsNode.findAll(AstNodePredicates.javaIdentifierName("JoinColumn"));
            if (joinColumns.size() > 1) {
                throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
            }
            if (joinColumns.size() == 1) {
                AstNode joinColumnNode = joinColumns.get(0);
                JoinColumn joinColumn = jt.getJoinColumn();
                modifyJoinColumn(source, joinColumnNode.getParent(), joinColumn);
            }
        }
    }

    /**
     * An empty referenced column name or name deletes that parameter; a non-empty one is set,
     * quoted by AnnotationHelper.wrap.
     */
    private void modifyJoinColumn(StringBuilder source, AstNode joinColumnNode, JoinColumn joinColumn) {
        if (!Strings.isNullOrEmpty(joinColumn.getReferencedColumnName())) {
            setAnnotationParam(source, joinColumnNode, "referencedColumnName",
                    AnnotationHelper.wrap(joinColumn.getReferencedColumnName()));
        } else {
            deleteAnnotationParam(source, joinColumnNode, "referencedColumnName");
        }

        if (!Strings.isNullOrEmpty(joinColumn.getName())) {
            setAnnotationParam(source, joinColumnNode, "name",
                    AnnotationHelper.wrap(joinColumn.getName()));
        } else {
            deleteAnnotationParam(source, joinColumnNode, "name");
        }
    }

    private void setAnnotationParam(StringBuilder source, AstNode annotation, String name, String value) {
        annotation = reloadAnnotationNode(source, annotation);
        AstNode valueNode = getAnnotationParamValue(annotation, name);
        if (valueNode == AstNode.NOT_FOUND) {
            String params;
            int insertFrom;
            AstNode lparen = annotation.findChild(AstNodePredicates.type(76));
            if (lparen == AstNode.NOT_FOUND) { // No parameters
                params = String.format("(%s = %s)", name, value);
                insertFrom = annotation.find(AstNodePredicates.type(58)).getLocationIn(source).getEnd();
            } else {
                AstNode last = annotation.getLastChild();
                if (last.getType() != 77) {
                    log.error("Cannot set annotation parameter. "
                                    + "Annotation: " + JavaParserHelper.getIdentifier(annotation) + ". "
                                    + "Parameter: " + name);
                    return;
                }
                boolean firstParam = false;
                if (lparen.getNextSibling() == last) {
                    firstParam = true;
                }
                Location loc = last.getLocationIn(source);
                insertFrom = loc.getStart();
                if (!firstParam) {
                    source.insert(insertFrom, ", ");
                    insertFrom += 2;
                }
                params = name + " = " + value;
            }
            source.insert(insertFrom, params);
        } else { // Has value, need replace
            Location loc = SourceParser.getLocationEx(valueNode, source);
            source.replace(loc.getStart(), loc.getEnd(), value);
        }
    }

    /**
     * First reorders the fields that are neither static nor final to follow
     * getAttributesWithField(); then moves static fields above the first non-static one. Example:
     * source [b, a], model [a, b]: at i=0, a is found at 1, so it is moved before b, giving [a,
     * b]. A model attribute without a field makes attributeNodeIndex throw.
     */
    private void sortAttributes(StringBuilder source, Entity entity) {
        List<EntityAttribute> entityAttrs = entity.getAttributesWithField();
        List<AstNode> sourceAttrs = getAttributesNodes(source, false);
        for (int i = 0; i < entityAttrs.size(); i++) {
            Attribute entityAttr = entityAttrs.get(i);

            int sourceAttrIndex = attributeNodeIndex(sourceAttrs, entityAttr.getName());

            if (sourceAttrIndex != i) {
                AstNode sourceAttr = sourceAttrs.get(sourceAttrIndex);
                AstNode nodeToInsertBefore = sourceAttrs.get(i);
                moveNodeSource(source, sourceAttr, nodeToInsertBefore);

                // Reparsed after each move because moving text invalidates the stored offsets.
                sourceAttrs = getAttributesNodes(source, false);
            }
        }

        AstNode firstNonStatic = AstNode.NOT_FOUND;
        sourceAttrs = getAttributesNodes(source, true);
        for (AstNode node : sourceAttrs) {
            if (!hasModifier(node, 64)) {
                firstNonStatic = node;
                break;
            }
        }
        if (firstNonStatic == AstNode.NOT_FOUND) {
            return;
        }

        int firstNonStaticIdx = sourceAttrs.indexOf(firstNonStatic);
        for (int i = firstNonStaticIdx + 1; i < sourceAttrs.size(); i++) {
            AstNode sourceAttr = sourceAttrs.get(i);
            if (hasModifier(sourceAttr, 64)) {
                moveNodeSource(source, sourceAttr, firstNonStatic);

                sourceAttrs = getAttributesNodes(source, true);
                // Inserting a static field above firstNonStatic shifts it down one place, so its
                // index is increased to track the same node.
                firstNonStatic = sourceAttrs.get(++firstNonStaticIdx);
            }
        }
    }

    /**
     * Cuts the node together with its leading indentation and trailing line breaks, then pastes it
     * at the start of the target's line. sortAttributes only moves a node that lies below its
     * target, so cutting first leaves the target's offset unchanged.
     */
    private void moveNodeSource(StringBuilder source, AstNode movingNode, AstNode nodeToInsertBefore) {
        long start = System.currentTimeMillis();
        Location loc = SourceParser.getLocationEx(movingNode, source);
        int beginIdx = loc.getStart();
        while (beginIdx > 0 && source.charAt(beginIdx - 1) == ' ') {
            beginIdx--;
        }

        int endIdx = loc.getEnd();
        while (source.charAt(endIdx) == '\n'
                || source.charAt(endIdx) == '\r') {
            endIdx++;
        }

        String fieldDefinition = source.substring(beginIdx, endIdx);
        source.delete(beginIdx, endIdx);

        int insertPos = SourceParser.getLocationEx(nodeToInsertBefore, source).getStart();
        while (insertPos > 0 && source.charAt(insertPos - 1) == ' ') {
            insertPos--;
        }
        source.insert(insertPos, fieldDefinition);
        log.debug("[perf] moveNodeSource " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * With all false, fields having modifier 64 or 39 (those tested by isStatic and isFinal) are
     * left out.
     */
    private List<AstNode> getAttributesNodes(StringBuilder source, boolean all) {
        List<AstNode> nodes = JavaParserHelper.getMainObjectDefNode(getRootNode(source))
                .findChildren(AstNodePredicates.type(10));

        List<AstNode> filtered = new ArrayList<>(nodes.size());
        for (AstNode node : nodes) {
            if (!all && (hasModifier(node, 64) || hasModifier(node, 39))) {
                continue;
            }
            filtered.add(node);
        }

        return filtered;
    }

    /**
     * Throws IllegalArgumentException when no node has that identifier, rather than returning -1.
     */
    private int attributeNodeIndex(List<AstNode> attributes, String attributeName) {
        int i = 0;
        for (AstNode attrNode : attributes) {
            if (attributeName.equals(JavaParserHelper.getIdentifier(attrNode))) {
                return i;
            }
            i++;
        }

        throw new IllegalArgumentException("Cannot find specified attribute node: " + attributeName);
    }

    /**
     * An attribute counts as missing when the existing-field map has no key equal to it.
     */
    private List<EntityAttribute> getFieldsToInsert(Entity entity, LinkedHashMap<EntityAttribute, AstNode> fieldsToModify) {
        List<EntityAttribute> fields = new ArrayList<>();
        for (EntityAttribute attribute : entity.getAttributes()) {
            if (!fieldsToModify.containsKey(attribute)) {
                fields.add(attribute);
            }
        }
        return fields;
    }

    /**
     * Fields are walked from last to first, so iteration yields the bottom field first and
     * modifyAttribute edits stay below the fields not yet processed. Only fields whose identifier
     * names an attribute are included.
     */
    private LinkedHashMap<EntityAttribute, AstNode> getExistingFields(StringBuilder source, Entity entity) {
        AstNode objDef = JavaParserHelper.getMainObjectDefNode(getRootNode(source));
        List<AstNode> fields = objDef.findChildren(AstNodePredicates.type(10));
        LinkedHashMap<EntityAttribute, AstNode> fieldMap = new LinkedHashMap<>(fields.size());
        for (int i = fields.size() - 1; i >= 0; i--) {
            AstNode field = fields.get(i);
            String fieldIdentifier = JavaParserHelper.getIdentifier(field);
            EntityAttribute attr = getAttribute(entity, fieldIdentifier);
            if (attr != null) {
                fieldMap.put(attr, field);
            }
        }

        return fieldMap;
    }

    /**
     * Deletes, from last to first, each annotated field that has no attribute with createField of
     * the same name, and then removes its accessors. A multi-variable declaration among them
     * throws UnsupportedOperationException.
     */
    public void deleteUnusedFields(StringBuilder source, Entity entity) {
        AstNode objDef = JavaParserHelper.getMainObjectDefNode(getRootNode(source));
        List<AstNode> fields = objDef.findChildren(AstNodePredicates.type(10));
        Collections.reverse(fields);

        Set<String> unusedFields = new HashSet<>();

        for (AstNode field : fields) {
            if (shouldNotBeDeleted(field)) {
                continue;
            }

            String name = JavaParserHelper.getIdentifier(field);
            if (!hasAttribute(entity, name)) {
                unusedFields.add(name);

                if (!singleVarDefinition(field)) {
                    throw new UnsupportedOperationException("Several variables definition not yet supported");
                }

                int beginIdx = JavaParserHelper.getDeepBeginIndex(source, field);
                int endIdx = JavaParserHelper.getDeepEndIndex(source, field);
                source.delete(beginIdx, endIdx);
            }
        }
        deleteUnusedMethods(source, entity, unusedFields);
    }

    private boolean shouldNotBeDeleted(AstNode field) {
        List<AstNode> annotations = JavaParserHelper.getAnnotations(field);

        return isStatic(field)
                || isFinal(field)
                || isTransient(field)
                || annotations.isEmpty()
                || (annotations.size() == 1 && hasIdentifier(annotations, "Transient"));
    }

    private boolean hasIdentifier(List<AstNode> nodes, String ident) {
        for (AstNode item: nodes) {
            if (ident.equals(JavaParserHelper.getIdentifier(item))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Deletes the named fields without the annotation checks that deleteUnusedFields applies, and
     * then drops the attributes with those names from the model.
     */
    private void deleteFields(StringBuilder source, Entity entity, Collection<String> fields) {
        AstNode objDef = JavaParserHelper.getMainObjectDefNode(getRootNode(source));
        List<AstNode> definedFields = objDef.findChildren(AstNodePredicates.type(10));
        Collections.reverse(definedFields);

        for (AstNode field : definedFields) {
            String name = JavaParserHelper.getIdentifier(field);
            if (fields.contains(name)) {

                if (!singleVarDefinition(field)) {
                    throw new UnsupportedOperationException("Several variables definition not yet supported");
                }

                int beginIdx = JavaParserHelper.getDeepBeginIndex(source, field);
                int endIdx = JavaParserHelper.getDeepEndIndex(source, field);
                source.delete(beginIdx, endIdx);
            }
        }

        List<Attribute> toDelete = new LinkedList<>();
        for (Attribute attr : entity.getAttributes()) {
            if (fields.contains(attr.getName())) {
                toDelete.add(attr);
            }
        }

        entity.getAttributes().removeAll(toDelete);
    }

    /**
     * Each unused field loses its get, is and set methods. In addition, every read-only attribute
     * loses its setter.
     */
    private void deleteUnusedMethods(StringBuilder source, Entity entity, Collection<String> unusedFields) {
        Set<String> unusedMethods = new HashSet<>();
        String postfix;
        for (String field : unusedFields) {
            postfix = upperCaseFirst(field);
            unusedMethods.add("get" + postfix);
            unusedMethods.add("is" + postfix);
            unusedMethods.add("set" + postfix);
        }

        for (Attribute attr : entity.getAttributes()) {
            if (attr.isReadOnly()) {
                String name = attr.getName();
                postfix = upperCaseFirst(name);
                unusedMethods.add("set" + postfix);
            }
        }

        removeMethods(source, entity, unusedMethods);
    }

    /**
     * Deletes from the last method to the first to keep offsets valid, and removes every model
     * method with a listed name, including all overloads.
     */
    private void removeMethods(StringBuilder source, Entity entity, Collection<String> unusedMethods) {
        AstNode objDef = JavaParserHelper.getMainObjectDefNode(getRootNode(source));
        List<AstNode> methods = objDef.findChildren(AstNodePredicates.type(9));
        for (int i = methods.size() - 1; i >= 0; i--) {
            AstNode method = methods.get(i);
            if (unusedMethods.contains(JavaParserHelper.getIdentifier(method))) {
                int beginIdx = JavaParserHelper.getDeepBeginIndex(source, method);
                int endIdx = JavaParserHelper.getDeepEndIndex(source, method);
                source.delete(beginIdx, endIdx);
            }
        }

        List<Method> toRemove = new LinkedList<>();
        for (Method existingMethod : entity.getMethods()) {
            if (unusedMethods.contains(existingMethod.getName())) {
                toRemove.add(existingMethod);
            }
        }
        entity.getMethods().removeAll(toRemove);
    }

    public void removeMethods(Entity entity, Collection<String> methods) {
        StringBuilder sb = new StringBuilder(entity.getSource());
        removeMethods(sb, entity, methods);
        entity.setSource(sb.toString());
    }

    /**
     * Example: "name" gives "Name" and "x" gives "X"; an empty string stays empty.
     */
    private String upperCaseFirst(String s) {
        return s.length() > 1 ? Character.toUpperCase(s.charAt(0)) + s.substring(1) : s.toUpperCase();
    }

    private String lowerCaseFirst(String s) {
        return s.length() > 1 ? Character.toLowerCase(s.charAt(0)) + s.substring(1) : s.toLowerCase();
    }

    private static boolean isStatic(AstNode t) {
        return hasModifier(t, 64);
    }

    private static boolean isFinal(AstNode field) {
        return hasModifier(field, 39);
    }

    private static boolean isTransient(AstNode t) {
        return hasModifier(t, 65);
    }

    /**
     * Looks only at direct children of the node's type-5 child.
     */
    private static boolean hasModifier(AstNode node, int modifier) {
        final AstNode modifiers = node.findChild(AstNodePredicates.type(5));
        final AstNode mdf = modifiers.findChild(AstNodePredicates.type(modifier));
        return mdf != AstNode.NOT_FOUND;
    }

    /**
     * Returns the first attribute with that name, or null.
     */
    private static EntityAttribute getAttribute(Entity entity, String name) {
        for (EntityAttribute attribute : entity.getAttributes()) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }

        return null;
    }

    /**
     * True when the node has exactly one direct type-58 child.
     */
    private boolean singleVarDefinition(AstNode field) {
        List<AstNode> idents = field.findChildren(AstNodePredicates.type(58));
        return idents.size() == 1;
    }

    /**
     * Requires createField, so an attribute without its own field does not protect a same-named
     * field from deletion.
     */
    private boolean hasAttribute(Entity entity, String name) {
        for (EntityAttribute attribute : entity.getAttributes()) {
            if (attribute.getName().equals(name) && attribute.isCreateField()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds or removes each interface according to the matching entity flag.
     */
    public void interfacesToSource(StringBuilder sb, Entity entity) {
        checkInterface(sb, entity, entity.isVersioned(), "com.telsaria.cuba.core.entity.Versioned");
        checkInterface(sb, entity, entity.isSoftDelete(), "com.telsaria.cuba.core.entity.SoftDelete");
        checkInterface(sb, entity, entity.isUpdatable(), "com.telsaria.cuba.core.entity.Updatable");
        checkInterface(sb, entity, entity.isCreatable(), "com.telsaria.cuba.core.entity.Creatable");
        checkInterface(sb, entity, entity.isHasUuid(), "com.telsaria.cuba.core.entity.HasUuid");
    }

    /**
     * Fields and methods are added or removed only when javaParser reports that it changed the
     * interface list.
     */
    private void checkInterface(StringBuilder source, Entity entity, boolean required, String fqn) {
        if (required) {
            if (javaParser.addInterface(source, "", fqn)) {
                insertImplementation(source, entity, fqn);
            }
        } else if (javaParser.removeInterface(source, "", fqn)) {
            removeImplementation(source, entity, fqn);
        }
    }

    private void insertImplementation(StringBuilder source, Entity entity, String fqn) {
        // The generator is told whether the entity is persistent; its fields, methods and imports
        // are inserted in that order, because insertMethods anchors after the last field.
        Implementation impl = ImplementationGenerator.implementInterface(fqn, project, !entity.isNonPersistent());
        insertFields(source, entity, impl.getAttributesImplementation(), impl.getAttributes());
        insertMethods(source, impl.getMethods().values());
        javaParser.addImports(source, "", impl.getImports());
    }

    /**
     * Removes the fields and methods the same generator would have produced.
     */
    private void removeImplementation(StringBuilder source, Entity entity, String fqn) {
        Implementation impl = ImplementationGenerator.implementInterface(fqn, project, !entity.isNonPersistent());
        deleteFields(source, entity, impl.getAttributes().keySet());
        removeMethods(source, entity, impl.getMethods().keySet());
    }

    public void entityAnnotationsToSource(StringBuilder source, Entity entity) {
        checkEntityAnnotation(source, entity);
        checkMappedSuperclassAnnotation(source, entity);
        checkTableAnnotation(source, entity);
        checkDiscriminatorAnnotation(source, entity);
        checkEmbeddableAnnotation(source, entity);
        checkInheritanceAnnotations(source, entity);
        checkMetaClassAnnotation(source, entity);
        checkNamePattern(source, entity);
        checkExtendsAnnotation(source, entity);
        checkAttributeOverrideAnnotation(source, entity);
        checkDesignSupport(source, entity);
    }

    private void checkAttributeOverrideAnnotation(StringBuilder source, Entity entity) {
        // Only inserts a missing annotation; an existing AttributeOverrides annotation is not
        // changed here.
        if (entity.getAttributeOverrides().isEmpty()) return;

        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(5));
        AstNode ann = modifiers.find(AstNodePredicates.javaIdentifierName(
                "AttributeOverrides")).getParent();
        if (ann == AstNode.NOT_FOUND) {
            Location loc = modifiers.getLocationIn(source);
            source.insert(loc.getStart(), generateAttributeOverridesAnnotation(entity));

            javaParser.addImports(source, rootNode, Arrays.asList("javax.persistence.AttributeOverrides",
                                                                  "javax.persistence.AttributeOverride",
                                                                  "javax.persistence.Column"));

        }
    }

    private void checkMetaClassAnnotation(StringBuilder source, Entity entity) {
        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(5));
        AstNode ann = modifiers.find(AstNodePredicates.javaIdentifierName("MetaClass")).getParent();
        if (ann == AstNode.NOT_FOUND) {
            if (!entity.isMetaClass()) return;

            Location loc = modifiers.getLocationIn(source);
            source.insert(loc.getStart(),
                    AnnotationHelper.formatAnnotation("MetaClass",
                            "name", AnnotationHelper.wrap(entity.getName())) + '\n');
            javaParser.addImport(source, "", "com.telsaria.chile.core.annotations.MetaClass");
        } else {
            if (!entity.isMetaClass()) {
                JavaParserHelper.removeAnnotation(ann, source);
            } else {
                String name = getAnnotationParamValue(ann, "name").getText();
                name = name != null ? JavaParserHelper.trimQuotes(name) : "";
                if (!name.equals(entity.getName())) { //change name
                    setAnnotationParam(source, ann, "name", AnnotationHelper.wrap(entity.getName()));
                }
            }
        }
    }

    /**
     * The pattern is written into the annotation's value, and the annotation is removed when the
     * pattern is empty.
     */
    private void checkNamePattern(StringBuilder source, Entity entity) {
        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(5));
        AstNode namePatternAnn = modifiers.find(AstNodePredicates.javaIdentifierName("NamePattern")).getParent();

        if (namePatternAnn != AstNode.NOT_FOUND) {
            if (!Strings.isNullOrEmpty(entity.getNamePattern())) {
                modifySingleValueAnnotation(namePatternAnn, source, entity.getNamePattern());
            } else {
                JavaParserHelper.removeAnnotation(namePatternAnn, source);
            }
        } else {
            if (!Strings.isNullOrEmpty(entity.getNamePattern())) {
                Location loc = modifiers.getLocationIn(source);
                source.insert(loc.getStart(),
                        AnnotationHelper.formatAnnotation("NamePattern", AnnotationHelper.wrap(Strings.nullToEmpty(entity.getNamePattern()))) + "\n");
                javaParser.addImport(source, "", "com.telsaria.chile.core.annotations.NamePattern");
            }
        }
    }

    /**
     * The three checks edit existing annotations in place and collect new ones in a HashSet, which
     * has no defined order, so new annotations are inserted in no fixed order.
     */
    private void checkInheritanceAnnotations(StringBuilder source, Entity entity) {
        Set<String> imports = new HashSet<>();
        Set<String> annotations = new HashSet<>();

        checkInheritanceAnnotation(source, entity, imports, annotations);
        checkDiscriminatorColumnAnnotation(source, entity, imports, annotations);
        checkPrimaryKeyAnnotation(source, entity, imports, annotations);

        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(5));

        int insertFrom = modifiers.getLocationIn(source).getStart();
        for (String annotation : annotations) {
            source.insert(insertFrom, annotation + '\n');
        }

        javaParser.addImports(source, rootNode, imports);
    }

    /**
     * An existing annotation gets each parameter set or deleted, and is removed when both are
     * empty. It is looked up again before removal because the edits shifted its offsets. A new
     * annotation is built from name/value pairs.
     */
    private void checkPrimaryKeyAnnotation(StringBuilder source, Entity entity,
                                           Set<String> imports, Set<String> annotations) {
        AstNode primaryKey;
        primaryKey = javaParser.findClassAnnotation(source.toString(), "", "PrimaryKeyJoinColumn");
        if (primaryKey != null) {
            boolean unused = true;
            if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
                unused = false;
                setAnnotationParam(source, primaryKey, "name", '"' + entity.getPrimaryKeyJoinColumnName() + '"');
            } else {
                deleteAnnotationParam(source, primaryKey, "name");
            }
            if (!Strings.isNullOrEmpty(entity.getPrimaryKeyReferencedColumnName())) {
                unused = false;
                setAnnotationParam(source, primaryKey, "referencedColumnName", '"' + entity.getPrimaryKeyReferencedColumnName() + '"');
            } else {
                deleteAnnotationParam(source, primaryKey, "referencedColumnName");
            }
            if (unused) {
                primaryKey = javaParser.findClassAnnotation(source.toString(), "", "PrimaryKeyJoinColumn");
                JavaParserHelper.removeAnnotation(primaryKey, source);
            }
        } else {
            List<String> params = new LinkedList<>();
            if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
                params.add("name");
                params.add('"' + entity.getPrimaryKeyJoinColumnName() + '"');
            }
            if (!Strings.isNullOrEmpty(entity.getPrimaryKeyReferencedColumnName())) {
                params.add("referencedColumnName");
                params.add('"' + entity.getPrimaryKeyReferencedColumnName() + '"');
            }
            if (!params.isEmpty()) {
                annotations.add(AnnotationHelper.formatAnnotation("PrimaryKeyJoinColumn", params.toArray()));
                imports.add("javax.persistence.PrimaryKeyJoinColumn");
            }
        }
    }

    private void checkDiscriminatorColumnAnnotation(StringBuilder source, Entity entity,
                                                    Set<String> imports, Set<String> annotations) {
        AstNode discColumn = javaParser.findClassAnnotation(source.toString(), "", "DiscriminatorColumn");
        String discriminatorColumnName = entity.getDiscriminatorColumnName();
        if (discColumn != null) {
            boolean unused = true;
            if (!Strings.isNullOrEmpty(discriminatorColumnName)) {
                unused = false;
                setAnnotationParam(source, discColumn, "name", '"' + discriminatorColumnName + '"');
                // Looked up again after each edit, because the text under the old node has
                // changed.
                discColumn = javaParser.findClassAnnotation(source.toString(), "", "DiscriminatorColumn");
            } else {
                deleteAnnotationParam(source, discColumn, "name");
                discColumn = javaParser.findClassAnnotation(source.toString(), "", "DiscriminatorColumn");
            }
            if (entity.getDiscriminatorType() != null) {
                unused = false;
                setAnnotationParam(source, discColumn, "discriminatorType", "DiscriminatorType." + entity.getDiscriminatorType().toString());
            } else {
                deleteAnnotationParam(source, discColumn, "discriminatorType");
            }
            if (unused) {
                discColumn = javaParser.findClassAnnotation(source.toString(), "", "DiscriminatorColumn");
                JavaParserHelper.removeAnnotation(discColumn, source);
            }
        } else {
            List<String> params = new LinkedList<>();
            if (!Strings.isNullOrEmpty(discriminatorColumnName)) {
                params.add("name");
                params.add('"' + discriminatorColumnName + '"');
            }
            if (entity.getDiscriminatorType() != null) {
                params.add("discriminatorType");
                params.add("DiscriminatorType." + entity.getDiscriminatorType().toString());
                imports.add("javax.persistence.DiscriminatorType");
            }
            if (!params.isEmpty()) {
                annotations.add(AnnotationHelper.formatAnnotation("DiscriminatorColumn", params.toArray()));
                imports.add("javax.persistence.DiscriminatorColumn");
            }
        }
    }

    /**
     * Updates or removes the strategy of an existing Inheritance annotation; a new one is only
     * collected, and the caller inserts it.
     */
    private void checkInheritanceAnnotation(StringBuilder source, Entity entity,
                                            Set<String> imports, Set<String> annotations) {
        AstNode inheritance = javaParser.findClassAnnotation(source.toString(), "", "Inheritance");
        if (inheritance != null) {
            if (entity.getInheritanceType() != null) {
                setAnnotationParam(source, inheritance, "strategy", "InheritanceType." + entity.getInheritanceType());
            } else {
                JavaParserHelper.removeAnnotation(inheritance, source);
            }
        } else {
            if (entity.getInheritanceType() != null) {
                annotations.add(AnnotationHelper.formatAnnotation("Inheritance", "strategy", "InheritanceType." + entity.getInheritanceType()));
                imports.add("javax.persistence.InheritanceType");
                imports.add("javax.persistence.Inheritance");
            }
        }
    }

    private void checkEmbeddableAnnotation(StringBuilder source, Entity entity) {
        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(5));
        AstNode embeddAnn = modifiers.find(AstNodePredicates.javaIdentifierName("Embeddable")).getParent();
        if (embeddAnn == AstNode.NOT_FOUND) {
            if (!entity.isEmbeddable()) return;

            Location loc = modifiers.getLocationIn(source);
            source.insert(loc.getStart(), "@Embeddable\n");
            javaParser.addImport(source, "", "javax.persistence.Embeddable");
        } else if (!entity.isEmbeddable()) {
            JavaParserHelper.removeAnnotation(embeddAnn, source);
        }
    }

    private void checkExtendsAnnotation(StringBuilder source, Entity entity) {
        // Without a parent, nothing is checked, so an existing @Extends is left as is.
        if (entity.getParent() == null) return;

        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(5));
        AstNode extendsAnnotatation = modifiers.find(AstNodePredicates.javaIdentifierName(
                "Extends")).getParent();
        if (extendsAnnotatation == AstNode.NOT_FOUND) {
            if (!entity.isReplaceParent()) return;

            Location loc = modifiers.getLocationIn(source);
            int begin = loc.getStart();
            source.insert(begin, String.format("@Extends(%s.class)\n", entity.getParent().getClassName()));
            javaParser.addImport(source, "", EXTENDS_FQN);
        } else if(!entity.isReplaceParent()) {
            JavaParserHelper.removeAnnotation(extendsAnnotatation, source);
        } else {
            // The fourth child of the annotation is the span replaced with "Parent.class".
            AstNode entityNameExprNode = extendsAnnotatation.getChildren().get(3);
            Location location = entityNameExprNode.getLocationIn(source);
            source.replace(location.getStart(), location.getEnd(), entity.getParent().getClassName() + ".class");
            javaParser.addImport(source, "", EXTENDS_FQN);
        }
    }

    private void checkDesignSupport(StringBuilder source, Entity entity) {
        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(5));
        AstNode designAnn = modifiers.find(AstNodePredicates.javaIdentifierName("DesignSupport")).getParent();

        JSONObject designSupport = processedDesignSupport(entity);

        if (designAnn == AstNode.NOT_FOUND) {
            if (designSupport == null
                    || designSupport.length() == 0) {
                return;
            }

            Location loc = modifiers.getLocationIn(source);
            source.insert(loc.getStart(), String.format("@DesignSupport(\"%s\")\n",
                    designSupport.toString().replace('"', '\'')));

            javaParser.addImport(source, "", DESIGN_SUPPORT_FQN);
        } else {
            if (designSupport == null
                    || designSupport.length() == 0) {
                JavaParserHelper.removeAnnotation(designAnn, source);
            } else {
                modifySingleValueAnnotation(designAnn, source, designSupport.toString().replace('"', '\''));
                javaParser.addImport(source, "", DESIGN_SUPPORT_FQN);
            }
        }
    }

    /**
     * Returns the entity's object unchanged, or a copy from which generateDdl is removed when the
     * table is blank or its prefix is invalid; the entity's own object is not modified.
     */
    @Nullable
    private JSONObject processedDesignSupport(Entity entity) {
        JSONObject designSupport = entity.getDesignSupport();
        if (designSupport == null) {
            return null;
        }

        // No need to correct values that don't contain a key 'generateDdl'
        if (!designSupport.has("generateDdl")) {
            return designSupport;
        }

        List names = new ArrayList<>(designSupport.keySet());

        String[] namesArray = new String[names.size()];
        // Non-String keys leave null entries in the array passed to the copying constructor.
        for (int i = 0; i < names.size(); i++) {
             if (names.get(i) instanceof String) {
                 namesArray[i] = (String) names.get(i);
             }
        }

        JSONObject copyDesignSupport = new JSONObject(designSupport, namesArray);

        String tableName = entity.getTable();
        if (StringUtils.isBlank(tableName)
                || EntityDesignHelper.isTablePrefixInvalid(project, tableName, entity.isImported())) {
            copyDesignSupport.remove("generateDdl");
        }

        return copyDesignSupport;
    }

    private void checkDiscriminatorAnnotation(StringBuilder source, Entity entity) {
        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(5));
        AstNode discAnn = modifiers.find(AstNodePredicates.javaIdentifierName("DiscriminatorValue")).getParent();
        if (discAnn == AstNode.NOT_FOUND) {
            if (Strings.isNullOrEmpty(entity.getDiscriminator())) return;

            Location loc = modifiers.getLocationIn(source);
            source.insert(loc.getStart(), String.format("@DiscriminatorValue(\"%s\")\n", entity.getDiscriminator()));
            javaParser.addImport(source, "", "javax.persistence.DiscriminatorValue");
        } else {
            if (Strings.isNullOrEmpty(entity.getDiscriminator())) {
                JavaParserHelper.removeAnnotation(discAnn, source);
            } else {
                modifySingleValueAnnotation(discAnn, source, entity.getDiscriminator());
                javaParser.addImport(source, "", "javax.persistence.DiscriminatorValue");
            }
        }
    }

    /**
     * Replaces the value parameter, or the first child of the type-28 child, with the quoted text;
     * the value is not escaped.
     */
    private void modifySingleValueAnnotation(AstNode ann, StringBuilder source, String value) {
        AstNode valueNode = getAnnotationParamValue(ann, "value");
        if (valueNode == AstNode.NOT_FOUND) {
            valueNode = ann.findChild(AstNodePredicates.type(28)).getFirstChild();
        }
        if (valueNode == AstNode.NOT_FOUND) {
            return ;
        }

        Location loc = valueNode.getLocationIn(source);
        source.replace(loc.getStart(), loc.getEnd(), '"' + value + '"');
    }

    /**
     * A new annotation holds name, indexes and uniqueConstraints. An existing one gets its name
     * replaced, and indexes and uniqueConstraints are deleted and then written again from the
     * model each time.
     */
    private void checkTableAnnotation(StringBuilder source, Entity entity) {
        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(5));
        AstNode tableAnnotation = modifiers.find(AstNodePredicates.javaIdentifierName("Table")).getParent();
        if (tableAnnotation == AstNode.NOT_FOUND) {
            if (Strings.isNullOrEmpty(entity.getTable())) return;

            Location loc = modifiers.getLocationIn(source);
            int begin = loc.getStart();
            String indexesString = "";
            String uniqueConstraintsString = "";

            if (!entity.getIndexes().isEmpty()) {
                indexesString = ", indexes = " + convertIndex(entity.getIndexes());
                javaParser.addImport(source, "", "javax.persistence.Index");
            }

            if (!entity.getUniqueConstraints().isEmpty()) {
                uniqueConstraintsString = ", uniqueConstraints = " + convertUniqueConstraint(entity.getUniqueConstraints());
                javaParser.addImport(source, "", "javax.persistence.UniqueConstraint");
            }

            source.insert(begin, String.format("@Table(name = \"%s\"%s%s)\n",
                    entity.getTable(), indexesString, uniqueConstraintsString));
            javaParser.addImport(source, "", "javax.persistence.Table");
        } else {
            if (Strings.isNullOrEmpty(entity.getTable())){
                JavaParserHelper.removeAnnotation(tableAnnotation, source);
            } else {
                AstNode annotationValue = getAnnotationParamValue(tableAnnotation, "name");
                Location location = annotationValue.getLocationIn(source);
                source.replace(location.getStart(), location.getEnd(), '"' + entity.getTable() + '"');

                javaParser.addImport(source, "", "javax.persistence.Table");

                deleteAnnotationParam(source, tableAnnotation, "indexes");
                deleteAnnotationParam(source, tableAnnotation, "uniqueConstraints");

                if (!entity.getIndexes().isEmpty()) {
                    setAnnotationParam(source, tableAnnotation, "indexes", convertIndex(entity.getIndexes()));
                    javaParser.addImport(source, "", "javax.persistence.Index");
                }

                if (!entity.getUniqueConstraints().isEmpty()) {
                    setAnnotationParam(source, tableAnnotation, "uniqueConstraints", convertUniqueConstraint(entity.getUniqueConstraints()));
                    javaParser.addImport(source, "", "javax.persistence.UniqueConstraint");
                }

            }
        }
    }

    private String convertIndex(List<Index> indexes) {
        StringBuilder result = new StringBuilder("{\n");
        Iterator<Index> indexIterator = indexes.iterator();
        while (indexIterator.hasNext()) {
            Index idx = indexIterator.next();
            String columnList = StringUtils.join(idx.getAttributes(), ", ");
            result.append(String.format("    @Index(name = \"%s\", columnList = \"%s\")", idx.getName(), columnList));
            if (indexIterator.hasNext()) {
                result.append(",\n");
            }
        }
        result.append("\n}");

        return result.toString();
    }

    private String convertUniqueConstraint(List<Index> constraints) {
        StringBuilder result = new StringBuilder("{\n");
        Iterator<Index> uniqueConstraintIterator = constraints.iterator();
        while (uniqueConstraintIterator.hasNext()) {
            Index uc = uniqueConstraintIterator.next();
            result.append(String.format("    @UniqueConstraint(name = \"%s\", columnNames = {", uc.getName()));
            Iterator<String> attrIterator = uc.getAttributes().iterator();
            while (attrIterator.hasNext()) {
                String columnName = attrIterator.next();
                result.append('"')
                        .append(columnName.contains("\"") ? columnName : columnName.toUpperCase())
                        .append('"');
                if (attrIterator.hasNext()) {
                    result.append(", ");
                }
            }
            result.append("})");
            if (uniqueConstraintIterator.hasNext()) {
                result.append(",\n");
            }
        }

        result.append("\n}");
        return result.toString();
    }

    private void checkEntityAnnotation(StringBuilder source, Entity entity) {
        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(5));
        AstNode entityAnnotation = modifiers.find(AstNodePredicates.javaIdentifierName("Entity")).getParent();
        if (entityAnnotation == AstNode.NOT_FOUND) {
            if (entity.isEmbeddable() || Strings.isNullOrEmpty(entity.getName())
                    || entity.isMetaClass() || entity.isMappedSuperclass()) return;

            Location loc = modifiers.getLocationIn(source);
            int begin = loc.getStart();
            source.insert(begin, String.format("@Entity(name = \"%s\")\n", entity.getName()));
            javaParser.addImport(source, "", "javax.persistence.Entity");
        } else {
            if (entity.isEmbeddable() || Strings.isNullOrEmpty(entity.getName()) || entity.isMetaClass() || entity.isMappedSuperclass()) {
                JavaParserHelper.removeAnnotation(entityAnnotation, source);
            } else {
                AstNode annotationValue = getAnnotationParamValue(entityAnnotation, "name");
                Location location = annotationValue.getLocationIn(source);
                source.replace(location.getStart(), location.getEnd(), '"' + entity.getName() + '"');
                javaParser.addImport(source, "", "javax.persistence.Entity");
            }
        }
    }

    private void checkMappedSuperclassAnnotation(StringBuilder source, Entity entity) {
        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(AstNodePredicates.type(14));
        AstNode modifiers = classNode.findChild(AstNodePredicates.type(5));
        AstNode mappedSuperclassAnnotation = modifiers.find(AstNodePredicates
                .javaIdentifierName("MappedSuperclass")).getParent();
        if (mappedSuperclassAnnotation == AstNode.NOT_FOUND) {
            if (!entity.isMappedSuperclass()) return;

            Location loc = modifiers.getLocationIn(source);
            int begin = loc.getStart();
            source.insert(begin, "@MappedSuperclass\n");
            javaParser.addImport(source, "", "javax.persistence.MappedSuperclass");
        } else {
            if (!entity.isMappedSuperclass()) {
                JavaParserHelper.removeAnnotation(mappedSuperclassAnnotation, source);
            }
        }
    }

    @Nonnull
    private AstNode getAnnotationParamValue(AstNode annotation, String paramIdentifier) {
        AstNode param = annotation.find(AstNodePredicates.javaIdentifierName(paramIdentifier));
        if (param == AstNode.NOT_FOUND && paramIdentifier.equals("value")) {
            return getLastChildEx(annotation.findChild(AstNodePredicates.type(28)));
        } else {
            return param
                        .getNextSibling()
                        .getNextSibling()
                        .getFirstChild();
        }
    }

    /**
     * Descends through last children to the deepest one; NOT_FOUND in gives NOT_FOUND out.
     */
    private AstNode getLastChildEx(AstNode node) {
        if (node == AstNode.NOT_FOUND) return node;
        while (node.getLastChild() != AstNode.NOT_FOUND) {
            node = node.getLastChild();
        }
        return node;
    }

    /**
     * Maps name to referencedColumnName with quotes trimmed; a repeated name keeps the last
     * referenced column.
     */
    public Map<String, String> getJoinColumns(AstNode annotation) {
        Map<String, String> joinColumns = new LinkedHashMap<>();
        Set<AstNode> joinColumnNodes = new LinkedHashSet<>(annotation.findAll(AstNodePredicates.javaIdentifierName("JoinColumn")));
        for (AstNode joinColumn : joinColumnNodes ) {
            joinColumn = joinColumn.getParent();
            if (joinColumn == AstNode.NOT_FOUND) {
                continue;
            }

            String name = JavaParserHelper.trimQuotes(getAnnotationParamValue(joinColumn, "name").getText());
            String referencedColumnName = JavaParserHelper.trimQuotes(getAnnotationParamValue(joinColumn, "referencedColumnName").getText());
            joinColumns.put(name, referencedColumnName);
        }

        return joinColumns;
    }

    /**
     * Maps each attribute name to its column name, read from column or, for associations, from
     * joinColumns.
     */
    public Map<String, String> getAttributeOverrides(AstNode annotation, boolean isAssociation) {
        Map<String, String> attributeOverrides = new LinkedHashMap<>();
        String annNameIdent = isAssociation ? "AssociationOverride" : "AttributeOverride";
        Set<AstNode> attributeOverrideNodes = new LinkedHashSet<>(annotation.findAll(
                AstNodePredicates.javaIdentifierName(annNameIdent)));

        for (AstNode attributeOverride : attributeOverrideNodes) {
            attributeOverride = attributeOverride.getParent();
            if (attributeOverride == AstNode.NOT_FOUND) {
                continue;
            }

            String columnIdent = isAssociation ? "joinColumns" : "column";
            String name = JavaParserHelper.trimQuotes(getAnnotationParamValue(attributeOverride, "name").getText());
            AstNode columnNode = getAnnotationParamValue(attributeOverride, columnIdent)
                    .getParent()
                    .find(AstNodePredicates.javaIdentifierName("name"))
                    .getNextSibling()
                    .getNextSibling()
                    .getFirstChild();
            String column = JavaParserHelper.trimQuotes(columnNode.getText());
            attributeOverrides.put(name, column);
        }

        return attributeOverrides;
    }
    
    /**
     * Parses the current text from scratch on each call, which is why edits fetch fresh nodes
     * through it.
     */
    private AstNode getRootNode(StringBuilder source) {
        return javaParser.getRootNode(source.toString(), "");
    }

    /**
     * Finds the first type-159 node whose owner, parent and own identifiers all match the stale
     * node's. If two annotations share all three identifiers, the first one met is returned.
     */
    private AstNode reloadAnnotationNode(StringBuilder source, AstNode annotationNode) {
        final String annotationOwnerIdentifier = JavaParserHelper
                .getIdentifier(getAnnotationOwner(annotationNode));
        final String annotationParentIdentifier = JavaParserHelper
                .getIdentifier(annotationNode.getParent());
        final String annotationIdentifier = JavaParserHelper.getIdentifier(annotationNode);

        AstNode rootNode = getRootNode(source);
        return rootNode.find(new AstNodePredicate() {
            @Override
            public boolean apply(@Nullable AstNode node) {
                if (node != null && node.getType() == 159) {
                    AstNode annotationOwnerParentNode = getAnnotationOwner(node);
                    AstNode annotationParent = node.getParent();
                    if (annotationOwnerIdentifier.equals(
                            JavaParserHelper.getIdentifier(annotationOwnerParentNode)) &&
                            annotationParentIdentifier.equals(
                                    JavaParserHelper.getIdentifier(annotationParent)) &&
                            annotationIdentifier.equals(
                                    JavaParserHelper.getIdentifier(node))) {
                        return true;
                    }
                }

                return false;
            }
        });
    }

    private AstNode getAnnotationOwner(AstNode annotationNode) {
        // Returns the nearest parent accepted by TypeNodePredicate, or NOT_FOUND.
        return Iterables.find(annotationNode.getParents(), new TypeNodePredicate(this), AstNode.NOT_FOUND);
    }

}
