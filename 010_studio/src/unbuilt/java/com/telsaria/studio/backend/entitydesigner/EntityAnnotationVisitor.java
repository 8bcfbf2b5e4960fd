/*
 * Builds an Entity model from the parsed syntax tree of one Java class, as an AstVisitor whose
 * callbacks fill in the Entity passed to the constructor. visitClassDef saves the top-level class
 * node and its body node and applies the class-level annotations. The field, method, implements
 * and extends callbacks then compare node parents with those saved nodes, so they only match after
 * visitClassDef has run. Each field becomes an EntityAttribute whose annotations are folded in by
 * applyAnnotation, and getters marked MetaProperty add attributes that have no field. Source
 * offsets are read from entity.getSource(), so the entity must already carry the source text the
 * tree was parsed from.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstTokenType;
import com.telsaria.studio.backend.ast.AstVisitor;
import com.telsaria.studio.backend.ast.Visitor.VisitType;
import com.telsaria.studio.backend.ast.util.AstPrinter;
import com.telsaria.studio.backend.ast.util.AstTextExtractor;
import com.telsaria.studio.backend.ed.annotation.AnnotationHandler;
import com.telsaria.studio.backend.ed.annotation.AnnotationRegistry;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Constraint;
import com.telsaria.studio.common.model.DigitsConstraint;
import com.telsaria.studio.common.model.EntityIndex;
import com.telsaria.studio.common.model.ClassReference;
import com.telsaria.studio.common.model.RangedConstraint;
import com.telsaria.studio.common.model.DecimalRangeConstraint;
import com.telsaria.studio.common.model.MethodDescriptor;
import com.telsaria.studio.common.model.LongProperty;
import com.telsaria.studio.common.model.RegexpConstraint;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProjectEntity;
import com.telsaria.studio.common.model.mapping.JoinColumn;
import com.telsaria.studio.common.model.a.JoinTable;
import com.telsaria.studio.backend.pm.ProjectUtils;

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

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telsaria.studio.common.model.EntityAttribute.Cardinality.MANY_TO_ONE;
import static com.telsaria.studio.common.model.EntityAttribute.Cardinality.ONE_TO_MANY;
import static com.telsaria.studio.common.model.EntityAttribute.Cardinality.ONE_TO_ONE;
import static com.telsaria.studio.common.model.EntityAttribute.MappingType.DATATYPE;

/**
 * One instance fills one Entity: fields and methods accumulate into its lists, while applyIndexes
 * and applyUniqueConstraints clear their lists before refilling them.
 */
public class EntityAnnotationVisitor extends AstVisitor {

    /**
     * Used for warnings about blank index names and for DesignSupport JSON parse errors.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Target model changed by every callback; flags that class annotations and the implements
     * clause set on it are read back when fields are visited.
     */
    private Entity entity;
    /**
     * Top-level class node saved by visitClassDef; implements and extends clauses count only when
     * this node is their parent.
     */
    private AstNode classDefNode;
    /**
     * Body child of the saved class node; fields and methods count only when their parent is this
     * node.
     */
    private AstNode classBodyNode;

    private Set<String> pendingNames;
    private Set<String> annotationNames;

    private Map<String, String> attributeAliases;
    private Project project;
    /**
     * Supplies override and join-column mappings for annotations that hold lists of nested
     * annotations.
     */
    private EntitySourceParser context;

    /**
     * Static, so all instances share it and each constructor call replaces it with the handlers
     * for its own project.
     */
    private static Map<String, AnnotationHandler> annotationHandlers;

    /**
     * The name sets and alias map start empty; the handler map is fetched from AnnotationRegistry
     * for the given project.
     */
    public EntityAnnotationVisitor(Project project, Entity entity, EntitySourceParser context) {
        this.project = project;
        this.context = context;
        this.pendingNames = new TreeSet<>();
        this.annotationNames = new TreeSet<>();
        this.attributeAliases = new HashMap<>();
        this.entity = entity;
        annotationHandlers = AnnotationRegistry.handlersFor(project);
    }

    /**
     * Marks the entity abstract on any visit of an abstract node, with no check of visit type or
     * nesting.
     */
    @Override
    public void visitAbstract(AstNode node, VisitType type) {
        entity.setAbstractClass(true);
    }

    /**
     * Runs on every visit type except the closing one. Class annotations are applied here, and
     * visitVariableDef later reads flags such as MetaClass, Embeddable and MappedSuperclass that
     * they set.
     */
    @Override
    public void visitClassDef(AstNode node, VisitType type) {
        if (type == VisitType.CLOSING_VISIT) {
            return;
        }

        // We don't want to process nested classes
        if (AstTextExtractor.isClassDef(node)
                && node.getParent().getType() == 0) {
            // Only a class node whose parent has token type 0 is taken, and its annotations are
            // applied straight away.
            this.classDefNode = node;
            // The child of token type 6 becomes the parent that visitVariableDef and
            // visitMethodDef check their nodes against.
            this.classBodyNode = node.getChild(AstTokenType.ofType(6));
            this.entity.setClassName(AstTextExtractor.getName(node));
            List<AstNode> annotations = AstTextExtractor.getAnnotations(node);
            for (AstNode annotation : annotations) {
                applyEntityAnnotation(annotation);
            }
        }
    }

    /**
     * Prints the child at index 1 of the package node as the package name; no visit type is
     * checked, so every call overwrites the name.
     */
    @Override
    public void visitPackageDef(AstNode node, VisitType type) {
        StringBuilder sb = new StringBuilder();
        AstTextExtractor.print(AstTextExtractor.getChildAt(node, 1), new AstPrinter(sb));
        entity.setPackageName(sb.toString());
    }

