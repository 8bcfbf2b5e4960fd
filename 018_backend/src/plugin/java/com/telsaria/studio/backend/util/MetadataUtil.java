/*
 * Reads entity metadata from Java PSI and from the project's XML entity configs, and edits those
 * configs. Most methods inspect a class's annotations, fields and getters to find entities,
 * properties, their types, indexes and overrides, and they run that work through ra so it happens
 * inside a read action. findRegister finds the persistence or metadata XML tag that lists an
 * entity and caches the answer on the class. The registerEntity methods use that answer to skip or
 * move a registration, and they add class tags inside write actions. ra, wa and raPsiCached are
 * shared helpers for read, write and cached-read access, backed by one static map of cache keys.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.ed.indexing.EntityRegisterSearch;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.model.PersistenceConfig;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseProject.PropertyScope;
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
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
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
import com.intellij.psi.PsiJavaFile;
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
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider.Result;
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
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only. The one shared state is the key map below, which raPsiCached fills and no
 * code here clears.
 */
public class MetadataUtil {
    /**
     * Root tag name that marks a persistence config. registerEntity compares a file's root tag
     * with it to choose between a persistence-unit entry and a metadata-model entry.
     */
    private static final String PERSISTENCE_ROOT_TAG = "persistence";
    /**
     * Child of the root that holds class tags in a persistence config. METADATA_MODEL has the same
     * role in a metadata config, and getClassTag and addClassTag choose between the two by their
     * isPersistence flag.
     */
    private static final String PERSISTENCE_UNIT = "persistence-unit";
    private static final String METADATA_MODEL = "metadata-model";

    /**
     * Logger used for a missing root tag in registerEntity and for DesignSupport JSON that cannot
     * be parsed.
     */
    private static Logger log = Logger.getInstance(EntityParser.class);
    /**
     * Maps a cache-key name to its Key, so every call that builds the same name gets the same Key
     * and therefore the same cached slot on a PSI element. getKeyForName and getKeyForClassWithId
     * add entries, and nothing removes them.
     */
    private static final ConcurrentMap<String, Key<CachedValue>> globalKeyForProvider = ContainerUtil.newConcurrentMap();

    /**
     * Keeps every own field that is public, static and final. This covers the constants of a Java
     * enum but also any other public static final constant the class declares. Fields without a
     * modifier list are skipped, and inherited fields are not scanned.
     */
    public static List<PsiField> getEnumConstants(PsiClass clazz) {
        List<PsiField> enumValues = new ArrayList<>();
        // The list is filled inside the read action because PSI may only be read under one, and it
        // is returned after the action ends; the getters below follow the same pattern.
        ra(() -> {
            for (PsiField field : clazz.getFields()) {
                PsiModifierList modifiers = field.getModifierList();
                if (modifiers != null && modifiers.hasModifierProperty(PsiModifier.STATIC) &&
                        modifiers.hasModifierProperty(PsiModifier.PUBLIC) &&
                        modifiers.hasModifierProperty(PsiModifier.FINAL)) {
                    enumValues.add(field);
                }
            }
        });
        return enumValues;
    }

    /**
     * Turns a getter name into its property name through NamingUtil and falls back to the raw
     * method name when NamingUtil gives null, so a method not named like a getter keeps its own
     * name.
     */
    public static String getMetaPropertyName(PsiMethod psiMethod) {
        String methodName = ra(psiMethod::getName);
        String propertyName = NamingUtil.methodNameToPropertyName(methodName);
        return propertyName != null ? propertyName : methodName;
    }

    /**
     * Returns the class's own methods that carry MetaProperty, in declaration order; inherited
     * ones are gathered by collectMetaPropertyMethods.
     */
    public static List<PsiMethod> getMetaPropertyMethods(PsiClass clazz) {
        List<PsiMethod> methods = new ArrayList<>();
        ra(() -> {
            for (PsiMethod method : clazz.getMethods()) {
                if (hasAnnotation(method, "com.telsaria.chile.core.annotations.MetaProperty")) {
                    methods.add(method);
                }
            }
        });
        return methods;
    }

    /**
     * Returns the class's own fields that carry MetaProperty, as isMetaProperty tests them.
     */
    public static List<PsiField> getMetaProperties(PsiClass clazz) {
        List<PsiField> fields = new ArrayList<>();
        ra(() -> {
            for (PsiField field : clazz.getFields()) {
                if (isMetaProperty(field)) {
                    fields.add(field);
                }
            }
        });
        return fields;
    }


    public static boolean isMetaProperty(PsiField field) {
        return hasAnnotation(field, "com.telsaria.chile.core.annotations.MetaProperty");
    }


    /**
     * True when the type resolves to java.util.Collection itself or to any class that inherits
     * from it, such as List. Primitives, arrays and unresolvable types give false, and type
     * arguments are ignored because only the resolved class is compared.
     */
    public static boolean isCollectionType(PsiType psiType) {
        if (!(psiType instanceof PsiClassType)) {
            return false;
        }
        final PsiClass resolvedClass = ((PsiClassType) psiType).resolve();

        if (resolvedClass == null) {
            return false;
        }

        // Collection is looked up in the whole project scope, libraries included. If it cannot be
        // resolved, the result is false.
        final PsiClass collectionClass = JavaPsiFacade.getInstance(resolvedClass.getProject())
                .findClass("java.util.Collection", GlobalSearchScope.allScope(resolvedClass.getProject()));
        return (collectionClass != null
                && (resolvedClass.isInheritor(collectionClass, true) || resolvedClass.isEquivalentTo(collectionClass)));
    }

    /**
     * Collects the class's own single-valued mapped fields, as hasSingleAnnotation defines them;
     * collection mappings are gathered by getAnnotatedMultiFields.
     */
    public static List<PsiField> getAnnotatedSingleFields(PsiClass clazz) {
        List<PsiField> fields = new ArrayList<>();
        ra(() -> {
            for (PsiField field : clazz.getFields()) {
                if (hasSingleAnnotation(field)) {
                    fields.add(field);
                }
            }
        });
        return fields;
    }

    /**
     * A field counts as a single-valued mapping when it has any one of these: a basic column, a
     * to-one association, or an embedded value.
     */
    public static boolean hasSingleAnnotation(PsiField field) {
        return hasOneOfAnnotations(field, "javax.persistence.Column", "javax.persistence.ManyToOne", "javax.persistence.OneToOne", "javax.persistence.Embedded");
    }

    public static List<PsiField> getAnnotatedMultiFields(PsiClass clazz) {
        List<PsiField> fields = new ArrayList<>();
        ra(() -> {
            for (PsiField field : clazz.getFields()) {
                if (hasMultiAnnotation(field)) {
                    fields.add(field);
                }
            }
        });
        return fields;
    }

    /**
     * A field counts as a collection-valued mapping when it has OneToMany or ManyToMany.
     */
    public static boolean hasMultiAnnotation(PsiField field) {
        return hasOneOfAnnotations(field, "javax.persistence.OneToMany", "javax.persistence.ManyToMany");
    }

    /**
     * Walks the superclass chain recursively, so ancestors' fields come first. For each class, its
     * single-valued fields come before its collection fields. The walk goes up to the root of the
     * hierarchy, where getSuperClass gives null.
     */
    public static List<PsiField> collectAllPersistentFields(PsiClass clazz) {
        List<PsiField> collectedFields = new ArrayList<>();

        ra(() -> {
            PsiClass parentClass = clazz.getSuperClass();
            if (parentClass != null) {
                collectedFields.addAll(collectAllPersistentFields(parentClass));
            }
            collectedFields.addAll(getAnnotatedSingleFields(clazz));
            collectedFields.addAll(getAnnotatedMultiFields(clazz));
        });
        return collectedFields;
    }

    /**
     * Uses the same superclass-first walk as collectAllPersistentFields, gathering MetaProperty
     * getters, so a subclass's methods follow those of its parents.
     */
    public static List<PsiMethod> collectMetaPropertyMethods(PsiClass clazz) {
        List<PsiMethod> collectedMethods = new ArrayList<>();

        ra(() -> {
            PsiClass parentClass = clazz.getSuperClass();
            if (parentClass != null) {
                collectedMethods.addAll(collectMetaPropertyMethods(parentClass));
            }
            collectedMethods.addAll(getMetaPropertyMethods(clazz));
        });
        return collectedMethods;
    }

    /**
     * Collects fields, superclass fields first, that have an association, embedded or MetaProperty
     * annotation and whose referenced class (as AttributeUtil resolves it) is an entity. A
     * MetaProperty field of type String is therefore dropped, because String is not an entity.
     */
    public static List<PsiField> collectAllReferenceFields(PsiClass clazz) {
        List<PsiField> collectedFields = new ArrayList<>();

        ra(() -> {
            PsiClass parentClass = clazz.getSuperClass();
            if (parentClass != null)
                collectedFields.addAll(collectAllReferenceFields(parentClass));

            for (PsiField field : clazz.getFields()) {
                if (hasOneOfAnnotations(field,
                        "javax.persistence.OneToOne", "javax.persistence.OneToMany",
                        "javax.persistence.ManyToMany", "javax.persistence.ManyToOne",
                        "javax.persistence.Embedded", "com.telsaria.chile.core.annotations.MetaProperty")) {
                    PsiClass referencedClass = AttributeUtil.getReferencedClass(field);
                    if (referencedClass != null && isEntity(referencedClass))
                        collectedFields.add(field);
                }
            }
        });
        return collectedFields;
    }


