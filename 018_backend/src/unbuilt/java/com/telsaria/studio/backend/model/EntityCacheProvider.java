/*
 * Reads entity metadata from an IntelliJ PSI class, handing each computation as a lambda to
 * MetadataUtil.raPsiCached, or, for views, to CachedValuesManager.getCachedValue wrapped in
 * MetadataUtil.ra. The instance is obtained per project through ServiceManager and holds the
 * ViewSearch used to gather view declarations and view XML files. The annotation-based getters
 * (design support, attribute overrides, indexes, unique constraints) each look up one annotation
 * on the class. When that annotation is absent they fall back to null or an empty collection.
 * getMethods and getAttributes walk the class's methods and fields, convert the kept members into
 * Method and EntityAttributePsi models, and return unmodifiable lists.
 */
package com.telsaria.studio.backend.model;

import com.google.gson.JsonSyntaxException;
import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

// Caches entity-level metadata (design support, attribute overrides, indexes, views, methods, attributes) read from PSI
public class EntityCacheProvider {
    /**
     * Used only by getDesignSupport, to report design-support JSON that fails to parse.
     */
    private static Logger log = Logger.getInstance(EntityCacheProvider.class);

    /**
     * Set once in the constructor; getViews uses it both to list the views declared for an entity
     * and to enumerate view XML files as cache dependencies.
     */
    private ViewSearch viewSearch;
    private Project project;

    public EntityCacheProvider(ViewSearch viewSearch, Project project) {
        this.viewSearch = viewSearch;
        this.project = project;
    }

    /**
     * Looks up the instance registered as a project service instead of constructing one, so
     * callers in the same project share its ViewSearch.
     */
    public static EntityCacheProvider getInstance(Project project) {
        return ServiceManager.getService(project, EntityCacheProvider.class);
    }

    /**
     * Returns the DesignSupport annotation's value parsed as a JSON object, or null when the value
     * is missing or blank or cannot be parsed. A parse failure is logged at error level and not
     * rethrown, so callers get the same null as for an entity without the annotation.
     */
    public JSONObject getDesignSupport(PsiClass entityPsi) {
        return MetadataUtil.raPsiCached(entityPsi,
                () -> {
                    String designSupport = CubaAnnotationUtil.getStringAttributeValue(entityPsi,
                            "com.telsaria.cuba.core.global.DesignSupport", "value");
                    if (StringUtils.isNotBlank(designSupport)) {
                        try {
                            return new JSONObject(designSupport);
                        } catch (JsonSyntaxException | JSONException e) {
                            log.error("Syntax error in the source string or a duplicated key, " +
                                            "during parsing DesignSupport annotation. Entity: " + entityPsi.getQualifiedName(),
                                    e);
                        }
                    }
                    return null;
                }
        );
    }

    public LinkedHashMap<String, String> getAttributeOverrides(PsiClass entityPsi) {
        return MetadataUtil.raPsiCached(entityPsi,
                () -> {
                    PsiAnnotation annotation = AnnotationUtil.findAnnotation(entityPsi,
                            new String[]{"javax.persistence.AttributeOverrides"});
                    return annotation == null ? new LinkedHashMap<>() :
                            new LinkedHashMap<>(MetadataUtil.getAttributeOverrides(annotation, false));
                }
        );
    }

    public List<Index> getIndexes(PsiClass entityPsi) {
        return MetadataUtil.raPsiCached(entityPsi,
                () -> {
                    PsiAnnotation tableAnnotation = AnnotationUtil.findAnnotation(entityPsi,
                            new String[]{"javax.persistence.Table"});
                    if (tableAnnotation == null) return Collections.emptyList();
                    return MetadataUtil.getIndexes(tableAnnotation);
                }
        );
    }