    /**
     * Turns one field of the top-level class into an EntityAttribute and adds it to the entity
     * only if it passes the filter at the end.
     */
    @Override
    public void visitVariableDef(AstNode node, VisitType type) {
        // Only the opening visit counts here, while visitClassDef runs for every visit type except
        // the closing one.
        if (type != VisitType.OPENING_VISIT) {
            return;
        }

        // We don't want to process the fields of the nested classes
        if (node.getParent() != classBodyNode) {
            return;
        }

        // Fields for which isTransient holds are dropped before any attribute is built.
        if (isTransient(node)) {
            return;
        }

        EntityAttribute attribute = new EntityAttribute();
        // The child of token type 13 is printed back to source text to form the attribute type.
        AstNode typeNode = node.getChild(AstTokenType.ofType(13));

        StringBuilder sb = new StringBuilder();
        AstTextExtractor.print(typeNode, new AstPrinter(sb));

        // Default persistence is true unless the entity is a meta class, and a meta class still
        // counts as persistent when it is also embeddable or a mapped superclass. Annotations can
        // change this later: Transient clears it and JoinColumns sets it.
        attribute.setPersistent(!entity.isMetaClass() || entity.isEmbeddable() || entity.isMappedSuperclass());
        String type1 = sb.toString();
        // A dotted type whose first character is lower case, such as java.util.Date, goes through
        // ClassNames.parse. Any other text, such as Date or List<Item>, is kept whole as the class
        // name with an empty package.
        if (type1.contains(".") && isPrimitiveType(type1)) {
            ClassNames names = ClassNames.parse(type1);
            attribute.setType(new ClassReference(names.getPackageName(), names.getClassName(), ""));
        } else {
            attribute.setType(new ClassReference("", type1, ""));
        }
        // Every field starts as a plain datatype mapping; association, composition and embedded
        // annotations replace it.
        attribute.setMappingType(EntityAttribute.MappingType.DATATYPE);
        attribute.setName(AstTextExtractor.getName(node));
        // System flags depend on the entity's implements-clause flags as they stand when this
        // field is visited.
        applySystemFlags(attribute);

        List<AstNode> annotations = AstTextExtractor.getAnnotations(node);
        // Annotations are applied in source order, and later ones can overwrite what earlier ones
        // set. For example, Transient after MetaProperty clears persistence but keeps the meta
        // property flag.
        for (AstNode annotation : annotations) {
            applyAnnotation(attribute, annotation, annotations);
        }

        // A field is kept only if it is neither transient nor ignored, is persistent or a meta
        // property, is not a name starting with two underscores in a BaseProjectEntity, and
        // carries at least one annotation. So an unannotated field is never added, and a
        // meta-class field with only Transient is dropped while one with MetaProperty is kept.
        if (!isTransient(node) && !isIgnored(node)
                && (attribute.isPersistent() || attribute.isMetaProperty())
                && !(entity instanceof BaseProjectEntity && attribute.getName().startsWith("__"))
                && !annotations.isEmpty()) {
            entity.getAttributes().add(attribute);
        }
    }

    /**
     * True when the first character equals its lower-case form, which also holds for digits,
     * underscores and other caseless characters; null or blank text gives false. Callers pair it
     * with a dot check to decide whether to parse the text as a qualified name.
     */
    private boolean isPrimitiveType(String type1) {
        if (StringUtils.isBlank(type1)) {
            return false;
        }
        char c = type1.charAt(0);
        return c == Character.toLowerCase(c);
    }

    /**
     * Marks these exact, case-sensitive field names as system attributes only when the matching
     * entity flag is on. For example, a field named version is a system attribute for a Versioned
     * entity and an ordinary attribute otherwise.
     */
    private void applySystemFlags(EntityAttribute attribute) {
        String name = attribute.getName();
        if ((entity.isSoftDelete() && ("deleteTs".equals(name) || "deletedBy".equals(name)))
                || (entity.isUpdatable() && ("updateTs".equals(name) || "updatedBy".equals(name)))
                || (entity.isCreatable() && ("createTs".equals(name) || "createdBy".equals(name)))
                || (entity.isHasUuid() && ("uuid".equals(name)))
                || (entity.isVersioned() && ("version".equals(name)))) {
            attribute.setSystem(true);
        }
    }

    /**
     * Records each method of the top-level class as a MethodDescriptor built from the source text:
     * the return type, the modifiers copied verbatim and the parameter types and names split from
     * the parameter list. It runs for every visit type except the closing one.
     */
    @Override
    public void visitMethodDef(AstNode node, VisitType type) {
        if (type == VisitType.CLOSING_VISIT) {
            return;
        }

        // We don't want to process the methods of the nested classes
        if (node.getParent() != classBodyNode) {
            return;
        }

        // Offsets from rangeIn index into this text, so it must match the tree being visited.
        String source = entity.getSource();

        MethodDescriptor method = new MethodDescriptor();
        method.setName(AstTextExtractor.getName(node));
        AstNode typeNode = node.getChild(AstTokenType.ofType(13));

        StringBuilder sb = new StringBuilder();
        AstTextExtractor.print(typeNode, new AstPrinter(sb));
        String type1 = sb.toString();
        // The return type is handled like a field type. Only the class name is stored on the
        // method, while names is passed on to build a meta property's type.
        ClassNames names = type1.contains(".") && isPrimitiveType(type1)
                ? ClassNames.parse(type1)
                : ClassNames.create("", type1);

        method.setType(names.getClassName());

        // Modifiers are the exact source slice covered by the child of token type 5.
        TextRange modifiersRange = node.getChild(AstTokenType.ofType(5)).rangeIn(source);
        method.setModifiers(source.substring(modifiersRange.getStart(), modifiersRange.getEnd()));

        TextRange paramsRange = node.getChild(AstTokenType.ofType(20)).rangeIn(source);
        String paramsStr = source.substring(paramsRange.getStart(), paramsRange.getEnd());
        // A blank parameter list yields empty arrays rather than one empty parameter.
        if (!paramsStr.trim().isEmpty()) {
            // split on commas that are not inside generic type arguments
            String[] strings = paramsStr.split(",(?![\\w\\s]+?>)");
            // Worked example: for "Map<String, Integer> m, int x" the first comma is followed by "
            // Integer>", which matches the lookahead, so only the second comma splits, giving
            // "Map<String, Integer> m" and " int x".
            String[] signature = new String[strings.length];
            String[] paramNames = new String[strings.length];
            for (int i = 0; i < strings.length; i++) {
                String str = strings[i].trim();
                // The last space separates type from name, so "Map<String, Integer> m" gives type
                // "Map<String, Integer>" and name "m", and "final int x" gives "final int" and
                // "x". A piece with no space gives empty strings for both.
                int spaceIndex = str.lastIndexOf(' ');
                signature[i] = spaceIndex == -1 ? "" : str.substring(0, spaceIndex);
                paramNames[i] = spaceIndex == -1 ? "" : str.substring(spaceIndex + 1);
            }
            method.setSignature(signature);
            method.setParamNames(paramNames);
        } else {
            method.setSignature(new String[0]);
            method.setParamNames(new String[0]);
        }

        // If an equal descriptor is already present, the method is neither added again nor turned
        // into a meta property attribute.
        if (!entity.getMethods().contains(method)) {
            entity.getMethods().add(method);
            addMetaPropertyAttribute(method, node, names);
        }

    }

