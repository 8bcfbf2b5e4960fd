/*
 * Marks service interfaces, service bean classes and classes annotated with Spring's @Component in
 * the gutter. doCollectSlowLineMarkers reads the project's service list once per pass and sends
 * each distinct class named by an incoming element to collectMarkerFromClass, which picks one of
 * three markers in a fixed order. The two service markers share an icon and the tooltip and
 * navigation handler of serviceDeclarationLineMarkerType, while the component marker carries only
 * an icon.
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
import org.jetbrains.uast.UClass
import org.jetbrains.uast.getUParentForIdentifier

class InfrastructureClassesLineMarkerProvider : CubaLineMarkerProvider() {

    private val serviceDeclarationLineMarkerType = ServiceDeclarationLineMarkerType()

    override fun doCollectSlowLineMarkers(elements: MutableList<out PsiElement>, result: MutableCollection<LineMarkerInfo<*>>) {
        // All elements are taken to share one project, read from the first; the services list is
        // fetched once and reused for every class in the batch.
        val studioProject = StudioProject.getInstance(elements[0].project)

        val services = studioProject.services
        elements
                .asSequence()
                .map { getUParentForIdentifier(it) }
                .filterIsInstance<UClass>()
                .distinct()
                .forEach {
                    collectMarkerFromClass(result, it, services)
                }
    }

    private fun collectMarkerFromClass(result: MutableCollection<LineMarkerInfo<*>>, aClass: UClass, services: List<Service>) {
        val identifier = aClass.uastAnchor?.sourcePsi ?: return

        // Interfaces are decided here alone: a marker is added only if some service with this
        // interface has a non-null bean class, and the method returns either way, so an interface
        // never reaches the @Component check. For example, an interface whose only service has a
        // null bean class gets no marker.
        if (aClass.isInterface) {
            services
                    .asSequence()
                    .filter { service -> service.interfaceClass.isEquivalentTo(aClass.javaPsi) }
                    .map { it.beanClass }
                    .filterNotNull()
                    .firstOrNull()?.let {
                        addServiceLineMarker(result, identifier)
                    }
            return
        }

        // Non-interface classes annotated with Spring's @Component get the bean marker and are not
        // checked against the service list.
        if (AnnotationUtil.findAnnotation(aClass.javaPsi, "org.springframework.stereotype.Component") != null) {
            addComponentLineMarker(result, identifier)
            return
        }

        addServiceBeanLineMarker(result, aClass.javaPsi, services, identifier)
    }

    /**
     * Only the first service whose bean class matches is used; if its interface class is null, no
     * marker is added even when a later service would match with an interface.
     */
    private fun addServiceBeanLineMarker(result: MutableCollection<LineMarkerInfo<*>>, aClass: PsiClass, services: List<Service>, identifier: PsiElement) {
        services
                .firstOrNull { aClass.isEquivalentTo(it.beanClass) }
                ?.interfaceClass?.let {
                    result += LineMarkerInfo(
                            identifier,
                            identifier.textRange,
                            CubaIcons.Beans.Service,
                            11,
                            serviceDeclarationLineMarkerType.tooltip,
                            serviceDeclarationLineMarkerType.navigationHandler,
                            GutterIconRenderer.Alignment.LEFT
                    )
                }
    }

    /**
     * A null tooltip and navigation handler give a plain icon with no hover text and no click
     * action.
     */
    private fun addComponentLineMarker(result: MutableCollection<LineMarkerInfo<*>>, identifier: PsiElement) {
        result += LineMarkerInfo(
                identifier,
                identifier.textRange,
                CubaIcons.Beans.Bean,
                11,
                null,
                null,
                GutterIconRenderer.Alignment.LEFT
        )

    }

    private fun addServiceLineMarker(result: MutableCollection<LineMarkerInfo<*>>, identifier: PsiElement) {
        result += LineMarkerInfo(
                identifier,
                identifier.textRange,
                CubaIcons.Beans.Service,
                11,
                serviceDeclarationLineMarkerType.tooltip,
                serviceDeclarationLineMarkerType.navigationHandler,
                GutterIconRenderer.Alignment.LEFT
        )
    }
}
