/*
 * Builds an EntityModel from the parsed syntax tree of one Java class by acting as a visitor: the
 * AstVisitor base calls the visit methods, and each writes package, class, parent, interface,
 * field and method data into the shared entity. visitClassDef records the top-level declaration
 * and its body in classNode and classBody, and the member and clause visits only act on nodes
 * whose parent is one of these, so the class must be visited before its members for any of them to
 * count. Field annotations, and those on MetaProperty getters, go through the name switch in
 * applyFieldAnnotation, which fills an AttributeModel and records unrecognised annotations and
 * parameters. Class annotations go through applyClassAnnotation. System-attribute marking reads
 * the interface flags that visitImplementsClause sets, so it sees whatever flags are in place when
 * each field is visited.
 */
package com.telsaria.studio.backend.editor;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstVisitor;
import com.telsaria.studio.backend.ast.TokenType;
import com.telsaria.studio.backend.ast.VisitOrder;
import com.telsaria.studio.backend.ast.util.AstNodeNames;
import com.telsaria.studio.backend.ast.util.AstPrinter;
import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;
import com.telsaria.studio.backend.editor.annotation.AnnotationHandler;
import com.telsaria.studio.backend.editor.annotation.AnnotationHandlerFactory;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.SourceRange;
import com.telsaria.studio.common.model.AttributeModel;
import com.telsaria.studio.common.model.BaseConstraint;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.ConversionType;
import com.telsaria.studio.common.model.DecimalConstraint;
import com.telsaria.studio.common.model.DeleteAction;
import com.telsaria.studio.common.model.DigitsConstraint;
import com.telsaria.studio.common.model.DiscriminatorType;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.FetchType;
import com.telsaria.studio.common.model.InheritanceType;
import com.telsaria.studio.common.model.LookupType;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.MethodModel;
import com.telsaria.studio.common.model.MinMaxConstraint;
import com.telsaria.studio.common.model.PatternConstraint;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.IndexInfo;
import com.telsaria.studio.common.model.SimpleType;
import com.telsaria.studio.common.model.SizeConstraint;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.mapping.JoinColumnInfo;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.common.model.b.DataStoreEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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

public class EntityMetadataVisitor extends AstVisitor {
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * The model being filled, owned by the caller. Its source text is also read by range to slice
     * out modifiers, parameter lists and raw annotation text.
     */
    private EntityModel entity;
    /**
     * Project used to build the annotation handlers and, in the Version case, to decide whether
     * the attribute is read-only.
     */
    private Project context;

    /**
     * Set by visitClassDef to the top-level declaration. Implements and extends clauses are only
     * read when their parent is this node.
     */
    private AstNode classNode;
    /**
     * Body of classNode. Only fields and methods whose parent is this node become attributes or
     * methods, so members of nested or local classes are skipped.
     */
    private AstNode classBody;

    private Set<String> fieldNames;
    private Set<String> methodNames;
    private Map<String, String> aliases;

    /**
     * Turns AttributeOverrides, AssociationOverrides and JoinColumns annotation bodies into maps
     * that are merged into the model.
     */
    private EntitySourceParser overrideParser;

    /**
     * Handlers keyed by annotation name, which storeUnknownParams uses to tell known parameters
     * from unknown ones. The field is static and the constructor replaces it, so all instances
     * share the set built by the most recently constructed visitor.
     */
    private static Map<String, AnnotationHandler> annotationHandlers = null;

    /**
     * Keeps a reference to the caller's entity and writes into it directly, then builds the
     * annotation handlers for the given project.
     */
    public EntityMetadataVisitor(Project context, EntityModel entity, EntitySourceParser overrideParser) {
        this.context = context;
        this.overrideParser = overrideParser;

        fieldNames = new TreeSet<>();
        methodNames = new TreeSet<>();
        aliases = new HashMap<>();
        this.entity = entity;

        annotationHandlers = AnnotationHandlerFactory.createHandlers(context);
    }
    @Override
    public void visitAbstract(AstNode node, VisitOrder order) {
        // Sets the flag on any abstract node the walker reports, whatever the visit order and
        // whichever declaration the node belongs to.
        entity.setAbstractClass(true);
    }

    @Override
    public void visitClassDef(AstNode node, VisitOrder order) {
        // Only the opening visit is used; processing the closing visit as well would apply the
        // class annotations a second time.
        if (order == VisitOrder.CLOSING_VISIT) {
            return;
        }
        // Non-type declarations are ignored, and so is any type declaration whose parent is not of
        // type 0, so only one declaration becomes classNode.
        if (!AstNodeNames.isTypeDecl(node) || node.getParent().getType() != 0) {
            return;
        }
        // top-level class declaration
        this.classNode = node;
        // This has to happen before any member is visited, because visitVariableDef and
        // visitMethodDef compare each member's parent with classBody.
        this.classBody = node.getChild(TokenType.ofType(6));
        entity.setClassName(AstNodeNames.getName(node));

        // Class annotations are applied in source order, so a later one can overwrite what an
        // earlier one set. For example, MetaClass placed after Entity resets persistentEntity to
        // false.
        List<AstNode> annotations = AstNodeNames.getAnnotations(node);
        for (AstNode annotation : annotations) {
            applyClassAnnotation(annotation);
        }
    }

    @Override
    public void visitPackageDef(AstNode node, VisitOrder order) {
        // The package name is printed from the child at index 1 of the package node into a buffer,
        // so a dotted name is stored as one printed string.
        StringBuilder sb = new StringBuilder();
        AstPrinter printer = new AstPrinter(sb);
        AstNode dotNode = AstNodeNames.getChild(node, 1);
        AstNodeNames.printTo(dotNode, printer);
        entity.setPackageName(sb.toString());
    }