    /**
     * Stores the method's annotation names on the descriptor in source order, using the simple
     * name or the full name when the simple one is empty. For a MetaProperty getter it then builds
     * an attribute that has no field. The getter needs a non-empty return type and a name longer
     * than "get", so a method named just get is skipped.
     */
    private void addMetaPropertyAttribute(MethodDescriptor method, AstNode node, ClassNames names) {
        List<AstNode> annotations = AstTextExtractor.getAnnotations(node);
        Set<String> methodAnnotations = new LinkedHashSet<>();
        for (AstNode annotation : annotations) {
            String annotationName = AstTextExtractor.getName(annotation);
            if (Strings.isNullOrEmpty(annotationName)) {
                annotationName = AstTextExtractor.getFullName(annotation);
            }
            methodAnnotations.add(annotationName);
        }
        method.setAnnotations(methodAnnotations);
        if (methodAnnotations.contains("MetaProperty")
                && !Strings.isNullOrEmpty(method.getType())
                && method.getName().startsWith("get")
                && method.getName().length() > 3) {
            // create meta property attribute by method definition
            EntityAttribute attribute = new EntityAttribute();
            // The attribute name comes from the descriptor's getAttrName, not from any field.
            attribute.setName(method.getAttrName());
            attribute.setType(new ClassReference(names.getPackageName(), names.getClassName(), ""));
            // All getter annotations are applied first, and the four settings after the loop
            // override them. For example, a OneToMany on the getter sets ASSOCIATION, but the
            // attribute still ends up DATATYPE, transient and without a field.
            for (AstNode annotation : annotations) {
                applyAnnotation(attribute, annotation, annotations);
            }
            attribute.setCreateField(false);
            attribute.setTransient(true);
            attribute.setMetaProperty(true);
            attribute.setMappingType(EntityAttribute.MappingType.DATATYPE);
            // Added without the persistence and annotation checks that fields go through.
            entity.getAttributes().add(attribute);
        }
    }

    /**
     * All five interface flags are cleared first, so they reflect only the top-level class's
     * implements clause. Each node of token type 58 under the clause is compared by exact text
     * with the five names, and anything else is ignored. For example, implements Versioned,
     * Serializable leaves only the versioned flag set.
     */
    @Override
    public void visitImplementsClause(AstNode node, VisitType type) {
        if (type == VisitType.CLOSING_VISIT) {
            return;
        }

        // We don't want to process the nested classes
        if (node.getParent() != classDefNode) {
            return;
        }

        entity.setVersioned(false);
        entity.setUpdatable(false);
        entity.setCreatable(false);
        entity.setHasUuid(false);
        entity.setSoftDelete(false);

        List<AstNode> ids = node.findAllOfType(AstTokenType.ofType(58));
        for (AstNode id : ids) {
            String idName = id.getText();
            switch (idName) {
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
                default:
                    break;
            }
        }
    }

    /**
     * Runs for any visit type; each call sets the parent class name from the clause node.
     */
    @Override
    public void visitExtendsClause(AstNode node, VisitType type) {
        // We don't want to process the nested classes
        if (node.getParent() != classDefNode) {
            return;
        }

        entity.setParentClassName(AstTextExtractor.getName(node));
    }

    @Override
    public void tearDown() {
        super.tearDown();
    }