    /**
     * Prefers the name attribute of the JPA Entity annotation. If that annotation is absent or has
     * no name, it falls back to the MetaClass name. It gives null when neither annotation is
     * present.
     */
    @Nullable
    public static String getEntityName(PsiClass clazz) {
        return ra(() -> {
            PsiAnnotation entityAnnotation = AnnotationUtil.findAnnotation(clazz, "javax.persistence.Entity");
            if (entityAnnotation != null) {
                String entityName = CubaAnnotationUtil.getStringAttributeValue(entityAnnotation, "name");
                if (entityName != null) {
                    return entityName;
                }
            }
            PsiAnnotation metaClassAnnotation = AnnotationUtil.findAnnotation(clazz, "com.telsaria.chile.core.annotations.MetaClass");
            if (metaClassAnnotation != null) {
                return CubaAnnotationUtil.getStringAttributeValue(metaClassAnnotation, "name");
            }
            return null;
        });
    }

    /**
     * Shorthand for the three-argument form with no default.
     */
    @Nullable
    public static String getAttributeValue(PsiAnnotation annotation, String attributeName) {
        return getAttributeValue(annotation, attributeName, null);
    }

    /**
     * findAttributeValue also returns the default declared on the annotation type, so null comes
     * back only when the annotation has no such attribute. In that case defaultValue does not
     * apply; it replaces only a null returned by getValue.
     */
    public static String getAttributeValue(@NotNull final PsiAnnotation annotation, final String attributeName, final String defaultValue) {
        return ra(() -> {
            PsiAnnotationMemberValue attrValue = annotation.findAttributeValue(attributeName);
            if (attrValue == null) {
                return null;
            }
            String result = getValue(attrValue);
            if (result == null) {
                result = defaultValue;
            }
            return result;
        });
    }

    /**
     * Turns an annotation attribute value into a string. A literal gives its value, and a
     * reference to a compile-time constant gives the computed constant. A reference to an enum
     * constant, or to a variable without a constant value, gives the resolved element's text.
     * Anything else gives its own source text. For example, the literal "ORDERS" gives ORDERS, and
     * a reference to a static final int set to 5 gives 5.
     */
    @Nullable
    public static String getValue(PsiAnnotationMemberValue value) {
        return ra(() -> {
            if (value == null)
                return null;
            if (value instanceof PsiLiteral) {
                return String.valueOf(((PsiLiteral) value).getValue());
            }
            if (value instanceof PsiReferenceExpression) {
                PsiElement resolve = ((PsiReferenceExpression) value).resolve();
                if (resolve instanceof PsiVariable) {
                    // Enum constants are not evaluated as constant values, so their resolved text
                    // is used instead.
                    Object constantValue = resolve instanceof PsiEnumConstant ? null : ((PsiVariable) resolve).computeConstantValue();
                    return constantValue != null ? String.valueOf(constantValue) : resolve.getText();
                }
            }
            return value.getText();
        });
    }

    /**
     * Finds the annotation on the element and reads one attribute, including any declared default,
     * through getValue. Gives null when the annotation is absent.
     */
    public static String getAnnotationAttribute(PsiModifierListOwner code, String annotationName, final String attribute) {
        return ra(() -> {
            PsiAnnotation propAnnotation = AnnotationUtil.findAnnotation(code, annotationName);
            if (propAnnotation != null) {
                PsiAnnotationMemberValue value = propAnnotation.findAttributeValue(attribute);
                return getValue(value);
            }
            return null;
        });
    }

    /**
     * Looks up the annotation by its fully qualified name inside a read action.
     */
    public static boolean hasAnnotation(PsiModifierListOwner element, String annotationName) {
        return ra(() -> AnnotationUtil.findAnnotation(element, annotationName) != null);
    }

    /**
     * A null element gives false before any read action starts. Otherwise the result is true when
     * at least one of the given qualified names is present.
     */
    @Contract("null, _ -> false")
    public static boolean hasOneOfAnnotations(@Nullable PsiModifierListOwner element, @NotNull String... annotations) {
        return element != null && ra(() -> AnnotationUtil.findAnnotation(element, annotations) != null);
    }

    /**
     * Returns the direct superclass only when it is itself an entity. A superclass that is not an
     * entity, or no superclass at all, gives null; isEntity's null contract covers the second
     * case.
     */
    @Nullable
    public static PsiClass getParentEntity(@NotNull PsiClass clazz) {
        return ra(() -> {
            PsiClass superClass = clazz.getSuperClass();
            return !isEntity(superClass) ? null : superClass;
        });
    }

    /**
     * Requires both a Java enum and an inheritor of EnumClass. Because the check is strict, it
     * fails when EnumClass cannot be found in the project.
     */
    public static boolean isEnum(@NotNull PsiClass psiClass) {
        return psiClass.isEnum() && isDeepInheritor(psiClass, "com.telsaria.chile.core.datatypes.impl.EnumClass", true);
    }

    /**
     * Only entities are looked up in the EntityRegisterSearch index. The isEntity guard also rules
     * out null before the project is taken from the class.
     */
    public static boolean isRegisteredEntity(@Nullable PsiClass entityClass, GlobalSearchScope searchScope) {
        if (!isEntity(entityClass)) {
            return false;
        }
        EntityRegisterSearch index = EntityRegisterSearch.getInstance(entityClass.getProject());
        return index.isRegistered(entityClass, searchScope);
    }

    /**
     * An entity here needs one of the Entity, MappedSuperclass, Embeddable or MetaClass
     * annotations and must also inherit from the Entity interface. An annotated class outside that
     * hierarchy does not count.
     */
    @Contract("null -> false")
    public static boolean isEntity(@Nullable PsiClass clazz) {
        return MetadataUtil.hasOneOfAnnotations(clazz, "javax.persistence.Entity", "javax.persistence.MappedSuperclass",
                "javax.persistence.Embeddable", "com.telsaria.chile.core.annotations.MetaClass") && implementsEntity(clazz);
    }


    /**
     * True for a project-view class node whose class is an entity; any other node kind gives
     * false.
     */
    @Contract("null -> false")
    public static boolean isRepresentsEntity(@Nullable NodeDescriptor elementToCheck) {
        return elementToCheck instanceof ClassTreeNode && isEntity(((ClassTreeNode) elementToCheck).getPsiClass());
    }


    /**
     * True for a MetaClass-annotated class that is neither a mapped superclass nor an embeddable.
     */
    @Deprecated
    public static boolean isMetaclass(PsiClass clazz) {
        return ra(() -> {
            PsiAnnotation metaclassAnnotation = AnnotationUtil.findAnnotation(clazz, "com.telsaria.chile.core.annotations.MetaClass");
            if (metaclassAnnotation == null)
                return false;
            PsiAnnotation mappedSuperclassAnnotation = AnnotationUtil.findAnnotation(clazz, "javax.persistence.MappedSuperclass");
            PsiAnnotation embeddableAnnotation = AnnotationUtil.findAnnotation(clazz, "javax.persistence.Embeddable");

            return mappedSuperclassAnnotation == null && embeddableAnnotation == null;
        });
    }


    /**
     * Resolves the property with getProperty, so a field wins over a getter, then returns the
     * member's type text as getPropertyTypeName(PsiMember) gives it.
     */
    @Nullable
    public static String getPropertyTypeName(PsiClass iClass, String propertyName) {
        return ra(() -> {
            PsiMember property = getProperty(iClass, propertyName);
            return property != null ? getPropertyTypeName(property) : null;
        });
    }


    /**
     * Reads a field's type or a method's return type. When that type is a class type with exactly
     * one type argument, the argument is returned instead. So List<Order> gives Order and
     * Set<String> gives String, while Map<String, Order>, with two arguments, stays as it is. A
     * raw List, with no arguments, is also kept.
     */
    @Nullable
    public static PsiType getPropertyType(PsiMember member) {
        return ra(() -> {
            PsiType type;
            if (member instanceof PsiField) {
                type = ((PsiField) member).getType();
            } else if (member instanceof PsiMethod) {
                type = ((PsiMethod) member).getReturnType();
            } else {
                return null;
            }
            if (type == null) {
                return null;
            }
            // Any generic with one argument is unwrapped this way, not only collections.
            if ((type instanceof PsiClassType) && ((PsiClassType) type).getParameters().length == 1) {
                return ((PsiClassType) type).getParameters()[0];
            }
            return type;
        });
    }

    /**
     * The canonical text is the fully qualified form. This is what Datatype.findByFqn and the
     * type-name comparison in getActualProperty work with.
     */
    @Nullable
    public static String getPropertyTypeName(PsiMember member) {
        return ra(() -> {
            PsiType type = getPropertyType(member);
            return type != null ? type.getCanonicalText() : null;
        });
    }

