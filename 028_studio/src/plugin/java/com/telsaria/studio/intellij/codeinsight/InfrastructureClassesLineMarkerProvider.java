/*
 * Marks class declarations involved in service and bean wiring: service interfaces that have an
 * implementation, classes annotated as Spring components, and service bean classes. The service
 * list is fetched once per batch from StudioProject and shared by every class check in that batch.
 * collectMarkerFromClass chooses at most one kind of marker per class, anchored on its name
 * identifier.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.model.Service;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiTypeParameter;

import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InfrastructureClassesLineMarkerProvider implements LineMarkerProvider {

    private final ServiceDeclarationLineMarkerType serviceDeclarationLineMarkerType =
            new ServiceDeclarationLineMarkerType();

    @Nullable
    @Override
    public LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element) {
        return null;
    }

    @Override
    public void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
        // An empty batch returns before any project lookup; otherwise the first element supplies
        // the project used for the whole batch.
        if(elements.isEmpty()) {
            return;
        }
        Project project = elements.get(0).getProject();

        List<Service> services = StudioProject.getInstance(project).getServices();

        for (PsiElement element : elements) {
            if (!(element instanceof PsiIdentifier)) {
                continue;
            }

            PsiElement parent = element.getParent();
            // Type parameters are also PsiClass instances and are skipped, so only real class and
            // interface declarations are checked.
            if (!(parent instanceof PsiClass) || parent instanceof PsiTypeParameter) {
                continue;
            }
            collectMarkerFromClass(result, (PsiClass) parent, services);
        }
    }

    private void collectMarkerFromClass(Collection result, PsiClass psiClass,
                                        List<Service> services) {
        PsiIdentifier identifier = psiClass.getNameIdentifier();

        // Anonymous classes and others without a name identifier have nowhere to anchor a marker.
        if (identifier == null) {
            return;
        }

        // An interface is marked only when some listed service declares it as its interface and
        // has a non-null bean class; an interface with no implementation gets nothing.
        if (psiClass.isInterface()) {
            StreamEx.of(services)
                    .filter(service -> service.getInterfaceClass().isEquivalentTo(psiClass))
                    .map(Service::getBeanClass)
                    .nonNull()
                    .findAny()
                    .ifPresent(aClass -> addServiceLineMarker(result, identifier));
        } else if (AnnotationUtil.findAnnotation(psiClass,
                "org.springframework.stereotype.Component") != null) {
            // This check runs before the service-bean lookup, so a class annotated as a component
            // gets the plain bean icon even if it is also a listed service bean.
            addComponentLineMarker(result, identifier);
        } else {
            addServiceBeanLineMarker(result, psiClass, services, identifier);
        }
    }

    /**
     * Adds the service marker when the class is equivalent to the bean class of a listed service;
     * findFirst stops at the first match, so duplicates add one marker.
     */
    private void addServiceBeanLineMarker(Collection result, PsiClass psiClass,
                                          List<Service> services, PsiIdentifier identifier) {
        StreamEx.of(services)
                .filter(service -> psiClass.isEquivalentTo(service.getBeanClass()))
                .map(Service::getInterfaceClass)
                .findFirst()
                .ifPresent(aClass ->
                        result.add(new LineMarkerInfo<>(identifier, identifier.getTextRange(),
                                CubaIcons.Beans.Service, 11, serviceDeclarationLineMarkerType.getTooltip(),
                                serviceDeclarationLineMarkerType.getNavigationHandler(), GutterIconRenderer.Alignment.LEFT))
                );
    }

    /**
     * No tooltip and no navigation handler are given, so this marker only shows the bean icon.
     */
    private void addComponentLineMarker(Collection result, PsiIdentifier identifier) {
        result.add(new LineMarkerInfo<>(identifier, identifier.getTextRange(),
                CubaIcons.Beans.Bean, 11, null, null, GutterIconRenderer.Alignment.LEFT));
    }

    /**
     * Uses the same icon, tooltip and navigation as the bean-class marker, so both sides of a
     * service show one marker type.
     */
    private void addServiceLineMarker(Collection result, PsiIdentifier identifier) {
        result.add(new LineMarkerInfo<>(identifier, identifier.getTextRange(),
                CubaIcons.Beans.Service, 11, serviceDeclarationLineMarkerType.getTooltip(),
                serviceDeclarationLineMarkerType.getNavigationHandler(), GutterIconRenderer.Alignment.LEFT));
    }
}