    /**
     * Maps one field or getter annotation onto the attribute by its simple name, falling back to
     * the full name. Names not matched by the switch are stored verbatim as unknown annotations.
     * After the switch, parameters unknown to a registered handler are always recorded.
     */
    private void applyAnnotation(EntityAttribute attribute, AstNode node,
                                 List<AstNode> annotations) {
        String annotationName = AstTextExtractor.getName(node);
        if (Strings.isNullOrEmpty(annotationName)) {
            annotationName = AstTextExtractor.getFullName(node);
        }

        switch (annotationName) {
            case "Aggregation":
            case "Composition":
                attribute.setMappingType(EntityAttribute.MappingType.COMPOSITION);
                break;
            case "AssociationOverrides":
                // AssociationOverrides and AttributeOverrides differ only in the boolean passed to
                // the context. Results are merged into the existing map, so a later entry with the
                // same key wins.
                attribute.getAttributeOverrides().putAll(context.getOverrideMappings(node, true));
                break;
            case "AttributeOverrides":
                attribute.getAttributeOverrides().putAll(context.getOverrideMappings(node, false));
                break;
            case "Column":
            case "JoinColumn":
                // Column and JoinColumn share the handling of name, unique, nullable and
                // columnDefinition. A missing name sets an empty column rather than keeping the
                // old value.
                AstNode name = findAnnotationArg(node, "name");
                if (name != AstNode.EMPTY) {
                    attribute.setColumn(AstTextExtractor.unquote(name.getText()));
                } else {
                    attribute.setColumn("");
                }
                AstNode unique = findAnnotationArg(node, "unique");
                // unique is only ever switched on here; a false or missing value leaves an earlier
                // true in place.
                if (unique != AstNode.EMPTY && "true".equalsIgnoreCase(unique.getText())) {
                    attribute.setUnique(true);
                }
                if ("Column".equals(annotationName)) {
                    AstNode length = findAnnotationArg(node, "length");
                    // Defaults are length 255 unless a Lob annotation is on the same member,
                    // precision 19 and scale 2. Length is kept as raw source text, so length = 100
                    // gives "100". Precision and scale go through Integer.parseInt, which throws
                    // NumberFormatException on text that is not a plain integer, such as a
                    // constant name.
                    if (length == AstNode.EMPTY) {
                        boolean hasLobAnnotation = false;
                        for (AstNode annotation : annotations) {
                            // getName is called on every sibling annotation here, without the
                            // full-name fallback used above.
                            if (AstTextExtractor.getName(annotation).equals("Lob")) {
                                hasLobAnnotation = true;
                                break;
                            }
                        }
                        if (!hasLobAnnotation) {
                            attribute.setLength(String.valueOf(255));
                        }
                    } else {
                        attribute.setLength(length.getText());
                    }
                    AstNode precision = findAnnotationArg(node, "precision");
                    if (precision != AstNode.EMPTY) {
                        attribute.setPrecision(Integer.parseInt(precision.getText()));
                    } else {
                        attribute.setPrecision(19);
                    }
                    AstNode scale = findAnnotationArg(node, "scale");
                    if (scale != AstNode.EMPTY) {
                        attribute.setScale(Integer.parseInt(scale.getText()));
                    } else {
                        attribute.setScale(2);
                    }
                } else {
                    // JoinColumn makes an unset or datatype mapping an association but keeps
                    // COMPOSITION or EMBEDDED. It defaults the cardinality to MANY_TO_ONE only
                    // when none is set, and a OneToOne placed after it still overwrites that
                    // through applyAssociation.
                    if (attribute.getMappingType() == null
                            || attribute.getMappingType() == DATATYPE) {
                        attribute.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
                    }
                    if (attribute.getCardinality() == null) {
                        attribute.setCardinality(MANY_TO_ONE);
                    }
                }
                AstNode nullable = findAnnotationArg(node, "nullable");
                // Only an explicit nullable = false marks the attribute mandatory; nullable = true
                // does not clear a mandatory flag set by Id or another annotation.
                if (nullable != AstNode.EMPTY && "false".equalsIgnoreCase(nullable.getText())) {
                    attribute.setMandatory(true);
                }
                AstNode columnDefinition = findAnnotationArg(node, "columnDefinition");
                if (columnDefinition != AstNode.EMPTY) {
                    attribute.setColumnDefinition(AstTextExtractor.unquote(columnDefinition.getText()));
                } else {
                    // columnDefinition is reset to null when absent, so the last Column or
                    // JoinColumn on the member decides it.
                    attribute.setColumnDefinition(null);
                }
                break;
            case "Embedded":
                attribute.setMappingType(EntityAttribute.MappingType.EMBEDDED);
                break;
            // Id forces mandatory; EmbeddedId also makes the mapping EMBEDDED.
            case "Id":
                attribute.setMandatory(true);
                attribute.setId(true);
                break;
            case "EmbeddedId":
                attribute.setMandatory(true);
                attribute.setId(true);
                attribute.setMappingType(EntityAttribute.MappingType.EMBEDDED);
                break;
            case "Lookup":
                AstNode type = AstTextExtractor.getArgument(node, "type");
                if (type != AstNode.EMPTY) {
                    // LookupType.findById receives the last identifier of the type argument.
                    // Without a type argument the lookup type is left as it was, while actions are
                    // always replaced by a new ordered set.
                    attribute.setLookupType(EntityAttribute.LookupType.findById(AstTextExtractor.getLastIdentifier(type)));
                }
                Collection<String> actions = AstTextExtractor.getArrayValues(node, "actions");
                attribute.setLookupActions(new LinkedHashSet<>(actions));
                break;
            case "OrderBy":
                applyOrderBy(attribute, node);
                break;
            case "OneToOne":
                applyAssociation(attribute, node, ONE_TO_ONE);
                break;
            case "ManyToOne":
                applyAssociation(attribute, node, MANY_TO_ONE);
                break;
            case "OneToMany":
                applyAssociation(attribute, node, ONE_TO_MANY);
                break;
            case "ManyToMany":
                applyAssociation(attribute, node, EntityAttribute.Cardinality.MANY_TO_MANY);
                break;
            case "MapsId":
                attribute.setMapsId(true);
                break;
            case "OnDelete":
                AstNode expr = AstTextExtractor.getFirstArgument(node);
                if (expr != AstNode.EMPTY) {
                    // valueOf needs the identifier to match a DeletePolicy constant exactly.
                    // Otherwise IllegalArgumentException leaves this method before the
                    // unknown-parameter step runs; OnDeleteInverse and Temporal below behave the
                    // same way.
                    attribute.setOnDelete(EntityAttribute.DeletePolicy.valueOf(AstTextExtractor.getLastIdentifier(expr)));
                }
                break;
            case "OnDeleteInverse":
                AstNode expr2 = AstTextExtractor.getFirstArgument(node);
                if (expr2 != AstNode.EMPTY) {
                    attribute.setOnDeleteInverse(EntityAttribute.DeletePolicy.valueOf(AstTextExtractor.getLastIdentifier(expr2)));
                }
                break;
            case "Temporal":
                AstNode value = AstTextExtractor.getFirstArgument(node);
                if (value != AstNode.EMPTY) {
                    attribute.setTemporalType(EntityAttribute.TemporalType.valueOf(AstTextExtractor.getLastIdentifier(value)));
                }
                break;
            case "CaseConversion":
                applyCaseConversion(attribute, node);
                break;
            case "SystemLevel":
                attribute.setSystemLevel(true);
                break;
            case "Past":
            case "Future":
            case "NotNull": {
                // Past, Future and NotNull become a plain Constraint named after the annotation,
                // with an optional message.
                Constraint constraint = new Constraint(annotationName, true);
                applyMessage(constraint, node);
                attribute.getConstraints().add(constraint);
                break;
            }
            case "Min":
            case "Max": {
                LongProperty min = new LongProperty(annotationName, true);
                applyMessage(min, node);
                // The value comes from a child of token type 137 when present, otherwise from a
                // value = argument. Long.valueOf throws NumberFormatException if the text is not a
                // plain decimal long, for example 10L.
                AstNode value1 = AstTextExtractor.findChildOfType(node, 137);
                if (value1 == AstNode.EMPTY) {
                    value1 = findAnnotationArg(node, "value");
                }
                if (value1 != AstNode.EMPTY) {
                    min.setValue(Long.valueOf(value1.getText()));
                }
                attribute.getConstraints().add(min);
                break;
            }
            case "Size":
            case "Length": {
                // Size and Length share a RangedConstraint. min and max are set only when present,
                // so @Size(max = 50) sets no min here.
                RangedConstraint size = new RangedConstraint(annotationName, true);
                applyMessage(size, node);
                AstNode min = findAnnotationArg(node, "min");
                if (min != AstNode.EMPTY) {
                    size.setMin(Integer.valueOf(min.getText()));
                }
                AstNode max = findAnnotationArg(node, "max");
                if (max != AstNode.EMPTY) {
                    size.setMax(Integer.valueOf(max.getText()));
                }
                attribute.getConstraints().add(size);
                break;
            }
            case "DecimalMin":
            case "DecimalMax": {
                DecimalRangeConstraint min = new DecimalRangeConstraint(annotationName, true);
                applyMessage(min, node);
                // The value comes from a child of token type 139 first, otherwise from value =.
                // Decimal bounds stay strings after unquoting, so "0.01" is stored as 0.01 without
                // numeric parsing.
                AstNode value1 = AstTextExtractor.findChildOfType(node, 139);
                if (value1 == AstNode.EMPTY) {
                    value1 = findAnnotationArg(node, "value");
                }
                if (value1 != AstNode.EMPTY) {
                    min.setValue(AstTextExtractor.unquote(value1.getText()));
                }
                attribute.getConstraints().add(min);
                break;
            }
            case "Pattern":
            case "Email": {
                RegexpConstraint pattern = new RegexpConstraint(annotationName, true);
                applyMessage(pattern, node);
                // regexp may be a single literal or a node of token type 125 whose literal pieces
                // are joined in order. Blank results become null, and Java escapes are undone, so
                // the literal "^\\d+$" becomes the regex ^\d+$.
                AstNode regexp = findAnnotationArg(node, "regexp");
                if (regexp != AstNode.EMPTY) {
                    String regexpValue = extractStringValue(regexp);
                    pattern.setRegexp(StringUtils.isBlank(regexpValue) ? null : StringEscapeUtils.unescapeJava(regexpValue));
                }
                attribute.getConstraints().add(pattern);
                break;
            }
            case "Digits": {
                DigitsConstraint digits = new DigitsConstraint(annotationName, true);
                applyMessage(digits, node);
                // integer and fraction are each set only when present, through Integer.valueOf, so
                // non-numeric text throws NumberFormatException.
                AstNode integer = findAnnotationArg(node, "integer");
                if (integer != AstNode.EMPTY) {
                    digits.setInteger(Integer.valueOf(integer.getText()));
                }

                AstNode fraction = findAnnotationArg(node, "fraction");
                if (fraction != AstNode.EMPTY) {
                    digits.setFraction(Integer.valueOf(fraction.getText()));
                }

                attribute.getConstraints().add(digits);
                break;
            }
            case "CurrencyValue": {
                AstNode currency = findAnnotationArg(node, "currency");
                if (currency != AstNode.EMPTY) {
                    attribute.setCurrencyValue(AstTextExtractor.unquote(currency.getText()));
                }
                break;
            }
            case "NumberFormat": {
                AstNode pattern = findAnnotationArg(node, "pattern");
                if (pattern != AstNode.EMPTY) {
                    // pattern, decimalSeparator and groupingSeparator are each set only when
                    // present, after unquoting.
                    attribute.setNumberFormat((AstTextExtractor.unquote(pattern.getText())));
                }

                AstNode decimalSeparator = findAnnotationArg(node, "decimalSeparator");
                if (decimalSeparator != AstNode.EMPTY) {
                    attribute.setDecimalSep((AstTextExtractor.unquote(decimalSeparator.getText())));
                }

                AstNode groupingSeparator = findAnnotationArg(node, "groupingSeparator");
                if (groupingSeparator != AstNode.EMPTY) {
                    attribute.setGroupSep((AstTextExtractor.unquote(groupingSeparator.getText())));
                }
                break;
            }
            case "Transient":
                // Transient makes the attribute non-persistent but still wanting a field, unlike
                // getter meta properties, which get createField false.
                attribute.setTransient(true);
                attribute.setPersistent(false);
                attribute.setCreateField(true);
                break;
            case "Version":
                // Version makes the attribute read-only exactly when ProjectUtils reports the
                // project's base projects group as not versionable.
                attribute.setReadOnly(!ProjectUtils.isVersionable(project.getBaseProjectsGroup()));
                break;
            case "EmbeddedParameters":
                AstNode nullAllowed = findAnnotationArg(node, "nullAllowed");
                // Only an explicit nullAllowed = false changes the flag; any other value leaves it
                // as it was.
                if (nullAllowed != AstNode.EMPTY && "false".equalsIgnoreCase(nullAllowed.getText())) {
                    attribute.setEmbeddedParamNullAllowed(false);
                }
                break;
            case "MetaProperty":
                attribute.setMetaProperty(true);
                AstNode ann = findAnnotationArg(node, "mandatory");
                if (ann != AstNode.EMPTY) {
                    // mandatory goes through Boolean.valueOf, so any text other than true,
                    // ignoring case, gives false and clears a mandatory flag set earlier, for
                    // example by Id.
                    attribute.setMandatory(Boolean.valueOf(ann.getText()));
                }
                applyMetaPropertyDatatype(attribute, node);
                applyMetaPropertyRelated(attribute, node);
                break;
            case "EmbeddedMapping":
                AstNode nullIndicatorAttributeNameExpr = findAnnotationArg(node, "nullIndicatorAttributeName");
                if (nullIndicatorAttributeNameExpr != AstNode.EMPTY) {
                    attribute.setNullIndicatorAttributeName(AstTextExtractor.unquote(nullIndicatorAttributeNameExpr.getText()));
                }
                break;
            case "JoinColumns":
                // JoinColumns merges the context's column mappings and forces persistence, which
                // also lets a meta-class field pass the persistence filter in visitVariableDef.
                attribute.getJoinColumns().putAll(context.getJoinColumnMappings(node));
                attribute.setPersistent(true);
                break;
            case "JoinTable":
                // JoinTable always marks the attribute as owner; the table name defaults to an
                // empty string.
                attribute.setOwner(true);
                JoinTable joinTable = new JoinTable();
                AstNode joinTableName = findAnnotationArg(node, "name");
                if (joinTableName != AstNode.EMPTY) {
                    joinTable.setName(AstTextExtractor.unquote(joinTableName.getText()));
                } else {
                    joinTable.setName("");
                }
                AstNode joinColumns = findAnnotationArg(node, "joinColumns");
                // JoinColumn annotations are looked up under the parent of the joinColumns value.
                // More than one throws UnsupportedOperationException, which propagates out of the
                // visit; exactly one is converted from its parent node by buildJoinColumn.
                List<AstNode> joinColumnAnnotations = joinColumns.getParent()
                        .findChildrenOfType(AstTokenType.ofText("JoinColumn"));
                if (joinColumnAnnotations.size() > 1) {
                    throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
                } else if (joinColumnAnnotations.size() == 1) {
                    AstNode joinColumnAnnotation = joinColumnAnnotations.get(0).getParent();
                    joinTable.setJoinColumn(buildJoinColumn(joinColumnAnnotation));
                }
                AstNode inverseJoinColumns = findAnnotationArg(node, "inverseJoinColumns");
                // The inverse side follows the same rules, using the inverseJoinColumns argument.
                joinColumnAnnotations = inverseJoinColumns.getParent()
                        .findChildrenOfType(AstTokenType.ofText("JoinColumn"));
                if (joinColumnAnnotations.size() > 1) {
                    throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
                } else if (joinColumnAnnotations.size() == 1) {
                    AstNode joinColumnAnnotation = joinColumnAnnotations.get(0).getParent();
                    joinTable.setInverseJoinColumn(buildJoinColumn(joinColumnAnnotation));
                }
                attribute.setJoinTable(joinTable);
                break;
            default:
                // Every annotation not listed above, apart from Lob, is kept as its source text
                // under its name.
                storeUnknownAnnotation(attribute, node, annotationName);
                break;
        }

        // Runs for every annotation, known or not, after its switch case.
        applyAnnotationUnknownParams(attribute, node, annotationName);
    }

