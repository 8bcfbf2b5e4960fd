/*
 * Classifies an injected field by the kind of object it refers to. It returns the first match
 * among infrastructure interface, configuration interface, middleware service and project bean, or
 * null when none applies. The checks run in a fixed order, so a type that passes more than one
 * test gets the earliest type. Only the project bean walk uses the owning class passed in, through
 * its resolve scope.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.generator.ui.InjectableObject;
import com.telsaria.studio.intellij.indexing.bean.BeanSearch;
import com.telsaria.studio.intellij.metadata.InfrastructureInterfaces;
import com.telsaria.studio.intellij.spring.MiddlewareServiceSearch;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.jgoodies.common.base.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class BeanUtil {
    /**
     * Returns null for a primitive or array field type, a type that does not resolve, a field with
     * none of the Inject, Named or Resource annotations, or a type that no later check matches.
     */
    @Nullable
    public static InjectableObject.Type getInjectableType(PsiClass pc, PsiField field) {
        PsiType type = field.getType();
        if (!(type instanceof PsiClassType)) {
            return null;
        }

        final PsiClass referencedClass = ((PsiClassType) type).resolve();
        if (referencedClass == null)
            return null;

        if (!MetadataUtil.hasAnnotation(field, "javax.inject.Inject") && !MetadataUtil.hasAnnotation(field, "javax.inject.Named")
                && !MetadataUtil.hasAnnotation(field, Resource.class.getName())) {
            return null;
        }

        Project project = field.getProject();
        if (InfrastructureInterfaces.get(project, field).contains(referencedClass.getQualifiedName()))
            return InjectableObject.Type.INFRASTRUCTURE;

        if (MetadataUtil.isDeepInheritor(referencedClass, "com.telsaria.cuba.core.config.Config", true)) {
            return InjectableObject.Type.CONFIG;
        }

        MiddlewareServiceSearch middlewareSearch = MiddlewareServiceSearch.getInstance(project);
        // A one-element array lets the anonymous visitor record a hit, because captured locals
        // must be effectively final and cannot be reassigned.
        final boolean[] found = new boolean[]{false};
        middlewareSearch.walk(field, new MiddlewareServiceSearch.Visitor() {
            @Override
            public boolean visit(XmlTag tag, String beanName, PsiClass candidate) {
                // Candidates are compared only by qualified name, not by inheritance, so a service
                // whose class merely implements the field type does not count here.
                if (Objects.equals(candidate.getQualifiedName(), referencedClass.getQualifiedName())) {
                    found[0] = true;
                    return true;
                }
                return false;
            }
        });
        if (found[0])
            return InjectableObject.Type.SERVICE;

        BeanSearch beanSearch = BeanSearch.getInstance(project);
        final boolean[] projectBeanFound = new boolean[]{false};
        // Unlike the service walk, which starts from the field, this walk covers bean definition
        // classes in the resolve scope of pc.
        beanSearch.walkBeanDefinitionClasses(pc.getResolveScope(), new Processor<PsiClass>() {
            @Override
            public boolean process(PsiClass candidate) {
                String qualifiedName = candidate.getQualifiedName();
                // Classes without a qualified name, such as anonymous or local ones, are skipped
                // and the walk continues.
                if (!StringUtils.isNotBlank(qualifiedName))
                    return true;
                // Bean classes whose name ends in MBean never count as a match; for example, a
                // class named com.example.app.CacheMBean is passed over even if it implements the
                // field type.
                if (qualifiedName.endsWith("MBean"))
                    return true;
                // A match is either the same class or a class that inherits from the field type,
                // checked through the whole hierarchy. Returning false stops the walk at the first
                // match.
                if (Objects.equals(qualifiedName, referencedClass.getQualifiedName()) || candidate.isInheritor(referencedClass, true)) {
                    projectBeanFound[0] = true;
                    return false;
                }
                return true;
            }
        });

        if (projectBeanFound[0]) {
            return InjectableObject.Type.PROJECT_BEANS;
        }

        return null;
    }

}