    @Override
    public void visitVariableDef(AstNode node, VisitOrder order) {
        // Each field is handled once, on its opening visit.
        if (order != VisitOrder.OPENING_VISIT) {
            return;
        }
        // Only direct members of the top-level class body are taken. Fields of nested classes have
        // a different parent.
        if (node.getParent() != classBody) {
            return;
        }
        // Fields carrying the modifier flag that isTransient tests are dropped before any model is
        // built.
        if (isTransient(node)) {
            return;
        }
        AttributeModel attr = new AttributeModel();
        AstNode typeNode = node.getChild(TokenType.ofType(13));
        StringBuilder sb = new StringBuilder();
        AstPrinter printer = new AstPrinter(sb);
        AstNodeNames.printTo(typeNode, printer);

        // The default persistence depends on the kind of entity. Fields of an ordinary class are
        // persistent; fields of a meta class are not, unless the class is also embeddable or a
        // mapped superclass. Annotations processed below can change this.
        attr.setPersistent(!entity.isMetaClass() || entity.isEmbeddable() || entity.isMappedSuperclass());
        String typeName = sb.toString();
        // A dotted type that starts with a lower-case letter, such as java.util.Date, is split
        // into package and simple name. Anything else, such as Map.Entry or List<String>, is kept
        // whole as the simple name with an empty package.
        if (typeName.contains(".") && isLowerCaseStart(typeName)) {
            ClassName qualifiedName = ClassName.parse(typeName);
            attr.setType(new SimpleType(qualifiedName.getPackageName(), qualifiedName.getSimpleName(), ""));
        } else {
            attr.setType(new SimpleType("", typeName, ""));
        }
        // Every field starts as a plain datatype mapping. Relation, embedding and composition
        // annotations change this later.
        attr.setMappingType(MappingType.DATATYPE);
        attr.setName(AstNodeNames.getName(node));
        // The interface flags must already be set by visitImplementsClause when this runs;
        // otherwise no system names match.
        markSystemAttributes(attr);

        // Each annotation also receives the full list, which the Column case searches for a
        // sibling Lob.
        List<AstNode> annotations = AstNodeNames.getAnnotations(node);
        for (AstNode annotation : annotations) {
            applyFieldAnnotation(attr, annotation, annotations);
        }

        // The attribute is kept only if no transient or read-only modifier flag is present and it
        // is persistent or a meta property. A Transient annotation turns persistent off, so such a
        // field is dropped unless it is also a meta property.
        if (!isTransient(node) && !isReadOnly(node) && (attr.isPersistent() || attr.isMetaProperty())) {
            if (entity instanceof DataStoreEntity && attr.getName().startsWith("__")) {
                return; // skip DataStore system attributes
            }
            // skip attributes without annotations
            if (!annotations.isEmpty()) {
                entity.getAttributes().add(attr);
            }
        }
    }

    /**
     * Returns false for null, empty or whitespace-only text. Otherwise it compares the first
     * character with its lower-case form, so characters without case, such as '_' or a digit, also
     * count as lower-case. "java.util.Date" gives true and "Map.Entry" gives false.
     */
    private boolean isLowerCaseStart(String type) {
        if (org.apache.commons.lang.StringUtils.isBlank(type)) {
            return false;
        }
        char c = type.charAt(0);
        return c == Character.toLowerCase(c);
    }

    /**
     * Flags a field as system when its name is one of the fixed names tied to an implemented
     * interface: deleteTs and deletedBy for SoftDelete, updateTs and updatedBy for Updatable,
     * createTs and createdBy for Creatable, uuid for HasUuid, and version for Versioned. The flag
     * is only ever set here, never cleared.
     */
    private void markSystemAttributes(AttributeModel attr) {
        String fieldName = attr.getName();
        boolean isSystem = (entity.isSoftDelete() && ("deleteTs".equals(fieldName) || "deletedBy".equals(fieldName)))
                || (entity.isUpdatable() && ("updateTs".equals(fieldName) || "updatedBy".equals(fieldName)))
                || (entity.isCreatable() && ("createTs".equals(fieldName) || "createdBy".equals(fieldName)))
                || (entity.isHasUuid() && "uuid".equals(fieldName))
                || (entity.isVersioned() && "version".equals(fieldName));
        if (isSystem) {
            attr.setSystem(true);
        }
    }

    @Override
    public void visitMethodDef(AstNode node, VisitOrder order) {
        // Only opening visits of methods declared directly in the top-level class body are
        // recorded.
        if (order == VisitOrder.CLOSING_VISIT) {
            return;
        }
        if (node.getParent() != classBody) {
            return;
        }
        // Modifiers and parameters are taken as raw substrings of this source by node range, not
        // rebuilt from the tree.
        String src = entity.getSource();
        MethodModel method = new MethodModel();
        method.setName(AstNodeNames.getName(node));

        AstNode typeNode = node.getChild(TokenType.ofType(13));
        StringBuilder sb = new StringBuilder();
        AstPrinter printer = new AstPrinter(sb);
        AstNodeNames.printTo(typeNode, printer);

        String typeStr = sb.toString();
        // The return type is resolved by the same lower-case-and-dot rule used for fields, but
        // only the simple name is stored, so java.util.Date is kept as Date.
        ClassName className = typeStr.contains(".") && isLowerCaseStart(typeStr) ? ClassName.parse(typeStr) : ClassName.of("", typeStr);
        method.setType(className.getSimpleName());

        // The modifiers are stored verbatim as the source text covered by the range of the type-5
        // child.
        SourceRange srcRange = node.getChild(TokenType.ofType(5)).range(src);
        method.setModifiers(src.substring(srcRange.getStart(), srcRange.getEnd()));
        SourceRange paramRange = node.getChild(TokenType.ofType(20)).range(src);
        String signature = src.substring(paramRange.getStart(), paramRange.getEnd());
        // A blank parameter list produces empty arrays rather than null, and the two arrays always
        // have the same length.
        if (!signature.trim().isEmpty()) {
            // separate params using comma, ignore commas inside generic declarations
            String[] params = signature.split(",(?![\\w\\s]+?>)");
            String[] types = new String[params.length];
            String[] paramNames = new String[params.length];
            for (int i = 0; i < params.length; i++) {
                String trim = params[i].trim();
                // Each parameter is split at its last space: "final String name" gives type "final
                // String" and name "name". A parameter with no space gives an empty type and an
                // empty name.
                int space = trim.lastIndexOf(' ');
                String type = space == -1 ? "" : trim.substring(0, space);
                types[i] = type;
                paramNames[i] = space == -1 ? "" : trim.substring(space + 1);
            }
            method.setSignature(types);
            method.setParamNames(paramNames);
        } else {
            method.setSignature(new String[0]);
            method.setParamNames(new String[0]);
        }
        // Duplicates are found through the method model's equality, and annotations are applied
        // only when the method is first added. This keeps a repeated visit from adding a second
        // meta-property attribute.
        if (!entity.getMethods().contains(method)) {
            entity.getMethods().add(method);
            applyMethodAnnotations(method, node, className);
        }
    }