    /**
     * Without a type argument the conversion defaults to UPPER; otherwise findById gets the
     * argument's last identifier.
     */
    private void applyCaseConversion(EntityAttribute attribute, AstNode node) {
        AstNode typeName = AstTextExtractor.getArgument(node, "type");
        if (typeName == AstNode.EMPTY) {
            attribute.setConversionType(EntityAttribute.ConversionType.UPPER);
        } else {
            attribute.setConversionType(EntityAttribute.ConversionType.findById(AstTextExtractor.getLastIdentifier(typeName)));
        }
    }

    /**
     * Parses the annotation's parameters against a copy of the entity source. Only if a handler is
     * registered for this annotation name, it keeps in source order the parameters whose keys the
     * handler does not list as known for this attribute. For example, parameters name, length and
     * foo, with name and length known, store {foo}. The map is stored under the annotation name
     * even when empty, replacing any earlier map for that name; without a handler nothing is
     * stored.
     */
    private void applyAnnotationUnknownParams(EntityAttribute attribute, AstNode node, String name) {
        LinkedHashMap<String, String> params = AstTextExtractor.getParams(node, new StringBuilder(entity.getSource()));

        AnnotationHandler handler = annotationHandlers.get(name);
        if (handler != null) {
            LinkedHashMap<String, String> unknownParams = new LinkedHashMap<>();
            params.entrySet().stream()
                    .filter(param -> !handler.getKnownParams(attribute).contains(param.getKey()))
                    .forEach(param -> unknownParams.put(param.getKey(), param.getValue()));

            attribute.getAnnotationUnknownParams().put(name, unknownParams);
        }
    }

