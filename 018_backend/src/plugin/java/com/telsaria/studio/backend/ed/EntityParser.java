/*
 * Writes an in-memory Entity model back into the entity's Java source as PSI edits.
 * commitEntityToPsi runs one write command that first reconciles class-level annotations. It then
 * handles fields: unmatched ones are deleted, matched ones adjusted, missing ones generated with
 * annotations and accessors, and all are reordered. After that come @MetaProperty getters,
 * equals/hashCode, the superclass and the marker interfaces, and imports may be optimized at the
 * end. Generated members are built from string templates, parsed by the element factory and
 * shortened by the code style manager, while imports go through addImport. Many helpers also
 * update the entity's own method list, so the model and the source stay aligned between steps.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.PsiClassModificationHelper;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.annotation.Annotation;
import com.telsaria.studio.backend.ed.annotation.AnnotationHelper;
import com.telsaria.studio.backend.ed.annotation.attr.AssociationOverridesAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.AttributeOverridesAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.JoinColumnsAnnotation;
import com.telsaria.studio.backend.ed.annotation.attr.MetaPropertyAnnotation;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.common.model.annotation.JoinColumn;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.util.AttributeUtil;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.util.intellij.CubaPropertyUtil;
import com.siyeh.ig.fixes.SerialVersionUIDBuilder;
import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInsight.actions.OptimizeImportsProcessor;
import com.intellij.codeInsight.intention.AddAnnotationFix;
import com.intellij.lang.java.beans.PropertyKind;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.impl.light.LightClassReference;
import com.intellij.psi.impl.source.codeStyle.ImportHelper;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.ClassUtil;
import com.intellij.psi.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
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
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class EntityParser implements ProjectComponent, EntityWriter {

    /**
     * Template arguments: %1$s is the capitalized attribute name, %2$s the field name and %3$s the
     * type. For attribute "title" of type java.lang.String this yields "public java.lang.String
     * getTitle() { return title; }". generateGetter passes null as %2$s for method-based
     * attributes, which String.format prints as "null", giving a body of "return null;".
     */
    private static final String GETTER_TEMPLATE = "public %3$s get%1$s() { return %2$s; }";
    /**
     * Used only for the overridden Id setter, where %4$s is the parameter name "id" and %2$s the
     * field assigned, e.g. "public void setId(java.lang.String id) { this.id = id; }".
     */
    private static final String SETTER_TEMPLATE_INHERITED = "    public void set%1$s(%3$s %4$s) { this.%2$s = %4$s; }";
    /**
     * The enum field holds the enum's id, so the getter converts it through fromId of the enum
     * type given as %3$s and maps a null id to null.
     */
    private static final String ENUM_GETTER_TEMPLATE = "    public %3$s get%1$s() { return %2$s == null ? null : %3$s.fromId(%2$s); }";
    /**
     * Mirror of the enum getter: the setter stores getId() of the given enum value, or null when
     * the value is null, using the field name as the parameter name.
     */
    private static final String ENUM_SETTER_TEMPLATE = "    public void set%1$s(%3$s %2$s) { this.%2$s = %2$s == null ? null : %2$s.getId(); }";
    /**
     * The parameter is named like the field, so the body assigns through "this." to reach the
     * field, e.g. "public void setTitle(java.lang.String title) { this.title = title; }".
     */
    private static final String SETTER_TEMPLATE = "public void set%1$s(%3$s %2$s) { this.%2$s = %2$s; }";
    /**
     * %1$s is the class name used for the cast, %2$s the local variable name, and %3$s the chain
     * of Objects.equals terms that methodsToSource builds, already ending with a semicolon.
     */
    public static final String EQUALS_TEMPLATE = "@Override\n" +
        "    public boolean equals(Object o) {\n" +
        "        if (this == o) return true;\n" +
        "        if (o == null || getClass() != o.getClass()) return false;\n" +
        "        %1$s %2$s = (%1$s) o;\n" +
        "        return %3$s\n" +
        "    }";
    /**
     * %1$s receives the same field names as equals, joined with ", ", so both methods cover the
     * same fields.
     */
    public static final String HASH_CODE_TEMPLATE = "@Override\n" +
        "    public int hashCode() {\n" +
        "        return Objects.hash(%1$s);\n" +
        "    }";

    private static Logger log = Logger.getInstance(EntityParser.class);

    /**
     * Consulted in commitEntityTableAnnotation to decide whether a new write command is needed.
     */
    private Application application = ApplicationManager.getApplication();

    private Project project;
    private PsiElementFactory elementFactory;
    private JavaPsiFacade javaPsiFacade;
    /**
     * Every generated field, method and type element is shortened after creation, turning the
     * fully qualified names from the templates into simple names.
     */
    protected final JavaCodeStyleManager javaCodeStyleManager;
    /**
     * Read when generating fields to choose between protected and private access.
     */
    private final ProjectState projectConfigState;
    private final EntitySearch entitySearch;
    private final PsiClassModificationHelper psiClassModificationHelper;

    public EntityParser(Project project,
                        PsiElementFactory elementFactory,
                        JavaPsiFacade javaPsiFacade,
                        PluginProjectConfig pluginProjectConfig,
                        EntitySearch entitySearch,
                        PsiClassModificationHelper psiClassModificationHelper) {
        this.project = project;
        this.elementFactory = elementFactory;
        this.javaPsiFacade = javaPsiFacade;
        javaCodeStyleManager = JavaCodeStyleManager.getInstance(project);
        projectConfigState = pluginProjectConfig.getState();
        this.entitySearch = entitySearch;
        this.psiClassModificationHelper = psiClassModificationHelper;
    }

    /**
     * Map of attribute-level annotation handlers keyed by simple name. The code relies on
     * "Transient" and "MetaProperty" entries being present, and it fetches the map again on each
     * call instead of keeping it in a field.
     */
    private Map<String, Annotation> getAttrAnnotations() {
        return AnnotationHelper.getAttrAnnotations(project);
    }

    /**
     * Project-level service lookup; the service container creates the instance with the
     * constructor's collaborators.
     */
    public static EntityParser getInstance(Project project) {
        return ServiceManager.getService(project, EntityParser.class);
    }

    /**
     * Convenience form that also optimizes imports at the end.
     */
    public void commitEntityToPsi(Entity entity, PsiClass entityClass) {
        commitEntityToPsi(entity, entityClass, true);
    }

    /**
     * All edits happen in one write command, so they form one undo step. The order matters: fields
     * are settled before equals/hashCode reads which attributes have fields. Interfaces come last
     * because inserting an interface's implementation adds fields and re-sorts them after
     * fieldsToPsi has done its own sort.
     */
    public void commitEntityToPsi(Entity entity, PsiClass entityClass, boolean optimizeImports) {
        WriteCommandAction.writeCommandAction(project).run(() -> {
            PsiModifierList modifierList = entityClass.getModifierList();
            // Without a modifier list no annotation can be placed, so the whole commit is skipped,
            // not just the annotation step.
            if (modifierList == null)
                return;

            // Checking class annotations
            entityAnnotationsToPsi(entity, entityClass, modifierList);

            // Cleaning and inserting attributes
            fieldsToPsi(entity, entityClass);

            // Updating method-based attributes
            methodBasedAttributesToSource(entity, entityClass);

            // Updating methods
            methodsToSource(entity, entityClass);

            // Handling entity hierarchy
            parentToSource(entity, entityClass);

            //handle Versioned, Updatable, SoftDelete, Creatable and other interfaces
            interfacesToSource(entity, entityClass);

            // Runs after every step so the imports added by all of them are considered together;
            // passing false leaves the imports exactly as the steps added them.
            if (optimizeImports) {
                new OptimizeImportsProcessor(project, entityClass.getContainingFile())
                        .run();
            }
        });
    }

    public void commitEntityTableAnnotation(@NotNull Entity entity, @NotNull PsiClass entityClass) {
        if (application.isWriteAccessAllowed())
            updateTableAnnotation(entity, entityClass);
        else
            WriteCommandAction.writeCommandAction(project)
                    .withName("Writing " + entity.getName() + " @Table")
                    .run(() -> updateTableAnnotation(entity, entityClass));
    }

    /**
     * Each flag of the model adds or removes one interface; the order of the calls decides the
     * order in which their fields and methods are inserted.
     */
    private void interfacesToSource(Entity entity, PsiClass entityClass) {
        checkInterface(entity, entityClass, entity.isVersioned(), "com.telsaria.cuba.core.entity.Versioned");
        checkInterface(entity, entityClass, entity.isSoftDelete(), "com.telsaria.cuba.core.entity.SoftDelete");
        checkInterface(entity, entityClass, entity.isUpdatable(), "com.telsaria.cuba.core.entity.Updatable");
        checkInterface(entity, entityClass, entity.isCreatable(), "com.telsaria.cuba.core.entity.Creatable");
        checkInterface(entity, entityClass, entity.isHasUuid(), "com.telsaria.cuba.core.entity.HasUuid");
    }

    /**
     * The implementation's fields and methods are touched only when the helper reports that the
     * interface list actually changed. Committing with an unchanged flag therefore neither
     * duplicates members nor deletes them.
     */
    private void checkInterface(Entity entity, PsiClass entityClass, boolean checkbox, String name) {
        if (checkbox) {
            if (psiClassModificationHelper.addInterface(entityClass, name)) {
                insertImplementation(entity, entityClass, name);
            }
        } else {
            if (psiClassModificationHelper.removeInterface(entityClass, name)) {
                removeImplementation(entity, entityClass, name);
            }
        }
    }

    /**
     * The second argument tells the generator whether the entity is persistent. Fields go in first
     * because the MethodImpl overload of insertMethods places methods after the last field and
     * does nothing when the class has none.
     */
    private void insertImplementation(Entity entity, PsiClass entityClass, String name) {
        Implementation impl = ImplementationGenerator.implementInterface(name, !entity.isNonPersistent());
        insertFields(entity, entityClass, impl.getAttributesImplementation(), impl.getAttributes());
        insertMethods(entityClass, impl.getMethods().values());
        for (String anImport : impl.getImports()) {
            addImport(entityClass, anImport);
        }
    }

    /**
     * Removal is by name and in this class only. Every field named by the implementation is
     * deleted, and so is every method with one of its names, including all overloads, whatever its
     * body. The entity's attribute list is left as it is.
     */
    private void removeImplementation(Entity entity, PsiClass entityClass, String name) {
        Implementation impl = ImplementationGenerator.implementInterface(name, !entity.isNonPersistent());
        for (String fieldName : impl.getAttributes().keySet()) {
            PsiField field = entityClass.findFieldByName(fieldName, false);
            if (field != null)
                field.delete();
        }
        for (String methodName : impl.getMethods().keySet()) {
            PsiMethod[] methods = entityClass.findMethodsByName(methodName, false);
            for (PsiMethod method : methods) {
                method.delete();
            }
        }
    }

    /**
     * A field is inserted only when neither the class nor a superclass already declares that name,
     * since the search includes inherited fields. Only the fields inserted this way add their
     * attribute to the model. New fields are appended at the end first, and sortAttributes then
     * moves them into the model's attribute order.
     */
    private void insertFields(Entity entity, PsiClass entityClass,
                              Map<String, String> attributesImplementation,
                              Map<String, EntityAttribute> attributeList) {
        List<String> fieldsToInsert = new LinkedList<>();
        for (Map.Entry<String, String> attributeEntry : attributesImplementation.entrySet()) {
            if (entityClass.findFieldByName(attributeEntry.getKey(), true) == null) {
                fieldsToInsert.add(attributeEntry.getValue());
                EntityAttribute addedAttr = attributeList.get(attributeEntry.getKey());
                if (addedAttr != null) {
                    entity.getAttributes().add(addedAttr);
                }
            }
        }

        for (String fieldText : fieldsToInsert) {
            // The text is trimmed before parsing, and the class context lets names in the text
            // resolve during parsing.
            PsiField field = elementFactory.createFieldFromText(fieldText.trim(), entityClass.getContext());
            javaCodeStyleManager.shortenClassReferences(field);
            entityClass.add(field);
        }
        sortAttributes(entity, entityClass);
    }

    /**
     * Nothing happens without a parent. For a parent that is BaseGenericIdEntity with a composite
     * key type, the extends clause gets a type argument, e.g. "BaseGenericIdEntity<OrderKey>";
     * otherwise it becomes a plain reference to the parent class.
     */
    private void parentToSource(Entity entity, PsiClass entityClass) {
        if (entity.getParent() == null)
            return;
        Entity parent = entity.getParent();

        String compKeyQualifiedName = null;
        Entity compKeyType = entity.getCompKeyType();
        if (Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", parent.getFqn()) && compKeyType != null) {
            compKeyQualifiedName = compKeyType.getFqn();
        }
        PsiClass psiFileParent = getEntityPsiClass(parent);
        // If the parent's class cannot be found or the class has no extends list, the clause is
        // left unchanged and only a warning is logged.
        if (psiFileParent == null || entityClass.getExtendsList() == null) {
            log.warn("PsiClass not found for: " + parent.getFqn());
            return;
        }

        PsiJavaCodeReferenceElement[] currentSuperType = entityClass.getExtendsList().getReferenceElements();
        // Only a class that extends exactly one type is updated, and only when that type's
        // qualified name differs from the parent's. An unchanged parent keeps its existing
        // reference text and type arguments.
        if (currentSuperType.length == 1) {
            PsiJavaCodeReferenceElement parentPsiRef = currentSuperType[0];
            if (!Objects.equals(parentPsiRef.getQualifiedName(), psiFileParent.getQualifiedName())) {
                PsiElement replacement;
                if (compKeyQualifiedName != null) {
                    PsiClassType compKeyPsiType = elementFactory.createTypeByFQClassName(compKeyQualifiedName);
                    PsiClassType parentReferenceType = elementFactory.createType(psiFileParent, compKeyPsiType);
                    // A light reference carries the presentable generic text, so replace inserts
                    // the parameterized form, which a plain class reference element would not
                    // give.
                    replacement = new LightClassReference(PsiManager.getInstance(project), parentReferenceType.getPresentableText(), psiFileParent);
                } else {
                    replacement = elementFactory.createClassReferenceElement(psiFileParent);
                }
                parentPsiRef.replace(replacement);

                addImport(entityClass, psiFileParent.getQualifiedName());
                if (StringUtils.isNotBlank(compKeyQualifiedName)) {
                    addImport(entityClass, compKeyQualifiedName);
                }
            }
        }
    }

    /**
     * Generates equals and hashCode only when the model asks for them and at least one
     * non-transient attribute has a field. Transient attributes and method-based ones are left out
     * of both methods.
     */
    private void methodsToSource(Entity entity, PsiClass entityClass) {
        if (!entity.hasEqualsAndHashCode())
            return;

        Set<String> equalsFields = entity.getAttributes().stream()
                .filter(attribute -> !attribute.isTransient() && attribute.isCreateField())
                .map(EntityAttribute::getName)
                .collect(Collectors.toSet());

        // The set comes from Collectors.toSet, so the order of the compared fields follows set
        // iteration, not the model's attribute order.
        if (equalsFields.isEmpty())
            return;

        PsiMethod[] equalsMethods = entityClass.findMethodsByName("equals", false);
        PsiMethod[] hashCodeMethods = entityClass.findMethodsByName("hashCode", false);

        // If either method already exists nothing is generated. A hand-written method is never
        // overwritten, and a lone existing equals or hashCode does not get a generated partner.
        if (equalsMethods.length != 0 || hashCodeMethods.length != 0)
            return;

        List<String> methodsToInsert = new LinkedList<>();

        //equals
        String entityName = "entity";
        StringBuilder argsEquals = new StringBuilder();
        // For fields name and code the loop yields "Objects.equals(this.name, entity.name) &&\n
        // Objects.equals(this.code, entity.code);". The padding indents each continuation line,
        // and the last term gets the semicolon the template expects.
        for (Iterator<String> iterator = equalsFields.iterator(); iterator.hasNext(); ) {
            if (argsEquals.length() != 0) {
                argsEquals.append("                ");
            }
            String fieldName = iterator.next();
            argsEquals.append("Objects.equals(")
                    .append("this.")
                    .append(fieldName)
                    .append(", ")
                    .append(entityName)
                    .append(".")
                    .append(fieldName)
                    .append(")");
            if (iterator.hasNext()) {
                argsEquals.append(" &&\n");
            } else {
                argsEquals.append(";");
            }
        }
        String clsName = entity.getClassName();
        String equalsTemplate = String.format(EQUALS_TEMPLATE, clsName, entityName, argsEquals.toString());
        methodsToInsert.add(equalsTemplate);

        //hashCode
        String args = Joiner.on(", ").join(equalsFields);
        String hashCodeTemplate = String.format(HASH_CODE_TEMPLATE, args);
        methodsToInsert.add(hashCodeTemplate);

        // Always true at this point, since both templates were added; java.util.Objects is
        // imported because both bodies use it.
        if (!methodsToInsert.isEmpty()) {
            insertMethods(entityClass, methodsToInsert);
            addImport(entityClass, Objects.class.getName());
        }
    }

    /**
     * Reconciles getters annotated with MetaProperty against transient attributes that have no
     * field. Getters whose property is gone from the model are deleted, matching ones are
     * adjusted, and missing ones are generated with their Transient and MetaProperty annotations.
     */
    private void methodBasedAttributesToSource(Entity entity, PsiClass entityClass) {
        Set<String> imports = new TreeSet<>();

        List<PsiMethod> currentTransientAttributes = new ArrayList<>();
        for (PsiMethod method : entityClass.getMethods()) {
            // Only methods whose name starts with "get" and that carry the MetaProperty annotation
            // count as method-based attributes; no other method is touched here.
            if (StringUtils.startsWith(method.getName(), "get") && MetadataUtil.hasAnnotation(method, "com.telsaria.chile.core.annotations.MetaProperty")) {
                currentTransientAttributes.add(method);
            }
        }

        List<EntityAttribute> methodsToAdd = entity.getAttributes().stream()
                .filter(a -> a.isTransient() && !a.isCreateField())
                .collect(Collectors.toList());

        // Returns before any PSI work when there is nothing on either side.
        if (currentTransientAttributes.isEmpty() && methodsToAdd.isEmpty())
            return;

        Map<String, PsiMethod> currentTransientAttributesByPropertyName = new LinkedHashMap<>();
        // Keys are bean property names taken from the getters, e.g. getFullName gives fullName, so
        // they can be matched to attribute names. When two getters give the same name, the later
        // one wins.
        currentTransientAttributes.forEach(currentTransientAttribute ->
                currentTransientAttributesByPropertyName.put(
                        PropertyUtil.getPropertyName(currentTransientAttribute),
                        currentTransientAttribute));


        // Collectors.toMap throws IllegalStateException if two such attributes share a name, so
        // the model must keep names unique.
        Map<String, EntityAttribute> methodsToAddByName = methodsToAdd.stream()
                .collect(Collectors.toMap(EntityAttribute::getName, Function.identity()));


        Set<PsiMethod> toRemove = new LinkedHashSet<>();
        Map<EntityAttribute, PsiMethod> toModify = new LinkedHashMap<>();

        // An existing getter with a matching attribute is kept for updating; every other one is
        // queued for deletion.
        currentTransientAttributesByPropertyName.forEach((name, psiMethod) -> {
            EntityAttribute metaProperty = methodsToAddByName.get(name);
            if (metaProperty == null) {
                toRemove.add(psiMethod);
            } else {
                toModify.put(metaProperty, psiMethod);
            }
        });

        // Modifications run before deletions and insertions; the imports they need go into the
        // shared set, which is applied at the end.
        toModify.forEach((metaProperty, getter) -> modifyMethodBasedAttribute(entity, metaProperty, getter, imports));


        // The names of deleted getters are remembered so the model's method list can be pruned to
        // match.
        HashSet<String> deletedMethods = new HashSet<>();

        toRemove.forEach(it -> {
            it.delete();
            deletedMethods.add(it.getName());
        });

        // Only model methods marked with the Transient annotation are dropped, so a regular method
        // that shares a deleted getter's name stays in the model.
        entity.getMethods().removeIf(it -> deletedMethods.contains(it.getName()) && it.getAnnotations().contains("Transient"));


        List<String> implementations = new LinkedList<>();
        // Only attributes without a matching getter get a new one; the generated Method is added
        // to the model unless an equal one is already there.
        for (String attributeName : methodsToAddByName.keySet()) {
            if (!currentTransientAttributesByPropertyName.containsKey(attributeName)) {
                EntityAttribute attribute = methodsToAddByName.get(attributeName);
                MethodImpl getterImpl = generateGetter(entity, attribute);
                Method methodStudio = getterImpl.getMethod();
                if (!entity.getMethods().contains(methodStudio)) {
                    entity.getMethods().add(methodStudio);
                }
                implementations.add(getterImpl.getImplementation());
                imports.addAll(getAttrAnnotations().get("Transient").getImports(attribute));
                imports.addAll(getAttrAnnotations().get("MetaProperty").getImports(attribute));
            }
        }

        // This is the text overload, which inserts every getter after the last field without
        // checking for existing names.
        insertMethods(entityClass, implementations);

        // The TreeSet gives a sorted import order with no duplicates.
        for (String importToAdd : imports) {
            addImport(entityClass, importToAdd);
        }
    }

    /**
     * Brings an existing MetaProperty getter in line with its attribute: it renames the getter,
     * replaces its return type when the text differs, and synchronizes its annotations. Unknown
     * types and getters without a return type are left alone.
     */
    private void modifyMethodBasedAttribute(Entity entity, EntityAttribute entityAttribute,
                                            PsiMethod psiMethod, Collection<String> importsToAdd) {
        PsiType returnType = psiMethod.getReturnType();
        if (entityAttribute.isUnknownType() || returnType == null)
            return;

        // The current return type is read as canonical text and compared with the expected type
        // text. Any textual difference replaces the return type and queues the imports.
        String canonicalText = returnType.getCanonicalText();
        String oldMethodName = psiMethod.getName();
        // Builds the name with the JavaBean convention after making the attribute name a valid
        // identifier, e.g. fullName gives getFullName.
        String newMethodName = PropertyKind.GETTER.prefix + StringUtil.capitalizeWithJavaBeanConvention(StringUtil.sanitizeJavaIdentifier(entityAttribute.getName()));
        if (!oldMethodName.equals(newMethodName)) {
            psiMethod.setName(newMethodName);
        }
        Datatype type = entityAttribute.getType();
        String fqn;
        // A to-many attribute that refers to a class returns its collection type parameterized
        // with the element type, e.g. "java.util.List<com.example.Order>". Any other attribute
        // returns its datatype's class.
        if (entityAttribute.isClass() && entityAttribute.getCardinality().isMany()) {
            fqn = entityAttribute.getCollectionType().getFqn() + '<' + type.getFqn() + '>';
        } else {
            fqn = type.getFqn();
        }


        // Canonical text uses fully qualified names, so comparing it with the fully qualified
        // expectation avoids a false mismatch for a return type written as a simple name.
        if (!canonicalText.equals(fqn)) {
            PsiTypeElement typeElement = psiMethod.getReturnTypeElement();
            // A missing return type element is reported through the logger; the replace below
            // relies on it being present.
            log.assertTrue(typeElement != null, psiMethod.getClass());
            PsiTypeElement replacement = elementFactory.createTypeElementFromText(fqn, psiMethod.getContext());
            PsiElement replaced = typeElement.replace(replacement);
            javaCodeStyleManager.shortenClassReferences(replaced);
            // The element type and, for collections, the collection class are queued for import;
            // the caller adds them once all getters are processed.
            importsToAdd.add(getTypeFqn(entityAttribute));

            if (entityAttribute.isClass() && entityAttribute.getCardinality().isMany()) {
                importsToAdd.add(entityAttribute.getCollectionType().getFqn());
            }
        }

        // Annotations are synchronized the same way as for fields: existing ones are updated or
        // removed first, then missing ones are added.
        modifyExistingAnnotations(entity, entityAttribute, psiMethod, importsToAdd);

        addNewAnnotations(entity, entityAttribute, psiMethod, importsToAdd);
    }

    /**
     * Returns null for an attribute without a field, which callers treat as method-based.
     * Otherwise it parses the field text and keeps its annotations as separate texts keyed by
     * field name, so callers can attach them before adding the field. It also collects accessor
     * texts and imports. Nothing is added to the class here.
     */
    @Nullable
    public EntityFieldGenerationInfo generateField(PsiClass entityClass, Entity entity, EntityAttribute attribute) {
        if (attribute.isCreateField()) {
            EntityFieldGenerationInfo ret = new EntityFieldGenerationInfo();

            String newAttrText = generateNewAttribute(attribute);
            PsiField attributeField = elementFactory.createFieldFromText(newAttrText, entityClass.getContext());
            javaCodeStyleManager.shortenClassReferences(attributeField);

            ret.setField(attributeField);

            List<String> generatedAnnotations = generateNewAttributeAnnotations(attribute, ret.getImportsToInsert(), entity);
            ret.getGeneratedAnnotations().put(attributeField.getName(), generatedAnnotations);

            Datatype type = attribute.getType();
            String fqn = type.getFqn();
            // The datatype's class is queued for import even when getTypeFqn gives a java.sql type
            // for the field itself.
            ret.getImportsToInsert().add(fqn);
            if (attribute.isClass() && attribute.getCardinality().isMany()) {
                ret.getImportsToInsert().add(attribute.getCollectionType().getFqn());
            }


            // adding getter and setter
            boolean isEmbeddedId = type instanceof Entity && attribute.isEmbedded();
            // Plain accessors are skipped only when the attribute is named "id" (ignoring case)
            // and either the entity's id type is STRING or the id is an embedded entity. For "id"
            // in an entity with another id type, or for any other name, they are generated.
            if ((IdTypeHelper.getIdType(entity) != IdTypeHelper.IdType.STRING && !isEmbeddedId)
                    || !attribute.getName().equalsIgnoreCase("id")) {
                // A read-only attribute gets a getter but no setter. The setter is queued before
                // the getter; because each text is later inserted right after the last field, the
                // getter ends up above the setter.
                if (!attribute.isReadOnly()) {
                    MethodImpl setterImpl = generateSetter(entity, attribute);
                    Method methodStudio = setterImpl.getMethod();
                    // The model only gains the method when no equal Method is present, so repeated
                    // generation does not duplicate entries.
                    if (!entity.getMethods().contains(methodStudio)) {
                        entity.getMethods().add(methodStudio);
                    }
                    ret.getMethodsToInsert().add(setterImpl.getImplementation());
                }
                MethodImpl getter = generateGetter(entity, attribute);
                Method methodStudio = getter.getMethod();
                if (!entity.getMethods().contains(methodStudio)) {
                    entity.getMethods().add(methodStudio);
                }
                ret.getMethodsToInsert().add(getter.getImplementation());
            }

            // overriding methods for primary key
            if (attribute.isId() && (type == Datatypes.BasicDatatype.String || isEmbeddedId)) {
                String overrideAnnotation = "    @Override\n";
                ret.getMethodsToInsert().add(overrideAnnotation + String.format(GETTER_TEMPLATE, "Id", attribute.getName(), attribute.getType().getClassName()));
                ret.getMethodsToInsert().add(overrideAnnotation + String.format(SETTER_TEMPLATE_INHERITED, "Id", attribute.getName(), attribute.getType().getClassName(), "id"));
            }
            return ret;
        }
        return null;
    }

    /**
     * Adds the field after the last field, with its annotations, accessors and imports, as fieldsToPsi
     * does for each new attribute; an attribute without a field gets its getter. The offset is not
     * used (as in KtEntityWriter). Returns the added field, or null.
     */
    @Override
    public PsiElement addAttribute(Entity entity, PsiClass entityClass, EntityAttribute attribute, int offsetPosition) {
        EntityFieldGenerationInfo generationInfo = generateField(entityClass, entity, attribute);
        if (generationInfo == null) {
            insertMethods(entityClass, Collections.singletonList(generateGetter(entity, attribute).getImplementation()));
            getAttrAnnotations().get("Transient").getImports(attribute).forEach(it -> addImport(entityClass, it));
            getAttrAnnotations().get("MetaProperty").getImports(attribute).forEach(it -> addImport(entityClass, it));
            return null;
        }
        PsiField field = generationInfo.getField();
        for (String annotation : generationInfo.getGeneratedAnnotations().get(field.getName())) {
            // Each annotation is added at the start of the modifier list, so the last generated
            // one ends up first in the source.
            field.getModifierList().addAfter(elementFactory.createAnnotationFromText(annotation, field.getContext()), null);
        }
        PsiField[] fields = entityClass.getFields();
        // The field goes after the last existing field, or is appended when the class has none, so
        // it stays grouped with the other fields.
        PsiElement added = fields.length == 0 ? entityClass.add(field) : entityClass.addAfter(field, fields[fields.length - 1]);
        insertMethods(entityClass, generationInfo.getMethodsToInsert());
        generationInfo.getImportsToInsert().forEach(it -> addImport(entityClass, it));
        return added;
    }

    @Override
    public void addSerialVersionUID(PsiClass entityClass) {
        // The value comes from SerialVersionUIDBuilder's default computation for this class; it is
        // written with an "L" suffix and appended to the class body.
        entityClass.add(elementFactory.createFieldFromText("private static final long serialVersionUID = "
                + SerialVersionUIDBuilder.computeDefaultSUID(entityClass) + "L;", entityClass));
    }

    /**
     * Only clears the final modifier; a class without a modifier list is left as it is.
     */
    @Override
    public void openEntityClass(PsiClass entityClass) {
        PsiModifierList modifierList = entityClass.getModifierList();
        if (modifierList != null) {
            modifierList.setModifierProperty(PsiModifier.FINAL, false);
        }
    }

    /**
     * Steps run in a fixed order. Fields that no attribute claims are deleted first, so the
     * remaining ones can be matched to attributes by name. Then matched fields are modified and
     * attributes without a matched field are generated. Finally all attribute fields are reordered
     * to the model's order. Imports from every step go into one sorted set and are added once.
     */
    private void fieldsToPsi(Entity entity, PsiClass entityClass) {
        // Deleting
        deleteUnusedFields(entity, entityClass);

        // Parsing current attributes to modify

        LinkedHashMap<EntityAttribute, PsiField> currentAttributeList = getExistingFields(entity, entityClass);

        // List of imports to add
        Set<String> importsToAdd = new TreeSet<>();

        // Modifying

        long ts = System.currentTimeMillis();

        for (Map.Entry<EntityAttribute, PsiField> entityAttributeWithPsiField : currentAttributeList.entrySet()) {
            modifyAttribute(entity, entityClass, entityAttributeWithPsiField.getKey(), entityAttributeWithPsiField.getValue(), importsToAdd);
        }
        log.debug("[perf] EntitySourceParser.modifyAttribute(all attributes). Size: " + currentAttributeList.size() + ". Time: " + (System.currentTimeMillis() - ts) + " ms");

        // The map's keys are the same attribute instances that the model holds, so containsKey
        // finds matched attributes. The result also holds method-based attributes; generateField
        // returns null for them and they are skipped.
        List<EntityAttribute> attributesToInsert = getFieldsToInsert(entity, currentAttributeList);

        List<String> methodsToInsert = new LinkedList<>();

        List<PsiField> newFields = new LinkedList<>();
        Map<String, List<String>> generatedAnnotations = new HashMap<>();

        for (EntityAttribute attribute : attributesToInsert) {
            EntityFieldGenerationInfo generationInfo = generateField(entityClass, entity, attribute);
            if (generationInfo != null) {
                newFields.add(generationInfo.getField());
                generatedAnnotations.putAll(generationInfo.getGeneratedAnnotations());
                methodsToInsert.addAll(generationInfo.getMethodsToInsert());
                importsToAdd.addAll(generationInfo.getImportsToInsert());
            }
        }

        // Every new field has an entry, since generateField stores one list per field, even an
        // empty one. Annotations are attached before the field is added, so the element placed in
        // the class already carries them, in reverse list order.
        for (PsiField newField : newFields) {
            List<String> annotations = generatedAnnotations.get(newField.getName());
            for (String annotation : annotations) {
                PsiAnnotation psiAnnotation = elementFactory.createAnnotationFromText(annotation, newField.getContext());
                PsiModifierList modifierList = newField.getModifierList();
                if (modifierList != null) {
                    modifierList.addAfter(psiAnnotation, null);
                }
            }

            // New fields are appended at the end of the class; sortAttributes moves them into
            // place afterwards.
            entityClass.add(newField);
        }

        // These are texts, so the text overload inserts them without checking whether a method of
        // that name already exists.
        insertMethods(entityClass, methodsToInsert);

        for (String importToAdd : importsToAdd) {
            addImport(entityClass, importToAdd);
        }

        ts = System.currentTimeMillis();

        sortAttributes(entity, entityClass);

        log.debug("[perf] EntitySourceParser.sortAttributes " + (System.currentTimeMillis() - ts) + " ms");

    }

    /**
     * Puts attribute fields in the model's order by walking the model's attributes that have
     * fields. For each position i, the field with that attribute's name is moved before the field
     * currently at i. With model order a, b, c and fields b, c, a, at i = 0 a is found at index 2
     * and moved before b, giving a, b, c; no further moves happen. Each such attribute needs a
     * non-static, non-final field of that name, otherwise attributeFieldIndex throws.
     */
    private void sortAttributes(Entity entity, PsiClass entityClass) {
        List<EntityAttribute> attributes = entity.getAttributesWithField();
        List<PsiField> attributeFields = getAttributeFields(entityClass);

        for (int i = 0; i < attributes.size(); i++) {
            int desiredIndex = attributeFieldIndex(attributeFields, attributes.get(i).getName());
            if (desiredIndex != i) {
                moveFieldOfClass(entityClass, attributeFields.get(desiredIndex), attributeFields.get(i));
                // refresh the field list after the move
                attributeFields = getAttributeFields(entityClass);
            }
        }
    }

    /**
     * The copy is taken before delete because a deleted element can no longer be copied. The copy
     * goes in before the target field, carrying the field's annotations and initializer with it.
     */
    private void moveFieldOfClass(PsiClass entityClass, PsiField fieldToMove, PsiField before) {
        PsiElement copy = fieldToMove.copy();
        fieldToMove.delete();
        entityClass.addBefore(copy, before);
    }

    /**
     * Only instance fields that are not final count as attribute fields, so constants and
     * serialVersionUID are ignored by the sort.
     */
    private List<PsiField> getAttributeFields(PsiClass entityClass) {
        return Arrays.stream(entityClass.getFields())
                .filter(it -> !it.hasModifierProperty("static") && !it.hasModifierProperty("final"))
                .collect(Collectors.toList());
    }

    /**
     * Returns the position of the named field in the list; a name that is not found raises
     * IllegalArgumentException instead of returning a marker value.
     */
    private int attributeFieldIndex(List<PsiField> attributeFields, String name) {
        int result = 0;
        for (PsiField attributeField : attributeFields) {
            if (name.equals(attributeField.getName()))
                return result;

            result++;
        }

        throw new IllegalArgumentException("Cannot find specified attribute node: " + name);
    }

    /**
     * Builds getter text together with the matching model Method. Only the first letter is
     * upper-cased, and one-letter names are upper-cased whole, e.g. "x" gives getX. Enum
     * attributes use the enum getter template, and field-less transient ones get a stub annotated
     * with Transient plus the generated MetaProperty text.
     */
    private MethodImpl generateGetter(Entity entity, EntityAttribute attribute) {
        String attrName = attribute.getName();
        String capitalizedAttrName = attribute.getName().length() > 1 ?
                Character.toUpperCase(attrName.charAt(0)) + attrName.substring(1) :
                attrName.toUpperCase();

        // For sql temporal attributes this is java.sql.Time or java.sql.Date instead of the
        // datatype's own class.
        String javaType = getTypeFqn(attribute);

        String fqn;
        if (attribute.isClass() && attribute.getCardinality().isMany()) {
            fqn = attribute.getCollectionType().getFqn() + '<' + javaType + '>';
        } else {
            fqn = javaType;
        }

        String str;
        if (attribute.isEnum()) {
            str = String.format(ENUM_GETTER_TEMPLATE, capitalizedAttrName, attrName, fqn);
        } else if (attribute.isTransient() && !attribute.isCreateField()) {
            String fullAnnotation = ((MetaPropertyAnnotation) getAttrAnnotations().get("MetaProperty")).generate(attribute);
            str = "    @Transient\n" +
                    "    " + fullAnnotation + "\n" +
                    String.format(GETTER_TEMPLATE, capitalizedAttrName, null, fqn);
        } else {
            String overrideLine = "";
            // The getter of an attribute that an enabled interface declares, such as version for a
            // versioned entity, gets @Override.
            if (methodNeedOverrideAnnotation(entity, attribute)) {
                overrideLine = "    @Override\n";
            }
            str = overrideLine + String.format(GETTER_TEMPLATE, capitalizedAttrName, attrName, fqn);
        }


        // The model Method records the same name, return type and modifiers as the text, so later
        // checks such as the getter-type comparison in modifyAttribute see the generated state.
        Method methodStudio = new Method();
        methodStudio.setType(fqn);
        methodStudio.setModifiers("public");
        methodStudio.setName("get" + capitalizedAttrName);
        // Only getters of method-based attributes are tagged; methodBasedAttributesToSource uses
        // this tag to prune the model when such a getter is deleted.
        if (attribute.isTransient() && !attribute.isCreateField()) {
            methodStudio.getAnnotations().add("Transient");
            methodStudio.getAnnotations().add("MetaProperty");
        }

        return new MethodImpl(methodStudio, str);
    }

    /**
     * Follows the same naming rule as generateGetter. The model Method records the single
     * parameter name and its type, so its signature matches the generated text.
     */
    private MethodImpl generateSetter(Entity entity, EntityAttribute attribute) {
        String attrName = attribute.getName();
        String capitalizedAttrName = attribute.getName().length() > 1 ?
                Character.toUpperCase(attrName.charAt(0)) + attrName.substring(1) :
                attrName.toUpperCase();
        String str;
        String overrideLine = "";
        String javaType = getTypeFqn(attribute);

        String fqn;
        if (attribute.isClass() && attribute.getCardinality().isMany()) {
            fqn = attribute.getCollectionType().getFqn() + '<' + javaType + '>';
        } else {
            fqn = javaType;
        }

        // Enum setters never get @Override; other setters get it for the same attribute names as
        // the getters.
        if (attribute.isEnum())
            str = String.format(ENUM_SETTER_TEMPLATE, capitalizedAttrName, attrName, fqn);
        else {
            if (methodNeedOverrideAnnotation(entity, attribute))
                overrideLine = "    @Override\n";
            str = overrideLine + String.format(SETTER_TEMPLATE, capitalizedAttrName, attrName, fqn);
        }
        Method methodStudio = new Method();
        methodStudio.setType("void");
        methodStudio.setName("set" + capitalizedAttrName);
        methodStudio.setModifiers("public");
        methodStudio.setParamNames(new String[]{attrName});
        methodStudio.setSignature(new String[]{fqn});

        return new MethodImpl(methodStudio, str);
    }

    /**
     * True for attributes whose accessors an enabled interface declares: version for Versioned,
     * deleteTs and deletedBy for SoftDelete, updateTs and updatedBy for Updatable, createTs and
     * createdBy for Creatable, and uuid for HasUuid.
     */
    private boolean methodNeedOverrideAnnotation(Entity entity, EntityAttribute attribute) {
        String attrName = attribute.getName();
        return entity.isVersioned() && "version".equals(attrName) ||
                entity.isSoftDelete() && ("deleteTs".equals(attrName) || "deletedBy".equals(attrName)) ||
                entity.isUpdatable() && ("updateTs".equals(attrName) || "updatedBy".equals(attrName)) ||
                (entity.isCreatable() && ("createTs".equals(attrName) || "createdBy".equals(attrName))) ||
                (entity.isHasUuid() && "uuid".equals(attrName));
    }

    /**
     * Returns one field declaration without annotations, which come from
     * generateNewAttributeAnnotations. A to-many class attribute gives e.g. "private
     * java.util.List<com.example.Order> orders;". A mandatory Boolean gets "= false", and anything
     * else gets a bare declaration.
     */
    private String generateNewAttribute(EntityAttribute attribute) {

        StringBuilder sb = new StringBuilder();

        // Any setting other than PROTECTED, including an unset one, gives private fields.
        String accessModifier = projectConfigState.accessModifier == ProjectState.AccessModifier.PROTECTED ? "protected" : "private";

        if (attribute.isClass() && attribute.getCardinality() != null && attribute.getCardinality().isMany()) {
            // Building collection
            if (attribute.isClass() && attribute.getCardinality().isMany()) {
                String attributeSrc = String.format("%s %s<%s> %s;",
                        accessModifier, attribute.getCollectionType().getFqn(), getTypeFqn(attribute), attribute.getName());
                sb.insert(0, attributeSrc);
            }
        } else {
            // Building simple attribute
            String typeFqn;

            if (!attribute.isEnum()) {
                typeFqn = getTypeFqn(attribute);
            } else {
                // An enum attribute's field holds the enum's id, so the declared type is the id
                // type taken from the Enum datatype; any other datatype on an enum attribute is an
                // illegal state.
                if (attribute.getType() instanceof com.telsaria.studio.backend.model.Enum) {
                    com.telsaria.studio.backend.model.Enum enumAttribute = (com.telsaria.studio.backend.model.Enum) attribute.getType();
                    typeFqn = enumAttribute.getType().getFqn();
                } else {
                    throw new IllegalStateException("Entity attribute of the Enum type should have enum datatype");
                }
            }
            // Only a mandatory Boolean gets an initializer, so such a field never starts as null;
            // modifyValue applies the same rule to existing fields.
            String defaultValue = attribute.getType() == Datatypes.BasicDatatype.Boolean && attribute.isMandatory() ?
                    "false" : null;

            if (defaultValue != null) {
                String attributeWithInitializer = String.format("%s %s %s = %s;",
                        accessModifier, typeFqn, attribute.getName(), defaultValue);
                sb.insert(0, attributeWithInitializer);
            } else {
                String attributeWithoutInitializer = String.format("%s %s %s;",
                        accessModifier, typeFqn, attribute.getName());
                sb.insert(0, attributeWithoutInitializer);
            }
        }
        return sb.toString();
    }

    /**
     * Collects annotation texts and adds their imports to the caller's collection. Callers insert
     * each text at the front of the modifier list, so the source shows the list in reverse.
     */
    private List<String> generateNewAttributeAnnotations(EntityAttribute attribute, Collection<String> importsToInsert, Entity entity) {
        List<String> generated = new LinkedList<>();

        // Every handler whose isInsert accepts the attribute contributes, in the map's iteration
        // order.
        for (Annotation annotation : getAttrAnnotations().values()) {
            if (annotation.isInsert(attribute, entity)) {
                generated.add(annotation.generate(attribute));
                importsToInsert.addAll(annotation.getImports(attribute));
            }
        }

        if (!attribute.getUnknownAnnotations().isEmpty()) {
            ArrayList<String> annotationFromSource = new ArrayList<>(attribute.getUnknownAnnotations().values());
            // Annotations kept from the source are reversed so that, after the caller's front
            // insertion reverses the list again, they reappear in their original order.
            Collections.reverse(annotationFromSource);
            generated.addAll(annotationFromSource);
        }
        // Added last to the list, so @SystemLevel ends up first on the field.
        if (attribute.isSystemLevel()) {
            generated.add("@SystemLevel");
            importsToInsert.add("com.telsaria.cuba.core.entity.annotation.SystemLevel");
        }

        return generated;
    }

    /**
     * Keeps the model's attribute order, so generated fields are produced in that order before
     * sorting.
     */
    private List<EntityAttribute> getFieldsToInsert(Entity entity, LinkedHashMap<EntityAttribute, PsiField> existingAttributesPsi) {
        List<EntityAttribute> attributesToAdd = new ArrayList<>();

        for (EntityAttribute entityAttribute : entity.getAttributes()) {
            if (!existingAttributesPsi.containsKey(entityAttribute)) {
                attributesToAdd.add(entityAttribute);
            }
        }
        return attributesToAdd;
    }

    /**
     * Adjusts one matched field to its attribute: initializer, name, type, annotations and
     * accessors. The changed flag records a new name, a new type, or an enum or datatype getter of
     * another type. When it is set, the accessors are regenerated.
     */
    private void modifyAttribute(Entity entity, PsiClass entityClass, EntityAttribute attribute, PsiField psiField, Set<String> importsToAdd) {
        String fieldName = psiField.getName();

        if (attribute.isUnknownType() || fieldName == null) {
            return;
        }

        // Read before any edit so the comparisons below see the field's original type.
        String existedType = psiField.getType().getCanonicalText();

        modifyValue(attribute, existedType, psiField);

        boolean changed = false;

        // Changing name of the attribute
        String entityAttributeName = attribute.getName();
        if (!fieldName.equals(entityAttributeName)) {
            changed = true;
            psiField.setName(entityAttributeName);
        }

        String fqn = getTypeFqn(attribute);

        // Rebuilding attribute based on collection type
        String expectedType;
        // The expected text depends on the kind. A collection of entities becomes e.g.
        // "java.util.Set<com.example.Tag>", an enum attribute its id type because the field stores
        // the id, and anything else the type from getTypeFqn.
        if (attribute.isClass() && attribute.getCardinality().isMany() && attribute.getCollectionType() != null) {
            expectedType = attribute.getCollectionType().getFqn() + '<' + fqn + '>';
        } else if (attribute.isEnum()) {
            if (attribute.getType() instanceof com.telsaria.studio.backend.model.Enum) {
                com.telsaria.studio.backend.model.Enum enumType = (com.telsaria.studio.backend.model.Enum) attribute.getType();
                expectedType = enumType.getType().getFqn();
            } else {
                throw new IllegalStateException("Enum attribute should have Enum as Datatype");
            }
        } else {
            expectedType = fqn;
        }

        // Rebuilding the attribute if the type was changed
        if (!existedType.equals(expectedType)) {
            changed = true;

            PsiTypeElement typeElement = psiField.getTypeElement();
            log.assertTrue(typeElement != null, psiField.getClass());

            PsiTypeElement replacement = elementFactory.createTypeElementFromText(expectedType, psiField.getContext());
            PsiElement replaced = typeElement.replace(replacement);
            javaCodeStyleManager.shortenClassReferences(replaced);

            importsToAdd.add(fqn);
            if (attribute.isClass() && attribute.getCardinality().isMany()) {
                importsToAdd.add(attribute.getCollectionType().getFqn());
            }
        }
        // Even with the field unchanged, an enum or datatype attribute may have a getter of
        // another type recorded in the model. That recorded type is compared with getTypeFqn, and
        // a difference forces the accessors to be rebuilt; for enums the compared type is the enum
        // class, not the field's id type.
        if (!changed && (attribute.isEnum() || attribute.isDatatype())) {
            String getterMethod = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
            Method existedGetterMethod = null;
            for (Method method : entity.getMethods()) {
                if (getterMethod.equals(method.getName())) {
                    existedGetterMethod = method;
                    break;
                }
            }
            if (existedGetterMethod != null
                    && !getTypeFqn(attribute).equals(existedGetterMethod.getType())) {
                changed = true;
                if (attribute.isEnum()) {
                    importsToAdd.add(fqn);
                }
            }
        }

        // Annotation handling runs whether or not the field changed. Existing annotations are
        // fixed before missing ones are added, so an annotation just rewritten is not added a
        // second time.
        modifyExistingAnnotations(entity, attribute, psiField, importsToAdd);

        addNewAnnotations(entity, attribute, psiField, importsToAdd);

        // The old getters and setters are removed by the field's previous name before new ones
        // are generated. Without that, insertMethods would see the old names and the generated
        // text would never be used.
        if (changed) {

            // Rebuilding accessor methods
            CubaPropertyUtil.removeGetterMethods(entityClass, fieldName);
            CubaPropertyUtil.removeSetterMethods(entityClass, fieldName);

            // Creating new methods
            List<String> methodsToInsert = new LinkedList<>();

            // The new getter and setter are added to the model's method list directly, without the
            // equal-Method check that generateField makes.
            MethodImpl getterImpl = generateGetter(entity, attribute);
            methodsToInsert.add(getterImpl.getImplementation());
            Method getterMethod = getterImpl.getMethod();
            entity.getMethods().add(getterMethod);

            if (!attribute.isReadOnly()) {
                MethodImpl setterImpl = generateSetter(entity, attribute);
                methodsToInsert.add(setterImpl.getImplementation());
                Method setterMethod = setterImpl.getMethod();
                entity.getMethods().add(setterMethod);
            }

            insertMethods(entityClass, methodsToInsert);
        }

        // For an unchanged read-only attribute, any setter found under its name is removed.
        if (attribute.isReadOnly() && !changed) {
            CubaPropertyUtil.removeSetterMethods(entityClass, attribute.getName());
        }
        // For an unchanged writable attribute, the setter is offered to the MethodImpl overload of
        // insertMethods. That overload skips it when any method of that name exists, so only a
        // missing setter is added.
        if (!attribute.isReadOnly() && !changed) {
            List<MethodImpl> methodImpls = new ArrayList<>();
            MethodImpl setterImpl = generateSetter(entity, attribute);
            methodImpls.add(setterImpl);
            insertMethods(entityClass, methodImpls);
        }
    }

    /**
     * Adds each method whose name is not yet declared in this class, ignoring signatures, so an
     * existing overload also blocks insertion. The set drops identical texts while keeping their
     * order. Each method is placed right after the last field, so later ones end up above earlier
     * ones.
     */
    private void insertMethods(PsiClass entityClass, Collection<MethodImpl> methods) {
        PsiField[] fields = entityClass.getFields();
        if (fields.length == 0) {
            // We don't add methods to classes that have no fields.
            return;
        }
        // Adding new methods
        Set<String> member = new LinkedHashSet<>();
        for (MethodImpl methodImpl : methods) {
            PsiMethod[] ms = entityClass.findMethodsByName(methodImpl.getMethod().getName(), false);
            if (ms.length == 0) {
                member.add(methodImpl.getImplementation());
            }
        }

        for (String memberText : member) {
            PsiMethod method = elementFactory.createMethodFromText(memberText.trim(), entityClass.getContext());
            entityClass.addAfter(method, fields[fields.length - 1]);
        }
    }

    /**
     * Inserts every text without checking existing names, each right after the last field, so the
     * final order is the reverse of the list; with no fields the anchor is null. Each inserted
     * method is shortened.
     */
    public void insertMethods(PsiClass entityClass, List<String> methods) {
        PsiField lastField = null;
        PsiField[] fields = entityClass.getFields();
        if (fields.length != 0) {
            lastField = fields[fields.length - 1];
        }

        for (String memberText : methods) {

            PsiElement method = entityClass.addAfter(elementFactory.createMethodFromText(memberText.trim(), entityClass.getContext()), lastField);
            javaCodeStyleManager.shortenClassReferences(method);
        }
    }

    /**
     * Adds each known annotation that isInsert accepts and that the element does not already carry
     * under the same simple name, from whatever package. The imports they need go to the caller's
     * collection.
     */
    private void addNewAnnotations(Entity entity, EntityAttribute attribute, PsiModifierListOwner element, Collection<String> importsToAdd) {
        if (element.getModifierList() == null) {
            return; // Nothing to insert
        }

        List<String> annotationsToInsert = new ArrayList<>();

        // Adding standard annotations
        for (Annotation annotation : getAttrAnnotations().values()) {

            if ((CubaAnnotationUtil.findAnnotationBySimpleName(element, annotation.getName(attribute)) == null)
                    && annotation.isInsert(attribute, entity)) {
                annotationsToInsert.add(annotation.generate(attribute));
                importsToAdd.addAll(annotation.getImports(attribute));
            }
        }

        // Adding annotations to element
        for (String annotationToInsert : annotationsToInsert) {
            PsiAnnotation annotation = elementFactory.createAnnotationFromText(annotationToInsert, element.getContext());
            // Goes through AddAnnotationFix, which inserts the annotation by qualified name with
            // the parsed parameters.
            addAnnotation(element, annotation);
        }
    }

    /**
     * For each annotation on the element, the handler registered under its simple name may replace
     * or delete it. Then the special cases for ReadOnly, overrides, join columns and the join
     * table run on the same annotation.
     */
    private void modifyExistingAnnotations(Entity entity, EntityAttribute attribute, PsiModifierListOwner element, Collection<String> importsToAdd) {
        for (PsiAnnotation annotation : element.getAnnotations()) {
            String annotationQualifiedName = annotation.getQualifiedName();
            // An annotation without a qualified name cannot be matched by simple name and is
            // skipped.
            if (annotationQualifiedName == null)
                continue;
            String annotationSimpleName = ClassUtil.extractClassName(annotationQualifiedName);

            processingModifyExistingAnnotations(entity, attribute, importsToAdd, annotation, annotationSimpleName);

            additionalProcessingModifyExistingAnnotations(attribute, annotation, annotationSimpleName);
        }
    }

    /**
     * Handles annotations whose content is a nested structure rather than simple parameters; names
     * not listed here are ignored.
     */
    private void additionalProcessingModifyExistingAnnotations(EntityAttribute attribute, PsiAnnotation annotation, String annotationSimpleName) {
        // Processing additional complex entity attribute annotation
        switch (annotationSimpleName) {
            case "ReadOnly":
                if (!attribute.isReadOnly())
                    annotation.delete();
                break;
            case "AttributeOverrides":
                modifyAttributeOverrides(attribute, annotation);
                break;
            case "AssociationOverrides":
                modifyAssociationOverride(attribute, annotation);
                break;
            case "JoinColumns":
                modifyJoinColumns(attribute, annotation);
                break;
            case "JoinTable":
                // The join table is removed when the attribute is neither many-to-many nor
                // one-to-many, or when its join table is the NULL_ANNOTATION marker. It is updated
                // only on the owning side of a many-to-many and left as it is otherwise.
                if ((attribute.getCardinality() != EntityAttribute.Cardinality.MANY_TO_MANY &&
                        attribute.getCardinality() != EntityAttribute.Cardinality.ONE_TO_MANY)
                        || attribute.getJoinTable() == JoinTable.NULL_ANNOTATION)
                    annotation.delete();
                else if (attribute.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY && attribute.isOwner())
                    modifyJoinTableAnnotation(attribute, annotation);
                break;
        }
    }

    /**
     * Sets the table name and updates the single join column and the single inverse join column
     * from the model. When no nested JoinColumn is found on a side, that side is left alone.
     */
    private void modifyJoinTableAnnotation(EntityAttribute attribute, PsiAnnotation joinAnnotation) {
        JoinTable joinTable = attribute.getJoinTable();
        if (attribute.getCardinality() != EntityAttribute.Cardinality.MANY_TO_MANY || joinTable == JoinTable.NULL_ANNOTATION) {
            joinAnnotation.delete();
            return;
        }

        // Name
        PsiExpression value = elementFactory.createExpressionFromText(AnnotationHelper.wrap(joinTable.getName()), joinAnnotation.getContext());
        joinAnnotation.setDeclaredAttributeValue("name", value);

        // Inverse join columns
        Collection<PsiAnnotation> inverseJoinColumnAnnotations = CubaAnnotationUtil.getArrayValueAnnotations(
                joinAnnotation, "inverseJoinColumns", "javax.persistence.JoinColumn");
        // More than one nested column on either side raises UnsupportedOperationException, which
        // propagates out of the whole commit.
        if (inverseJoinColumnAnnotations.size() > 1) {
            throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
        }
        if (inverseJoinColumnAnnotations.size() == 1) {
            modifyJoinColumn(inverseJoinColumnAnnotations.iterator().next(), joinTable.getInverseJoinColumn());
        }

        // Join columns
        Collection<PsiAnnotation> joinColumnAnnotations = CubaAnnotationUtil.getArrayValueAnnotations(
                joinAnnotation, "joinColumns", "javax.persistence.JoinColumn");
        if (joinColumnAnnotations.size() > 1) {
            throw new UnsupportedOperationException("Using several JoinColumn annotations is not supported yet");
        }
        if (joinColumnAnnotations.size() == 1) {
            modifyJoinColumn(joinColumnAnnotations.iterator().next(), joinTable.getJoinColumn());
        }
    }

    /**
     * Each of the two values is set when the model has one. When the value is null or empty it is
     * removed from the annotation, since setting a null value removes the attribute.
     */
    private void modifyJoinColumn(PsiAnnotation annotation, JoinColumn joinColumn) {
        if (!Strings.isNullOrEmpty(joinColumn.getReferencedColumnName())) {
            String referencedColumnName = AnnotationHelper.wrap(joinColumn.getReferencedColumnName());
            PsiExpression nameValue = elementFactory.createExpressionFromText(referencedColumnName, annotation.getContext());
            annotation.setDeclaredAttributeValue("referencedColumnName", nameValue);
        } else {
            annotation.setDeclaredAttributeValue("referencedColumnName", null);
        }
        if (!Strings.isNullOrEmpty(joinColumn.getName())) {
            String referencedColumnName = AnnotationHelper.wrap(joinColumn.getName());
            PsiExpression nameValue = elementFactory.createExpressionFromText(referencedColumnName, annotation.getContext());
            annotation.setDeclaredAttributeValue("name", nameValue);
        } else {
            annotation.setDeclaredAttributeValue("name", null);
        }
    }

    private void modifyJoinColumns(EntityAttribute attribute, PsiAnnotation attributeOverridesAnnotation) {
        if (!(attribute.getType() instanceof Entity)
                || IdTypeHelper.getIdType((Entity) attribute.getType()) != IdTypeHelper.IdType.EMBEDDED
                || attribute.getJoinColumns().isEmpty()) {
            attributeOverridesAnnotation.delete();
            return;
        }

        Map<String, String> currentJoinColumns = AttributeUtil.getJoinColumns(attributeOverridesAnnotation, PsiAnnotation.DEFAULT_REFERENCED_METHOD_NAME);
        Map<String, String> expectedJoinColumns = attribute.getJoinColumns();

        // Analyze join columns to determine what to add, rename, remove or leave as is
        Map<String, String> toAdd = new LinkedHashMap<>();
        Map<String, String> toRename = new LinkedHashMap<>();
        Map<String, String> toRemove = new LinkedHashMap<>();
        Map<String, String> leaveAsIs = new LinkedHashMap<>();

        // For current {A_ID -> ID} and expected {ORDER_ID -> ID, B -> CODE}: ID is present under
        // another name, so A_ID is renamed to ORDER_ID. CODE is new, so a JoinColumn named B
        // referencing CODE is added.
        for (Map.Entry<String, String> entry : currentJoinColumns.entrySet()) {
            if (!expectedJoinColumns.containsValue(entry.getValue())) {
                toRemove.put(entry.getKey(), entry.getValue());
            } else if (!Strings.nullToEmpty(StudioUtils.getKeyFromValue(expectedJoinColumns, entry.getValue())).equals(entry.getKey())) {
                toRename.put(entry.getKey(), entry.getValue());
            } else {
                leaveAsIs.put(entry.getKey(), entry.getValue());
            }
        }
        for (String overrideValue : expectedJoinColumns.values()) {
            if (!leaveAsIs.containsValue(overrideValue) && !toRename.containsValue(overrideValue) && !toRemove.containsValue(overrideValue)) {
                toAdd.put(StudioUtils.getKeyFromValue(expectedJoinColumns, overrideValue), overrideValue);
            }
        }

        if (!toRemove.isEmpty()) {
            List<PsiAnnotation> joinColumnNodes = getJoinColumnNodes(attributeOverridesAnnotation, toRemove.values());
            for (PsiAnnotation joinColumnNode : joinColumnNodes) {
                joinColumnNode.delete();
            }
        }

        if (!toAdd.isEmpty()) {
            // Add nodes
            PsiArrayInitializerMemberValue annotationMembersArray = null;
            PsiAnnotationMemberValue valueMember = attributeOverridesAnnotation.findAttributeValue(PsiAnnotation.DEFAULT_REFERENCED_METHOD_NAME);
            // New columns are appended only when the value is an array initializer; a value
            // written as a single annotation gets no additions.
            if (valueMember instanceof PsiArrayInitializerMemberValue) {
                annotationMembersArray = (PsiArrayInitializerMemberValue) valueMember;
            }

            if (annotationMembersArray != null) {
                for (Map.Entry<String, String> joinColumnValue : toAdd.entrySet()) {
                    String joinColumnNode = JoinColumnsAnnotation.generateJoinColumnAnnotation(joinColumnValue.getKey(), joinColumnValue.getValue());
                    PsiAnnotation newNode = elementFactory.createAnnotationFromText(joinColumnNode, attributeOverridesAnnotation.getContext());
                    PsiAnnotationMemberValue[] children = annotationMembersArray.getInitializers();
                    // Each new node goes after the current last initializer, which is read again
                    // for each one, so the additions keep their order.
                    PsiElement lastChild = children[children.length - 1];
                    annotationMembersArray.addAfter(newNode, lastChild);
                }
            }
        }

        if (!toRename.isEmpty()) {
            // Update nodes
            List<PsiAnnotation> joinColumnNodes = getJoinColumnNodes(attributeOverridesAnnotation, toRename.values());
            for (PsiAnnotation joinColumnNode : joinColumnNodes) {
                // The new name is the model's key for the node's referenced column.
                String newName = AnnotationHelper.wrap(StudioUtils.getKeyFromValue(expectedJoinColumns, CubaAnnotationUtil.getStringAttributeValue(joinColumnNode, "referencedColumnName")));
                joinColumnNode.setDeclaredAttributeValue("name",
                        elementFactory.createExpressionFromText(newName, joinColumnNode.getContext()));
            }
        }
    }

    /**
     * Returns the nested JoinColumn annotations in the value array whose referencedColumnName is
     * among the given names.
     */
    private List<PsiAnnotation> getJoinColumnNodes(PsiAnnotation element, Collection<String> attributeNames) {
        List<PsiAnnotation> nodes = new LinkedList<>();

        for (PsiAnnotation joinColumnAnnotation : CubaAnnotationUtil.getArrayValueAnnotations(element,
                PsiAnnotation.DEFAULT_REFERENCED_METHOD_NAME, "javax.persistence.JoinColumn")) {
            String refName = CubaAnnotationUtil.getStringAttributeValue(joinColumnAnnotation, "referencedColumnName");
            if (!attributeNames.contains(refName))
                continue;
            nodes.add(joinColumnAnnotation);
        }

        return nodes;
    }

    /**
     * Deleted unless the attribute is mapped as EMBEDDED and has association overrides; the true
     * flag selects the association form throughout.
     */
    private void modifyAssociationOverride(EntityAttribute attribute, PsiAnnotation attributeOverridesAnnotation) {
        if (attribute.getMappingType() != EntityAttribute.MappingType.EMBEDDED || attribute.getAttributeOverrides(true).isEmpty()) {
            attributeOverridesAnnotation.delete();
            return;
        }

        modifyAttributeOrAssociationOverrides(attribute, attributeOverridesAnnotation, true);
    }

    /**
     * Same rule as for associations, with attribute overrides selected by false.
     */
    private void modifyAttributeOverrides(EntityAttribute attribute, PsiAnnotation attributeOverridesAnnotation) {
        if (attribute.getMappingType() != EntityAttribute.MappingType.EMBEDDED
                || attribute.getAttributeOverrides(false).isEmpty()) {
            attributeOverridesAnnotation.delete();
            return;
        }

        modifyAttributeOrAssociationOverrides(attribute, attributeOverridesAnnotation, false);
    }

    /**
     * Reconciles an overrides array with the model's map from attribute name to column name,
     * matching entries by attribute name. For current {street -> STREET} and expected {street ->
     * ADDR_STREET, city -> CITY}, street's nested column is renamed to ADDR_STREET. A new override
     * for city is appended.
     */
    private void modifyAttributeOrAssociationOverrides(EntityAttribute attribute, PsiAnnotation annotation, boolean forAssociations) {
        Map<String, String> currentAttributeOverrides = MetadataUtil.getAttributeOverrides(annotation, forAssociations);
        Map<String, String> attributeOverridesOfAttribute = attribute.getAttributeOverrides(forAssociations);

        // Analyze overrides to determine what to add, update, remove or leave as is
        Map<String, String> toAdd = new LinkedHashMap<>();
        Map<String, String> toRemove = new LinkedHashMap<>();
        Map<String, String> toUpdate = new LinkedHashMap<>();
        Map<String, String> leaveAsIs = new LinkedHashMap<>();

        for (Map.Entry<String, String> entry : currentAttributeOverrides.entrySet()) {
            if (!attributeOverridesOfAttribute.containsKey(entry.getKey())) {
                toRemove.put(entry.getKey(), entry.getValue());
            } else if (!Strings.nullToEmpty(attributeOverridesOfAttribute.get(entry.getKey())).equals(entry.getValue())) {
                toUpdate.put(entry.getKey(), entry.getValue());
            } else {
                leaveAsIs.put(entry.getKey(), entry.getValue());
            }
        }
        for (String attributeName : attributeOverridesOfAttribute.keySet()) {
            if (!leaveAsIs.containsKey(attributeName) && !toUpdate.containsKey(attributeName) && !toRemove.containsKey(attributeName)) {
                toAdd.put(attributeName, attributeOverridesOfAttribute.get(attributeName));
            }
        }

        if (!toRemove.isEmpty()) {
            List<PsiAnnotation> attributeOverrideNodes = getAttributeOverrideNodes(annotation, toRemove.keySet(), forAssociations);
            for (PsiAnnotation attributeOverrideNode : attributeOverrideNodes) {
                attributeOverrideNode.delete();
            }
        }

        if (!toAdd.isEmpty()) {
            // Add nodes
            PsiArrayInitializerMemberValue annotationMembersArray = null;
            PsiAnnotationMemberValue valueMember = annotation.findAttributeValue(PsiAnnotation.DEFAULT_REFERENCED_METHOD_NAME);
            if (valueMember instanceof PsiArrayInitializerMemberValue) {
                annotationMembersArray = (PsiArrayInitializerMemberValue) valueMember;
            }

            if (annotationMembersArray != null) {
                for (Map.Entry<String, String> newAttributeOverride : toAdd.entrySet()) {
                    String attributeOverrideNode = forAssociations ?
                            AssociationOverridesAnnotation.generateAssotiationOverrideAnnotation(newAttributeOverride.getKey(), newAttributeOverride.getValue()) :
                            AttributeOverridesAnnotation.generateAttributeOverrideAnnotation(newAttributeOverride.getKey(), newAttributeOverride.getValue());
                    PsiAnnotation newNode = elementFactory.createAnnotationFromText(attributeOverrideNode, annotation.getContext());
                    PsiAnnotationMemberValue[] children = annotationMembersArray.getInitializers();
                    PsiElement lastChild = children[children.length - 1];
                    annotationMembersArray.addAfter(newNode, lastChild);
                }
            }
        }

        if (!toUpdate.isEmpty()) {
            // Update nodes
            List<PsiAnnotation> attributeOverrideNodes = getAttributeOverrideNodes(annotation, toUpdate.keySet(), forAssociations);
            for (PsiAnnotation attributeOverrideNode : attributeOverrideNodes) {
                // Attribute overrides keep the column name in the nested "column" annotation,
                // association overrides in "joinColumns".
                PsiAnnotationMemberValue element = attributeOverrideNode.findAttributeValue(forAssociations ?
                        "joinColumns" :
                        "column");
                if (!(element instanceof PsiAnnotation)) {// only a single nested annotation is updated
                    continue;
                }
                PsiAnnotation joinColumnAnnotation = (PsiAnnotation) element;
                String attributeName = CubaAnnotationUtil.getStringAttributeValue(attributeOverrideNode, "name");
                String referencedColumnName = attributeOverridesOfAttribute.get(attributeName);
                String newName = AnnotationHelper.wrap(referencedColumnName);
                joinColumnAnnotation.setDeclaredAttributeValue("name",
                        elementFactory.createExpressionFromText(newName, attributeOverrideNode.getContext()));
            }
        }
    }


    /**
     * Selects the nested AttributeOverride or AssociationOverride annotations whose name value is
     * among the given names.
     */
    private List<PsiAnnotation> getAttributeOverrideNodes(PsiAnnotation element, Set<String> attributeNames, boolean forAssociations) {
        List<PsiAnnotation> nodes = new LinkedList<>();

        for (PsiAnnotation joinColumnAnnotation : CubaAnnotationUtil.getArrayValueAnnotations(element,
                PsiAnnotation.DEFAULT_REFERENCED_METHOD_NAME,
                forAssociations ? "javax.persistence.AssociationOverride" : "javax.persistence.AttributeOverride")) {
            String refName = CubaAnnotationUtil.getStringAttributeValue(joinColumnAnnotation, "name");
            if (!attributeNames.contains(refName))
                continue;
            nodes.add(joinColumnAnnotation);
        }
        return nodes;
    }

    /**
     * Handlers without modify support are left alone. If the attribute still needs the annotation
     * and its parameters differ, the whole annotation is regenerated from the expected parameters
     * and replaces the old one. If the attribute no longer needs it, it is deleted.
     */
    private void processingModifyExistingAnnotations(Entity entity, EntityAttribute attribute, Collection<String> importsToAdd, PsiAnnotation annotation, String annotationSimpleName) {
        // Processing standard entity attribute annotations
        Annotation knownAnnotation = getAttrAnnotations().get(annotationSimpleName);

        if (knownAnnotation == null || !knownAnnotation.isModify())
            return; // Unknown annotation or one that is not modified


        if (knownAnnotation.isInsert(attribute, entity)) {
            LinkedHashMap<String, String> existingParams = getExistingParams(annotation);

            LinkedHashMap<String, String> expectedParams = knownAnnotation.getAllParams(attribute);

            if (!isChangeParams(existingParams, expectedParams, knownAnnotation.knownAttributes(attribute)))
                return; //The annotation is same, no changes are required

            String annotationStr = knownAnnotation.generate(attribute, expectedParams);
            PsiAnnotation newNode = elementFactory.createAnnotationFromText(annotationStr, annotation.getContext());
            annotation.replace(newNode);
            importsToAdd.addAll(knownAnnotation.getImports(attribute));
        } else {
            annotation.delete();
        }
    }

    /**
     * Collects parameter names with their source text, so string values keep their quotes; a
     * parameter without a value is skipped.
     */
    private LinkedHashMap<String, String> getExistingParams(PsiAnnotation annotation) {
        LinkedHashMap<String, String> paramsFromAnnotation = new LinkedHashMap<>();
        for (PsiNameValuePair nameValuePair : annotation.getParameterList().getAttributes()) {
            PsiAnnotationMemberValue value = nameValuePair.getValue();
            if (value == null)
                continue;

            String mem = nameValuePair.getName();
            String memValue = value.getText();
            paramsFromAnnotation.put(mem, memValue);
        }
        return paramsFromAnnotation;
    }

    /**
     * Reports a change when the annotation has fewer parameters than expected, or when the text of
     * any known attribute differs; extra parameters outside the known list never count.
     */
    private boolean isChangeParams(LinkedHashMap<String, String> existingParams, LinkedHashMap<String, String> expectedParams, List<String> knownAttributes) {
        if (existingParams.size() < expectedParams.size()) return true;

        for (String knownAttribute : knownAttributes) {
            String existingValue = existingParams.get(knownAttribute);
            String expectedValue = expectedParams.get(knownAttribute);
            // An existing fetch written as "LAZY" and the expected "FetchType.LAZY" count as equal
            // through equalsStaticValue, so no rewrite happens.
            if (!Objects.equals(existingValue, expectedValue) && !equalsStaticValue(existingValue, expectedValue))
                return true;
        }

        return false;
    }

    /**
     * Treats a statically imported constant as equal to its qualified form. This holds only for
     * TemporalType, DeletePolicy and FetchType, and only when the expected text has exactly one
     * dot.
     */
    private boolean equalsStaticValue(String existingValue, String expectedValue) {
        if (existingValue != null && expectedValue != null) {
            String[] parts = expectedValue.split("\\.");
            if (parts.length != 2)
                return false;

            String partClass = parts[0];

            if (partClass.equals("TemporalType") || partClass.equals("DeletePolicy") || partClass.equals("FetchType"))
                return parts[1].equals(existingValue);

        }
        return false;
    }

    /**
     * Sql temporal attributes use java.sql.Time or java.sql.Date for TIME and DATE; any other
     * temporal type, and every other attribute, uses its datatype's class.
     */
    private String getTypeFqn(EntityAttribute attribute) {
        if (attribute.isSqlType()) {
            if (attribute.getTemporalType() == EntityAttribute.TemporalType.TIME)
                return "java.sql.Time";

            if (attribute.getTemporalType() == EntityAttribute.TemporalType.DATE)
                return "java.sql.Date";
        }

        return attribute.getType().getFqn();
    }

    /**
     * A mandatory Boolean gets "false" when the field has no initializer. An initializer is
     * removed only when the attribute is no longer Boolean but the field still is; a field
     * "Boolean active = false" retyped to Integer loses "= false" before modifyAttribute replaces
     * its type. A non-mandatory Boolean keeps whatever initializer it has.
     */
    private void modifyValue(EntityAttribute attribute, String existedType, PsiField psiField) {
        String defaultValue = attribute.getType() == Datatypes.BasicDatatype.Boolean && attribute.isMandatory() ?
                "false" : null;

        if (defaultValue != null) {
            insertAttributeValue(defaultValue, psiField);
            return;
        }

        if (attribute.getType() == Datatypes.BasicDatatype.Boolean || !Datatypes.BasicDatatype.Boolean.getFqn().equals(existedType))
            return;

        removeAttributeValue(psiField);
    }

    private void removeAttributeValue(PsiField psiField) {
        if (psiField.getInitializer() != null)
            psiField.setInitializer(null);
    }

    /**
     * An existing initializer is never overwritten, even when it differs from the default.
     */
    private void insertAttributeValue(String defaultValue, PsiField psiField) {
        if (Strings.isNullOrEmpty(defaultValue) || psiField.getInitializer() != null)
            return;

        PsiExpression psiExpression = elementFactory.createExpressionFromText(defaultValue, null);

        psiField.setInitializer(psiExpression);
    }

    /**
     * Maps each field that shares its name with a model attribute to that attribute. Fields are
     * visited from last to first, so the map, and with it the order of modifications, follows
     * reverse source order. Static and final fields are included when their name matches.
     */
    private LinkedHashMap<EntityAttribute, PsiField> getExistingFields(Entity entity, PsiClass entityClass) {
        PsiField[] fields = entityClass.getFields();
        LinkedHashMap<EntityAttribute, PsiField> result = new LinkedHashMap<>(fields.length);

        for (int i = fields.length - 1; i >= 0; i--) {
            PsiField field = fields[i];
            String fieldName = field.getName();
            if (StringUtils.isBlank(fieldName))
                continue;

            EntityAttribute attribute = getAttribute(entity, fieldName);
            if (attribute == null)
                continue;

            result.put(attribute, field);
        }

        return result;
    }

    /**
     * Returns the first attribute with exactly that name, or null.
     */
    private static EntityAttribute getAttribute(Entity entity, String name) {
        for (EntityAttribute entityAttribute : entity.getAttributes()) {
            if (entityAttribute.getName().equals(name))
                return entityAttribute;
        }

        return null;
    }

    /**
     * Every field is checked except those shouldNotBeDeleted protects; among the rest, only fields
     * named like an attribute that has a field survive.
     */
    private void deleteUnusedFields(Entity entity, PsiClass entityClass) {
        for (PsiField field : entityClass.getFields()) {
            if (!shouldNotBeDeleted(field)) {
                removeFieldAndRelatedMethods(entity, entityClass, field, false);
            }
        }
    }

    /**
     * With force false, the field is kept when an attribute with a field of that name exists.
     * Getters and setters found by the field's name are removed before the field itself.
     */
    public void removeFieldAndRelatedMethods(Entity entity, PsiClass entityClass, PsiField field, boolean force) {
        String fieldName = field.getName();
        if (StringUtils.isBlank(fieldName)) {
            return;
        }

        if (!force && hasAttribute(entity, fieldName)) {
            return;
        }

        CubaPropertyUtil.removeGetterMethods(entityClass, fieldName);
        CubaPropertyUtil.removeSetterMethods(entityClass, fieldName);
        field.delete();
    }

    private boolean hasAttribute(Entity entity, String fieldName) {
        for (EntityAttribute attribute : entity.getAttributes()) {
            if (attribute.getName().equals(fieldName) && attribute.isCreateField()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A field is protected when it is static, final or transient, has no annotations, or has only
     * javax.persistence.Transient. Hand-written fields without annotations are therefore never
     * deleted by this pass.
     */
    private boolean shouldNotBeDeleted(PsiField field) {
        PsiAnnotation[] annotations = field.getAnnotations();

        return isStatic(field)
                || isFinal(field)
                || isTransient(field)
                || annotations.length == 0
                || (annotations.length == 1 && MetadataUtil.hasAnnotation(field, "javax.persistence.Transient"));
    }

    private static boolean isStatic(PsiField field) {
        return field.hasModifierProperty(PsiModifier.STATIC);
    }

    private static boolean isFinal(PsiField field) {
        return field.hasModifierProperty(PsiModifier.FINAL);
    }

    private static boolean isTransient(PsiField field) {
        return field.hasModifierProperty(PsiModifier.TRANSIENT);
    }

    private void entityAnnotationsToPsi(Entity entity, PsiClass entityClass, @NotNull PsiModifierList modifierList) {
        checkEntityAnnotation(entity, entityClass);

        checkMappedSuperclassAnnotation(entity, entityClass);

        checkTableAnnotation(entity, entityClass);

        checkDiscriminatorAnnotation(entity, entityClass, modifierList);

        checkEmbeddableAnnotation(entity, entityClass, modifierList);

        checkInheritanceAnnotations(entity, entityClass, modifierList);

        checkMetaClassAnnotation(entity, entityClass, modifierList);

        checkNamePattern(entity, entityClass, modifierList);

        checkExtendsAnnotation(entity, entityClass);

        checkAttributeOverrideAnnotation(entity, entityClass);

        checkDesignSupport(entity, entityClass, modifierList);

        checkPublishEvents(entity, entityClass, modifierList);
    }

    /**
     * The annotation holds the model's JSON with double quotes turned into single quotes, e.g.
     * {"a":1} becomes {'a':1}. It is added only for a non-empty object, and an existing one is
     * deleted when the object is null or empty.
     */
    private void checkDesignSupport(Entity entity, PsiClass entityClass, PsiModifierList modifierList) {
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(entityClass, "com.telsaria.cuba.core.global.DesignSupport");
        JSONObject designSupport = processedDesignSupport(entity);
        if (annotation == null) {
            if (designSupport == null || designSupport.length() == 0)
                return;
            PsiAnnotation newAnnotation = addAnnotation(modifierList, "com.telsaria.cuba.core.global.DesignSupport");
            setAnnotationStringValue(newAnnotation, PsiAnnotation.DEFAULT_REFERENCED_METHOD_NAME, designSupport.toString().replace('"', '\''));
        } else {
            if (designSupport == null || designSupport.length() == 0) {
                annotation.delete();
            } else {
                setAnnotationStringValue(annotation, PsiAnnotation.DEFAULT_REFERENCED_METHOD_NAME, designSupport.toString().replace('"', '\''));
                addImport(entityClass, "com.telsaria.cuba.core.global.DesignSupport");
            }
        }
    }

    /**
     * Returns the object itself when it has no generateDdl key. Otherwise it returns a copy with
     * the same keys, and drops generateDdl from the copy when the entity has no table, so the
     * model's object is not changed.
     */
    @Nullable
    private JSONObject processedDesignSupport(Entity entity) {
        JSONObject designSupport = entity.getDesignSupport();
        if (designSupport == null)
            return null;

        if (!designSupport.has("generateDdl")) {
            return designSupport;
        } else {
            List<Object> object = new ArrayList<>(designSupport.keySet());
            String[] result = new String[object.size()];
            for (int i = 0; i < object.size(); i++) {
                if (object.get(i) instanceof String)
                    result[i] = (String) object.get(i);
            }
            JSONObject copy = new JSONObject(designSupport, result);
            if (StringUtils.isBlank(entity.getTable())) {
                copy.remove("generateDdl");
            }
            return copy;
        }
    }

    private void checkAttributeOverrideAnnotation(Entity entity, PsiClass entityClass) {
        if (entity.getAttributeOverrides().isEmpty())
            return;

        PsiAnnotation currentAttributeOverridesAnnotation =
                AnnotationUtil.findAnnotation(entityClass, "javax.persistence.AttributeOverrides");

        if (currentAttributeOverridesAnnotation == null) {
            String attributeOverridesText = generateAttributeOverridesAnnotation(entity);
            PsiAnnotation psiAnnotation = elementFactory.createAnnotationFromText(attributeOverridesText, entityClass.getContext());
            addAnnotation(entityClass, psiAnnotation);

            addImport(entityClass, "javax.persistence.AttributeOverrides");
            addImport(entityClass, "javax.persistence.AttributeOverride");
            addImport(entityClass, "javax.persistence.Column");
        }
    }

    private String generateAttributeOverridesAnnotation(Entity entity) {
        StringBuilder sb = new StringBuilder();
        sb.append("@AttributeOverrides({\n");

        int i = 0, size = entity.getAttributeOverrides().size();
        for (Map.Entry<String, String> overrideEntry : entity.getAttributeOverrides().entrySet()) {
            String nodeString = AttributeOverridesAnnotation.generateAttributeOverrideAnnotation(overrideEntry.getKey(), overrideEntry.getValue());
            sb.append("    ").append(nodeString);
            if (++i != size)
                sb.append(',');
            sb.append('\n');
        }
        sb.append("})\n");
        return sb.toString();
    }


    private void checkExtendsAnnotation(Entity entity, PsiClass entityClass) {
        if (entity.getParent() == null)
            return;

        PsiAnnotation currentExtendsAnnotation =
                AnnotationUtil.findAnnotation(entityClass, "com.telsaria.cuba.core.entity.annotation.Extends");

        if (currentExtendsAnnotation == null) {
            if (!entity.isReplaceParent())
                return;

            String extendsAnnotationText = String.format("@Extends(%s.class)\n", entity.getParent().getClassName());
            PsiAnnotation psiAnnotation = elementFactory.createAnnotationFromText(extendsAnnotationText, entityClass.getContext());
            addAnnotation(entityClass, psiAnnotation);

            addImport(entityClass, "com.telsaria.cuba.core.entity.annotation.Extends");
        } else {
            if (!entity.isReplaceParent()) {
                currentExtendsAnnotation.delete();
                return;
            }
            String classStr = entity.getParent().getClassName();
            PsiAnnotationMemberValue value = elementFactory.createExpressionFromText(classStr + ".class", null);
            currentExtendsAnnotation.setDeclaredAttributeValue("value", value);
            addImport(entityClass, "com.telsaria.cuba.core.entity.annotation.Extends");
        }
    }

    public void checkNamePattern(Entity entity, PsiClass entityClass, PsiModifierList modifierList) {
        PsiAnnotation namePatternAnnotation =
                AnnotationUtil.findAnnotation(entityClass, "com.telsaria.chile.core.annotations.NamePattern");

        if (namePatternAnnotation != null) {
            if (!Strings.isNullOrEmpty(entity.getNamePattern())) {
                setAnnotationStringValue(namePatternAnnotation, PsiAnnotation.DEFAULT_REFERENCED_METHOD_NAME, entity.getNamePattern());
            } else {
                namePatternAnnotation.delete();
            }
        } else {
            if (!Strings.isNullOrEmpty(entity.getNamePattern())) {
                String annotationText = AnnotationHelper.formatAnnotation("NamePattern",
                        AnnotationHelper.wrap(Strings.nullToEmpty(entity.getNamePattern())));
                PsiAnnotation psiAnnotation = elementFactory.createAnnotationFromText(annotationText, entityClass.getContext());
                addAnnotation(entityClass, psiAnnotation);
                addImport(entityClass, "com.telsaria.chile.core.annotations.NamePattern");
            }
        }
    }

    private void checkMetaClassAnnotation(Entity entity, PsiClass entityClass, PsiModifierList modifierList) {
        PsiAnnotation metaClassAnnotation =
                AnnotationUtil.findAnnotation(entityClass, "com.telsaria.chile.core.annotations.MetaClass");

        if (metaClassAnnotation == null) {
            if (!entity.isMetaClass())
                return;

            PsiAnnotation annotation = addAnnotation(modifierList, "com.telsaria.chile.core.annotations.MetaClass");
            setAnnotationStringValue(annotation, "name", entity.getName());
            addImport(entityClass, "com.telsaria.chile.core.annotations.MetaClass");
        } else {
            if (!entity.isMetaClass()) {
                metaClassAnnotation.delete();
                return;
            }
            setAnnotationStringValue(metaClassAnnotation, "name", entity.getName());
        }
    }

    /**
     * Existing annotations are edited in place. New ones are collected first and added after all
     * three checks, so the checks never see each other's additions.
     */
    private void checkInheritanceAnnotations(Entity entity, PsiClass entityClass, PsiModifierList modifierList) {
        Set<String> annotationsToAdd = new HashSet<>();
        Set<String> importsToAdd = new HashSet<>();

        checkInheritanceAnnotation(entity, entityClass, importsToAdd, annotationsToAdd);

        checkDiscriminatorColumnAnnotation(entity, entityClass, importsToAdd, annotationsToAdd);

        checkPrimaryKeyAnnotation(entity, entityClass, importsToAdd, annotationsToAdd);

        // Adding new annotations
        for (String annotationStr : annotationsToAdd) {
            PsiAnnotation annotation = elementFactory.createAnnotationFromText(annotationStr, entityClass.getContext());
            addAnnotation(entityClass, annotation);
        }
        // Adding imports
        for (String anImport : importsToAdd) {
            addImport(((PsiJavaFile) entityClass.getContainingFile()), anImport);
        }
    }

    /**
     * An existing annotation has name and referencedColumnName set or removed from the model, and
     * is deleted if both end up empty. Otherwise a new one is built from alternating names and
     * value texts, e.g. "name" and "\"ID\"" for a join column named ID.
     */
    private void checkPrimaryKeyAnnotation(Entity entity, PsiClass entityClass, Set<String> importsToAdd, Set<String> annotationsToAdd) {
        // Primary key
        PsiAnnotation primaryKeyAnnotation =
                AnnotationUtil.findAnnotation(entityClass, "javax.persistence.PrimaryKeyJoinColumn");

        if (primaryKeyAnnotation != null) {
            boolean deletePrimaryKey = true;

            if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
                deletePrimaryKey = false;
                setAnnotationStringValue(primaryKeyAnnotation, "name", entity.getPrimaryKeyJoinColumnName());
            } else {
                primaryKeyAnnotation.setDeclaredAttributeValue("name", null);
            }

            if (!Strings.isNullOrEmpty(entity.getPrimaryKeyReferencedColumnName())) {
                deletePrimaryKey = false;
                setAnnotationStringValue(primaryKeyAnnotation, "referencedColumnName", entity.getPrimaryKeyReferencedColumnName());
            } else {
                primaryKeyAnnotation.setDeclaredAttributeValue("referencedColumnName", null);
            }

            if (deletePrimaryKey)
                primaryKeyAnnotation.delete();
        } else {
            List<Object> attributes = new LinkedList<>();

            if (!Strings.isNullOrEmpty(entity.getPrimaryKeyJoinColumnName())) {
                attributes.add("name");
                attributes.add('\"' + entity.getPrimaryKeyJoinColumnName() + '\"');
            }

            if (!Strings.isNullOrEmpty(entity.getPrimaryKeyReferencedColumnName())) {
                attributes.add("referencedColumnName");
                attributes.add('\"' + entity.getPrimaryKeyReferencedColumnName() + '\"');
            }

            if (!attributes.isEmpty()) {
                // Creating annotation
                String annotationStr = AnnotationHelper.formatAnnotation("PrimaryKeyJoinColumn", attributes.toArray());
                annotationsToAdd.add(annotationStr);

                importsToAdd.add("javax.persistence.PrimaryKeyJoinColumn");
            }
        }
    }

    private void checkDiscriminatorColumnAnnotation(Entity entity, PsiClass entityClass, Set<String> importsToAdd, Set<String> annotationsToAdd) {
        // Discriminator column
        PsiAnnotation discriminatorColumnAnnotation =
                AnnotationUtil.findAnnotation(entityClass, "javax.persistence.DiscriminatorColumn");

        String discriminatorColumnName = entity.getDiscriminatorColumnName();
        if (discriminatorColumnAnnotation != null) {
            boolean deleteColumn = true;

            // An existing @DiscriminatorColumn is deleted when the column name is empty and the
            // discriminator type is null.
            if (!Strings.isNullOrEmpty(discriminatorColumnName)) {
                deleteColumn = false;
                setAnnotationStringValue(discriminatorColumnAnnotation, "name", discriminatorColumnName);
            } else {
                discriminatorColumnAnnotation.setDeclaredAttributeValue("name", null);
            }

            if (entity.getDiscriminatorType() != null) {
                deleteColumn = false;
                setAnnotationValue(discriminatorColumnAnnotation, "discriminatorType",
                        "DiscriminatorType." + entity.getDiscriminatorType().toString());
            } else {
                discriminatorColumnAnnotation.setDeclaredAttributeValue("discriminatorType", null);
            }

            if (deleteColumn)
                discriminatorColumnAnnotation.delete();
        } else {
            // The attribute list alternates names and value texts; DiscriminatorType is imported
            // only when that value is used.
            List<Object> attributes = new LinkedList<>();

            if (!Strings.isNullOrEmpty(discriminatorColumnName)) {
                attributes.add("name");
                attributes.add('\"' + discriminatorColumnName + '\"');
            }

            if (entity.getDiscriminatorType() != null) {
                attributes.add("discriminatorType");
                attributes.add("DiscriminatorType." + entity.getDiscriminatorType().toString());
                importsToAdd.add("javax.persistence.DiscriminatorType");
            }

            if (!attributes.isEmpty()) {
                // Creating annotation
                String annotationStr = AnnotationHelper.formatAnnotation("DiscriminatorColumn", attributes.toArray());
                annotationsToAdd.add(annotationStr);

                importsToAdd.add("javax.persistence.DiscriminatorColumn");
            }
        }
    }

    /**
     * strategy is written as "InheritanceType." followed by the model's inheritance type; a null
     * type deletes an existing annotation.
     */
    private void checkInheritanceAnnotation(Entity entity, PsiClass entityClass, Set<String> importsToAdd, Set<String> annotationsToAdd) {
        // Inheritance
        PsiAnnotation inheritanceAnnotation =
                AnnotationUtil.findAnnotation(entityClass, "javax.persistence.Inheritance");

        if (inheritanceAnnotation != null) {
            if (entity.getInheritanceType() != null) {
                setAnnotationValue(inheritanceAnnotation, "strategy", "InheritanceType." + entity.getInheritanceType());
            } else {
                inheritanceAnnotation.delete();
            }
        } else {
            if (entity.getInheritanceType() != null) {
                String annotationStr = AnnotationHelper.formatAnnotation("Inheritance", "strategy", "InheritanceType." + entity.getInheritanceType());
                annotationsToAdd.add(annotationStr);

                importsToAdd.add("javax.persistence.InheritanceType");
                importsToAdd.add("javax.persistence.Inheritance");
            }
        }
    }

    /**
     * Only adds or removes the annotation, which has no parameters to update.
     */
    private void checkEmbeddableAnnotation(Entity entity, PsiClass entityClass, PsiModifierList modifierList) {
        // Embeddable check
        PsiAnnotation embeddableAnnotation =
                AnnotationUtil.findAnnotation(entityClass, "javax.persistence.Embeddable");

        if (embeddableAnnotation == null) {
            if (!entity.isEmbeddable())
                return;

            addAnnotation(modifierList, "javax.persistence.Embeddable");

        } else {
            if (!entity.isEmbeddable()) {
                embeddableAnnotation.delete();
            }
        }
    }

    /**
     * The value follows the model's discriminator, and the annotation is deleted when the
     * discriminator is empty. A new annotation goes at the start of the modifier list.
     */
    private void checkDiscriminatorAnnotation(Entity entity, PsiClass entityClass, PsiModifierList modifierList) {
        // DiscriminatorValue check
        PsiAnnotation discriminatorValueAnnotation =
                AnnotationUtil.findAnnotation(entityClass, "javax.persistence.DiscriminatorValue");

        if (discriminatorValueAnnotation == null) {
            if (Strings.isNullOrEmpty(entity.getDiscriminator()))
                return;
            String annotationText = String.format("@DiscriminatorValue(\"%s\")\n", entity.getDiscriminator());
            PsiElement annotation = elementFactory.createAnnotationFromText(annotationText, entityClass.getContext());
            modifierList.addAfter(annotation, null);

            addImport(((PsiJavaFile) entityClass.getContainingFile()), "javax.persistence.DiscriminatorValue");
        } else {
            if (Strings.isNullOrEmpty(entity.getDiscriminator())) {
                discriminatorValueAnnotation.delete();
                return;
            }
            setAnnotationStringValue(discriminatorValueAnnotation, "value", entity.getDiscriminator());
            addImport(((PsiJavaFile) entityClass.getContainingFile()), "javax.persistence.DiscriminatorValue");
        }
    }

    private void checkTableAnnotation(Entity entity, PsiClass entityClass) {
        PsiModifierList modifierList = entityClass.getModifierList();

        if (modifierList == null)
            return;

        // Table check
        PsiAnnotation tableAnnotation =
                AnnotationUtil.findAnnotation(entityClass, "javax.persistence.Table");

        // A new @Table gets name, indexes and unique constraints. An existing one has its name
        // updated here, or is written anew when its indexes or unique constraints changed.
        if (tableAnnotation == null) {
            // A blank table name means no @Table is wanted, so nothing is added.
            if (Strings.isNullOrEmpty(entity.getTable()))
                return;

            String indexes = "";
            String uniqueConstraints = "";

            // Indexes
            if (!entity.getIndexes().isEmpty()) {
                indexes = ", indexes = " + convertIndex(entity.getIndexes());

                addImport(((PsiJavaFile) entityClass.getContainingFile()), "javax.persistence.Index");
            }

            // Unique
            if (!entity.getUniqueConstraints().isEmpty()) {
                uniqueConstraints = ", uniqueConstraints = " + convertUniqueConstraint(entity.getUniqueConstraints());

                addImport(((PsiJavaFile) entityClass.getContainingFile()), "javax.persistence.UniqueConstraint");
            }

            // Builds e.g. @Table(name = "SALES_ORDER", indexes = {...}); each optional part,
            // including its leading comma, stays empty when not needed.
            String newTableAnnotationText = String.format("@Table(name = \"%s\"%s%s)\n", entity.getTable(), indexes, uniqueConstraints);
            PsiElement annotation = elementFactory.createAnnotationFromText(newTableAnnotationText, entityClass.getContext());
            modifierList.addAfter(annotation, null);

            addImport(((PsiJavaFile) entityClass.getContainingFile()), "javax.persistence.Table");
        } else {
            if (Strings.isNullOrEmpty(entity.getTable())) {
                tableAnnotation.delete();
                return;
            }
            // Indexes or unique constraints other than the annotation's (the indexes tab commits the
            // whole entity) are written as a new @Table, as KtEntityWriter writes them.
            if (!entity.getIndexes().equals(MetadataUtil.getIndexes(tableAnnotation))
                    || !entity.getUniqueConstraints().equals(MetadataUtil.getUniqueConstraints(tableAnnotation))) {
                updateTableAnnotation(entity, entityClass);
                return;
            }

            // The name is only rewritten when it differs, since setAnnotationStringValue compares
            // first.
            setAnnotationStringValue(tableAnnotation, "name", entity.getTable());

            addImport(((PsiJavaFile) entityClass.getContainingFile()), "javax.persistence.Table");
        }
    }

    private String convertUniqueConstraint(List<Index> uniqueConstraints) {
        StringBuilder sb = new StringBuilder("{\n");
        for (Iterator<Index> iterator = uniqueConstraints.iterator(); iterator.hasNext(); ) {
            Index uniqueNode = iterator.next();

            sb.append(String.format("    @UniqueConstraint(name = \"%s\", columnNames = {", uniqueNode.getName()));

            for (Iterator<String> attrIt = uniqueNode.getAttributes().iterator(); attrIt.hasNext(); ) {
                String attr = attrIt.next();
                sb.append('\"').append(attr.contains("\"") ? attr : attr.toUpperCase()).append('\"');
                if (attrIt.hasNext())
                    sb.append(", ");
            }

            sb.append("})");

            if (iterator.hasNext())
                sb.append(",\n");
        }
        sb.append("\n}");

        return sb.toString();
    }

    private String convertIndex(List<Index> indexes) {
        StringBuilder sb = new StringBuilder("{\n");
        for (Iterator<Index> iterator = indexes.iterator(); iterator.hasNext(); ) {
            Index index = iterator.next();
            String indexColumns = StringUtils.join(index.getAttributes(), ", ");

            String indexStr = String.format("@Index(name = \"%s\", columnList = \"%s\")", index.getName(), indexColumns);
            sb.append(indexStr);
            if (iterator.hasNext())
                sb.append(",\n");
        }
        sb.append("\n}");

        return sb.toString();
    }

    /**
     * Added only when the model asks for it and the class has a modifier list; deleted when the
     * model no longer asks for it.
     */
    private void checkMappedSuperclassAnnotation(Entity entity, PsiClass entityClass) {
        // MappedSuperclass check
        PsiAnnotation mappedSuperclassAnnotation =
                AnnotationUtil.findAnnotation(entityClass, "javax.persistence.MappedSuperclass");

        if (mappedSuperclassAnnotation == null) {
            if (!entity.isMappedSuperclass())
                return;

            PsiModifierList modifierList = entityClass.getModifierList();
            if (modifierList == null)
                return;

            addAnnotation(modifierList, "javax.persistence.MappedSuperclass");

            addImport(((PsiJavaFile) entityClass.getContainingFile()), "javax.persistence.MappedSuperclass");
        } else {
            if (!entity.isMappedSuperclass()) {
                mappedSuperclassAnnotation.delete();
            }
        }
    }

    private void checkEntityAnnotation(Entity entity, PsiClass entityClass) {
        PsiAnnotation entityAnnotation =
                AnnotationUtil.findAnnotation(entityClass, "javax.persistence.Entity");

        if (entityAnnotation == null) {
            if (entity.isEmbeddable() || Strings.isNullOrEmpty(entity.getName()) || entity.isMetaClass() || entity.isMappedSuperclass())
                return;

            PsiModifierList modifierList = entityClass.getModifierList();
            if (modifierList == null)
                return;

            PsiAnnotation annotation = addAnnotation(modifierList, "javax.persistence.Entity");
            setAnnotationStringValue(annotation, "name", entity.getName());
        } else {
            if (entity.isEmbeddable() || Strings.isNullOrEmpty(entity.getName()) || entity.isMetaClass() || entity.isMappedSuperclass()) {
                entityAnnotation.delete();
            } else {
                setAnnotationStringValue(entityAnnotation, "name", entity.getName());

                addImport(((PsiJavaFile) entityClass.getContainingFile()), "javax.persistence.Entity");
            }
        }
    }

    /**
     * Returns early when presence already matches the flag, so the annotation is only ever added
     * or deleted.
     */
    private void checkPublishEvents(@NotNull Entity entity, @NotNull PsiClass entityClass, @NotNull PsiModifierList modifierList) {
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(entityClass,
                "com.telsaria.cuba.core.entity.annotation.PublishEntityChangedEvents");
        boolean needAnnotation = entity.isPublishEntityChangedEvents();
        boolean hasAnnotation = annotation != null;
        if (needAnnotation == hasAnnotation)
            return;
        if (annotation == null) {
            addAnnotation(modifierList, "com.telsaria.cuba.core.entity.annotation.PublishEntityChangedEvents");
            addImport(entityClass, "com.telsaria.cuba.core.entity.annotation.PublishEntityChangedEvents");
        } else {
            annotation.delete();
        }
    }

    /**
     * Re-creates the parsed annotation through AddAnnotationFix, keeping its qualified name and
     * parameter pairs; an annotation without a qualified name is skipped.
     */
    private void addAnnotation(PsiModifierListOwner modifier, PsiAnnotation annotation) {
        String name = annotation.getQualifiedName();
        if (name == null) {
            return;
        }
        PsiNameValuePair[] pairs = annotation.getParameterList().getAttributes();
        AddAnnotationFix addAnnotationFix = new AddAnnotationFix(name, modifier, pairs);
        addAnnotationFix.applyFix();
    }

    /**
     * Inserts by fully qualified name and then shortens it, so the source shows the simple name.
     */
    private PsiAnnotation addAnnotation(PsiModifierList modifierList, String annotationName) {
        PsiAnnotation nameAnnotation = modifierList.addAnnotation(annotationName);
        javaCodeStyleManager.shortenClassReferences(nameAnnotation);
        return nameAnnotation;
    }

    public void addImport(PsiClass entityClass, String qualifiedName) {
        addImport((PsiJavaFile) entityClass.getContainingFile(), qualifiedName);
    }

    /**
     * Only classes that resolve in the project's full scope, libraries included, are imported; an
     * unresolved name is ignored without notice. The import is placed according to the file's code
     * style.
     */
    public void addImport(PsiJavaFile file, String qualifiedName) {
        PsiClass aClass = javaPsiFacade.findClass(qualifiedName, GlobalSearchScope.allScope(project));
        if (aClass != null) {
            ImportHelper importHelper = new ImportHelper(CodeStyle.getSettings(file));
            importHelper.addImport(file, aClass);
        }
    }

    /**
     * Writes the expression as it is, for constants like "InheritanceType.JOINED"; nothing is
     * written when the value read back equals it.
     */
    private void setAnnotationValue(PsiAnnotation annotation, String attributeName, String expression) {
        String currentValue = CubaAnnotationUtil.getStringAttributeValue(annotation, attributeName);

        if (Objects.equals(currentValue, expression))
            return;

        PsiExpression value = elementFactory.createExpressionFromText(expression, null);
        annotation.setDeclaredAttributeValue(attributeName, value);
    }

    /**
     * Works like setAnnotationValue, except that AnnotationHelper.wrap turns the value into a
     * string literal before parsing.
     */
    private void setAnnotationStringValue(PsiAnnotation annotation, String attributeName, String expression) {
        String currentValue = CubaAnnotationUtil.getStringAttributeValue(annotation, attributeName);

        if (Objects.equals(currentValue, expression))
            return;

        PsiExpression value = elementFactory.createExpressionFromText(AnnotationHelper.wrap(expression), null);
        annotation.setDeclaredAttributeValue(attributeName, value);
    }

    /**
     * An EntityPsi already holds its class; any other entity is looked up by name, and a blank
     * name gives null.
     */
    @Nullable
    public PsiClass getEntityPsiClass(Entity entity) {
        if (entity instanceof EntityPsi) {
            return ((EntityPsi) entity).getPsiClass();
        }
        String name = entity.getName();
        return StringUtils.isBlank(name) ? null : entitySearch.find(name);
    }

    private void updateTableAnnotation(@NotNull Entity entity, @NotNull PsiClass entityClass) {
        PsiModifierList modifierList = entityClass.getModifierList();
        if (modifierList == null)
            return;

        if (Strings.isNullOrEmpty(entity.getTable()))
            return;

        PsiAnnotation annotation = AnnotationUtil.findAnnotation(entityClass, "javax.persistence.Table");
        if (annotation != null)
            annotation.delete();

        String indexes = "";
        String uniqueConstraints = "";

        // Indexes
        if (!entity.getIndexes().isEmpty()) {
            indexes = ", indexes = " + convertIndex(entity.getIndexes());

            addImport(((PsiJavaFile) entityClass.getContainingFile()), "javax.persistence.Index");
        }

        // Unique
        if (!entity.getUniqueConstraints().isEmpty()) {
            uniqueConstraints = ", uniqueConstraints = " + convertUniqueConstraint(entity.getUniqueConstraints());

            addImport(((PsiJavaFile) entityClass.getContainingFile()), "javax.persistence.UniqueConstraint");
        }

        String newTableAnnotationText = String.format("@Table(name = \"%s\"%s%s)\n", entity.getTable(), indexes, uniqueConstraints);
        PsiElement newAnnotation = elementFactory.createAnnotationFromText(newTableAnnotationText, entityClass.getContext());
        modifierList.addAfter(newAnnotation, null);

        addImport(((PsiJavaFile) entityClass.getContainingFile()), "javax.persistence.Table");
    }
}