    public List<Index> getUniqueConstraints(PsiClass entityPsi) {
        return MetadataUtil.raPsiCached(entityPsi,
                () -> {
                    PsiAnnotation tableAnnotation = AnnotationUtil.findAnnotation(entityPsi,
                            new String[]{"javax.persistence.Table"});
                    if (tableAnnotation == null) return Collections.emptyList();
                    return MetadataUtil.getUniqueConstraints(tableAnnotation);
                }
        );
    }

    /**
     * Unlike the other getters, the view list is stored through CachedValuesManager on the entity
     * PSI and recomputed when a dependency in the returned Result changes. The list always starts
     * with the three built-in views from ViewController in a fixed order (minimal, local, base),
     * followed by the declared views that ViewSearch finds for the entity.
     */
    public List<View> getViews(PsiClass entityPsi) {
        return MetadataUtil.ra((Computable<List<View>>) () -> CachedValuesManager.getCachedValue(entityPsi,
                () -> {
                    List<View> views = new ArrayList<>();
                    ViewController viewController = ViewController.getInstance(entityPsi.getProject());
                    EntityPsi entity = EntityPsi.getInstance(entityPsi);
                    views.add(viewController.getMinimal(entity));
                    views.add(viewController.getLocal(entity));
                    views.add(viewController.getBase(entity));
                    // A found item is kept only if it resolves to a ViewPsi and its XML element
                    // lies in an XML file. Returning true lets the search go on over every item.
                    viewSearch.processEntityViews(entityPsi,
                            (ViewItem item) -> {
                                ViewPsi view = ViewPsi.getInstance(item);
                                XmlElement element = item.getXmlElement();
                                if (view != null && element != null && element.getContainingFile() instanceof XmlFile) {
                                    views.add(view);
                                }
                                return true;
                            });

                    // Dependencies are the entity PSI plus every view XML file in the project's
                    // production scope. Editing the entity, or any view file (not only one
                    // declaring views for this entity), therefore invalidates the cached list.
                    List<Object> dependency = new ArrayList<>();
                    dependency.add(entityPsi);
                    viewSearch.processViewFiles(GlobalSearchScopesCore.projectProductionScope(project),
                            (XmlFile file) -> {
                                dependency.add(file);
                                return true;
                            });
                    return dependency.isEmpty() ? CachedValueProvider.Result.create(views, PsiModificationTracker.EVER_CHANGED)
                            : CachedValueProvider.Result.create(views, dependency);
                }
        ));
    }

    /**
     * Keeps the order of PsiClass.getMethods, which lists the methods declared in this class, and
     * drops those processMethods rejects; the result is unmodifiable.
     */
    public List<Method> getMethods(PsiClass entityPsi) {
        return MetadataUtil.raPsiCached(entityPsi,
                () -> {
                    List<Method> methods = new ArrayList<>();
                    for (PsiMethod method : entityPsi.getMethods()) {
                        Method methodModel = processMethods(method);
                        if (methodModel != null) {
                            methods.add(methodModel);
                        }
                    }
                    return Collections.unmodifiableList(methods);
                }
        );
    }

    /**
     * Returns null for static or private methods; otherwise builds a Method with name, return
     * type, raw modifier-list text, parameter types and names, and annotation simple names. The
     * return type uses canonical (fully qualified) text while parameter types use presentable
     * text, so a java.util.List<java.lang.String> parameter is recorded as "List<String>".
     */
    @Nullable
    private Method processMethods(PsiMethod method) {
        if (!method.hasModifierProperty(PsiModifier.STATIC) &&
                !method.hasModifierProperty(PsiModifier.PRIVATE)) {
            Method methodModel = new Method();
            methodModel.setName(method.getName());
            PsiType returnType = method.getReturnType();
            // getReturnType is null for constructors, which are stored with an empty type string.
            if (returnType != null) {
                methodModel.setType(returnType.getCanonicalText());
            } else {
                methodModel.setType("");
            }
            methodModel.setModifiers(method.getModifierList().getText());

            // Process parameters
            PsiParameter[] psiParameters = method.getParameterList().getParameters();
            // No parameters gives empty arrays rather than null, so signature and paramNames
            // always match the parameter count.
            if (psiParameters.length != 0) {
                String[] signature = new String[psiParameters.length];
                String[] paramNames = new String[psiParameters.length];
                for (int i = 0; i < psiParameters.length; i++) {
                    PsiParameter psiParameter = psiParameters[i];
                    signature[i] = psiParameter.getType().getPresentableText();
                    paramNames[i] = psiParameter.getName();
                }
                methodModel.setSignature(signature);
                methodModel.setParamNames(paramNames);
            } else {
                methodModel.setSignature(new String[0]);
                methodModel.setParamNames(new String[0]);
            }

            // Process annotation
            processMethodsAnnotation(methodModel, method);

            return methodModel;
        } else {
            return null;
        }
    }

