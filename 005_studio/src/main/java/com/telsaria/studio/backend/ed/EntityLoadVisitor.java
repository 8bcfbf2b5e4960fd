/*
 * Turns the syntax tree of one Java entity source into the Entity model passed in, by acting as a
 * tree visitor whose hooks are called per node. visitClassDef fixes the top-level public class and
 * its body node. The field, method, implements, extends and abstract hooks then act only on nodes
 * directly under that class. Class annotations set entity-wide flags, the table, indexes and
 * unique constraints. Each field or @MetaProperty getter becomes an EntityAttribute whose
 * annotations are dispatched by simple name into mappings, cardinality, constraints and raw
 * captures. Annotation arguments are found by identifier name inside the annotation subtree and
 * read from the node two siblings after it.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.Visitor;
import com.telsaria.studio.backend.ast.VisitorAdapter;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.DecimalMinMaxConstraint;
import com.telsaria.studio.common.model.DigitsConstraint;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Index;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.common.model.MinMaxConstraint;
import com.telsaria.studio.common.model.PatternConstraint;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SimpleDatatype;
import com.telsaria.studio.common.model.SizeConstraint;
import com.telsaria.studio.common.model.annotation.JoinColumn;
import com.telsaria.studio.common.model.annotation.JoinTable;
import com.telsaria.studio.common.model.base.BaseEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds mutable state for one pass. mainClassDef and mainClassObjblock start null and are set by
 * visitClassDef. Until then, the member hooks compare node parents against null and return without
 * changing anything.
 */
public class EntityLoadVisitor extends VisitorAdapter {
    /**
     * Annotation models keyed by simple annotation name. Only names present here get their
     * unrecognized parameters recorded by processAnnotationUnknownParams.
     */
    private Map<String, Annotation> attrAnnotations;

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Filled in place. Flags set on it by earlier hooks, such as the interface flags and the
     * metaclass, embeddable and mapped-superclass flags, decide how later fields are classified,
     * so the order in which hooks fire matters.
     */
    private Entity entity;
    /**
     * The top-level public class node. visitAbstract, visitImplementsClause and visitExtendsClause
     * act only on nodes hanging off it.
     */
    private AstNode mainClassDef;
    /**
     * The main class's child of type 6. Fields and methods are taken only when their direct parent
     * is this node, so members declared anywhere else are skipped.
     */
    private AstNode mainClassObjblock;
    private Set<String> methods;
    private Set<String> imports;
    private Map<String, String> staticVars;

    private Project project;
    /**
     * Supplies parsed attribute overrides and join columns for the AttributeOverrides,
     * AssociationOverrides and JoinColumns annotations.
     */
    private EntitySourceParser entitySourceParser;

    /**
     * The entity is not copied: every change made by the hooks lands on the caller's object.
     */
    public EntityLoadVisitor(Project project, Entity entity, EntitySourceParser entitySourceParser) {
        this.project = project;
        this.entitySourceParser = entitySourceParser;
        this.methods = new TreeSet<>();
        this.imports = new TreeSet<>();
        this.staticVars = new HashMap<>();

        this.entity = entity;

        // The map is held per instance, so each visitor uses its own project's annotations.
        attrAnnotations = AnnotationHelper.getAttrAnnotations(project);
    }

    /**
     * No visit-type check is made, so the flag may be set on both visits. This does no harm, since
     * the value is only ever set to true here and never cleared.
     */
    @Override
    public void visitAbstract(AstNode node, Visitor.VisitType visit) {
        // Only an abstract modifier of the main class itself marks the entity abstract.
        if (node.getParent().getParent() != mainClassDef) {
            return;
        }
        entity.setAbstractClass(true);
    }

    @Override
    public void visitClassDef(AstNode node, Visitor.VisitType visit) {
        // Class annotations and names are read on the opening visit only, so they are applied
        // once.
        if (visit == Visitor.VisitType.CLOSING_VISIT)
            return;
        // A public class whose parent is of type 0 becomes the main class. Each match overwrites
        // mainClassDef, so if several match, the last one visited wins.
        if (JavaParserHelper.isPublic(node) && node.getParent().getType() == 0) {
            mainClassDef = node;
            mainClassObjblock = node.findChild(AstNodePredicates.type(6));
            entity.setClassName(JavaParserHelper.getIdentifierFindChild(node));

            List<AstNode> annotations = JavaParserHelper.getAnnotations(node);
            // Processed in source order. @Entity and @MetaClass both write the entity name, so the
            // later one overwrites the earlier, and @MetaClass also clears the persistent flag
            // that @Entity set.
            for (AstNode annotation : annotations)
                processEntityAnnotation(annotation);
        }
    }

    @Override
    public void visitPackageDef(AstNode node, Visitor.VisitType visit) {
        // Child 1 of the package node is walked in order by NameBuilder, which appends its pieces
        // to sb. There is no visit-type check, so the same name may be written on both visits.
        StringBuilder sb = new StringBuilder();
        AstNode packageDefNode = JavaParserHelper.getChild(node, 1);
        JavaParser.NameBuilder nameBuilder = new JavaParser.NameBuilder(sb);

        JavaParserHelper.inOrderTraverse(packageDefNode, nameBuilder);

        entity.setPackageName(sb.toString());
    }

    /**
     * Builds an EntityAttribute from one field of the main class. It reads the type from the
     * type-13 child, takes the system flag from the entity's interface flags, applies every
     * annotation in turn, and finally decides whether to keep the attribute.
     */
    @Override
    public void visitVariableDef(AstNode node, Visitor.VisitType visit) {
        if (visit != Visitor.VisitType.OPENING_VISIT)
            return;
        // Fields declared anywhere but directly in the main class body are ignored.
        if (node.getParent() != mainClassObjblock) {
            return;
        }
        // Static fields are never attributes, so no annotation on them is processed.
        if (isStatic(node)) {
            return;
        }

        EntityAttribute attr = new EntityAttribute();
        AstNode typeNode = node.findChild(AstNodePredicates.type(13));
        final StringBuilder type = new StringBuilder();
        JavaParser.NameBuilder nameBuilder = new JavaParser.NameBuilder(type);

        JavaParserHelper.inOrderTraverse(typeNode, nameBuilder);

        attr.setPersistent(!entity.isMetaClass() || entity.isEmbeddable() || entity.isMappedSuperclass());      // fields of the metaclass can't be persistent

        String typeStr = type.toString();
        // Only a dotted name starting with a lower-case letter is treated as qualified.
        // "java.math.BigDecimal" passes and goes through ClassName.from for package and simple
        // parts. "Map.Entry" starts upper-case, so it is kept whole as the simple name with an
        // empty package.
        if (typeStr.contains(".") && typeStartWithPackage(typeStr)) {
            ClassName typeClassName = ClassName.from(typeStr);
            attr.setType(new SimpleDatatype(typeClassName.getPackage(), typeClassName.getSimple(), ""));
        } else {
            attr.setType(new SimpleDatatype("", typeStr, ""));
        }
        // Every field starts as DATATYPE. JoinColumn, cardinality, embedded and composition
        // annotations may replace this below.
        attr.setMappingType(EntityAttribute.MappingType.DATATYPE);

        String attrName = JavaParserHelper.getIdentifierFindChild(node);
        attr.setName(attrName);

        // Relies on visitImplementsClause having set the interface flags already. With all flags
        // false, no attribute is marked system.
        fillSystemProperty(attr);

        List<AstNode> annotations = JavaParserHelper.getAnnotations(node);

        // The full list is passed along so a @Column can check whether a @Lob sits on the same
        // field.
        for (AstNode annotation : annotations) {
            processAttributeAnnotation(attr, annotation, annotations);
        }

        // A field with only @Transient ends with persistent false and no meta flag, so it is
        // dropped; adding @MetaProperty keeps it. On a BaseEntity, names starting with two
        // underscores are also dropped. A field with no annotations at all is never added, even
        // when persistent.
        if (!isStatic(node) && !isFinal(node) && (attr.isPersistent() || attr.isMetaProperty())
                && (!(entity instanceof BaseEntity) || !attr.getName().startsWith("__"))) {
            if (!annotations.isEmpty())
                entity.getAttributes().add(attr);
        }
    }

