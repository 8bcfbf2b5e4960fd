/*
 * Reads entity metadata from IntelliJ PSI class models: design support JSON, attribute overrides,
 * indexes, unique constraints, views, methods, attributes, inheritance strategy, table name and
 * parent class. Most public methods pass the class and a computation lambda to
 * MetadataUtil.raPsiCached. getViews instead builds its own CachedValuesManager entry whose
 * dependencies are the entity's navigation element and every project view file. The object is a
 * per-project service obtained through getInstance. It keeps the project only for view lookup and
 * search scopes.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.common.model.Entity.InheritanceType;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.impl.compiled.ClsClassImpl;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PropertyUtil;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class EntityCacheProvider {

    /**
     * Used only to warn when the DesignSupport value is not valid JSON.
     */
    private static Logger log = Logger.getInstance(EntityCacheProvider.class);

    /**
     * Used by getViews for ViewSearch and the production search scope, while ViewController is
     * looked up from the class's own project.
     */
    private Project project;

    public EntityCacheProvider(Project project) {
        this.project = project;
    }

    /**
     * Returns the service registered for the project; the service manager calls the constructor
     * with that project.
     */
    public static EntityCacheProvider getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, EntityCacheProvider.class);
    }

    /**
     * Returns null when the DesignSupport value is absent, blank or unparseable. A compiled class
     * whose own annotation yields no value is retried through its source mirror class.
     */
    public JSONObject getDesignSupport(PsiClass pc) {
        return MetadataUtil.raPsiCached(pc, () -> {
            String stringVal = CubaAnnotationUtil.getStringAttributeValue(pc, "com.telsaria.cuba.core.global.DesignSupport", "value");
            if (stringVal == null && pc instanceof ClsClassImpl) {
                stringVal = CubaAnnotationUtil.getStringAttributeValue(((ClsClassImpl) pc).getSourceMirrorClass(), "com.telsaria.cuba.core.global.DesignSupport", "value");
            }

            if (StringUtils.isNotBlank(stringVal)) {
                try {
                    return new JSONObject(stringVal);
                } catch (JSONException e) {
                    // The exception is logged and swallowed, so a malformed value falls through to
                    // the null return instead of failing the caller.
                    log.warn("Syntax error in the source string or a duplicated key, during parsing DesignSupport annotation. Entity: " +
                            pc.getQualifiedName(), e);
                }
            }
            return null;
        });
    }

    /**
     * Returns an empty map when the class has no AttributeOverrides annotation, otherwise a new
     * LinkedHashMap built from the parsed entries.
     */
    public LinkedHashMap<String, String> getAttributeOverrides(PsiClass pc) {
        return MetadataUtil.raPsiCached(pc, () -> {
            PsiAnnotation annAnnotation = AnnotationUtil.findAnnotation(pc,
                    "javax.persistence.AttributeOverrides");

            if (annAnnotation == null) {
                return new LinkedHashMap<>();
            }
            return new LinkedHashMap<>(MetadataUtil.getAttributeOverrides(annAnnotation, false));
        });
    }

    /**
     * Reads indexes from the Table annotation; a class without Table gets an immutable empty list.
     */
    public List<Index> getIndexes(PsiClass pc) {
        return MetadataUtil.raPsiCached(pc, () -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(pc, "javax.persistence.Table");
            if (annotation == null) {
                return Collections.emptyList();
            }
            return MetadataUtil.getIndexes(annotation);
        });
    }

    /**
     * Same lookup as getIndexes but collects unique constraints; an immutable empty list is
     * returned when Table is missing.
     */
    public List<Index> getUniqueConstraints(PsiClass pc) {
        return MetadataUtil.raPsiCached(pc, () -> {
            PsiAnnotation annotation = AnnotationUtil.findAnnotation(pc, "javax.persistence.Table");
            if (annotation == null) {
                return Collections.emptyList();
            }
            return MetadataUtil.getUniqueConstraints(annotation);
        });
    }

    /**
     * Result order is minimal, local and base views first, then each indexed view for the class
     * whose root XML element sits in an XmlFile. The list is recomputed when the entity source or
     * any view file changes.
     */
    public List<View> getViews(PsiClass pc) {
        return MetadataUtil.ra(() -> CachedValuesManager.getCachedValue(pc, () -> {
            List<View> views = new ArrayList<>();
            ViewController viewController = ViewController.getInstance(pc.getProject());
            EntityPsi entity = EntityPsi.getInstance(pc);
            views.add(viewController.getMinimal(entity));
            views.add(viewController.getLocal(entity));
            views.add(viewController.getBase(entity));

            ViewSearch viewSearch = ViewSearch.getInstance(project);
            viewSearch.processEntityViews(pc, vi -> {
                ViewPsi view = ViewPsi.getInstance(vi);
                XmlElement rootElement = vi.getXmlElement();
                if (view != null && rootElement != null && rootElement.getContainingFile() instanceof XmlFile) {
                    views.add(view);
                }
                // Returning true keeps the search going, so every matching view is added rather
                // than only the first.
                return true;
            });

            // the cached views depend on the entity source and all view files of the project
            List<Object> dependencies = new ArrayList<>();
            // The navigation element is the source counterpart for a compiled class, so edits to
            // the entity source also invalidate the views.
            dependencies.add(pc.getNavigationElement());
            viewSearch.processViewFiles(GlobalSearchScopesCore.projectProductionScope(project), xmlFile -> {
                dependencies.add(xmlFile);
                return true;
            });

            if (dependencies.isEmpty()) {
                return CachedValueProvider.Result.create(views, PsiModificationTracker.EVER_CHANGED);
            }
            return CachedValueProvider.Result.create(views, dependencies);
        }));
    }

    /**
     * Keeps the order of pc.getMethods(); static and private methods are dropped by
     * processMethods, and the returned list is unmodifiable.
     */
    public List<Method> getMethods(PsiClass pc) {
        return MetadataUtil.raPsiCached(pc, () -> {
            List<Method> methods = new ArrayList<>();

            PsiMethod[] psiMethods = pc.getMethods();

            for (PsiMethod method : psiMethods) {
                Method m = processMethods(method);
                if (m != null) {
                    methods.add(m);
                }
            }
            return Collections.unmodifiableList(methods);
        });
    }

    /**
     * Returns null for static or private methods, otherwise a Method filled from the PSI
     * declaration.
     */
    @Nullable
    private Method processMethods(PsiMethod method) {
        if (method.hasModifierProperty(PsiModifier.STATIC) || method.hasModifierProperty(PsiModifier.PRIVATE))
            return null;

        Method m = new Method();
        m.setName(method.getName());
        PsiType trt = method.getReturnType();
        // PSI gives a null return type for constructors, so those are stored with an empty type
        // string.
        if (trt != null) {
            m.setType(trt.getCanonicalText());
        } else {
            m.setType("");
        }
        PsiModifierList modifierList = method.getModifierList();
        // The modifier list text is stored raw, so it includes any annotations written on the
        // method as well as keywords such as public.
        m.setModifiers(modifierList.getText());

        PsiParameter[] params = method.getParameterList().getParameters();
        if (params.length != 0) {
            String[] signature = new String[params.length];
            String[] paramNames = new String[params.length];
            for (int j = 0; j < params.length; j++) {
                PsiParameter parameter = params[j];
                // Parameter types use presentable text while the return type uses canonical text,
                // so a java.util.List<String> parameter is stored as List<String>.
                signature[j] = parameter.getType().getPresentableText();
                paramNames[j] = parameter.getName();
            }
            m.setSignature(signature);
            m.setParamNames(paramNames);
        } else {
            // Methods without parameters get empty arrays, never null, so consumers can iterate
            // without checks.
            m.setSignature(ArrayUtil.EMPTY_STRING_ARRAY);
            m.setParamNames(ArrayUtil.EMPTY_STRING_ARRAY);
        }

        processMethodsAnnotation(m, method);

        return m;
    }

    /**
     * Stores annotations by simple name in declaration order, e.g. javax.annotation.Nullable
     * becomes Nullable. The set collapses duplicates, and an unresolved annotation with no
     * qualified name is added as null.
     */
    private void processMethodsAnnotation(Method m, PsiMethod method) {
        LinkedHashSet<String> annotations = new LinkedHashSet<>();
        for (PsiAnnotation psiAnnotation : method.getAnnotations()) {
            String annotationName = psiAnnotation.getQualifiedName();
            if (annotationName != null && annotationName.contains(".")) {
                annotationName = StringUtils.substringAfterLast(annotationName, ".");
            }
            annotations.add(annotationName);
        }
        m.setAnnotations(annotations);
    }

    /**
     * Collects field attributes first, then MetaProperty getters whose property name is not
     * already taken by a field.
     */
    public List<EntityAttribute> getAttributes(PsiClass pc) {
        return MetadataUtil.raPsiCached(pc, () -> {
            List<EntityAttribute> attributes = new ArrayList<>();

            PsiField[] fields = pc.getFields();
            for (PsiField field : fields) {
                // Fields that are static, final, transient or whose name starts with a double
                // underscore are never attributes.
                if (field.hasModifierProperty(PsiModifier.STATIC)
                        || field.hasModifierProperty(PsiModifier.FINAL)
                        || field.hasModifierProperty(PsiModifier.TRANSIENT)
                        || StringUtils.startsWith(field.getName(), "__")) {
                    continue;
                }
                EntityAttribute entityAttribute = EntityAttributePsi.getInstance(field);
                // A field that passes the modifier filter is kept only if its attribute is
                // persistent or a meta property.
                if (entityAttribute.isPersistent() || entityAttribute.isMetaProperty())
                    attributes.add(entityAttribute);
            }

            PsiMethod[] methods = pc.getMethods();
            for (PsiMethod method : methods) {
                if (!MetadataUtil.hasAnnotation(method, "com.telsaria.chile.core.annotations.MetaProperty")) {
                    continue;
                }
                // Only real getters qualify: a non-void return and a name of at least four
                // characters starting with get. So getName is accepted, while get and isActive are
                // skipped.
                if (method.getReturnType() == null
                        || PsiType.VOID.equals(method.getReturnType())
                        || !method.getName().startsWith("get")
                        || method.getName().length() <= 3) {
                    continue;
                }
                // For getFullName the property is fullName. If a field attribute with that name
                // exists, the field wins and the getter is ignored.
                String pptName = PropertyUtil.getPropertyName(method);
                if (attributes.stream().noneMatch(a -> Objects.equals(a.getName(), pptName))) {
                    attributes.add(EntityAttributePsi.getInstance(method));
                }
            }
            return Collections.unmodifiableList(attributes);
        });
    }

    /**
     * Returns null when no Inheritance strategy is declared. The declared constant name must match
     * an InheritanceType constant, since valueOf throws otherwise.
     */
    public InheritanceType getInheritanceType(PsiClass pc) {
        return MetadataUtil.raPsiCached(pc, () -> {
            String strategyName = CubaAnnotationUtil.getDeclaredEnumStringValue(pc, "javax.persistence.Inheritance", "strategy");
            return strategyName == null ? null : InheritanceType.valueOf(strategyName);
        });
    }

    /**
     * Returns null without a Table annotation and an empty string when Table has no name value.
     */
    public String getTable(PsiClass pc) {
        return MetadataUtil.raPsiCached(pc, () -> {
            PsiAnnotation tableAnnotation = AnnotationUtil.findAnnotation(pc, "javax.persistence.Table");

            if (tableAnnotation == null) {
                return null;
            }

            String tableName = MetadataUtil.getAttributeValue(tableAnnotation, "name", "");
            // Only names containing quote or backtick characters are escaped. For example a name
            // written with surrounding double quotes gets them backslash-escaped by escapeJava.
            if (StringUtils.isNotBlank(tableName) && (tableName.contains("\"")
                    || tableName.contains("'") || tableName.contains("`"))) {
                tableName = StringEscapeUtils.escapeJava(tableName);
            }
            return tableName;
        });
    }

    /**
     * Wraps the direct superclass as an EntityPsi only when MetadataUtil.isEntity accepts it,
     * otherwise returns null.
     */
    public EntityPsi getParent(PsiClass pc) {
        return MetadataUtil.raPsiCached(pc, () -> {
            PsiClass sc = pc.getSuperClass();
            if (!MetadataUtil.isEntity(sc)) {
                return null;
            }
            return EntityPsi.getInstance(sc);
        });
    }

    public boolean isPersistentEntity(PsiClass pc) {
        // True when the class carries javax.persistence.Entity.
        return MetadataUtil.raPsiCached(pc, () -> MetadataUtil.hasOneOfAnnotations(pc, "javax.persistence.Entity"));
    }

    public boolean isMappedSuperClass(PsiClass pc) {
        // True when CubaAnnotationUtil finds MappedSuperclass on the class.
        return MetadataUtil.raPsiCached(pc, () -> CubaAnnotationUtil.findAnnotation(pc, "javax.persistence.MappedSuperclass") != null);
    }

    /**
     * Unlike getParent this reads the written extends clause, so a class with no explicit extends
     * gets null. Canonical text keeps type arguments, e.g. a parent declared with UUID yields its
     * qualified name followed by <java.util.UUID>.
     */
    public String getParentFqn(PsiClass pc) {
        return MetadataUtil.raPsiCached(pc, () -> {
            PsiClassType[] extendsListTypes = pc.getExtendsListTypes();
            return extendsListTypes.length == 0 ? null : extendsListTypes[0].getCanonicalText();
        });
    }
}