    /**
     * Collects the annotation names in source order without duplicates. For a MetaProperty getter
     * it also builds a derived, non-persistent attribute.
     */
    private void applyMethodAnnotations(MethodModel method, AstNode node, ClassName className) {
        List<AstNode> annotations = AstNodeNames.getAnnotations(node);
        Set<String> annotationNames = new LinkedHashSet<>();
        for (AstNode annotation : annotations) {
            String name = AstNodeNames.getName(annotation);
            // When the name accessor returns null or empty, the simple name is used instead. Every
            // place in this class that names an annotation uses the same fallback.
            if (Strings.isNullOrEmpty(name))
                name = AstNodeNames.getSimpleName(annotation);
            annotationNames.add(name);
        }
        method.setAnnotations(annotationNames);
        if (annotationNames.contains("MetaProperty")) {
            // A method whose return type text is empty produces no attribute.
            if (Strings.isNullOrEmpty(method.getType())) {
                return;
            }
            // Only names with something after the get prefix qualify: getTotal does, get alone
            // does not. The attribute name comes from the method model's getAttrName.
            if (method.getName().startsWith("get") && method.getName().length() > 3) {
                // add attribute metaProperty with transient: true
                AttributeModel metaProp = new AttributeModel();
                metaProp.setName(method.getAttrName());
                // The type keeps the package part parsed from the return type, which
                // method.setType dropped.
                metaProp.setType(new SimpleType(className.getPackageName(), className.getSimpleName(), ""));

                // The field annotation handling runs first, so the four settings below override
                // anything it set, such as createField true from Transient.
                for (AstNode annotation : annotations) {
                    applyFieldAnnotation(metaProp, annotation, annotations);
                }
                metaProp.setCreateField(false);
                metaProp.setTransient(true);
                metaProp.setMetaProperty(true);
                metaProp.setMappingType(MappingType.DATATYPE);
                // Added directly, without the annotation-presence and persistence checks that
                // visitVariableDef applies to fields.
                entity.getAttributes().add(metaProp);
            }
        }
    }