    /**
     * True when the first character equals its lower-case form. That also holds for characters
     * that have no case, so a name starting with '_' or a digit counts as package-led. Blank input
     * gives false.
     */
    private boolean typeStartWithPackage(String typeStr) {
        if (StringUtils.isBlank(typeStr)) {
            return false;
        }
        char firstChar = typeStr.charAt(0);
        return firstChar == Character.toLowerCase(firstChar);
    }

    /**
     * Marks an attribute as system when its name is one of the pairs tied to an interface flag the
     * entity has. With Updatable set, 'updateTs' and 'updatedBy' become system, while 'createTs'
     * stays user-defined unless Creatable is also set.
     */
    private void fillSystemProperty(EntityAttribute attribute) {
        String attrName = attribute.getName();
        if ((entity.isSoftDelete() && ("deleteTs".equals(attrName) || "deletedBy".equals(attrName)))
                || (entity.isUpdatable() && ("updateTs".equals(attrName) || "updatedBy".equals(attrName)))
                || (entity.isCreatable() && ("createTs".equals(attrName) || "createdBy".equals(attrName)))
                || (entity.isHasUuid() && "uuid".equals(attrName))
                || (entity.isVersioned() && "version".equals(attrName))
                ) {
            attribute.setSystem(true);
        }
    }

    @Override
    public void visitMethodDef(AstNode node, Visitor.VisitType visit) {
        if (visit == Visitor.VisitType.CLOSING_VISIT)
            return;
        if (node.getParent() != mainClassObjblock) {
            return;
        }

        // Modifiers and parameters are cut out of the source text by node location, so they keep
        // the exact spelling written there.
        String source = entity.getSource();
        Method method = new Method();

        method.setName(JavaParserHelper.getIdentifierFindChild(node));

        AstNode typeNode = node.findChild(AstNodePredicates.type(13));
        final StringBuilder type = new StringBuilder();
        JavaParser.NameBuilder nameBuilder = new JavaParser.NameBuilder(type);

        JavaParserHelper.inOrderTraverse(typeNode, nameBuilder);
        String typeStr = type.toString();
        // Uses the same qualified-name rule as fields. Only the simple part is stored as the
        // method type; the full ClassName is passed on for a @MetaProperty attribute's datatype.
        ClassName typeClassName = typeStr.contains(".") && typeStartWithPackage(typeStr) ? ClassName.from(typeStr) : ClassName.from("", typeStr);
        method.setType(typeClassName.getSimple());

        AstNode modsNode = node.findChild(AstNodePredicates.type(5));
        Location mods = modsNode.getLocationIn(source);
        // Substring bounds come from getLocationIn, with the end used as an exclusive index.
        method.setModifiers(source.substring(mods.getStart(), mods.getEnd()));

        AstNode parametersNode = node.findChild(AstNodePredicates.type(20));
        Location loc = parametersNode.getLocationIn(source);
        String parameters = source.substring(loc.getStart(), loc.getEnd());

        // Blank parameter text means no parameters, and both arrays are then empty rather than
        // null.
        if (!parameters.trim().isEmpty()) {
            // Splits on commas outside angle brackets. So "Map<String, Integer> m, int x" gives
            // two parameters.
            String[] params = JavaParserHelper.splitParameters(parameters);
            String[] signature = new String[params.length];
            String[] paramsNames = new String[params.length];
            for (int i = 0; i < params.length; i++) {
                String param = params[i].trim();
                // The last space divides type from name: "Map<String, Integer> m" gives signature
                // "Map<String, Integer>" and name "m". Text with no space yields two empty
                // strings.
                int idx = param.lastIndexOf(' ');

                signature[i] = idx == -1 ? "" : param.substring(0, idx);
                paramsNames[i] = idx == -1 ? "" : param.substring(idx + 1);
            }
            method.setSignature(signature);
            method.setParamNames(paramsNames);
        } else {
            method.setSignature(new String[0]);
            method.setParamNames(new String[0]);
        }

        // A method equal, per Method.equals, to one already in the list is neither added again nor
        // scanned for annotations, so its @MetaProperty attribute is not added twice.
        if (!entity.getMethods().contains(method)) {
            entity.getMethods().add(method);
            processMethodsAnnotation(method, node, typeClassName);
        }
    }

    private void processMethodsAnnotation(Method method, AstNode node, ClassName typeClassName) {
        List<AstNode> annotationsNode = JavaParserHelper.getAnnotations(node);
        // Insertion order is kept, and a repeated name is stored once.
        LinkedHashSet<String> annotations = new LinkedHashSet<>();

        for (AstNode annotationNode : annotationsNode) {
            String ident = JavaParserHelper.getIdentifierFindChild(annotationNode);
            if (Strings.isNullOrEmpty(ident)) {
                ident = JavaParserHelper.getAnnotationIdentifierFromFQN(annotationNode);
            }
            annotations.add(ident);
        }
        method.setAnnotations(annotations);

        // Requires a non-empty return type and a name that starts with 'get' and is longer than 3
        // characters. 'getTotal' qualifies; a bare 'get' or an 'isActive' getter does not.
        if (annotations.contains("MetaProperty") && !Strings.isNullOrEmpty(method.getType())
                && method.getName().startsWith("get") && method.getName().length() > 3) {
            EntityAttribute attr = new EntityAttribute();

            // The attribute name comes from Method.getAttrName, and its datatype uses both the
            // package and simple parts of the return type.
            attr.setName(method.getAttrName());
            attr.setType(new SimpleDatatype(typeClassName.getPackage(), typeClassName.getSimple(), ""));

            // Annotations run first, and the four settings below then overwrite whatever they set.
            // A @Transient here would set createField true, but it still ends false.
            for (AstNode annotationNode : annotationsNode) {
                processAttributeAnnotation(attr, annotationNode, annotationsNode);
            }

            attr.setCreateField(false);
            attr.setTransient(true);
            attr.setMetaProperty(true);
            attr.setMappingType(EntityAttribute.MappingType.DATATYPE);

            entity.getAttributes().add(attr);
        }
    }