    /**
     * Compares the class the type resolves to with the given Java class by name. A type that
     * resolves to no class, such as a primitive, gives false.
     */
    public static boolean resolvesTo(PsiType type, Class c) {
        return ra(() -> {
            PsiClass resolve = PsiUtil.resolveClassInClassTypeOnly(type);
            return resolve != null && c.getName().equals(resolve.getQualifiedName());
        });
    }

    /**
     * Follows a dotted path one member at a time. Each token is looked up with getActualProperty
     * on the class that the previous member's type resolves to; getPropertyType is used there, so
     * a collection step moves to its element class. For customer.orders.total on Invoice, it finds
     * customer on Invoice, orders on the customer's class, then total on the element class of
     * orders. Any step that cannot be resolved gives null; otherwise the last member is returned.
     */
    public static PsiMember getActualPropertyByPath(PsiClass iClass, String path) {
        return ra(() -> {
            String[] tokens = path.split("\\.");
            PsiMember prevMember = null;
            for (String token : tokens) {
                PsiClass nextClass;
                if (prevMember != null) {
                    nextClass = PsiUtil.resolveClassInClassTypeOnly(getPropertyType(prevMember));
                } else {
                    nextClass = iClass;
                }
                if (nextClass == null) {
                    return null;
                }
                prevMember = getActualProperty(nextClass, token);
                if (prevMember == null) {
                    return null;
                }
            }
            return prevMember;
        });
    }


    /**
     * Starts from the field of that name, searching superclasses too, and checks the getters named
     * by suggestGetterName. A public non-static getter replaces the field in two cases: when there
     * is no field and the getter carries MetaProperty, or when there is a field and the getter's
     * type name differs from it. A String field with a getter returning Integer is an example of
     * the second case. Otherwise the field, possibly null, is returned.
     */
    @Nullable
    public static PsiMember getActualProperty(PsiClass iClass, String propertyName) {
        return ra(() -> {
            PsiField field = iClass.findFieldByName(propertyName, true);
            PsiMethod[] getters = iClass.findMethodsByName(suggestGetterName(propertyName), true);

            for (PsiMethod method : getters) {
                PsiModifierList modifiers = method.getModifierList();
                if (!modifiers.hasModifierProperty(PsiModifier.STATIC)
                        && modifiers.hasModifierProperty(PsiModifier.PUBLIC)) {
                    if (field == null && AnnotationUtil.findAnnotation(method, "com.telsaria.chile.core.annotations.MetaProperty") != null) {
                        return method;
                    } else if (field != null && !Objects.equals(getPropertyTypeName(field), getPropertyTypeName(method))) {
                        return method;
                    }
                }
            }
            return field;
        });
    }