    /**
     * Lob is skipped because the Column case already looks for it among the sibling annotations.
     * The annotation text is cut from its source range with trailing whitespace removed; for
     * example, a range from 10 to 25 ending in two spaces is cut at 23. Nothing is stored when the
     * range starts at offset 0 or is empty, and a second annotation with the same name replaces
     * the first.
     */
    private void storeUnknownAnnotation(EntityAttribute attribute, AstNode node, String name) {
        if ("Lob".equals(name)) {
            return;
        }

        String source = entity.getSource();
        TextRange range = node.rangeIn(source);
        int start = range.getStart();
        int stop = range.getEnd();
        if (start > 0 && start < stop) {
            // skip trailing whitespace of the annotation text
            char c = source.charAt(stop - 1);
            while (Character.isWhitespace(c)) {
                stop--;
                c = source.charAt(stop - 1);
            }

            String annotationString = source.substring(start, stop);
            attribute.getUnknownAnnotations().put(name, annotationString);
        }
    }

    /**
     * The message is set only when the argument is present, with the literal unquoted.
     */
    private void applyMessage(Constraint constraint, AstNode node) {
        AstNode value = findAnnotationArg(node, "message");
        if (value != AstNode.EMPTY) {
            constraint.setMessage(AstTextExtractor.unquote(value.getText()));
        }
    }

    /**
     * A node of token type 125 is flattened by appendStringValue; any other node is unquoted as
     * one literal.
     */
    private String extractStringValue(AstNode node) {
        String value;
        if (node.getType() == 125) {
            StringBuilder sb = new StringBuilder();
            appendStringValue(node, sb);
            value = sb.toString();
        } else {
            value = AstTextExtractor.unquote(node.getText());
        }
        return value;
    }

    /**
     * Walks the children depth-first in order. Nested nodes of type 125 recurse and nodes of type
     * 139 add their unquoted text, so the literals are joined left to right and every other child
     * is skipped.
     */
    private void appendStringValue(AstNode node, StringBuilder sb) {
        for (AstNode child : node.getChildren()) {
            if (child.getType() == 125) {
                appendStringValue(child, sb);
            } else if (child.getType() == 139) {
                sb.append(AstTextExtractor.unquote(child.getText()));
            }
        }
    }

    /**
     * related values replace any earlier set, keeping their order and dropping duplicates.
     */
    private void applyMetaPropertyRelated(EntityAttribute attribute, AstNode node) {
        Collection<String> related = AstTextExtractor.getArrayValues(node, "related");
        attribute.setMetaPropertyRelatedProperties(new LinkedHashSet<>(related));
    }

    /**
     * Two argument shapes are read. A node of token type 59 with exactly two children gives its
     * first child's text as is, and a node of token type 139 is unquoted; any other shape leaves
     * the datatype unchanged.
     */
    private void applyMetaPropertyDatatype(EntityAttribute attribute, AstNode node) {
        AstNode datatype = findAnnotationArg(node, "datatype");
        if (datatype != AstNode.EMPTY) {
            int type = datatype.getType();
            if (type == 59 && datatype.getChildren().size() == 2) {
                String value = datatype.getChildren().get(0).getText();
                attribute.setMetaPropertyDatatype(value);
            } else if (type == 139) {
                attribute.setMetaPropertyDatatype(AstTextExtractor.unquote(datatype.getText()));
            }
        }
    }

    private void applyOrderBy(EntityAttribute attribute, AstNode node) {
        AstNode content = AstTextExtractor.getValue(node);
        if (content == AstNode.EMPTY) {
            content = findAnnotationArg(node, "value");
        }
        if (content != AstNode.EMPTY) {
            attribute.setOrderBy(content.getText().replaceAll("\"", ""));
        } else {
            attribute.setOrderBy("id");
        }
    }

    /**
     * Reads name and referencedColumnName from a single JoinColumn annotation node, unquoting
     * each.
     */
    private JoinColumn buildJoinColumn(AstNode node) {
        JoinColumn joinColumn = new JoinColumn();
        AstNode name = findAnnotationArg(node, "name");
        joinColumn.setName(AstTextExtractor.unquote(name.getText()));
        AstNode referencedColumnName = findAnnotationArg(node, "referencedColumnName");
        joinColumn.setReferencedColumnName(AstTextExtractor.unquote(referencedColumnName.getText()));
        return joinColumn;
    }

