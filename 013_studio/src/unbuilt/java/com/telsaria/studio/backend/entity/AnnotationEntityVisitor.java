/*
 * Fills one ClassMetadata object from the syntax tree of an entity class as a tree traversal calls
 * the visit hooks below. visitClassDeclaration must run first. It records classNode and bodyNode,
 * and the later hooks use them to keep only the declared class and its direct fields and methods.
 * Class-level annotations set the metadata flags that markSystemAttribute reads when fields are
 * visited, so fields are flagged as system only if the class annotations were visited before them.
 * Each field becomes a MetaPropertyInfo and each method becomes a MethodInfo. Annotation arguments
 * are read through findAnnotationArg, and the NOT_FOUND node stands for an absent argument.
 */
package com.telsaria.studio.backend.entity;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.Context;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.ast.NullVisitor;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.backend.ast2.GroovyAstUtils;
import com.telsaria.studio.backend.ast2.NameTextBuilder;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DeleteAction;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.common.model.InheritanceStrategy;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.MethodInfo;
import com.telsaria.studio.common.model.NamedAttributes;
import com.telsaria.studio.common.model.project.NamedItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyKind;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.QualifiedClass;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.join.JoinColumn;
import com.telsaria.studio.common.model.join.JoinTable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationEntityVisitor extends NullVisitor {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The caller's metadata instance is filled in place through its setters and collections, so
     * the caller reads the results from the object it passed in.
     */
    private ClassMetadata metadata;
    /**
     * Stays null until visitClassDeclaration accepts a class node. visitClassAnnotations and
     * visitParentClass ignore any node whose parent is not this exact instance.
     */
    private AstNode classNode;
    /**
     * Fields and methods count only when their parent is this exact node, so declarations under
     * any other node are skipped.
     */
    private AstNode bodyNode;
    private Set<String> typeNames;
    private Set<String> attributeNames;
    private Map<String, String> overrides;
    private Project project;
    /**
     * Handles the annotations that carry nested lists: JoinColumns and the two kinds of overrides.
     */
    private EntitySourceParser parser;

    public AnnotationEntityVisitor(Project project,
                                   ClassMetadata metadata,
                                   EntitySourceParser parser) {
        this.project = project;
        this.parser = parser;
        typeNames = new TreeSet<>();
        attributeNames = new TreeSet<>();
        overrides = new HashMap<>();
        this.metadata = metadata;
    }

    @Override
    public void visitAbstractClass(AstNode node, Context visit) {
        metadata.setAbstractClass(true);
    }

    @Override
    public void visitClassDeclaration(final AstNode node, final Context visit) {
        // All of the work happens on the opening visit. The closing visit would otherwise apply
        // the class annotations a second time.
        if (visit == Context.CLOSING_VISIT)
            return;

        // Accepts only a declaration that has an expression mark and whose parent has type 0. If
        // several qualify, each later one replaces classNode and bodyNode.
        if (!GroovyAstUtils.hasExpressionMark(node) || node.getParent().getType() != 0)
            return;

        classNode = node;
        // The body is the child of type 6. Field and method visits compare their parent against
        // it.
        bodyNode = node.findChild(NodePredicates.ofType(6));

        metadata.setClassName(GroovyAstUtils.ownIdentifier(node));

        // The class annotations are applied in source order. When two annotations write the same
        // metadata value, the later one wins. For example, MetaClass followed by Entity leaves the
        // persistent-entity flag true.
        List<AstNode> parameters = GroovyAstUtils.listParameters(node);
        for (AstNode parameter : parameters) {
            applyEntityAnnotation(parameter);
        }
    }

    @Override
    public void visitPackageName(final AstNode node, final Context visit) {
        // There is no visit-phase check, so this may run on both visits. Each run rebuilds the
        // name from scratch by walking the child at position 1 with NameTextBuilder.
        StringBuilder packageName = new StringBuilder();
        AstNode stmtNode = GroovyAstUtils.nthChild(node, 1);
        GroovyAstUtils.traverse(stmtNode, new NameTextBuilder(packageName));

        metadata.setPackageName(packageName.toString());
    }

    @Override
    public void visitFieldDeclaration(AstNode node, Context visit) {
        // skip the visit on the others
        if (visit != Context.OPENING_VISIT)
            return;

        // Only direct members of the recorded class body are turned into attributes.
        if (node.getParent() != bodyNode)
            return;

        // Excluded declarations are dropped before any parsing. The final add condition checks
        // exclusion again.
        if (isExcluded(node)) return;

        MetaPropertyInfo attribute = new MetaPropertyInfo();

        AstNode fieldType = node.findChild(NodePredicates.ofType(13));
        StringBuilder sb = new StringBuilder();

        GroovyAstUtils.traverse(fieldType, new NameTextBuilder(sb));
        // Plain entities start persistent. Meta classes start persistent only when they are also
        // embeddable or a mapped superclass. For example, metaClass=true, embeddable=false and
        // mappedSuperclass=false gives false. The annotations applied below can still change this
        // value.
        attribute.setPersistent(!metadata.isMetaClass() || metadata.isEmbeddable() || metadata.isMappedSuperclass());

        String fieldTypeName = sb.toString();
        // A type counts as fully qualified only if it contains a dot and starts lowercase.
        // "java.util.Date" is split by QualifiedName into package and simple name. "Map.Entry"
        // starts uppercase, so it takes the else branch and is kept whole as a simple name.
        if (fieldTypeName.contains(".") && isLowerCaseStart(fieldTypeName)) {
            QualifiedName fieldTypeQName = QualifiedName.ofQualified(fieldTypeName);
            // For fully qualified types
            attribute.setType(new QualifiedClass(fieldTypeQName.getPackageName(), fieldTypeQName.getSimpleName(), ""));
        }
        else {
            // For simple types
            attribute.setType(new QualifiedClass("", fieldTypeName, ""));
        }

        // Every field starts as a plain datatype. Association, embedding or composition
        // annotations replace this kind below.
        attribute.setMappingType(PropertyKind.DATATYPE);
        attribute.setName(GroovyAstUtils.ownIdentifier(node));
        // Runs before the annotations are applied, so system marking depends only on the field
        // name and the class flags.
        markSystemAttribute(attribute);

        List<AstNode> parameters = GroovyAstUtils.listParameters(node);
        // The annotations are applied in source order, and each one sees what the earlier ones
        // set. For example, a JoinColumn placed after OneToMany keeps ONE_TO_MANY. A JoinColumn
        // placed first sets MANY_TO_ONE, which the later OneToMany then overwrites.
        for (AstNode parameter : parameters) {
            applyAttributeAnnotations(attribute, parameter, parameters);
        }

        // A field is recorded only if it is not excluded or skipped, and is persistent, a meta
        // property or transient. On NamedItem metadata its name must not start with "__". It must
        // also have at least one annotation. So a field with no annotations is never added, and a
        // field whose only annotation is Basic ends non-persistent and is dropped.
        if (!isExcluded(node)
                && !isSkipped(node)
                && (attribute.isPersistent() || attribute.isMetaProperty() || attribute.isTransient())
                && !(metadata instanceof NamedItem
                        && attribute.getName().startsWith("__"))
                && !parameters.isEmpty()) {
            metadata.getAttributes().add(attribute);
        }
    }

    /**
     * Blank text gives false. Any character equal to its own lowercase form counts as a lowercase
     * start, so "_x.Y" and "1a.B" also return true.
     */
    private boolean isLowerCaseStart(String fieldTypeName) {
        if (StringUtils.isBlank(fieldTypeName)) {
            return false;
        }
        char firstChar = fieldTypeName.charAt(0);
        return firstChar == Character.toLowerCase(firstChar);
    }

    /**
     * Each metadata flag enables its own pair of names. For example, with softDelete on, a field
     * named "deletedBy" is marked as system. With softDelete off, the same name stays an ordinary
     * attribute.
     */
    private void markSystemAttribute(MetaPropertyInfo attribute) {
        String name = attribute.getName();
        if ((metadata.isSoftDelete() && ("deleteTs".equals(name) || "deletedBy".equals(name)))
                || (metadata.isUpdatable() && ("updateTs".equals(name) || "updatedBy".equals(name)))
                || (metadata.isCreatable() && ("createTs".equals(name) || "createdBy".equals(name)))
                || (metadata.isHasUuid() && "uuid".equals(name))
                || (metadata.isVersioned() && "version".equals(name))) {
            attribute.setSystem(true);
        }
    }

    @Override
    public void visitMethodDeclaration(AstNode methodNode, Context visit) {
        if (visit == Context.CLOSING_VISIT)
            return;

        // Methods declared anywhere other than directly in the recorded class body are ignored.
        if (methodNode.getParent() != bodyNode)
            return;

        String source = metadata.getSource();

        final MethodInfo method = new MethodInfo();
        method.setName(GroovyAstUtils.ownIdentifier(methodNode));
        final AstNode methodTypeNode = methodNode.findChild(NodePredicates.ofType(13));

        StringBuilder sb = new StringBuilder();

        GroovyAstUtils.traverse(methodTypeNode, new NameTextBuilder(sb));

        String returnType = sb.toString();
        // Uses the same qualified-name test as fields. "java.lang.String" is reduced by
        // QualifiedName to its simple name, while a name starting uppercase is kept as written.
        if (returnType.contains(".") && isLowerCaseStart(returnType)) {
            returnType = QualifiedName.ofQualified(returnType).getSimpleName();
        }
        method.setType(returnType);

        // The modifier text is copied exactly as the span of the type-5 child covers it in the
        // source, not rebuilt from tokens.
        Location span = methodNode.findChild(NodePredicates.ofType(5)).getSpan(source);
        String modifiers = source.substring(span.getStart(), span.getEnd());
        method.setModifiers(modifiers);

        span = methodNode.findChild(NodePredicates.ofType(20)).getSpan(source);
        String parameters = source.substring(span.getStart(), span.getEnd());

        // Blank parameter text produces empty signature and name arrays rather than a one-element
        // array.
        if (!parameters.trim().isEmpty()) {
            // Splits on commas outside angle brackets.
            // "Map<String, Integer> m, int n" gives "Map<String, Integer> m" and " int n".
            String[] split = JavaParserHelper.splitParameters(parameters);

            String[] paramsType = new String[split.length];
            String[] paramsNames = new String[split.length];

            for (int i = 0; i < split.length; i++) {
                String param = split[i].trim();
                // Splitting at the last space keeps multi-word types whole. "Map<String, Integer>
                // m" gives type "Map<String, Integer>" and name "m". "final int n" gives type
                // "final int" and name "n".
                int indexOfSpace = param.lastIndexOf(' ');

                String paramType = param.substring(0, indexOfSpace);
                String paramName = param.substring(indexOfSpace + 1);
                paramsType[i] = paramType;
                paramsNames[i] = paramName;

            }

            method.setSignature(paramsType);
            method.setParamNames(paramsNames);
        } else {
            method.setSignature(new String[]{});
            method.setParamNames(new String[]{});
        }

        // Equality is decided by MethodInfo. When an equal method is already present, the visit
        // returns before its annotations are collected again.
        if (metadata.getMethods().contains(method))
            return;

        // Add the method before visiting children
        metadata.getMethods().add(method);

        // Visiting the annotations inside of the method
        collectMethodAnnotations(method, methodNode);
    }

    private void collectMethodAnnotations(MethodInfo method, AstNode node) {
        // The method's annotation nodes come from the same listParameters helper that fields and
        // classes use.
        List<AstNode> annotations = GroovyAstUtils.listParameters(node);

        // LinkedHashSet keeps the annotations in source order and drops repeated names.
        LinkedHashSet<String> annotationsNames = new LinkedHashSet<>();

        for (AstNode annotation : annotations) {
            String annotationName = GroovyAstUtils.ownIdentifier(annotation);
            // If the node has no own identifier, its qualified name is used as the key instead.
            if (Strings.isNullOrEmpty(annotationName)) {
                annotationName = GroovyAstUtils.qualifiedName(annotation);
            }
            annotationsNames.add(annotationName);
        }
        method.setAnnotations(annotationsNames);
        markMetaPropertyGetters(method, annotationsNames);
    }

    /**
     * Only a MetaProperty getter whose return type DataType recognises becomes an attribute. The
     * method name must start with "get" and be longer than three characters, so "getTotal"
     * qualifies but "get" and "total" do not. The attribute is added directly, bypassing the
     * filter in visitFieldDeclaration.
     */
    private void markMetaPropertyGetters(MethodInfo method, Set<String> annotationsNames) {
        if (!annotationsNames.contains("MetaProperty")) {
            return;
        }

        if (Strings.isNullOrEmpty(method.getType())) {
            return;
        }

        if (DataType.fromTypeName(method.getType()) == null) {
            return;
        }

        if (!method.getName().startsWith("get") || method.getName().length() <= 3) {
            return;
        }

        MetaPropertyInfo attribute = new MetaPropertyInfo();
        attribute.setName(method.getAttrName());
        // The attribute is derived from the getter, so no backing field is to be created for it.
        // It is marked transient and a meta property.
        attribute.setCreateField(false);
        attribute.setType(DataType.fromTypeName(method.getType()));

        attribute.setTransient(true);
        attribute.setMetaProperty(true);
        attribute.setMappingType(PropertyKind.DATATYPE);

        metadata.getAttributes().add(attribute);
    }

    @Override
    public void visitClassAnnotations(AstNode annotationsNode, Context visit) {
        if (visit == Context.CLOSING_VISIT)
            return;

        AstNode classDeclaration = annotationsNode.getParent();
        // Annotation lists that belong to any other declaration are ignored.
        if (classDeclaration != classNode)
            return;

        // Set default values
        metadata.setVersioned(false);
        metadata.setUpdatable(false);
        metadata.setCreatable(false);
        metadata.setHasUuid(false);
        metadata.setSoftDelete(false);

        // Only children of type 58 are matched, by their exact text. Any text other than the five
        // names is ignored.
        List<AstNode> classAnnotations = annotationsNode.findChildren(NodePredicates.ofType(58));
        for (AstNode annotation : classAnnotations) {
            String text = annotation.getText();
            switch (text) {
                case "Versioned":
                    metadata.setVersioned(true);
                    break;
                case "Updatable":
                    metadata.setUpdatable(true);
                    break;
                case "Creatable":
                    metadata.setCreatable(true);
                    break;
                case "HasUuid":
                    metadata.setHasUuid(true);
                    break;
                case "SoftDelete":
                    metadata.setSoftDelete(true);
                    break;
                default: // do nothing
            }
        }
    }

    @Override
    public void visitParentClass(final AstNode parentNode, Context visit) {
        if (parentNode.getParent() == classNode)
            metadata.setParentClassName(GroovyAstUtils.ownIdentifier(parentNode));
    }

    @Override
    public void reset() {
        // Only the base reset runs. classNode, bodyNode and the metadata this visitor holds are
        // left as they are.
        super.reset();
    }

    /**
     * Dispatches one field annotation by name. The parameters argument is the field's full
     * annotation list, so the Column case can look for a Lob annotation regardless of where it
     * appears.
     */
    private void applyAttributeAnnotations(
            MetaPropertyInfo attribute,
            AstNode node,
            List<AstNode> parameters) {

        String attrName = GroovyAstUtils.ownIdentifier(node);
        // If the node has no own identifier, its qualified name is used for the switch instead.
        if (Strings.isNullOrEmpty(attrName)) {
            attrName = GroovyAstUtils.qualifiedName(node);
        }

        switch (attrName) {
            case "ManyToOne":
                applyAssociation(attribute, node, Cardinality.MANY_TO_ONE);
                break;
            case "OneToMany":
                applyAssociation(attribute, node, Cardinality.ONE_TO_MANY);
                break;
            case "OneToOne":
                applyAssociation(attribute, node, Cardinality.ONE_TO_ONE);
                break;
            case "ManyToMany":
                applyAssociation(attribute, node, Cardinality.MANY_TO_MANY);
                break;
            case "JoinColumn":
            case "Column":
                // An absent name argument sets the column to "" rather than leaving the previous
                // value. Unique is set only when the argument text is literally true, in any case.
                AstNode nameNode = findAnnotationArg(node, "name");
                if (nameNode != AstNode.NOT_FOUND)
                    attribute.setColumn(GroovyAstUtils.stripQuotes(nameNode.getText()));
                else
                    attribute.setColumn("");

                AstNode uniqueNode = findAnnotationArg(node, "unique");
                if (uniqueNode != AstNode.NOT_FOUND && "true".equalsIgnoreCase(uniqueNode.getText()))
                    attribute.setUnique(true);

                if ("Column".equals(attrName)) {
                    AstNode lengthNode = findAnnotationArg(node, "length");
                    // An explicit length is stored as written. Without one, the length defaults to
                    // "255" unless any annotation on the field has the own identifier "Lob", in
                    // which case no length is set.
                    if (lengthNode == AstNode.NOT_FOUND) {
                        boolean anyLobAnnotation = false;
                        for (AstNode param : parameters) {
                            if (GroovyAstUtils.ownIdentifier(param).equals("Lob")) {
                                anyLobAnnotation = true;
                                break;
                            }
                        }
                        if (!anyLobAnnotation) {
                            attribute.setLength(String.valueOf(255));
                        }
                    } else {
                        attribute.setLength(lengthNode.getText());
                    }

                    // Precision defaults to 19 and scale to 2. Explicit values go through
                    // Integer.parseInt, so anything other than a plain integer literal throws
                    // NumberFormatException out of the visit.
                    AstNode precisionNode = findAnnotationArg(node, "precision");
                    if (precisionNode != AstNode.NOT_FOUND)
                        attribute.setPrecision(Integer.parseInt(precisionNode.getText()));
                    else
                        attribute.setPrecision(19);

                    AstNode scaleNode = findAnnotationArg(node, "scale");
                    if (scaleNode != AstNode.NOT_FOUND)
                        attribute.setScale(Integer.parseInt(scaleNode.getText()));
                    else
                        attribute.setScale(2);
                } else {
                    // it is a join column
                    if (attribute.getMappingType() == null
                            || attribute.getMappingType() == PropertyKind.DATATYPE) {
                        attribute.setMappingType(PropertyKind.ASSOCIATION);
                    }

                    if (attribute.getCardinality() == null) {
                        attribute.setCardinality(Cardinality.MANY_TO_ONE);
                    }
                }

                // nullable=false makes the attribute mandatory. Any other value leaves mandatory
                // unchanged.
                AstNode nullableNode = findAnnotationArg(node, "nullable");
                if (nullableNode != AstNode.NOT_FOUND && "false".equalsIgnoreCase(nullableNode.getText()))
                    attribute.setMandatory(true);
                break;
            case "JoinColumns":
                // The parsed join columns are merged into the attribute's map, and the field is
                // forced persistent even after Basic or Transient.
                attribute.getJoinColumns().putAll(parser.parseJoinColumns(node));
                attribute.setPersistent(true);
                break;
            case "JoinTable":
                // A join table marks this side as the owner. An absent name argument gives an
                // empty table name.
                attribute.setOwner(true);
                JoinTable jt = new JoinTable();
                nameNode = findAnnotationArg(node, "name");
                if (nameNode != AstNode.NOT_FOUND) {
                    jt.setName(GroovyAstUtils.stripQuotes(nameNode.getText()));
                } else {
                    jt.setName("");
                }

                AstNode joinColumns = findAnnotationArg(node, "joinColumns");
                // Every node with the text JoinColumn under the parent of the joinColumns value is
                // counted. More than one aborts the parse with UnsupportedOperationException.
                // Exactly one is built from that node's parent. None leaves the join column unset.
                List<AstNode> jcColumnsNodes = joinColumns.getParent()
                        .findAll(NodePredicates.textEquals("JoinColumn"));

                if (jcColumnsNodes.size() > 1) {
                    throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
                }
                if (jcColumnsNodes.size() == 1) {
                    JoinColumn jc = buildJoinColumn(jcColumnsNodes.get(0).getParent());
                    jt.setJoinColumn(jc);
                }

                // The inverse side follows the same rule: at most one JoinColumn, built from its
                // parent node.
                AstNode inverseJoinColumns = findAnnotationArg(node, "inverseJoinColumns");
                List<AstNode> inverseJcColumnsNodes = inverseJoinColumns.getParent()
                        .findAll(NodePredicates.textEquals("JoinColumn"));

                if (inverseJcColumnsNodes.size() > 1) {
                    throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
                }
                if (inverseJcColumnsNodes.size() == 1) {
                    JoinColumn inverseJc = buildJoinColumn(inverseJcColumnsNodes.get(0).getParent());
                    jt.setInverseJoinColumn(inverseJc);
                }

                attribute.setJoinTable(jt);
                break;
            case "Embedded":
                attribute.setMappingType(PropertyKind.EMBEDDED);
                break;
            case "AttributeOverrides":
                // The boolean passed to parseOverrides separates attribute overrides (false) from
                // association overrides (true). Both are merged into the same map.
                attribute.getAttributeOverrides().putAll(parser.parseOverrides(node, false));
                break;
            case "AssociationOverrides":
                attribute.getAttributeOverrides().putAll(parser.parseOverrides(node, true));
                break;
            case "EmbeddedMapping":
                // Without a nullIndicatorAttributeName argument the attribute is left unchanged.
                AstNode indicator = findAnnotationArg(node, "nullIndicatorAttributeName");
                if (indicator != AstNode.NOT_FOUND) {
                    attribute.setNullIndicatorAttributeName(GroovyAstUtils.stripQuotes(indicator.getText()));
                }
                break;
            case "OnDelete":
                joinColumns = GroovyAstUtils.findValueMember(node);
                if (joinColumns != AstNode.NOT_FOUND) {
                    // Enum.valueOf needs the exact constant name, so an unknown value throws
                    // IllegalArgumentException. Without a value member nothing is set. The same
                    // applies to OnDeleteInverse and Temporal below.
                    attribute.setOnDelete(DeleteAction.valueOf(GroovyAstUtils.nodeStringValue(joinColumns)));
                }
                break;
            case "OnDeleteInverse":
                joinColumns = GroovyAstUtils.findValueMember(node);
                if (joinColumns != AstNode.NOT_FOUND) {
                    attribute.setOnDeleteInverse(DeleteAction.valueOf(GroovyAstUtils.nodeStringValue(joinColumns)));
                }
                break;
            case "Version":
                // The version field is read-only unless VersionUtils.isAfter5999Snapshot accepts
                // the project's base projects group.
                attribute.setReadOnly(!VersionUtils.isAfter5999Snapshot(project.getBaseProjectsGroup()));
                break;
            case "OrderBy":
                applyOrderBy(attribute, node);
                break;
            case "Temporal":
                joinColumns = GroovyAstUtils.findValueMember(node);
                if (joinColumns != AstNode.NOT_FOUND) {
                    attribute.setTemporalType(TemporalType.valueOf(GroovyAstUtils.nodeStringValue(joinColumns)));
                }
                break;
            // An embedded id is an id, mandatory and embedded all at once. A plain Id leaves the
            // mapping kind as it is.
            case "EmbeddedId":
                attribute.setMandatory(true);
                attribute.setId(true);
                attribute.setMappingType(PropertyKind.EMBEDDED);
                break;
            case "Id":
                attribute.setMandatory(true);
                attribute.setId(true);
                break;
            case "Aggregation":
            case "Composition":
                // The result is COMPOSITION whichever order this and an association annotation
                // appear in. Coming after an association, it overwrites ASSOCIATION. Coming
                // before, applyAssociation keeps COMPOSITION.
                attribute.setMappingType(PropertyKind.COMPOSITION);
                break;
            case "Basic":
                // Clears persistence only. Unless another annotation makes the field transient or
                // a meta property, the add condition in visitFieldDeclaration then drops the
                // field.
                attribute.setPersistent(false);
                break;
            case "Transient":
                // A transient field keeps its own field, and it passes the add condition through
                // the transient flag.
                attribute.setTransient(true);
                attribute.setPersistent(false);
                attribute.setCreateField(true);
                break;
            case "MetaProperty":
                attribute.setMetaProperty(true);
                AstNode mandatoryNode = findAnnotationArg(node, "mandatory");
                if (mandatoryNode != AstNode.NOT_FOUND)
                    attribute.setMandatory(Boolean.valueOf(mandatoryNode.getText()));

                applyMetaPropertyDatatype(attribute, node);
                break;
            case "SystemLevel":
                attribute.setSystemLevel(true);
                break;
            default:
                // Every annotation this switch does not handle has its source text kept under its
                // name.
                storeUnknownAnnotation(attribute, node, attrName);
                break;
        }
    }

    /**
     * Keeps an unhandled annotation's text exactly as written in the source. Lob is skipped
     * because the Column case already uses it to suppress the default length.
     */
    private void storeUnknownAnnotation(MetaPropertyInfo attribute, AstNode node, String annotationName) {
        if ("Lob".equals(annotationName))
            return;

        final String source = metadata.getSource();

        Location span = node.getLocationIn(source);
        int from = span.getStart();
        int to = span.getEnd();

        // A span starting at position 0, an empty span or an inverted span stores nothing. So an
        // annotation at the very start of the source is not recorded.
        if (from <= 0 || from >= to) {
            return;
        }

        char c = source.charAt(to - 1);

        // Trailing whitespace inside the span is cut by moving the end back. For a span ending in
        // ")  \n", the end moves back three characters so the stored text ends at ")".
        while (Character.isWhitespace(c)) {
            c = source.charAt(--to - 1);
        }

        String annoStr = source.substring(from, to);
        attribute.getUnknownAnnotations().put(annotationName, annoStr);
    }

    /**
     * Reads the datatype argument in one of two node shapes. A type-59 node with exactly two
     * children supplies its first child's text, and a type-139 node supplies its own text. Any
     * other shape, or no datatype argument, leaves the datatype unset.
     */
    private void applyMetaPropertyDatatype(MetaPropertyInfo attribute, AstNode node) {
        AstNode datatypeNode = findAnnotationArg(node, "datatype");
        if (datatypeNode != AstNode.NOT_FOUND) {
            int nodeType = datatypeNode.getType();
            if (nodeType == 59) {
                if (datatypeNode.getChildren().size() == 2)
                    attribute.setMetaPropertyDatatype(datatypeNode.getChildren().get(0).getText());
            } else if (nodeType == 139) {
                attribute.setMetaPropertyDatatype(datatypeNode.getText());
            }
        }
    }

    private void applyOrderBy(MetaPropertyInfo attribute, final AstNode node) {
        // The super clause is tried first and the value argument second. Every double quote is
        // removed, so "\"name asc\"" becomes name asc. With neither present, the order falls back
        // to "id".
        AstNode orderBy = GroovyAstUtils.findSuperClause(node);
        if (orderBy == AstNode.NOT_FOUND) {
            orderBy = findAnnotationArg(node, "value");
        }
        if (orderBy != AstNode.NOT_FOUND) {
            attribute.setOrderBy(orderBy.getText().replaceAll("\"", ""));
        } else {
            attribute.setOrderBy("id");
        }
    }

    /**
     * Builds a join column from the name and referencedColumnName arguments of the given
     * JoinColumn annotation node, with quotes stripped from both.
     */
    private JoinColumn buildJoinColumn(AstNode jc) {
        JoinColumn joinColumn = new JoinColumn();

        AstNode joinColumnName = findAnnotationArg(jc, "name");
        joinColumn.setName(GroovyAstUtils.stripQuotes(joinColumnName.getText()));

        AstNode referencedColumnName = findAnnotationArg(jc, "referencedColumnName");
        joinColumn.setReferencedColumnName(GroovyAstUtils.stripQuotes(referencedColumnName.getText()));

        return joinColumn;
    }

    private void parseUniqueConstraints(AstNode classAnnotations) {
        // Existing constraints are cleared first, so each Table annotation replaces the list
        // instead of adding to it, even when it has no uniqueConstraints argument.
        metadata.getUniqueConstraints().clear();
        AstNode uniqueConstrains = findAnnotationArg(classAnnotations, "uniqueConstraints");
        if (uniqueConstrains == AstNode.NOT_FOUND) {
            return;
        }
        // Every node with the text UniqueConstraint anywhere under the Table annotation counts.
        // Its parent is treated as the constraint annotation.
        List<AstNode> listConstraints = classAnnotations.findAll(NodePredicates.textEquals("UniqueConstraint"));
        for (AstNode constraint : listConstraints) {
            AstNode constraintAnnotation = constraint.getParent();
            AstNode nameNode = findAnnotationArg(constraintAnnotation, "name");
            String constraintName = GroovyAstUtils.stripQuotes(nameNode.getText());

            nameNode = findAnnotationArg(constraintAnnotation, "columnNames");

            // The column names are the type-28 nodes under the parent of the columnNames value,
            // each resolved through its super clause and stripped of quotes.
            List<AstNode> columnNodes = nameNode.getParent().findAll(NodePredicates.ofType(28));

            // LinkedHashSet keeps the listed column order and drops a repeated column name.
            Set<String> columnNames = new LinkedHashSet<>();
            for (AstNode column : columnNodes) {
                column = GroovyAstUtils.findSuperClause(column);
                String columnName = GroovyAstUtils.stripQuotes(column.getText());
                columnNames.add(columnName);
            }
            // A constraint with a blank name is still added. The warning only flags it in the log.
            metadata.getUniqueConstraints().add(new NamedAttributes(constraintName, columnNames));
            if (StringUtils.isBlank(constraintName))
                logger.warn("Name for a unique index is empty. Check entity: " + metadata.getFqn());
        }
    }

    /**
     * Maps each overridden property name to its column name. The HashSet removes duplicate
     * AttributeOverride nodes before their parents are read. The column name is found with the
     * same two-siblings-then-first-child step that findAnnotationArg uses, applied to the column
     * annotation's name member.
     */
    private Map<String, String> parseAttributeOverrides(AstNode attributeOverrides) {
        Map<String, String> result = new HashMap<>();
        Set<AstNode> AstNodes = new HashSet<>(attributeOverrides.findAll(NodePredicates.textEquals("AttributeOverride")));
        for (AstNode attributeOverride : AstNodes) {
            AstNode node = attributeOverride.getParent();
            if (node == AstNode.NOT_FOUND) {
                continue;
            }
            AstNode nameNode = findAnnotationArg(node, "name");
            String name = GroovyAstUtils.stripQuotes(nameNode.getText());
            AstNode value = findAnnotationArg(node, "column");

            AstNode columnNode = value.getParent().find(NodePredicates.textEquals("name"));
            columnNode = columnNode.getNextSibling().getNextSibling().getFirstChild();
            String dbName = GroovyAstUtils.stripQuotes(columnNode.getText());
            result.put(name, dbName);
        }

        return result;
    }

    private void applyAssociation(MetaPropertyInfo attribute, AstNode annotationNode, Cardinality cardinality) {
        // A null cardinality leaves the attribute untouched.
        if (cardinality == null)
            return;

        // COMPOSITION set by an earlier Composition or Aggregation annotation is preserved. Any
        // other kind becomes ASSOCIATION.
        if (attribute.getMappingType() != PropertyKind.COMPOSITION) {
            attribute.setMappingType(PropertyKind.ASSOCIATION);
        }

        attribute.setCardinality(cardinality);

        AstNode member = findAnnotationArg(annotationNode, "fetch");
        if (member != AstNode.NOT_FOUND) {
            String fetch = GroovyAstUtils.nodeStringValue(member);
            attribute.setFetchType(FetchType.valueOf(fetch));
        } else {
            // Without a fetch argument, the fetch type comes from FetchType.forCardinality for
            // this cardinality.
            attribute.setFetchType(FetchType.forCardinality(cardinality));
        }

        AstNode mappedByNode = findAnnotationArg(annotationNode, "mappedBy");
        if (mappedByNode != AstNode.NOT_FOUND) {
            String mappedBy = GroovyAstUtils.stripQuotes(mappedByNode.getText());
            attribute.setMappedBy(mappedBy);
        } else {
            // Without mappedBy, only a one-to-one side becomes the owner. Other cardinalities
            // leave the owner flag as it was.
            if (cardinality == Cardinality.ONE_TO_ONE)
                attribute.setOwner(true);
        }
        AstNode optionalNode = findAnnotationArg(annotationNode, "optional");
        if (optionalNode != AstNode.NOT_FOUND) {
            String optional = optionalNode.getText();
            // Mandatory is the negation of Boolean.valueOf, so optional=false gives mandatory.
            // Text other than "true" also makes the attribute mandatory.
            attribute.setMandatory(!Boolean.valueOf(optional));
        }
    }

    /**
     * Applies one class-level annotation to the metadata. Names are matched exactly, and unmatched
     * names are ignored.
     */
    private void applyEntityAnnotation(final AstNode parameter) {
        String annoName = GroovyAstUtils.ownIdentifier(parameter);
        if (Strings.isNullOrEmpty(annoName)) {
            annoName = GroovyAstUtils.qualifiedName(parameter);
        }

        switch (annoName) {
            case "Entity":
                metadata.setPersistentEntity(true);
                AstNode name = findAnnotationArg(parameter, "name");
                metadata.setName(GroovyAstUtils.stripQuotes(name.getText()));
                break;
            case "MetaClass":
                name = findAnnotationArg(parameter, "name");
                metadata.setName(GroovyAstUtils.stripQuotes(name.getText()));

                // MetaClass clears the persistent-entity flag that an earlier Entity annotation
                // may have set.
                metadata.setMetaClass(true);
                metadata.setPersistentEntity(false);
                break;
            case "Table":
                name = findAnnotationArg(parameter, "name");
                metadata.setTable(GroovyAstUtils.stripQuotes(name.getText()));
                // The unique constraints are read from inside the same Table annotation node.
                parseUniqueConstraints(parameter);
                break;
            case "MappedSuperclass":
                metadata.setMappedSuperclass(true);
                break;
            case "Embeddable":
                metadata.setEmbeddable(true);
                break;
            case "Listeners":
                metadata.setListeners(GroovyAstUtils.listDeclaredNames(parameter));
                break;
            case "SystemLevel":
                metadata.setSystemLevel(true);
                break;
            case "Inheritance":
                name = findAnnotationArg(parameter, "strategy");
                if (name != AstNode.NOT_FOUND) {
                    // The text of the second child of the strategy value is used as the
                    // InheritanceStrategy constant name, so a name that does not match throws
                    // IllegalArgumentException.
                    metadata.setInheritanceType(InheritanceStrategy.valueOf(name.getFirstChild().getNextSibling().getText()));
                }
                break;
            case "DiscriminatorColumn":
                name = findAnnotationArg(parameter, "name");
                if (name != AstNode.NOT_FOUND) {
                    metadata.setDiscriminatorColumnName(GroovyAstUtils.stripQuotes(name.getText()));
                } else {
                    // Without a name argument, the discriminator column defaults to "DTYPE", and
                    // the discriminator type defaults to PropertyType.getDefault().
                    metadata.setDiscriminatorColumnName("DTYPE");
                }
                AstNode discriminatorType = findAnnotationArg(parameter, "discriminatorType");
                if (discriminatorType != AstNode.NOT_FOUND) {
                    metadata.setDiscriminatorType(PropertyType.valueOf(discriminatorType.getFirstChild().getNextSibling().getText()));
                } else {
                    metadata.setDiscriminatorType(PropertyType.getDefault());
                }
                break;
            case "DiscriminatorValue":
                name = GroovyAstUtils.findSuperClause(parameter);
                if (name != AstNode.NOT_FOUND) {
                    metadata.setDiscriminator(GroovyAstUtils.stripQuotes(name.getText()));
                }
                break;
            case "PrimaryKeyJoinColumn":
                name = findAnnotationArg(parameter, "name");
                if (name != AstNode.NOT_FOUND) {
                    metadata.setPrimaryKeyJoinColumnName(GroovyAstUtils.stripQuotes(name.getText()));
                }
                AstNode referencedColumnName = findAnnotationArg(parameter, "referencedColumnName");
                if (referencedColumnName != AstNode.NOT_FOUND) {
                    metadata.setPrimaryKeyReferencedColumnName(GroovyAstUtils.stripQuotes(referencedColumnName.getText()));
                }
                break;
            case "NamePattern":
                name = GroovyAstUtils.findSuperClause(parameter);
                if (name != AstNode.NOT_FOUND) {
                    metadata.setNamePattern(GroovyAstUtils.stripQuotes(name.getText()));
                }
                break;
            case "Extends":
                metadata.setReplaceParent(true);
                break;
            case "PrimaryKeyJoinColumns":
                // Accepted so it does not fall through to default, and left without effect on the
                // metadata.
                break;
            case "AttributeOverrides":
                // Class-level overrides are always read as attribute overrides, with false passed
                // to parseOverrides.
                metadata.getAttributeOverrides().putAll(parser.parseOverrides(parameter, false));
                break;
            case "DesignSupport":
                AstNode textNode = GroovyAstUtils.findSuperClause(parameter);
                if (textNode != AstNode.NOT_FOUND) {
                    String source = GroovyAstUtils.stripQuotes(textNode.getText());
                    // Text that is not valid JSON is logged with the entity name and leaves the
                    // design support unchanged. The visit then continues.
                    try {
                        JSONObject obj = new JSONObject(source);
                        metadata.setDesignSupport(obj);
                    } catch (JSONException e) {
                        logger.error("Syntax error in the source string or a duplicated key, during parsing DesignSupport annotation. Entity: "
                                + metadata.getFqn(), e);
                    }
                }
                break;
            default:
                // do nothing
        }
    }

    /**
     * Never returns null; callers compare with AstNode.NOT_FOUND. The first node anywhere under
     * annotationNode whose text equals name is used, so a same-named member of a nested annotation
     * can match. The value is the first child of the node two siblings after that match.
     */
    @Nonnull
    private AstNode findAnnotationArg(AstNode annotationNode, String name) {
        AstNode columnNode = annotationNode.find(NodePredicates.textEquals(name));
        columnNode = columnNode.getNextSibling().getNextSibling().getFirstChild();
        return columnNode;
    }

    /**
     * Declarations with a child of type 64 are excluded. visitFieldDeclaration checks this both on
     * entry and in its final add condition.
     */
    private boolean isExcluded(AstNode declNode) {
        return GroovyAstUtils.hasChildOfType(declNode, 64);
    }

    /**
     * Unlike exclusion, this is checked only in the final add condition, so a skipped field is
     * still fully parsed before being dropped.
     */
    private static boolean isSkipped(AstNode node) {
        return GroovyAstUtils.hasChildOfType(node, 39);
    }

    /**
     * Tests for a child of type 65.
     */
    private static boolean isMarked(AstNode node) {
        return GroovyAstUtils.hasChildOfType(node, 65);
    }
}