    /**
     * Sets the five interface flags from the main class's implements clause.
     */
    @Override
    public void visitImplementsClause(AstNode node, Visitor.VisitType visit) {
        if (visit == Visitor.VisitType.CLOSING_VISIT)
            return;
        if (node.getParent() != mainClassDef) {
            return;
        }
        // All five flags are cleared first so that only interfaces listed here count. A class with
        // no implements clause keeps whatever flags the entity already had.
        entity.setVersioned(false);
        entity.setUpdatable(false);
        entity.setCreatable(false);
        entity.setHasUuid(false);
        entity.setSoftDelete(false);

        List<AstNode> interfaces = node.findChildren(AstNodePredicates.type(58));
        for (AstNode interfaceNode : interfaces) {
            String interfaceName = interfaceNode.getText();

            // Matching is on exact node text; any other interface name is ignored.
            switch (interfaceName) {
                case "Versioned":
                    entity.setVersioned(true);
                    break;
                case "Updatable":
                    entity.setUpdatable(true);
                    break;
                case "Creatable":
                    entity.setCreatable(true);
                    break;
                case "HasUuid":
                    entity.setHasUuid(true);
                    break;
                case "SoftDelete":
                    entity.setSoftDelete(true);
                    break;
            }
        }
    }

    /**
     * The parent class name is the identifier found under the clause. There is no visit-type
     * check, so the same value may be written twice.
     */
    @Override
    public void visitExtendsClause(AstNode node, Visitor.VisitType visit) {
        if (node.getParent() == mainClassDef) {
            entity.setParentClassName(JavaParserHelper.getIdentifierFindChild(node));
        }
    }

    @Override
    public void tearDown() {
        super.tearDown();
    }

