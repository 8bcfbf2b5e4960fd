/*
 * Reads JPA and platform annotations from IntelliJ PSI classes. From them it decides which classes
 * are entities, which fields and getters are properties, and what types, tables, indexes and
 * column overrides they declare. It also edits persistence and metadata XML files to register
 * entity classes. Most PSI access goes through ra and wa, which wrap the application's read and
 * write actions. isEntity and getEntityName cache their answers on the class element through
 * raPsiCached, using keys kept in the shared globalKeyForProvider map. Property lookups run
 * getProperty or getActualProperty, then getPropertyType, then getDatatype; registration checks
 * EntityRegisterService first and then adds or removes class tags.
 */
package com.telsaria.studio.backend.util;

import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.ed.EntityRegisterService;
import com.telsaria.studio.backend.ed.indexing.EntityRegisterSearch;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.model.PersistenceConfig;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.ide.projectView.impl.nodes.ClassTreeNode;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jgoodies.common.base.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataUtil {

    public static final String COMMON_PERSISTENCE_CONFIG_NAME = "base-persistence.xml";

    /**
     * Root tag name of a persistence XML file. registerEntity(PsiClass, XmlFile) compares the
     * config file's root against it to choose between the persistence-unit and metadata-model
     * layouts.
     */
    private static final String PERSISTENCE_ROOT_TAG = "persistence";
    /**
     * Parent tag for class entries in persistence files, with the metadata-model counterpart below
     * for metadata files; getClassTag and addClassTag pick one of the two by their isPersistence
     * flag.
     */
    private static final String PERSISTENCE_UNIT = "persistence-unit";
    private static final String METADATA_MODEL = "metadata-model";

    private static Logger log = Logger.getInstance(EntityParser.class);

    /**
     * Registry of cache keys shared by raPsiCached and the getKeyFor helpers, holding one Key per
     * provider name. The same name therefore maps to the same Key object on every thread. Entries
     * are added here but never removed, so the map grows with the number of distinct lambda
     * classes and ids used.
     */
    private static final ConcurrentMap<String, Key<CachedValue>> globalKeyForProvider = ContainerUtil.newConcurrentMap();

    /**
     * Collects the class's own fields that are public, static and final. Enum constants carry
     * these modifiers implicitly, but any explicitly declared public static final field of the
     * enum is returned too. The list is filled inside a read action and handed back after it ends.
     */
    public static List<PsiField> getEnumConstants(PsiClass enumClass) {
        List<PsiField> list = new ArrayList<>();
        ra(() -> {
            for (PsiField field : enumClass.getFields()) {
                PsiModifierList modifierList = field.getModifierList();
                if (modifierList != null) {
                    if (modifierList.hasModifierProperty(PsiModifier.STATIC)
                            && modifierList.hasModifierProperty(PsiModifier.PUBLIC)
                            && modifierList.hasModifierProperty(PsiModifier.FINAL)) {
                        list.add(field);
                    }
                }
            }
        });
        return list;
    }

    /**
     * Derives the property name from the method name through NamingUtil. When that gives null the
     * raw method name is returned, so a method that is not a recognizable accessor still yields a
     * name.
     */
    public static String getMetaPropertyName(PsiMethod method) {
        String name = ra(method::getName);
        String s = NamingUtil.methodNameToPropertyName(name);
        return s != null ? s : name;
    }

    /**
     * Scans only methods declared in this class, not inherited ones; collectMetaPropertyMethods
     * walks the superclasses.
     */
    public static List<PsiMethod> getMetaPropertyMethods(PsiClass entityClass) {
        List<PsiMethod> list = new ArrayList<>();
        ra(() -> {
            for (PsiMethod method : entityClass.getMethods()) {
                if (hasAnnotation(method, "com.telsaria.chile.core.annotations.MetaProperty")) {
                    list.add(method);
                }
            }
        });
        return list;
    }

    /**
     * Scans only fields declared in this class; inherited meta properties are not included.
     */
    public static List<PsiField> getMetaProperties(PsiClass entityClass) {
        List<PsiField> list = new ArrayList<>();
        ra(() -> {
            for (PsiField field : entityClass.getFields()) {
                if (isMetaProperty(field)) {
                    list.add(field);
                }
            }
        });
        return list;
    }

    public static boolean isMetaProperty(PsiField field) {
        return hasAnnotation(field, "com.telsaria.chile.core.annotations.MetaProperty");
    }

    /**
     * Resolves the class behind the type and checks it against java.util.Collection, found in the
     * whole project scope including libraries. The deep inheritor check covers List, Set and their
     * implementations, and the equivalence check covers Collection itself. Map does not extend
     * Collection and gives false, as do primitives, arrays and unresolvable types. If the JDK
     * class cannot be found the answer is false.
     */
    public static boolean isCollectionType(PsiType type) {
        if (!(type instanceof PsiClassType)) {
            return false;
        }
        PsiClass psiClass = ((PsiClassType) type).resolve();
        if (psiClass == null) {
            return false;
        }
        Project project = psiClass.getProject();
        PsiClass collectionClass = JavaPsiFacade.getInstance(project).findClass("java.util.Collection",
                GlobalSearchScope.allScope(project));
        return collectionClass != null && (psiClass.isInheritor(collectionClass, true) ||
                psiClass.isEquivalentTo(collectionClass));
    }

    /**
     * Scans only this class's own fields; collectAllPersistentFields adds the inherited ones.
     */
    public static List<PsiField> getAnnotatedSingleFields(PsiClass entityClass) {
        List<PsiField> list = new ArrayList<>();
        ra(() -> {
            for (PsiField field : entityClass.getFields()) {
                if (hasSingleAnnotation(field)) {
                    list.add(field);
                }
            }
        });
        return list;
    }

    /**
     * Single-valued mapping annotations: a field with any one of these four counts, whatever its
     * other annotations.
     */
    public static boolean hasSingleAnnotation(PsiField field) {
        return hasOneOfAnnotations(field, "javax.persistence.Column",
                "javax.persistence.ManyToOne", "javax.persistence.OneToOne", "javax.persistence.Embedded");
    }

    /**
     * Scans only this class's own fields, keeping those that map a collection-valued relation.
     */
    public static List<PsiField> getAnnotatedMultiFields(PsiClass entityClass) {
        List<PsiField> list = new ArrayList<>();
        ra(() -> {
            for (PsiField field : entityClass.getFields()) {
                if (hasMultiAnnotation(field)) {
                    list.add(field);
                }
            }
        });
        return list;
    }

    public static boolean hasMultiAnnotation(PsiField field) {
        return hasOneOfAnnotations(field, "javax.persistence.OneToMany", "javax.persistence.ManyToMany");
    }

    /**
     * Recurses up the superclass chain before adding this class's fields. The result therefore
     * lists the topmost ancestor's fields first and this class's last, and within each class
     * single-valued fields come before multi-valued ones. Recursion runs to the root of the
     * hierarchy, and the nested ra calls work because a read action may be re-entered.
     */
    public static List<PsiField> collectAllPersistentFields(PsiClass entityClass) {
        List<PsiField> list = new ArrayList<>();
        ra(() -> {
            PsiClass superClass = entityClass.getSuperClass();
            if (superClass != null) {
                list.addAll(collectAllPersistentFields(superClass));
            }

            list.addAll(getAnnotatedSingleFields(entityClass));
            list.addAll(getAnnotatedMultiFields(entityClass));
        });
        return list;
    }

    public static List<PsiMethod> collectMetaPropertyMethods(PsiClass entityClass) {
        List<PsiMethod> list = new ArrayList<>();
        ra(() -> {
            PsiClass superClass = entityClass.getSuperClass();
            if (superClass != null) {
                list.addAll(collectMetaPropertyMethods(superClass));
            }

            list.addAll(getMetaPropertyMethods(entityClass));
        });
        return list;
    }

    /**
     * A field counts as a reference when it has one of the relation, Embedded or MetaProperty
     * annotations and AttributeUtil resolves its target to a class that passes isEntity. A
     * MetaProperty of type String is dropped because String is not an entity. Ancestor fields come
     * first in the list.
     */
    public static List<PsiField> collectAllReferenceFields(PsiClass entityClass) {
        List<PsiField> list = new ArrayList<>();
        ra(() -> {
            PsiClass superClass = entityClass.getSuperClass();
            if (superClass != null) {
                list.addAll(collectAllReferenceFields(superClass));
            }

            for (PsiField field : entityClass.getFields()) {
                if (hasOneOfAnnotations(field, "javax.persistence.OneToOne", "javax.persistence.OneToMany", "javax.persistence.ManyToMany",
                        "javax.persistence.ManyToOne", "javax.persistence.Embedded", "com.telsaria.chile.core.annotations.MetaProperty")) {
                    PsiClass anotherClass = AttributeUtil.getReferencedClass(field);
                    if (anotherClass != null && isEntity(anotherClass)) {
                        list.add(field);
                    }
                }
            }
        });
        return list;
    }

    @Nullable
    public static String getEntityName(PsiClass entityClass) {
        return raPsiCached(entityClass, () -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(entityClass, "javax.persistence.Entity", "com" +
                    ".telsaria.chile.core.annotations.MetaClass");
            return annotation != null ? AnnotationUtil.getStringAttributeValue(annotation, "name") : null;
        });
    }

    @Nullable
    public static String getAttributeValue(PsiAnnotation annotation, String paramName) {
        return getAttributeValue(annotation, paramName, null);
    }

    /**
     * A missing attribute gives null rather than defaultValue; the default replaces only a null
     * coming back from getValue. findAttributeValue also returns the default declared in the
     * annotation type when the usage leaves the attribute out.
     */
    public static String getAttributeValue(@NotNull PsiAnnotation annotation, String paramName, String defaultValue) {
        return ra(() -> {
            PsiAnnotationMemberValue attributeValue = annotation.findAttributeValue(paramName);
            if (attributeValue == null) {
                return null;
            }
            String value = getValue(attributeValue);
            return value != null ? value : defaultValue;
        });
    }

    /**
     * A literal gives its value as text, so a null literal becomes "null". A reference to a
     * constant gives its value; to another variable, the text of the resolved variable element; and
     * any other expression gives its source text.
     */
    @Nullable
    public static String getValue(PsiAnnotationMemberValue value) {
        return ra(() -> {
            if (value == null) {
                return null;
            }
            if (value instanceof PsiLiteral) {
                final Object valueObject = ((PsiLiteral) value).getValue();
                return String.valueOf(valueObject);
            }
            if (value instanceof PsiReferenceExpression) {
                final PsiElement element = ((PsiReferenceExpression) value).resolve();
                if (element instanceof PsiVariable) {
                    // Enum constants are kept out of constant evaluation, so a reference to one
                    // falls back to the resolved element's text. A static final String constant
                    // instead yields its computed value: a constant holding orders gives orders.
                    final Object constantValue = element instanceof PsiEnumConstant ? null : ((PsiVariable) element).computeConstantValue();
                    return constantValue != null ? String.valueOf(constantValue) : element.getText();
                }
            }
            return value.getText();
        });
    }

    /**
     * Null when the annotation is absent. When it is present, the attribute value, including the
     * annotation type's default, is rendered as text by getValue.
     */
    @Nullable
    public static String getAnnotationAttribute(PsiModifierListOwner element, String annotationFQN, String attributeName) {
        return ra(() -> {
            PsiAnnotation domain = AnnotationUtil.findAnnotation(element, annotationFQN);
            return domain != null ? getValue(domain.findAttributeValue(attributeName)) : null;
        });
    }

    public static boolean hasAnnotation(PsiModifierListOwner element, String annotationFQN) {
        return ra(() -> AnnotationUtil.findAnnotation(element, annotationFQN) != null);
    }

    /**
     * A null element returns false without entering a read action. With several names,
     * findAnnotation matches as soon as any one of them is present.
     */
    @Contract("null,_->false")
    public static boolean hasOneOfAnnotations(@Nullable PsiModifierListOwner element, @NotNull String... annotationClasses) {
        return element != null && ra(() -> AnnotationUtil.findAnnotation(element, annotationClasses) != null);
    }

    /**
     * Returns the direct superclass only if it is itself an entity by isEntity. A non-entity
     * superclass, or none at all, gives null even when an entity exists further up the hierarchy.
     */
    @Nullable
    public static PsiClass getParentEntity(@NotNull PsiClass entityClass) {
        return ra(() -> {
            PsiClass psiClass = entityClass.getSuperClass();
            return !isEntity(psiClass) ? null : psiClass;
        });
    }

    /**
     * Needs both a Java enum and an inheritor of EnumClass. If EnumClass cannot be resolved in the
     * project, isDeepInheritor called with true returns false, so no enum qualifies.
     */
    public static boolean isEnum(@NotNull PsiClass enumClass) {
        return enumClass.isEnum() && isDeepInheritor(enumClass, "com.telsaria.chile.core.datatypes.impl.EnumClass", true);
    }

    /**
     * Runs the cheaper annotation check first, so only entities are looked up in the
     * EntityRegisterSearch index; the caller's scope decides which registrations count.
     */
    public static boolean isRegisteredEntity(@Nullable PsiClass entityClass, GlobalSearchScope searchScope) {
        if (!isEntity(entityClass)) {
            return false;
        }
        EntityRegisterSearch index = EntityRegisterSearch.getInstance(entityClass.getProject());
        return index.isRegistered(entityClass, searchScope);
    }

    @Contract("null->false")
    public static boolean isEntity(@Nullable PsiClass entityClass) {
        if (entityClass == null)
            return false;

        return raPsiCached(entityClass, () -> {
            boolean hasEntityAnnotation = hasOneOfAnnotations(entityClass, "javax.persistence.Entity",
                    "javax.persistence.MappedSuperclass", "javax.persistence.Embeddable", "com.telsaria.chile.core.annotations.MetaClass");

            return hasEntityAnnotation && implementsEntity(entityClass);
        });
    }

    /**
     * Matches only class nodes of the project view whose class passes isEntity; any other
     * descriptor, including null, gives false.
     */
    @Contract("null->false")
    public static boolean isRepresentsEntity(@Nullable NodeDescriptor descriptor) {
        return descriptor instanceof ClassTreeNode && isEntity(((ClassTreeNode) descriptor).getPsiClass());
    }

    @Deprecated
    public static boolean isMetaclass(PsiClass entityClass) {
        return ra(() -> {
            if (AnnotationUtil.findAnnotation(entityClass, "com.telsaria.chile.core.annotations.MetaClass") == null) {
                return false;
            }
            PsiAnnotation mappedSuperclass = AnnotationUtil.findAnnotation(entityClass, "javax.persistence.MappedSuperclass");
            PsiAnnotation embeddable = AnnotationUtil.findAnnotation(entityClass, "javax.persistence.Embeddable");
            return mappedSuperclass == null && embeddable == null;
        });
    }

    /**
     * Finds the member by name through getProperty, so a field wins over a getter, then returns
     * the canonical name of its unwrapped type.
     */
    @Nullable
    public static String getPropertyTypeName(PsiClass entityClass, String propertyName) {
        return ra(() -> {
            PsiMember psiMember = getProperty(entityClass, propertyName);
            return psiMember != null ? getPropertyTypeName(psiMember) : null;
        });
    }

    /**
     * Uses the field type or the method return type with one generic layer unwrapped. List<Order>
     * or Set<Order> gives Order, while Map<K, V> has two parameters and is returned as is, and a
     * raw List stays List. Constructors have a null return type and give null.
     */
    @Nullable
    public static PsiType getPropertyType(PsiMember psiMember) {
        return ra(() -> {
            PsiType psiType;
            if (psiMember instanceof PsiField) {
                psiType = ((PsiField) psiMember).getType();
            } else if (psiMember instanceof PsiMethod) {
                psiType = ((PsiMethod) psiMember).getReturnType();
            } else {
                return null;
            }
            if (psiType == null) {
                return null;
            }
            if (psiType instanceof PsiClassType) {
                PsiClassType classType = (PsiClassType) psiType;
                if (classType.getParameters().length == 1) {
                    return classType.getParameters()[0];
                }
            }
            return psiType;
        });
    }

    /**
     * Canonical text of the unwrapped type, so List<Order> reports the fully qualified name of
     * Order.
     */
    @Nullable
    public static String getPropertyTypeName(PsiMember psiMember) {
        return ra(() -> {
            PsiType type = getPropertyType(psiMember);
            return type != null ? type.getCanonicalText() : null;
        });
    }

    /**
     * Only class types resolve; primitives and unresolvable types give false. The class name is
     * compared with the PSI qualified name as plain strings.
     */
    public static boolean resolvesTo(PsiType type, Class class_) {
        return ra(() -> {
            final PsiClass type_ = PsiUtil.resolveClassInClassTypeOnly(type);
            return type_ != null && class_.getName().equals(type_.getQualifiedName());
        });
    }

    /**
     * Walks a dotted path one segment at a time. For customer.address.city, customer is found on
     * entityClass, its type is resolved to the next class, and address is looked up there. A
     * segment that cannot be found, or a type that is not a class such as a primitive, makes the
     * whole result null. Collection-valued steps pass through because getPropertyType unwraps
     * List<X> to X.
     */
    public static PsiMember getActualPropertyByPath(PsiClass entityClass, String path) {
        return ra(() -> {
            String[] parts = path.split("\\.");
            PsiClass clazz;
            PsiMember property = null;
            for (String part : parts) {
                if (property != null) {
                    clazz = PsiUtil.resolveClassInClassTypeOnly(getPropertyType(property));
                } else {
                    clazz = entityClass;
                }
                if (clazz == null) {
                    return null;
                }
                property = getActualProperty(clazz, part);
                if (property == null) {
                    return null;
                }
            }
            return property;
        });
    }

    @Nullable
    public static PsiMember getActualProperty(PsiClass entityClass, String propertyName) {
        return ra(() -> {
            PsiField field = entityClass.findFieldByName(propertyName, true);
            PsiMethod[] methods = entityClass.findMethodsByName(suggestGetterName(propertyName), true);
            for (PsiMethod method : methods) {
                PsiModifierList modifierList = method.getModifierList();
                if (modifierList.hasModifierProperty(PsiModifier.STATIC) || !modifierList.hasModifierProperty(PsiModifier.PUBLIC)) {
                    continue;
                }
                if (field == null && AnnotationUtil.findAnnotation(method, "com.telsaria.chile.core.annotations.MetaProperty") != null) {
                    return method;
                }
                if (field != null && !Objects.equals(getPropertyTypeName(field), getPropertyTypeName(method))) {
                    return method;
                }
            }
            return field;
        });
    }

    /**
     * Unlike getActualProperty, an existing field always wins whatever the getter types are. Only
     * when no field exists is the first getter passing isActualEntityMethod returned. A blank name
     * gives null before any lookup is made.
     */
    @Nullable
    public static PsiMember getProperty(@NotNull PsiClass entityClass, String propertyName) {
        return ra(() -> {
            if (StringUtils.isBlank(propertyName)) {
                return null;
            }
            PsiField field = entityClass.findFieldByName(propertyName, true);
            if (field == null) {
                PsiMethod[] methods = entityClass.findMethodsByName(suggestGetterName(propertyName), true);
                for (PsiMethod method : methods) {
                    if (isActualEntityMethod(method)) {
                        return method;
                    }
                }
                return null;
            }
            return field;
        });
    }

    /**
     * Является ли передаваемые поле персистентным
     *
     * @param field поле
     * @return true если поле является реальным полем сущности
     */
    public static boolean isActualEntityField(@NotNull PsiField field) {
        // Runs no read action of its own; filterActualFields wraps its calls in one.
        return !field.hasModifierProperty(PsiModifier.STATIC) && !field.hasModifierProperty(PsiModifier.FINAL)
                && !field.hasModifierProperty(PsiModifier.TRANSIENT)
                && (isMetaProperty(field) || AttributeUtil.isPersistent(field));
    }

    /**
     * Является ли передаваемый метод реальным методом сущности
     * Необходимая аннотация {@code @MetaProperty}
     *
     * @param method метод
     * @return true если метод реальный метод сущности
     */
    public static boolean isActualEntityMethod(PsiMethod method) {
        // A public non-static getter without @MetaProperty does not count. Like
        // isActualEntityField, this runs no read action of its own.
        return !method.getModifierList().hasModifierProperty(PsiModifier.STATIC) &&
                method.getModifierList().hasModifierProperty(PsiModifier.PUBLIC) &&
                AnnotationUtil.findAnnotation(method, "com.telsaria.chile.core.annotations.MetaProperty") != null;
    }

    /**
     * Builds the bean getter name, for example name becomes getName. Only the get form is
     * produced, and the lookups above pass it to findMethodsByName.
     */
    public static String suggestGetterName(@NotNull String propertyName) {
        StringBuilder getName = new StringBuilder(StringUtil.capitalizeWithJavaBeanConvention(propertyName));
        getName.insert(0, "get");
        return getName.toString();
    }

    public static Map<String, PsiAnnotation> collectColumnOverrides(PsiField field) {
        return ra(() -> {
            Map<String, PsiAnnotation> columnOverrides = new HashMap<>();
            PsiAnnotation override = AnnotationUtil.findAnnotation(field, "javax.persistence.AttributeOverride");
            if (override != null) {
                collectAttributeOverride(columnOverrides, override);
            }

            PsiAnnotation overrides = AnnotationUtil.findAnnotation(field, "javax.persistence.AttributeOverrides");
            if (overrides != null) {
                PsiAnnotationMemberValue value = overrides.findDeclaredAttributeValue("value");
                if (value instanceof PsiAnnotation) {
                    collectAttributeOverride(columnOverrides, (PsiAnnotation) value);
                } else if (value instanceof PsiArrayInitializerMemberValue) {
                    for (PsiAnnotationMemberValue initializer : ((PsiArrayInitializerMemberValue) value).getInitializers()) {
                        if (initializer instanceof PsiAnnotation) {
                            collectAttributeOverride(columnOverrides, (PsiAnnotation) initializer);
                        }
                    }
                }
            }

            return columnOverrides;
        });
    }

    /**
     * Keeps an override only when name is written as a literal and column as a nested annotation;
     * a name given through a constant reference is skipped.
     */
    private static void collectAttributeOverride(Map<String, PsiAnnotation> columnOverrides, PsiAnnotation override) {
        ra(() -> {
            PsiAnnotationMemberValue nameMember = override.findDeclaredAttributeValue("name");
            PsiAnnotationMemberValue columnMember = override.findDeclaredAttributeValue("column");
            if (nameMember instanceof PsiLiteralExpression && columnMember instanceof PsiAnnotation) {
                String name = String.valueOf(((PsiLiteralExpression) nameMember).getValue());
                if (name != null) {
                    columnOverrides.put(name, (PsiAnnotation) columnMember);
                }
            }
        });
    }

    /**
     * Same merging as collectColumnOverrides, but for association overrides, mapping each name to
     * its joinColumns annotation.
     */
    public static Map<String, PsiAnnotation> collectAssociationOverrides(PsiField field) {
        return ra(() -> {
            Map<String, PsiAnnotation> columnOverrides = new HashMap<>();
            PsiAnnotation override = AnnotationUtil.findAnnotation(field, "javax.persistence.AssociationOverride");
            if (override != null) {
                collectAssociationOverride(columnOverrides, override);
            }

            PsiAnnotation overrides = AnnotationUtil.findAnnotation(field, "javax.persistence.AssociationOverrides");
            if (overrides != null) {
                PsiAnnotationMemberValue value = overrides.findDeclaredAttributeValue("value");
                if (value instanceof PsiAnnotation) {
                    collectAssociationOverride(columnOverrides, (PsiAnnotation) value);
                } else if (value instanceof PsiArrayInitializerMemberValue) {
                    for (PsiAnnotationMemberValue initializer : ((PsiArrayInitializerMemberValue) value).getInitializers()) {
                        if (initializer instanceof PsiAnnotation) {
                            collectAssociationOverride(columnOverrides, (PsiAnnotation) initializer);
                        }
                    }
                }
            }

            return columnOverrides;
        });
    }

    /**
     * joinColumns must be a single nested annotation. The braced form with several join columns is
     * an array initializer and is not recorded.
     */
    private static void collectAssociationOverride(Map<String, PsiAnnotation> columnOverrides, PsiAnnotation override) {
        ra(() -> {
            PsiAnnotationMemberValue nameMember = override.findDeclaredAttributeValue("name");
            PsiAnnotationMemberValue columnMember = override.findDeclaredAttributeValue("joinColumns");
            if (nameMember instanceof PsiLiteralExpression && columnMember instanceof PsiAnnotation) {
                String name = String.valueOf(((PsiLiteralExpression) nameMember).getValue());
                if (name != null) {
                    columnOverrides.put(name, (PsiAnnotation) columnMember);
                }
            }
        });
    }

    /**
     * Handles only the Foo.class form; any other value, or an attribute that is absent, gives
     * null. A primitive operand such as void.class does not resolve to a class and also gives
     * null.
     */
    @Nullable
    public static PsiClass getReferencedClass(PsiAnnotation annotation, String paramName) {
        return ra(() -> {
            PsiAnnotationMemberValue attributeValue = annotation.findAttributeValue(paramName);
            if (!(attributeValue instanceof PsiClassObjectAccessExpression)) {
                return null;
            }
            return PsiUtil.resolveClassInClassTypeOnly(((PsiClassObjectAccessExpression) attributeValue).getOperand().getType());
        });
    }

    /**
     * When the platform Entity interface cannot be resolved, isDeepInheritor returns false here,
     * so no class counts as an entity.
     */
    public static boolean implementsEntity(PsiClass entityClass) {
        return isDeepInheritor(entityClass, "com.telsaria.cuba.core.entity.Entity", true);
    }

    public static boolean isPersistentEntity(PsiClass entityClass) {
        return isDeepInheritor(entityClass, "com.telsaria.cuba.core.entity.BaseGenericIdEntity", true) ||
                (hasAnnotation(entityClass, "javax.persistence.Table") &&
                        isDeepInheritor(entityClass, "com.telsaria.cuba.core.entity.Entity", true));
    }

    /**
     * Checks only the annotation; no interface check is made.
     */
    public static boolean isEmbeddable(PsiClass entityClass) {
        return hasAnnotation(entityClass, "javax.persistence.Embeddable");
    }

    /**
     * Fixes the last argument at true, so the search covers the whole hierarchy.
     */
    public static boolean isDeepInheritor(PsiClass entityClass, String className, boolean defaultIfNull) {
        return isDeepInheritor(entityClass, className, defaultIfNull, true);
    }

    /**
     * Name equality is checked first, so the target type itself counts even when the last flag is
     * false or the target cannot be resolved. Otherwise the target is looked up in project and
     * library scope; if it is missing, the result is the negation of defaultIfNull, so callers
     * passing true get false. The last argument is passed to PsiClass.isInheritor as its
     * deep-check flag: true searches the whole hierarchy, false only direct supertypes.
     */
    public static boolean isDeepInheritor(PsiClass entityClass, String className, boolean defaultIfNull, boolean sameAllowed) {
        return ra(() -> {
            if (className.equals(entityClass.getQualifiedName())) {
                return true;
            }
            PsiClass superClass = getPsiClass(className, entityClass.getProject());
            if (superClass == null) {
                return !defaultIfNull;
            }
            return entityClass.isInheritor(superClass, sameAllowed);
        });
    }

    @Nullable
    public static PsiField findIdAttribute(PsiClass fromEntity) {
        return ra(() -> {
            for (PsiField field : fromEntity.getAllFields()) {
                if (AnnotationUtil.findAnnotation(field, "javax.persistence.Id") != null) {
                    return field;
                }
            }
            return null;
        });
    }

    /**
     * Resolves the dotted path first, then maps the property's unwrapped type name to a Datatype.
     * Any step that fails, from path resolution to the final class lookup, gives null.
     */
    @Nullable
    public static Datatype getDatatype(PsiClass entityClass, String path) {
        return ra(() -> {
            PsiMember psiMember = getActualPropertyByPath(entityClass, path);
            if (psiMember == null) {
                return null;
            }
            String typeName = getPropertyTypeName(psiMember);
            if (typeName == null) {
                return null;
            }
            // For the Date datatype the @Temporal value is handed to findByTemporalValue.
            // getAnnotationAttribute renders a TemporalType reference as text, and a missing
            // @Temporal passes null.
            if (typeName.equals(Datatype.DATE.getFqn())) {
                String value = getAnnotationAttribute(psiMember, "javax.persistence.Temporal", "value");
                return Datatype.findByTemporalValue(value);
            }
            switch (typeName) {
                case "java.time.LocalDateTime":
                case "java.time.OffsetDateTime":
                    return Datatype.DATE_TIME;
                case "java.time.LocalDate":
                    return Datatype.DATE;
                case "java.time.LocalTime":
                case "java.time.OffsetTime":
                    return Datatype.TIME;
                default:
                    // BigDecimal becomes CURRENCY only with @CurrencyValue; without it, findByFqn
                    // below handles it like any other known type name.
                    if (Datatype.BIG_DECIMAL.getFqn().equals(typeName) && psiMember.getAnnotation("com.telsaria.cuba.core.entity.annotation.CurrencyValue") != null) {
                        return Datatype.CURRENCY;
                    }
                    Datatype datatype = Datatype.findByFqn(typeName);
                    if (datatype != null) {
                        return datatype;
                    }
                    // Type names without a datatype are resolved as classes through SearchHelper.
                    // Enums map to ENUM and entity classes to CLASS, and a class that is neither
                    // gives null.
                    PsiClass psiClass = SearchHelper.getInstance(entityClass.getProject()).findEntityClass(typeName);
                    if (psiClass == null) {
                        return null;
                    }
                    if (psiClass.isEnum()) {
                        return Datatype.ENUM;
                    }
                    if (isEntity(psiClass)) {
                        return Datatype.CLASS;
                    }
            }
            return null;
        });
    }

    /**
     * В перечислении может быть несколько методов getId
     *
     * @return первый метод getId без параметров
     */
    @Nullable
    public static PsiType getEnumClassType(PsiClass enumClass) {
        // Only getId methods without parameters count. Their return type gives the enum's id type,
        // so Integer getId() yields Integer, and inherited declarations are searched too.
        return ra(() -> {
            for (PsiMethod method : enumClass.findMethodsByName("getId", true)) {
                if (method.getParameterList().getParametersCount() == 0) {
                    return method.getReturnType();
                }
            }
            return null;
        });
    }

    public static boolean isReplaceParent(PsiClass psiClass) {
        return hasAnnotation(psiClass, "com.telsaria.cuba.core.entity.annotation.Extends");
    }

    public static boolean isMappedSuperclass(PsiClass entityClass) {
        return hasAnnotation(entityClass, "javax.persistence.MappedSuperclass");
    }

    @Nullable
    public static PsiClass getCompKeyType(PsiClass compKeyEntity) {
        return ra(() -> {
            PsiField idField = findIdAttribute(compKeyEntity);
            if (idField == null) {
                return null;
            }
            PsiClass embeddableClass = PsiUtil.resolveClassInClassTypeOnly(idField.getType());
            if (!isEntity(embeddableClass)) {
                return null;
            }
            return embeddableClass;
        });
    }

    /**
     * Does nothing when EntityRegisterService already holds a registration for the class. The
     * file's root tag decides the layout: a persistence root gets the entry under
     * persistence-unit, and any other root under metadata-model. It edits the PSI and runs no
     * write action of its own.
     */
    public static void registerEntity(@NotNull PsiClass entityClass, @NotNull XmlFile configFile) {
        Project project = entityClass.getProject();
        EntityRegisterInfo entityInfo = EntityRegisterService.getInstance(project).findRegister(entityClass, null);
        if (entityInfo != null) {
            return;
        }
        XmlTag rootTag = configFile.getRootTag();
        if (rootTag == null) {
            log.warn("Root tag for config file: '" + configFile + "' is null");
            return;
        }
        boolean isPersistence = PERSISTENCE_ROOT_TAG.equals(rootTag.getName());
        addClassTag(configFile, entityClass.getQualifiedName(), isPersistence);
    }

    /**
     * Applies the same duplicate check, but inside a write action and against the default config
     * from findDefaultEntityConfig; when there is no config file, nothing is added.
     */
    public static void registerEntityInDefaultConfigXml(PsiClass entityClass, boolean isPersistence) {
        wa(() -> {
            EntityRegisterInfo entityInfo = EntityRegisterService.getInstance(entityClass.getProject()).findRegister(entityClass, null);
            if (entityInfo != null) {
                return;
            }
            XmlFile configFile = findDefaultEntityConfig(entityClass.getProject(), isPersistence);
            if (configFile == null) {
                return;
            }
            addClassTag(configFile, entityClass.getQualifiedName(), isPersistence);
        });
    }

    /**
     * Reads the file list from cuba.persistenceConfig or cuba.metadataConfig through SearchHelper.
     * It takes the first file that physically belongs to the global main module, skipping files
     * from other modules or libraries. With no main module the result is null.
     */
    @Nullable
    public static XmlFile findDefaultEntityConfig(Project project, boolean isPersistence) {
        String entityConfigProperty = null;
        Module module = CubaModule.GLOBAL.getMain(project);
        if (module == null) {
            return null;
        }
        if (isPersistence) {
            entityConfigProperty = "cuba.persistenceConfig";
        } else {
            entityConfigProperty = "cuba.metadataConfig";
        }

        return SearchHelper.getInstance(project)
                .findXmlConfigFiles(module, entityConfigProperty, false)
                .stream()
                .filter(xmlFile -> ModuleUtil.moduleContainsFile(module, xmlFile.getVirtualFile(), false))
                .findFirst()
                .orElse(null);
    }

    /**
     * Read-only classes are skipped, and nothing changes when the class is already registered with
     * the same store name. Otherwise everything below runs in one write action: the existing class
     * entry is removed or retargeted first, and then a new entry is added for the requested store.
     */
    public static void registerEntity(PsiClass entityClass, DataStore store) {
        if (!entityClass.isWritable()) {
            return;
        }
        EntityRegisterInfo info = EntityRegisterService.getInstance(entityClass.getProject()).findRegister(entityClass,
                null);
        Project project = entityClass.getProject();
        if (info != null && Objects.equals(info.getDataStoreName(), store.getName())) {
            return;
        }

        wa(() -> {
            if (info != null) {
                PsiFile psiFile = PsiManager.getInstance(project).findFile(info.getTargetFile());
                XmlTag classTag = null;
                if (psiFile instanceof XmlFile) {
                    classTag = getClassTag((XmlFile) psiFile, java.util.Objects.requireNonNull(entityClass.getQualifiedName()),
                            info.isPersistence);
                }
                if (classTag != null) {
                    // Relational stores get a fresh entry in their own persistence file below, so
                    // the old entry is deleted. An entry that was in a persistence file is deleted
                    // too. A metadata entry moving to a non-relational store is kept, and only its
                    // store attribute changes.
                    if (info.isPersistence || (store instanceof RdbmsStore)) {
                        classTag.delete();
                    } else {
                        classTag.setAttribute("store", store.getName());
                    }
                }
            }
            // A relational store without a persistence config or XML file gets no new entry,
            // although any old entry has already been deleted above.
            if (store instanceof RdbmsStore) {
                PersistenceConfig config = ((RdbmsStore) store).getPersistenceConfig();
                if (config != null && config.getXmlFile() != null) {
                    addClassTag(config.getXmlFile(), entityClass.getQualifiedName(), true);
                }
            } else {
                SearchHelper instance = SearchHelper.getInstance(project);
                Module module = CubaModule.GLOBAL.getMain(project);
                // This return leaves only the write-action lambda; with no main module, no
                // metadata entry is added.
                if (module == null) {
                    return;
                }
                instance.findXmlConfigFiles(module, "cuba.metadataConfig", false).stream()
                        .filter(xmlFile -> ModuleUtil.moduleContainsFile(module, xmlFile.getVirtualFile(), false)).findFirst()
                        .ifPresent(xml -> {
                            XmlTag classTag = addClassTag(xml, entityClass.getQualifiedName(), false);
                            if (classTag != null) {
                                classTag.setAttribute("store", store.getName());
                            }
                        });
            }
        });
    }

    /**
     * Looks up the registration and matches its store name against the project's RdbmsStore.getAll
     * list; an unregistered class or an unmatched name gives null.
     */
    @Nullable
    public static DataStore getDataStore(PsiClass entityClass) {
        return ra(() -> {
            EntityRegisterInfo info = EntityRegisterService.getInstance(entityClass.getProject()).findRegister(entityClass,
                    null);
            if (info == null) {
                return null;
            }
            for (DataStore store : RdbmsStore.getAll(StudioProject.getInstance(entityClass.getProject()))) {
                if (Objects.equals(info.getDataStoreName(), store.getName())) {
                    return store;
                }
            }
            return null;
        });
    }

    /**
     * Searches only the first persistence-unit or metadata-model child of the root. Class tags are
     * compared by their exact raw text against the qualified name, so surrounding whitespace
     * inside a tag prevents a match.
     */
    @Nullable
    private static XmlTag getClassTag(@NotNull XmlFile xmlFile, @NotNull String className, boolean isPersistence) {
        XmlTag rootTag = xmlFile.getRootTag();
        if (rootTag == null) {
            return null;
        }
        String parentTagName = isPersistence ? PERSISTENCE_UNIT : METADATA_MODEL;
        XmlTag parentTag = rootTag.findFirstSubTag(parentTagName);
        if (parentTag == null) {
            return null;
        }
        for (XmlTag classTag : parentTag.findSubTags("class")) {
            if (className.equals(classTag.getValue().getText())) {
                return classTag;
            }
        }
        return null;
    }

    /**
     * Appends a class tag holding entityFqn as the last child of the parent and returns the
     * inserted tag; the result is null only when the file has no root. No check is made for an
     * existing entry, which callers do through EntityRegisterService first. It changes the PSI
     * tree, and the store-based and default-config paths call it inside wa.
     */
    @Nullable
    private static XmlTag addClassTag(XmlFile configFile, String entityFqn, boolean isPersistence) {
        String parentTagName = isPersistence ? PERSISTENCE_UNIT : METADATA_MODEL;
        XmlTag rootTag = configFile.getRootTag();
        if (rootTag == null) {
            return null;
        }
        XmlTag parentTag = rootTag.findFirstSubTag(parentTagName);
        if (parentTag == null) {
            // Creates the missing parent tag and, with true, inserts it as the first child of the
            // root.
            parentTag = rootTag.addSubTag(rootTag.createChildTag(parentTagName, "", null, false), true);
        }
        XmlTag classTag = parentTag.createChildTag("class", "", entityFqn, false);
        return parentTag.addSubTag(classTag, false);
    }

    /**
     * Runs the computation under the application read lock and returns its value. Read actions may
     * nest, so the helpers above call each other freely inside it.
     */
    public static <T> T ra(Computable<T> computable) {
        return ApplicationManager.getApplication().runReadAction(computable);
    }

    /**
     * Caches the computed value on the holder element through CachedValuesManager. The key comes
     * from the lambda's class name, so each call site gets one slot per element. Captured
     * variables are not part of the key, so the lambda must compute only from the holder;
     * otherwise two calls from the same site with different captures would share one result. The
     * AtomicReference wrapper lets a null result be stored and then unwrapped by get().
     */
    public static <T> T raPsiCached(@NotNull PsiElement psiCacheHolder, @NotNull Computable<T> computation) {
        return ra(() ->
                CachedValuesManager.getCachedValue(
                        psiCacheHolder,
                        getKeyForClass(computation.getClass(), globalKeyForProvider),
                        () -> CachedValueProvider.Result.create(
                                new AtomicReference<>(computation.compute()),
                                getCacheDependency(psiCacheHolder)
                        )
                )
        ).get();
    }

    /**
     * Variant for a call site that needs more than one cached value per element. The id is
     * appended to the lambda class name, giving a separate slot for each id.
     */
    public static <T> T raPsiCached(PsiElement psiCacheHolder, String cacheHolderUniqueKey, Computable<T> computable) {
        return ra(() ->
                CachedValuesManager.getCachedValue(
                        psiCacheHolder,
                        getKeyForClassWithId(computable.getClass(), cacheHolderUniqueKey, globalKeyForProvider),
                        () -> CachedValueProvider.Result.create(
                                new AtomicReference<>(computable.compute()),
                                getCacheDependency(psiCacheHolder)
                        )
                )
        ).get();
    }

    /**
     * Looks up the Kotlin light-element class by name, so this works when Kotlin is not on the
     * classpath. For such a light element the cache depends on its navigation element; for
     * anything else, or when the class is absent, it depends on the element itself.
     */
    private static PsiElement getCacheDependency(PsiElement psiElement) {
        try {
            Class<?> aClass = Class.forName("org.jetbrains.kotlin.asJava.elements.KtLightElement");
            if (!aClass.isAssignableFrom(psiElement.getClass())) {
                return psiElement;
            }
            return psiElement.getNavigationElement();
        } catch (ClassNotFoundException e) {
            return psiElement;
        }
    }

    /**
     * Uses the provider class name as the key name within the given registry.
     */
    @NotNull
    private static <T> Key<CachedValue<T>> getKeyForClass(@NotNull Class<?> providerClass,
                                                          ConcurrentMap<String, Key<CachedValue>> keyForProvider) {
        String name = providerClass.getName();
        assert name != null : providerClass + " doesn't have a name; can't be used for cache value provider";
        return getKeyForName(name, keyForProvider);
    }

    /**
     * The fast path only reads the map. On a miss a new Key is created, and cacheOrGet keeps
     * whichever Key reached the map first, so concurrent callers all get one Key instance. That
     * single instance is what lets CachedValuesManager find the stored value again.
     */
    @NotNull
    private static <T> Key<CachedValue<T>> getKeyForName(@NotNull String providerName,
                                                         ConcurrentMap<String, Key<CachedValue>> keyForProvider) {
        //noinspection unchecked
        Key<CachedValue<T>> key = (Key) keyForProvider.get(providerName);
        if (key == null) {
            Key<CachedValue> newKey;
            newKey = Key.create(providerName);
            //noinspection unchecked
            key = (Key) ConcurrencyUtil.cacheOrGet(keyForProvider, providerName, newKey);
        }
        return key;
    }

    /**
     * Public form bound to the global registry. A caller using the same name shares the slot with
     * keys that raPsiCached created under that name.
     */
    @NotNull
    public static <T> Key<CachedValue<T>> getKeyForName(@NotNull String providerName) {
        //noinspection unchecked
        Key<CachedValue<T>> key = (Key) globalKeyForProvider.get(providerName);
        if (key == null) {
            Key<CachedValue> newKey;
            newKey = Key.create(providerName);
            //noinspection unchecked
            key = (Key) ConcurrencyUtil.cacheOrGet(globalKeyForProvider, providerName, newKey);
        }
        return key;
    }

    /**
     * The key name is the provider class name, an underscore and the id; a null id is appended as
     * the text null.
     */
    @NotNull
    private static <T> Key<CachedValue<T>> getKeyForClassWithId(@NotNull Class<?> providerClass, String id,
                                                                ConcurrentMap<String, Key<CachedValue>> keyForProvider) {
        String name = providerClass.getName() + "_" + id;
        //noinspection unchecked
        Key<CachedValue<T>> key = (Key) keyForProvider.get(name);
        if (key == null) {
            Key<CachedValue> newKey;
            newKey = Key.create(name);
            //noinspection unchecked
            key = (Key) ConcurrencyUtil.cacheOrGet(keyForProvider, name, newKey);
        }
        return key;
    }

    /**
     * Read action without a result. Callers collect into lists captured from outside and return
     * them after the action ends.
     */
    public static void ra(Runnable runnable) {
        ApplicationManager.getApplication().runReadAction(runnable);
    }

    /**
     * Runs the computation as an application write action and returns its value; PSI edits such as
     * those made by addClassTag belong inside it.
     */
    public static <T> T wa(Computable<T> computable) {
        return ApplicationManager.getApplication().runWriteAction(computable);
    }

    public static void wa(Runnable runnable) {
        ApplicationManager.getApplication().runWriteAction(runnable);
    }

    /**
     * Searches the project and its libraries and gives null when the class is not found;
     * isDeepInheritor uses it to look up its target type.
     */
    public static PsiClass getPsiClass(String fqn, Project project) {
        return JavaPsiFacade.getInstance(project).findClass(fqn, GlobalSearchScope.allScope(project));
    }

    public static boolean isSystemLevel(PsiClass entityClass) {
        return hasAnnotation(entityClass, "com.telsaria.cuba.core.entity.annotation.SystemLevel");
    }

    /**
     * Reads the declared strategy enum name, such as JOINED, and maps it with valueOf. When no
     * strategy is written the result is null, and a name that InheritanceType lacks makes valueOf
     * throw IllegalArgumentException.
     */
    @Nullable
    public static InheritanceType getInheritanceType(PsiClass entityClass) {
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(entityClass, "javax.persistence.Inheritance");
        if (annotation == null) {
            return null;
        }
        String strategyStr = CubaAnnotationUtil.getDeclaredEnumStringValue(annotation, "strategy");
        return strategyStr != null ? InheritanceType.valueOf(strategyStr) : null;
    }

    @Nullable
    public static String getTable(PsiClass entityClass) {
        PsiAnnotation tableAnnotation = AnnotationUtil.findAnnotation(entityClass, "javax.persistence.Table");
        return tableAnnotation == null ? null : getAttributeValue(tableAnnotation, "name");
    }

    public static boolean isDbView(PsiClass entityClass) {
        JSONObject designSupport = getDesignSupport(entityClass);
        return designSupport != null && designSupport.optBoolean("dbView", false);
    }

    /**
     * Parses the annotation's string value as JSON. A parse failure is logged with the entity name
     * and treated as if there were no annotation.
     */
    @Nullable
    private static JSONObject getDesignSupport(PsiClass entityClass) {
        PsiAnnotation designSupport = AnnotationUtil.findAnnotation(entityClass, "com.telsaria.cuba.core.global.DesignSupport");
        if (designSupport == null) {
            return null;
        }
        String attributeValue = AnnotationUtil.getStringAttributeValue(designSupport, "value");
        if (StringUtils.isNotBlank(attributeValue)) {
            try {
                return new JSONObject(attributeValue);
            } catch (JSONException e) {
                log.warn("Syntax error in the source string or a duplicated key, during parsing DesignSupport annotation. Entity: "
                        + entityClass.getQualifiedName(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Like findIdAttribute, but leaves the id test to AttributeUtil.isIdField and runs no read
     * action of its own.
     */
    @Nullable
    public static PsiField getIdField(PsiClass entityClass) {
        for (PsiField field : entityClass.getAllFields()) {
            if (AttributeUtil.isIdField(field)) {
                return field;
            }
        }
        return null;
    }

    public static Map<String, String> getAttributeOverrides(PsiAnnotation override, boolean isJoin) {
        Map<String, String> columnOverrides = new HashMap<>();
        if (override != null) {
            PsiAnnotationMemberValue value = override.findDeclaredAttributeValue("value");
            if (value instanceof PsiAnnotation) {
                collectAttributeOverride(columnOverrides, (PsiAnnotation) value, isJoin);
            } else if (value instanceof PsiArrayInitializerMemberValue) {
                PsiAnnotationMemberValue[] initializers = ((PsiArrayInitializerMemberValue) value).getInitializers();
                for (PsiAnnotationMemberValue initializer : initializers) {
                    if (initializer instanceof PsiAnnotation) {
                        collectAttributeOverride(columnOverrides, (PsiAnnotation) initializer, isJoin);
                    }
                }
            }
        }
        return columnOverrides;

    }

    /**
     * Skips an override that has no name, or whose column or joinColumns value is not a single
     * annotation. A column annotation without a name stores null for that key.
     */
    private static void collectAttributeOverride(Map<String, String> columnOverrides, PsiAnnotation override, boolean isJoin) {
        String name = AnnotationUtil.getStringAttributeValue(override, "name");
        PsiAnnotationMemberValue value = override.findDeclaredAttributeValue(isJoin ? "joinColumns" : "column");
        if (name != null && value instanceof PsiAnnotation) {
            PsiAnnotation columnAnnotation = (PsiAnnotation) value;
            columnOverrides.put(name, AnnotationUtil.getStringAttributeValue(columnAnnotation, "name"));
        }
    }

    /**
     * Each of these marker checks passes true to isDeepInheritor, so an interface that cannot be
     * resolved in the project makes the answer false.
     */
    public static boolean isSoftDelete(PsiClass entityClass) {
        return isDeepInheritor(entityClass, "com.telsaria.cuba.core.entity.SoftDelete", true);
    }

    public static boolean isUpdatable(PsiClass entityClass) {
        return isDeepInheritor(entityClass, "com.telsaria.cuba.core.entity.Updatable", true);
    }

    public static boolean isCreatable(PsiClass entityClass) {
        return isDeepInheritor(entityClass, "com.telsaria.cuba.core.entity.Creatable", true);
    }

    public static boolean isHasUuid(PsiClass entityClass) {
        return isDeepInheritor(entityClass, "com.telsaria.cuba.core.entity.HasUuid", true);
    }

    public static boolean isVersioned(PsiClass entityClass) {
        return isDeepInheritor(entityClass, "com.telsaria.cuba.core.entity.Versioned", true);
    }

    /**
     * Considers only the class's own fields, filtered by isActualEntityField.
     */
    public static List<PsiField> getActualFields(PsiClass entityClass) {
        return filterActualFields(entityClass.getFields());
    }

    public static List<PsiField> filterActualFields(PsiField[] fields) {
        List<PsiField> list = new ArrayList<>();
        ra(() -> {
            for (PsiField field : fields) {
                if (isActualEntityField(field)) {
                    list.add(field);
                }
            }
        });
        return list;
    }

    @Nullable
    public static String getDdlManipulationTable(PsiClass entityClass) {
        String table = getTable(entityClass);
        return table == null ? null : DbIdentifierHelper.getDdlManipulationIdentifier(table);
    }

    /**
     * Returns the map's keys in declaration order, since the map is a LinkedHashMap.
     */
    public static List<Index> getUniqueConstraints(PsiAnnotation table) {
        return new ArrayList<>(getUniqueConstraintsMap(table).keySet());
    }

    public static Map<Index, PsiAnnotation> getUniqueConstraintsMap(PsiAnnotation table) {
        Map<Index, PsiAnnotation> uniqueConstraints = new LinkedHashMap<>();
        PsiAnnotationMemberValue value = table.findAttributeValue("uniqueConstraints");
        if (value instanceof PsiAnnotation) {
            collectUniqueIndexes(uniqueConstraints, (PsiAnnotation) value);
        } else if (value instanceof PsiArrayInitializerMemberValue) {
            final PsiAnnotationMemberValue[] members = ((PsiArrayInitializerMemberValue) value).getInitializers();
            for (final PsiAnnotationMemberValue member : members) {
                if (member instanceof PsiAnnotation) {
                    collectUniqueIndexes(uniqueConstraints, (PsiAnnotation) member);
                }
            }
        }
        return uniqueConstraints;
    }

    /**
     * Needs a non-blank name and columnNames written as a braced array; a single unbraced literal
     * is not an array initializer, so that constraint is skipped. Literal items give their string
     * value and others their source text. Duplicates collapse in the LinkedHashSet, keeping
     * first-seen order, and both boolean flags of the Index are set to true.
     */
    private static void collectUniqueIndexes(Map<Index, PsiAnnotation> uniqueConstraints, PsiAnnotation member) {
        String name = AnnotationUtil.getStringAttributeValue(member, "name");
        Set<String> columnNames = new LinkedHashSet<>();
        PsiAnnotationMemberValue columnNamesValue = member.findAttributeValue("columnNames");

        if (StringUtils.isNotBlank(name) && columnNamesValue instanceof PsiArrayInitializerMemberValue) {
            final PsiAnnotationMemberValue[] columnNameMembers = ((PsiArrayInitializerMemberValue) columnNamesValue).getInitializers();
            for (final PsiAnnotationMemberValue columnNameMember : columnNameMembers) {
                if (columnNameMember instanceof PsiLiteralExpression) {
                    columnNames.add(String.valueOf(((PsiLiteralExpression) columnNameMember).getValue()));
                } else {
                    columnNames.add(String.valueOf(columnNameMember.getText()));
                }
            }
            uniqueConstraints.put(new Index(name, columnNames, true, true), member);
        }
    }

    public static List<Index> getIndexes(PsiAnnotation table) {
        return new ArrayList<>(getIndexesMap(table).keySet());
    }

    /**
     * Same single-or-array handling as getUniqueConstraintsMap, applied to the indexes attribute.
     */
    public static Map<Index, PsiAnnotation> getIndexesMap(PsiAnnotation table) {
        Map<Index, PsiAnnotation> uniqueConstraints = new LinkedHashMap<>();
        PsiAnnotationMemberValue value = table.findAttributeValue("indexes");
        if (value instanceof PsiAnnotation) {
            collectIndexes(uniqueConstraints, (PsiAnnotation) value);
        } else if (value instanceof PsiArrayInitializerMemberValue) {
            final PsiAnnotationMemberValue[] members = ((PsiArrayInitializerMemberValue) value).getInitializers();
            for (final PsiAnnotationMemberValue member : members) {
                if (member instanceof PsiAnnotation) {
                    collectIndexes(uniqueConstraints, (PsiAnnotation) member);
                }
            }
        }
        return uniqueConstraints;
    }

    /**
     * A columnList such as "CODE, NAME ,CODE" is split on commas and trimmed, giving CODE then
     * NAME once the duplicate collapses. When unique is not resolved it defaults to false, and the
     * last flag of the Index is false. Both name and list must be non-blank.
     */
    private static void collectIndexes(Map<Index, PsiAnnotation> uniqueConstraints, PsiAnnotation member) {
        String name = AnnotationUtil.getStringAttributeValue(member, "name");
        String colList = AnnotationUtil.getStringAttributeValue(member, "columnList");
        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(colList)) {
            Set<String> columnNames = Arrays.stream(
                    StringUtils.split(colList, ",")
            ).map(StringUtils::trim)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            Boolean aBoolean = AnnotationUtil.getBooleanAttributeValue(member, "unique");
            uniqueConstraints.put(new Index(name, columnNames,
                    aBoolean == null ? false : aBoolean, false), member);
        }
    }

    @NotNull
    public static LinkedHashMap<String, String> getAttributeOverrides(PsiClass entityClass) {
        PsiAnnotation attributeOverrides = AnnotationUtil.findAnnotation(entityClass, "javax.persistence" +
                ".AttributeOverrides");
        return attributeOverrides == null ? new LinkedHashMap<>() :
                new LinkedHashMap<>(getAttributeOverrides(attributeOverrides, false));
    }

    /**
     * Matches the field name against the marker interfaces the entity implements. A Creatable
     * entity marks createTs and createdBy, and a field named version counts only when the entity
     * is Versioned. Once one check matches, the later ones are short-circuited.
     */
    public static boolean isSystemField(PsiClass entityClass, PsiField field) {
        return ra(() -> {
            String fieldName = field.getName();
            boolean isSystemProperty = false;
            isSystemProperty = isSystemProperty ||
                    (isSoftDelete(entityClass) && ("deleteTs".equals(fieldName) || "deletedBy".equals(fieldName)));
            isSystemProperty = isSystemProperty ||
                    (isUpdatable(entityClass) && ("updateTs".equals(fieldName) || "updatedBy".equals(fieldName)));
            isSystemProperty = isSystemProperty ||
                    (isCreatable(entityClass) && ("createTs".equals(fieldName) || "createdBy".equals(fieldName)));
            isSystemProperty = isSystemProperty ||
                    (isHasUuid(entityClass) && "uuid".equals(fieldName));
            isSystemProperty = isSystemProperty ||
                    (isVersioned(entityClass) && "version".equals(fieldName));
            return isSystemProperty;
        });
    }

    /**
     * When cuba.metadataConfig is set in the global properties, its listed files are searched in
     * order, and the first metadata-model carrying the attribute wins; files that cannot be found
     * are skipped. Without the property, the files named metadata.xml that SearchHelper finds are
     * tried instead.
     */
    @Nullable
    public static String getMetadataModelAttributeValue(String attribute, AppPropertiesFacade propertiesFacade,
                                                        SearchHelper searchHelper) {
        return ra(() -> {
            String metadataConfig = propertiesFacade.getPropertyFromGlobal("cuba.metadataConfig");
            if (metadataConfig != null) {
                String[] metadataConfigPaths = NamingUtil.splitListOfFiles(metadataConfig);
                for (String path : metadataConfigPaths) {
                    XmlFile file = searchHelper.findFile(path, XmlFile.class, false);
                    if (file != null) {
                        String value = MetadataUtil.getMetadataModelAttributeValue(file, attribute);
                        if (value != null) {
                            return value;
                        }
                    }
                }
            } else {
                for (XmlFile file : searchHelper.findFilesByName("metadata.xml", XmlFile.class, false)) {
                    String value = MetadataUtil.getMetadataModelAttributeValue(file, attribute);
                    if (value != null) {
                        return value;
                    }
                }
            }
            return null;
        });
    }

    /**
     * A virtual file with no PSI file gives false.
     */
    public static boolean isContainEntity(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        return psiFile != null && isContainEntity(psiFile);
    }

    /**
     * True when any class in the file passes isEntity; hasEntityClass below runs the same test.
     */
    public static boolean isContainEntity(@NotNull PsiFile psiFile) {
        return psiFile instanceof PsiClassOwner &&
                StreamEx.of(((PsiClassOwner) psiFile).getClasses()).anyMatch(MetadataUtil::isEntity);
    }

    public static boolean hasEntityClass(@NotNull PsiFile psiFile) {
        return psiFile instanceof PsiClassOwner &&
                StreamEx.of(((PsiClassOwner) psiFile).getClasses()).anyMatch(MetadataUtil::isEntity);
    }

    /**
     * A virtual file with no PSI file gives null.
     */
    @Nullable
    public static EntityPsi getFirstEntity(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        return psiFile != null ? getFirstEntity(psiFile) : null;
    }

    @Contract("null -> null")
    @Nullable
    public static EntityPsi getFirstEntity(@Nullable PsiFile psiFile) {
        if (!(psiFile instanceof PsiClassOwner)) {
            return null;
        }
        // Takes the first class in file order that passes isEntity and wraps it with
        // EntityPsi.getInstance; a file that owns no classes gives null.
        return (EntityPsi) StreamEx.of(((PsiClassOwner) psiFile).getClasses())
                .findFirst(MetadataUtil::isEntity)
                .map(EntityPsi::getInstance)
                .orElse(null);
    }

    /**
     * Reads only the first metadata-model child of the root. A missing root, tag or attribute all
     * give null.
     */
    @Nullable
    private static String getMetadataModelAttributeValue(@NotNull XmlFile xmlFile, String attribute) {
        XmlTag tag = xmlFile.getRootTag();
        if (tag == null) {
            return null;
        }
        XmlTag metadataTag = tag.findFirstSubTag("metadata-model");
        if (metadataTag == null) {
            return null;
        }
        String value = metadataTag.getAttributeValue(attribute);
        if (value == null) {
            return null;
        }
        return value;
    }

    /**
     * Unlike getFirstEntity, only the first top-level class is considered; if it is not an entity
     * the result is null, even when a later class in the file is one.
     */
    @Contract("null -> null")
    @Nullable
    public static PsiClass getEntityClass(@Nullable PsiFile psiFile) {
        if (!(psiFile instanceof PsiClassOwner) || ((PsiClassOwner) psiFile).getClasses().length == 0) {
            return null;
        }
        PsiClass psiClass = ((PsiClassOwner) psiFile).getClasses()[0];
        return isEntity(psiClass) ? psiClass : null;
    }

}