    /**
     * The index list is cleared first, so a Table annotation without indexes leaves none. Each
     * Index annotation among the children of the Table node becomes a non-unique EntityIndex. Its
     * columnList is split on commas, trimmed and de-duplicated in order, so "a, b ,a" gives [a,
     * b]. A blank name still adds the index and only logs a warning.
     */
    private void applyIndexes(AstNode node) {
        entity.getIndexes().clear();
        AstNode indexes = findAnnotationArg(node, "indexes");
        if (indexes != AstNode.EMPTY) {
            List<AstNode> indexAnnotations = node.findChildrenOfType(AstTokenType.ofText("Index"));
            for (AstNode indexAnnotation : indexAnnotations) {
                AstNode indexExpr = indexAnnotation.getParent();
                String name = AstTextExtractor.unquote(Strings
                        .nullToEmpty(findAnnotationArg(indexExpr, "name").getText()));
                String columns = AstTextExtractor.unquote(findAnnotationArg(indexExpr, "columnList").getText());
                LinkedHashSet<String> columnSet = Arrays.stream(StringUtils.split(columns, ","))
                        .map(StringUtils::trim)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                entity.getIndexes().add(new EntityIndex(name, columnSet, false));
                if (StringUtils.isBlank(name)) {
                    logger.warn("Name for an index is empty. Check entity: " + entity.getFqn());
                }
            }
        }
    }

    /**
     * The list is cleared first, as with the indexes. For each UniqueConstraint under the Table
     * node, the columns are the unquoted value nodes of every token type 28 child beside the
     * columnNames argument, de-duplicated in order, stored as a unique EntityIndex. A blank name
     * is only logged.
     */
    private void applyUniqueConstraints(AstNode node) {
        entity.getUniqueConstraints().clear();
        AstNode uniqueConstraints = findAnnotationArg(node, "uniqueConstraints");
        if (uniqueConstraints != AstNode.EMPTY) {
            List<AstNode> uniqueConstraintAnnotations =
                    node.findChildrenOfType(AstTokenType.ofText("UniqueConstraint"));
            for (AstNode uniqueConstraintsAnnotation : uniqueConstraintAnnotations) {
                AstNode uniqueConstraintsExpr = uniqueConstraintsAnnotation.getParent();
                String name = AstTextExtractor.unquote(findAnnotationArg(uniqueConstraintsExpr, "name")
                        .getText());
                AstNode nodeColumn = findAnnotationArg(uniqueConstraintsExpr, "columnNames");
                List<AstNode> columnNodes = nodeColumn.getParent().findChildrenOfType(AstTokenType.ofType(28));
                Set<String> columns = new LinkedHashSet<>();
                for (AstNode node2 : columnNodes) {
                    AstNode node3 = AstTextExtractor.getValue(node2);
                    columns.add(AstTextExtractor.unquote(node3.getText()));
                }
                entity.getUniqueConstraints().add(new EntityIndex(name, columns, true));
                if (StringUtils.isBlank(name)) {
                    logger.warn("Name for a unique index is empty. Check entity: " + entity.getFqn());
                }
            }
        }
    }

    /**
     * Builds a property-to-column map from each AttributeOverride annotation under the node. The
     * property is the override's name argument, and the column is reached from the column
     * argument's parent through its name descendant. Children are gathered into a HashSet, so they
     * are not visited in source order, and a repeated property name keeps whichever entry is
     * visited last.
     */
    private Map<String, String> collectAttributeOverrides(AstNode node) {
        Map<String, String> overrides = new HashMap<>();

        Set<AstNode> overrideExprs = new HashSet<>(node
                .findChildrenOfType(AstTokenType.ofText("AttributeOverride")));
        for (AstNode overrideExpression : overrideExprs) {
            AstNode override = overrideExpression.getParent();
            // Overrides whose parent is AstNode.EMPTY are skipped.
            if (override == AstNode.EMPTY) {
                continue;
            }

            String propertyName = AstTextExtractor
                    .unquote(findAnnotationArg(override, "name").getText());
            String columnName = AstTextExtractor
                    .unquote(findAnnotationArg(override, "column")
                            .getParent()
                            .findDescendant(AstTokenType.ofText("name"))
                            .firstChild()
                            .firstChild()
                            .lastChild()
                            .getText());

            overrides.put(propertyName, columnName);
        }

        return overrides;
    }

    /**
     * Shared by the four association annotations: it keeps COMPOSITION and otherwise sets
     * ASSOCIATION, then sets the cardinality, overwriting one that JoinColumn defaulted. The fetch
     * type comes from the fetch argument's last identifier or from the cardinality's default.
     */
    private void applyAssociation(EntityAttribute attribute, AstNode node,
                                  EntityAttribute.Cardinality cardinality) {
        if (cardinality == null) {
            return;
        }

        if (attribute.getMappingType() != EntityAttribute.MappingType.COMPOSITION) {
            attribute.setMappingType(EntityAttribute.MappingType.ASSOCIATION);
        }
        attribute.setCardinality(cardinality);
        AstNode fetch = findAnnotationArg(node, "fetch");
        if (fetch != AstNode.EMPTY) {
            attribute.setFetchType(EntityAttribute.FetchType.valueOf(AstTextExtractor.getLastIdentifier(fetch)));
        } else {
            attribute.setFetchType(EntityAttribute.FetchType.getDefault(cardinality));
        }
        AstNode mappedBy = findAnnotationArg(node, "mappedBy");
        // mappedBy is stored when present. A OneToOne without it is marked owner, while other
        // cardinalities without mappedBy keep their owner flag unchanged.
        if (mappedBy != AstNode.EMPTY) {
            attribute.setMappedBy(AstTextExtractor.unquote(mappedBy.getText()));
        } else if (cardinality == ONE_TO_ONE) {
            attribute.setOwner(true);
        }

        // Only single-valued associations read targetEntity; it is printed as written in the
        // source, and cleared to null when absent.
        if (cardinality == MANY_TO_ONE || cardinality == ONE_TO_ONE) {
            AstNode targetEntity = findAnnotationArg(node, "targetEntity");
            if (targetEntity == AstNode.EMPTY) {
                attribute.setTargetEntityFqn(null);
            } else {
                StringBuilder builder = new StringBuilder();
                AstTextExtractor.print(targetEntity, new AstPrinter(builder));
                String targetEntityClassName = builder.toString();
                attribute.setTargetEntityFqn(targetEntityClassName);
            }
        }

        // optional = false makes the attribute mandatory and optional = true clears mandatory;
        // text other than true, ignoring case, counts as false.
        AstNode optional = findAnnotationArg(node, "optional");
        if (optional != AstNode.EMPTY) {
            boolean optionalFlag = Boolean.valueOf(optional.getText());
            attribute.setMandatory(!optionalFlag);
        }
    }

