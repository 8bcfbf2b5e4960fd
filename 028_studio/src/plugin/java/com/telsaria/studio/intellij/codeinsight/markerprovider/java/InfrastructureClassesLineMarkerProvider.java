/*
 * Adds gutter icons to Java class declarations during the slow line-marker pass, driven by the
 * project's service list. Each identifier whose parent is a real class goes through one decision.
 * An interface gets a service icon with tooltip and navigation when some service declares it and
 * has a bean class. A class annotated with Spring's Component annotation gets a plain bean icon.
 * Any other class gets the service icon only when it is some service's bean class. The service
 * list is fetched once per batch and shared by every element in it.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.java;

import com.telsaria.studio.backend.model.Service;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.codeinsight.ServiceDeclarationLineMarkerType;
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiTypeParameter;

import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class InfrastructureClassesLineMarkerProvider extends CubaLineMarkerProvider {
    /**
     * Shared by both service markers so the interface side and the bean side show the same tooltip
     * and navigation handler.
     */
    private final ServiceDeclarationLineMarkerType serviceDeclarationLineMarkerType = new ServiceDeclarationLineMarkerType();

    @Override
    public void doCollectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<PsiElement>> result) {
        // The project is taken from the first element, so the batch must not be empty; the list is
        // read once and reused for every element below.
        List<Service> services = StudioProject.getInstance(elements.get(0).getProject())
                .getServices();

        for (PsiElement element : elements) {
            // Markers hang on the name identifier, not the class element, so each class is handled
            // once, when its own identifier comes through.
            if (element instanceof PsiIdentifier) {
                PsiElement parent = element.getParent();

                // A type parameter such as T is also a PsiClass, so it is excluded here to keep
                // generic parameters from getting markers.
                if (parent instanceof PsiClass && !(parent instanceof PsiTypeParameter)) {
                    collectMarkerFromClass(result, (PsiClass) parent, services);
                }
            }
        }
    }

    private void collectMarkerFromClass(Collection result, PsiClass psiClass, List<Service> services) {
        PsiIdentifier identifier = psiClass.getNameIdentifier();
        // Anonymous classes have no name identifier, so they get no marker.
        if (identifier == null) {
            return;
        }

        if (psiClass.isInterface()) {
            // findAny stops at the first matching service, so an interface gets at most one marker
            // even if several services declare it.
            StreamEx.of(services)
                    .filter(x -> x.getInterfaceClass().isEquivalentTo(psiClass))
                    .map(Service::getBeanClass)
                    .nonNull()
                    .findAny()
                    .ifPresent(x -> addServiceLineMarker(result, identifier));
        } else {
            // The annotation check wins over the service lookup, so an annotated class shows the
            // bean icon even if it is also a service's bean class.
            if (AnnotationUtil.findAnnotation(psiClass, "org.springframework.stereotype.Component") != null) {
                addComponentLineMarker(result, identifier);
            } else {
                addServiceBeanLineMarker(result, psiClass, services, identifier);
            }
        }
    }

    private void addServiceBeanLineMarker(Collection result, PsiClass psiClass, List<Service> services, PsiIdentifier identifier) {
        // Only whether a match exists matters here; the mapped interface class is not used in the
        // marker itself.
        StreamEx.of(services)
                .filter(x -> psiClass.isEquivalentTo(x.getBeanClass()))
                .map(Service::getInterfaceClass)
                .findFirst()
                .ifPresent(x -> result.add(new LineMarkerInfo<>(identifier, identifier.getTextRange(),
                        CubaIcons.Beans.Service, 11,
                        serviceDeclarationLineMarkerType.getTooltip(), serviceDeclarationLineMarkerType.getNavigationHandler(),
                        GutterIconRenderer.Alignment.LEFT)));
    }

    private void addComponentLineMarker(Collection result, PsiIdentifier identifier) {
        result.add(new LineMarkerInfo<>(identifier, identifier.getTextRange(),
                CubaIcons.Beans.Bean, 11,
                null, null,
                GutterIconRenderer.Alignment.LEFT));
    }

    private void addServiceLineMarker(Collection result, PsiIdentifier identifier) {
        result.add(new LineMarkerInfo<>(identifier, identifier.getTextRange(),
                CubaIcons.Beans.Service, 11,
                serviceDeclarationLineMarkerType.getTooltip(), serviceDeclarationLineMarkerType.getNavigationHandler(),
                GutterIconRenderer.Alignment.LEFT));
    }
}
