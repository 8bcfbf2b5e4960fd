/*
 * Adds gutter markers to class names for service interfaces, their bean implementations and Spring
 * @Component classes. The slow-marker pass maps each identifier element to its enclosing UAST
 * class, reads the project's service list once, and passes each distinct class to a classifier
 * that picks one of three marker builders. Interfaces and beans share the service icon, tooltip
 * and navigation from one ServiceDeclarationLineMarkerType, while components get a bare bean icon.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.uast

import com.telsaria.studio.backend.model.Service
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.codeinsight.ServiceDeclarationLineMarkerType
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider
import com.intellij.codeInsight.AnnotationUtil
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiModifierListOwner
import org.jetbrains.uast.UClass
import org.jetbrains.uast.getUParentForIdentifier

class InfrastructureClassesLineMarkerProvider : CubaLineMarkerProvider() {
    /**
     * Shared by both service marker builders so interface and bean markers use the same tooltip
     * and navigation handler.
     */
    private val serviceDeclarationLineMarkerType = ServiceDeclarationLineMarkerType()

    override fun doCollectSlowLineMarkers(elements: List<PsiElement>,
                                          result: MutableCollection<in LineMarkerInfo<PsiElement>>) {
        // The project comes from the first element; the service list is read once here and reused
        // for every class in the batch.
        val services = StudioProject.getInstance(elements[0].project).services
        // getUParentForIdentifier yields a UClass only when the element is a class name
        // identifier; distinct keeps a class reached twice from getting two markers.
        elements.asSequence()
                .map { getUParentForIdentifier(it) }
                .filterIsInstance<UClass>()
                .distinct()
                .forEach { collectMarkerFromClass(result, it, services) }
    }

    private fun collectMarkerFromClass(result: MutableCollection<in LineMarkerInfo<PsiElement>>,
                                       aClass: UClass,
                                       services: List<Service>) {
        // The marker is anchored on the class name's source element; a class without one gets no
        // marker.
        val identifier = aClass.uastAnchor?.sourcePsi ?: return

        if (aClass.isInterface) {
            // only interfaces of services that have a bean implementation get a marker
            services
                    .asSequence()
                    .filter { aClass.javaPsi.isEquivalentTo(it.interfaceClass) }
                    .map(Service::getBeanClass)
                    .filterNotNull()
                    .firstOrNull() ?: return

            addServiceLineMarker(result, identifier)
        } else {
            // Classes annotated with Spring's @Component take precedence: they get the bean icon
            // even if they are also a service's bean class.
            val annotation = AnnotationUtil.findAnnotation(aClass.javaPsi as PsiModifierListOwner,
                    "org.springframework.stereotype.Component")
            if (annotation != null) {
                addComponentLineMarker(result, identifier)
            } else {
                addServiceBeanLineMarker(result, aClass.javaPsi, services, identifier)
            }
        }
    }

    private fun addServiceBeanLineMarker(result: MutableCollection<in LineMarkerInfo<PsiElement>>,
                                         aClass: PsiClass,
                                         services: List<Service>,
                                         identifier: PsiElement) {
        // A marker is added only if the first service whose bean class is this class also has a
        // non-null interface class; the interface is used only as that check.
        services
                .asSequence()
                .filter { aClass.isEquivalentTo(it.beanClass) }
                .map(Service::getInterfaceClass)
                .firstOrNull() ?: return

        result.add(LineMarkerInfo(identifier,
                identifier.textRange,
                CubaIcons.Beans.Service,
                serviceDeclarationLineMarkerType.tooltip,
                serviceDeclarationLineMarkerType.navigationHandler,
                GutterIconRenderer.Alignment.LEFT,
                { serviceDeclarationLineMarkerType.tooltip.`fun`(identifier) }
        ))
    }

    private fun addComponentLineMarker(result: MutableCollection<in LineMarkerInfo<PsiElement>>,
                                       identifier: PsiElement) {
        // No tooltip and no navigation handler, so the icon only shows that the class is a
        // component.
        result.add(LineMarkerInfo(identifier,
                identifier.textRange,
                CubaIcons.Beans.Bean,
                null,
                null,
                GutterIconRenderer.Alignment.LEFT,
                { "" }
        ))
    }

    private fun addServiceLineMarker(result: MutableCollection<in LineMarkerInfo<PsiElement>>,
                                     identifier: PsiElement) {
        result.add(LineMarkerInfo(identifier,
                identifier.textRange,
                CubaIcons.Beans.Service,
                serviceDeclarationLineMarkerType.tooltip,
                serviceDeclarationLineMarkerType.navigationHandler,
                GutterIconRenderer.Alignment.LEFT,
                { serviceDeclarationLineMarkerType.tooltip.`fun`(identifier) }
        ))
    }

}