    /**
     * Stores each annotation name cut to the part after its last dot, e.g.
     * "javax.annotation.Nullable" becomes "Nullable". The LinkedHashSet drops repeated names and
     * keeps first-seen order, and a null qualified name is added as null.
     */
    private void processMethodsAnnotation(Method methodModel, PsiMethod psiMethod) {
        LinkedHashSet<String> annotationQualified = new LinkedHashSet<>();

        PsiAnnotation[] annotations = psiMethod.getAnnotations();
        for (PsiAnnotation annotation : annotations) {
            String annotationQualifiedName = annotation.getQualifiedName();
            if (annotationQualifiedName != null && annotationQualifiedName.contains(".")) {
                annotationQualifiedName = StringUtils.substringAfterLast(annotationQualifiedName, ".");
            }
            annotationQualified.add(annotationQualifiedName);
        }
        methodModel.setAnnotations(annotationQualified);
    }


    /**
     * Collects attributes in two passes, fields first and then getters, so field-based attributes
     * always precede getter-based ones in the unmodifiable result.
     */
    public List<EntityAttribute> getAttributes(PsiClass entityPsi) {
        return MetadataUtil.raPsiCached(entityPsi,
                () -> {
                    List<EntityAttribute> attrs = new ArrayList<>();

                    // process annotated fields
                    PsiField[] fields = entityPsi.getFields();
                    for (PsiField field : fields) {
                        // skip static and final fields
                        if (field.hasModifierProperty(PsiModifier.STATIC) || field.hasModifierProperty(PsiModifier.FINAL)) {
                            continue;
                        }
                        String attrName = field.getName();
                        PsiModifierList modifierList = field.getModifierList();
                        PsiAnnotation[] annotations = modifierList != null ? modifierList.getAnnotations() : PsiAnnotation.EMPTY_ARRAY;

                        // skip fields starting with "__" and fields without annotations
                        if (StringUtils.startsWith(attrName, "__") || annotations.length == 0) {
                            continue;
                        }

                        // EntityAttributePsi decides persistence and meta-property status; fields
                        // that pass the filters above but are neither persistent nor meta
                        // properties are dropped.
                        EntityAttribute attr = EntityAttributePsi.getInstance(field);
                        // keep only persistent or @MetaProperty fields
                        if (attr.isPersistent() || attr.isMetaProperty()) {
                            attrs.add(attr);
                        }
                    }

                    // process @MetaProperty getters
                    PsiMethod[] methods = entityPsi.getMethods();
                    for (PsiMethod method : methods) {
                        // A getter qualifies only with the MetaProperty annotation, a non-void
                        // return type, and a name of "get" plus at least one character.
                        // "getFullName" passes; "get" alone fails the length check.
                        if (MetadataUtil.hasAnnotation(method, "com.telsaria.chile.core.annotations.MetaProperty") &&
                                method.getReturnType() != null &&
                                !PsiType.VOID.equals(method.getReturnType()) &&
                                method.getName().startsWith("get") &&
                                method.getName().length() > 3) {
                            attrs.add(EntityAttributePsi.getInstance(method));
                        }
                    }
                    return Collections.unmodifiableList(attrs);
                }
        );
    }
}