    /**
     * Resets the entity interface flags and sets those of the interfaces
     * the class implements.
     */
    @Override
    public void visitImplementsClause(AstNode node, VisitOrder order) {
        // Only the opening visit is used.
        if (order == VisitOrder.CLOSING_VISIT) {
            return;
        }
        // Only the top-level class's clause counts, so an implements clause on a nested class
        // cannot reset the entity's flags.
        if (node.getParent() != classNode) {
            return;
        }
        entity.setVersioned(false);
        entity.setUpdatable(false);
        entity.setCreatable(false);
        entity.setHasUuid(false);
        entity.setSoftDelete(false);

        // Each name token is compared with its exact text. Names outside the five cases leave
        // every flag cleared.
        List<AstNode> names = node.findChildren(TokenType.ofType(58));
        for (AstNode name : names) {
            switch (name.getText()) {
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

    @Override
    public void visitExtendsClause(AstNode node, VisitOrder order) {
        // There is no visit-order check here, so the same name is written on both the opening and
        // the closing visit.
        if (node.getParent() == classNode) {
            entity.setParentClassName(AstNodeNames.getName(node));
        }
    }

    @Override
    public void tearDown() {
        super.tearDown();
    }

    /**
     * Maps one annotation onto attr according to its name. Recognised names set model values; any
     * other name is stored as raw text by storeUnknownAnnotation. The attribute's unknown
     * parameters are then recorded for every annotation, whether recognised or not.
     */
    private void applyFieldAnnotation(AttributeModel attr, AstNode annotation, List<AstNode> annotations) {
        String name = AstNodeNames.getName(annotation);
        if (Strings.isNullOrEmpty(name))
            name = AstNodeNames.getSimpleName(annotation);

        switch (name) {
            case "Column":
            case "JoinColumn": {
                // A missing name argument stores an empty column, replacing any earlier value.
                AstNode c = findArgument(annotation, "name");
                if (c != AstNode.NONE) {
                    attr.setColumn(AstNodeNames.unquote(c.getText()));
                } else {
                    attr.setColumn("");
                }
                c = findArgument(annotation, "unique");
                if (c != AstNode.NONE && "true".equalsIgnoreCase(c.getText())) {
                    attr.setUnique(true);
                }
                // JoinColumn makes the attribute a many-to-one association unless an earlier
                // annotation already set the mapping or cardinality. A ManyToOne or OneToOne
                // processed later still overrides these values through applyRelation.
                if (!"Column".equals(name)) {
                    if (attr.getMappingType() == null || attr.getMappingType() == MappingType.DATATYPE) {
                        attr.setMappingType(MappingType.ASSOCIATION);
                    }
                    if (attr.getCardinality() == null) {
                        attr.setCardinality(Cardinality.MANY_TO_ONE);
                    }
                } else {
                    // When "length" is missing, the length defaults to 255. If the field also has
                    // @Lob, the length is left unset instead. @Lob is found by its name, falling
                    // back to the simple name.
                    c = findArgument(annotation, "length");
                    if (c != AstNode.NONE) {
                        attr.setLength(c.getText());
                    } else {
                        //check @Lob
                        boolean skip = false;
                        for (AstNode anno : annotations) {
                            String annoName = AstNodeNames.getName(anno);
                            if (Strings.isNullOrEmpty(annoName))
                                annoName = AstNodeNames.getSimpleName(anno);
                            if ("Lob".equals(annoName)) {
                                skip = true;
                                break;
                            }
                        }

                        if (!skip) {
                            // no explicit length defined
                            attr.setLength(String.valueOf(255));
                        }
                    }

                    // Precision and scale default to 19 and 2. A value that is not an integer
                    // literal, such as a constant name, makes Integer.parseInt throw
                    // NumberFormatException.
                    c = findArgument(annotation, "precision");
                    if (c != AstNode.NONE) {
                        attr.setPrecision(Integer.parseInt(c.getText()));
                    } else {
                        attr.setPrecision(19);
                    }

                    c = findArgument(annotation, "scale");
                    if (c != AstNode.NONE) {
                        attr.setScale(Integer.parseInt(c.getText()));
                    } else {
                        attr.setScale(2);
                    }
                }
                // Only an explicit nullable=false marks the field mandatory; nullable=true leaves
                // an earlier mandatory setting in place.
                c = findArgument(annotation, "nullable");
                if (c != AstNode.NONE && "false".equalsIgnoreCase(c.getText())) {
                    attr.setMandatory(true);
                }
                // A missing columnDefinition clears any earlier value to null.
                c = findArgument(annotation, "columnDefinition");
                if (c != AstNode.NONE) {
                    attr.setColumnDefinition(AstNodeNames.unquote(c.getText()));
                } else {
                    attr.setColumnDefinition(null);
                }
                break;
            }
            case "OrderBy": {
                applyOrderBy(attr, annotation);
                break;
            }
            case "OneToOne": {
                applyRelation(attr, annotation, Cardinality.ONE_TO_ONE);
                break;
            }
            case "ManyToOne": {
                applyRelation(attr, annotation, Cardinality.MANY_TO_ONE);
                break;
            }
            case "OneToMany": {
                applyRelation(attr, annotation, Cardinality.ONE_TO_MANY);
                break;
            }
            case "ManyToMany": {
                applyRelation(attr, annotation, Cardinality.MANY_TO_MANY);
                break;
            }
            case "MapsId":
                attr.setMapsId(true);
                break;
            // The first value's text must match a TemporalType constant exactly; otherwise valueOf
            // throws IllegalArgumentException.
            case "Temporal": {
                AstNode valueExpr = AstNodeNames.getFirstValue(annotation);
                if (valueExpr != AstNode.NONE) {
                    attr.setTemporalType(TemporalType.valueOf(AstNodeNames.getValueText(valueExpr)));
                }
                break;
            }
            // Actions are copied into an insertion-ordered set, so a repeated action is kept only
            // once.
            case "Lookup": {
                AstNode valueExpr = AstNodeNames.getAttributeValue(annotation, "type");
                if (valueExpr != AstNode.NONE) {
                    attr.setLookupType(LookupType.of(AstNodeNames.getValueText(valueExpr)));
                }
                // get actions
                Collection<String> actions = AstNodeNames.getAttributeValues(annotation, "actions");
                attr.setLookupActions(new LinkedHashSet<>(actions));

                break;
            }
            case "CaseConversion": {
                applyConversion(attr, annotation);
                break;
            }
            // Id and EmbeddedId both make the field mandatory and an identifier; EmbeddedId also
            // switches the mapping to embedded.
            case "Id":
                attr.setMandatory(true);
                attr.setId(true);
                break;
            case "EmbeddedId":
                attr.setMandatory(true);
                attr.setId(true);
                attr.setMappingType(MappingType.EMBEDDED);
                break;
            case "OnDelete": {
                AstNode valueExpr = AstNodeNames.getFirstValue(annotation);
                if (valueExpr != AstNode.NONE) {
                    attr.setOnDelete(DeleteAction.valueOf(AstNodeNames.getValueText(valueExpr)));
                }
                break;
            }
            case "OnDeleteInverse": {
                AstNode valueExpr = AstNodeNames.getFirstValue(annotation);
                if (valueExpr != AstNode.NONE) {
                    attr.setOnDeleteInverse(DeleteAction.valueOf(AstNodeNames.getValueText(valueExpr)));
                }
                break;
            }
            // Both names map to COMPOSITION, and applyRelation keeps that value instead of
            // replacing it with ASSOCIATION.
            case "Aggregation":
            case "Composition":
                attr.setMappingType(MappingType.COMPOSITION);
                break;
            // The field stays in the model with createField set but stops being persistent, so
            // visitVariableDef drops it unless it is also a meta property.
            case "Transient":
                attr.setTransient(true);
                attr.setPersistent(false);
                attr.setCreateField(true);
                break;
            case "Version":
                // The version field is read-only unless the project's base-projects group is one
                // that ProjectGroupUtils recognises.
                attr.setReadOnly(!ProjectGroupUtils.isBaseProjectsGroup(context.getBaseProjectsGroup()));
                break;
            case "Embedded":
                attr.setMappingType(MappingType.EMBEDDED);
                break;
            case "EmbeddedParameters": {
                AstNode c = findArgument(annotation, "nullAllowed");
                if (c != AstNode.NONE && "false".equalsIgnoreCase(c.getText())) {
                    attr.setEmbeddedParamNullAllowed(false);
                }
                break;
            }
            case "MetaProperty": {
                attr.setMetaProperty(true);
                // The mandatory value is parsed with Boolean.valueOf, so any text other than true,
                // ignoring case, gives false.
                AstNode c = findArgument(annotation, "mandatory");
                if (c != AstNode.NONE) {
                    attr.setMandatory(Boolean.valueOf(c.getText()));
                }
                applyDatatype(attr, annotation);
                applyRelatedProperties(attr, annotation);
                break;
            }
            case "EmbeddedMapping": {
                AstNode valueExpr = findArgument(annotation, "nullIndicatorAttributeName");
                if (valueExpr != AstNode.NONE) {
                    attr.setNullIndicatorAttributeName(AstNodeNames.unquote(valueExpr.getText()));
                }
                break;
            }
            case "AttributeOverrides": {
                // The parsed overrides are merged into the existing map, so repeated annotations
                // accumulate. The parser is called with false here and with true for
                // AssociationOverrides.
                attr.getAttributeOverrides().putAll(overrideParser.overridesMap(annotation, false));
                break;
            }
            case "AssociationOverrides": {
                attr.getAttributeOverrides().putAll(overrideParser.overridesMap(annotation, true));
                break;
            }
            case "JoinColumns": {
                attr.getJoinColumns().putAll(overrideParser.joinColumnsMap(annotation));
                // JoinColumns forces the attribute to be persistent, even inside a meta class.
                attr.setPersistent(true);
                break;
            }
            case "JoinTable": {
                // JoinTable marks the attribute as the owning side. joinColumns and
                // inverseJoinColumns each allow at most one nested JoinColumn; two or more throw
                // UnsupportedOperationException, which aborts the visit of this field.
                attr.setOwner(true);
                JoinTable joinTable = new JoinTable();
                AstNode c = findArgument(annotation, "name");
                if (c != AstNode.NONE) {
                    joinTable.setName(AstNodeNames.unquote(c.getText()));
                } else {
                    joinTable.setName("");
                }
                // findArgument returns the value node, so its parent is searched for JoinColumn
                // nodes. The parent of each JoinColumn name node is the annotation that
                // buildJoinColumn reads.
                AstNode joinColumnsValue = findArgument(annotation, "joinColumns").getParent();
                List<AstNode> joinColumns = joinColumnsValue.childrenOfType(TokenType.ofName("JoinColumn"));
                if (joinColumns.size() > 1) {
                    throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
                } else if (joinColumns.size() == 1) {
                    AstNode annotation1 = joinColumns.get(0).getParent();
                    JoinColumnInfo joinColumnInfo = buildJoinColumn(annotation1);
                    joinTable.setJoinColumn(joinColumnInfo);
                }

                AstNode inverseJoinColumnsValue = findArgument(annotation, "inverseJoinColumns").getParent();
                List<AstNode> inverseJoinColumns = inverseJoinColumnsValue.childrenOfType(TokenType.ofName("JoinColumn"));
                if (inverseJoinColumns.size() > 1) {
                    throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
                } else if (inverseJoinColumns.size() == 1) {
                    AstNode annotation1 = inverseJoinColumns.get(0).getParent();
                    JoinColumnInfo inverseJoinColumnInfo = buildJoinColumn(annotation1);
                    joinTable.setInverseJoinColumn(inverseJoinColumnInfo);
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
                // The constraint carries the annotation's own name, so Past, Future and NotNull
                // share one class and differ only by that name.
                BaseConstraint constraint = new BaseConstraint(name, true);
                applyMessage(constraint, annotation);

                attr.getConstraints().add(constraint);
                break;
            }
            case "Min":
            case "Max": {
                MinMaxConstraint constraint = new MinMaxConstraint(name, true);
                applyMessage(constraint, annotation);
                // A positional value is looked for first as a node of type 137 under the
                // annotation, then as a named value argument. Long.valueOf needs a plain integer
                // literal, so @Min(5) gives 5.
                AstNode valueExpr = AstNodeNames.findByType(annotation, 137);
                if (valueExpr == AstNode.NONE) {
                    valueExpr = findArgument(annotation, "value");
                }
                if (valueExpr != AstNode.NONE) {
                    constraint.setValue(Long.valueOf(valueExpr.getText()));
                }
                attr.getConstraints().add(constraint);
                break;
            }
            case "Size":
            case "Length": {
                SizeConstraint constraint = new SizeConstraint(name, true);
                applyMessage(constraint, annotation);
                // min and max are each optional; a missing bound stays unset in the constraint.
                AstNode min = findArgument(annotation, "min");
                if (min != AstNode.NONE) {
                    constraint.setMin(Integer.valueOf(min.getText()));
                }
                AstNode max = findArgument(annotation, "max");
                if (max != AstNode.NONE) {
                    constraint.setMax(Integer.valueOf(max.getText()));
                }
                attr.getConstraints().add(constraint);
                break;
            }
            case "DecimalMin":
            case "DecimalMax": {
                DecimalConstraint constraint = new DecimalConstraint(name, true);
                applyMessage(constraint, annotation);
                // This uses the same lookup as Min and Max but for node type 139. The text is
                // unquoted and kept as a string, so "0.5" is stored as 0.5.
                AstNode valueExpr = AstNodeNames.findByType(annotation, 139);
                if (valueExpr == AstNode.NONE) {
                    valueExpr = findArgument(annotation, "value");
                }
                if (valueExpr != AstNode.NONE) {
                    constraint.setValue(AstNodeNames.unquote(valueExpr.getText()));
                }
                attr.getConstraints().add(constraint);
                break;
            }
            case "Pattern":
            case "Email": {
                PatternConstraint constraint = new PatternConstraint(name, true);
                applyMessage(constraint, annotation);
                AstNode regexpExpr = findArgument(annotation, "regexp");
                if (regexpExpr != AstNode.NONE) {
                    // A blank regexp is stored as null. Otherwise Java escapes are undone, so the
                    // source literal "\\d+" becomes the regex \d+.
                    String value = extractText(regexpExpr);
                    constraint.setRegexp(org.apache.commons.lang.StringUtils.isBlank(value) ? null : StringEscapeUtils.unescapeJava(value));
                }
                attr.getConstraints().add(constraint);
                break;
            }
            case "Digits": {
                DigitsConstraint constraint = new DigitsConstraint(name, true);
                applyMessage(constraint, annotation);
                AstNode integer = findArgument(annotation, "integer");
                if (integer != AstNode.NONE) {
                    constraint.setInteger(Integer.valueOf(integer.getText()));
                }
                AstNode fraction = findArgument(annotation, "fraction");
                if (fraction != AstNode.NONE) {
                    constraint.setFraction(Integer.valueOf(fraction.getText()));
                }
                attr.getConstraints().add(constraint);
                break;
            }
            case "CurrencyValue":
                // A missing currency argument leaves the earlier value in place.
                AstNode locale = findArgument(annotation, "currency");
                if (locale != AstNode.NONE) {
                    attr.setCurrencyValue(AstNodeNames.unquote(locale.getText()));
                }
                break;
            case "NumberFormat" :
                // The pattern, decimal separator and grouping separator are each optional and
                // applied independently.
                AstNode pattern = findArgument(annotation, "pattern");
                if (pattern != AstNode.NONE) {
                    attr.setNumberFormat(AstNodeNames.unquote(pattern.getText()));
                }
                AstNode decimalSep = findArgument(annotation, "decimalSeparator");
                if (decimalSep != AstNode.NONE) {
                    attr.setDecimalSep(AstNodeNames.unquote(decimalSep.getText()));
                }
                AstNode groupSep = findArgument(annotation, "groupingSeparator");
                if (groupSep != AstNode.NONE) {
                    attr.setGroupSep(AstNodeNames.unquote(groupSep.getText()));
                }
                break;
            default:
                // Unrecognised annotations are stored as raw source text, keyed by their name.
                storeUnknownAnnotation(attr, annotation, name);
                break;
        }
        // This only records something when a handler is registered under this annotation name.
        storeUnknownParams(attr, annotation, name);
    }

    /**
     * CaseConversion without a type argument defaults to UPPER.
     */
    private void applyConversion(AttributeModel attr, AstNode annotation) {
        AstNode c = AstNodeNames.getAttributeValue(annotation, "type");
        if (c == AstNode.NONE) {
            attr.setConversionType(ConversionType.UPPER);
        } else {
            attr.setConversionType(ConversionType.of(AstNodeNames.getValueText(c)));
        }
    }

    /**
     * Parses every parameter of the annotation from the source and keeps those that the registered
     * handler does not list as known for this attribute, in the parsed map's iteration order. An
     * entry is written even when nothing is unknown, leaving an empty map under that name.
     */
    private void storeUnknownParams(AttributeModel attr, AstNode annotation, String name) {
        Map<String, String> attrMap = AstNodeNames.getAttributeMap(annotation, new StringBuilder(entity.getSource()));
        AnnotationHandler handler = annotationHandlers.get(name);
        if (handler != null) {
            Map<String, String> m = new LinkedHashMap<>();
            attrMap.entrySet()
                   .stream().filter(entry -> !handler.knownParams(attr).contains(entry.getKey()))
                            .forEach(entry -> m.put(entry.getKey(), entry.getValue()));
            attr.getAnnotationUnknownParams().put(name, m);
        }
    }

    /**
     * Lob is skipped because the Column case already handles it. Any other annotation's source
     * slice is stored under its name, and a later annotation with the same name replaces the
     * earlier one.
     */
    private void storeUnknownAnnotation(AttributeModel attr, AstNode annotation, String name) {
        if ("Lob".equals(name)) {
            return;
        }

        String src = entity.getSource();
        SourceRange range = annotation.range(src);
        int start = range.getStart();
        int end = range.getEnd();
        // A start of 0, or a range that is empty or reversed, is treated as having no source, and
        // nothing is stored.
        if (start <= 0 || start >= end) {
            return; // no usable source range
        }
        // Moves end back over trailing whitespace, so "@Foo(1)" followed by a newline and spaces
        // is stored as "@Foo(1)".
        for (char ch = src.charAt(end - 1); Character.isWhitespace(ch); ch = src.charAt(end - 1)) {
            end--;
        }
        String text = src.substring(start, end);
        attr.getUnknownAnnotations().put(name, text);
    }

    /**
     * The message is set, unquoted, only when a message argument exists.
     */
    private void applyMessage(BaseConstraint constraint, AstNode annotation) {
        AstNode messageNode = findArgument(annotation, "message");
        if (messageNode != AstNode.NONE) {
            constraint.setMessage(AstNodeNames.unquote(messageNode.getText()));
        }
    }

    /**
     * For a node of type 125, the unquoted texts of its type-139 descendants are joined in order;
     * any other node is simply unquoted. A type-125 node with type-139 children "a" and "b" gives
     * ab.
     */
    private String extractText(AstNode chain) {
        if (chain.getType() == 125) {
            StringBuilder builder = new StringBuilder();
            appendText(chain, builder);
            return builder.toString();
        }
        return AstNodeNames.unquote(chain.getText());
    }

    /**
     * Recurses into type-125 children and appends type-139 children; children of other types are
     * skipped.
     */
    private void appendText(AstNode chain, StringBuilder sb) {
        List<AstNode> children = chain.getChildren();
        for (AstNode child : children) {
            if (child.getType() == 125) {
                appendText(child, sb);
            } else if (child.getType() == 139) {
                sb.append(AstNodeNames.unquote(child.getText()));
            }
        }
    }

    /**
     * The related names replace any earlier set, keeping source order and dropping duplicates.
     */
    private void applyRelatedProperties(AttributeModel attr, AstNode annotation) {
        Collection<String> relatedProps = AstNodeNames.getAttributeValues(annotation, "related");
        attr.setMetaPropertyRelatedProperties(new LinkedHashSet<>(relatedProps));
    }

    /**
     * Two node shapes are accepted: type 59 with exactly two children, where the first child's
     * text is taken, and type 139, which is unquoted. Any other shape leaves the datatype unset.
     */
    private void applyDatatype(AttributeModel attr, AstNode annotation) {
        AstNode datatype = findArgument(annotation, "datatype");
        if (datatype != AstNode.NONE) {
            int type = datatype.getType();
            if (type == 59
                && datatype.getChildren().size() == 2) {
                attr.setMetaPropertyDatatype(datatype.getChildren().get(0).getText());
            } else if (type == 139) {
                attr.setMetaPropertyDatatype(AstNodeNames.unquote(datatype.getText()));
            }
        }
    }

    /**
     * The value is read positionally first, then as a named value argument. Every double quote is
     * removed, not just the outer pair. Without a value, the order defaults to id.
     */
    private void applyOrderBy(AttributeModel attr, AstNode annotation) {
        AstNode value = AstNodeNames.getValue(annotation);
        if (value == AstNode.NONE) {
            value = findArgument(annotation, "value");
        }
        if (value != AstNode.NONE) {
            attr.setOrderBy(value.getText().replaceAll("\"", ""));
        } else {
            attr.setOrderBy("id");
        }
    }

    /**
     * Reads name and referencedColumnName from the nested JoinColumn annotation and unquotes each.
     */
    private JoinColumnInfo buildJoinColumn(AstNode annotation) {
        JoinColumnInfo joinColumnInfo = new JoinColumnInfo();
        AstNode name = findArgument(annotation, "name");
        joinColumnInfo.setName(AstNodeNames.unquote(name.getText()));
        AstNode refColumnName = findArgument(annotation, "referencedColumnName");
        joinColumnInfo.setReferencedColumnName(AstNodeNames.unquote(refColumnName.getText()));
        return joinColumnInfo;
    }

    /**
     * Indexes are cleared before parsing, so a Table annotation replaces earlier ones, and a Table
     * without indexes leaves the list empty. columnList is split on commas and trimmed, so "a, b
     * ,a" gives the ordered set [a, b]. A blank index name is kept, but a warning is logged.
     */
    private void buildIndexes(AstNode annotation) {
        entity.getIndexes().clear();

        AstNode indexes = findArgument(annotation, "indexes");
        if (indexes == AstNode.NONE) {
            return;
        }
        // Index nodes are searched from the Table annotation node, and the parent of each Index
        // node is read as the Index annotation.
        List<AstNode> indexAnnotations = annotation.childrenOfType(TokenType.ofName("Index"));
        for (AstNode anIndexAnnotation : indexAnnotations) {

            AstNode indexAnnotation = anIndexAnnotation.getParent();
            String indexName = AstNodeNames.unquote(Strings.nullToEmpty(findArgument(indexAnnotation, "name").getText()));
            String columnList = AstNodeNames.unquote(findArgument(indexAnnotation, "columnList").getText());
            LinkedHashSet<String> columns = Arrays.stream(StringUtils.split(columnList, ","))
                    .map(StringUtils::trim)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            IndexInfo indexInfo = new IndexInfo(indexName, columns, false);
            entity.getIndexes().add(indexInfo);
            if (org.apache.commons.lang.StringUtils.isBlank(indexName)) {
                logger.warn("Name for an index is empty. Check entity: " + entity.getFqn());
            }
        }
    }

    /**
     * Works like buildIndexes, but produces unique entries. Column names come from the type-28
     * children of the columnNames argument's parent and are unquoted, so duplicates collapse while
     * source order is kept.
     */
    private void buildUniqueConstraints(AstNode annotation) {
        entity.getUniqueConstraints().clear();

        AstNode uniqueConstraints = findArgument(annotation, "uniqueConstraints");
        if (uniqueConstraints == AstNode.NONE) {
            return;
        }

        List<AstNode> uniqueConstraintAnnotations = annotation.childrenOfType(TokenType.ofName("UniqueConstraint"));
        for (AstNode uniqueConstraintAnnotation : uniqueConstraintAnnotations) {
            AstNode anAnnotation = uniqueConstraintAnnotation.getParent();
            String indexName = AstNodeNames.unquote(findArgument(anAnnotation, "name").getText());
            List<AstNode> columnNameNodes = findArgument(anAnnotation, "columnNames").getParent().childrenOfType(TokenType.ofType(28));
            LinkedHashSet<String> columnNames = new LinkedHashSet<>();
            for (AstNode columnName : columnNameNodes) {
                columnNames.add(AstNodeNames.unquote(AstNodeNames.getValue(columnName).getText()));
            }
            IndexInfo indexInfo = new IndexInfo(indexName, columnNames, true);
            entity.getUniqueConstraints().add(indexInfo);
            if (org.apache.commons.lang.StringUtils.isBlank(indexName)) {
                logger.warn("Name for a unique index is empty. Check entity: " + entity.getFqn());
            }
        }
    }

    /**
     * Maps each AttributeOverride name to the column name in its Column, reached by a fixed path:
     * the column argument's parent, its name child, two first-child steps, then the next sibling.
     * Nodes go through a HashSet, and a repeated name keeps the last value put.
     */
    private Map<String, String> buildAttributeOverrides(AstNode annotation) {
        Map<String, String> overrides = new HashMap<>();

        HashSet<AstNode> attributeOverridesNodes = new HashSet<>(annotation.childrenOfType(TokenType.ofName("AttributeOverride")));
        Iterator<AstNode> aoIterator = attributeOverridesNodes.iterator();
        while (aoIterator.hasNext()) {
            AstNode aoNode = aoIterator.next();
            AstNode annotationsNode = aoNode.getParent();
            if (annotationsNode == AstNode.NONE)
                continue;

            AstNode nameNode = findArgument(annotationsNode, "name");
            AstNode columnNode = findArgument(annotationsNode, "column");
            AstNode fieldNode = columnNode.getParent().findChild(TokenType.ofName("name")).getFirstChild().getFirstChild();

            AstNode field = fieldNode.getNextSibling();

            String n = AstNodeNames.unquote(nameNode.getText());
            String col = AstNodeNames.unquote(field.getText());
            overrides.put(n, col);
        }
        return overrides;
    }

    /**
     * Fills cardinality, fetch type, ownership, target entity and optionality from one relation
     * annotation. A composition mapping set earlier is kept; any other mapping becomes an
     * association.
     */
    private void applyRelation(AttributeModel attr, AstNode annotation, Cardinality cardinality) {
        if (cardinality == null) {
            return;
        }

        if (attr.getMappingType() != MappingType.COMPOSITION) {
            attr.setMappingType(MappingType.ASSOCIATION);
        }

        attr.setCardinality(cardinality);

        // The fetch text must match a FetchType constant. Without it, the default comes from
        // FetchType.forCardinality.
        AstNode c = findArgument(annotation, "fetch");
        if (c != AstNode.NONE) {
            attr.setFetchType(FetchType.valueOf(AstNodeNames.getValueText(c)));
        } else {
            attr.setFetchType(FetchType.forCardinality(cardinality));
        }
        // mappedBy marks the inverse side, and a OneToOne without it becomes the owner. Other
        // cardinalities without mappedBy leave ownership as it was, so an earlier JoinTable's
        // owner flag survives.
        c = findArgument(annotation, "mappedBy");
        if (c != AstNode.NONE) {
            attr.setMappedBy(AstNodeNames.unquote(c.getText()));
        } else if (cardinality == Cardinality.ONE_TO_ONE) {
            attr.setOwner(true);
        }

        // Only single-valued relations read targetEntity, printed as written in the source.
        // Without it, the target is cleared to null.
        if (cardinality == Cardinality.MANY_TO_ONE
                || cardinality == Cardinality.ONE_TO_ONE) {
            c = findArgument(annotation, "targetEntity");
            if (c == AstNode.NONE) {
                attr.setTargetEntityFqn(null);
            } else {
                StringBuilder sb = new StringBuilder();
                AstPrinter printer = new AstPrinter(sb);
                AstNodeNames.printTo(c, printer);
                attr.setTargetEntityFqn(sb.toString());
            }
        }

        // optional is inverted into mandatory. optional=false gives mandatory true, and so does
        // any text other than true, because Boolean.valueOf returns false for it.
        c = findArgument(annotation, "optional");
        if (c != AstNode.NONE) {
            attr.setMandatory(!Boolean.valueOf(c.getText()));
        }
    }

    /**
     * Applies one class-level annotation by name. Names without a case are ignored and, unlike
     * field annotations, leave no record.
     */
    private void applyClassAnnotation(AstNode annotation) {
        String name = AstNodeNames.getName(annotation);
        if (Strings.isNullOrEmpty(name))
            name = AstNodeNames.getSimpleName(annotation);

        switch (name) {
            case "Entity": {
                // Entity marks the model persistent and takes the entity name from the name
                // argument.
                entity.setPersistentEntity(true);
                AstNode c = findArgument(annotation, "name");
                entity.setName(AstNodeNames.unquote(c.getText()));
                break;
            }
            case "MetaClass": {
                AstNode c = findArgument(annotation, "name");
                entity.setName(AstNodeNames.unquote(c.getText()));
                entity.setMetaClass(true);
                // assume this entity is not persistent by default
                entity.setPersistentEntity(false);
                break;
            }
            case "Table": {
                AstNode c = findArgument(annotation, "name");
                // The Table annotation also rebuilds the index and unique-constraint lists, each
                // of which is cleared first.
                entity.setTable(AstNodeNames.unquote(c.getText()));

                buildIndexes(annotation);
                buildUniqueConstraints(annotation);
                break;
            }
            case "PrimaryKeyJoinColumn": {
                AstNode c = findArgument(annotation, "name");
                if (c != AstNode.NONE) {
                    entity.setPrimaryKeyJoinColumnName(AstNodeNames.unquote(c.getText()));
                }
                c = findArgument(annotation, "referencedColumnName");
                if (c != AstNode.NONE) {
                    entity.setPrimaryKeyReferencedColumnName(AstNodeNames.unquote(c.getText()));
                }
                break;
            }
            case "AttributeOverrides": {
                entity.getAttributeOverrides().putAll(overrideParser.overridesMap(annotation, false));
                break;
            }
            case "Embeddable":
                entity.setEmbeddable(true);
                break;
            case "DiscriminatorValue": {
                // DiscriminatorValue and NamePattern both read the single positional value and
                // unquote it.
                AstNode valueExpr = AstNodeNames.getValue(annotation);
                if (valueExpr != AstNode.NONE) {
                    entity.setDiscriminator(AstNodeNames.unquote(valueExpr.getText()));
                }
                break;
            }
            case "NamePattern": {
                AstNode valueExpr = AstNodeNames.getValue(annotation);
                if (valueExpr != AstNode.NONE) {
                    entity.setNamePattern(AstNodeNames.unquote(valueExpr.getText()));
                }
                break;
            }
            case "DiscriminatorColumn": {
                // The column name defaults to DTYPE. The discriminatorType is read as the first
                // child of the node after the argument value and must match a DiscriminatorType
                // constant exactly.
                AstNode valueExpr = findArgument(annotation, "name");
                if (valueExpr != AstNode.NONE) {
                    entity.setDiscriminatorColumnName(AstNodeNames.unquote(valueExpr.getText()));
                } else {
                    entity.setDiscriminatorColumnName("DTYPE");
                }
                valueExpr = findArgument(annotation, "discriminatorType");
                if (valueExpr != AstNode.NONE) {
                    AstNode c = valueExpr.getNextSibling();
                    AstNode value = c.getFirstChild();
                    entity.setDiscriminatorType(DiscriminatorType.valueOf(value.getText()));
                } else {
                    entity.setDiscriminatorType(DiscriminatorType.getDefault());
                }
                break;
            }
            case "Inheritance": {
                // strategy is read by the same next-sibling path. Without a strategy, the
                // inheritance type is left unchanged.
                AstNode c = findArgument(annotation, "strategy");
                if (c != AstNode.NONE) {
                    AstNode n = c.getNextSibling();
                    AstNode strategy = n.getFirstChild();
                    entity.setInheritanceType(InheritanceType.valueOf(strategy.getText()));
                }
                break;
            }
            case "MappedSuperclass":
                entity.setMappedSuperclass(true);
                break;
            case "Extends":
                entity.setReplaceParent(true);
                break;
            case "Listeners":
                entity.setListeners(AstNodeNames.getListenerNames(annotation));
                break;
            case "SystemLevel":
                entity.setSystemLevel(true);
                break;
            case "DesignSupport": {
                // The unquoted value is parsed as JSON. A parse failure is logged and leaves the
                // earlier design support unchanged.
                AstNode valueExpr = AstNodeNames.getValue(annotation);
                if (valueExpr != AstNode.NONE) {
                    String value = AstNodeNames.unquote(valueExpr.getText());
                    try {
                        JSONObject designSupport = new JSONObject(value);
                        entity.setDesignSupport(designSupport);
                    } catch (JSONException jsonException) {
                        logger.error("Syntax error in the source string or a duplicated key, during parsing " +
                                "DesignSupport annotation. Entity: " + entity.getFqn(), jsonException);
                    }
                }
                break;
            }
        }
    }

    /**
     * Finds the child token named after the argument, takes its first child, and returns the next
     * sibling of that node's first child, which callers treat as the argument value. Callers
     * compare the result with AstNode.NONE to detect a missing argument.
     */
    @Nonnull
    private AstNode findArgument(AstNode node, String name) {
        AstNode indexesNode = node.findChild(TokenType.ofName(name));
        AstNode elist = indexesNode.getFirstChild();

        return elist.getFirstChild().getNextSibling();
    }

    /**
     * Tests modifier flag 64 on the node; visitVariableDef drops such fields before and after
     * annotation handling.
     */
    private boolean isTransient(AstNode node) {
        return AstNodeNames.hasFlag(node, 64);
    }

    /**
     * Tests modifier flag 39; visitVariableDef excludes fields that carry it from the model.
     */
    private static boolean isReadOnly(AstNode node) {
        return AstNodeNames.hasFlag(node, 39);
    }

    private static boolean isGenerated(AstNode node) {
        return AstNodeNames.hasFlag(node, 65);
    }
}