    /**
     * Applies one class-level annotation to the entity, and names not in the switch are ignored.
     * Entity and MetaClass both set the entity name, and they set the persistent flag opposite
     * ways, so when both are present the one applied last decides persistence.
     */
    private void applyEntityAnnotation(AstNode node) {
        String annotationName = AstTextExtractor.getName(node);
        if (Strings.isNullOrEmpty(annotationName)) {
            annotationName = AstTextExtractor.getFullName(node);
        }

        switch (annotationName) {
            case "Entity":
                entity.setPersistentEntity(true);
                AstNode nameAnnotation = findAnnotationArg(node, "name");
                entity.setName(AstTextExtractor.unquote(nameAnnotation.getText()));
                break;
            case "Extends":
                entity.setReplaceParent(true);
                break;
            case "SystemLevel":
                entity.setSystemLevel(true);
                break;
            case "MetaClass":
                AstNode nameAnnotation1 = findAnnotationArg(node, "name");
                entity.setName(AstTextExtractor.unquote(nameAnnotation1.getText()));
                entity.setMetaClass(true);
                entity.setPersistentEntity(false);
                break;
            case "Table":
                AstNode nameAnnotation2 = findAnnotationArg(node, "name");
                entity.setTable(AstTextExtractor.unquote(nameAnnotation2.getText()));
                // Table also rebuilds the index and unique constraint lists from its own
                // arguments.
                applyIndexes(node);
                applyUniqueConstraints(node);
                break;
            case "Embeddable":
                entity.setEmbeddable(true);
                break;
            case "Inheritance":
                AstNode strategy = findAnnotationArg(node, "strategy");
                if (strategy != AstNode.EMPTY) {
                    // The strategy's enum name is the first child of the argument's last child,
                    // passed to InheritanceType.valueOf, which throws for any name that is not a
                    // constant.
                    entity.setInheritanceType(Entity.InheritanceType
                            .valueOf(strategy.lastChild().firstChild().getText()));
                }
                break;
            case "DiscriminatorColumn":
                AstNode discriminatorColumnNameAnnotation = findAnnotationArg(node, "name");
                if (discriminatorColumnNameAnnotation != AstNode.EMPTY) {
                    entity.setDiscriminatorColumnName(AstTextExtractor.unquote(discriminatorColumnNameAnnotation.getText()));
                } else {
                    // Without a name argument the discriminator column is DTYPE, and without
                    // discriminatorType the enum's default is used.
                    entity.setDiscriminatorColumnName("DTYPE");
                }
                AstNode discriminatorTypeAnnotation = findAnnotationArg(node, "discriminatorType");
                if (discriminatorTypeAnnotation != AstNode.EMPTY) {
                    entity.setDiscriminatorType(Entity.DiscriminatorType.valueOf(discriminatorTypeAnnotation.lastChild().firstChild().getText()));
                } else {
                    entity.setDiscriminatorType(Entity.DiscriminatorType.getDefault());
                }
                break;
            case "PrimaryKeyJoinColumn":
                AstNode primaryKeyJoinColumnNameAnnotation = findAnnotationArg(node, "name");
                if (primaryKeyJoinColumnNameAnnotation != AstNode.EMPTY) {
                    entity.setPrimaryKeyJoinColumnName(AstTextExtractor.unquote(primaryKeyJoinColumnNameAnnotation.getText()));
                }
                AstNode primaryKeyReferencedColumnNameAnnotation = findAnnotationArg(node, "referencedColumnName");
                if (primaryKeyReferencedColumnNameAnnotation != AstNode.EMPTY) {
                    entity.setPrimaryKeyReferencedColumnName(AstTextExtractor.unquote(primaryKeyReferencedColumnNameAnnotation.getText()));
                }
                break;
            case "MappedSuperclass":
                entity.setMappedSuperclass(true);
                break;
            case "Listeners":
                entity.setListeners(AstTextExtractor.getListValue(node));
                break;
            case "AttributeOverrides":
                entity.getAttributeOverrides().putAll(context.getOverrideMappings(node, false));
                break;
            case "DiscriminatorValue":
                AstNode discriminatorValueTypeAnnotation = AstTextExtractor.getValue(node);
                if (discriminatorValueTypeAnnotation != AstNode.EMPTY) {
                    entity.setDiscriminator(AstTextExtractor.unquote(discriminatorValueTypeAnnotation.getText()));
                }
                break;
            case "NamePattern":
                AstNode namePatternAnnotation = AstTextExtractor.getValue(node);
                if (namePatternAnnotation != AstNode.EMPTY) {
                    entity.setNamePattern(AstTextExtractor.unquote(namePatternAnnotation.getText()));
                }
                break;
            case "DesignSupport":
                AstNode jsonStringNode = AstTextExtractor.getValue(node);
                if (jsonStringNode != AstNode.EMPTY) {
                    String jsonString = AstTextExtractor.unquote(jsonStringNode.getText());
                    try {
                        JSONObject json = new JSONObject(jsonString);
                        // A malformed JSON string is only logged, and the entity's design support
                        // value stays as it was.
                        entity.setDesignSupport(json);
                    } catch (JSONException e) {
                        logger.error("Syntax error in the source string or a duplicated key, during parsing DesignSupport annotation. Entity: "
                                + entity.getFqn(), e);
                    }
                }
                break;
            // PrimaryKeyJoinColumns is matched but changes nothing.
            case "PrimaryKeyJoinColumns":
                break;
        }
    }

    // Returns the value node of the named annotation argument, or AstNode.EMPTY if it is absent
    @Nonnull
    private AstNode findAnnotationArg(AstNode expr, String name) {
        // The descendant matched by text is walked first child, first child, last child to reach
        // the value. Callers test the result against AstNode.EMPTY to detect a missing argument.
        return expr.findDescendant(AstTokenType.ofText(name)).firstChild().firstChild().lastChild();
    }

    /**
     * Checks flag 64 on the node through AstTextExtractor.hasFlag.
     */
    private boolean isTransient(AstNode node) {
        return AstTextExtractor.hasFlag(node, 64);
    }

    /**
     * Checks flag 39 on the node; visitVariableDef uses it in its final filter.
     */
    private static boolean isIgnored(AstNode node) {
        return AstTextExtractor.hasFlag(node, 39);
    }

    private static boolean isHidden(AstNode node) {
        return AstTextExtractor.hasFlag(node, 65);
    }
}