    /**
     * Applies one annotation to an attribute. A switch on the annotation's simple name updates
     * mappings, flags, constraints or raw text, and afterwards any parameters the annotation model
     * does not know are recorded.
     */
    private void processAttributeAnnotation(EntityAttribute attr, AstNode annotation, final List<AstNode> allAnnotations) {
        String ident = JavaParserHelper.getIdentifierFindChild(annotation);
        // When no plain identifier is found, the name is taken from the qualified form through
        // getAnnotationIdentifierFromFQN.
        if (Strings.isNullOrEmpty(ident)) {
            ident = JavaParserHelper.getAnnotationIdentifierFromFQN(annotation);
        }
        switch (ident) {
            case "Column":
            // Shared handling for column and join column covers name, unique, nullable and column
            // definition. The inner branch adds sizes for Column or association defaults for
            // JoinColumn.
            case "JoinColumn": {
                AstNode name = getAnnotationParamValue(annotation, "name");
                if (name != AstNode.NOT_FOUND) {
                    attr.setColumn(JavaParserHelper.trimQuotes(name.getText()));
                } else {
                    // A missing name is stored as an empty string, not null.
                    attr.setColumn("");
                }

                AstNode unique = getAnnotationParamValue(annotation, "unique");
                // Unique is only ever turned on here; an explicit unique = false leaves the
                // earlier value.
                if (unique != AstNode.NOT_FOUND && "true".equalsIgnoreCase(unique.getText())) {
                    attr.setUnique(true);
                }

                if ("Column".equals(ident)) {
                    AstNode length = getAnnotationParamValue(annotation, "length");
                    // With no length given, a @Lob among the field's annotations means no length
                    // is set; otherwise the length is 255. So @Column on a String gets "255",
                    // while @Lob @Column gets none.
                    if (length == AstNode.NOT_FOUND) {
                        boolean lob = false;
                        for (AstNode annotationNode : allAnnotations) {
                            String annotationIdent = JavaParserHelper.getIdentifierFindChild(annotationNode);
                            if (Strings.isNullOrEmpty(annotationIdent)) {
                                annotationIdent = JavaParserHelper.getAnnotationIdentifierFromFQN(annotationNode);
                            }
                            if ("Lob".equals(annotationIdent)) {
                                lob = true;
                                break;
                            }
                        }
                        if (!lob) {
                            attr.setLength(String.valueOf(255));
                        }
                    } else {
                        attr.setLength(length.getText());
                    }

                    // Precision and scale default to 19 and 2. A given value goes through
                    // Integer.parseInt, which throws NumberFormatException on anything but integer
                    // text.
                    AstNode precision = getAnnotationParamValue(annotation, "precision");
                    if (precision != AstNode.NOT_FOUND) {
                        attr.setPrecision(Integer.parseInt(precision.getText()));
                    } else {
                        attr.setPrecision(19);
                    }

                    AstNode scale = getAnnotationParamValue(annotation, "scale");
                    if (scale != AstNode.NOT_FOUND) {
                        attr.setScale(Integer.parseInt(scale.getText()));
                    } else {
                        attr.setScale(2);
                    }
                } else {
                    // Only a DATATYPE or unset mapping becomes ASSOCIATION, so an earlier
                    // @Composition or @Embedded survives. Likewise, a cardinality set by an
                    // earlier @OneToOne is kept, and MANY_TO_ONE is only a fallback.
                    if (attr.getMappingType() == null || attr.getMappingType() == EntityAttribute.MappingType.DATATYPE) {
                        attr.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
                    }
                    if (attr.getCardinality() == null) {
                        attr.setCardinality(EntityAttribute.Cardinality.MANY_TO_ONE);
                    }
                }

                AstNode nullable = getAnnotationParamValue(annotation, "nullable");
                // Only nullable = false changes anything, making the attribute mandatory; true
                // never clears it.
                if (nullable != AstNode.NOT_FOUND && "false".equalsIgnoreCase(nullable.getText())) {
                    attr.setMandatory(true);
                }

                AstNode columnDefinitionNode = getAnnotationParamValue(annotation, "columnDefinition");
                if (columnDefinitionNode != AstNode.NOT_FOUND) {
                    // Quotes are trimmed first and Java escapes are then undone, so an escaped
                    // quote inside the definition is stored as a plain quote. A missing definition
                    // resets the value to null.
                    attr.setColumnDefinition(StringEscapeUtils.unescapeJava(JavaParserHelper.trimQuotes(columnDefinitionNode.getText())));
                } else {
                    attr.setColumnDefinition(null);
                }
                break;
            }
            case "OrderBy":
                processOrderByAnnotation(attr, annotation);
                break;
            case "OneToOne":
                processCardinalityAnnotation(attr, annotation, EntityAttribute.Cardinality.ONE_TO_ONE);
                break;
            case "ManyToOne":
                processCardinalityAnnotation(attr, annotation, EntityAttribute.Cardinality.MANY_TO_ONE);
                break;
            case "OneToMany":
                processCardinalityAnnotation(attr, annotation, EntityAttribute.Cardinality.ONE_TO_MANY);
                break;
            case "ManyToMany":
                processCardinalityAnnotation(attr, annotation, EntityAttribute.Cardinality.MANY_TO_MANY);
                break;
            case "MapsId":
                attr.setMapsId(true);
                break;
            case "OnDelete": {
                // Uses the last part of the value, as returned by getLastPartValue. A missing
                // value leaves the policy unchanged.
                AstNode onDeletePolicy = JavaParserHelper.getIdentOrDotForAnnotationParamValue(annotation);
                if (onDeletePolicy != AstNode.NOT_FOUND) {
                    attr.setOnDelete(EntityAttribute.DeletePolicy.valueOf(JavaParserHelper.getLastPartValue(onDeletePolicy)));
                }
                break;
            }
            case "OnDeleteInverse": {
                AstNode onDeleteInversePolicy = JavaParserHelper.getIdentOrDotForAnnotationParamValue(annotation);
                if (onDeleteInversePolicy != AstNode.NOT_FOUND) {
                    attr.setOnDeleteInverse(EntityAttribute.DeletePolicy.valueOf(JavaParserHelper.getLastPartValue(onDeleteInversePolicy)));
                }
                break;
            }
            case "Temporal": {
                AstNode temporalType = JavaParserHelper.getIdentOrDotForAnnotationParamValue(annotation);
                if (temporalType != AstNode.NOT_FOUND) {
                    EntityAttribute.TemporalType type = EntityAttribute.TemporalType.valueOf(JavaParserHelper.getLastPartValue(temporalType));
                    attr.setTemporalType(type);
                }
                break;
            }
            case "Lookup": {
                // The type goes through LookupType.findById on the last part of the value. Actions
                // are read as an array and copied into a LinkedHashSet, which keeps their order
                // and drops repeats.
                AstNode lookupType = JavaParserHelper.getIdentOrDotForAnnotationParamValue(annotation, "type");
                if (lookupType != AstNode.NOT_FOUND) {
                    EntityAttribute.LookupType type = EntityAttribute.LookupType.findById(JavaParserHelper.getLastPartValue(lookupType));
                    attr.setLookupType(type);
                }
                Collection<String> lookupActions = JavaParserHelper.getAnnotationArrayValues(annotation, "actions");
                attr.setLookupActions(new LinkedHashSet<>(lookupActions));
                break;
            }
            case "CaseConversion":
                processCaseConversionAnnotation(attr, annotation);
                break;
            case "Id":
                // An id is always mandatory; EmbeddedId also switches the mapping to EMBEDDED.
                attr.setMandatory(true);
                attr.setId(true);
                break;
            case "EmbeddedId":
                attr.setMandatory(true);
                attr.setId(true);
                attr.setMappingType(EntityAttribute.MappingType.EMBEDDED);
                break;
            case "Aggregation":
            // Both names map to COMPOSITION. processCardinalityAnnotation keeps this value, so
            // @Aggregation with @OneToMany ends as COMPOSITION in either annotation order.
            case "Composition":
                attr.setMappingType(EntityAttribute.MappingType.COMPOSITION);
                break;
            case "Transient":
                // Marks the field as non-persistent but still generated. visitVariableDef then
                // drops it unless it is also a meta property.
                attr.setTransient(true);
                attr.setPersistent(false);
                attr.setCreateField(true);
                break;
            case "Version":
                // The attribute is read-only only when the BaseProjectVersions check on the
                // project's base projects group returns false.
                attr.setReadOnly(!BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup()));
                break;
            case "Embedded":
                attr.setMappingType(EntityAttribute.MappingType.EMBEDDED);
                break;
            case "EmbeddedParameters": {
                // Only an explicit nullAllowed = false is recorded; otherwise the attribute keeps
                // its own value.
                AstNode nullAllowed = getAnnotationParamValue(annotation, "nullAllowed");
                if (nullAllowed != AstNode.NOT_FOUND && "false".equalsIgnoreCase(nullAllowed.getText())) {
                    attr.setEmbeddedParamNullAllowed(false);
                }
                break;
            }
            case "MetaProperty": {
                // Mandatory takes Boolean.valueOf of the raw text, so anything but a
                // case-insensitive 'true' gives false. Datatype and related properties are then
                // read from the same annotation.
                attr.setMetaProperty(true);
                AstNode mandatory = getAnnotationParamValue(annotation, "mandatory");
                if (mandatory != AstNode.NOT_FOUND) {
                    attr.setMandatory(Boolean.valueOf(mandatory.getText()));
                }
                parseMetaPropertyDatatype(attr, annotation);
                parseMetaPropertyRelatedProperties(attr, annotation);
                break;
            }
            case "EmbeddedMapping": {
                AstNode nullIndAttrName = getAnnotationParamValue(annotation, "nullIndicatorAttributeName");
                if (nullIndAttrName != AstNode.NOT_FOUND) {
                    attr.setNullIndicatorAttributeName(JavaParserHelper.trimQuotes(nullIndAttrName.getText()));
                }
                break;
            }
            case "AttributeOverrides":
                // Both override kinds merge into one map, and the boolean tells the parser whether
                // these are association overrides. A later entry with the same key replaces an
                // earlier one.
                attr.getAttributeOverrides().putAll(entitySourceParser.getAttributeOverrides(annotation, false));
                break;
            case "AssociationOverrides":
                attr.getAttributeOverrides().putAll(entitySourceParser.getAttributeOverrides(annotation, true));
                break;
            case "JoinColumns":
                // Join columns force persistence, even where visitVariableDef had set persistent
                // false for a metaclass field.
                attr.getJoinColumns().putAll(entitySourceParser.getJoinColumns(annotation));
                attr.setPersistent(true);
                break;
            case "JoinTable": {
                // A join table makes this side the owner, and its name defaults to an empty
                // string. joinColumns and inverseJoinColumns may each hold at most one
                // @JoinColumn; a second one throws UnsupportedOperationException.
                attr.setOwner(true);
                JoinTable joinTable = new JoinTable();
                AstNode joinTableName = getAnnotationParamValue(annotation, "name");
                if (joinTableName != AstNode.NOT_FOUND) {
                    joinTable.setName(JavaParserHelper.trimQuotes(joinTableName.getText()));
                } else {
                    joinTable.setName("");
                }

                // The parent of the parameter value is searched for JoinColumn identifiers. The
                // parent of each found identifier is the annotation that parseJoinColumn reads.
                AstNode joinColumnNode = getAnnotationParamValue(annotation, "joinColumns").getParent();
                List<AstNode> joinColumns = joinColumnNode.findAll(AstNodePredicates.javaIdentifierName("JoinColumn"));
                if (joinColumns.size() > 1) {
                    throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
                } else if (joinColumns.size() == 1) {
                    joinTable.setJoinColumn(parseJoinColumn(joinColumns.get(0).getParent()));
                }

                AstNode inverseJoinColumnNode = getAnnotationParamValue(annotation, "inverseJoinColumns").getParent();
                joinColumns = inverseJoinColumnNode.findAll(AstNodePredicates.javaIdentifierName("JoinColumn"));
                if (joinColumns.size() > 1) {
                    throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
                } else if (joinColumns.size() == 1) {
                    joinTable.setInverseJoinColumn(parseJoinColumn(joinColumns.get(0).getParent()));
                }
                attr.setJoinTable(joinTable);
                break;
            }
            case "SystemLevel": {
                attr.setSystemLevel(true);
                break;
            }
            case "Past":
            case "Future":
            case "NotNull": {
                // These constraints carry only an optional message, and the constraint's name is
                // the annotation's simple name.
                Constraint constraint = new Constraint(ident, true);
                processConstraintMessage(constraint, annotation);
                attr.getConstraints().add(constraint);
                break;
            }
            case "Min":
            case "Max": {
                // Min and Max share one type. Their value may be positional, since checkDefault is
                // true for it.
                MinMaxConstraint minMaxConstraint = new MinMaxConstraint(ident, true);
                processConstraintMessage(minMaxConstraint, annotation);
                processMinMaxValue(minMaxConstraint, annotation);
                attr.getConstraints().add(minMaxConstraint);
                break;
            }
            case "Size":
            case "Length": {
                // Size and Length share one type; min and max are read only when named.
                SizeConstraint sizeConstraint = new SizeConstraint(ident, true);
                processConstraintMessage(sizeConstraint, annotation);
                processSizeMinValue(sizeConstraint, annotation);
                processSizeMaxValue(sizeConstraint, annotation);
                attr.getConstraints().add(sizeConstraint);
                break;
            }
            case "DecimalMin":
            case "DecimalMax": {
                // The decimal value may be positional, as with Min and Max, and is kept as text.
                DecimalMinMaxConstraint decimalConstraint = new DecimalMinMaxConstraint(ident, true);
                processConstraintMessage(decimalConstraint, annotation);
                processDecimalValue(decimalConstraint, annotation);
                attr.getConstraints().add(decimalConstraint);
                break;
            }
            case "Pattern":
            case "Email": {
                // Pattern and Email share one type; regexp is read only when named and is then
                // unescaped.
                PatternConstraint patternConstraint = new PatternConstraint(ident, true);
                processConstraintMessage(patternConstraint, annotation);
                processRegexpValue(patternConstraint, annotation);
                attr.getConstraints().add(patternConstraint);
                break;
            }
            case "Digits": {
                // The integer and fraction digit counts are kept as text and read only when named.
                DigitsConstraint digitsConstraint = new DigitsConstraint(ident, true);
                processConstraintMessage(digitsConstraint, annotation);
                processDigitsIntegerValue(digitsConstraint, annotation);
                processDigitsFractionValue(digitsConstraint, annotation);
                attr.getConstraints().add(digitsConstraint);
                break;
            }
            case "CurrencyValue": {
                // The currency stays unchanged when the parameter is absent.
                AstNode currencyValueName = getAnnotationParamValue(annotation, "currency");
                if (currencyValueName != AstNode.NOT_FOUND) {
                    attr.setCurrencyValue(JavaParserHelper.trimQuotes(currencyValueName.getText()));
                }
                break;
            }
            case "NumberFormat": {
                // Each of the three parameters is stored with quotes trimmed only when present;
                // absent ones leave the earlier values.
                AstNode patternNode = getAnnotationParamValue(annotation, "pattern");
                if (patternNode != AstNode.NOT_FOUND) {
                    attr.setNumberFormat(JavaParserHelper.trimQuotes(patternNode.getText()));
                }
                AstNode decimalSeparatorNode = getAnnotationParamValue(annotation, "decimalSeparator");
                if (decimalSeparatorNode != AstNode.NOT_FOUND) {
                    attr.setDecimalSep(JavaParserHelper.trimQuotes(decimalSeparatorNode.getText()));
                }
                AstNode groupingSeparatorNode = getAnnotationParamValue(annotation, "groupingSeparator");
                if (groupingSeparatorNode != AstNode.NOT_FOUND) {
                    attr.setGroupSep(JavaParserHelper.trimQuotes(groupingSeparatorNode.getText()));
                }
                break;
            }
            default:
                // Any name not listed above, except Lob, is stored as raw source text.
                processUnknownAnnotations(attr, annotation, ident);
        }
        // Runs for every annotation, recognized or not.
        processAnnotationUnknownParams(attr, annotation, ident);
    }

    /**
     * With no type given, the conversion defaults to UPPER. A given value is mapped with
     * ConversionType.findById on its last part.
     */
    private void processCaseConversionAnnotation(EntityAttribute attr, AstNode annotation) {
        AstNode conversionTypeNode = JavaParserHelper.getIdentOrDotForAnnotationParamValue(annotation, "type");
        if (conversionTypeNode == AstNode.NOT_FOUND) {
            attr.setConversionType(EntityAttribute.ConversionType.UPPER);
        } else {
            EntityAttribute.ConversionType conversionType
                    = EntityAttribute.ConversionType.findById(JavaParserHelper.getLastPartValue(conversionTypeNode));
            attr.setConversionType(conversionType);
        }
    }

    /**
     * Collects the parameters written on the annotation that its Annotation model does not list as
     * known for this attribute.
     */
    private void processAnnotationUnknownParams(EntityAttribute attr, AstNode annotationNode, String ident) {
        StringBuilder source= new StringBuilder(entity.getSource());
        LinkedHashMap<String, String> existingParams = JavaParserHelper.getExistingParams(annotationNode, source);

        // Annotations with no model in attrAnnotations get no entry at all. Those with a model
        // always get a map, which is empty when every parameter is known.
        Annotation annotation = attrAnnotations.get(ident);
        if (annotation != null) {
            LinkedHashMap<String, String> unknownParams = new LinkedHashMap<>();

            // The result keeps the order in which the parameters appear.
            existingParams.entrySet().stream()
                    .filter(entry -> !(annotation.knownAttributes(attr).contains(entry.getKey())))
                    .forEach(entry -> {
                        String s = unknownParams.put(entry.getKey(), entry.getValue());
                    });
            attr.getAnnotationUnknownParams().put(ident, unknownParams);
        }
    }

    /**
     * Lob is excluded because it is consumed through the Column length rule.
     */
    private void processUnknownAnnotations(EntityAttribute attr, AstNode annotation, String ident) {
        if ("Lob".equals(ident)) {
            return;
        }

        String source = entity.getSource();

        Location loc = annotation.getLocationIn(source);

        int startIdx = loc.getStart();
        int endIdx = loc.getEnd();
        // Nothing is stored when the start is 0 or the range is empty.
        if (startIdx > 0 && startIdx < endIdx) {
            endIdx--;
            char lastChar = source.charAt(endIdx);

            // The end is exclusive, so it is stepped back to the last character and then past any
            // trailing whitespace. For "@Foo(1)  " the stored text is "@Foo(1)".
            while (Character.isWhitespace(lastChar)) {
                endIdx--;
                lastChar = source.charAt(endIdx);
            }

            String annotationValue = source.substring(startIdx, endIdx + 1);
            attr.getUnknownAnnotations().put(ident, annotationValue);
        }
    }

    /**
     * The message is read only when named, and comes back null when absent.
     */
    private void processConstraintMessage(Constraint constraint, AstNode annotation) {
        String message = getAnnotationParamValue(constraint, annotation, "message", 139, false);
        constraint.setMessage(message);
    }

    private void processMinMaxValue(MinMaxConstraint constraint, AstNode annotation) {
        String value = getAnnotationParamValue(constraint, annotation, "value", 137, true);
        // Guava's Longs.tryParse gives null for text it cannot parse as a long, so "5" becomes 5
        // while a constant name becomes null.
        constraint.setValue(value != null ? com.google.common.primitives.Longs.tryParse(value) : null);
    }

    /**
     * Min and max stay as text, and each is null when not written.
     */
    private void processSizeMinValue(SizeConstraint constraint, AstNode annotation) {
        String value = getAnnotationParamValue(constraint, annotation, "min", 137, false);
        constraint.setMin(value);
    }

    private void processSizeMaxValue(SizeConstraint constraint, AstNode annotation) {
        String value = getAnnotationParamValue(constraint, annotation, "max", 137, false);
        constraint.setMax(value);
    }

    private void processDecimalValue(DecimalMinMaxConstraint constraint, AstNode annotation) {
        String value = getAnnotationParamValue(constraint, annotation, "value", 139, true);
        constraint.setValue(value);
    }

    /**
     * Java escapes in the pattern are undone, so a doubled backslash written in the source becomes
     * a single one. A missing regexp leaves the current one unchanged.
     */
    private void processRegexpValue(PatternConstraint patternConstraint, AstNode annotation) {
        String regexpValue = getAnnotationParamValue(patternConstraint, annotation, "regexp", 139, false);
        if (regexpValue != null) {
            regexpValue = StringEscapeUtils.unescapeJava(regexpValue);
            patternConstraint.setRegexp(regexpValue);
        }
    }

    private void processDigitsIntegerValue(DigitsConstraint constraint, AstNode annotation) {
        String value = getAnnotationParamValue(constraint, annotation, "integer", 137, false);
        constraint.setInteger(value);
    }

    private void processDigitsFractionValue(DigitsConstraint constraint, AstNode annotation) {
        String value = getAnnotationParamValue(constraint, annotation, "fraction", 137, false);
        constraint.setFraction(value);
    }

    /**
     * Finds parameter with type defaultType in tree or takes it from defaults.
     *
     * @return trimmed value of parameter
     */
    @Nullable
    private String getAnnotationParamValue(Constraint constraint, AstNode annotation, String propertyId, int defaultType,
                                           boolean checkDefault) {
        // The named lookup comes first. Only when it fails and checkDefault is set is a positional
        // value tried, by node type defaultType, then 58, then 59.
        AstNode paramValueNode = getAnnotationParamValue(annotation, propertyId);
        if (paramValueNode == AstNode.NOT_FOUND && checkDefault) {
            paramValueNode = JavaParserHelper.getAnnotationDefaultParamValue(annotation, defaultType);
            if (paramValueNode == AstNode.NOT_FOUND) {
                paramValueNode = JavaParserHelper.getAnnotationDefaultParamValue(annotation, 58);
            }
            if (paramValueNode == AstNode.NOT_FOUND) {
                paramValueNode = JavaParserHelper.getAnnotationDefaultParamValue(annotation, 59);
            }
        }
        if (paramValueNode == AstNode.NOT_FOUND) {
            return null;
        }

        String paramValue;
        // A node of the expected type has its quotes trimmed, and a type-125 node is flattened by
        // processPlusNode. Any other node marks the property as not editable and is read as dotted
        // text for type 59 or raw text otherwise.
        if (paramValueNode.getType() == defaultType) {
            paramValue = JavaParserHelper.trimQuotes(paramValueNode.getText());
        } else if (paramValueNode.getType() == 125) {
            StringBuilder sb = new StringBuilder();
            processPlusNode(paramValueNode, sb);

            paramValue = sb.toString();
        } else {
            constraint.setEditableProperty(propertyId, false);
            if (paramValueNode.getType() == 59) {
                StringBuilder sb = new StringBuilder();
                processDotNode(paramValueNode, sb);

                paramValue = sb.toString();
            } else {
                paramValue = paramValueNode.getText();
            }
        }
        return paramValue;
    }

    /**
     * Concatenates, in order, the quote-trimmed type-139 leaves of nested type-125 nodes and
     * ignores children of other types. Two such leaves written "a" and "b" give ab.
     */
    private void processPlusNode(AstNode plusNode, StringBuilder sb) {
        for (AstNode childNode : plusNode.getChildren()) {
            if (childNode.getType() == 125) {
                processPlusNode(childNode, sb);
            } else if (childNode.getType() == 139) {
                sb.append(JavaParserHelper.trimQuotes(childNode.getText()));
            }
        }
    }

    /**
     * Recurses into nested type-59 nodes and puts the dot node's own text before every type-58
     * child except its first child. An inner node with parts A and B plus an outer part C gives A,
     * separator, B, separator, C.
     */
    private void processDotNode(AstNode dotNode, StringBuilder sb) {
        for (AstNode childNode : dotNode.getChildren()) {
            if (childNode.getType() == 59) {
                processDotNode(childNode, sb);
            } else if (childNode.getType() == 58) {
                if (childNode != dotNode.getFirstChild()) {
                    sb.append(dotNode.getText());
                }
                sb.append(childNode.getText());
            }
        }
    }

    /**
     * Related properties are copied into a LinkedHashSet, which keeps the written order and drops
     * repeats.
     */
    private void parseMetaPropertyRelatedProperties(EntityAttribute attr, AstNode annotation) {
        Collection<String> relatedProperties = JavaParserHelper.getAnnotationArrayValues(annotation, "related");
        attr.setMetaPropertyRelatedProperties(new LinkedHashSet<>(relatedProperties));
    }

    /**
     * Only two shapes are read: a type-59 node with exactly two children gives its first child's
     * text, and a type-139 node gives its quote-trimmed text. Anything else leaves the datatype
     * unchanged.
     */
    private void parseMetaPropertyDatatype(EntityAttribute attr, AstNode annotation) {
        AstNode datatypeNode = getAnnotationParamValue(annotation, "datatype");
        if (datatypeNode != AstNode.NOT_FOUND) {
            int type = datatypeNode.getType();
            if (type == 59 && datatypeNode.getChildren().size() == 2) {
                attr.setMetaPropertyDatatype(datatypeNode.getChildren().get(0).getText());
            } else if (type == 139) {
                attr.setMetaPropertyDatatype(JavaParserHelper.trimQuotes(datatypeNode.getText()));
            }
        }
    }

    private void processOrderByAnnotation(EntityAttribute attr, AstNode annotation) {
        AstNode orderByValueNode = JavaParserHelper.getAnnotationParamValue(annotation);
        if (orderByValueNode == AstNode.NOT_FOUND) {
            orderByValueNode = getAnnotationParamValue(annotation, "value");
        }
        if (orderByValueNode != AstNode.NOT_FOUND) {
            String orderByValue = orderByValueNode.getText().replaceAll("\"", "");
            attr.setOrderBy(orderByValue);
        } else {
            attr.setOrderBy("id");
        }
    }

    private JoinColumn parseJoinColumn(AstNode joinColumnAnnotation) {
        JoinColumn joinColumn = new JoinColumn();
        joinColumn.setName(JavaParserHelper.trimQuotes(getAnnotationParamValue(joinColumnAnnotation, "name").getText()));
        joinColumn.setReferencedColumnName(JavaParserHelper.trimQuotes(getAnnotationParamValue(joinColumnAnnotation, "referencedColumnName").getText()));
        return joinColumn;
    }

    private void initIndexes(AstNode tableAnnotation) {
        entity.getIndexes().clear();

        if (getAnnotationParamValue(tableAnnotation, "indexes") != AstNode.NOT_FOUND) {
            // Every Index identifier inside the Table annotation is used, and its parent is the
            // annotation whose name and columnList are read.
            List<AstNode> annotationIndexes = tableAnnotation.findAll(AstNodePredicates.javaIdentifierName("Index"));
            for (AstNode index : annotationIndexes) {
                index = index.getParent();  // Because find method returns first child. We need annotation only

                String name = JavaParserHelper.trimQuotes(Strings.nullToEmpty(getAnnotationParamValue(index, "name").getText()));
                String columnList = JavaParserHelper.trimQuotes(getAnnotationParamValue(index, "columnList").getText());

                // columnList is split on commas, trimmed, and kept in a LinkedHashSet: "a, b ,a"
                // gives [a, b]. StringUtils.split skips empty pieces, so "a,,b" also gives [a, b].
                LinkedHashSet<String> attrs = Arrays.stream(StringUtils.split(columnList, ","))
                        .map(StringUtils::trim)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                entity.getIndexes().add(new Index(name, attrs, false));

                // A blank name only logs a warning; the index is still added.
                if (StringUtils.isBlank(name)) {
                    log.warn("Name for an index is empty. Check entity: " + entity.getFqn());
                }
            }
        }
    }

    /**
     * Works like initIndexes, but for unique constraints. Each entry is stored with true as the
     * Index flag, where indexes pass false.
     */
    private void initUniqueConstraints(AstNode tableAnnotation) {
        entity.getUniqueConstraints().clear();

        if (getAnnotationParamValue(tableAnnotation, "uniqueConstraints") != AstNode.NOT_FOUND) {
            List<AstNode> attributeConstraints = tableAnnotation.findAll(AstNodePredicates.javaIdentifierName("UniqueConstraint"));
            for (AstNode unique : attributeConstraints) {
                unique = unique.getParent();  // Because find method returns first child. We need annotation only

                String name = JavaParserHelper.trimQuotes(getAnnotationParamValue(unique, "name").getText());
                // Each type-28 node under the columnNames value yields one column from its
                // parameter value, with quotes trimmed and repeats dropped.
                List<AstNode> columnNames = getAnnotationParamValue(unique, "columnNames").getParent()
                        .findAll(AstNodePredicates.type(28));

                LinkedHashSet<String> attrs = new LinkedHashSet<>();
                for (AstNode columnName : columnNames) {
                    String columnNameValue = JavaParserHelper.trimQuotes(JavaParserHelper.getAnnotationParamValue(columnName).getText());
                    attrs.add(columnNameValue);
                }
                entity.getUniqueConstraints().add(new Index(name, attrs, true));

                if (StringUtils.isBlank(name)) {
                    log.warn("Name for a unique index is empty. Check entity: " + entity.getFqn());
                }
            }
        }
    }

    private Map<String, String> getAttributeOverrides(AstNode annotation) {
        Map<String, String> attributeOverrides = new HashMap<>();
        Set<AstNode> attributeOverrideNodes = new HashSet<>(annotation.findAll(AstNodePredicates.javaIdentifierName("AttributeOverride")));
        for (AstNode attributeOverride : attributeOverrideNodes) {
            attributeOverride = attributeOverride.getParent(); // Because find method returns first child. We need annotation only
            if (attributeOverride == AstNode.NOT_FOUND) {
                continue;
            }
            String name = JavaParserHelper.trimQuotes(getAnnotationParamValue(attributeOverride, "name").getText());
            AstNode columnNode = getAnnotationParamValue(attributeOverride, "column").getParent()
                    .find(AstNodePredicates.javaIdentifierName("name")).getNextSibling().getNextSibling()
                    .getFirstChild();
            String column = JavaParserHelper.trimQuotes(columnNode.getText());
            attributeOverrides.put(name, column);
        }
        return attributeOverrides;
    }

    /**
     * Sets association mapping, cardinality, fetch type, mappedBy or ownership, target entity and
     * mandatory from a relation annotation.
     */
    private void processCardinalityAnnotation(EntityAttribute attr, AstNode annotation, EntityAttribute.Cardinality cardinality) {
        if (cardinality == null)
            return;

        if (attr.getMappingType() != EntityAttribute.MappingType.COMPOSITION) { // handling @Aggregation
            attr.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
        }

        attr.setCardinality(cardinality);

        // A written fetch type goes through FetchType.valueOf on its last part; otherwise
        // FetchType.getDefault picks one for the cardinality.
        AstNode fetchType = getAnnotationParamValue(annotation, "fetch");
        if (fetchType != AstNode.NOT_FOUND)
            attr.setFetchType(EntityAttribute.FetchType.valueOf(JavaParserHelper.getLastPartValue(fetchType)));
        else
            attr.setFetchType(EntityAttribute.FetchType.getDefault(cardinality));

        AstNode mappedBy = getAnnotationParamValue(annotation, "mappedBy");

        // mappedBy marks the inverse side. Only a one-to-one without mappedBy becomes owner here;
        // other cardinalities get ownership only from @JoinTable.
        if (mappedBy != AstNode.NOT_FOUND)
            attr.setMappedBy(JavaParserHelper.trimQuotes(mappedBy.getText()));
        else if (cardinality == EntityAttribute.Cardinality.ONE_TO_ONE)
            attr.setOwner(true);

        // The target entity is read only for single-valued relations, as the name built by
        // NameBuilder. When it is absent, it is cleared to null.
        if (cardinality == EntityAttribute.Cardinality.MANY_TO_ONE || cardinality == EntityAttribute.Cardinality.ONE_TO_ONE) {
            AstNode targetEntityNode = getAnnotationParamValue(annotation, "targetEntity");
            if (targetEntityNode == AstNode.NOT_FOUND) {
                attr.setTargetEntityFqn(null);
            } else {
                final StringBuilder type = new StringBuilder();
                JavaParser.NameBuilder nameBuilder = new JavaParser.NameBuilder(type);
                JavaParserHelper.inOrderTraverse(targetEntityNode, nameBuilder);

                String typeStr = type.toString();
                attr.setTargetEntityFqn(typeStr);
            }
        }

        // optional = false makes the attribute mandatory. optional = true clears mandatory,
        // overriding an @Id or nullable = false that came earlier.
        AstNode optional = getAnnotationParamValue(annotation, "optional");
        if (optional != AstNode.NOT_FOUND)
            attr.setMandatory(!Boolean.valueOf(optional.getText()));
    }

    /**
     * Applies one class-level annotation to the entity; names not listed are ignored.
     */
    private void processEntityAnnotation(AstNode annotation) {
        String ident = JavaParserHelper.getIdentifierFindChild(annotation);
        if (Strings.isNullOrEmpty(ident)) {
            ident = JavaParserHelper.getAnnotationIdentifierFromFQN(annotation);
        }
        switch (ident) {
            // @Entity marks the entity persistent and takes its name from the name parameter, with
            // quotes trimmed.
            case "Entity": {
                entity.setPersistentEntity(true);
                AstNode entityName = getAnnotationParamValue(annotation, "name");
                entity.setName(JavaParserHelper.trimQuotes(entityName.getText()));
                break;
            }
            case "MetaClass": {
                AstNode metaclassName = getAnnotationParamValue(annotation, "name");
                entity.setName(JavaParserHelper.trimQuotes(metaclassName.getText()));
                entity.setMetaClass(true);
                entity.setPersistentEntity(false);
                break;
            }
            // @Table sets the table name and then rebuilds indexes and unique constraints from the
            // same annotation.
            case "Table":
                AstNode table = getAnnotationParamValue(annotation, "name");
                entity.setTable(JavaParserHelper.trimQuotes(table.getText()));
                initIndexes(annotation);
                initUniqueConstraints(annotation);
                break;
            case "Embeddable":
                entity.setEmbeddable(true);
                break;
            case "DiscriminatorValue": {
                // The discriminator and the name pattern come from the positional value and stay
                // unchanged when it is missing.
                AstNode discValue = JavaParserHelper.getAnnotationParamValue(annotation);
                if (discValue != AstNode.NOT_FOUND) {
                    entity.setDiscriminator(JavaParserHelper.trimQuotes(discValue.getText()));
                }
                break;
            }
            case "NamePattern":
                AstNode namePatternNode = JavaParserHelper.getAnnotationParamValue(annotation);
                if (namePatternNode != AstNode.NOT_FOUND) {
                    entity.setNamePattern(JavaParserHelper.trimQuotes(namePatternNode.getText()));
                }
                break;
            case "Inheritance": {
                AstNode strategyNode = getAnnotationParamValue(annotation, "strategy");
                if (strategyNode != AstNode.NOT_FOUND) {
                    // The strategy is the text of the value node's second child, passed to
                    // InheritanceType.valueOf. The discriminator type below is read the same way.
                    entity.setInheritanceType(Entity.InheritanceType.valueOf(strategyNode.getFirstChild().getNextSibling().getText()));
                }
                break;
            }
            case "DiscriminatorColumn": {
                AstNode nameNode = getAnnotationParamValue(annotation, "name");
                if (nameNode != AstNode.NOT_FOUND) {
                    entity.setDiscriminatorColumnName(JavaParserHelper.trimQuotes(nameNode.getText()));
                } else {
                    // Without a name, the column defaults to DTYPE; without a type,
                    // DiscriminatorType.getDefault is used.
                    entity.setDiscriminatorColumnName("DTYPE");
                }
                AstNode discriminatorTypeNode = getAnnotationParamValue(annotation, "discriminatorType");
                if (discriminatorTypeNode != AstNode.NOT_FOUND) {
                    entity.setDiscriminatorType(Entity.DiscriminatorType.valueOf(discriminatorTypeNode.getFirstChild().getNextSibling().getText()));
                } else {
                    entity.setDiscriminatorType(Entity.DiscriminatorType.getDefault());
                }
                break;
            }
            case "PrimaryKeyJoinColumn": {
                AstNode columnName = getAnnotationParamValue(annotation, "name");
                if (columnName != AstNode.NOT_FOUND) {
                    entity.setPrimaryKeyJoinColumnName(JavaParserHelper.trimQuotes(columnName.getText()));
                }
                AstNode referencedColumnName = getAnnotationParamValue(annotation, "referencedColumnName");
                if (referencedColumnName != AstNode.NOT_FOUND) {
                    entity.setPrimaryKeyReferencedColumnName(JavaParserHelper.trimQuotes(referencedColumnName.getText()));
                }
                break;
            }
            // Accepted but not read.
            case "PrimaryKeyJoinColumns":
                break;
            case "MappedSuperclass":
                entity.setMappedSuperclass(true);
                break;
            case "Extends":
                entity.setReplaceParent(true);
                break;
            case "SystemLevel":
                entity.setSystemLevel(true);
                break;
            case "Listeners":
                // Listeners are taken as all parameter values of the annotation.
                entity.setListeners(JavaParserHelper.getAnnotationParamValueAll(annotation));
                break;
            case "AttributeOverrides":
                entity.getAttributeOverrides().putAll(entitySourceParser.getAttributeOverrides(annotation, false));
                break;
            case "DesignSupport":
                AstNode designNode = JavaParserHelper.getAnnotationParamValue(annotation);
                if (designNode != AstNode.NOT_FOUND) {
                    String designValue = JavaParserHelper.trimQuotes(designNode.getText());
                    // The quote-trimmed value must be a JSON object. On a JSONException the error
                    // is logged with the entity's name, and the design support stays as it was.
                    try {
                        JSONObject jsonObject = new JSONObject(designValue);
                        entity.setDesignSupport(jsonObject);
                    } catch (JSONException e) {
                        log.error("Syntax error in the source string or a duplicated key, " +
                                "during parsing DesignSupport annotation. Entity: " + entity.getFqn(), e);
                    }
                }
                break;
        }
    }

    @Nonnull
    private AstNode getAnnotationParamValue(AstNode annotation, String paramIdentifier) {
        // Finds the identifier node named paramIdentifier inside the annotation and returns the
        // first child of its second next sibling. Callers compare the result with
        // AstNode.NOT_FOUND to detect an absent parameter.
        AstNode param = annotation.find(AstNodePredicates.javaIdentifierName(paramIdentifier));
        return param.getNextSibling().getNextSibling().getFirstChild();
    }


    private boolean isStatic(AstNode node) {
        return JavaParserHelper.hasModifier(node, 64);
    }

    /**
     * Final fields are parsed, but visitVariableDef leaves them out of the attributes.
     */
    private static boolean isFinal(AstNode field) {
        return JavaParserHelper.hasModifier(field, 39);
    }

    private static boolean isTransient(AstNode node) {
        return JavaParserHelper.hasModifier(node, 65);
    }
}