    /**
     * Blank names give null. A field found by name, inherited ones included, always wins. Getters
     * are searched only when there is no field, and the first one that isActualEntityMethod
     * accepts is returned.
     */
    @Nullable
    public static PsiMember getProperty(PsiClass iClass, String propertyName) {
        return ra(() -> {
            if (StringUtils.isBlank(propertyName)) {
                return null;
            }
            PsiField field = iClass.findFieldByName(propertyName, true);
            if (field == null) {
                PsiMethod[] getters = iClass.findMethodsByName(suggestGetterName(propertyName), true);
                for (PsiMethod method : getters) {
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
     * An entity attribute field must be an instance field that is not final and must either carry
     * MetaProperty or be persistent according to isPersistentAttr.
     */
    public static boolean isActualEntityField(PsiField field) {
        return !field.hasModifierProperty(PsiModifier.STATIC) &&
                !field.hasModifierProperty(PsiModifier.FINAL) &&
                (isMetaProperty(field) || isPersistentAttr(field));
    }


    /**
     * A getter counts as an entity property when it is public, non-static and carries
     * MetaProperty.
     */
    public static boolean isActualEntityMethod(PsiMethod method) {
        return !method.getModifierList().hasModifierProperty(PsiModifier.STATIC)
                && method.getModifierList().hasModifierProperty(PsiModifier.PUBLIC)
                && AnnotationUtil.findAnnotation(method, "com.telsaria.chile.core.annotations.MetaProperty") != null;
    }


    /**
     * Transient fields are never persistent. Otherwise the field's class decides: a class that
     * isMetaclass rejects qualifies, and so do embeddables and mapped superclasses, while a pure
     * MetaClass does not. A field without a containing class gives false.
     */
    public static boolean isPersistentAttr(PsiField field) {
        if (AnnotationUtil.findAnnotation(field, "javax.persistence.Transient") != null)
            return false;
        PsiClass clazz = field.getContainingClass();
        return clazz != null && (!isMetaclass(clazz) || isEmbeddable(clazz) || isMappedSuperclass(clazz));
    }

    /**
     * Builds a get-prefixed name with JavaBeans capitalization, so name gives getName. Boolean
     * is-prefixed getters are never produced.
     */
    public static String suggestGetterName(@NotNull String propertyName) {
        StringBuilder getterName = new StringBuilder(StringUtil.capitalizeWithJavaBeanConvention(propertyName));
        getterName.insert(0, "get");
        return getterName.toString();
    }


    /**
     * Maps each overridden attribute name to its Column annotation. It reads both a single
     * AttributeOverride on the field and the entries of an AttributeOverrides container. The
     * container may hold one annotation without braces or an array of them. When names repeat, the
     * later entry overwrites the earlier one.
     */
    public static Map<String, PsiAnnotation> collectColumnOverrides(PsiField field) {
        return ra(() -> {
            Map<String, PsiAnnotation> columnOverrides = new HashMap<>();
            final PsiAnnotation collectionTableAnnotation = AnnotationUtil.findAnnotation(field, "javax.persistence.AttributeOverride");
            if (collectionTableAnnotation != null) {
                collectAttributeOverride(columnOverrides, collectionTableAnnotation);
            }
            final PsiAnnotation collectionTablesAnnotation = AnnotationUtil.findAnnotation(field, "javax.persistence.AttributeOverrides");
            if (collectionTablesAnnotation != null) {
                final PsiAnnotationMemberValue value = collectionTablesAnnotation.findDeclaredAttributeValue("value");
                if (value instanceof PsiAnnotation) {
                    collectAttributeOverride(columnOverrides, (PsiAnnotation) value);
                } else if (value instanceof PsiArrayInitializerMemberValue) {
                    for (PsiAnnotationMemberValue annotationMemberValue : ((PsiArrayInitializerMemberValue) value).getInitializers()) {
                        if (annotationMemberValue instanceof PsiAnnotation) {
                            collectAttributeOverride(columnOverrides, (PsiAnnotation) annotationMemberValue);
                        }
                    }
                }
            }
            return columnOverrides;
        });
    }

    /**
     * An entry is recorded only when the name is a literal and the column is one annotation; a
     * name given by a constant reference is skipped.
     */
    private static void collectAttributeOverride(Map<String, PsiAnnotation> columnOverrides, PsiAnnotation annotationMemberValue) {
        ra(() -> {
            PsiAnnotationMemberValue name = annotationMemberValue.findDeclaredAttributeValue("name");
            PsiAnnotationMemberValue column = annotationMemberValue.findDeclaredAttributeValue("column");

            if (name instanceof PsiLiteralExpression && column instanceof PsiAnnotation) {
                String value = String.valueOf(((PsiLiteralExpression) name).getValue());
                if (value != null) {
                    columnOverrides.put(value, (PsiAnnotation) column);
                }
            }
        });
    }

    /**
     * Same pattern as collectColumnOverrides, but for association overrides: it maps the override
     * name to its joinColumns value.
     */
    public static Map<String, PsiAnnotation> collectAssociationOverrides(PsiField field) {
        return ra(() -> {
            Map<String, PsiAnnotation> columnOverrides = new HashMap<>();
            final PsiAnnotation collectionTableAnnotation = AnnotationUtil.findAnnotation(field, "javax.persistence.AssociationOverride");
            if (collectionTableAnnotation != null) {
                collectAssociationOverride(columnOverrides, collectionTableAnnotation);
            }
            final PsiAnnotation collectionTablesAnnotation = AnnotationUtil.findAnnotation(field, "javax.persistence.AssociationOverrides");
            if (collectionTablesAnnotation != null) {
                final PsiAnnotationMemberValue value = collectionTablesAnnotation.findDeclaredAttributeValue("value");
                if (value instanceof PsiAnnotation) {
                    collectAssociationOverride(columnOverrides, (PsiAnnotation) value);
                } else if (value instanceof PsiArrayInitializerMemberValue) {
                    for (PsiAnnotationMemberValue annotationMemberValue : ((PsiArrayInitializerMemberValue) value).getInitializers()) {
                        if (annotationMemberValue instanceof PsiAnnotation) {
                            collectAssociationOverride(columnOverrides, (PsiAnnotation) annotationMemberValue);
                        }
                    }
                }
            }
            return columnOverrides;
        });
    }

    /**
     * joinColumns is recorded only when it is a single annotation. An array of join columns is not
     * a PsiAnnotation, so it is skipped.
     */
    private static void collectAssociationOverride(Map<String, PsiAnnotation> associationOverrides, PsiAnnotation annotationMemberValue) {
        ra(() -> {
            PsiAnnotationMemberValue name = annotationMemberValue.findDeclaredAttributeValue("name");
            PsiAnnotationMemberValue joinColumns = annotationMemberValue.findDeclaredAttributeValue("joinColumns");

            if (name instanceof PsiLiteralExpression && joinColumns instanceof PsiAnnotation) {
                String value = String.valueOf(((PsiLiteralExpression) name).getValue());
                if (value != null) {
                    associationOverrides.put(value, (PsiAnnotation) joinColumns);
                }
            }
        });
    }

    /**
     * Resolves a class-literal attribute, such as targetEntity = Order.class, to its class. Any
     * other kind of value, or an attribute the annotation lacks, gives null.
     */
    @Nullable
    public static PsiClass getReferencedClass(PsiAnnotation annotation, String attributeName) {
        return ra(() -> {
            PsiAnnotationMemberValue attrValue = annotation.findAttributeValue(attributeName);
            if (!(attrValue instanceof PsiClassObjectAccessExpression)) {
                return null;
            }
            PsiTypeElement children = ((PsiClassObjectAccessExpression) attrValue).getOperand();
            PsiType psiType = children.getType();
            return PsiUtil.resolveClassInClassTypeOnly(psiType);
        });
    }

    /**
     * Strict check against the Entity interface: if that interface is not in scope, the answer is
     * false.
     */
    public static boolean implementsEntity(PsiClass clazz) {
        return isDeepInheritor(clazz, "com.telsaria.cuba.core.entity.Entity", true);
    }

    /**
     * A class counts as persistent when it inherits the generic-id base entity, or when it has a
     * Table annotation and inherits the Entity interface.
     */
    public static boolean isPersistentEntity(PsiClass clazz) {
        return isDeepInheritor(clazz, "com.telsaria.cuba.core.entity.BaseGenericIdEntity", true)
                || (hasAnnotation(clazz, "javax.persistence.Table")
                && isDeepInheritor(clazz, "com.telsaria.cuba.core.entity.Entity", true));
    }

    public static boolean isEmbeddable(PsiClass clazz) {
        return hasAnnotation(clazz, "javax.persistence.Embeddable");
    }

    /**
     * Three-argument form that also checks indirect inheritance.
     */
    public static boolean isDeepInheritor(PsiClass clazz, String parentClassName, boolean strict) {
        return isDeepInheritor(clazz, parentClassName, strict, true);
    }

    /**
     * If the parent class cannot be found, returns {@code !strict}.
     */
    public static boolean isDeepInheritor(PsiClass clazz, String parentClassName, boolean strict, boolean deep) {
        return ra(() -> {
            // A class whose qualified name equals the parent's counts as its own inheritor, which
            // isInheritor alone would deny.
            if (parentClassName.equals(clazz.getQualifiedName())) {
                return true;
            }
            PsiClass parentClass = getPsiClass(parentClassName, clazz.getProject());
            if (parentClass == null) {
                return !strict;
            }
            // With deep set to false, only the direct superclass and interfaces are checked.
            return clazz.isInheritor(parentClass, deep);
        });
    }

    /**
     * Scans all fields, inherited ones included, and returns the first that carries the JPA Id
     * annotation, in the order getAllFields gives.
     */
    @Nullable
    public static PsiField findIdAttribute(PsiClass clazz) {
        return ra(() -> {
            for (PsiField field : clazz.getAllFields()) {
                if (AnnotationUtil.findAnnotation(field, "javax.persistence.Id") != null) {
                    return field;
                }
            }
            return null;
        });
    }


    /**
     * Resolves the path with getActualPropertyByPath, then classifies the member's type.
     * java.util.Date is split by its Temporal value, and other known types come from findByFqn.
     * Any other type is looked up as a class through SearchHelper: a Java enum gives ENUM, any
     * other class gives CLASS, and a failed lookup gives null. For example, a Date field with
     * TemporalType.DATE gives DATE, and an int field gives INTEGER through its primitive name.
     */
    @Nullable
    public static Datatype getDatatype(PsiClass entity, String attrPath) {
        return ra(() -> {
            PsiMember member = getActualPropertyByPath(entity, attrPath);
            if (member == null)
                return null;
            String typeName = getPropertyTypeName(member);
            if (typeName == null)
                return null;
            // Date must be handled before findByFqn, because findByFqn would give DATE for every
            // java.util.Date: DATE is the first constant with that name.
            if (typeName.equals(Datatype.DATE.getFqn())) {
                String temporalType = getAnnotationAttribute(member, "javax.persistence.Temporal", "value");
                return Datatype.findByTemporalValue(temporalType);
            }
            Datatype datatype = Datatype.findByFqn(typeName);
            if (datatype != null)
                return datatype;
            PsiClass datatypeEntity = SearchHelper.getInstance(entity.getProject()).findEntityClass(typeName);
            if (datatypeEntity == null) {
                return null;
            }
            if (datatypeEntity.isEnum())
                return Datatype.ENUM;
            else
                return Datatype.CLASS;
        });
    }


    /**
     * Returns the return type of a no-argument getId method, searching inherited methods too. An
     * enum whose getId returns Integer gives Integer. Gives null when no such method exists.
     */
    @Nullable
    public static PsiType getEnumClassType(PsiClass clazz) {
        return ra(() -> {
            for (PsiMethod method : clazz.findMethodsByName("getId", true)) {
                if (method.getParameterList().getParametersCount() == 0)
                    return method.getReturnType();
            }
            return null;
        });
    }


    public static boolean isReplaceParent(PsiClass clazz) {
        return hasAnnotation(clazz, "com.telsaria.cuba.core.entity.annotation.Extends");
    }

    public static boolean isMappedSuperclass(PsiClass clazz) {
        return hasAnnotation(clazz, "javax.persistence.MappedSuperclass");
    }

    /**
     * The composite key class is the type of the Id field when that type is itself an entity, such
     * as an embeddable key. A simple key such as UUID or Long gives null, as does a class without
     * an Id field.
     */
    @Nullable
    public static PsiClass getCompKeyType(PsiClass clazz) {
        return ra(() -> {
            PsiField idField = findIdAttribute(clazz);
            if (idField == null) {
                return null;
            }
            PsiClass embeddableClass = PsiUtil.resolveClassInClassTypeOnly(idField.getType());
            if (embeddableClass != null && isEntity(embeddableClass)) {
                return embeddableClass;
            }
            return null;
        });
    }

    /**
     * Finds where the entity is registered, in this order: the main persistence config, then the
     * persistence config of each additional store, then the metadata config, whose class tag may
     * name its store. The result is cached on the class.
     */
    @Nullable
    public static EntityRegisterInfo findRegister(PsiClass clazz, @Nullable BaseProject baseProject) {
        return ra(() -> CachedValuesManager.getCachedValue(clazz, () -> {
            EntityRegisterInfo parseInfo = null;

            Project project = clazz.getProject();

            AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project);
            SearchHelper searchHelper = SearchHelper.getInstance(project);

            // The main store is searched first, and a hit there ends the search.
            parseInfo = loadRegisterInfoFormPersistenceXml(clazz, "cuba.persistenceConfig",
                    project, searchHelper, "_MAIN_");
            if (parseInfo == null) {
                // The list of additional stores comes from the project's core properties when
                // baseProject is given, otherwise from the global properties. A value such as
                // "db2, reports" gives db2 and reports after trimming. Each store is tried through
                // its own suffixed persistence-config property until one of them lists the class.
                String additionalPersistenceConfig = getProperty(appPropertiesFacade, "cuba.additionalStores", baseProject);
                if (StringUtils.isNotBlank(additionalPersistenceConfig)) {
                    List<String> stores = Splitter.on(',').trimResults().splitToList(additionalPersistenceConfig);
                    for (String store : stores) {
                        parseInfo = loadRegisterInfoFormPersistenceXml(clazz, "cuba.persistenceConfig_" + store,
                                project, searchHelper, store);
                        if (parseInfo != null) {
                            break;
                        }
                    }
                }
            }
            // The metadata config is searched only when no persistence config lists the class. Its
            // store attribute, possibly null, becomes the data store name, and isPersistence is
            // false.
            if (parseInfo == null) {
                final XmlTag xmlTag = getClassTag(project, searchHelper, "cuba.metadataConfig",
                        clazz.getQualifiedName(), false);
                if (xmlTag != null) {
                    final String dataStoreName = xmlTag.getAttributeValue("store");
                    parseInfo = new EntityRegisterInfo(xmlTag.getContainingFile().getVirtualFile(), xmlTag, dataStoreName, false);
                }
            }
            // A found registration stays cached until the class or the found tag changes. A miss
            // depends on EVER_CHANGED, so it is recomputed on every call and a newly added tag is
            // seen at once. The entry is stored on the class alone, so while it is valid, a call
            // with a different baseProject gets the same value.
            return parseInfo == null ? Result.create(parseInfo, clazz, ModificationTracker.EVER_CHANGED)
                    : Result.create(parseInfo, clazz, parseInfo.getTag());
        }));
    }

    /**
     * Reads the property from the project's core scope when a project is given, otherwise from the
     * global properties.
     */
    private static String getProperty(AppPropertiesFacade facade, String key, @Nullable BaseProject baseProject) {
        if (baseProject != null) {
            return baseProject.getProperty(PropertyScope.CORE, key);
        }
        return facade.getPropertyFromGlobal(key);
    }


    /**
     * Does nothing if the class is already registered anywhere. Otherwise the file's root tag
     * decides the kind: a persistence root gets a class tag under persistence-unit, and any other
     * root gets one under metadata-model. No wa wraps the XML edit here, so the caller must
     * already hold a write action.
     */
    public static void registerEntity(@NotNull PsiClass clazz, @NotNull XmlFile file) {
        EntityRegisterInfo info = findRegister(clazz, null);
        if (info != null) {
            return;
        }

        XmlTag rootTag = file.getRootTag();
        if (rootTag == null) {
            log.error("Root tag for config file: '" + file + "' is null");
            return;
        }
        boolean persistence = PERSISTENCE_ROOT_TAG.equals(rootTag.getName());
        addClassTag(file, clazz.getQualifiedName(), persistence);
    }

    /**
     * Like registerEntity with a file, but it picks the global main module's first persistence or
     * metadata config through findDefaultEntityConfig and runs inside a write action. Nothing
     * happens when the module or config is missing or the class is already registered.
     */
    public static void registerEntityInDefaultConfigXml(PsiClass entity, boolean persistent) {
        wa(() -> {
            EntityRegisterInfo info = findRegister(entity, null);
            if (info != null) {
                return;
            }

            XmlFile defaultEntityConfig = findDefaultEntityConfig(entity.getProject(), persistent);

            if (defaultEntityConfig != null) {
                addClassTag(defaultEntityConfig, entity.getQualifiedName(), persistent);
            }
        });
    }

    /**
     * Takes the files named by the persistence or metadata config property for the global main
     * module and returns the first one that lies in that module itself. Configs from other modules
     * or libraries are passed over.
     */
    @Nullable
    public static XmlFile findDefaultEntityConfig(Project project, boolean persistent) {
        Module commonModule = CubaModule.GLOBAL.getMain(project);
        if (commonModule == null)
            return null;
        String configPropName = persistent ? "cuba.persistenceConfig" : "cuba.metadataConfig";
        List<XmlFile> xmlFiles = SearchHelper.getInstance(project).findXmlConfigFiles(commonModule, configPropName, false);

        return xmlFiles.stream()
                .filter(f -> ModuleUtil.moduleContainsFile(commonModule, f.getVirtualFile(), false))
                .findFirst()
                .orElse(null);
    }


    /**
     * Moves an entity's registration to the given data store. Read-only classes, and classes
     * already registered under the same store name, are left alone. Otherwise, in a write action,
     * an existing tag is deleted when it sits in a persistence config or the target is an RDBMS
     * store. In a metadata config with a non-RDBMS target, its store attribute is rewritten
     * instead. A class tag is then added to the RDBMS store's persistence XML, or to the global
     * module's metadata config with a store attribute.
     */
    public static void registerEntity(PsiClass entity, final DataStore dataStore) {
        if (!entity.isWritable()) {
            return;
        }
        EntityRegisterInfo existingInfo = findRegister(entity, null);
        Project project = entity.getProject();
        if (existingInfo != null) {
            // Store names are compared null-safely; a registration in the main persistence config
            // has a null name.
            if (Objects.equals(existingInfo.getDataStoreName(), dataStore.getName())) {
                return;
            }
        }
        wa(() -> {
            if (existingInfo != null) {
                // The old tag is found again by file and class name inside the write action,
                // rather than taken from the cached info.
                PsiFile psiFile = PsiManager.getInstance(project).findFile(existingInfo.getTargetFile());
                XmlTag tag = null;
                if (psiFile instanceof XmlFile) {
                    tag = getClassTag((XmlFile) psiFile,
                            java.util.Objects.requireNonNull(entity.getQualifiedName()),
                            existingInfo.isPersistence);
                }
                if (tag != null) {
                    if (existingInfo.isPersistence || dataStore instanceof RdbmsStore) {
                        tag.delete();
                    } else {
                        tag.setAttribute("store", dataStore.getName());
                    }
                }
            }
            if (dataStore instanceof RdbmsStore) {
                PersistenceConfig persistenceConfig = ((RdbmsStore) dataStore).getPersistenceConfig();
                // An RDBMS store without a persistence config or XML file gets no new class tag.
                if (persistenceConfig != null && persistenceConfig.getXmlFile() != null) {
                    addClassTag(persistenceConfig.getXmlFile(), entity.getQualifiedName(), true);
                }
            } else {
                SearchHelper searchHelper = SearchHelper.getInstance(project);
                Module commonModule = CubaModule.GLOBAL.getMain(project);
                // Without a global main module, the write action ends here, after any change to
                // the old tag.
                if (commonModule == null) return;

                List<XmlFile> xmlFiles = searchHelper.findXmlConfigFiles(commonModule, "cuba.metadataConfig", false);
                xmlFiles.stream()
                        .filter(f -> ModuleUtil.moduleContainsFile(commonModule, f.getVirtualFile(), false))
                        .findFirst()
                        .ifPresent(xmlFile -> {
                            XmlTag xmlTag = addClassTag(xmlFile, entity.getQualifiedName(), false);
                            if (xmlTag != null) {
                                xmlTag.setAttribute("store", dataStore.getName());
                            }
                        });
            }
        });
    }

    /**
     * Looks up the class tag in the files named by one persistence-config property. A tag in a
     * file named base-persistence.xml counts as the main store and gets a null store name; a tag
     * in any other file gets the store name passed in.
     */
    @Nullable
    private static MetadataUtil.EntityRegisterInfo loadRegisterInfoFormPersistenceXml(PsiClass clazz, String configFolderPath, Project project, SearchHelper searchHelper, String dataStoreName) {
        XmlTag classTag = getClassTag(project, searchHelper, configFolderPath, clazz.getQualifiedName(), true);
        if (classTag != null) {
            PsiFile psiFile = classTag.getContainingFile();
            boolean main = "base-persistence.xml".equals(psiFile.getName());
            return new MetadataUtil.EntityRegisterInfo(psiFile.getVirtualFile(), classTag,
                    main ? null : dataStoreName, true);
        }
        return null;
    }

    /**
     * Matches the registration's store name against the project's stores from RdbmsStore.getAll.
     * Gives null when the entity is not registered or no store has that name.
     */
    @Nullable
    public static DataStore getDataStore(PsiClass entity) {
        MetadataUtil.EntityRegisterInfo register = findRegister(entity, null);
        if (register == null) {
            return null;
        }
        return ra(() -> {
            StudioProject studioProject = StudioProject.getInstance(entity.getProject());
            List<DataStore> dataStores = RdbmsStore.getAll(studioProject);
            for (DataStore dataStore : dataStores) {
                if (Objects.equals(register.getDataStoreName(), dataStore.getName())) {
                    return dataStore;
                }
            }
            return null;
        });
    }

    /**
     * Store name taken from findRegister. It is null both for an unregistered entity and for one
     * in the main persistence config.
     */
    @Nullable
    public static String getDataStoreName(PsiClass entity) {
        MetadataUtil.EntityRegisterInfo register = findRegister(entity, null);
        return register == null ? null : register.getDataStoreName();
    }


    /**
     * Searches the config files that the property names for the global main module and returns the
     * first class tag for the name. Gives null when that module is missing or nothing matches.
     */
    @Nullable
    public static XmlTag getClassTag(Project project, SearchHelper searchHelper,
                                     String configPropName, String className, boolean persistence) {
        Module commonModule = CubaModule.GLOBAL.getMain(project);
        if (commonModule == null) return null;

        List<XmlFile> xmlFiles = searchHelper.findXmlConfigFiles(commonModule, configPropName, true);
        for (XmlFile xmlFile : xmlFiles) {
            XmlTag clazz = getClassTag(xmlFile, className, persistence);
            if (clazz != null) {
                return clazz;
            }
        }
        return null;
    }

    /**
     * Looks only at the first persistence-unit or metadata-model child of the root and compares
     * each class tag's raw text with the class name exactly. Whitespace around the name, or a tag
     * under a second unit, therefore does not match.
     */
    @Nullable
    private static XmlTag getClassTag(@NotNull XmlFile configFile, @NotNull String className, boolean isPersistence) {
        XmlTag rootTag = configFile.getRootTag();
        if (rootTag == null)
            return null;
        XmlTag rootTagObject = rootTag
                .findFirstSubTag(isPersistence ? PERSISTENCE_UNIT : METADATA_MODEL);
        if (rootTagObject == null)
            return null;
        XmlTag classTag = null;
        XmlTag[] classTags = rootTagObject.findSubTags("class");

        for (XmlTag tag : classTags) {
            if (className.equals(tag.getValue().getText())) {
                classTag = tag;
                break;
            }
        }
        return classTag;
    }

    /**
     * Adds a class tag with the class name as its text under the first persistence-unit or
     * metadata-model child, creating that child when it is missing. Gives null when the file has
     * no root tag. It does not check for an existing tag; the callers here test findRegister
     * first.
     */
    @Nullable
    private static XmlTag addClassTag(XmlFile configFile, String className, boolean isPersistence) {
        String tagName = isPersistence ? PERSISTENCE_UNIT : METADATA_MODEL;
        XmlTag baseXmlT = configFile.getRootTag();
        if (baseXmlT == null) {
            return null;
        }
        XmlTag rootTagObject = baseXmlT.findFirstSubTag(tagName);
        if (rootTagObject == null) {
            rootTagObject = baseXmlT.addSubTag(baseXmlT.createChildTag(tagName, "", null, false), true);
        }
        return rootTagObject.addSubTag(rootTagObject.createChildTag("class", "", className, false), false);
    }

    /**
     * Runs the computation under a read action and returns its result. Read actions may nest, so
     * the nested ra calls throughout this class are allowed.
     */
    public static <T> T ra(Computable<T> action) {
        return ApplicationManager.getApplication().runReadAction(action);
    }

    /**
     * Caches the action's result on the element under a key named after the action's class, so
     * every call from the same lambda site shares one slot. The cached value is dropped when the
     * element changes. The AtomicReference holder keeps the cached value non-null even when the
     * result itself is null.
     */
    public static <T> T raPsiCached(PsiElement element, Computable<T> action) {
        return ra(() -> {
            Key<CachedValue<AtomicReference<T>>> key = getKeyForClass(action.getClass(), globalKeyForProvider);
            AtomicReference<T> value = CachedValuesManager.getCachedValue(element, key, () -> Result.create(new AtomicReference<>(action.compute()), element));
            return value.get();
        });
    }

    /**
     * Same as the previous method, but the key adds an id, so one call site can cache several
     * different results on the same element, one per id.
     */
    public static <T> T raPsiCached(PsiElement element, String id, Computable<T> action) {
        return ra(() -> {
            Key<CachedValue<AtomicReference<T>>> key = getKeyForClassWithId(action.getClass(), id, globalKeyForProvider);
            AtomicReference<T> value = CachedValuesManager.getCachedValue(element, key,
                    () -> Result.create(new AtomicReference<>(action.compute()), element));
            return value.get();
        });
    }


    /**
     * The key is named by the class's binary name; the assertion guards against a class without a
     * name.
     */
    @NotNull
    private static <T> Key<CachedValue<T>> getKeyForClass(@NotNull Class<?> clazz, ConcurrentMap<String, Key<CachedValue>> keyForProvider) {
        String name = clazz.getName();
        assert name != null : clazz + " doesn't have a name; can't be used for cache value provider";
        return getKeyForName(name, keyForProvider);
    }

    /**
     * Returns the Key for a name from the given map, creating one on first use. The plain get
     * avoids building a Key when one already exists. If two threads race, cacheOrGet keeps the
     * first Key stored, so both threads get the same Key.
     */
    @NotNull
    private static <T> Key<CachedValue<T>> getKeyForName(@NotNull String name, ConcurrentMap<String, Key<CachedValue>> keyForProvider) {
        Key key = keyForProvider.get(name);
        if (key == null) {
            key = ConcurrencyUtil.cacheOrGet(keyForProvider, name, Key.<CachedValue>create(name));
        }
        return key;
    }

    /**
     * Same lookup against the global map, for callers that want a shared key by name.
     */
    @NotNull
    public static <T> Key<CachedValue<T>> getKeyForName(@NotNull String name) {
        Key key = globalKeyForProvider.get(name);
        if (key == null) {
            key = ConcurrencyUtil.cacheOrGet(globalKeyForProvider, name, Key.<CachedValue>create(name));
        }
        return key;
    }


    /**
     * The key name is the class name, an underscore and the id, so each id gets its own slot for
     * one call site.
     */
    @NotNull
    private static <T> Key<CachedValue<T>> getKeyForClassWithId(@NotNull Class<?> clazz, String id, ConcurrentMap<String, Key<CachedValue>> keyForProvider) {
        String name = clazz.getName() + "_" + id;
        Key key = keyForProvider.get(name);
        if (key == null) {
            key = ConcurrencyUtil.cacheOrGet(keyForProvider, name, Key.<CachedValue>create(name));
        }
        return key;
    }

    /**
     * Runnable form of ra, for actions without a result.
     */
    public static void ra(Runnable action) {
        ApplicationManager.getApplication().runReadAction(action);
    }

    /**
     * Runs the action, which reads the project's metadata (its entities and packages), in one read
     * of the project.
     */
    public static void runWithProjectPackages(Runnable action) {
        ra(action);
    }

    /**
     * Runs the computation in a write action and passes its result out through a Ref set inside
     * the Runnable. The platform requires write actions on the event dispatch thread.
     */
    public static <T> T wa(Computable<T> action) {
        Ref<T> result = Ref.create();
        ApplicationManager.getApplication().runWriteAction(() -> result.set(action.compute()));
        return result.get();
    }

    /**
     * Runnable form of wa.
     */
    public static void wa(Runnable action) {
        ApplicationManager.getApplication().runWriteAction(action);
    }

    public static boolean isSystemLevel(PsiClass psiClass) {
        return hasAnnotation(psiClass, "com.telsaria.cuba.core.entity.annotation.SystemLevel");
    }

    /**
     * Reads the declared strategy of the JPA Inheritance annotation as a constant name and
     * converts it with valueOf. No annotation, or no declared strategy, gives null. A name with no
     * matching constant makes valueOf throw.
     */
    @Nullable
    public static InheritanceType getInheritanceType(PsiClass psiClass) {
        PsiAnnotation inheritanceAnnotation = AnnotationUtil.findAnnotation(psiClass,
                "javax.persistence.Inheritance");
        if (inheritanceAnnotation == null) return null;
        String strategy = CubaAnnotationUtil.getDeclaredEnumStringValue(inheritanceAnnotation, "strategy");
        return strategy != null ? InheritanceType.valueOf(strategy) : null;
    }

    /**
     * Table name from the Table annotation's name attribute through getAttributeValue, or null
     * when the class has no Table annotation.
     */
    @Nullable
    public static String getTable(PsiClass psiClass) {
        PsiAnnotation tableAnnotation = AnnotationUtil.findAnnotation(psiClass,
                "javax.persistence.Table");
        return tableAnnotation == null ? null : getAttributeValue(tableAnnotation, "name");
    }

    /**
     * True when the DesignSupport JSON has a dbView key set to true; for a value of {"dbView":
     * true} the result is true. A missing annotation, a missing key or a failed parse gives false.
     */
    public static boolean isDbView(PsiClass psiClass) {
        JSONObject designSupport = getDesignSupport(psiClass);
        return designSupport != null && designSupport.optBoolean("dbView", false);
    }

    /**
     * Parses the DesignSupport value as a JSON object. A blank value gives null, and a syntax
     * error is logged and also gives null.
     */
    @Nullable
    private static JSONObject getDesignSupport(PsiClass psiClass) {
        PsiAnnotation designAnnotation = AnnotationUtil.findAnnotation(psiClass, "com.telsaria.cuba.core.global.DesignSupport");
        if (designAnnotation == null) return null;
        String descriptorString = CubaAnnotationUtil.getStringAttributeValue(designAnnotation, "value");
        if (StringUtils.isNotBlank(descriptorString)) {
            try {
                return new JSONObject(descriptorString);
            } catch (JSONException e) {
                log.error("Syntax error in the source string or a duplicated key, during parsing DesignSupport annotation. " +
                        "Entity: " + psiClass.getQualifiedName(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the first field, inherited ones included, that AttributeUtil reports as an id field.
     * Unlike findIdAttribute, it runs without its own read action.
     */
    @Nullable
    public static PsiField getIdField(PsiClass psiClass) {
        for (PsiField field : psiClass.getAllFields()) {
            if (AttributeUtil.isIdField(field)) {
                return field;
            }
        }
        return null;
    }

    public static Map<String, String> getAttributeOverrides(PsiAnnotation associationOverrides, boolean isJoinColumn) {
        Map<String, String> attributeOverrides = new HashMap<>();
        if (associationOverrides == null) {
            return attributeOverrides;
        }
        final PsiAnnotationMemberValue value = associationOverrides.findDeclaredAttributeValue("value");
        if (value instanceof PsiAnnotation) {
            collectAttributeOverride(attributeOverrides, (PsiAnnotation) value, isJoinColumn);
        } else if (value instanceof PsiArrayInitializerMemberValue) {
            for (PsiAnnotationMemberValue annotationMemberValue : ((PsiArrayInitializerMemberValue) value).getInitializers()) {
                if (annotationMemberValue instanceof PsiAnnotation) {
                    collectAttributeOverride(attributeOverrides, (PsiAnnotation) annotationMemberValue, isJoinColumn);
                }
            }
        }
        return attributeOverrides;
    }

    /**
     * An entry is added only when the override has a name and the column value is a single
     * annotation. The column's own name may be null and is stored as null.
     */
    private static void collectAttributeOverride(Map<String, String> map, PsiAnnotation annotation, boolean isJoinColumn) {
        String name = CubaAnnotationUtil.getStringAttributeValue(annotation, "name");
        PsiAnnotationMemberValue columnValue = annotation.findDeclaredAttributeValue(isJoinColumn ? "joinColumns" : "column");

        if (name != null && columnValue instanceof PsiAnnotation) {
            map.put(name, CubaAnnotationUtil.getStringAttributeValue((PsiAnnotation) columnValue, "name"));
        }
    }

    /**
     * Each of these five checks tests strict inheritance from one interface, and isSystemField
     * builds on them.
     */
    public static boolean isSoftDelete(PsiClass psiClass) {
        return isDeepInheritor(psiClass, "com.telsaria.cuba.core.entity.SoftDelete", true);
    }

    public static boolean isUpdatable(PsiClass psiClass) {
        return isDeepInheritor(psiClass, "com.telsaria.cuba.core.entity.Updatable", true);
    }

    public static boolean isCreatable(PsiClass psiClass) {
        return isDeepInheritor(psiClass, "com.telsaria.cuba.core.entity.Creatable", true);
    }

    public static boolean isHasUuid(PsiClass psiClass) {
        return isDeepInheritor(psiClass, "com.telsaria.cuba.core.entity.HasUuid", true);
    }

    public static boolean isVersioned(PsiClass psiClass) {
        return isDeepInheritor(psiClass, "com.telsaria.cuba.core.entity.Versioned", true);
    }

    /**
     * Filters the class's own fields, not inherited ones, with filterActualFields.
     */
    public static List<PsiField> getActualFields(PsiClass psiClass) {
        return filterActualFields(psiClass.getFields());
    }

    /**
     * Keeps fields that are neither static nor final and that carry MetaProperty or are persistent
     * according to AttributeUtil. The order follows the array.
     */
    public static List<PsiField> filterActualFields(PsiField[] fields) {
        List<PsiField> actualFields = new ArrayList<>();
        ra(() -> {
            for (PsiField field : fields) {
                if (!field.hasModifierProperty(PsiModifier.STATIC)
                        && !field.hasModifierProperty(PsiModifier.FINAL)
                        && (isMetaProperty(field) || AttributeUtil.isPersistent(field))) {
                    actualFields.add(field);
                }
            }
        });
        return actualFields;
    }

    /**
     * Table name converted to its DDL form through DbIdentifierHelper, or null when there is no
     * Table annotation.
     */
    @Nullable
    public static String getDdlManipulationTable(PsiClass psiClass) {
        String tableName = getTable(psiClass);
        return tableName == null ? null : DbIdentifierHelper.getDdlManipulationIdentifier(tableName);
    }

    /**
     * Reads the uniqueConstraints attribute of a table annotation, default included, as one
     * annotation or an array, and builds one unique Index per constraint.
     */
    public static List<Index> getUniqueConstraints(PsiAnnotation annotation) {
        List<Index> indexes = new ArrayList<>();
        PsiAnnotationMemberValue uniqueValue = annotation.findAttributeValue("uniqueConstraints");
        if (uniqueValue instanceof PsiAnnotation) {
            collectUniqueIndexes(indexes, (PsiAnnotation) uniqueValue);
        } else if (uniqueValue instanceof PsiArrayInitializerMemberValue) {
            for (PsiAnnotationMemberValue annotationMemberValue : ((PsiArrayInitializerMemberValue) uniqueValue).getInitializers()) {
                if (annotationMemberValue instanceof PsiAnnotation) {
                    collectUniqueIndexes(indexes, (PsiAnnotation) annotationMemberValue);
                }
            }
        }
        return indexes;
    }

    /**
     * Column names come from literal values, or from source text when a constant or other
     * expression is used. A LinkedHashSet keeps their order and drops repeats. Only an array of
     * names is read, so columnNames written as one string without braces gives an empty set. The
     * constraint's name may be null.
     */
    private static void collectUniqueIndexes(List<Index> indexes, PsiAnnotation annotation) {
        String name = CubaAnnotationUtil.getStringAttributeValue(annotation, "name");
        LinkedHashSet<String> uniqueFields = new LinkedHashSet<>();
        PsiAnnotationMemberValue columnNames = annotation.findAttributeValue("columnNames");
        if (columnNames instanceof PsiArrayInitializerMemberValue) {
            for (PsiAnnotationMemberValue initializer : ((PsiArrayInitializerMemberValue) columnNames).getInitializers()) {
                final String field;
                if (initializer instanceof PsiLiteralExpression) {
                    field = String.valueOf(((PsiLiteralExpression) initializer).getValue());
                } else {
                    field = String.valueOf(initializer.getText());
                }
                uniqueFields.add(field);
            }
        }
        indexes.add(new Index(name, uniqueFields, true, true));
    }

    /**
     * Reads the indexes attribute of a table annotation and builds one non-unique Index for each
     * entry that collectIndexes accepts.
     */
    public static List<Index> getIndexes(PsiAnnotation annotation) {
        List<Index> indexes = new ArrayList<>();
        final PsiAnnotationMemberValue indexValue = annotation.findAttributeValue("indexes");
        if (indexValue instanceof PsiAnnotation) {
            // Single index declared without array braces
            collectIndexes(indexes, (PsiAnnotation) indexValue);
        } else if (indexValue instanceof PsiArrayInitializerMemberValue) {
            for (PsiAnnotationMemberValue annotationMemberValue : ((PsiArrayInitializerMemberValue) indexValue).getInitializers()) {
                if (annotationMemberValue instanceof PsiAnnotation) {
                    collectIndexes(indexes, (PsiAnnotation) annotationMemberValue);
                }
            }
        }
        return indexes;
    }

    /**
     * An index is kept only when both name and columnList are non-blank. The list is split on
     * commas and trimmed, so "CODE, NAME ,CODE" gives CODE and NAME, in that order.
     */
    private static void collectIndexes(List<Index> indexes, PsiAnnotation annotation) {
        String name = CubaAnnotationUtil.getStringAttributeValue(annotation, "name");
        String columnList = CubaAnnotationUtil.getStringAttributeValue(annotation, "columnList");
        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(columnList)) {
            LinkedHashSet<String> uniqueFields = Arrays.stream(StringUtils.split(columnList, ","))
                    .map(StringUtils::trim)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            indexes.add(new Index(name, uniqueFields, false, false));
        }
    }

    /**
     * The indexes of a @Table annotation as getIndexes reads them, each with the @Index annotation that
     * declares it.
     */
    public static Map<Index, PsiElement> getIndexesMap(PsiAnnotation annotation) {
        return getDeclaringAnnotations(annotation.findAttributeValue("indexes"), MetadataUtil::collectIndexes);
    }

    /**
     * The unique constraints of a @Table annotation as getUniqueConstraints reads them, each with the
     * @UniqueConstraint annotation that declares it.
     */
    public static Map<Index, PsiElement> getUniqueConstraintsMap(PsiAnnotation annotation) {
        return getDeclaringAnnotations(annotation.findAttributeValue("uniqueConstraints"), MetadataUtil::collectUniqueIndexes);
    }

    /**
     * Runs the collector on each annotation in the value, treating a lone annotation as a
     * one-entry array, and maps every Index it builds to the annotation it came from. A null value
     * or a value that is not an annotation gives an empty map. The LinkedHashMap keeps declaration
     * order.
     */
    private static Map<Index, PsiElement> getDeclaringAnnotations(@Nullable PsiAnnotationMemberValue value,
                                                                  BiConsumer<List<Index>, PsiAnnotation> collector) {
        Map<Index, PsiElement> result = new LinkedHashMap<>();
        PsiAnnotationMemberValue[] members = value instanceof PsiArrayInitializerMemberValue
                ? ((PsiArrayInitializerMemberValue) value).getInitializers() : new PsiAnnotationMemberValue[]{value};
        for (PsiAnnotationMemberValue member : members) {
            if (member instanceof PsiAnnotation) {
                List<Index> indexes = new ArrayList<>();
                collector.accept(indexes, (PsiAnnotation) member);
                indexes.forEach(index -> result.put(index, member));
            }
        }
        return result;
    }

    /**
     * Reads only the AttributeOverrides container on the class and maps override names to column
     * names in a new LinkedHashMap. A lone AttributeOverride without a container is not read.
     */
    @NotNull
    public static LinkedHashMap<String, String> getAttributeOverrides(PsiClass psiClass) {
        final PsiAnnotation attributeOverridesAnnotation = AnnotationUtil.findAnnotation(psiClass, "javax.persistence.AttributeOverrides");
        return attributeOverridesAnnotation == null
                ? new LinkedHashMap<>() : new LinkedHashMap<>(
                getAttributeOverrides(attributeOverridesAnnotation, false));
    }


    /**
     * True when the field name is one of the names tied to an interface that the entity inherits.
     * For an Updatable entity, updateTs and updatedBy count; for an entity that is not Updatable,
     * the same names give false.
     */
    public static boolean isSystemField(PsiClass entity, PsiField field) {
        return ra(() -> {
            String fieldName = field.getName();
            return isSoftDelete(entity) && ("deleteTs".equals(fieldName) || "deletedBy".equals(fieldName))
                    || isUpdatable(entity) && ("updateTs".equals(fieldName) || "updatedBy".equals(fieldName))
                    || isCreatable(entity) && ("createTs".equals(fieldName) || "createdBy".equals(fieldName))
                    || isHasUuid(entity) && "uuid".equals(fieldName)
                    || isVersioned(entity) && "version".equals(fieldName);
        });
    }

    /**
     * When the metadata config property is set, each listed path is normalized, and the first file
     * found there whose metadata-model tag has the attribute gives the value. Without the
     * property, every file named metadata.xml is searched the same way. Gives null when no file
     * has the attribute.
     */
    @Nullable
    public static String getMetadataModelAttributeValue(String attributeName, AppPropertiesFacade appPropertiesFacade, SearchHelper searchHelper) {
        return ra(() -> {
            String metadataPropertyValue = appPropertiesFacade.getPropertyFromGlobal("cuba.metadataConfig");
            if (metadataPropertyValue != null) {
                String[] paths = NamingUtil.splitListOfFiles(metadataPropertyValue);
                for (String path : paths) {
                    final XmlFile xmlFile = searchHelper.findFile(NamingUtil.normalizePath(path), XmlFile.class, false);
                    if (xmlFile != null) {
                        String attributeValue = getMetadataModelAttributeValue(xmlFile, attributeName);
                        if (attributeValue != null) {
                            return attributeValue;
                        }
                    }
                }
            } else {
                final Set<XmlFile> result = searchHelper.findFilesByName("metadata.xml", XmlFile.class, false);
                for (XmlFile xmlFile : result) {
                    final String attributeValue = getMetadataModelAttributeValue(xmlFile, attributeName);
                    if (attributeValue != null) {
                        return attributeValue;
                    }
                }
            }
            return null;
        });
    }

    /**
     * Resolves the file to PSI; a file that has no PSI gives false.
     */
    public static boolean isContainEntity(@NotNull Project project, @NotNull VirtualFile file) {
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
        return psiFile != null && isContainEntity(psiFile);
    }

    /**
     * True when any top-level class of a class-owning file is an entity; any other file gives
     * false.
     */
    public static boolean isContainEntity(@NotNull PsiFile psiFile) {
        return psiFile instanceof PsiClassOwner &&
                StreamEx.of(((PsiClassOwner) psiFile).getClasses())
                        .anyMatch(MetadataUtil::isEntity);
    }

    /**
     * Same test as isContainEntity on a PsiFile.
     */
    public static boolean hasEntityClass(@NotNull PsiFile file) {
        return file instanceof PsiClassOwner &&
                StreamEx.of(((PsiClassOwner) file).getClasses()).anyMatch(MetadataUtil::isEntity);
    }

    @Nullable
    public static EntityPsi getFirstEntity(@NotNull Project project, @NotNull VirtualFile file) {
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);

        return psiFile != null ? getFirstEntity(psiFile) : null;
    }

    /**
     * Wraps the first entity among the file's top-level classes with EntityPsi. Gives null when
     * there is no entity or the file holds no classes.
     */
    @Nullable
    public static EntityPsi getFirstEntity(@NotNull PsiFile psiFile) {
        if (!(psiFile instanceof PsiClassOwner)) {
            return null;
        }

        return StreamEx.of(((PsiClassOwner) psiFile).getClasses())
                .findFirst(MetadataUtil::isEntity)
                .map(EntityPsi::getInstance)
                .orElse(null);
    }

    /**
     * Checks only the first top-level class of the file, so an entity declared after another class
     * is not found.
     */
    @Nullable
    public static PsiClass getEntityClass(@Nullable PsiFile psiFile) {
        if (!(psiFile instanceof PsiClassOwner) || ((PsiClassOwner) psiFile).getClasses().length == 0) {
            return null;
        }
        PsiClass psiClass = ((PsiClassOwner) psiFile).getClasses()[0];
        return isEntity(psiClass) ? psiClass : null;
    }

    /**
     * Value of the attribute on the first metadata-model tag under the root. Gives null when the
     * root, that tag or the attribute is missing.
     */
    @Nullable
    private static String getMetadataModelAttributeValue(@NotNull XmlFile xmlFile, String attributeName) {
        XmlTag baseXmlT = xmlFile.getRootTag();
        if (baseXmlT == null) {
            return null;
        }
        XmlTag rootTagObject = baseXmlT.findFirstSubTag(METADATA_MODEL);
        if (rootTagObject == null) {
            return null;
        }
        final String attributeValue = rootTagObject.getAttributeValue(attributeName);
        return attributeValue == null ? null : attributeValue;
    }

    /**
     * Accepts Java files only and checks only their first top-level class, which must be an
     * entity.
     */
    @Nullable
    public static PsiClass getPsiClass(PsiFile psiFile) {
        if (psiFile instanceof PsiJavaFile) {
            if (((PsiJavaFile) psiFile).getClasses().length != 0) {
                PsiClass psiClass = ((PsiJavaFile) psiFile).getClasses()[0];
                if (MetadataUtil.isEntity(psiClass)) {
                    return psiClass;
                }
            }
        }
        return null;
    }

    /**
     * Looks the class up by qualified name in all project and library scopes; gives null when it
     * is not found.
     */
    public static PsiClass getPsiClass(String qualifiedName, Project project) {
        return JavaPsiFacade.getInstance(project)
                .findClass(qualifiedName, GlobalSearchScope.allScope(project));
    }

    /**
     * Where findRegister found an entity's class tag: the file, the tag, the store name and
     * whether the file is a persistence config.
     */
    public static class EntityRegisterInfo {
        private final VirtualFile targetFile;
        private final XmlTag tag;
        /**
         * Null for the main persistence config and for a metadata entry without a store attribute.
         */
        private final String dataStoreName;
        private final boolean isPersistence;

        public EntityRegisterInfo(VirtualFile targetFile, XmlTag tag,
                                  String dataStoreName, boolean isPersistence) {
            this.targetFile = targetFile;
            this.tag = tag;
            this.dataStoreName = dataStoreName;
            this.isPersistence = isPersistence;
        }

        public VirtualFile getTargetFile() {
            return targetFile;
        }

        public XmlTag getTag() {
            return tag;
        }

        public String getDataStoreName() {
            return dataStoreName;
        }

        /**
         * True when the entity is registered in a persistence config, false for a metadata
         * config.
         */
        public boolean isPersistence() {
            return isPersistence;
        }
    }


    /**
     * The datatype of an entity property as getDatatype tells it from the property's Java type.
     * The temporal kinds share java.util.Date and are told apart by the @Temporal value; ENUM and
     * CLASS stand for references to enum and entity classes.
     */
    public enum Datatype {
        /**
         * Each constant gives a class name and whether the type is numeric. The three with a
         * primitive name also match that name in findByFqn.
         */
        STRING("java.lang.String", false),
        UUID("java.util.UUID", false),
        BOOLEAN("java.lang.Boolean", false, "boolean"),
        INTEGER("java.lang.Integer", true, "int"),
        LONG("java.lang.Long", true, "long"),
        DOUBLE("java.lang.Double", true, "double"),
        BIG_DECIMAL("java.math.BigDecimal", true),
        /**
         * CURRENCY shares BigDecimal with BIG_DECIMAL, and findByFqn returns BIG_DECIMAL for that
         * name because it comes first.
         */
        CURRENCY("java.math.BigDecimal", true),
        /**
         * The three Date kinds share java.util.Date. getDatatype tells them apart through
         * findByTemporalValue, not findByFqn.
         */
        DATE("java.util.Date", false),
        DATE_TIME("java.util.Date", false),
        TIME("java.util.Date", false),
        /**
         * ENUM and CLASS have no type name, so findByFqn never matches them; getDatatype chooses
         * them after a class lookup.
         */
        ENUM(null, false),
        CLASS(null, false);

        private final String fqn;
        private final boolean number;
        private final String primitiveName;

        Datatype(String fqn, boolean number) {
            this(fqn, number, null);
        }

        Datatype(String fqn, boolean number, String primitiveName) {
            this.fqn = fqn;
            this.number = number;
            this.primitiveName = primitiveName;
        }

        public String getFqn() {
            return fqn;
        }

        public boolean isNumber() {
            return number;
        }

        /**
         * Checks a qualified type name or a primitive name against each constant in declaration
         * order and returns the first match. Both int and java.lang.Integer give INTEGER, while
         * null or an unknown name gives null.
         */
        @Nullable
        public static Datatype findByFqn(@Nullable String fqn) {
            if (fqn == null) {
                return null;
            }
            for (Datatype datatype : values()) {
                if (fqn.equals(datatype.fqn) || fqn.equals(datatype.primitiveName)) {
                    return datatype;
                }
            }
            return null;
        }

        /**
         * Takes the value of @Temporal as written (TemporalType.DATE, TIME or TIMESTAMP); a
         * missing value counts as TIMESTAMP.
         */
        public static Datatype findByTemporalValue(@Nullable String temporalValue) {
            if (temporalValue != null) {
                // The match uses the end of the text, so both TemporalType.DATE and DATE are
                // accepted. Text that matches none of the three falls through to DATE_TIME.
                if (temporalValue.endsWith("TIMESTAMP")) {
                    return DATE_TIME;
                }
                if (temporalValue.endsWith("DATE")) {
                    return DATE;
                }
                if (temporalValue.endsWith("TIME")) {
                    return TIME;
                }
            }
            return DATE_TIME;
        }
    }
}
