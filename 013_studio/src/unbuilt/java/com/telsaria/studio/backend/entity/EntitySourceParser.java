/*
 * Keeps an entity class's source text and its ClassMetadata model in step, in both directions.
 * parse rebuilds the model from the source: it clears the metadata, parses the text into an
 * AstNode tree, lets AnnotationEntityVisitor fill attributes and methods, then post-processes each
 * attribute (read-only flag, enum, association, resolved type). appendSourceChanges goes the other
 * way on a StringBuilder copy: package and class name, class annotations, fields and accessors,
 * equals/hashCode, the extends clause and the mixin implements clauses, and only then setSource.
 * Nearly every edit calls findClassDeclaration again, because each insert or delete makes the
 * offsets of earlier-parsed nodes stale; edits within one pass run from the end of the text so
 * offsets not yet used stay valid. The static handler map, importManager and the project settings
 * are shared by all methods.
 */
package com.telsaria.studio.backend.entity;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.ast.NodeSetWalker;
import com.telsaria.studio.backend.ast.SourceEditor;
import com.telsaria.studio.backend.ast2.GroovyAstUtils;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.backend.annotation.AnnotationHandler;
import com.telsaria.studio.backend.annotation.AnnotationUtils;
import com.telsaria.studio.backend.annotation.handler.AssociationOverridesHandler;
import com.telsaria.studio.backend.annotation.handler.AttributeOverridesHandler;
import com.telsaria.studio.backend.annotation.handler.JoinColumnsHandler;
import com.telsaria.studio.backend.metadata.datatype.DatatypeDescriptor;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.TextUtils;
import com.telsaria.studio.common.exceptions.LocatedException;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.ClassIdentity;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.MethodInfo;
import com.telsaria.studio.common.model.NamedAttributes;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Property;
import com.telsaria.studio.common.model.PropertyKind;
import com.telsaria.studio.common.model.QualifiedClass;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.Visibility;
import com.telsaria.studio.common.model.join.JoinColumn;
import com.telsaria.studio.common.model.join.JoinTable;

import groovyjarjarantlr.collections.AST;

import java.io.Reader;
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

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telsaria.studio.backend.ast.NodePredicates.ofType;
import static com.telsaria.studio.backend.ast.NodePredicates.ofTypes;
import static com.telsaria.studio.backend.ast.NodePredicates.textEquals;

public class EntitySourceParser {

    /**
     * Annotation handlers keyed by annotation name and shared by all instances.
     * updateAnnotationNode looks a handler up by the simple name read from the source, while
     * insertFieldAnnotations and applyHandlerAnnotations walk every handler and render the ones
     * that apply to an attribute.
     */
    private static Map<String, AnnotationHandler> attributeHandlers = AnnotationUtils.getHandlers();

    /**
     * Used only for the [perf] debug timings and for the single error logged by
     * setAnnotationParam.
     */
    Logger log = LoggerFactory.getLogger(EntitySourceParser.class);

    /**
     * Positional format: %1$s is the capitalized attribute name, %2$s the returned expression,
     * %3$s the type. For ("Name", "name", "String") it gives "public String getName() { return
     * name; }" with four-space indentation.
     */
    private static final String GETTER_TEMPLATE = "    public %3$s get%1$s() {\n" +
            "        return %2$s;\n" +
            "    }";
    /**
     * Same argument order as the getter template; the parameter carries the field's own name,
     * which is why the body assigns through this.
     */
    private static final String SETTER_TEMPLATE = "    public void set%1$s(%3$s %2$s) {\n" +
            "        this.%2$s = %2$s;\n" +
            "    }";

    /**
     * Adds %4$s as a separate parameter name; updateAttributes uses it for setId(Type id) when the
     * id field has another name, so the body reads this.code = id for a field named code.
     */
    private static final String NAMED_SETTER_TEMPLATE = "    public void set%1$s(%3$s %4$s) {\n" +
            "        this.%2$s = %4$s;\n" +
            "    }";

    /**
     * For enum attributes the field holds the enum's id, and the getter converts it through the
     * static fromId of the %3$s type, returning null for a null id.
     */
    private static final String ENUM_GETTER_TEMPLATE = "    public %3$s get%1$s() {\n" +
            "        return %2$s == null ? null : %3$s.fromId(%2$s);\n" +
            "    }";
    /**
     * Inverse of the enum getter: stores value.getId(), or null when the value is null.
     */
    private static final String ENUM_SETTER_TEMPLATE = "    public void set%1$s(%3$s %2$s) {\n" +
            "        this.%2$s = %2$s == null ? null : %2$s.getId();\n" +
            "    }";

    /**
     * %1$s is the class name, %2$s the local variable that holds the cast argument, and %3$s the
     * already joined chain of Objects.equals checks, which ends in its own semicolon, built in
     * appendEqualsAndHashCode.
     */
    public static final String EQUALS_TEMPLATE = "    @Override\n" +
            "    public boolean equals(Object o) {\n" +
            "        if (this == o) return true;\n" +
            "        if (o == null || getClass() != o.getClass()) return false;\n" +
            "        %1$s %2$s = (%1$s) o;\n" +
            "        return %3$s\n" +
            "    }";

    /**
     * %1$s is a comma-separated list of field names passed to Objects.hash, e.g. "code, name".
     */
    public static final String HASH_CODE_TEMPLATE = "    @Override\n" +
            "    public int hashCode() {\n" +
            "        return Objects.hash(%1$s);\n" +
            "    }";

    /**
     * parserFactory builds the tree that parse walks; importManager parses the class for every
     * source edit and manages imports, extends and implements; typeResolver assigns attribute
     * types in parse; settings feeds the handlers, the default access modifier and the mixin
     * descriptors.
     */
    private AstParser parserFactory;
    private ReservedWords importManager;
    private AttributeTypeResolver typeResolver;
    private Project settings;

    /**
     * Fully qualified annotation names passed to importManager.addImport whenever the matching
     * annotation is written or kept.
     */
    public static final String EXTENDS_ANNOTATION = "com.telsaria.cuba.core.entity.annotation.Extends";
    public static final String DISCRIMINATOR_VALUE_ANNOTATION = "javax.persistence.DiscriminatorValue";
    public static final String DESIGN_SUPPORT_ANNOTATION = "com.telsaria.cuba.core.global.DesignSupport";
    public static final String TABLE_ANNOTATION = "javax.persistence.Table";
    public static final String ENTITY_ANNOTATION = "javax.persistence.Entity";
    public static final String MAPPED_SUPERCLASS_ANNOTATION = "javax.persistence.MappedSuperclass";

    /**
     * Only stores the collaborators; nothing is parsed until parse or one of the update methods
     * runs.
     */
    public EntitySourceParser(AstParser parserFactory, ReservedWords resolver, AttributeTypeResolver attributeTypeResolver, Project project) {
        this.parserFactory = parserFactory;
        this.importManager = resolver;
        this.typeResolver = attributeTypeResolver;
        this.settings = project;
    }

    /**
     * Order matters here: resetEntity runs first so attributes and methods from an earlier parse
     * do not survive; the tree walk then fills the model; resolveParentClass runs before the loop,
     * which reads the parent class name and the collected methods. Any exception, checked or not,
     * comes back as a RuntimeException naming the entity's fqn.
     */
    public void parse(ClassMetadata entity) {
        try {
            resetEntity(entity);

            // update entity - build AST for entity source and walk through it to update entity
            // parse source
            Reader reader = new StringReader(entity.getSource());
            String language = "";
            AST antlrAst = parserFactory.parseSource(reader, language, Language.JAVA);
            // The AstNode tree built here is used twice: by the visitor walk and later by
            // applyEnumType to resolve imported names.
            AstNode astNode = parserFactory.buildTree(antlrAst, null);
            // walk through tree and update entity model
            AnnotationEntityVisitor listener = new AnnotationEntityVisitor(settings, entity, this);
            // The visitor receives the settings, the entity it fills, and this parser as a
            // back-reference.
            NodeSetWalker walker = new NodeSetWalker(listener);
            walker.walk(astNode);

            // Must run after the walk and before the loop, because the loop reads the parent
            // package and class name that it sets.
            resolveParentClass(entity);

            // post-process attributes
            String parentClassName = "";
            // Stays empty unless both parts are known, so the non-persistent check below only
            // matches a fully qualified parent name.
            if (entity.getParentPackage() != null && entity.getParentClassName() != null) {
                parentClassName = entity.getParentPackage() + "." + entity.getParentClassName();
            }
            // Iterates over a copy because attributes whose type cannot be resolved are removed
            // from the live list inside the loop; removing from the list being iterated would
            // throw ConcurrentModificationException.
            for (MetaPropertyInfo attribute : new ArrayList<MetaPropertyInfo>(entity.getAttributes())) {
                // An attribute with no method named set plus its capitalized name becomes
                // read-only; e.g. a field code with only getCode() in the source is marked
                // read-only.
                if (findSetter(entity, attribute) == null) {
                    attribute.setReadOnly(true);
                }
                // applyEnumType runs first; it may set the ENUM mapping kind and a new type, which
                // applyAssociationMapping and the type resolution below then see.
                applyEnumType(entity, astNode, attribute);
                applyAssociationMapping(entity, attribute);

                // Every attribute of a class whose parent is exactly the
                // AbstractNotPersistentEntity class is marked transient.
                if ("com.telsaria.cuba.core.entity.AbstractNotPersistentEntity".equals(parentClassName)) {
                    attribute.setTransient(true);
                }

                // A null result drops the attribute from the model. A DatatypeDescriptor type
                // forces the DATATYPE mapping kind, replacing any ENUM or ASSOCIATION kind set
                // above.
                ClassIdentity type = typeResolver.resolveAttributeType(attribute, entity);
                if (type != null) {
                    attribute.setType(type);
                    if (type instanceof DatatypeDescriptor) {
                        attribute.setMappingType(PropertyKind.DATATYPE);
                    }
                } else {
                    entity.getAttributes().remove(attribute);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Exception while parsing entity - " + entity.getFqn(), e);
        }
    }

    /**
     * The condition reduces to: not an enum, and either transient or a meta property of a meta
     * class. Such attributes whose type name is not a known DataType become associations, and the
     * angle brackets decide cardinality: "Customer" splits into one piece and gives MANY_TO_ONE,
     * "List<Customer>" splits into ["List", "Customer"] and gives ONE_TO_MANY.
     */
    private void applyAssociationMapping(ClassMetadata entity, MetaPropertyInfo attribute) {
        if (!attribute.isEnum()
                && ((entity.isMetaClass() && (attribute.isMetaProperty() || attribute.isTransient())) || attribute.isTransient())) {
            String type = attribute.getType().getClassName();
            if (DataType.findByName(type) == null) {
                attribute.setMappingType(PropertyKind.ASSOCIATION);
                if (type.split("<|>").length == 1) {
                    attribute.setCardinality(Cardinality.MANY_TO_ONE);
                } else {
                    attribute.setCardinality(Cardinality.ONE_TO_MANY);
                }
            }
        }
    }

    /**
     * Clears everything the tree walk and parse fill, so a re-parse starts from an empty model
     * rather than merging old and new attributes, methods and class settings.
     */
    private void resetEntity(ClassMetadata entity) {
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
     * Detects enums stored as ids: when the getter's return type name differs from the field's
     * class name (field Integer status, getter Status getStatus()), the attribute becomes ENUM
     * and, if the name resolves through the imports, its type becomes that class. Class
     * attributes, attributes already enums, and the id of an entity with an IDENTITY id are left
     * alone.
     */
    private void applyEnumType(ClassMetadata entity, AstNode astNode, MetaPropertyInfo attribute) {
        if (attribute.isClass() || attribute.isEnum()
                || (IdTypeResolver.resolveIdType(entity) == IdType.IDENTITY && attribute.isId())) {
            return;
        }
        MethodInfo getter = findGetter(entity, attribute);
        if (getter != null) {
            String returnName = getter.getType();
            // the getter returns another type than the field has: the attribute is an enum
            if (!returnName.equals(attribute.getType().getClassName())) {
                attribute.setMappingType(PropertyKind.ENUM);
                String enumType = importManager.findImportedName(returnName, astNode);
                if (enumType != null) {
                    // Splits at the last dot: "com.x.Status" gives package "com.x" and class
                    // "Status"; with no dot pos is -1, Math.max keeps the package part empty and
                    // substring(0) keeps the whole name.
                    int pos = enumType.lastIndexOf('.');
                    attribute.setType(new QualifiedClass(enumType.substring(0, Math.max(0, pos)), enumType.substring(pos + 1), ""));
                }
            }
        }
    }

    /**
     * Same split as in applyEnumType: "a.b.Base" sets class "Base" and package "a.b"; a name
     * without a dot sets only the class name, leaving the package null as resetEntity left it; a
     * null or empty result leaves both null.
     */
    private void resolveParentClass(ClassMetadata entity) {
        String parentClassName = importManager.resolveName(entity.getSource(), entity.getReference());
        if (!Strings.isNullOrEmpty(parentClassName)) {
            int lastDot = parentClassName.lastIndexOf('.');
            entity.setParentClassName(parentClassName.substring(lastDot + 1));
            if (lastDot != -1) {
                entity.setParentPackage(parentClassName.substring(0, lastDot));
            }
        }
    }

    /**
     * Matches by name only, ignoring parameter types, and returns the first match; capitalize
     * turns "x" into "X" and "name" into "Name".
     */
    private MethodInfo findSetter(ClassMetadata entity, Property attribute) {
        String setterName = "set" + capitalize(attribute.getName());
        for (MethodInfo methodInfo : entity.getMethods()) {
            if (setterName.equals(methodInfo.getName())) {
                return methodInfo;
            }
        }
        return null;
    }

    /**
     * Looks only for the get prefix, so an is-prefixed boolean getter is not found and
     * applyEnumType skips such attributes.
     */
    private MethodInfo findGetter(ClassMetadata entity, Property attribute) {
        String getterName = "get" + capitalize(attribute.getName());
        for (MethodInfo methodInfo : entity.getMethods()) {
            if (getterName.equals(methodInfo.getName())) {
                return methodInfo;
            }
        }
        return null;
    }

    /**
     * Writes the class metadata back into its source.
     *
     * @param classMetadata Class metadata
     * @param fields        true to also generate accessors and equals/hashCode
     */
    public void appendSourceChanges(ClassMetadata classMetadata, boolean fields) {
        // All edits go to a StringBuilder copy that is stored only at the end, so an
        // UnsupportedOperationException thrown midway (multi-name field declarations, several
        // nested JoinColumns) leaves the metadata's source unchanged; it is rethrown as
        // LocatedException with the class fqn.
        long time = System.currentTimeMillis();
        StringBuilder source = new StringBuilder(classMetadata.getSource());
        try {
            // The package is set before the class name is replaced, and each call parses the text
            // again, since the first edit can move the class declaration.
            GroovyAstUtils.setPackageName(source, classMetadata.getPackageName(), findClassDeclaration(source));
            GroovyAstUtils.replaceIdentifier(source, classMetadata.getClassName(), findClassDeclaration(source));

            long annotationsStart = System.currentTimeMillis();
            // Class-level annotations go first; updateAttributes then parses the text they
            // changed.
            updateClassAnnotations(source, classMetadata);
            log.debug("[perf] EntitySourceParser.entityAnnotationsToSource " + (System.currentTimeMillis() - annotationsStart) + " ms");

            long methodsAndFieldsStart = System.currentTimeMillis();
            updateAttributes(source, classMetadata, fields);
            log.debug("[perf] EntitySourceParser.fieldsToSource " + (System.currentTimeMillis() - methodsAndFieldsStart) + " ms");

            // Runs after the fields exist, because insertMethodSources places methods after the
            // last field and inserts nothing when the class has no field.
            appendEqualsAndHashCode(source, classMetadata, fields);

            // The extends clause and the implements clauses come last; updateMixinAnnotations may
            // add or remove fields and methods that belong to mixin interfaces.
            updateParentAnnotation(source, classMetadata);

            updateMixinAnnotations(source, classMetadata);
        } catch (UnsupportedOperationException e) {
            throw new LocatedException(classMetadata.getFqn(), e.getMessage());
        }

        classMetadata.setSource(source.toString());

        log.debug("[perf] EntitySourceParser.attributesToSource " + (System.currentTimeMillis() - time) + " ms");
    }

    /**
     * Generates both methods only when fields is true, the class asks for them, at least one
     * non-transient attribute needs a field, and neither method name exists in the source. The
     * names are collected into an unordered Set, so their order in the generated code follows the
     * set's iteration, not the attribute order.
     */
    public void appendEqualsAndHashCode(StringBuilder source, ClassMetadata classMetadata, boolean fields) {
        // generate only when requested and enabled for the class
        if (fields && classMetadata.hasEqualsAndHashCode()) {
            Set<String> distinctAttrNames = classMetadata.getAttributes().stream().filter(value -> !value.isTransient() && value.isCreateField()).map(Property::getName).collect(Collectors.toSet());
            if (distinctAttrNames.isEmpty()) {
                return;
            }
            // Looks both names up by name only; any existing method called equals or hashCode,
            // whatever its parameters, stops generation.
            AstNode methodNode = findMethodNode(source, "equals");
            AstNode hashCodeNode = findMethodNode(source, "hashCode");
            // if equals or hashCode method exists in source, do nothing
            if (methodNode != null || hashCodeNode != null) {
                return;
            }

            List<String> methodSources = new LinkedList<>();
            String instanceName = "entity";

            // Builds the comparison chain for %3$s: for names a and b it yields
            // "Objects.equals(this.a, entity.a) &&", a newline, sixteen spaces, then
            // "Objects.equals(this.b, entity.b);". The indent is added before every entry but the
            // first.
            StringBuilder equalsValues = new StringBuilder();
            Iterator<String> iterator = distinctAttrNames.iterator();
            while (iterator.hasNext()) {
                String value = iterator.next();
                if (equalsValues.length() != 0) {
                    equalsValues.append("                ");
                }
                equalsValues.append("Objects.equals(").append("this.").append(value).append(", ").append(instanceName).append(".").append(value).append(")");
                if (iterator.hasNext()) {
                    equalsValues.append(" &&\n");
                } else {
                    equalsValues.append(";");
                }
            }

            String className = classMetadata.getClassName();

            methodSources.add(String.format(EQUALS_TEMPLATE, className, instanceName, equalsValues.toString()));
            methodSources.add(String.format(HASH_CODE_TEMPLATE, Joiner.on(", ").join(distinctAttrNames)));
            if (!methodSources.isEmpty()) {
                insertMethodSources(source, methodSources);
                // The import comes after the insert because both generated bodies use
                // Objects.equals and Objects.hash.
                importManager.addImport(source, "", "java.util.Objects");
            }
        }
    }

    /**
     * Scans the class body's type-9 children from the last to the first and returns the last one
     * whose identifier equals methodName, or null.
     */
    @Nullable
    private AstNode findMethodNode(StringBuilder source, String methodName) {
        AstNode startNode = GroovyAstUtils.findArgumentList(findClassDeclaration(source));
        List<AstNode> nodes = startNode.findChildren(NodePredicates.ofType(9));
        for (int i = nodes.size() - 1; i >= 0; i--) {
            AstNode node = nodes.get(i);
            String nodeName = GroovyAstUtils.childIdentifier(node);
            if (Objects.equals(methodName, nodeName)) {
                return node;
            }
        }
        return null;
    }

    public void addListener(ClassMetadata classMetadata, String value) {
        StringBuilder sb = new StringBuilder(classMetadata.getSource());

        // find @Listeners annotation
        AstNode rootNode = findClassDeclaration(sb);
        // The class annotations are reached through the type-14 child and its type-5 child, the
        // same path most class-annotation updates below use.
        AstNode annotationsNode = rootNode.findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));
        AstNode listenerAnnotationNode = annotationsNode.findFirst(NodePredicates.textEquals("Listeners"));
        // The match is the annotation's name token; its parent is the whole annotation, and
        // comparing that parent with notFound is how the code detects a missing annotation.
        AstNode listenerAnnotation = listenerAnnotationNode.getParent();
        if (listenerAnnotation == AstNode.notFound) {
            insertListenersAnnotation(annotationsNode, sb, Arrays.asList(value));
        } else {
            List<String> values = GroovyAstUtils.listDeclaredNames(listenerAnnotation);
            values.add(value);
            GroovyAstUtils.deleteNode(listenerAnnotation, sb);

            // Parses again after the deletion because the nodes found above now carry offsets that
            // no longer match the text.
            rootNode = findClassDeclaration(sb);
            annotationsNode = rootNode.findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));
            insertListenersAnnotation(annotationsNode, sb, values);
        }

