/*
 * Builds the list of property names offered for completion. Names come from two places: the value
 * of the Property annotation on methods of each inheritor of the Config type found in the given
 * scope, and three per-store names formed from each entry of the cuba.additionalStores global
 * property. Each inheritor's names go through MetadataUtil.raPsiCached. findPropertyInfo repeats
 * the whole gathering pass and picks one exact match.
 */
package com.telsaria.studio.intellij.completion.property;

import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class PropertyCompletionManager implements ProjectComponent {

    private final Project project;

    /**
     * Each template is filled by String.format with a store name; for a store named reports the
     * first yields cuba.dataSourceJndiName_reports.
     */
    private static final List<String> DATA_STORE_PROPERTY_TEMPLATES = Arrays.asList(
            "cuba.dataSourceJndiName_%s",
            "cuba.dbmsType_%s",
            "cuba.persistenceConfig_%s");

    public PropertyCompletionManager(Project project) {
        this.project = project;
    }

    public static PropertyCompletionManager getInstance(Project project) {
        return project.getComponent(PropertyCompletionManager.class);
    }

    public List<PropertyInfo> gatherAllProperties(GlobalSearchScope searchScope) {
        // The Config type is looked up in allScope, which covers libraries too, whatever
        // searchScope is given; only the inheritor search below is narrowed to searchScope.
        PsiClass configInterface = JavaPsiFacade.getInstance(project).findClass(
                "com.telsaria.cuba.core.config.Config",
                GlobalSearchScope.allScope(project));
        if (configInterface == null) {
            return Collections.emptyList();
        }

        // With checkDeep set to true, indirect inheritors are visited as well. The forEach below
        // appends to this list, so it has to stay mutable.
        List<PropertyInfo> properties = StreamEx.of(ClassInheritorsSearch.search(configInterface, searchScope, true).iterator())
                .flatCollection(inheritor ->
                        MetadataUtil.raPsiCached(inheritor, () -> getPropertyNames(inheritor)))
                .nonNull()
                .distinct()
                .toList();

        // Each store adds three entries that have no backing method; two stores add six.
        StreamEx.of(getAdditionalDataStores())
                .flatMap(dataStore -> DATA_STORE_PROPERTY_TEMPLATES.stream().map(template -> String.format(template, dataStore)))
                .map(PropertyInfo::createRdmsProperty)
                .forEach(properties::add);

        return properties;
    }

    /**
     * Splits on commas and trims each piece, so "a, b" gives [a, b]. Null gives an empty list,
     * while an empty value or an empty entry between commas stays as an empty string and is still
     * templated.
     */
    private List<String> getAdditionalDataStores() {
        AppPropertiesFacade propertiesFacade = AppPropertiesFacade.getInstance(project);
        String additionalDataStores = propertiesFacade.getPropertyFromGlobal("cuba.additionalStores");
        if (additionalDataStores != null) {
            return StreamEx.of(additionalDataStores)
                    .flatArray(it -> it.split(","))
                    .map(String::trim)
                    .toList();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * getAllMethods includes inherited methods, so a sub-interface also reports names declared on
     * its super-interfaces.
     */
    private List<PropertyInfo> getPropertyNames(PsiClass pc) {
        return StreamEx.of(pc.getAllMethods())
                .map(this::createConfigProperty)
                .nonNull()
                .toList();
    }

    /**
     * Returns null, which the caller drops with nonNull, when the annotation is absent, has no
     * value attribute, or resolves to a null or empty string.
     */
    @Nullable
    private PropertyInfo createConfigProperty(PsiMethod method) {
        PsiAnnotation propertyAnnotation = method.getAnnotation("com.telsaria.cuba.core.config.Property");
        if (propertyAnnotation == null) {
            return null;
        }

        PsiAnnotationMemberValue psiValue = propertyAnnotation.findAttributeValue("value");
        if (psiValue == null) {
            return null;
        }

        String propertyName = CubaAnnotationUtil.getStringAttributeValue(psiValue);
        if (StringUtils.isEmpty(propertyName)) {
            return null;
        }

        return PropertyInfo.createConfigProperty(propertyName, method);
    }

    /**
     * Returns null when nothing matches. Config names come before store names, so a config name
     * wins over a store name with the same text.
     */
    public PropertyInfo findPropertyInfo(String propertyName, GlobalSearchScope searchScope) {
        return gatherAllProperties(searchScope).stream()
                .filter(propertyInfo -> propertyName.equals(propertyInfo.getPropertyName()))
                .findFirst().orElse(null);
    }
}
