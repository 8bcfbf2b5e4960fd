/*
 * Reads entity metadata from Java PSI and from the XML files that register entities, and edits
 * those XML files. Many public methods wrap their PSI access in ra, a read action, so they can be
 * called from background threads, while the registration methods run their edits in wa, a write
 * action. Low-level annotation lookups such as hasAnnotation, getValue and getPropertyClass feed
 * higher-level checks such as isEntity, getActualProperty and getDatatype. Registration goes
 * through findRegister, which searches the config files named by project properties and caches its
 * answer on the class, and through getClassTag and addClassTag, which read and write class tags
 * under the first persistence-unit or metadata-model tag. A shared map of cache keys lets
 * raPsiCached store computed values per PSI element and per provider class.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbIdentifierHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.model.PersistenceConfig;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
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
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataUtil {

    /**
     * Root tag name of a persistence XML file; registerEntity compares the config file's root
     * against it to decide which unit tag receives the class.
     */
    private static final String PERSISTENCE_ROOT_TAG = "persistence";
    /**
     * Unit tags under the root that hold the class tags; getClassTag and addClassTag choose
     * between them by their isPersistence flag.
     */
    private static final String PERSISTENCE_UNIT = "persistence-unit";
    private static final String METADATA_MODEL = "metadata-model";

    private static Logger log = Logger.getInstance(EntityParser.class);

    /**
     * Cache keys for raPsiCached and getKeyForName, keyed by provider class name, or by class name
     * plus an id. Keeping one Key object per name makes every call with the same name read the
     * same cached slot on a PSI element.
     */
    private static final ConcurrentMap<String, Key<CachedValue>> globalKeyForProvider = ContainerUtil.newConcurrentMap();

    /**
     * Collects every own field that has all of public, static and final. That covers enum
     * constants, but also any other public static final field declared in the class. Fields
     * without a modifier list are skipped.
     */
    public static List<PsiField> getEnumConstants(PsiClass enumClass) {
        List<PsiField> constants = new ArrayList<>();
        ra(() -> {
            for (PsiField psiField : enumClass.getFields()) {
                PsiModifierList modifiers = psiField.getModifierList();
                if (modifiers != null && modifiers.hasModifierProperty(PsiModifier.STATIC)
                        && modifiers.hasModifierProperty(PsiModifier.PUBLIC)
                        && modifiers.hasModifierProperty(PsiModifier.FINAL)) {
                    constants.add(psiField);
                }
            }
        });
        return constants;
    }

    /**
     * Converts a getter name to its property name through NamingUtil; when that yields null, the
     * plain method name is returned instead.
     */
    public static String getMetaPropertyName(PsiMethod method) {
        String methodName = ra(method::getName);
        String propName = NamingUtil.methodNameToPropertyName(methodName);

        return propName != null ? propName : methodName;
    }

    /**
     * Checks only the class's own methods; collectMetaPropertyMethods adds the superclass chain.
     */
    public static List<PsiMethod> getMetaPropertyMethods(PsiClass psiClass) {
        List<PsiMethod> methods = new ArrayList<>();
        ra(() -> {
            for (PsiMethod method : psiClass.getMethods()) {
                if (hasAnnotation(method, "com.telsaria.chile.core.annotations.MetaProperty")) {
                    methods.add(method);
                }
            }
        });
        return methods;
    }

    public static List<PsiField> getMetaProperties(PsiClass psiClass) {
        List<PsiField> fields = new ArrayList<>();
        ra(() -> {
            for (PsiField field : psiClass.getFields()) {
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
     * Resolves the class of a class type and tests it against java.util.Collection found in the
     * project scope. Example: ArrayList<String> resolves to ArrayList, an inheritor, so the result
     * is true; Map<K, V> is not a Collection subtype, so it is false. Primitives, arrays,
     * unresolved types, and a project where Collection itself cannot be found all give false.
     */
    public static boolean isCollectionType(PsiType type) {
        if (!(type instanceof PsiClassType)) {
            return false;
        }

        PsiClass psiClass = ((PsiClassType) type).resolve();
        if (psiClass == null) {
            return false;
        }

        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(psiClass.getProject());
        PsiClass collectionClass = javaPsiFacade.findClass("java.util.Collection", GlobalSearchScope.allScope(psiClass.getProject()));

        if (collectionClass == null) {
            return false;
        }

        // isInheritor does not count the class itself, so the equivalence check is what makes a
        // plain Collection type return true.
        return psiClass.isInheritor(collectionClass, true) || psiClass.isEquivalentTo(collectionClass);
    }

    public static List<PsiField> getAnnotatedSingleFields(PsiClass psiClass) {
        List<PsiField> fields = new ArrayList<>();

        ra(() -> {
            for (PsiField field : psiClass.getFields()) {
                if (hasSingleAnnotation(field)) {
                    fields.add(field);
                }
            }
        });

        return fields;
    }

    /**
     * Embedded counts as single-valued alongside Column and the to-one mappings; a field with none
     * of these is left out of getAnnotatedSingleFields.
     */
    public static boolean hasSingleAnnotation(PsiField field) {
        return hasOneOfAnnotations(field,
            "javax.persistence.Column",
            "javax.persistence.ManyToOne",
            "javax.persistence.OneToOne",
            "javax.persistence.Embedded"
        );
    }

    public static List<PsiField> getAnnotatedMultiFields(PsiClass psiClass) {
        List<PsiField> fields = new ArrayList<>();
        ra(() -> {
            for (PsiField field : psiClass.getFields()) {
                if (hasMultiAnnotation(field)) {
                    fields.add(field);
                }
            }
        });
        return fields;
    }

    /**
     * The to-many mappings; collectAllPersistentFields lists these after the single-valued fields
     * of the same class.
     */
    public static boolean hasMultiAnnotation(PsiField field) {
        return hasOneOfAnnotations(field,
            "javax.persistence.OneToMany",
            "javax.persistence.ManyToMany"
        );
    }

    /**
     * Recurses up the superclass chain first, so fields come out ordered from the topmost ancestor
     * down to psiClass. Within each class, single-valued fields come before multi-valued ones. The
     * recursion ends where getSuperClass returns null. Fields carrying none of the listed mapping
     * annotations are not included.
     */
    public static List<PsiField> collectAllPersistentFields(PsiClass psiClass) {
        List<PsiField> fields = new ArrayList<>();
        ra(() -> {
            PsiClass superClass = psiClass.getSuperClass();
            if (superClass != null) {
                fields.addAll(collectAllPersistentFields(superClass));
            }
            fields.addAll(MetadataUtil.getAnnotatedSingleFields(psiClass));
            fields.addAll(MetadataUtil.getAnnotatedMultiFields(psiClass));
        });
        return fields;
    }

    /**
     * Uses the same ancestor-first order as collectAllPersistentFields, but gathers
     * MetaProperty-annotated methods.
     */
    public static List<PsiMethod> collectMetaPropertyMethods(PsiClass psiClass) {
        List<PsiMethod> methods = new ArrayList<>();
        ra(() -> {
            PsiClass superClass = psiClass.getSuperClass();
            if (superClass != null) {
                methods.addAll(collectMetaPropertyMethods(superClass));
            }
            methods.addAll(MetadataUtil.getMetaPropertyMethods(psiClass));
        });
        return methods;
    }

    /**
     * Collects fields, inherited ones first, that carry a mapping or MetaProperty annotation and
     * whose class, as resolved by AttributeUtil, passes isEntity. A Column-only field is never
     * considered here. A MetaProperty field is kept only when its referenced class is an entity.
     */
    public static List<PsiField> collectAllReferenceFields(PsiClass psiClass) {
        List<PsiField> fields = new ArrayList<>();
        ra(() -> {
            PsiClass superClass = psiClass.getSuperClass();
            if (superClass != null) {
                fields.addAll(collectAllReferenceFields(superClass));
            }
            for (PsiField field : psiClass.getFields()) {
                if (hasOneOfAnnotations(field,
                    "javax.persistence.OneToOne",
                    "javax.persistence.OneToMany",
                    "javax.persistence.ManyToMany",
                    "javax.persistence.ManyToOne",
                    "javax.persistence.Embedded",
                    "com.telsaria.chile.core.annotations.MetaProperty"
                )) {
                    PsiClass referencedClass = AttributeUtil.getReferencedClass(field);
                    if (referencedClass != null && isEntity(referencedClass)) {
                        fields.add(field);
                    }
                }
            }
        });
        return fields;
    }

    /**
     * The name attribute of Entity takes priority; MetaClass is consulted only when Entity is
     * absent or yields no attribute value. The result is null when neither annotation is present.
     * The string comes from getValue, so a constant reference such as name = Names.ORDER yields
     * the constant's computed value.
     */
    @Nullable
    public static String getEntityName(PsiClass psiClass) {
        return ra(() -> {
            PsiAnnotation entityAnnotation = AnnotationUtil.findAnnotation(psiClass, "javax.persistence.Entity");
            if (entityAnnotation != null) {
                PsiAnnotationMemberValue value = entityAnnotation.findAttributeValue("name");
                if (value != null) {
                    return getValue(value);
                }
            }

            PsiAnnotation metaClassAnnotation = AnnotationUtil.findAnnotation(psiClass, "com.telsaria.chile.core.annotations.MetaClass");
            if (metaClassAnnotation != null) {
                PsiAnnotationMemberValue value = metaClassAnnotation.findAttributeValue("name");
                if (value != null) {
                    return getValue(value);
                }
            }

            return null;
        });
    }

    @Nullable
    public static String getAttributeValue(PsiAnnotation annotation, String attributeName) {
        return getAttributeValue(annotation, attributeName, null);
    }

    /**
     * The attribute lookup includes the annotation's declared default. defaultValue replaces only
     * a null result from getValue; an attribute that cannot be found at all yields null, not
     * defaultValue.
     */
    public static String getAttributeValue(@NotNull PsiAnnotation annotation, String attributeName, String defaultValue) {
        return ra(() -> {
            PsiAnnotationMemberValue value = annotation.findAttributeValue(attributeName);
            if (value == null) {
                return null;
            }
            String attributeValue = getValue(value);
            return attributeValue == null ? defaultValue : attributeValue;
        });
    }

    /**
     * Turns an annotation value into a string. A literal gives its value, so 5 gives "5". A
     * reference to a constant variable gives its computed value: with static final String T =
     * "orders", the value T gives "orders". Any other reference to a variable gives that element's
     * source text, and every other expression gives its own source text. A null value gives null.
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
                PsiElement refElement = ((PsiReferenceExpression) value).resolve();
                if (refElement instanceof PsiVariable) {
                    // Enum constants are kept out of constant computation so that their source
                    // text is returned instead; a reference such as InheritanceType.JOINED
                    // resolves to the JOINED constant and yields its text.
                    Object constantValue = refElement instanceof PsiEnumConstant ? null : ((PsiVariable) refElement).computeConstantValue();
                    if (constantValue != null) {
                        return String.valueOf(constantValue);
                    }
                    return refElement.getText();
                }
            }

            return value.getText();
        });
    }

    /**
     * Returns null when the annotation is absent or findAttributeValue finds neither a declared
     * nor a default value; otherwise it returns the string form from getValue.
     */
    public static String getAnnotationAttribute(PsiModifierListOwner element, String annotationName, String attributeName) {
        return ra(() -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(element, annotationName);
            if (annotation != null) {
                PsiAnnotationMemberValue value = annotation.findAttributeValue(attributeName);
                return value == null ? null : getValue(value);
            }
            return null;
        });
    }

    public static boolean hasAnnotation(PsiModifierListOwner element, String annotationName) {
        return ra(() -> AnnotationUtil.findAnnotation(element, annotationName) != null);
    }

    /**
     * True when at least one of the listed annotations is found, using a single lookup over all
     * the names.
     */
    public static boolean hasOneOfAnnotations(PsiModifierListOwner element, String... annotationsNames) {
        return ra(() -> AnnotationUtil.findAnnotation(element, annotationsNames) != null);
    }

    /**
     * Looks only one level up: if the direct superclass is not an entity, the result is null even
     * when a more distant ancestor is one.
     */
    @Nullable
    public static PsiClass getParentEntity(PsiClass psiClass) {
        return ra(() -> {
            PsiClass superClass = psiClass.getSuperClass();
            return superClass != null && isEntity(superClass) ? superClass : null;
        });
    }

    /**
     * Both conditions must hold: the class is a Java enum and it also implements EnumClass.
     * Because requireBaseClass is true, a project where EnumClass cannot be resolved treats every
     * enum as not qualifying.
     */
    public static boolean isEnum(PsiClass psiClass) {
        return psiClass.isEnum() && isDeepInheritor(psiClass, "com.telsaria.chile.core.datatypes.impl.EnumClass", true);
    }

    /**
     * Requires one of the four class-level annotations and an implementation of Entity. An
     * annotated class that does not implement Entity gives false, and so does any class in a
     * project where Entity cannot be resolved.
     */
    public static boolean isEntity(PsiClass psiClass) {
        return hasOneOfAnnotations(psiClass,
                "javax.persistence.Entity", "javax.persistence.MappedSuperclass", "javax.persistence.Embeddable", "com.telsaria.chile.core.annotations.MetaClass")
                && implementsEntity(psiClass);
    }

    /**
     * True only for a MetaClass class that is neither a MappedSuperclass nor an Embeddable;
     * isPersistentAttr uses it to tell metadata-only classes apart.
     */
    @Deprecated
    public static boolean isMetaclass(PsiClass psiClass) {
        return ra(() -> {
            if (AnnotationUtil.findAnnotation(psiClass, "com.telsaria.chile.core.annotations.MetaClass") == null)
                return false;

            PsiAnnotation mappedSuperclass = AnnotationUtil.findAnnotation(psiClass, "javax.persistence.MappedSuperclass");
            PsiAnnotation embeddable = AnnotationUtil.findAnnotation(psiClass, "javax.persistence.Embeddable");

            return mappedSuperclass == null && embeddable == null;
        });
    }

    /**
     * Finds the member with getProperty, which tries the field first and then a MetaProperty
     * getter, and returns that member's type name. The result is null when no such member exists.
     */
    @Nullable
    public static String getPropertyClass(PsiClass psiClass, String propertyName) {
        return ra(() -> {
            PsiMember member = MetadataUtil.getProperty(psiClass, propertyName);
            return member != null ? MetadataUtil.getPropertyClass(member) : null;
        });
    }

    /**
     * Takes the type from a field, or from a method's return type, and returns its canonical text.
     * Any class type with exactly one type argument returns that argument instead:
     * List<com.acme.Order> gives com.acme.Order and Optional<String> gives java.lang.String.
     * Map<K, V>, which has two arguments, keeps its full text. Constructors have no return type
     * and give null, as do other member kinds.
     */
    @Nullable
    public static String getPropertyClass(PsiMember member) {
        return ra(() -> {
            PsiType memberType;
            if (member instanceof PsiField) {
                memberType = ((PsiField) member).getType();
            } else if (member instanceof PsiMethod) {
                memberType = ((PsiMethod) member).getReturnType();
            } else {
                return null;
            }

            if (memberType == null) return null;

            if (memberType instanceof PsiClassType) {
                PsiClassType type = (PsiClassType) memberType;
                if (type.getParameters().length == 1) {
                    PsiType param = type.getParameters()[0];
                    return param.getCanonicalText();
                }
            }
            return memberType.getCanonicalText();
        });
    }

    /**
     * Compares the resolved class's qualified name with Class.getName; unresolved or non-class
     * types give false.
     */
    public static boolean resolvesTo(PsiType type, Class clazz) {
        return ra(() -> {
            PsiClass psiClass = PsiUtil.resolveClassInClassTypeOnly(type);
            return psiClass != null && clazz.getName().equals(psiClass.getQualifiedName());
        });
    }

    /**
     * Unlike getProperty, a getter here can override a field it finds. Searching inherited members
     * too, the method checks each public, non-static getXxx method. With no field, the first
     * getter annotated MetaProperty wins; with a field, the first getter whose getPropertyClass
     * differs from the field's wins. Example: a field status of type String with a getter
     * getStatus returning com.acme.Status returns the getter; if both are String, the field is
     * returned. Only the get prefix is tried.
     */
    @Nullable
    public static PsiMember getActualProperty(PsiClass entityClass, String name) {
        return ra(() -> {
            PsiField psiField = entityClass.findFieldByName(name, true);
            for (PsiMethod method : entityClass.findMethodsByName(suggestGetterName(name), true)) {
                PsiModifierList modifiers = method.getModifierList();
                if (modifiers.hasModifierProperty(PsiModifier.STATIC)) {
                    continue;
                }
                if (!modifiers.hasModifierProperty(PsiModifier.PUBLIC)) {
                    continue;
                }

                // && binds tighter than ||, so this covers two separate cases: no field and a
                // MetaProperty annotation, or a field whose type name differs from the getter's.
                if (psiField == null && AnnotationUtil.findAnnotation(method, "com.telsaria.chile.core.annotations.MetaProperty") != null
                        || psiField != null && !Objects.equals(MetadataUtil.getPropertyClass(psiField), MetadataUtil.getPropertyClass(method))) {
                    return method;
                }
            }
            return psiField;
        });
    }

    /**
     * A blank name gives null. A field, own or inherited, always wins over a getter. Only when no
     * field exists is the first public, non-static MetaProperty getter returned, chosen through
     * isActualEntityMethod.
     */
    @Nullable
    public static PsiMember getProperty(PsiClass entityClass, String name) {
        return ra(() -> {
            if (StringUtils.isBlank(name))
                return null;

            PsiField psiField = entityClass.findFieldByName(name, true);
            if (psiField == null) {
                PsiMethod[] methods = entityClass.findMethodsByName(suggestGetterName(name), true);
                return Arrays.stream(methods)
                        .filter(MetadataUtil::isActualEntityMethod)
                        .findFirst()
                        .orElse(null);
            } else {
                return psiField;
            }
        });
    }

    /**
     * Static and final fields are never entity attributes; any other field counts when it is a
     * meta property or passes isPersistentAttr.
     */
    public static boolean isActualEntityField(PsiField field) {
        if (field.hasModifierProperty(PsiModifier.STATIC) || field.hasModifierProperty(PsiModifier.FINAL)) {
            return false;
        }

        return MetadataUtil.isMetaProperty(field) || MetadataUtil.isPersistentAttr(field);
    }

    public static boolean isActualEntityMethod(PsiMethod method) {
        return !method.getModifierList().hasModifierProperty(PsiModifier.STATIC) &&
                method.getModifierList().hasModifierProperty(PsiModifier.PUBLIC) &&
                AnnotationUtil.findAnnotation(method, "com.telsaria.chile.core.annotations.MetaProperty") != null;
    }

    /**
     * A Transient field is never persistent. Otherwise the containing class decides: a field of a
     * class without MetaClass gives true because isMetaclass is false, while a field of a class
     * with MetaClass and neither Embeddable nor MappedSuperclass gives false. A field without a
     * containing class gives false.
     */
    public static boolean isPersistentAttr(PsiField field) {
        if (AnnotationUtil.findAnnotation(field, "javax.persistence.Transient") != null) {
            return false;
        }
        PsiClass containingClass = field.getContainingClass();
        return containingClass != null && (!isMetaclass(containingClass) || isEmbeddable(containingClass) || isMappedSuperclass(containingClass));
    }

    /**
     * Follows the JavaBean capitalization rule: name becomes getName, but a name whose second
     * letter is upper case is kept as it is, so xCoord becomes getxCoord.
     */
    public static String suggestGetterName(@NotNull String propertyName) {
        StringBuilder sb = new StringBuilder(StringUtil.capitalizeWithJavaBeanConvention(propertyName));
        sb.insert(0, "get");
        return sb.toString();
    }

    /**
     * Maps each overridden attribute name to its nested Column annotation. A lone
     * AttributeOverride is read first, then the entries of AttributeOverrides, given either as a
     * single annotation or as an array. When both carry the same name, the later put from
     * AttributeOverrides wins.
     */
    public static Map<String, PsiAnnotation> collectColumnOverrides(PsiField field) {
        return ra(() -> {
            Map<String, PsiAnnotation> map = new HashMap<>();
            PsiAnnotation attrOverride = AnnotationUtil.findAnnotation(field, "javax.persistence.AttributeOverride");
            if (attrOverride != null) {
                collectAttributeOverride(map, attrOverride);
            }
            PsiAnnotation attrOverrides = AnnotationUtil.findAnnotation(field, "javax.persistence.AttributeOverrides");
            if (attrOverrides != null) {
                PsiAnnotationMemberValue value = attrOverrides.findDeclaredAttributeValue("value");
                if (value instanceof PsiAnnotation) {
                    collectAttributeOverride(map, (PsiAnnotation) value);
                } else if (value instanceof PsiArrayInitializerMemberValue) {
                    for (PsiAnnotationMemberValue attrOverrideValue : ((PsiArrayInitializerMemberValue) value).getInitializers()) {
                        if (attrOverrideValue instanceof PsiAnnotation) {
                            collectAttributeOverride(map, (PsiAnnotation) attrOverrideValue);
                        }
                    }
                }
            }
            return map;
        });
    }

    /**
     * An entry is recorded only when name is a literal and column is a nested annotation; a name
     * given through a constant reference is skipped.
     */
    private static void collectAttributeOverride(Map<String, PsiAnnotation> map, PsiAnnotation attributeOverride) {
        ra(() -> {
            PsiAnnotationMemberValue nameValue = attributeOverride.findDeclaredAttributeValue("name");
            PsiAnnotationMemberValue column = attributeOverride.findDeclaredAttributeValue("column");
            if (nameValue instanceof PsiLiteralExpression && column instanceof PsiAnnotation) {
                String name = String.valueOf(((PsiLiteralExpression) nameValue).getValue());
                if (name != null) {
                    map.put(name, (PsiAnnotation) column);
                }
            }
        });
    }

    /**
     * Uses the same collection order as collectColumnOverrides, but maps attribute names to the
     * joinColumns annotation of each AssociationOverride.
     */
    public static Map<String, PsiAnnotation> collectAssociationOverrides(PsiField field) {
        return ra(() -> {
            Map<String, PsiAnnotation> map = new HashMap<>();
            PsiAnnotation attrOverride = AnnotationUtil.findAnnotation(field, "javax.persistence.AssociationOverride");
            if (attrOverride != null) {
                collectAssociationOverride(map, attrOverride);
            }
            PsiAnnotation attrOverrides = AnnotationUtil.findAnnotation(field, "javax.persistence.AssociationOverrides");
            if (attrOverrides != null) {
                PsiAnnotationMemberValue value = attrOverrides.findDeclaredAttributeValue("value");
                if (value instanceof PsiAnnotation) {
                    collectAssociationOverride(map, (PsiAnnotation) value);
                } else if (value instanceof PsiArrayInitializerMemberValue) {
                    for (PsiAnnotationMemberValue attrOverrideValue : ((PsiArrayInitializerMemberValue) value).getInitializers()) {
                        if (attrOverrideValue instanceof PsiAnnotation) {
                            collectAssociationOverride(map, (PsiAnnotation) attrOverrideValue);
                        }
                    }
                }
            }
            return map;
        });
    }

    /**
     * Only the single-annotation form of joinColumns is recorded. joinColumns written as an array
     * initializer, even with one element, is not a PsiAnnotation, so that override is skipped.
     */
    private static void collectAssociationOverride(Map<String, PsiAnnotation> map, PsiAnnotation associationOverride) {
        ra(() -> {
            PsiAnnotationMemberValue nameValue = associationOverride.findDeclaredAttributeValue("name");
            PsiAnnotationMemberValue joinColumns = associationOverride.findDeclaredAttributeValue("joinColumns");
            if (nameValue instanceof PsiLiteralExpression && joinColumns instanceof PsiAnnotation) {
                String name = String.valueOf(((PsiLiteralExpression) nameValue).getValue());
                if (name != null) {
                    map.put(name, (PsiAnnotation) joinColumns);
                }
            }
        });
    }

    /**
     * Only a class literal is accepted, so targetEntity = Order.class resolves to the Order class.
     * A missing attribute or any other expression gives null.
     */
    @Nullable
    public static PsiClass getReferencedClass(PsiAnnotation annotation, String attr) {
        return ra(() -> {
            PsiAnnotationMemberValue value = annotation.findAttributeValue(attr);
            if (!(value instanceof PsiClassObjectAccessExpression)) {
                return null;
            }
            return PsiUtil.resolveClassInClassTypeOnly(((PsiClassObjectAccessExpression) value).getOperand().getType());
        });
    }

    /**
     * Requires the Entity interface to resolve; when it cannot be resolved the result is false,
     * because requireBaseClass is true.
     */
    public static boolean implementsEntity(PsiClass entity) {
        return isDeepInheritor(entity, "com.telsaria.cuba.core.entity.Entity", true);
    }

    /**
     * A class qualifies in one of two ways: it inherits BaseGenericIdEntity, or it carries Table
     * while implementing Entity, since && groups before ||. Example: an Entity implementer that
     * has no Table and does not extend BaseGenericIdEntity gives false.
     */
    public static boolean isPersistentEntity(PsiClass entity) {
        return isDeepInheritor(entity, "com.telsaria.cuba.core.entity.BaseGenericIdEntity", true)
            || hasAnnotation(entity, "javax.persistence.Table")
                && isDeepInheritor(entity, "com.telsaria.cuba.core.entity.Entity", true);
    }

    public static boolean isEmbeddable(PsiClass entity) {
        return hasAnnotation(entity, "javax.persistence.Embeddable");
    }

    /**
     * Checks the inheritance deeply by default.
     */
    public static boolean isDeepInheritor(PsiClass entity, String baseQualifiedName, boolean requireBaseClass) {
        return isDeepInheritor(entity, baseQualifiedName, requireBaseClass, true);
    }

    /**
     * A class whose qualified name equals baseQualifiedName counts as its own inheritor, even when
     * the base cannot be resolved. Otherwise the base is looked up in all scopes. If it is
     * missing, the answer is !requireBaseClass, so passing false treats every class as an
     * inheritor when the library is absent. checkDeep false limits isInheritor to direct
     * supertypes.
     */
    public static boolean isDeepInheritor(PsiClass psiClass, String baseQualifiedName, boolean requireBaseClass,
                                          boolean checkDeep) {
        return ra(() -> {
            if (baseQualifiedName.equals(psiClass.getQualifiedName())) {
                return true;
            }

            PsiClass superClass = getPsiClass(baseQualifiedName, psiClass.getProject());
            if (superClass == null) {
                // base class can't be resolved in the project
                return !requireBaseClass;
            }
            return psiClass.isInheritor(superClass, checkDeep);
        });
    }

    /**
     * getAllFields includes inherited fields; the first field annotated Id is returned, in the
     * order getAllFields supplies.
     */
    @Nullable
    public static PsiField findIdAttribute(PsiClass psiClass) {
        return ra(() -> {
            for (PsiField psiField : psiClass.getAllFields()) {
                if (AnnotationUtil.findAnnotation(psiField, "javax.persistence.Id") != null) {
                    return psiField;
                }
            }
            return null;
        });
    }

    /**
     * Picks the member through getActualProperty, so a differently typed getter wins, and maps its
     * type name to a Datatype. A Date property is refined by its Temporal value, and a known type
     * name maps directly. Any other name is looked up as an entity class, giving ENUM for enums
     * and CLASS for everything else. Because getPropertyClass unwraps a single type argument, a
     * List<com.acme.Order> attribute is judged by com.acme.Order. Any step that finds nothing
     * gives null.
     */
    @Nullable
    public static Datatype getDatatype(PsiClass psiClass, String attributeName) {
        return ra(() -> {
            PsiMember property = getActualProperty(psiClass, attributeName);
            if (property == null) {
                return null;
            }
            String propertyClassName = MetadataUtil.getPropertyClass(property);
            if (propertyClassName == null) {
                return null;
            }
            if (propertyClassName.equals(Datatype.DATE.getFqn())) {
                String temporal = getAnnotationAttribute(property, "javax.persistence.Temporal", "value");
                return Datatype.findByTemporalValue(temporal);
            } else {
                Datatype datatype = Datatype.findByFqn(propertyClassName);
                if (datatype != null) {
                    return datatype;
                }
                PsiClass propertyClass = SearchHelper.getInstance(psiClass.getProject()).findEntityClass(propertyClassName);
                if (propertyClass == null) {
                    return null;
                }
                return propertyClass.isEnum() ? Datatype.ENUM : Datatype.CLASS;
            }
        });
    }

    /**
     * Uses the return type of the first getId method with no parameters, own or inherited; the
     * result is null when there is no such method.
     */
    @Nullable
    public static PsiType getEnumClassType(PsiClass psiClass) {
        return ra(() -> {
            for (PsiMethod method : psiClass.findMethodsByName("getId", true)) {
                if (method.getParameterList().getParametersCount() == 0) {
                    return method.getReturnType();
                }
            }
            return null;
        });
    }

    public static boolean isReplaceParent(PsiClass psiClass) {
        return MetadataUtil.hasAnnotation(psiClass, "com.telsaria.cuba.core.entity.annotation.Extends");
    }

    public static boolean isMappedSuperclass(PsiClass psiClass) {
        return MetadataUtil.hasAnnotation(psiClass, "javax.persistence.MappedSuperclass");
    }

    /**
     * Returns the type of the Id field only when that type is itself an entity by isEntity. A
     * primitive id or any other non-entity id type gives null, as does a class without an Id
     * field.
     */
    @Nullable
    public static PsiClass getCompKeyType(PsiClass psiClass) {
        return ra(() -> {
            PsiField idField = findIdAttribute(psiClass);
            if (idField == null) return null;
            PsiClass keyClass = PsiUtil.resolveClassInClassTypeOnly(idField.getType());
            if (keyClass == null)
                return null;
            if (isEntity(keyClass)) {
                return keyClass;
            }
            return null;
        });
    }

    /**
     * Finds where the entity is registered, in this order: the files named by
     * cuba.persistenceConfig under the store name _MAIN_, then each additional store through its
     * own cuba.persistenceConfig_<store> property, then the metadata config files from
     * cuba.metadataConfig. The first hit wins. Properties come from the CORE scope of baseProject
     * when one is given, and from the global properties otherwise.
     */
    @Nullable
    public static EntityRegisterInfo findRegister(PsiClass entityClass, @Nullable BaseProject baseProject) {
        return ra(() -> CachedValuesManager.getCachedValue(entityClass, () -> {
            Project project = entityClass.getProject();
            AppPropertiesFacade appProps = AppPropertiesFacade.getInstance(project);
            String persistenceConfig = getProperty(appProps, "cuba.persistenceConfig", baseProject);
            SearchHelper searchHelper = SearchHelper.getInstance(project);
            EntityRegisterInfo registerInfo = loadRegisterInfoFormPersistenceXml(entityClass, persistenceConfig, searchHelper, "_MAIN_");

            if (registerInfo == null) {
                String additionalStores = getProperty(appProps, "cuba.additionalStores", baseProject);
                if (StringUtils.isNotBlank(additionalStores)) {
                    // Splitting on commas and trimming means additionalStores = "db2, mem" checks
                    // db2 first and then mem.
                    List<String> stores = Splitter.on(',')
                            .trimResults()
                            .splitToList(additionalStores);
                    for (String storeName : stores) {
                        persistenceConfig = getProperty(appProps, "cuba.persistenceConfig_" + storeName, baseProject);
                        registerInfo = loadRegisterInfoFormPersistenceXml(entityClass, persistenceConfig, searchHelper, storeName);
                        // Stops at the first store whose persistence config lists the class.
                        if (registerInfo != null)
                            break;
                    }
                }
            }

            if (registerInfo == null) {
                String metadataConfig = getProperty(appProps, "cuba.metadataConfig", baseProject);
                XmlTag metadataTag = getClassTag(searchHelper, metadataConfig, entityClass.getQualifiedName(), false);
                if (metadataTag != null) {
                    String storeName = metadataTag.getAttributeValue("store");
                    // A metadata registration takes its store from the store attribute, which is
                    // null when the attribute is absent; false sets isPersistence.
                    registerInfo = new EntityRegisterInfo(metadataTag.getContainingFile().getVirtualFile(), metadataTag, storeName, false);
                }
            }
            // The answer is cached on entityClass with the class as a dependency; when a tag was
            // found, that tag is added as a second dependency, so editing the registration
            // invalidates the cache.
            return registerInfo == null ? Result.create(registerInfo, entityClass) : Result.create(registerInfo, entityClass, registerInfo.getTag());
        }));
    }

    /**
     * A given baseProject takes precedence over the global properties, and its CORE scope is used.
     */
    private static String getProperty(AppPropertiesFacade appProps, String name, @Nullable BaseProject baseProject) {
        if (baseProject != null)
            return baseProject.getProperty(BaseProject.PropertyScope.CORE, name);
        return appProps.getPropertyFromGlobal(name);
    }

    /**
     * Does nothing when findRegister finds the class registered anywhere. The config file's root
     * picks the unit tag: a root named persistence receives a persistence-unit class tag, and any
     * other root receives a metadata-model one. No write action is opened here, so the caller must
     * already be in one for the PSI edit done in addClassTag.
     */
    public static void registerEntity(@NotNull PsiClass entityClass, @NotNull XmlFile configFile) {
        EntityRegisterInfo registerInfo = findRegister(entityClass, null);
        if (registerInfo != null)
            return;

        XmlTag rootTag = configFile.getRootTag();
        if (rootTag == null) {
            // A file without a root tag cannot take a class tag, so the problem is logged and the
            // file is left untouched.
            log.error("Root tag for config file: '" + configFile + "' is null");
            return;
        }

        boolean isPersistence = PERSISTENCE_ROOT_TAG.equals(rootTag.getName());
        addClassTag(configFile, entityClass.getQualifiedName(), isPersistence);
    }

    /**
     * Runs in one write action. Classes that are already registered are skipped. Otherwise a class
     * tag is added to the first config file, named by cuba.persistenceConfig or
     * cuba.metadataConfig, that lies in the module returned by CubaModule.GLOBAL.getMain. Nothing
     * happens when that module or such a file is missing.
     */
    public static void registerEntityInDefaultConfigXml(PsiClass newClass, boolean isPersistent) {
        wa(() -> {
            if (MetadataUtil.findRegister(newClass, null) != null) {
                return;
            }

            Project project = newClass.getProject();
            Module globalModule = CubaModule.GLOBAL.getMain(project);
            if (globalModule == null) {
                return;
            }
            String propName = isPersistent ? "cuba.persistenceConfig" : "cuba.metadataConfig";
            List<XmlFile> configFiles = SearchHelper.getInstance(project)
                    .findXmlConfigFiles(globalModule, propName, false);
            configFiles.stream()
                    .filter(file -> ModuleUtil.moduleContainsFile(globalModule, file.getVirtualFile(), false))
                    .findFirst()
                    .ifPresent(defaultConfig -> addClassTag(defaultConfig, newClass.getQualifiedName(), isPersistent));
        });
    }

    /**
     * Moves or adds the class registration so that it belongs to store. Read-only classes are
     * skipped, and a class already registered under the same store name returns early; the names
     * are compared null-safely with Objects.equals.
     */
    public static void registerEntity(PsiClass entityClass, DataStore store) {
        if (!entityClass.isWritable()) {
            return;
        }
        EntityRegisterInfo registerInfo = MetadataUtil.findRegister(entityClass, null);
        Project project = entityClass.getProject();

        if (registerInfo != null && Objects.equals(registerInfo.getDataStoreName(), store.getName())) {
            return;
        }

        // An existing tag is removed when it sits in a persistence file or when the new store is
        // an RdbmsStore. Otherwise, a metadata tag moving to another non-RDBMS store keeps its
        // tag, and its store attribute is rewritten.
        wa(() -> {
            if (registerInfo != null) {
                PsiFile xmlFile = PsiManager.getInstance(project).findFile(registerInfo.getTargetFile());
                XmlTag classTag = null;
                if (xmlFile instanceof XmlFile) {
                    classTag = MetadataUtil.getClassTag(
                            (XmlFile) xmlFile,
                            java.util.Objects.requireNonNull(entityClass.getQualifiedName()),
                            registerInfo.isPersistence);
                }
                if (classTag != null) {
                    if (registerInfo.isPersistence || store instanceof RdbmsStore) {
                        classTag.delete();
                    } else {
                        classTag.setAttribute("store", store.getName());
                    }
                }
            }

            // An RDBMS store takes the class into its own persistence file when it has one. Any
            // other store gets a metadata class tag, in the first metadata config of the global
            // module, with a store attribute naming the store.
            if (store instanceof RdbmsStore) {
                PersistenceConfig persistenceConfig = ((RdbmsStore) store).getPersistenceConfig();
                if (persistenceConfig != null && persistenceConfig.getXmlFile() != null) {
                    MetadataUtil.addClassTag(persistenceConfig.getXmlFile(), entityClass.getQualifiedName(), true);
                }
            } else {
                SearchHelper searchHelper = SearchHelper.getInstance(project);
                Module globalModule = CubaModule.GLOBAL.getMain(project);
                if (globalModule == null) {
                    return;
                }
                List<XmlFile> configFiles = searchHelper.findXmlConfigFiles(globalModule, "cuba.metadataConfig", false);
                configFiles.stream()
                        .filter(file -> ModuleUtil.moduleContainsFile(globalModule, file.getVirtualFile(), false))
                        .findFirst()
                        .ifPresent(metadata -> {
                            XmlTag classTag = MetadataUtil.addClassTag(metadata, entityClass.getQualifiedName(), false);
                            if (classTag != null) {
                                classTag.setAttribute("store", store.getName());
                            }
                        });
            }
        });
    }

    /**
     * A hit in a file named base-persistence.xml gets a null store name. A hit in any other
     * persistence file gets dataStore, so a main config under a different file name reports
     * _MAIN_.
     */
    @Nullable
    private static EntityRegisterInfo loadRegisterInfoFormPersistenceXml(PsiClass entityClass, String persistenceConfig,
                                                                         SearchHelper searchHelper, String dataStore) {
        XmlTag persistenceTag = MetadataUtil.getClassTag(searchHelper, persistenceConfig, entityClass.getQualifiedName(), true);
        if (persistenceTag != null) {
            PsiFile file = persistenceTag.getContainingFile();
            boolean isMainPersistence = "base-persistence.xml".equals(file.getName());

            return new EntityRegisterInfo(
                    file.getVirtualFile(),
                    persistenceTag,
                    isMainPersistence ? null : dataStore,
                    true
            );
        }
        return null;
    }

    /**
     * Matches the registered store name against the stores from RdbmsStore.getAll. The result is
     * null when the class is unregistered or when no store name matches.
     */
    @Nullable
    public static DataStore getDataStore(PsiClass psiClass) {
        EntityRegisterInfo registerInfo = findRegister(psiClass, null);
        if (registerInfo == null) {
            return null;
        }

        return ra(() -> {
            for (DataStore store : RdbmsStore.getAll(StudioProject.getInstance(psiClass.getProject()))) {
                if (Objects.equals(registerInfo.getDataStoreName(), store.getName())) {
                    return store;
                }
            }
            return null;
        });
    }

    @Nullable
    public static String getDataStoreName(PsiClass psiClass) {
        EntityRegisterInfo info = findRegister(psiClass, null);
        return info == null ? null : info.getDataStoreName();
    }

    /**
     * configPaths may list several files. Each path is normalized and looked up, missing files are
     * skipped, and the first file that holds a matching class tag wins.
     */
    @Nullable
    public static XmlTag getClassTag(SearchHelper searchHelper, String configPaths, String qualifiedName, boolean isPersistence) {
        String[] paths = NamingUtil.splitListOfFiles(configPaths);
        for (String path : paths) {
            String normalizedPath = NamingUtil.normalizePath(path);
            XmlFile xmlFile = searchHelper.findFile(normalizedPath, XmlFile.class, true);
            if (xmlFile != null) {
                XmlTag tag = getClassTag(xmlFile, qualifiedName, isPersistence);
                if (tag != null) {
                    return tag;
                }
            }
        }
        return null;
    }

    /**
     * Only the first persistence-unit or metadata-model tag is searched. The class tag's text is
     * compared with the qualified name exactly, without trimming, so <class>com.acme.Order</class>
     * matches com.acme.Order but a body with surrounding spaces or line breaks does not.
     */
    @Nullable
    private static XmlTag getClassTag(@NotNull XmlFile xmlFile, @NotNull String qualifiedName, boolean isPersistence) {
        XmlTag rootTag = xmlFile.getRootTag();
        if (rootTag == null) return null;
        XmlTag unitTag = rootTag.findFirstSubTag(isPersistence ? PERSISTENCE_UNIT : METADATA_MODEL);
        if (unitTag == null) {
            return null;
        }
        for (XmlTag classTag : unitTag.findSubTags("class")) {
            if (qualifiedName.equals(classTag.getValue().getText())) {
                return classTag;
            }
        }
        return null;
    }

    /**
     * When the unit tag is absent, it is created as the root's first child. A class tag with the
     * qualified name as its body is then appended at the end of the unit tag and returned. The
     * result is null when the file has no root tag. No check for an existing tag of the same class
     * is made here.
     */
    @Nullable
    private static XmlTag addClassTag(XmlFile file, String qualifiedName, boolean isPersistence) {
        String unitName = isPersistence ? PERSISTENCE_UNIT : METADATA_MODEL;
        XmlTag rootTag = file.getRootTag();
        if (rootTag == null) return null;
        XmlTag unitTag = rootTag.findFirstSubTag(unitName);
        if (unitTag == null) {
            unitTag = rootTag.addSubTag(rootTag.createChildTag(unitName, "", null, false), true);
        }

        return unitTag.addSubTag(unitTag.createChildTag("class", "", qualifiedName, false), false);
    }


    /**
     * Runs the computation in a read action and returns its value; read actions may nest, which
     * lets the methods here call one another.
     */
    public static <T> T ra(Computable<T> computable) {
        return ApplicationManager.getApplication().runReadAction(computable);
    }

    /**
     * Caches the computed value on element and recomputes it after element changes. The cache key
     * comes from the computable's class name, so every call from the same lambda site shares one
     * slot per element, whatever values the lambda captured. The AtomicReference holder lets a
     * null result be cached and returned like any other value.
     */
    public static <T> T raPsiCached(PsiElement element, Computable<T> computable) {
        return ra(() -> CachedValuesManager.getCachedValue(element, getKeyForClass(computable.getClass(), globalKeyForProvider),
            () -> Result.create(new AtomicReference<>(computable.compute()), element))).get();
    }

    /**
     * Adds id to the key as className_id, so one lambda site can cache several distinct values on
     * the same element, one per id.
     */
    public static <T> T raPsiCached(PsiElement element, String id, Computable<T> computable) {
        return ra(() -> CachedValuesManager.getCachedValue(element, getKeyForClassWithId(computable.getClass(), id, globalKeyForProvider),
            () -> Result.create(new AtomicReference<>(computable.compute()), element))).get();
    }

    /**
     * Delegates to getKeyForName with the provider's class name; the assertion runs only when Java
     * assertions are enabled.
     */
    @NotNull
    private static <T> Key<CachedValue<T>> getKeyForClass(@NotNull Class<?> providerClass,
                                                          ConcurrentMap<String, Key<CachedValue>> map) {
        String className = providerClass.getName();
        assert className != null : providerClass + " doesn't have a name; can't be used for cache value provider";
        return getKeyForName(className, map);
    }

    /**
     * A plain get first avoids creating a Key in the common case. When the key is missing,
     * cacheOrGet stores the new Key only if no other thread has stored one, and returns whichever
     * Key is stored, so racing threads end up with the same Key.
     */
    @NotNull
    private static <T> Key<CachedValue<T>> getKeyForName(@NotNull String providerClassName,
                                                         ConcurrentMap<String, Key<CachedValue>> map) {
        Key associatedKey = map.get(providerClassName);
        if (associatedKey == null) {
            associatedKey = ConcurrencyUtil.cacheOrGet(map, providerClassName, Key.create(providerClassName));
        }
        return associatedKey;
    }

    /**
     * Public form over the shared globalKeyForProvider map, so other code can obtain the same Key
     * that raPsiCached uses for a given provider class name.
     */
    @NotNull
    public static <T> Key<CachedValue<T>> getKeyForName(@NotNull String providerClassName) {
        Key associatedKey = globalKeyForProvider.get(providerClassName);
        if (associatedKey == null) {
            associatedKey = ConcurrencyUtil.cacheOrGet(globalKeyForProvider, providerClassName, Key.create(providerClassName));
        }
        return associatedKey;
    }

    /**
     * Joins the class name and id with an underscore, so distinct ids give distinct keys in the
     * same map.
     */
    @NotNull
    private static <T> Key<CachedValue<T>> getKeyForClassWithId(@NotNull Class<?> providerClass, String id,
                                                                ConcurrentMap<String, Key<CachedValue>> map) {
        String key = providerClass.getName() + "_" + id;
        Key associatedKey = map.get(key);
        if (associatedKey == null) {
            associatedKey = ConcurrencyUtil.cacheOrGet(map, key, Key.create(key));
        }
        return associatedKey;
    }

    /**
     * Runnable variant; the list-building methods above pass their results out through the
     * collections the runnable captures.
     */
    public static void ra(Runnable runnable) {
        ApplicationManager.getApplication().runReadAction(runnable);
    }

    /**
     * Runs in a write action; the platform allows write actions only on the event dispatch thread,
     * so the registration methods that use wa must be called there.
     */
    public static <T> T wa(Computable<T> computable) {
        return ApplicationManager.getApplication().runWriteAction(computable);
    }

    public static void wa(Runnable runnable) {
        ApplicationManager.getApplication().runWriteAction(runnable);
    }

    public static boolean isSystemLevel(PsiClass entity) {
        return hasAnnotation(entity, "com.telsaria.cuba.core.entity.annotation.SystemLevel");
    }

    /**
     * Reads the declared strategy of Inheritance as an enum constant name and converts it with
     * valueOf, which throws IllegalArgumentException for a name that InheritanceType lacks. The
     * result is null when the annotation is absent or when CubaAnnotationUtil returns no strategy
     * name.
     */
    @Nullable
    public static Entity.InheritanceType getInheritanceType(PsiClass entity) {
        PsiAnnotation inheritanceAnn = AnnotationUtil.findAnnotation(entity, "javax.persistence.Inheritance");
        if (inheritanceAnn == null) {
            return null;
        }
        String declaredStrategy = CubaAnnotationUtil.getDeclaredEnumStringValue(inheritanceAnn, "strategy");
        return declaredStrategy != null ? Entity.InheritanceType.valueOf(declaredStrategy) : null;
    }

    /**
     * Returns the name attribute of Table, as read by getAttributeValue; the result is null when
     * there is no Table annotation.
     */
    @Nullable
    public static String getTable(PsiClass entity) {
        PsiAnnotation tableAnn = AnnotationUtil.findAnnotation(entity, "javax.persistence.Table");
        return tableAnn == null ? null : MetadataUtil.getAttributeValue(tableAnn, "name");
    }

    /**
     * Reads the DesignSupport JSON, so value = "{\"dbView\": true}" gives true. A missing
     * annotation, an unparsable value or a missing key gives false.
     */
    public static boolean isDbView(PsiClass entity) {
        JSONObject designSupport = getDesignSupport(entity);
        if (designSupport == null) {
            return false;
        }
        return designSupport.optBoolean("dbView", false);
    }

    /**
     * The value attribute must be a string constant holding a JSON object. A blank value gives
     * null, and malformed JSON is logged and also gives null.
     */
    @Nullable
    private static JSONObject getDesignSupport(PsiClass entity) {
        PsiAnnotation designSupportAnn = AnnotationUtil.findAnnotation(entity, "com.telsaria.cuba.core.global.DesignSupport");
        if (designSupportAnn == null) {
            return null;
        }
        String valueAttrValue = AnnotationUtil.getStringAttributeValue(designSupportAnn, "value");
        if (StringUtils.isNotBlank(valueAttrValue)) {
            try {
                return new JSONObject(valueAttrValue);
            } catch (JSONException e) {
                log.error("Syntax error in the source string or a duplicated key, during parsing DesignSupport annotation." +
                        " Entity: " + entity.getQualifiedName(), e);
                return null;
            }
        }
        return null;
    }

    /**
     * Scans own and inherited fields and returns the first one that AttributeUtil accepts as the
     * id field.
     */
    @Nullable
    public static PsiField getIdField(PsiClass entity) {
        for (PsiField field : entity.getAllFields()) {
            if (AttributeUtil.isIdField(field)) {
                return field;
            }
        }
        return null;
    }

    public static Map<String, String> getAttributeOverrides(PsiAnnotation annotation, boolean forManyToMany) {
        Map<String, String> map = new HashMap<>();
        if (annotation != null) {
            PsiAnnotationMemberValue value = annotation.findDeclaredAttributeValue("value");
            if (value instanceof PsiAnnotation) {
                collectAttributeOverride(map, (PsiAnnotation) value, forManyToMany);
            } else if (value instanceof PsiArrayInitializerMemberValue) {
                for (PsiAnnotationMemberValue attrOverrideValue : ((PsiArrayInitializerMemberValue) value).getInitializers()) {
                    if (attrOverrideValue instanceof PsiAnnotation) {
                        collectAttributeOverride(map, (PsiAnnotation) attrOverrideValue, forManyToMany);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Skipped unless name is a string constant and the nested value is a single annotation; a
     * repeated name replaces the earlier entry.
     */
    private static void collectAttributeOverride(Map<String, String> map, PsiAnnotation annotation, boolean forManyToMany) {
        String name = AnnotationUtil.getStringAttributeValue(annotation, "name");
        PsiAnnotationMemberValue nested = annotation.findDeclaredAttributeValue(forManyToMany ? "joinColumns" : "column");
        if (name != null && nested instanceof PsiAnnotation) {
            map.put(name, AnnotationUtil.getStringAttributeValue((PsiAnnotation) nested, "name"));
        }
    }

    /**
     * Like the four checks below, this tests one interface by qualified name, deeply, and requires
     * the interface to resolve; isSystemField relies on all five.
     */
    public static boolean isSoftDelete(PsiClass entity) {
        return isDeepInheritor(entity, "com.telsaria.cuba.core.entity.SoftDelete", true);
    }

    public static boolean isUpdatable(PsiClass entity) {
        return isDeepInheritor(entity, "com.telsaria.cuba.core.entity.Updatable", true);
    }

    public static boolean isCreatable(PsiClass entity) {
        return isDeepInheritor(entity, "com.telsaria.cuba.core.entity.Creatable", true);
    }

    public static boolean isHasUuid(PsiClass entity) {
        return isDeepInheritor(entity, "com.telsaria.cuba.core.entity.HasUuid", true);
    }

    public static boolean isVersioned(PsiClass entity) {
        return isDeepInheritor(entity, "com.telsaria.cuba.core.entity.Versioned", true);
    }

    public static List<PsiField> getActualFields(PsiClass entity) {
        return filterActualFields(entity.getFields());
    }

    /**
     * Keeps the non-static, non-final fields that are meta properties or that AttributeUtil
     * reports as persistent, in the order of the given array.
     */
    public static List<PsiField> filterActualFields(PsiField[] fields) {
        List<PsiField> actualFields = new ArrayList<>();
        ra(() -> {
            for (PsiField f : fields) {
                if (f.hasModifierProperty(PsiModifier.STATIC)
                        || f.hasModifierProperty(PsiModifier.FINAL)
                        || !MetadataUtil.isMetaProperty(f) && !AttributeUtil.isPersistent(f)) {
                    continue;
                }
                actualFields.add(f);
            }
        });
        return actualFields;
    }

    /**
     * Returns null when there is no table; otherwise the Table name passed through
     * DbIdentifierHelper.getDdlManipulationIdentifier.
     */
    @Nullable
    public static String getDdlManipulationTable(PsiClass psiClass) {
        String originalTable = MetadataUtil.getTable(psiClass);
        return originalTable == null ? null : DbIdentifierHelper.getDdlManipulationIdentifier(originalTable);
    }

    /**
     * uniqueConstraints may be a single annotation or an array, and each annotation becomes one
     * Index. Any other value shape gives an empty list.
     */
    public static List<Index> getUniqueConstraints(PsiAnnotation annotation) {
        List<Index> indexes = new ArrayList<>();
        PsiAnnotationMemberValue dbValue = annotation.findAttributeValue("uniqueConstraints");
        if (dbValue instanceof PsiAnnotation) {
            collectUniqueIndexes(indexes, (PsiAnnotation) dbValue);
        } else if (dbValue instanceof PsiArrayInitializerMemberValue) {
            for (PsiAnnotationMemberValue val : ((PsiArrayInitializerMemberValue) dbValue).getInitializers()) {
                if (val instanceof PsiAnnotation) {
                    collectUniqueIndexes(indexes, (PsiAnnotation) val);
                }
            }
        }
        return indexes;
    }

    /**
     * Literal column names give their value and anything else gives its source text. The
     * LinkedHashSet keeps first-seen order and drops repeats, so {"A", "B", "A"} gives [A, B].
     * Only the array form of columnNames is read, so a bare columnNames = "CODE" gives an empty
     * set. The Index is added with true as its flag even when its name is null.
     */
    private static void collectUniqueIndexes(List<Index> indexes, PsiAnnotation annotation) {
        String name = AnnotationUtil.getStringAttributeValue(annotation, "name");
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        PsiAnnotationMemberValue nested = annotation.findAttributeValue("columnNames");
        if (nested instanceof PsiArrayInitializerMemberValue) {
            for (PsiAnnotationMemberValue pav : ((PsiArrayInitializerMemberValue) nested).getInitializers()) {
                if (pav instanceof PsiLiteralExpression) {
                    columns.add(String.valueOf(((PsiLiteralExpression) pav).getValue()));
                } else {
                    columns.add(String.valueOf(pav.getText()));
                }
            }
        }
        indexes.add(new Index(name, columns, true));
    }

    /**
     * Handles value shapes the same way as getUniqueConstraints, but for the indexes attribute.
     */
    public static List<Index> getIndexes(PsiAnnotation annotation) {
        List<Index> indexes = new ArrayList<>();
        PsiAnnotationMemberValue dbValue = annotation.findAttributeValue("indexes");
        if (dbValue instanceof PsiAnnotation) {
            collectIndexes(indexes, (PsiAnnotation) dbValue);
        } else if (dbValue instanceof PsiArrayInitializerMemberValue) {
            for (PsiAnnotationMemberValue val : ((PsiArrayInitializerMemberValue) dbValue).getInitializers()) {
                if (val instanceof PsiAnnotation) {
                    collectIndexes(indexes, (PsiAnnotation) val);
                }
            }
        }
        return indexes;
    }

    /**
     * An index without a name or without a columnList is dropped. columnList is split on commas,
     * empty pieces are discarded and each piece is trimmed, so "CODE, NAME ,CODE" gives [CODE,
     * NAME]. The Index is added with false as its flag.
     */
    private static void collectIndexes(List<Index> indexes, PsiAnnotation annotation) {
        String name = AnnotationUtil.getStringAttributeValue(annotation, "name");
        String columnList = AnnotationUtil.getStringAttributeValue(annotation, "columnList");
        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(columnList)) {
            LinkedHashSet<String> columns = Arrays.stream(StringUtils.split(columnList, ","))
                    .map(StringUtils::trim)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            indexes.add(new Index(name, columns, false));
        }
    }

    /**
     * Always returns a new, modifiable map. Its entries are copied from a HashMap, so their order
     * is that map's iteration order, not the declaration order.
     */
    @NotNull
    public static LinkedHashMap<String, String> getAttributeOverrides(PsiClass entity) {
        PsiAnnotation annotation = AnnotationUtil.findAnnotation(entity, "javax.persistence.AttributeOverrides");
        return annotation == null ? new LinkedHashMap<>() : new LinkedHashMap<>(getAttributeOverrides(annotation, false));
    }

    /**
     * A field counts as a system field only when its name matches one brought in by an interface
     * the entity implements. Example: a field named version is a system field on a Versioned
     * entity and an ordinary field elsewhere; createTs needs Creatable.
     */
    public static boolean isSystemField(PsiClass entity, PsiField field) {
        return MetadataUtil.ra(() -> {
            String fieldName = field.getName();

            return (isSoftDelete(entity) && ("deleteTs".equals(fieldName) || "deletedBy".equals(fieldName))) ||
                    (isUpdatable(entity) && ("updateTs".equals(fieldName) || "updatedBy".equals(fieldName))) ||
                    (isCreatable(entity) && ("createTs".equals(fieldName) || "createdBy".equals(fieldName))) ||
                    (isHasUuid(entity) && "uuid".equals(fieldName)) ||
                    (isVersioned(entity) && "version".equals(fieldName));
        });
    }

    /**
     * When cuba.metadataConfig is set, its files are searched in the listed order; otherwise every
     * file named metadata.xml is searched. The first non-null value of the attribute on a
     * metadata-model tag is returned.
     */
    @Nullable
    public static String getMetadataModelAttributeValue(String attributeName, AppPropertiesFacade appProps, SearchHelper searchHelper) {
        return ra(() -> {
            String metadataConfig = appProps.getPropertyFromGlobal("cuba.metadataConfig");
            if (metadataConfig != null) {
                String[] paths = NamingUtil.splitListOfFiles(metadataConfig);
                for (String path : paths) {
                    String normalizedPath = NamingUtil.normalizePath(path);
                    XmlFile xmlFile = searchHelper.findFile(normalizedPath, XmlFile.class, false);
                    if (xmlFile != null) {
                        String attributeValue = MetadataUtil.getMetadataModelAttributeValue(xmlFile, attributeName);
                        if (attributeValue != null)
                            return attributeValue;
                    }
                }
            } else {
                List<XmlFile> metadataXmlFiles = searchHelper.findFilesByName("metadata.xml", XmlFile.class, false);
                for (XmlFile xmlFile : metadataXmlFiles) {
                    String attributeValue = MetadataUtil.getMetadataModelAttributeValue(xmlFile, attributeName);
                    if (attributeValue != null)
                        return attributeValue;
                }
            }
            return null;
        });
    }

    /**
     * Only the first metadata-model tag under the root is read; the result is null when the root,
     * the tag or the attribute is missing.
     */
    @Nullable
    private static String getMetadataModelAttributeValue(@NotNull XmlFile xmlFile, String attributeName) {
        XmlTag rootTag = xmlFile.getRootTag();
        if (rootTag == null) return null;
        XmlTag unitTag = rootTag.findFirstSubTag(METADATA_MODEL);
        if (unitTag == null) return null;

        return unitTag.getAttributeValue(attributeName);
    }

    /**
     * Only the first top-level class of a Java file is considered, and it is returned only when it
     * passes isEntity. Non-Java files and files without classes give null.
     */
    @Nullable
    public static PsiClass getPsiClass(PsiFile file) {
        if (!(file instanceof PsiJavaFile) || ((PsiJavaFile) file).getClasses().length == 0) {
            return null;
        }
        PsiClass psiClass = ((PsiJavaFile) file).getClasses()[0];

        return isEntity(psiClass)
                ? psiClass
                : null;
    }

    /**
     * Searches the whole project, libraries included; the result is null when no class has that
     * name.
     */
    public static PsiClass getPsiClass(String qualifiedName, Project project) {
        return JavaPsiFacade.getInstance(project).findClass(qualifiedName, GlobalSearchScope.allScope(project));
    }
}