        classMetadata.getListeners().add(value);
        classMetadata.setSource(sb.toString());
    }

    /**
     * Quotes each name and wraps more than one in braces: ["a"] gives "a" in quotes, ["a", "b"]
     * gives {"a", "b"}; an empty list gives an empty string.
     */
    public String formatListenerValue(List<String> values) {
        Iterator<String> iterator = values.iterator();
        StringBuilder listString = new StringBuilder();

        if (values.size() > 1) {
            listString.append("{");
        }

        while (iterator.hasNext()) {
            listString.append("\"");
            listString.append(iterator.next());
            listString.append("\"");

            if (iterator.hasNext()) {
                listString.append(", ");
            }
        }
        if (values.size() > 1)
            listString.append("}");

        return listString.toString();
    }

    /**
     * Inserts the annotation line at the start of the given node's span, above the existing
     * annotations; the import is added afterwards because adding it can shift the offset taken
     * from getSpan.
     */
    public void insertListenersAnnotation(AstNode rootNode, StringBuilder source, List<String> values) {
        String str = String.format("@Listeners(%s)\n", formatListenerValue(values));

        TextRange span = rootNode.getSpan(source);
        source.insert(span.getStart(), str);
        importManager.addImport(source, "", "com.telsaria.cuba.core.entity.annotation.Listeners");
    }

    public void removeListeners(ClassMetadata classMetadata, String beforeCommit, String afterCommit) {
        StringBuilder sb = new StringBuilder(classMetadata.getSource());

        // find @Listeners annotation
        AstNode rootNode = findClassDeclaration(sb);
        AstNode annotationsNode = rootNode.findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));
        AstNode listenerAnnotationNode = annotationsNode.findFirst(NodePredicates.textEquals("Listeners"));
        AstNode listenerAnnotation = listenerAnnotationNode.getParent();
        if (listenerAnnotation != AstNode.notFound) {
            List<String> values = GroovyAstUtils.listDeclaredNames(listenerAnnotation);
            values.remove(afterCommit);
            values.remove(beforeCommit);
            GroovyAstUtils.deleteNode(listenerAnnotation, sb);

            if (!values.isEmpty()) {
                rootNode = findClassDeclaration(sb);
                annotationsNode = rootNode.findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));
                insertListenersAnnotation(annotationsNode, sb, values);
            }
        }

        classMetadata.getListeners().remove(beforeCommit);
        classMetadata.getListeners().remove(afterCommit);
        classMetadata.setSource(sb.toString());
    }

    /**
     * Rewrites only the field declarations of the given properties. Nodes are collected from the
     * last field to the first and the LinkedHashMap keeps that order, so each edit changes text
     * below the fields still waiting and their offsets stay valid. updateMethods is passed as
     * true, so accessors are regenerated too.
     */
    public void updateAttributeNodes(ClassMetadata classMetadata, List<MetaPropertyInfo> properties) {
        StringBuilder sb = new StringBuilder(classMetadata.getSource());
        AstNode rootNode = findClassDeclaration(sb);
        List<String> imported = importManager.getImportedNames(rootNode);
        List<AstNode> fieldNodes = GroovyAstUtils.findArgumentList(rootNode).findChildren(ofType(10));
        LinkedHashMap attributeNodes = new LinkedHashMap(fieldNodes.size());

        for (int i = fieldNodes.size() - 1; i >= 0; --i) {
            AstNode attributeNode = fieldNodes.get(i);
            MetaPropertyInfo attribute = findAttributeByName(classMetadata, GroovyAstUtils.childIdentifier(attributeNode));
            if (attribute != null && properties.contains(attribute)) {
                attributeNodes.put(attribute, attributeNode);
            }
        }
        // TreeSet keeps the collected imports sorted and free of duplicates.
        Set<String> otherImports = new TreeSet<>();

        for (Object o : attributeNodes.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            updateAttributeNode(sb, classMetadata, (MetaPropertyInfo) entry.getKey(), (AstNode) entry.getValue(), otherImports, imported, true);
        }

        // Imports go in after all field edits, since adding them shifts every offset below the
        // import block.
        importManager.addImportsForClass(sb, "", otherImports);
        classMetadata.setSource(sb.toString());
    }

    /**
     * Public entry point that only rewrites the extends clause and stores the result.
     */
    public void updateEntityAnnotations(ClassMetadata classMetadata) {
        StringBuilder sb = new StringBuilder(classMetadata.getSource());
        updateParentAnnotation(sb, classMetadata);
        classMetadata.setSource(sb.toString());
    }

    /**
     * With a parent, importManager writes the extends clause; when the parent is
     * BaseGenericIdEntity and a composite key type is set, that key's fqn is passed as the generic
     * argument. Without a parent, a non-empty type-18 node under the type-14 child is cut out of
     * the text.
     */
    private void updateParentAnnotation(StringBuilder sb, ClassMetadata classMetadata) {
        AstNode rootNode = findClassDeclaration(sb);
        AstNode extendsNode = rootNode.findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(18));
        if (classMetadata.getParent() != null) {
            ClassMetadata parent = classMetadata.getParent();

            String fqn = null;
            ClassMetadata genericParent = classMetadata.getCompKeyType();
            if (Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", parent.getFqn()) && genericParent != null) {
                fqn = genericParent.getFqn();
            }
            importManager.addExtendsWithGeneric(sb, "", parent.getPackageName() + "." + parent.getClassName(), fqn);
        } else {
            if (extendsNode.getChildren().size() != 0) {
                TextRange extendsSpan = extendsNode.getSpan(sb);
                sb.replace(extendsSpan.getStart(), extendsSpan.getEnd(), "");
            }
        }
    }

    /**
     * Main field pass: delete fields missing from the model, update fields that exist, add fields
     * for attributes that have none, add their accessors when forCompile is true, add imports,
     * then reorder the fields. Updates to existing fields run from the last field up, so earlier
     * offsets stay valid.
     */
    private void updateAttributes(StringBuilder source, ClassMetadata classMetadata, boolean forCompile) {
        removeUnusedFields(source, classMetadata);
        LinkedHashMap<MetaPropertyInfo, AstNode> attributeNodes = mapAttributeNodes(source, classMetadata);
        Set<String> otherImports = new TreeSet<>();

        long time = System.currentTimeMillis();
        AstNode classElement = findClassDeclaration(source);
        // Simple names already imported; resolveTypeName compares against them to decide when a
        // fully qualified name is needed.
        List<String> importedName = importManager.getImportedNames(classElement);
        // update fields that already exist in the source
        for (Map.Entry<MetaPropertyInfo, AstNode> entry : attributeNodes.entrySet()) {
            updateAttributeNode(source, classMetadata, entry.getKey(), entry.getValue(), otherImports, importedName, forCompile);
        }
        log.debug("[perf] EntitySourceParser.modifyAttribute(all attributes). Size: " + attributeNodes.size() + ". Time: " + (System.currentTimeMillis() - time) + " ms");

        // find not mapped attributes
        List<MetaPropertyInfo> unmappedAttributes = findUnmappedAttributes(classMetadata, attributeNodes);

        List<String> methodSources = new LinkedList<>();
        List<String> newFieldSources = new LinkedList<>();
        // These are model attributes with no field in the source yet.
        for (MetaPropertyInfo attr : unmappedAttributes) {
            // Attributes without createField are skipped entirely: no field, no import, no
            // accessor.
            if (attr.isCreateField()) {
                String fieldSource = buildFieldDeclaration(attr, otherImports, importedName, classMetadata);
                newFieldSources.add(fieldSource);

                String fqn = attr.getType().getFqn();
                // java.lang types need no import: java.lang.String is skipped, java.util.Date is
                // collected.
                if (!fqn.startsWith("java.lang.")) {
                    otherImports.add(fqn);
                }
                // For to-many class attributes the collection type is imported as well as the
                // element type.
                if (attr.isClass() && attr.getCardinality().isMany()) {
                    otherImports.add(attr.getCollectionType().getFqn());
                }

                if (forCompile) {
                    boolean isEmbedded = attr.getType() instanceof ClassMetadata && attr.isEmbedded();

                    // Accessors are generated unless the attribute is named id (in any case) and
                    // either the id type is STRING or the attribute is embedded; such ids get the
                    // @Override getId/setId pair below instead.
                    if ((IdTypeResolver.resolveIdType(classMetadata) != IdType.STRING && !isEmbedded) || !attr.getName().equalsIgnoreCase("id")) {
                        if (!attr.isReadOnly()) {
                            GeneratedMethod setter = buildSetter(classMetadata, attr, importedName);
                            MethodInfo setterMethod = setter.getMethod();
                            // The MethodInfo is registered in the model only if an equal one is
                            // not there yet; the body is added to the generated sources either
                            // way.
                            if (!classMetadata.getMethods().contains(setterMethod)) {
                                classMetadata.getMethods().add(setterMethod);
                            }
                            methodSources.add(setter.getBody());
                        }

                        GeneratedMethod getter = buildGetter(classMetadata, attr, importedName);
                        MethodInfo getterMethod = getter.getMethod();
                        if (!classMetadata.getMethods().contains(getterMethod)) {
                            classMetadata.getMethods().add(getterMethod);
                        }
                        methodSources.add(getter.getBody());
                    }

                    // For a String or embedded id, getId and setId are written with @Override over
                    // the field: for a String field code this gives getId() returning code and
                    // setId(String id) assigning this.code = id.
                    if (attr.isId() && (attr.getType() == DataType.String || isEmbedded)) {
                        String override = "    @Override\n";
                        String format = override + String.format(GETTER_TEMPLATE, "Id", attr.getName(), attr.getType().getClassName());
                        methodSources.add(format);
                        format = override + String.format(NAMED_SETTER_TEMPLATE, "Id", attr.getName(), attr.getType().getClassName(), "id");
                        methodSources.add(format);
                    }
                }
            }
        }

        // New fields are inserted even when forCompile is false; methods only when it is true.
        insertFieldSources(source, newFieldSources);
        if (forCompile) {
            insertMethodSources(source, methodSources);
        }

        importManager.addImportsForClass(source, "", otherImports);

        // sort
        long startSort = System.currentTimeMillis();
        // Sorting runs last, on the final text, so the fields end up in getAttributesWithField
        // order.
        sortAttributes(source, classMetadata);
        log.debug("[perf] EntitySourceParser.sortAttributes " + (System.currentTimeMillis() - startSort) + " ms");
    }

    /**
     * Every new field goes in at the same offset with a blank line after it, so later entries land
     * above earlier ones and the fields come out in reverse list order; sortAttributes reorders
     * them afterwards. The offset first skips the line breaks after the position
     * findAttributesInsertPosition returns, so the field starts on the first member's line.
     */
    private void insertFieldSources(StringBuilder classNode, List<String> fieldSources) {
        int offset = findAttributesInsertPosition(classNode); // before the first constructor or method

        // skip line breaks
        while (classNode.charAt(offset) == '\n' || classNode.charAt(offset) == '\r') {
            offset++;
        }

        for (String field : fieldSources) {
            classNode.insert(offset, field + "\n\n");
        }
    }

    /**
     * Takes the earlier of the first type-9 and first type-8 child in the class body, then walks
     * back to the line break before it. With neither kind present it uses the end of the body's
     * first child.
     */
    private int findAttributesInsertPosition(StringBuilder sb) {
        AstNode classAst = GroovyAstUtils.findArgumentList(findClassDeclaration(sb));
        List<AstNode> methods = classAst.findChildren(ofType(9));
        int firstMethodPos = 0;
        if (!methods.isEmpty()) {
            firstMethodPos = methods.get(0).getSpan(sb).getStart();
        }
        List<AstNode> constructors = classAst.findChildren(ofType(8));
        if (!constructors.isEmpty()) {
            AstNode firstConstructor = constructors.get(0);
            int firsConstructorPos = firstConstructor.getSpan(sb).getStart();
            if (methods.isEmpty() || firsConstructorPos < firstMethodPos) {
                firstMethodPos = firsConstructorPos;
            }
        }
        if (methods.isEmpty() && constructors.isEmpty())
            firstMethodPos = classAst.getFirstChild().getSpan(sb).getEnd();
        else {
            // find start of line
            char c = sb.charAt(firstMethodPos);
            // E.g. a first method starting at offset 120 on a line whose preceding break is at 115
            // returns 115; a match at offset 0 stops there.
            while (c != '\n' && firstMethodPos > 0) {
                c = sb.charAt(--firstMethodPos);
            }
        }
        return firstMethodPos;
    }

    /**
     * Used for mixins: inserts each field source whose name is not declared yet and adds the
     * matching attribute to the model, then sorts. Names already declared are skipped, so adding
     * the same mixin twice does not duplicate fields.
     */
    private void addNewAttributes(StringBuilder sb, ClassMetadata classMetadata,
                                  Map<String, String> fieldSources, Map<String, Property> attributes) {
        AstNode classNode = findClassDeclaration(sb);
        AstNode fieldsNode = GroovyAstUtils.findArgumentList(classNode);
        List<AstNode> nodes = fieldsNode.findChildren(ofType(10));
        Set<String> attrNames = GroovyAstUtils.namesOf(nodes);

        List<String> newFieldSources = new LinkedList<>();
        for (Map.Entry<String, String> entry : fieldSources.entrySet()) {
            if (!attrNames.contains(entry.getKey())) {
                newFieldSources.add(entry.getValue());
                MetaPropertyInfo newAttr = (MetaPropertyInfo) attributes.get(entry.getKey());
                if (newAttr != null) {
                    classMetadata.getAttributes().add(newAttr);
                }
            }
        }

        insertFieldSources(sb, newFieldSources);

        sortAttributes(sb, classMetadata);
    }

    /**
     * Places methods after the end of the last field's siblings; with no field nothing is
     * inserted. One line break goes first, then every body at the same offset, and the reverse
     * beforehand makes the final order match the list: for [getA, setA], setA is inserted and then
     * getA above it. The reverse also changes the caller's list.
     */
    private void insertMethodSources(StringBuilder classNode, List<String> methodSources) {
        List<AstNode> fields = GroovyAstUtils.findArgumentList(findClassDeclaration(classNode)).findChildren(ofType(10));
        if (fields.isEmpty()) return;

        int offset = GroovyAstUtils.endOfSiblings(classNode, fields.get(fields.size() - 1));
        if (!methodSources.isEmpty()) {
            classNode.insert(offset, "\n");
            offset += 1;
        }

        // inserted in reverse order at the same offset, so they end up in list order
        Collections.reverse(methodSources);
        for (String method : methodSources) {
            classNode.insert(offset, method + "\n\n");
        }
    }

    private GeneratedMethod buildGetter(ClassMetadata entity, MetaPropertyInfo attr, List<String> otherImports) {
        String attrName = attr.getName();
        // Same rule as capitalize: "a" becomes "A", "name" becomes "Name".
        String methodName = attr.getName().length() > 1 ? Character.toUpperCase(attrName.charAt(0)) + attrName.substring(1) : attrName.toUpperCase();
        String methodBody;
        String type = resolveTypeName(attr, otherImports);
        if (attr.isClass() && attr.getCardinality().isMany()) {
            type = attr.getCollectionType().getClassName() + '<' + type + '>';
        }

        String override = "";
        if (attr.isEnum()) {
            methodBody = String.format(ENUM_GETTER_TEMPLATE, methodName, attrName, type);
        } else if (attr.isTransient() && !attr.isCreateField()) {
            // String.format renders a null argument as the text null, so the body becomes "return
            // null;" for a property that has no backing field.
            methodBody = "    @MetaProperty\n" + String.format(GETTER_TEMPLATE, methodName, (String) null, type);
        } else {
            if (isAuditField(entity, attr)) {
                override = "    @Override\n";
            }
            methodBody = override + String.format(GETTER_TEMPLATE, methodName, attrName, type);
        }
        MethodInfo method = new MethodInfo();
        method.setType(type);
        method.setModifiers("public");
        method.setName("get" + methodName);
        if (attr.isTransient() && !attr.isCreateField()) {
            method.getAnnotations().add("MetaProperty");
        }
        return new GeneratedMethod(method, methodBody);
    }

    /**
     * Mirror of buildGetter without a transient variant; the MethodInfo records one parameter
     * named after the attribute, with the resolved type as its signature.
     */
    private GeneratedMethod buildSetter(ClassMetadata entity, MetaPropertyInfo attr, List<String> otherImports) {
        String attrName = attr.getName();
        String methodName = attr.getName().length() > 1 ? Character.toUpperCase(attrName.charAt(0)) + attrName.substring(1) : attrName.toUpperCase();
        String methodBody;
        String override = "";
        String type = resolveTypeName(attr, otherImports);
        if (attr.isClass() && attr.getCardinality().isMany()) {
            type = attr.getCollectionType().getClassName() + '<' + type + '>';
        }
        if (attr.isEnum()) {
            methodBody = String.format(ENUM_SETTER_TEMPLATE, methodName, attrName, type);
        } else {
            if (isAuditField(entity, attr)) {
                override = "    @Override\n";
            }
            methodBody = override + String.format(SETTER_TEMPLATE, methodName, attrName, type);
        }
        MethodInfo method = new MethodInfo();
        method.setType("void");
        method.setName("set" + methodName);
        method.setModifiers("public");
        method.setParamNames(new String[]{attrName});
        method.setSignature(new String[]{type});
        return new GeneratedMethod(method, methodBody);
    }

    private boolean isAuditField(ClassMetadata entity, MetaPropertyInfo attr) {
        String name = attr.getName();
        return (entity.isVersioned() && "version".equals(name)) ||
                (entity.isSoftDelete() && ("deleteTs".equals(name) || "deletedBy".equals(name))) ||
                (entity.isUpdatable() && ("updateTs".equals(name) || "updatedBy".equals(name))) ||
                (entity.isCreatable() && ("createTs".equals(name) || "createdBy".equals(name))) ||
                (entity.isHasUuid() && "uuid".equals(name));
    }

    /**
     * Produces one field line with the project's default access modifier, then puts annotation
     * lines above it. A to-many reference gives "    <modifier> List<Order> orders;", an enum uses
     * the id type of its datatype, and a mandatory Boolean gets "= false".
     */
    private String buildFieldDeclaration(MetaPropertyInfo attr, Collection<String> otherImports, List<String> importedClasses, ClassMetadata classMetadata) {
        String fieldTemplate;
        StringBuilder sb = new StringBuilder();

        String defaultAccessModifier = Visibility.fromId(settings.getSettingValue("defaultAccessModifier")).getId();
        if (attr.isClass() && attr.getCardinality().isMany()) {
            if (attr.isClass() && attr.getCardinality().isMany()) {
                fieldTemplate = "    %s %s<%s> %s;";
                sb.insert(0, String.format(fieldTemplate, defaultAccessModifier, attr.getCollectionType().getClassName(), resolveTypeName(attr, importedClasses), attr.getName()));
            }
        } else {
            String name;
            if (!attr.isEnum()) {
                name = resolveTypeName(attr, importedClasses);
            } else {
                if (!(attr.getType() instanceof ClassDescriptor)) {
                    // An enum attribute whose type is not a ClassDescriptor cannot supply the id
                    // type for the field, so generation stops with IllegalStateException.
                    throw new IllegalStateException("Entity attribute of the Enum type should have enum datatype");
                }
                name = ((ClassDescriptor) attr.getType()).getType().getId();
            }
            if (attr.getType() == DataType.Boolean && attr.isMandatory()) {
                fieldTemplate = "    %s %s %s = %s;";
                sb.insert(0, String.format(fieldTemplate, defaultAccessModifier, name, attr.getName(), "false"));
            } else {
                fieldTemplate = "    %s %s %s;";
                sb.insert(0, String.format(fieldTemplate, defaultAccessModifier, name, attr.getName()));
            }
        }
        insertFieldAnnotations(attr, sb, 0, otherImports, classMetadata);
        return sb.toString();
    }

    /**
     * Every line is inserted at the same offset, so the block ends up in reverse of sources.
     * Unknown annotations were reversed first, so they appear above the handler annotations in
     * their stored order: for handlers [h1, h2] and unknown [u1, u2] the result reads u1, u2, h2,
     * h1, then the field. Handler imports are collected into otherImports.
     */
    private void insertFieldAnnotations(MetaPropertyInfo attr, StringBuilder sb, int fieldOffset, Collection<String> otherImports, ClassMetadata classMetadata) {
        int offset = fieldOffset;
        List<String> sources = new LinkedList<>();
        for (AnnotationHandler handler : attributeHandlers.values()) {
            if (handler.isApplicable(attr, classMetadata, settings)) {
                sources.add(handler.render(attr));
                otherImports.addAll(handler.getImports(attr));
            }
        }
        if (!attr.getUnknownAnnotations().isEmpty()) {
            ArrayList<String> others = new ArrayList<>(attr.getUnknownAnnotations().values());
            Collections.reverse(others);
            sources.addAll(others);
        }
        for (String aSource : sources) {
            sb.insert(offset, "    " + aSource + "\n");
        }
    }

    private String buildAttributeOverrides(ClassMetadata classMetadata) {
        StringBuilder sb = new StringBuilder();
        sb.append("@AttributeOverrides({\n");
        int count = 0;
        int mapSize = classMetadata.getAttributeOverrides().size();
        for (Map.Entry<String, String> entry : classMetadata.getAttributeOverrides().entrySet()) {
            sb.append("    ").append(AttributeOverridesHandler.formatAttributeOverride(entry.getKey(), entry.getValue()));
            count++;
            if (count != mapSize) {
                sb.append(',');
            }
            sb.append('\n');
        }
        sb.append("})\n");
        return sb.toString();
    }

    /**
     * Brings one existing field declaration in line with its model attribute: rename, rewrite the
     * type, compare the getter type for enums and datatypes, update annotations and the default
     * value, then fix accessors. changed records that name, type or getter type differed, which
     * triggers regeneration of the accessors.
     */
    private void updateAttributeNode(StringBuilder sb, ClassMetadata classMetadata, MetaPropertyInfo attr, AstNode attrNode, Collection<String> otherImports, List<String> importedClasses, boolean updateMethods) {
        // check if attr name was changed
        AstNode type = attrNode.findChild(NodePredicates.ofType(13));
        AstNode typeNode = type.getFirstChild();
        TextRange nameRange = attrNode.findChild(NodePredicates.ofType(58)).getSpan(sb);
        String oldName = sb.substring(nameRange.getStart(), nameRange.getEnd()).trim();

        String newName = attr.getName();
        boolean changed = false;
        if (!oldName.equals(newName)) {
            changed = true;
            // The name follows the type in the text, so replacing it first leaves the offsets of
            // the type, read next, unchanged.
            sb.replace(nameRange.getStart(), nameRange.getEnd(), newName);
        }
        TextRange typeRange = getNodeRange(typeNode, sb);
        String oldType = sb.substring(typeRange.getStart(), typeRange.getEnd()).trim();
        String newType;
        if (attr.isClass() && attr.getCardinality().isMany()) {
            // To-many types become the collection with the resolved element type, e.g. Set<Order>;
            // enums use the id type of their datatype.
            newType = attr.getCollectionType().getClassName() + '<' + resolveTypeName(attr, importedClasses) + '>';
        } else if (attr.isEnum()) {
            if (!(attr.getType() instanceof ClassDescriptor)) {
                throw new IllegalStateException("Enum attribute should have Enum as Datatype");
            }
            newType = ((ClassDescriptor) attr.getType()).getType().getId();
        } else {
            newType = resolveTypeName(attr, importedClasses);
        }
        if (!oldType.equals(newType)) {
            changed = true;
            sb.replace(typeRange.getStart(), typeRange.getEnd(), newType);
            // add imports for attr type
            String fqn = resolveFqn(attr);
            // Imports are collected only when the type text actually changed; this check uses the
            // prefix java.lang without a trailing dot.
            if (!fqn.startsWith("java.lang")) {
                otherImports.add(fqn);
            }
            if (attr.isClass() && attr.getCardinality().isMany()) {
                // add also import of interface if attr is collection
                otherImports.add(attr.getCollectionType().getFqn());
            }
        }

        // for enums and datatypes also compare the type of the getter
        if (!changed && (attr.isEnum() || attr.isDatatype())) {
            // With name and type unchanged, an enum or datatype attribute still counts as changed
            // when its getter returns another type than the resolved one, e.g. field Integer
            // status with getter Status getStatus() once the attribute is a plain Integer
            // datatype.
            String getterName = "get" + oldName.substring(0, 1).toUpperCase() + oldName.substring(1);
            MethodInfo getter = null;
            for (MethodInfo methodInfo : classMetadata.getMethods()) {
                if (getterName.equals(methodInfo.getName())) {
                    getter = methodInfo;
                    break;
                }
            }
            if (getter != null && !(resolveTypeName(attr, importedClasses).equals(getter.getType()))) {
                changed = true;
                if (attr.isEnum()) {
                    otherImports.add(attr.getType().getFqn());
                }
            }
        }

        // update annotations
        Set<String> annotationsProcessed = new HashSet<>();
        // Annotations found on the field are recorded here, so applyHandlerAnnotations adds only
        // handlers whose annotation is missing.
        updateNodeAnnotations(classMetadata, sb, attr, attrNode, annotationsProcessed, otherImports);
        applyHandlerAnnotations(classMetadata, sb, attr, attrNode, annotationsProcessed, otherImports);
        updateDefaultValue(sb, attr, attrNode);

        // name or type changed, recreate getters/setters
        if (changed && updateMethods) {

            // All get, set and is methods for the new name are removed from source and model
            // first, then a getter and, unless read-only, a setter are generated after the last
            // field.
            Set<String> prefix = new HashSet<>();
            String attrName = capitalize(newName);
            prefix.add("set" + attrName);
            prefix.add("get" + attrName);
            prefix.add("is" + attrName);
            removeMethodSources(sb, classMetadata, prefix);
            List<String> methodSources = new LinkedList<>();
            GeneratedMethod getter = buildGetter(classMetadata, attr, importedClasses);
            methodSources.add(getter.getBody());
            classMetadata.getMethods().add(getter.getMethod());
            if (!attr.isReadOnly()) {
                GeneratedMethod setter = buildSetter(classMetadata, attr, importedClasses);
                methodSources.add(setter.getBody());
                classMetadata.getMethods().add(setter.getMethod());
            }
            insertMethodSources(sb, methodSources);
        }

        // A read-only attribute that otherwise did not change loses its setter in source and
        // model.
        if (attr.isReadOnly() && !changed) {
            List<String> prefix = Arrays.asList("set" + capitalize(attr.getName()));
            removeMethodSources(sb, classMetadata, prefix);
        }

        // if no setter for property then generate
        if (!attr.isReadOnly() && !changed && updateMethods) {
            // For a writable unchanged attribute a setter is offered to insertMethods, which skips
            // it when a method of that name exists, so this only fills in a missing setter.
            List<GeneratedMethod> methodsSources = new ArrayList<>();
            methodsSources.add(buildSetter(classMetadata, attr, importedClasses));
            insertMethods(sb, methodsSources);
        }
    }

    /**
     * Returns the simple name unless an imported class has the same simple name in another
     * package; then the qualified name avoids the clash. E.g. a java.util.Date attribute with
     * java.sql.Date imported yields "java.util.Date". SQL TIME attributes use the name Time.
     */
    private String resolveTypeName(MetaPropertyInfo attr, List<String> importedClasses) {
        String type = attr.getType().getClassName();
        if (attr.isSqlType() && attr.getTemporalType() == TemporalType.TIME) {
            type = "Time";
        }
        String fqn = resolveFqn(attr);
        QualifiedName name = QualifiedName.of(fqn);
        for (String importedClass : importedClasses) {
            QualifiedName importedQName = QualifiedName.of(importedClass);
            if (Objects.equals(importedQName.getSimpleName(), name.getSimpleName())
                    && !Objects.equals(importedQName.getPackageName(), name.getPackageName())) {
                return fqn;
            }
        }
        return type;
    }

    /**
     * SQL-typed attributes map TIME to java.sql.Time and DATE to java.sql.Date; every other case
     * uses the type's own fqn.
     */
    private String resolveFqn(MetaPropertyInfo attr) {
        String fqn;
        if (attr.isSqlType()) {
            if (attr.getTemporalType() == TemporalType.TIME) {
                fqn = "java.sql.Time";
            } else if (attr.getTemporalType() == TemporalType.DATE) {
                fqn = "java.sql.Date";
            } else {
                fqn = attr.getType().getFqn();
            }
        } else {
            fqn = attr.getType().getFqn();
        }
        return fqn;
    }

    /**
     * Only a mandatory Boolean gets a default, and override is false, so an existing initializer
     * is kept.
     */
    private void updateDefaultValue(StringBuilder sb, MetaPropertyInfo attr, AstNode attrNode) {
        if (attr.getType() == DataType.Boolean && attr.isMandatory()) {
            setDefaultValue(sb, "false", attrNode, false);
        }
    }

    /**
     * With override true an existing initializer is replaced; otherwise only a missing one is
     * added after the name, so "Boolean active;" becomes "Boolean active = false;". Nothing
     * happens when the name node is missing or the value is null or empty.
     */
    private void setDefaultValue(StringBuilder sb, String defaultValue, AstNode attrNode, boolean override) {
        AstNode nameNode = attrNode.findChild(NodePredicates.ofType(58));
        AstNode valueNode = attrNode.findChild(NodePredicates.ofType(80)).findChild(NodePredicates.ofType(28));
        if (nameNode == AstNode.notFound || Strings.isNullOrEmpty(defaultValue))
            return;
        if (valueNode != AstNode.notFound && override) {
            TextRange valueSpan = valueNode.getSpan(sb);
            sb.replace(valueSpan.getStart(), valueSpan.getEnd(), defaultValue);
        } else if (valueNode == AstNode.notFound) {
            TextRange nameSpan = nameNode.getSpan(sb);
            sb.insert(nameSpan.getEnd(), " = " + defaultValue);
        }
    }

    /**
     * Unlike insertMethodSources, this skips methods whose name already exists in the class and
     * does not reverse the list, so the bodies land in reverse of the collection's order. The
     * LinkedHashSet drops identical bodies, and nothing is inserted when the class has no field.
     */
    private void insertMethods(StringBuilder source, Collection<GeneratedMethod> methods) {
        AstNode argsNode = GroovyAstUtils.findArgumentList(findClassDeclaration(source));
        List<AstNode> attrNodes = argsNode.findChildren(ofType(10));
        if (attrNodes.isEmpty()) return;

        int offset = GroovyAstUtils.endOfSiblings(source, attrNodes.get(attrNodes.size() - 1));
        List<AstNode> methodNodes = argsNode.findChildren(ofType(9));
        Set<String> methodBodies = new LinkedHashSet<>();
        Set<String> methodNames = GroovyAstUtils.namesOf(methodNodes);
        for (GeneratedMethod method : methods) {
            if (!methodNames.contains(method.getMethod().getName())) {
                methodBodies.add(method.getBody());
            }
        }

        if (!methodBodies.isEmpty()) {
            source.insert(offset, "\n");
            offset++;
        }
        for (String method : methodBodies) {
            source.insert(offset, method + "\n\n");
        }
    }

    /**
     * Extends the node's combined range to the end of its next sibling, minus one trailing space,
     * so the replaced type text covers what follows the first type node; without a sibling it is
     * the node's own combined range.
     */
    private TextRange getNodeRange(AstNode node, CharSequence source) {
        TextRange range = SourceEditor.combinedRange(node, source);
        AstNode sibling = node.getNextSibling();
        int offset;
        if (sibling != AstNode.notFound) {
            offset = sibling.getSpan(source).getEnd();
            // drop a trailing space
            if (source.charAt(offset - 1) == ' ') {
                offset--;
            }
        } else {
            offset = range.getEnd();
        }
        return new TextRange(range.getStart(), offset);
    }

    /**
     * Adds annotations for applicable handlers whose name was not seen on the field, each followed
     * by a line break and four spaces, at the start of the field's type-5 child; repeated inserts
     * at that one offset reverse their order.
     */
    private void applyHandlerAnnotations(ClassMetadata classMetadata, StringBuilder source, MetaPropertyInfo attr, AstNode attrNode, Collection<String> processedAnnotations, Collection<String> classImports) {
        List<String> sources = new ArrayList<>();
        for (AnnotationHandler handler : attributeHandlers.values()) {
            if (!processedAnnotations.contains(handler.getName(attr))
                    && handler.isApplicable(attr, classMetadata, settings)) {
                sources.add(handler.render(attr));
                classImports.addAll(handler.getImports(attr));
            }
        }
        int offset = attrNode.findChild(NodePredicates.ofType(5)).getSpan(source).getStart();
        for (String annotation : sources) {
            source.insert(offset, annotation + "\n    ");
        }
    }

    /**
     * Annotations are processed from the last to the first, so edits to a later annotation do not
     * move an earlier one still to be handled. Each one passes through the handler update, then
     * the name-specific update, then empty-paren removal.
     */
    private void updateNodeAnnotations(ClassMetadata classMetadata, StringBuilder sb, MetaPropertyInfo attr, AstNode attrNode, Set<String> processedAnnotations, Collection<String> imports) {
        List<AstNode> annotations = attrNode.findChild(ofType(5)).findChildren(ofType(159));
        Collections.reverse(annotations);
        for (AstNode annotation : annotations) {
            String annotationName = GroovyAstUtils.childIdentifier(annotation);
            processedAnnotations.add(annotationName);
            // update the annotation or remove it if it no longer applies
            updateAnnotationNode(classMetadata, sb, attr, imports, annotation, annotationName);
            updateAnnotationByName(sb, attr, annotation, annotationName);
            removeEmptyParens(sb, annotation);
        }
    }

    private void updateAnnotationByName(StringBuilder sb, MetaPropertyInfo attr, AstNode annotation, String annotationName) {
        switch (annotationName) {
            case "ReadOnly":
                if (!attr.isReadOnly()) {
                    removeNode(annotation, sb);
                }
                break;
            case "AttributeOverrides":
                updateAttributeOverrides(sb, attr, annotation);
                break;
            case "AssociationOverrides":
                updateAssociationOverrides(sb, attr, annotation);
                break;
            case "JoinColumns":
                updateJoinColumns(sb, attr, annotation);
                break;
            case "JoinTable":
                // && binds tighter than ||: the annotation is removed when the cardinality is
                // neither many-to-many nor one-to-many, or when the join table is NULL_JOIN_TABLE.
                // A one-to-many side, or a non-owning many-to-many side, keeps its text unchanged.
                if (attr.getCardinality() != Cardinality.MANY_TO_MANY && attr.getCardinality() != Cardinality.ONE_TO_MANY || attr.getJoinTable() == JoinTable.NULL_JOIN_TABLE) {
                    removeNode(annotation, sb);
                } else if (attr.getCardinality() == Cardinality.MANY_TO_MANY && attr.isOwner()) {
                    updateJoinTable(sb, attr, annotation);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only standalone handlers act here. If the handler still applies and the parameters differ,
     * the annotation is removed and rendered again at its old start offset with merged parameters,
     * followed by a line break and indent; if it no longer applies, it is removed. Equal
     * parameters leave the text untouched.
     */
    private void updateAnnotationNode(ClassMetadata classMetadata, StringBuilder sb, MetaPropertyInfo attr, Collection<String> imports, AstNode annotation, String annotationName) {
        AnnotationHandler handler = attributeHandlers.get(annotationName);
        // only standalone annotations are handled here
        if (handler == null || !handler.isStandalone()) {
            return;
        }

        if (handler.isApplicable(attr, classMetadata, settings)) {
            LinkedHashMap<String, String> current = readAnnotationParams(annotation, sb);
            LinkedHashMap<String, String> updated = handler.getParams(attr);
            if (!hasDifferences(current, updated, handler.getAttributeNames()))
                return;
            removeNode(annotation, sb);
            String repr = handler.renderWithParams(attr, mergeMaps(current, updated, handler.getAttributeNames()));
            repr += "\n    ";
            TextRange range = annotation.getSpan(sb);
            sb.insert(range.getStart(), repr);
            imports.addAll(handler.getImports(attr));
        } else {
            removeNode(annotation, sb);
        }
    }

    /**
     * Handler values win for the handler's own attribute names, and source parameters the handler
     * does not know are kept. E.g. current {length=50, unique=true}, updated {length=100}, handled
     * [length] gives {length=100, unique=true}.
     */
    private LinkedHashMap<String, String> mergeMaps(LinkedHashMap<String, String> current, LinkedHashMap<String, String> updated, List<String> handledAttributes) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        result.putAll(updated);
        for (Map.Entry<String, String> entry : current.entrySet()) {
            if (!handledAttributes.contains(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * A difference is reported when the source has fewer parameters than the handler wants, or a
     * handled parameter's value differs. A source value DATE against TemporalType.DATE counts as
     * equal through isEnumReference.
     */
    private boolean hasDifferences(LinkedHashMap<String, String> current, LinkedHashMap<String, String> updated, List<String> paramNames) {
        if (current.size() < updated.size()) {
            return true;
        }
        for (String param : paramNames) {
            String currentValue = current.get(param);
            String updatedValue = updated.get(param);
            if (!Objects.equals(currentValue, updatedValue) && !isEnumReference(currentValue, updatedValue)) {
                return true;
            }
        }
        return false;
    }

    // to support enum references like TemporalType.DATE
    private boolean isEnumReference(String currentValue, String updatedValue) {
        // Accepts only a two-part updated value whose prefix is TemporalType, DeletePolicy or
        // FetchType and whose constant equals the current value: ("LAZY", "FetchType.LAZY") is
        // true, ("LAZY", "javax.FetchType.LAZY") splits into three parts and is false.
        if (currentValue != null && updatedValue != null) {
            String[] values = updatedValue.split("\\.");
            if (values.length != 2) {
                return false;
            }
            String enumType = values[0];
            return (enumType.equals("TemporalType") || enumType.equals("DeletePolicy") || enumType.equals("FetchType")) && values[1].equals(currentValue);
        } else {
            return false;
        }
    }

    /**
     * The unnamed value is stored under the key defaultParamKey. Each type-160 child gives its
     * first type-58 descendant's text as the key and the source text of its type-28, 159 or 162
     * child as the value; children missing either part are skipped.
     */
    private LinkedHashMap<String, String> readAnnotationParams(AstNode annotation, StringBuilder sb) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        // find default (unnamed) parameter
        AstNode unnamedParam = annotation.findChild(NodePredicates.ofType(28));
        if (unnamedParam != AstNode.notFound) {
            result.put("defaultParamKey", nodeText(unnamedParam, sb));
        }

        for (AstNode node : annotation.findChildren(NodePredicates.ofType(160))) {
            AstNode key = node.findFirst(NodePredicates.ofType(58));
            if (key == AstNode.notFound) {
                continue;
            }
            AstNode value = node.findChild(ofTypes(28, 159, 162));
            if (value == AstNode.notFound) {
                continue;
            }
            result.put(key.getText(), nodeText(value, sb));
        }
        return result;
    }

    /**
     * Text of the node's combined range, which may include the text of its child nodes.
     */
    private String nodeText(AstNode node, StringBuilder sb) {
        TextRange range = SourceEditor.combinedRange(node, sb);
        return sb.substring(range.getStart(), range.getEnd());
    }

    private void removeEmptyParens(StringBuilder sb, AstNode annotation) {
        AstNode parens = annotation.findChild(NodePredicates.ofType(76));
        if (parens == AstNode.notFound) return;
        int start = parens.getSpan(sb).getStart();
        int search = sb.indexOf(")", start);
        String content = sb.substring(start + 1, search);
        if (content.trim().isEmpty()) {
            sb.delete(start, search + 1);
        }
    }

    /**
     * Association overrides stay only on embedded attributes that still have overrides of that
     * kind; otherwise the whole annotation is removed.
     */
    private void updateAssociationOverrides(StringBuilder source, MetaPropertyInfo attr, AstNode annotation) {
        if (attr.getMappingType() == PropertyKind.EMBEDDED && !attr.filterAttributeOverrides(true).isEmpty()) {
            updateOverrides(source, attr, annotation, true);
        } else {
            removeNode(annotation, source);
        }
    }

    /**
     * Same rule as for association overrides, using the attribute-override entries of the embedded
     * attribute.
     */
    private void updateAttributeOverrides(StringBuilder source, MetaPropertyInfo attr, AstNode annotation) {
        if (attr.getMappingType() == PropertyKind.EMBEDDED && !attr.filterAttributeOverrides(false).isEmpty()) {
            updateOverrides(source, attr, annotation, false);
        } else {
            removeNode(annotation, source);
        }
    }

    private void updateJoinColumns(StringBuilder source, MetaPropertyInfo attr, AstNode annotation) {
        if (!(attr.getType() instanceof ClassMetadata)
                || IdTypeResolver.resolveIdType((ClassMetadata) attr.getType()) != IdType.EMBEDDED
                || attr.getJoinColumns().isEmpty()) {
            removeNode(annotation, source);
            return;
        }
        Map<String, String> currentJoinColumns = collectJoinColumnMappings(annotation);
        Map<String, String> updatedJoinColumns = attr.getJoinColumns();
        //key - name, value - referencedColumnName
        Map<String, String> toAdd = new LinkedHashMap<>();
        Map<String, String> toEdit = new LinkedHashMap<>();
        Map<String, String> toDelete = new LinkedHashMap<>();
        Map<String, String> unchanged = new LinkedHashMap<>();

        // collect toDelete & toEdit columns
        for (Map.Entry<String, String> currentEntry : currentJoinColumns.entrySet()) {
            if (!updatedJoinColumns.containsValue(currentEntry.getValue())) {
                toDelete.put(currentEntry.getKey(), currentEntry.getValue());
            } else if (!Strings.nullToEmpty(TextUtils.findKeyByValue(updatedJoinColumns, currentEntry.getValue())).equals(currentEntry.getKey())) {
                toEdit.put(currentEntry.getKey(), currentEntry.getValue());
            } else {
                //join columns that exist in both current and updated lists
                unchanged.put(currentEntry.getKey(), currentEntry.getValue());
            }
        }
        // collect toAdd columns
        for (String referenced : updatedJoinColumns.values()) {
            if (!unchanged.containsValue(referenced)
                    && !toEdit.containsValue(referenced)
                    && !toDelete.containsValue(referenced)) {
                String primaryKey = TextUtils.findKeyByValue(updatedJoinColumns, referenced);
                toAdd.put(primaryKey, referenced);
            }
        }

        // remove nodes
        if (!toDelete.isEmpty()) {
            List<AstNode> joinColumns = findJoinColumnsByReference(annotation, toDelete.values());
            // removeNodes returns true when it meets notFound, which ends the whole update before
            // any add or edit.
            if (removeNodes(source, joinColumns)) return;
        }

        // add new columns
        if (!toAdd.isEmpty()) {
            // After deletions the old annotation node carries stale offsets, so it is found again
            // in the current text before each later phase.
            annotation = findReferenceNode(source, annotation);
            // A negative offset means no insert point was found; the update stops without adding
            // or editing.
            int offset = findAnnotationInsertPosition(source, annotation, "JoinColumn");
            if (offset < 0) {
                return;
            }

            // Each new column gets four spaces of indent; all but the last are followed by a comma
            // and line break, the last by a line break and four spaces, and offset advances by
            // exactly what was inserted. Columns A and B become "    A," then "    B" then a line
            // with four spaces.
            int count = 0;
            for (Map.Entry<String, String> entry : toAdd.entrySet()) {
                count++;

                String aString = JoinColumnsHandler.formatJoinColumn(entry.getKey(), entry.getValue());
                source.insert(offset, "    " + aString);
                offset += aString.length() + 4;
                if (count != toAdd.size()) {
                    source.insert(offset, ",\n");
                    offset += 2;
                } else {
                    source.insert(offset, "\n    ");
                    offset += 4;
                }

            }
        }

        // edit names of join columns
        if (!toEdit.isEmpty()) {
            annotation = findReferenceNode(source, annotation);
            List<AstNode> joinColumns = findJoinColumnsByReference(annotation, toEdit.values());
            // Edits run from the last column to the first so replacing one name does not move
            // those before it; each name is set to the model key mapped to that column's
            // referencedColumnName.
            for (AstNode joinColumn : Lists.reverse(joinColumns)) {
                AstNode nameParam = findParamNode(joinColumn, "name");
                String referencedColumnName = GroovyAstUtils.stripQuotes(findParamNode(joinColumn, "referencedColumnName").getText());
                TextRange span = nameParam.getSpan(source);
                source.replace(span.getStart(), span.getEnd(), AnnotationUtils.quote(TextUtils.findKeyByValue(updatedJoinColumns, referencedColumnName)));
            }
        }
    }

    /**
     * Deletes nodes from the last to the first, each together with the comma after it if there is
     * one, otherwise the comma before it. A notFound entry stops the loop and returns true;
     * otherwise it returns false.
     */
    private boolean removeNodes(StringBuilder source, List<AstNode> joinColumns) {
        for (AstNode joinColumn : Lists.reverse(joinColumns)) {
            if (joinColumn == AstNode.notFound) {
                return true;
            }

            int start;
            int end;
            // remove comma if exists after node
            if (joinColumn.getNextSibling().getType() == 74) {
                start = joinColumn.getSpan(source).getStart();
                end = joinColumn.getNextSibling().getSpan(source).getEnd();
                while (source.charAt(start) == ' ') {
                    start--;
                }
            } else { //or comma before
                AstNode previousSibling = previousSibling(joinColumn);
                if (previousSibling.getType() == 74) {
                    start = previousSibling.getSpan(source).getStart();
                    end = joinColumn.getSpan(source).getEnd();
                    while (source.charAt(end) == ' ') {
                        end--;
                    }
                } else { //if comma not exists
                    start = joinColumn.getSpan(source).getStart();
                    end = joinColumn.getSpan(source).getEnd();
                }
            }
            source.delete(start, end);
        }
        return false;
    }

    /**
     * Same three-way reconciliation as updateJoinColumns, but keyed by override name and compared
     * on the column. E.g. source {street=ST}, model {street=STREET, city=CITY}: street's column is
     * edited to STREET and city is added.
     */
    private void updateOverrides(StringBuilder source, MetaPropertyInfo attr, AstNode annotation, boolean associationOverrides) {
        Map<String, String> currentOverrides = collectOverrideMappings(annotation, associationOverrides);
        Map<String, String> propertyOverrides = attr.filterAttributeOverrides(associationOverrides);
        //key - name, value - column (in override case)
        Map<String, String> toAdd = new LinkedHashMap<>();
        Map<String, String> toEdit = new LinkedHashMap<>();
        Map<String, String> toDelete = new LinkedHashMap<>();
        Map<String, String> unchanged = new LinkedHashMap<>();

        // collect toDelete & toEdit columns
        for (Map.Entry<String, String> currentEntry : currentOverrides.entrySet()) {
            if (!propertyOverrides.containsKey(currentEntry.getKey())) {
                toDelete.put(currentEntry.getKey(), currentEntry.getValue());
            } else if (!Strings.nullToEmpty(propertyOverrides.get(currentEntry.getKey())).equals(currentEntry.getValue())) {
                toEdit.put(currentEntry.getKey(), currentEntry.getValue());
            } else {
                //overrides that exist in both current and updated lists
                unchanged.put(currentEntry.getKey(), currentEntry.getValue());
            }
        }
        // collect toAdd columns

        for (String name : propertyOverrides.keySet()) {
            if (!unchanged.containsKey(name)
                    && !toEdit.containsKey(name)
                    && !toDelete.containsKey(name)) {

                toAdd.put(name, propertyOverrides.get(name));
            }
        }

        // remove nodes
        if (!toDelete.isEmpty()) {
            List<AstNode> overrides = findOverridesByNames(annotation, toDelete.keySet(), associationOverrides);
            // As in updateJoinColumns, a notFound override ends the update before adding or
            // editing.
            if (removeNodes(source, overrides)) return;
        }

        // add new overrides
        if (!toAdd.isEmpty()) {
            annotation = findReferenceNode(source, annotation);
            int offset = findAnnotationInsertPosition(source, annotation, associationOverrides ? "AssociationOverride" : "AttributeOverride");
            if (offset < 0) {
                return;
            }

            int count = 0;
            for (Map.Entry<String, String> entry : toAdd.entrySet()) {
                count++;
                String aString = associationOverrides
                        ? AssociationOverridesHandler.formatAssociationOverride(entry.getKey(), entry.getValue())
                        : AttributeOverridesHandler.formatAttributeOverride(entry.getKey(), entry.getValue());
                source.insert(offset, "    " + aString);
                offset += aString.length() + 4;
                if (count != toAdd.size()) {
                    source.insert(offset, ",\n");
                    offset += 2;
                } else {
                    source.insert(offset, "\n    ");
                    offset += 4;
                }
            }
        }

        // edit overrides
        if (!toEdit.isEmpty()) {
            annotation = findReferenceNode(source, annotation);
            List<AstNode> overrides = findOverridesByNames(annotation, toEdit.keySet(), associationOverrides);
            for (AstNode override : Lists.reverse(overrides)) {
                // Reaches the nested column name: from the column (or joinColumns) value it climbs
                // to the enclosing node, finds the first name token and steps to its value, e.g.
                // the "ST" in column = @Column(name = "ST").
                AstNode columnParam = findParamNode(override, associationOverrides ? "joinColumns" : "column").getParent()
                        .findFirst(NodePredicates.textEquals("name")).getNextSibling().getNextSibling().getFirstChild();
                String name = GroovyAstUtils.stripQuotes(findParamNode(override, "name").getText());
                String newName = propertyOverrides.get(name);
                TextRange span = columnParam.getSpan(source);
                source.replace(span.getStart(), span.getEnd(), AnnotationUtils.quote(newName));
            }
        }

    }

    private int findAnnotationInsertPosition(StringBuilder source, AstNode annotation, String annotationChild) {
        annotation = findReferenceNode(source, annotation);
        List<AstNode> annotationNodes = annotation.findAll(NodePredicates.textEquals(annotationChild));
        int offset = -1;
        // no nested annotation yet: find the position inside the brackets
        if (annotationNodes.isEmpty()) {
            AstNode parens = annotation.findChild(NodePredicates.ofType(162));
            if (parens == AstNode.notFound) {
                parens = annotation.findChild(NodePredicates.ofType(76));
            }
            if (parens != AstNode.notFound) {
                int position = parens.getSpan(source).getStart();
                char searchChar = source.charAt(position);
                int length = source.length();
                while (position < length
                        && (searchChar != ' ' && searchChar != '}' && searchChar != ')')) {
                    position += 1;
                    searchChar = source.charAt(position);
                }
                if (position < length) {
                    offset = position;
                }
            }
        } else {
            AstNode lastAnnotation = annotationNodes.get(annotationNodes.size() - 1).getParent();
            if (lastAnnotation == AstNode.notFound) {
                return -1;
            }
            TextRange range = lastAnnotation.getSpan(source);
            String toInspect = source.substring(range.getStart(), range.getEnd());
            // lastIndexOf(")") + 1 is just past the last child's own closing parenthesis; whatever
            // follows it within the span is overwritten by the separator.
            offset = range.getStart() + toInspect.lastIndexOf(")") + 1;
            source.replace(offset, range.getEnd(), ",\n");
            offset += 2;
        }
        return offset;
    }

    /**
     * Returns, in source order, the override annotations whose unquoted name is in the set; the
     * LinkedHashSet drops repeated matches of the same node.
     */
    private List<AstNode> findOverridesByNames(AstNode annotation, Set<String> overrideNames, boolean associationOverrides) {
        List<AstNode> result = new LinkedList<>();
        String child = associationOverrides ? "AssociationOverride" : "AttributeOverride";
        Set<AstNode> overrideNodes = new LinkedHashSet<>(annotation.findAll(NodePredicates.textEquals(child)));
        for (AstNode overrideNode : overrideNodes) {
            String name = GroovyAstUtils.stripQuotes(findParamNode(overrideNode.getParent(), "name").getText());
            if (overrideNames.contains(name)) {
                result.add(overrideNode.getParent());
            }
        }
        return result;
    }

    /**
     * Returns, in source order, the JoinColumn annotations whose unquoted referencedColumnName is
     * in the collection.
     */
    private List<AstNode> findJoinColumnsByReference(AstNode annotation, Collection<String> referenceColumnNames) {
        List<AstNode> result = new LinkedList<>();
        Set<AstNode> joinColumnNodes = new LinkedHashSet<>(annotation.findAll(NodePredicates.textEquals("JoinColumn")));
        for (AstNode joinColumnNode : joinColumnNodes) {
            String columnName = GroovyAstUtils.stripQuotes(findParamNode(joinColumnNode.getParent(), "referencedColumnName").getText());
            if (referenceColumnNames.contains(columnName)) {
                result.add(joinColumnNode.getParent());
            }
        }
        return result;
    }

    private void removeAnnotationParam(StringBuilder source, AstNode annotation, String paramName) {
        // The annotation is found again so the offsets match the current text; two parents up from
        // the value is the whole "key = value" pair, and a notFound result leaves the text
        // unchanged.
        AstNode targetNode = findParamNode(findReferenceNode(source, annotation), paramName).getParent().getParent();
        if (targetNode == AstNode.notFound) return;
        int start;
        int end;
        // remove comma if exists after node
        if (targetNode.getNextSibling().getType() == 74) {
            start = targetNode.getSpan(source).getStart();
            end = targetNode.getNextSibling().getSpan(source).getEnd();
            while (source.charAt(end) == ' ') {
                end++;
            }
        } else { //or comma before
            AstNode previousSibling = previousSibling(targetNode);
            if (previousSibling.getType() == 74) {
                start = previousSibling.getSpan(source).getStart();
                end = targetNode.getSpan(source).getEnd();
                while (source.charAt(end) == ' ') {
                    end++;
                }
            } else { //if comma not exists
                start = targetNode.getSpan(source).getStart();
                end = targetNode.getSpan(source).getEnd();
            }
        }
        source.delete(start, end);
    }

    private AstNode previousSibling(AstNode node) {
        // Scans the parent's children from the first one; returns notFound for a first child, a
        // node without parent, or a node not among its parent's children.
        if (node == AstNode.notFound || node.getParent() == AstNode.notFound)
            return AstNode.notFound;
        AstNode previous = AstNode.notFound;
        AstNode current = node.getParent().getFirstChild();
        while (current != AstNode.notFound) {
            if (current == node) {
                return previous;
            } else {
                previous = current;
            }
            current = current.getNextSibling();
        }
        return AstNode.notFound;
    }

    /**
     * Removes the text of the node from the source
     */
    private void removeNode(AstNode node, StringBuilder source) {
        // Deletes exactly the node's span; the whitespace and line break around it stay in the
        // text.
        TextRange range = node.getSpan(source);
        source.delete(range.getStart(), range.getEnd());
    }

    private void updateJoinTable(StringBuilder source, MetaPropertyInfo attr, AstNode annotation) {
        TextRange range = annotation.getSpan(source);
        JoinTable joinTable = attr.getJoinTable();
        if (attr.getCardinality() != Cardinality.MANY_TO_MANY
                || joinTable == JoinTable.NULL_JOIN_TABLE) {
            source.delete(range.getStart(), range.getEnd());
        } else {
            setAnnotationParam(source, annotation, "name", AnnotationUtils.quote(joinTable.getName()));
            AstNode param = findParamNode(annotation, "inverseJoinColumns");
            List<AstNode> joinColumnNodes = param.getParent().findAll(NodePredicates.textEquals("JoinColumn"));
            if (joinColumnNodes.size() > 1) {
                throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
            } else if (joinColumnNodes.size() == 1) {
                AstNode columnNode = joinColumnNodes.get(0);
                JoinColumn inverseJoinColumn = joinTable.getInverseJoinColumn();
                updateJoinColumn(source, columnNode.getParent(), inverseJoinColumn);
            }
            param = findParamNode(annotation, "joinColumns");
            joinColumnNodes = param.getParent().findAll(NodePredicates.textEquals("JoinColumn"));
            if (joinColumnNodes.size() > 1) {
                throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
            } else if (joinColumnNodes.size() == 1) {
                AstNode columnNode = joinColumnNodes.get(0);
                JoinColumn joinColumn = joinTable.getJoinColumn();
                updateJoinColumn(source, columnNode.getParent(), joinColumn);
            }
        }
    }

    private void updateJoinColumn(StringBuilder source, AstNode annotation, JoinColumn model) {
        // Each of referencedColumnName and name is set, quoted, when the model has a value, and
        // removed otherwise.
        if (!Strings.isNullOrEmpty(model.getReferencedColumnName())) {
            setAnnotationParam(source, annotation, "referencedColumnName", AnnotationUtils.quote(model.getReferencedColumnName()));
        } else {
            removeAnnotationParam(source, annotation, "referencedColumnName");
        }
        if (!Strings.isNullOrEmpty(model.getName())) {
            setAnnotationParam(source, annotation, "name", AnnotationUtils.quote(model.getName()));
        } else {
            removeAnnotationParam(source, annotation, "name");
        }
    }

    private void setAnnotationParam(StringBuilder sb, AstNode annotation, String param, String value) {
        annotation = findReferenceNode(sb, annotation);
        AstNode paramNode = findParamNode(annotation, param);
        if (paramNode != AstNode.notFound) {
            TextRange range = SourceEditor.combinedRange(paramNode, sb);
            sb.replace(range.getStart(), range.getEnd(), value);
        } else {
            int pos;
            String snippet;
            AstNode paren = annotation.findChild(NodePredicates.ofType(76));
            if (paren == AstNode.notFound) {
                snippet = String.format("(%s = %s)", param, value);
                pos = annotation.findFirst(NodePredicates.ofType(58)).getSpan(sb).getEnd();
            } else {
                AstNode rBrace = annotation.getLastChild();
                // When the last child is not of type 77 there is no known insert point, so an
                // error is logged and the text is left unchanged.
                if (rBrace.getType() != 77) {
                    log.error("Cannot set annotation parameter. Annotation: " + GroovyAstUtils.childIdentifier(annotation) + ". Parameter: " + param);
                    return;
                }

                boolean emptyParens = false;
                if (paren.getNextSibling() == rBrace) {
                    emptyParens = true;
                }
                pos = rBrace.getSpan(sb).getStart();
                if (!emptyParens) {
                    sb.insert(pos, ", ");
                    pos += 2;
                }
                snippet = param + " = " + value;
            }
            sb.insert(pos, snippet);
        }
    }

    /**
     * First reorders instance fields (static and final ones excluded) to match
     * getAttributesWithField order, reading the nodes again after every move; then moves static
     * fields above the first non-static field. indexOfAttribute throws if a model attribute has no
     * matching field.
     */
    private void sortAttributes(StringBuilder source, ClassMetadata classMetadata) {
        // order the field declarations like the attributes
        List<? extends Property> attrList = classMetadata.getAttributesWithField();
        List<AstNode> annotationNodes = attributeNodes(source, false);
        // check if sorting necessary and move sources
        for (int i = 0; i < attrList.size(); i++) {
            int nodeIndex = indexOfAttribute(annotationNodes, attrList.get(i).getName());
            // E.g. nodes [b, a] and attributes [a, b]: at i = 0, a is found at index 1 and moved
            // in front of b, giving [a, b]; at i = 1 nothing moves.
            if (nodeIndex != i) {
                moveNodeSource(source, annotationNodes.get(nodeIndex), annotationNodes.get(i));
                annotationNodes = attributeNodes(source, false);
            }
        }

        // move static fields before the first other field
        AstNode startPivot = AstNode.notFound;
        // startPivot is the first field without a type-64 child, the child isStaticField tests
        // for; every later static field is moved in front of it.
        annotationNodes = attributeNodes(source, true);
        for (AstNode attrNode : annotationNodes) {
            if (!hasChildOfType(attrNode, 64)) {
                startPivot = attrNode;
                break;
            }
        }
        if (startPivot == AstNode.notFound) return;
        int start = annotationNodes.indexOf(startPivot) + 1;
        for (int i = start; i < annotationNodes.size(); i++) {
            AstNode attrNode = annotationNodes.get(i);
            if (!hasChildOfType(attrNode, 64))
                continue;
            moveNodeSource(source, attrNode, startPivot);
            annotationNodes = attributeNodes(source, true);
            // After a move the list is read again and index start holds the same pivot, so each
            // static lands below the one moved before and the statics keep their relative order.
            startPivot = annotationNodes.get(start++);
        }
    }

    /**
     * Cuts the node's text together with the spaces before it and the line breaks after it, then
     * inserts it before the target's leading spaces, so the moved block ends with its own line
     * breaks and the target keeps its indentation.
     */
    private void moveNodeSource(StringBuilder sb, AstNode node, AstNode target) {
        long time = System.currentTimeMillis();
        TextRange fullRange = SourceEditor.combinedRange(node, sb);
        // include the indentation
        int start = fullRange.getStart();
        while (start > 0) {
            char c = sb.charAt(start - 1);
            if (c == ' ')
                start--;
            else
                break;
        }
        int end = fullRange.getEnd();
        while (true) {
            char c = sb.charAt(end);
            if (c == '\n' || c == '\r')
                end++;
            else
                break;
        }
        String nodeValue = sb.substring(start, end);
        sb.delete(start, end);
        // The target range is computed after the cut because the cut may lie above the target and
        // shift it.
        TextRange targetRange = SourceEditor.combinedRange(target, sb);
        // insert before the indentation of the target
        start = targetRange.getStart();
        while (start > 0) {
            char c = sb.charAt(start - 1);
            if (c == ' ')
                start--;
            else
                break;
        }
        sb.insert(start, nodeValue);

        log.debug("[perf] moveNodeSource " + (System.currentTimeMillis() - time) + " ms");
    }

    /**
     * Returns the field nodes of the class, without static and final ones unless includeConstants is set
     */
    private List<AstNode> attributeNodes(StringBuilder source, boolean includeConstants) {
        // Source order is kept; sortAttributes compares indexes in this list with indexes in the
        // model's attribute list.
        List<AstNode> parameters = GroovyAstUtils.findArgumentList(findClassDeclaration(source)).findChildren(ofType(10));
        List<AstNode> attrNodes = new ArrayList<>(parameters.size());
        for (AstNode node : parameters) {
            if (!includeConstants) {
                if (hasChildOfType(node, 64) ||
                        hasChildOfType(node, 39)) continue;
            }
            attrNodes.add(node);
        }
        return attrNodes;
    }

    /**
     * Throws IllegalArgumentException rather than returning -1, which sortAttributes would
     * otherwise use as a list index.
     */
    private int indexOfAttribute(List<AstNode> variableNodes, String attributeName) {
        int i = 0;
        for (AstNode node : variableNodes) {
            if (attributeName.equals(GroovyAstUtils.childIdentifier(node))) {
                return i;
            }
            i++;
        }
        throw new IllegalArgumentException("Cannot find specified attribute node: " + attributeName);
    }

    /**
     * Model attributes without a key in the node map, in model order; containsKey uses
     * MetaPropertyInfo's equals and hashCode.
     */
    private List<MetaPropertyInfo> findUnmappedAttributes
            (ClassMetadata classMetadata, LinkedHashMap<MetaPropertyInfo, AstNode> attributeNodes) {
        List<MetaPropertyInfo> result = new ArrayList<>();
        for (MetaPropertyInfo attr : classMetadata.getAttributes()) {
            if (!attributeNodes.containsKey(attr)) {
                result.add(attr);
            }
        }
        return result;
    }

    /**
     * Keys are model attributes matched by identifier; fields not in the model are left out.
     * Insertion order runs from the last field to the first, which the update loops rely on.
     */
    private LinkedHashMap<MetaPropertyInfo, AstNode> mapAttributeNodes(StringBuilder sb, ClassMetadata classMetadata) {
        AstNode classNode = findClassDeclaration(sb);
        List<AstNode> resourceNodes = GroovyAstUtils.findArgumentList(classNode).findChildren(ofType(10));
        LinkedHashMap<MetaPropertyInfo, AstNode> mappedAttributes = new LinkedHashMap<>(resourceNodes.size());
        // iterate from end to save offsets while modifying AST
        for (int i = resourceNodes.size() - 1; i >= 0; i--) {
            AstNode attrNode = resourceNodes.get(i);
            MetaPropertyInfo attr = findAttributeByName(classMetadata, GroovyAstUtils.childIdentifier(attrNode));
            if (attr != null) {
                mappedAttributes.put(attr, attrNode);
            }
        }
        return mappedAttributes;
    }

    /**
     * Deletes fields whose name is no model attribute, from the bottom up, then removes their
     * accessors and the setters of read-only attributes. Fields that isSkippedField accepts are
     * never deleted; a multi-name declaration that would have to go throws
     * UnsupportedOperationException.
     */
    public void removeUnusedFields(StringBuilder source, ClassMetadata classMetadata) {
        List<AstNode> attributeNodes = GroovyAstUtils.findArgumentList(findClassDeclaration(source))
                .findChildren(ofType(10));
        // iterate from end to save offsets while modifying AST
        Collections.reverse(attributeNodes);
        Set<String> toRemove = new HashSet<>();
        for (AstNode attrNode : attributeNodes) {
            if (isSkippedField(attrNode))
                continue;
            String attrName = GroovyAstUtils.childIdentifier(attrNode);
            if (!hasAttribute(classMetadata, attrName)) {
                toRemove.add(attrName);
                if (!isSingleDeclaration(attrNode)) {
                    throw new UnsupportedOperationException("Several variables definition not yet supported");
                } else {
                    source.delete(GroovyAstUtils.indentStart(source, attrNode), GroovyAstUtils.endOfSiblings(source, attrNode));
                }
            }
        }
        removeAccessors(source, classMetadata, toRemove);
    }

    private boolean isSkippedField(AstNode attrNode) {
        // The annotation nodes of the field; an empty list or a lone @Transient means the field is
        // left alone.
        List<AstNode> annotations = GroovyAstUtils.listParameters(attrNode);
        // skip static, final and transient fields, @Basic fields and fields without annotations or with @Transient only
        return isStaticField(attrNode) ||
                isFinalField(attrNode) ||
                isTransientField(attrNode) ||
                containsAnnotation(annotations, "Basic") ||
                (annotations.isEmpty() || (annotations.size() == 1 && containsAnnotation(annotations, "Transient")));
    }

    private boolean containsAnnotation(List<AstNode> nodes, String annotationName) {
        for (AstNode node : nodes) {
            if (annotationName.equals(GroovyAstUtils.childIdentifier(node))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the named fields whatever their modifiers or annotations, bottom-up, and drops the
     * same names from the model; removeMixinAnnotation uses it when an interface is removed.
     */
    private void removeAttributeNodes(StringBuilder source, ClassMetadata classMetadata, Collection<String> properties) {
        List<AstNode> attributeNodes = GroovyAstUtils.findArgumentList(findClassDeclaration(source))
                .findChildren(ofType(10));
        // iterate from end to save offsets while modifying AST
        Collections.reverse(attributeNodes);
        for (AstNode attrNode : attributeNodes) {
            String attrName = GroovyAstUtils.childIdentifier(attrNode);
            if (properties.contains(attrName)) {
                if (!isSingleDeclaration(attrNode)) {
                    throw new UnsupportedOperationException("Several variables definition not yet supported");
                } else {
                    source.delete(GroovyAstUtils.indentStart(source, attrNode), GroovyAstUtils.endOfSiblings(source, attrNode));
                }
            }
        }
        List<MetaPropertyInfo> attrToRemove = new LinkedList<>();
        for (Property attr : classMetadata.getAttributes()) {
            if (properties.contains(attr.getName())) {
                attrToRemove.add((MetaPropertyInfo) attr);
            }
        }
        classMetadata.getAttributes().removeAll(attrToRemove);

    }

    /**
     * For each removed name deletes the get, is and set methods, e.g. price removes getPrice,
     * isPrice and setPrice. Independently, every read-only attribute loses its setter.
     */
    private void removeAccessors(StringBuilder source, ClassMetadata classMetadata, Collection<String> names) {
        Set<String> toRemove = new HashSet<>();

        // accessors of the removed fields
        for (String name : names) {
            String methodName = capitalize(name);
            toRemove.add("get" + methodName);
            toRemove.add("is" + methodName);
            toRemove.add("set" + methodName);
        }

        // setters of read-only attributes
        for (Property attr : classMetadata.getAttributes()) {
            if (attr.isReadOnly()) {
                String methodName = capitalize(attr.getName());
                toRemove.add("set" + methodName);
            }
        }

        removeMethodSources(source, classMetadata, toRemove);
    }

    /**
     * Deletes every method whose identifier is in the collection, from the last to the first so
     * offsets hold, then removes the same names from the model's method list; all overloads of a
     * matching name go.
     */
    private void removeMethodSources(StringBuilder source, ClassMetadata classMetadata, Collection<String> methodNames) {
        AstNode argsNode = GroovyAstUtils.findArgumentList(findClassDeclaration(source));

        // iterate from end to save offsets while modifying AST
        List<AstNode> methodNodes = argsNode.findChildren(ofType(9));
        for (int i = methodNodes.size() - 1; i >= 0; i--) {
            AstNode methodNode = methodNodes.get(i);
            if (methodNames.contains(GroovyAstUtils.childIdentifier(methodNode))) {
                source.delete(GroovyAstUtils.indentStart(source, methodNode), GroovyAstUtils.endOfSiblings(source, methodNode));
            }
        }
        List<MethodInfo> toRemove = new LinkedList<>();
        for (MethodInfo method : classMetadata.getMethods()) {
            if (methodNames.contains(method.getName())) {
                toRemove.add(method);
            }
        }
        classMetadata.getMethods().removeAll(toRemove);

    }

    /**
     * Upper-cases the first character; a one-character name is upper-cased whole and an empty
     * string stays empty.
     */
    private String capitalize(String s) {
        return s.length() > 1 ? Character.toUpperCase(s.charAt(0)) + s.substring(1) : s.toUpperCase();
    }

    /**
     * True when the field node has exactly one type-58 child; the removal code throws for any
     * other count.
     */
    private boolean isSingleDeclaration(AstNode attrNode) {
        List<AstNode> values = attrNode.findChildren(NodePredicates.ofType(58));
        return values.size() == 1;
    }

    /**
     * Exact, case-sensitive name match against the model's attributes.
     */
    private boolean hasAttribute(ClassMetadata classMetadata, String name) {
        boolean exists = false;
        for (Property a : classMetadata.getAttributes()) {
            if (a.getName().equals(name)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Keeps the five implements clauses in line with the model's flags; each add or removal also
     * brings that interface's fields and methods in or out.
     */
    public void updateMixinAnnotations(StringBuilder source, ClassMetadata classMetadata) {
        updateMixinAnnotation(source, classMetadata, classMetadata.isVersioned(), "com.telsaria.cuba.core.entity.Versioned");
        updateMixinAnnotation(source, classMetadata, classMetadata.isSoftDelete(), "com.telsaria.cuba.core.entity.SoftDelete");
        updateMixinAnnotation(source, classMetadata, classMetadata.isUpdatable(), "com.telsaria.cuba.core.entity.Updatable");
        updateMixinAnnotation(source, classMetadata, classMetadata.isCreatable(), "com.telsaria.cuba.core.entity.Creatable");
        updateMixinAnnotation(source, classMetadata, classMetadata.isHasUuid(), "com.telsaria.cuba.core.entity.HasUuid");
    }

    /**
     * Fields and methods change only when addImplements or removeImplements reports that the
     * clause actually changed, so an interface already implemented does not get its members added
     * again.
     */
    private void updateMixinAnnotation(StringBuilder source, ClassMetadata classMetadata, boolean add, String interfaceName) {
        if (add) {
            if (importManager.addImplements(source, "", interfaceName)) {
                addMixinAnnotation(source, classMetadata, interfaceName);
            }
        } else {
            if (importManager.removeImplements(source, "", interfaceName)) {
                removeMixinAnnotation(source, classMetadata, interfaceName);
            }
        }
    }

    /**
     * The descriptor supplies field sources keyed by name, the matching model attributes, method
     * bodies and imports. Fields come before methods because insertMethods anchors on the last
     * field and inserts nothing without one.
     */
    private void addMixinAnnotation(StringBuilder sb, ClassMetadata classMetadata, String interfaceFqn) {
        EntityDescriptor ed = EntityMixins.byInterface(interfaceFqn, settings);
        addNewAttributes(sb, classMetadata, ed.getValues(), ed.getEntities());
        insertMethods(sb, ed.getAttributes().values());
        importManager.addImportsForClass(sb, "", ed.getNames());
    }

    /**
     * Removes the descriptor's fields and its methods by name from both source and model.
     */
    private void removeMixinAnnotation(StringBuilder sb, ClassMetadata classMetadata, String interfaceFqn) {
        EntityDescriptor ed = EntityMixins.byInterface(interfaceFqn, settings);
        removeAttributeNodes(sb, classMetadata, ed.getEntities().keySet());
        removeMethodSources(sb, classMetadata, ed.getAttributes().keySet());
    }

    /**
     * Each step parses the text again. Most new annotations are inserted at the start of the class
     * annotation block, so annotations added by later steps end up above those added by earlier
     * ones.
     */
    public void updateClassAnnotations(StringBuilder source, ClassMetadata metadata) {
        updateEntityAnnotationNode(source, metadata);
        updateMappedSuperclassAnnotation(source, metadata);
        updateTableAnnotationNode(source, metadata);
        updateDiscriminatorValueAnnotation(source, metadata);
        updateEmbeddableAnnotation(source, metadata);
        updateTableAnnotations(source, metadata);
        updateMetaClassAnnotation(source, metadata);
        updateNamePatternAnnotation(source, metadata);
        updateExtendsAnnotation(source, metadata);
        updateAttributeOverridesAnnotation(source, metadata);
        updateDesignSupportAnnotation(source, metadata);
    }

    private void updateAttributeOverridesAnnotation(StringBuilder sb, ClassMetadata classMetadata) {
        if (classMetadata.getAttributeOverrides().isEmpty()) {
            return;
        }
        AstNode classNode = findClassDeclaration(sb);
        AstNode annotation = classNode.findChild(NodePredicates.ofType(14))
                .findChild(NodePredicates.ofType(5));
        AstNode attrOverrideNode = annotation.findFirst(NodePredicates.textEquals("AttributeOverrides")).getParent();

        if (attrOverrideNode == AstNode.notFound) {
            TextRange span = annotation.getSpan(sb);
            sb.insert(span.getStart(), buildAttributeOverrides(classMetadata));
            importManager.addImports(sb, classNode, Arrays.asList("javax.persistence.AttributeOverrides", "javax.persistence.AttributeOverride", "javax.persistence.Column"));
        }
    }

    private void updateMetaClassAnnotation(StringBuilder sb, ClassMetadata classMetadata) {
        // Adds, removes or renames @MetaClass according to isMetaClass; the name parameter is
        // rewritten only when its unquoted value differs from getName().
        AstNode annotation = findClassDeclaration(sb).findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));
        // update MetaClass annotation
        AstNode metaClass = annotation.findFirst(NodePredicates.textEquals("MetaClass")).getParent();
        if (metaClass == AstNode.notFound) {
            if (!classMetadata.isMetaClass()) return;
            TextRange range = annotation.getSpan(sb);
            String annotationSrc = AnnotationUtils.formatAnnotationPairs("MetaClass", "name", AnnotationUtils.quote(classMetadata.getName())) + '\n';
            sb.insert(range.getStart(), annotationSrc);
            importManager.addImport(sb, "", "com.telsaria.chile.core.annotations.MetaClass");
        } else {
            if (!classMetadata.isMetaClass()) {
                GroovyAstUtils.deleteNode(metaClass, sb);
                return;
            }

            AstNode namePattern = findParamNode(metaClass, "name");
            String nameValue = namePattern.getText();
            nameValue = nameValue != null ? GroovyAstUtils.stripQuotes(nameValue) : "";
            if (!nameValue.equals(classMetadata.getName())) {
                setAnnotationParam(sb, metaClass, "name", AnnotationUtils.quote(classMetadata.getName()));
            }
        }
    }

    private void updateNamePatternAnnotation(StringBuilder sb, ClassMetadata classMetadata) {
        // Present with an empty pattern: deleted. Present with a pattern: value replaced. Absent
        // with a pattern: inserted together with its import.
        AstNode annotation = findClassDeclaration(sb).findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));
        // update NamePattern annotation
        AstNode namePattern = annotation.findFirst(NodePredicates.textEquals("NamePattern")).getParent();
        if (namePattern != AstNode.notFound) {
            if (Strings.isNullOrEmpty(classMetadata.getNamePattern())) {
                GroovyAstUtils.deleteNode(namePattern, sb);
            } else {
                setValueParam(namePattern, sb, classMetadata.getNamePattern());
            }
        } else if (!Strings.isNullOrEmpty(classMetadata.getNamePattern())) {
            TextRange range = annotation.getSpan(sb);
            String annotationSrc = AnnotationUtils.formatAnnotation("NamePattern", AnnotationUtils.quote((Strings.nullToEmpty(classMetadata.getNamePattern())))) + "\n";
            sb.insert(range.getStart(), annotationSrc);
            importManager.addImport(sb, "", "com.telsaria.chile.core.annotations.NamePattern");
        }
    }

    /**
     * The three helpers edit existing annotations in place and collect new ones. The new ones are
     * inserted afterwards at the start of the freshly parsed annotation block, in HashSet order,
     * and their imports are added last.
     */
    private void updateTableAnnotations(StringBuilder sb, ClassMetadata classMetadata) {
        Set<String> imports = new HashSet<>();
        Set<String> annotationsToAdd = new HashSet<>();

        updateInheritanceAnnotation(sb, classMetadata, imports, annotationsToAdd);
        updateDiscriminatorColumn(sb, classMetadata, imports, annotationsToAdd);
        updatePrimaryKeyJoinColumn(sb, classMetadata, imports, annotationsToAdd);

        // insert the new annotations before the class annotations
        AstNode rootNodeWithImports = findClassDeclaration(sb);
        AstNode annotationsNode = rootNodeWithImports.findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));

        int offset = annotationsNode.getSpan(sb).getStart();
        for (String annotation : annotationsToAdd) {
            sb.insert(offset, annotation + "\n");
        }

        importManager.addImports(sb, rootNodeWithImports, imports);
    }

    /**
     * An existing annotation gets each parameter set when the model has a value and removed
     * otherwise; if both are empty it is found again and deleted. A missing annotation is built
     * from the non-empty values as alternating name and value entries, e.g. [name, "ID"].
     */
    private void updatePrimaryKeyJoinColumn(StringBuilder sb, ClassMetadata classMetadata, Set<String> imports, Set<String> annotationToAdd) {
        AstNode joinColumnNode = importManager.findMember(sb.toString(), "", "PrimaryKeyJoinColumn");
        if (joinColumnNode != null) { // update existing annotation
            boolean deleteNode = true;
            if (!Strings.isNullOrEmpty(classMetadata.getPrimaryKeyJoinColumnName())) {
                deleteNode = false;
                setAnnotationParam(sb, joinColumnNode, "name", "\"" + classMetadata.getPrimaryKeyJoinColumnName() + "\"");
            } else {
                removeAnnotationParam(sb, joinColumnNode, "name");
            }

            if (!Strings.isNullOrEmpty(classMetadata.getPrimaryKeyReferencedColumnName())) {
                deleteNode = false;
                setAnnotationParam(sb, joinColumnNode, "referencedColumnName", "\"" + classMetadata.getPrimaryKeyReferencedColumnName() + "\"");
            } else {
                removeAnnotationParam(sb, joinColumnNode, "referencedColumnName");
            }

            if (deleteNode) {
                joinColumnNode = importManager.findMember(sb.toString(), "", "PrimaryKeyJoinColumn");
                GroovyAstUtils.deleteNode(joinColumnNode, sb);
            }

        } else {
            List<String> annotationAttrs = new LinkedList<>();
            if (!Strings.isNullOrEmpty(classMetadata.getPrimaryKeyJoinColumnName())) {
                annotationAttrs.add("name");
                annotationAttrs.add("\"" + classMetadata.getPrimaryKeyJoinColumnName() + "\"");
            }

            if (!Strings.isNullOrEmpty(classMetadata.getPrimaryKeyReferencedColumnName())) {
                annotationAttrs.add("referencedColumnName");
                annotationAttrs.add("\"" + classMetadata.getPrimaryKeyReferencedColumnName() + "\"");
            }

            if (!annotationAttrs.isEmpty()) {
                annotationToAdd.add(AnnotationUtils.formatAnnotationPairs("PrimaryKeyJoinColumn", annotationAttrs.toArray()));
                imports.add("javax.persistence.PrimaryKeyJoinColumn");
            }
        }
    }

    private void updateDiscriminatorColumn(StringBuilder sb, ClassMetadata classMetadata, Set<String> imports, Set<String> annotationsToAdd) {
        // Works like updatePrimaryKeyJoinColumn, but the node is looked up again after each edit
        // and the type is written as DiscriminatorType plus the model value; the DiscriminatorType
        // import is added only for a new annotation.
        AstNode discriminatorNode = importManager.findMember(sb.toString(), "", "DiscriminatorColumn");
        String name = classMetadata.getDiscriminatorColumnName();
        if (discriminatorNode != null) { // update existing annotation
            boolean deleteNode = true;
            if (!Strings.isNullOrEmpty(name)) {
                deleteNode = false;
                setAnnotationParam(sb, discriminatorNode, "name", "\"" + name + "\"");
                discriminatorNode = importManager.findMember(sb.toString(), "", "DiscriminatorColumn");
            } else {
                removeAnnotationParam(sb, discriminatorNode, "name");
                discriminatorNode = importManager.findMember(sb.toString(), "", "DiscriminatorColumn");
            }

            // update enum attribute
            if (classMetadata.getDiscriminatorType() != null) {
                deleteNode = false;
                setAnnotationParam(sb, discriminatorNode, "discriminatorType", "DiscriminatorType." + classMetadata.getDiscriminatorType().toString());
            } else {
                removeAnnotationParam(sb, discriminatorNode, "discriminatorType");
            }

            if (deleteNode) {
                discriminatorNode = importManager.findMember(sb.toString(), "", "DiscriminatorColumn");
                GroovyAstUtils.deleteNode(discriminatorNode, sb);
            }
        } else {
            List<String> annotationAttrs = new LinkedList<>();
            if (!Strings.isNullOrEmpty(name)) {
                annotationAttrs.add("name");
                annotationAttrs.add("\"" + name + "\"");
            }
            if (classMetadata.getDiscriminatorType() != null) {
                annotationAttrs.add("discriminatorType");
                annotationAttrs.add("DiscriminatorType." + classMetadata.getDiscriminatorType().toString());
                imports.add("javax.persistence.DiscriminatorType");
            }

            if (!annotationAttrs.isEmpty()) {
                annotationsToAdd.add(AnnotationUtils.formatAnnotationPairs("DiscriminatorColumn", annotationAttrs.toArray()));
                imports.add("javax.persistence.DiscriminatorColumn");
            }
        }
    }

    private void updateInheritanceAnnotation(StringBuilder sb, ClassMetadata classMetadata, Set<String> imports, Set<String> annotationsToAdd) {
        // update @Inheritance annotation
        AstNode inheritanceNode = importManager.findMember(sb.toString(), "", "Inheritance");
        // An existing @Inheritance gets its strategy set, or is deleted when the model has no
        // inheritance type; otherwise a new one is queued with both imports.
        if (inheritanceNode != null) {
            if (classMetadata.getInheritanceType() != null) {
                setAnnotationParam(sb, inheritanceNode, "strategy", "InheritanceType." + classMetadata.getInheritanceType());
            } else {
                GroovyAstUtils.deleteNode(inheritanceNode, sb);
            }

        } else {
            if (classMetadata.getInheritanceType() != null) {
                String singleAnnotation = AnnotationUtils.formatAnnotationPairs("Inheritance", "strategy", "InheritanceType." + classMetadata.getInheritanceType());
                annotationsToAdd.add(singleAnnotation);
                imports.add("javax.persistence.InheritanceType");
                imports.add("javax.persistence.Inheritance");
            }
        }
    }

    private void updateEmbeddableAnnotation(StringBuilder sb, ClassMetadata classMetadata) {
        // Adds or deletes the @Embeddable marker according to isEmbeddable.
        AstNode annotation = findClassDeclaration(sb).findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));
        AstNode embeddable = annotation.findFirst(NodePredicates.textEquals("Embeddable")).getParent();
        if (embeddable == AstNode.notFound) {
            if (!classMetadata.isEmbeddable()) return;
            TextRange range = annotation.getSpan(sb);
            String annotationSrc = "@Embeddable\n";
            sb.insert(range.getStart(), annotationSrc);
            importManager.addImport(sb, "", "javax.persistence.Embeddable");
        } else {
            if (!classMetadata.isEmbeddable()) {
                GroovyAstUtils.deleteNode(embeddable, sb);
            }
        }
    }

    private void updateExtendsAnnotation(StringBuilder sb, ClassMetadata classMetadata) {
        // Does nothing without a parent. The annotation exists only while replaceParent is set,
        // and its class literal is the child at index 3, which is replaced by the parent's simple
        // name plus ".class".
        if (classMetadata.getParent() == null) {
            return;
        }
        AstNode annotation = findClassDeclaration(sb).findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));
        AstNode extend = annotation.findFirst(NodePredicates.textEquals("Extends")).getParent();
        if (extend == AstNode.notFound) {
            if (!classMetadata.isReplaceParent()) return;
            TextRange range = annotation.getSpan(sb);
            String annotationSrc = String.format("@Extends(%s.class)\n", classMetadata.getParent().getClassName());
            sb.insert(range.getStart(), annotationSrc);
            importManager.addImport(sb, "", EXTENDS_ANNOTATION);
        } else {
            if (!classMetadata.isReplaceParent()) {
                GroovyAstUtils.deleteNode(extend, sb);
            } else {
                AstNode identNode = extend.getChildren().get(3);
                TextRange textRange = identNode.getSpan(sb);
                sb.replace(textRange.getStart(), textRange.getEnd(), classMetadata.getParent().getClassName() + ".class");
                importManager.addImport(sb, "", EXTENDS_ANNOTATION);
            }
        }
    }

    private void updateDesignSupportAnnotation(StringBuilder sb, ClassMetadata classMetadata) {
        // The JSON becomes a string literal with every double quote turned into a single quote, so
        // {"a":1} is written as "{'a':1}"; null or empty JSON removes the annotation.
        AstNode annotation = findClassDeclaration(sb).findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));
        AstNode designSupport = annotation.findFirst(NodePredicates.textEquals("DesignSupport")).getParent();
        JSONObject json = classMetadata.getDesignSupport();
        if (designSupport == AstNode.notFound) {
            if (json == null || json.length() == 0)
                return;
            TextRange range = annotation.getSpan(sb);
            String annotationSrc = String.format("@DesignSupport(\"%s\")\n", json.toString().replace('"', '\''));
            sb.insert(range.getStart(), annotationSrc);
            importManager.addImport(sb, "", DESIGN_SUPPORT_ANNOTATION);
        } else {
            if (json == null || json.length() == 0) {
                GroovyAstUtils.deleteNode(designSupport, sb);
            } else {
                setValueParam(designSupport, sb, json.toString().replace('"', '\''));
                importManager.addImport(sb, "", DESIGN_SUPPORT_ANNOTATION);
            }
        }
    }

    private void updateDiscriminatorValueAnnotation(StringBuilder sb, ClassMetadata classMetadata) {
        // Adds, replaces or deletes @DiscriminatorValue depending on whether the model's
        // discriminator is null or empty.
        AstNode annotation = findClassDeclaration(sb).findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));
        AstNode discriminatorValue = annotation.findFirst(NodePredicates.textEquals("DiscriminatorValue")).getParent();
        if (discriminatorValue == AstNode.notFound) {
            if (!Strings.isNullOrEmpty(classMetadata.getDiscriminator())) {
                TextRange range = annotation.getSpan(sb);
                String annotationSrc = String.format("@DiscriminatorValue(\"%s\")\n", classMetadata.getDiscriminator());
                sb.insert(range.getStart(), annotationSrc);
                importManager.addImport(sb, "", DISCRIMINATOR_VALUE_ANNOTATION);
            }
        } else {
            if (!Strings.isNullOrEmpty(classMetadata.getDiscriminator())) {
                setValueParam(discriminatorValue, sb, classMetadata.getDiscriminator());
                importManager.addImport(sb, "", DISCRIMINATOR_VALUE_ANNOTATION);
            } else {
                GroovyAstUtils.deleteNode(discriminatorValue, sb);
            }
        }
    }

    private void setValueParam(AstNode annotationNode, StringBuilder sb, String value) {
        // Finds the value either as "value = ..." or as the first child of the unnamed type-28
        // child, and replaces it with the value in double quotes; without either nothing changes.
        AstNode param = findParamNode(annotationNode, "value");
        if (param == AstNode.notFound) {
            AstNode paren = annotationNode.findChild(NodePredicates.ofType(28));
            param = paren.getFirstChild();
        }
        if (param == AstNode.notFound)
            return;
        TextRange range = param.getSpan(sb);
        sb.replace(range.getStart(), range.getEnd(), "\"" + value + "\"");
    }

    private void updateTableAnnotationNode(StringBuilder sb, ClassMetadata classMetadata) {
        // A new @Table gets the name and, if any, the unique constraints. For an existing one the
        // name is replaced and uniqueConstraints is always removed, then written back only when
        // the model has constraints, so the source follows the model list.
        AstNode annotation = findClassDeclaration(sb).findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));
        // update @Table annotation
        AstNode tableNode = annotation.findFirst(NodePredicates.textEquals("Table")).getParent();
        if (tableNode == AstNode.notFound) {
            String tableName = classMetadata.getTable();
            if (Strings.isNullOrEmpty(tableName)) return;
            int offset = annotation.getSpan(sb).getStart();
            if (classMetadata.getUniqueConstraints().isEmpty()) {
                sb.insert(offset, String.format("@Table(name = \"%s\")\n", classMetadata.getTable()));
            } else {
                sb.insert(offset, String.format("@Table(name = \"%s\", uniqueConstraints = %s)\n",
                        classMetadata.getTable(), formatUniqueConstraints(classMetadata.getUniqueConstraints())));
                importManager.addImport(sb, "", "javax.persistence.UniqueConstraint");
            }
            importManager.addImport(sb, "", TABLE_ANNOTATION);
        } else {
            String table = classMetadata.getTable();
            if (Strings.isNullOrEmpty(table)) {
                GroovyAstUtils.deleteNode(tableNode, sb);
            } else {
                AstNode tableParam = findParamNode(tableNode, "name");
                TextRange range = tableParam.getSpan(sb);
                sb.replace(range.getStart(), range.getEnd(), "\"" + table + "\"");
                importManager.addImport(sb, "", TABLE_ANNOTATION);
                removeAnnotationParam(sb, tableNode, "uniqueConstraints");
                if (!classMetadata.getUniqueConstraints().isEmpty()) {
                    setAnnotationParam(sb, tableNode, "uniqueConstraints", formatUniqueConstraints(classMetadata.getUniqueConstraints()));
                    importManager.addImport(sb, "", "javax.persistence.UniqueConstraint");
                }
            }
        }
    }

    private String formatUniqueConstraints(List<NamedAttributes> uniqueConstraints) {
        // Column names are upper-cased: one constraint UK on [code, name] gives "{", then "
        // @UniqueConstraint(name = "UK", columnNames = {"CODE", "NAME"})", then "}", on separate
        // lines.
        StringBuilder sb = new StringBuilder("{\n");
        Iterator<NamedAttributes> it = uniqueConstraints.iterator();
        while (it.hasNext()) {
            NamedAttributes namedAttributes = it.next();
            sb.append(String.format("    @UniqueConstraint(name = \"%s\", columnNames = {", namedAttributes.getName()));
            Iterator<String> it2 = namedAttributes.getAttributes().iterator();
            while (it2.hasNext()) {
                sb.append("\"").append(it2.next().toUpperCase()).append("\"");
                if (it2.hasNext()) {
                    sb.append(", ");
                }
            }
            sb.append("})");
            if (it.hasNext()) {
                sb.append(",\n");
            }
        }
        sb.append("\n}");
        return sb.toString();
    }

    private void updateEntityAnnotationNode(StringBuilder sb, ClassMetadata classMetadata) {
        // @Entity(name = ...) is kept only for a named class that is not embeddable, a meta class
        // or a mapped superclass; otherwise it is removed or not added.
        AstNode annotation = findClassDeclaration(sb).findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));
        // update @Entity annotation
        AstNode entityAnnotation = annotation.findFirst(NodePredicates.textEquals("Entity")).getParent();
        if (entityAnnotation == AstNode.notFound) {
            if (classMetadata.isEmbeddable() || Strings.isNullOrEmpty(classMetadata.getName()) || classMetadata.isMetaClass() || classMetadata.isMappedSuperclass())
                return;
            int offset = annotation.getSpan(sb).getStart();
            sb.insert(offset, String.format("@Entity(name = \"%s\")\n", classMetadata.getName()));
            importManager.addImport(sb, "", ENTITY_ANNOTATION);
        } else {
            if (classMetadata.isEmbeddable() || Strings.isNullOrEmpty(classMetadata.getName()) || classMetadata.isMetaClass() || classMetadata.isMappedSuperclass()) {
                GroovyAstUtils.deleteNode(entityAnnotation, sb);
            } else {
                AstNode nameParam = findParamNode(entityAnnotation, "name");
                TextRange range = nameParam.getSpan(sb);
                sb.replace(range.getStart(), range.getEnd(), "\"" + classMetadata.getName() + "\"");
                importManager.addImport(sb, "", ENTITY_ANNOTATION);
            }
        }
    }


    private void updateMappedSuperclassAnnotation(StringBuilder sb, ClassMetadata classMetadata) {
        // Adds or deletes the @MappedSuperclass marker according to isMappedSuperclass.
        AstNode annotation = findClassDeclaration(sb).findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));
        AstNode mappedSuperClass = annotation.findFirst(NodePredicates.textEquals("MappedSuperclass")).getParent();
        if (mappedSuperClass == AstNode.notFound) {
            if (!classMetadata.isMappedSuperclass()) return;
            TextRange range = annotation.getSpan(sb);
            String annotationSrc = "@MappedSuperclass\n";
            sb.insert(range.getStart(), annotationSrc);
            importManager.addImport(sb, "", MAPPED_SUPERCLASS_ANNOTATION);
        } else {
            if (!classMetadata.isMappedSuperclass()) {
                GroovyAstUtils.deleteNode(mappedSuperClass, sb);
            }
        }
    }

    @Nonnull
    private AstNode findParamNode(AstNode entityAnnotation, String name) {
        AstNode paramNode = entityAnnotation.findFirst(NodePredicates.textEquals(name));
        if (paramNode == AstNode.notFound && name.equals("value")) {
            AstNode paren = entityAnnotation.findChild(NodePredicates.ofType(28));
            return lastDescendant(paren);
        }
        return paramNode.getNextSibling().getNextSibling().getFirstChild();
    }


    /**
     * Follows last children down to a leaf; notFound is returned unchanged.
     */
    private AstNode lastDescendant(AstNode node) {
        if (node == AstNode.notFound)
            return node;
        while (node.getLastChild() != AstNode.notFound) {
            node = node.getLastChild();
        }
        return node;
    }

    /**
     * @param node JoinColumns annotation
     * @return Map [name, referencedColumnName]
     */
    public Map<String, String> collectJoinColumnMappings(AstNode node) {
        Map<String, String> joinColumns = new LinkedHashMap<>();
        Set<AstNode> joinColumnNodes = new LinkedHashSet<>(node.findAll(textEquals("JoinColumn")));
        for (AstNode joinColumn : joinColumnNodes) {
            joinColumn = joinColumn.getParent(); // the annotation node is the parent of its name
            if (joinColumn == AstNode.notFound) {
                continue;
            }
            String name = GroovyAstUtils.stripQuotes(findParamNode(joinColumn, "name").getText());
            String refColumnName = GroovyAstUtils.stripQuotes(findParamNode(joinColumn, "referencedColumnName").getText());
            // Source order is kept; if two JoinColumns share a name, the later
            // referencedColumnName wins.
            joinColumns.put(name, refColumnName);
        }
        return joinColumns;
    }

    /**
     * @param node         AttributeOverrides or AssociationOverrides annotation
     * @param associations true if associations false otherwise
     * @return Map [name, override]
     */
    public Map<String, String> collectOverrideMappings(AstNode node, boolean associations) {
        // Each entry maps an override name to its nested column name: @AttributeOverride(name =
        // "street", column = @Column(name = "ST")) gives street to ST.
        Map<String, String> result = new LinkedHashMap<>();
        String child = associations ? "AssociationOverride" : "AttributeOverride";
        Set<AstNode> joinColumnNodes = new LinkedHashSet<>(node.findAll(textEquals(child)));
        for (AstNode override : joinColumnNodes) {
            override = override.getParent(); // the annotation node is the parent of its name
            if (override == AstNode.notFound) {
                continue;
            }
            String columnAttr = associations ? "joinColumns" : "column";
            String name = GroovyAstUtils.stripQuotes(findParamNode(override, "name").getText());
            AstNode columnNode = findParamNode(override, columnAttr).getParent().findFirst(NodePredicates.textEquals("name")).getNextSibling().getNextSibling().getFirstChild();
            String column = GroovyAstUtils.stripQuotes(columnNode.getText());
            result.put(name, column);
        }
        return result;
    }

    /**
     * Parses the current text from scratch on every call; callers call it again after edits
     * because nodes from an earlier parse carry stale offsets.
     */
    private AstNode findClassDeclaration(StringBuilder source) {
        return importManager.parseClass(source.toString(), "");
    }

    /**
     * isStaticField, isFinalField and isTransientField each test for a type-64, 39 or 65 child
     * inside the field's type-5 child.
     */
    private static boolean isStaticField(AstNode attrNode) {
        return hasChildOfType(attrNode, 64);
    }

    private static boolean isFinalField(AstNode attrNode) {
        return hasChildOfType(attrNode, 39);
    }

    private static boolean isTransientField(AstNode attrNode) {
        return hasChildOfType(attrNode, 65);
    }

    private static boolean hasChildOfType(AstNode attrNode, int type) {
        return attrNode.findChild(NodePredicates.ofType(5))
                .findChild(NodePredicates.ofType(type)) != AstNode.notFound;
    }

    /**
     * First model attribute with exactly that name, or null.
     */
    private static MetaPropertyInfo findAttributeByName(ClassMetadata classMetadata, String name) {
        for (MetaPropertyInfo attr : classMetadata.getAttributes()) {
            if (attr.getName().equals(name)) {
                return attr;
            }
        }
        return null;
    }

    // finds the node again in a freshly parsed source
    private AstNode findReferenceNode(StringBuilder source, AstNode node) {
        // Identifies the node by three names, its enclosing class, its parent and itself, and
        // returns the first match that ReferenceMatcher accepts in the newly parsed tree.
        String parentClass = GroovyAstUtils.childIdentifier(findEnclosingClassNode(node));
        String method = GroovyAstUtils.childIdentifier(node.getParent());
        String property = GroovyAstUtils.childIdentifier(node);

        return findClassDeclaration(source).findFirst(new ReferenceMatcher(this, parentClass, method, property));
    }

    /**
     * First ancestor accepted by RelationTypeFilter, or notFound when none is.
     */
    final AstNode findEnclosingClassNode(AstNode node) {
        return Iterables.find(node.getAncestors(), new RelationTypeFilter(this), AstNode.notFound);
    }
}
